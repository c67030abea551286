/*
 * Grades a database server's version against the installed product version for one inspection
 * target. It reads "dbversion", "dbtype" and "productversion" from the shared result map and
 * starts from the base class's pre-filled result. Each branch then overwrites the value, compare
 * result, error flag, failed flag and message on that result. The method always returns status 0
 * with the finished message, so a check problem is reported inside the result rather than as a
 * call failure.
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

public class DBServerDBVersionTargetImpl extends BaseInspectTargetImpl {

    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
            InspectTargetVO target, Map<String, Object> resultMap) {

        ReturnMsgVO rmv = null;
        // The base class builds the result from the record, server, step and target; every branch
        // below only sets fields on this one object.
        InspectResultVO result = super.getInitInspectResult(recordid, server, stepid, target);

        String resultValue = (String) resultMap.get("dbversion");
        // Without a version nothing else is read: value and compare result become NULL, and the
        // check counts as both error and failed.
        if (StringUtils.isEmpty(resultValue)) {
            result.setResultvalue(CompareResult.NULL.getDesc());
            result.setCompareresult(CompareResult.NULL.getDesc());
        	result.setIserror("Y");
        	result.setIsfailed("Y");
            // 处理失败,
            result.setFailmessage(super.failStr);
        } else {
        	String dbtype = (String) resultMap.get("dbtype");
        	String ncVersion = (String) resultMap.get("productversion");
        	// The measured version is kept as the value, but with no type there is no rule to
        	// apply, so the check fails.
        	if (StringUtils.isEmpty(dbtype)) {
                result.setResultvalue(resultValue);
                result.setCompareresult(CompareResult.ERROR.getDesc());
            	result.setIserror("Y");
            	result.setIsfailed("Y");
                result.setFailmessage(super.dbTypeErrStr);
        	} else if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
        		// No product version means there is no required minimum, so this is treated as a
        		// failed check rather than a grade.
        		if (StringUtils.isEmpty(ncVersion)) {
	                result.setResultvalue(resultValue);
	                result.setCompareresult(CompareResult.ERROR.getDesc());
	            	result.setIserror("Y");
	            	result.setIsfailed("Y");
	                result.setFailmessage(super.ncVersionErrStr);
        		} else {
        			int sInt = 0;
        			// Required minimum major version: product versions starting "5.", "6.1" or
        			// "6.3" need 10, and every other non-empty product version needs 11. For
        			// example, "6.5" needs 11.
        			if (StringUtils.startsWith(ncVersion, "5.")
            				|| StringUtils.startsWith(ncVersion, "6.1")
            				|| StringUtils.startsWith(ncVersion, "6.3")) {
        				sInt = 10;
        			} else {
        				sInt = 11;
        			}
	            	String[] sArray = StringUtils.split(resultValue, ".");
	            	int subV = Integer.parseInt(sArray[0]);
	            	if (subV < sInt) {
		                result.setResultvalue(resultValue);
		                result.setCompareresult(CompareResult.ERROR.getDesc());
		            	result.setIserror("N");
		            	result.setIsfailed("N");
		                result.setFailmessage(super.succStr);
	            	} else {
		                result.setResultvalue(resultValue);
		                result.setCompareresult(CompareResult.NORMAL.getDesc());
		            	result.setIserror("N");
		            	result.setIsfailed("N");
		                result.setFailmessage(super.succStr);
	            	}
        		}
        	} else if (StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
        		if (StringUtils.isEmpty(ncVersion)) {
	                result.setResultvalue(resultValue);
	                result.setCompareresult(CompareResult.ERROR.getDesc());
	            	result.setIserror("Y");
	            	result.setIsfailed("Y");
	                result.setFailmessage(super.ncVersionErrStr);
        		} else {
        			int sInt = 0;
        			if (StringUtils.startsWith(ncVersion, "5.")
            				|| StringUtils.startsWith(ncVersion, "6.1")
            				|| StringUtils.startsWith(ncVersion, "6.3")) {
        				sInt = 10;
        			} else {
        				sInt = 11;
        			}
	            	String[] sArray = StringUtils.split(resultValue, ".");
	            	int subV = Integer.parseInt(sArray[0]);
	            	if (subV < sInt) {
		                result.setResultvalue(resultValue);
		                result.setCompareresult(CompareResult.ERROR.getDesc());
		            	result.setIserror("N");
		            	result.setIsfailed("N");
		                result.setFailmessage(super.succStr);
	            	} else {
		                result.setResultvalue(resultValue);
		                result.setCompareresult(CompareResult.NORMAL.getDesc());
		            	result.setIserror("N");
		            	result.setIsfailed("N");
		                result.setFailmessage(super.succStr);
	            	}
        		}
        	} else {
                // Other database types are recorded as NULL without error or failure, and the
                // message carries the type in parentheses.
                result.setResultvalue(resultValue);
                result.setCompareresult(CompareResult.NULL.getDesc());
                result.setIserror("N");
            	result.setIsfailed("N");
                result.setFailmessage(super.dbTypeStr + "(" + dbtype + ")");
        	}
        }

        // Status 0 on every path; callers must read the result's flags to learn the outcome.
        rmv = new ReturnMsgVO(0, super.finiStr, result);

        return rmv;
    }

}
