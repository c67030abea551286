/*
 * Checks one Oracle memory reading from resultMap against a percentage range held in the target
 * value, and writes the verdict into an InspectResultVO from the base class. Control falls through
 * nested gates: the DB type must be present and Oracle, the major version must be in a fixed set,
 * and the reading must exist and parse as a long. Each gate that fails sets its own result status
 * and skips the rest. Passing readings become a percentage of the server's configured DB memory
 * and are compared with the "low-high" bounds. The single return always carries code 0, and the
 * real outcome sits in the result fields.
 */
package nc.cloudinspect.service.impl.tech.dbserver;

import java.text.NumberFormat;
import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class DBServerMemoryTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		String dbtype = (String) resultMap.get("dbtype");
		String sValue = result.getTargetvalue();
		// The range is parsed from sValue. The displayed target also names 0%, since a zero
		// reading is accepted as NORMAL below.
		result.setTargetvalue("0%或" + sValue);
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
				if (subV != 11 && subV != 12 && subV != 18 && subV != 19 && subV != 20) {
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
						try {
							long rLong = Long.parseLong(resultValue);
							// Zero short-circuits to 0% and NORMAL, so a missing configured memory
							// size does not matter in this case.
							if (rLong == 0) {
								result.setResultvalue("0%");
								result.setCompareresult(CompareResult.NORMAL.getDesc());
								result.setIserror("N");
								result.setIsfailed("N");
								result.setFailmessage(succStr);
							} else {
								long rMem = rLong / 1024 / 1024;
								int dbmem = server.getDbmemory();
								if (dbmem <= 0) {
									result.setResultvalue(CompareResult.NULL.getDesc());
									result.setCompareresult(CompareResult.ERROR.getDesc());
									result.setIserror("Y");
									result.setIsfailed("Y");
									result.setFailmessage(dbMemStr);
								} else {
									// rMem is the reading divided by 1024 twice, and dMem is dbmem
									// times 1024. Example: rLong 4294967296 gives rMem 4096, dbmem
									// 8 gives dMem 8192, and perF = round(4096*10000/8192)/100 =
									// 50.0.
									long dMem = dbmem * 1024;
									// share of the configured DB memory, rounded to two decimals
									float perF = Math.round(rMem * 10000f / dMem) / 100f;
									result.setResultvalue(perF + "%");
									String[] sArr = StringUtils.split(sValue, "-");
									boolean flag = true;
									float l = 0, h = 0, p = 0;
									if (sArr.length != 2) {
										flag = false;
									} else {
										String lValue = sArr[0];
										String hValue = sArr[1];
										// Percent parsing turns "70%" into 0.7 and the share
										// string into the same scale. A parse error is logged, and
										// it makes the range count as malformed.
										NumberFormat nf = NumberFormat.getPercentInstance();
										try {
											l = nf.parse(lValue).floatValue();
											h = nf.parse(hValue).floatValue();
											p = nf.parse(perF + "%").floatValue();
										} catch (Exception e) {
											flag = false;
											logger.error(e.getMessage(), e);
										}
									}
									// Equal to a bound counts as NORMAL. Below low is LOW and
									// above high is HIGH, and both of these set iserror while
									// isfailed stays "N".
									if (flag) {
										result.setIsfailed("N");
										result.setFailmessage(succStr);
										if (p < l) {
											result.setCompareresult(CompareResult.LOW.getDesc());
											result.setIserror("Y");
										} else if (p > h) {
											result.setCompareresult(CompareResult.HIGH.getDesc());
											result.setIserror("Y");
										} else {
											result.setCompareresult(CompareResult.NORMAL.getDesc());
											result.setIserror("N");
										}
									} else {
										errMsg = getStandardString("50%-70%", sValue);
										result.setCompareresult(CompareResult.ERROR.getDesc());
										result.setIserror("Y");
										result.setIsfailed("Y");
										result.setFailmessage(errMsg);
									}
								}
							}
						} catch (Exception e) {
							// The raw reading replaces the result value here because the reading
							// could not be parsed or processed.
							errMsg = getResultString(resultValue);
							logger.error(e.getMessage(), e);
							result.setResultvalue(resultValue);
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
