/*
 * Checks one Oracle parameter, named by the target node, against the target's configured value as
 * a numeric minimum. It reads "dbtype", "dbversion" and that parameter from the shared result map.
 * It grades only Oracle servers whose major version is in a fixed list; other types and versions
 * are recorded as NULL without error. It always returns status 0 with the result attached.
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

public class DBServerDBWriterProcessesTargetImpl extends BaseInspectTargetImpl {

    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
            InspectTargetVO target, Map<String, Object> resultMap) {

        ReturnMsgVO rmv = null;
        InspectResultVO result = super.getInitInspectResult(recordid, server, stepid, target);

        // The type is checked first because only the Oracle path leads to a parameter lookup.
        String dbtype = (String) resultMap.get("dbtype");
        if (StringUtils.isEmpty(dbtype)) {
        	result.setResultvalue(CompareResult.NULL.getDesc());
        	result.setCompareresult(CompareResult.NULL.getDesc());
        	result.setIserror("Y");
        	result.setIsfailed("Y");
            result.setFailmessage(super.dbTypeErrStr);
        } else if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
	        String dbversion = (String) resultMap.get("dbversion");
	        if (StringUtils.isEmpty(dbversion)) {
	        	result.setResultvalue(CompareResult.NULL.getDesc());
	        	result.setCompareresult(CompareResult.NULL.getDesc());
	        	result.setIserror("Y");
	        	result.setIsfailed("Y");
	            result.setFailmessage(super.dbVersionErrStr);
	        } else {
	        	String errMsg = "";
	            String[] sArray = StringUtils.split(dbversion, ".");
	            int subV = Integer.parseInt(sArray[0]);
	        	if (subV != 10 && subV != 11 && subV != 12 && subV != 18 && subV != 19 && subV != 20) {
		            result.setResultvalue(CompareResult.NULL.getDesc());
		            result.setCompareresult(CompareResult.NULL.getDesc());
	            	result.setIserror("N");
	            	result.setIsfailed("N");
		            result.setFailmessage(super.dbVersionStr + "(" + dbversion + ")");
	        	} else {
			        // The map key is the target node, so it must equal a parameter name returned
			        // by the parameter query, which stores rows keyed by their name column.
			        String resultValue = (String) resultMap.get(result.getTargetnode());
			        if (StringUtils.isEmpty(resultValue)) {
			            result.setResultvalue(CompareResult.NULL.getDesc());
			            result.setCompareresult(CompareResult.NULL.getDesc());
		            	result.setIserror("Y");
		            	result.setIsfailed("Y");
		                result.setFailmessage(super.failStr);
			        } else {
		        		// The raw value is stored before parsing, so even a non-numeric value
		        		// appears in the result.
		        		result.setResultvalue(resultValue);
			        	// The two nested try blocks tell the two sides apart: the outer catch
			        	// means the measured value is not a long, and the inner catch means the
			        	// target's value is not a long.
			        	try {
				        	long rLong = Long.parseLong(resultValue);
		        			String sValue = result.getTargetvalue();
		        			try {
		        				long sLong = Long.parseLong(sValue);
				        		// Once both sides parse, the check counts as run. Only the grade
				        		// and the error flag depend on the comparison: measured 4 against
				        		// target 2 gives NORMAL, and 1 against 2 gives LOW with error "Y".
				        		result.setIsfailed("N");
				        		result.setFailmessage(super.succStr);
		        				if (rLong >= sLong) {
					                result.setCompareresult(CompareResult.NORMAL.getDesc());
					            	result.setIserror("N");
		        				} else {
					                result.setCompareresult(CompareResult.LOW.getDesc());
					            	result.setIserror("Y");
		        				}
		        			} catch (Exception e) {
		        				logger.error(e.getMessage(), e);
		        				// The failure message is built by the base class from the
		        				// unparseable standard value.
		        				errMsg = getStandardString("1", sValue);
						        result.setCompareresult(CompareResult.ERROR.getDesc());
					        	result.setIserror("Y");
					        	result.setIsfailed("Y");
					        	result.setFailmessage(errMsg);
		        			}
			        	} catch (Exception e) {
			        		// The failure message here is built from the measured value that could
			        		// not be parsed.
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
        	// A non-Oracle database is recorded as NULL without error, and the message names the
        	// type in parentheses.
        	result.setResultvalue(CompareResult.NULL.getDesc());
        	result.setCompareresult(CompareResult.NULL.getDesc());
        	result.setIserror("N");
        	result.setIsfailed("N");
            result.setFailmessage(super.dbTypeStr + "(" + dbtype + ")");
        }

        rmv = new ReturnMsgVO(0, super.finiStr, result);

        return rmv;
    }

}
