/*
 * Rates a pool size for Oracle, read as a byte count from resultMap under the target's node name,
 * against the megabyte limit held in the target value. Only Oracle major versions 10, 11, 12, 18,
 * 19 and 20 are rated. Other versions and other database types are reported as not applicable,
 * while a missing type, version or reading fails the check. A size above the limit is HIGH, and
 * anything else is NORMAL.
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

public class DBServerJavaPoolTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult (recordid, server, stepid, target);
		String dbtype = (String)resultMap.get("dbtype");
		if (StringUtils.isEmpty(dbtype)) {
			result.setResultvalue(CompareResult.NULL.getDesc());
			result.setCompareresult(CompareResult.NULL.getDesc());
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())){
		    String dbversion = (String)resultMap.get("dbversion");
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
				if (subV != 10 && subV != 11 && subV != 12 && subV != 18 && subV != 19 && subV != 20) {
					result.setResultvalue(CompareResult.NULL.getDesc());
					result.setCompareresult(CompareResult.NULL.getDesc());
					result.setIserror("N");
					result.setIsfailed("N");
					result.setFailmessage(dbVersionStr+"("+dbversion+")");
				} else {
				    // The reading is looked up with the target's node name as the key, so
				    // resultMap must hold it under that exact key.
				    String resultValue = (String)resultMap.get(result.getTargetnode());
				    if (StringUtils.isEmpty(resultValue)) {
						result.setResultvalue(CompareResult.NULL.getDesc());
						result.setCompareresult(CompareResult.NULL.getDesc());
						result.setIserror("Y");
						result.setIsfailed("Y");
						result.setFailmessage(failStr);
				    } else {
						try {
						    long rLong = Long.parseLong(resultValue);
						    // Integer division by 1024 twice gives whole megabytes, so 268435456
						    // gives 256 and any size below 1048576 gives 0.
						    long rMem = rLong /1024 /1024;
						    String rStr = ""+rMem;
						    result.setResultvalue(rStr);
							String sValue = result.getTargetvalue();
						    try {
								long sLong = Long.parseLong(sValue);
								// These fields are only set once the limit has parsed, so a bad
								// limit leaves them to the catch below.
								result.setIsfailed("N");
								result.setFailmessage(succStr);
								// A size of zero always passes; the megabyte figure is compared.
								if (rLong == 0) {
									result.setCompareresult(CompareResult.NORMAL.getDesc());
									result.setIserror("N");
								} else if (rMem > sLong) {
									result.setCompareresult(CompareResult.HIGH.getDesc());
									result.setIserror("Y");
								} else {
									result.setCompareresult(CompareResult.NORMAL.getDesc());
									result.setIserror("N");
								}
						    } catch (Exception e) {
						    	logger.error(e.getMessage(),e);
								// A non-numeric limit keeps the megabyte value as the result but
								// fails the check. getStandardString gets the fixed text 128 and
								// the bad limit.
								errMsg = getStandardString("128", sValue);
								result.setCompareresult(CompareResult.ERROR.getDesc());
								result.setIserror("Y");
								result.setIsfailed("Y");
								result.setFailmessage(errMsg);
						    }
						} catch (Exception e) {
							// A non-numeric reading is stored raw as the result value, so the
							// report shows exactly what was read.
							errMsg = getResultString(resultValue);
							logger.error(e.getMessage(),e);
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
			// Non-Oracle types are not applicable: the result is neither failed nor in error, and
			// the type is in the message.
			result.setResultvalue(CompareResult.NULL.getDesc());
			result.setCompareresult(CompareResult.NULL.getDesc());
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr+"("+dbtype+")");
		}
		// Status 0 and finiStr wrap result in every branch that reaches here.
		rmv = new ReturnMsgVO(0,finiStr,result);
		return rmv;
	}

}
