/*
 * Compares an Oracle open-cursor reading from resultMap with a minimum stored as the target value,
 * and records the verdict on an InspectResultVO from the base class. The same gates apply in
 * order: the DB type is present and Oracle, the major version is supported, and the reading is
 * present. Then the reading and the target are parsed as longs, each with its own error handling.
 * The single return always has code 0, and the result fields carry the outcome.
 */
package nc.cloudinspect.service.impl.tech.dbserver;

import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class DBServerOpenCursorsTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		String dbtype = (String) resultMap.get("dbtype");
		if (StringUtils.isEmpty(dbtype)) {
			result.setResultvalue(CompareResult.NULL.getDesc());
			result.setCompareresult(CompareResult.NULL.getDesc());
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
			String dbversion = (String) resultMap.get("dbversion");
			if (StringUtils.isEmpty(dbversion)) {
				result.setResultvalue(CompareResult.NULL.getDesc());
				result.setCompareresult(CompareResult.NULL.getDesc());
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(dbVersionErrStr);
			} else {
				String errMsg = "";
				String[] sArray = StringUtils.split(dbversion, ".");
				int subV = Integer.parseInt(sArray[0]);
				// Only the major number before the first dot is tested. Unsupported majors are
				// marked not applicable, with both flags "N".
				if (subV != 10 && subV != 11 && subV != 12 && subV != 18 && subV != 19 && subV != 20) {
					result.setResultvalue(CompareResult.NULL.getDesc());
					result.setCompareresult(CompareResult.NULL.getDesc());
					result.setIserror("N");
					result.setIsfailed("N");
					result.setFailmessage(dbVersionStr + "(" + dbversion + ")");
				} else {
					String resultValue = (String) resultMap.get(result.getTargetnode());
					if (StringUtils.isEmpty(resultValue)) {
						result.setResultvalue(CompareResult.NULL.getDesc());
						result.setCompareresult(CompareResult.NULL.getDesc());
						result.setIserror("Y");
						result.setIsfailed("Y");
						result.setFailmessage(failStr);
					} else {
						// The raw reading is stored before parsing, so every later branch reports
						// it unchanged.
						result.setResultvalue(resultValue);
						try {
							long rLong = Long.parseLong(resultValue);
							String sValue = result.getTargetvalue();
							try {
								long sLong = Long.parseLong(sValue);
								result.setIsfailed("N");
								result.setFailmessage(succStr);
								// The target is a floor. With target 2000, a reading of 2000 or
								// 2500 is NORMAL, while 1500 is LOW and sets iserror, but the
								// check itself succeeded.
								if (rLong >= sLong) {
									result.setCompareresult(CompareResult.NORMAL.getDesc());
									result.setIserror("N");
								} else {
									result.setCompareresult(CompareResult.LOW.getDesc());
									result.setIserror("Y");
								}
							} catch (Exception e) {
								logger.error(e.getMessage(), e);
								// A non-numeric target fails the check. The message is built from
								// the example value and the configured text.
								errMsg = getStandardString("2000", sValue);
								result.setCompareresult(CompareResult.ERROR.getDesc());
								result.setIserror("Y");
								result.setIsfailed("Y");
								result.setFailmessage(errMsg);
							}
						} catch (Exception e) {
							// Reached when the reading itself is not a valid long. The target is
							// never examined in this case.
							errMsg = getResultString(resultValue);
							logger.error(e.getMessage(), e);
							result.setCompareresult(CompareResult.ERROR.getDesc());
							result.setIserror("Y");
							result.setIsfailed("Y");
							result.setFailmessage(errMsg);
						}
					}
				}
			}
		} else {
			result.setResultvalue(CompareResult.NULL.getDesc());
			result.setCompareresult(CompareResult.NULL.getDesc());
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
		}
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}

}
