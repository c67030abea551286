/*
 * Builds one inspection result for an Oracle setting from values already collected into resultMap:
 * the "dbtype", the "dbversion" and the entry stored under the target's node name. It checks the
 * type first, then the major version, and only then parses the collected value and the target's
 * expected value and compares them for exact equality. Each branch fills the result value, the
 * compare result, the error and failed flags and the message. A method call that completes returns
 * code 0 with finiStr and the filled result. Non-Oracle types and unlisted versions are recorded
 * as neither error nor failed.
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

public class DBServerOptimizerIndexCostAdjTargetImpl extends BaseInspectTargetImpl {

  @Override
  public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
      InspectTargetVO target, Map<String, Object> resultMap) {
    ReturnMsgVO rmv = null;
    InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
    String dbtype = (String) resultMap.get("dbtype");
    // A missing type counts as both error and failure, unlike an unsupported type, which is only
    // reported.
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
        // Only majors 10, 11, 12, 18, 19 and 20 are compared; any other major goes to the
        // informational branch below.
        if ((subV == 10) || (subV == 11) || (subV == 12) || (subV == 18) || (subV == 19)
            || (subV == 20)) {
          String resultValue = (String) resultMap.get(result.getTargetnode());
          if (StringUtils.isEmpty(resultValue)) {
            result.setResultvalue(CompareResult.NULL.getDesc());
            result.setCompareresult(CompareResult.NULL.getDesc());
            result.setIserror("Y");
            result.setIsfailed("Y");
            result.setFailmessage(failStr);
          } else {
            // The raw collected text is recorded before parsing, so it still shows when either
            // parse fails.
            result.setResultvalue(resultValue);
            try {
              // The outer catch handles a non-numeric collected value, and the inner catch handles
              // a non-numeric expected value.
              long rLong = Long.parseLong(resultValue);
              String sValue = result.getTargetvalue();
              try {
                long sLong = Long.parseLong(sValue);
                result.setIsfailed("N");
                result.setFailmessage(succStr);
                // An exact match is required: collected 40 with expected 40 gives NORMAL, while
                // collected 100 gives ERROR.
                if (rLong == sLong) {
                  result.setCompareresult(CompareResult.NORMAL.getDesc());
                  result.setIserror("N");
                } else {
                  result.setCompareresult(CompareResult.ERROR.getDesc());
                  result.setIserror("Y");
                }
              } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // The message is built from the default "40" and the expected text that could not
                // be parsed.
                errMsg = this.getStandardString("40", sValue);
                result.setCompareresult(CompareResult.ERROR.getDesc());
                result.setIserror("Y");
                result.setIsfailed("Y");
                result.setFailmessage(errMsg);
              }
            } catch (Exception e) {
              errMsg = this.getResultString(resultValue);
              logger.error(e.getMessage(), e);
              result.setCompareresult(CompareResult.ERROR.getDesc());
              result.setIserror("Y");
              result.setIsfailed("Y");
              result.setFailmessage(errMsg);
            }
          }
        } else {
          // An unsupported version is not a failure; the message carries the version text for the
          // report.
          result.setResultvalue(CompareResult.NULL.getDesc());
          result.setCompareresult(CompareResult.NULL.getDesc());
          result.setIserror("N");
          result.setIsfailed("N");
          result.setFailmessage(dbVersionStr + "(" + dbversion + ")");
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
