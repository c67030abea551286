/*
 * Checks an Oracle process limit by comparing the value collected under the target's node name
 * against the target's expected minimum. The check passes through the dbtype, dbversion and
 * major-version gates, and then both values must parse as longs. A collected value at or above the
 * expected value is NORMAL, and one below it is LOW. Other database types and unlisted versions
 * are recorded without error, and a missing type or version is an error and a failure.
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

public class DBServerProcessesTargetImpl extends BaseInspectTargetImpl {

  @Override
  public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
      InspectTargetVO target, Map<String, Object> resultMap) {
    ReturnMsgVO rmv = null;
    InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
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
        // The major version is the text before the first dot, for example "19.3.0" gives 19; a
        // non-numeric prefix throws out of execTarget.
        int subV = Integer.parseInt(sArray[0]);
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
            // The raw collected text is set first, so it remains visible when parsing fails below.
            result.setResultvalue(resultValue);
            try {
              // The outer catch covers a non-numeric collected value, and the inner catch covers a
              // non-numeric expected value.
              long rLong = Long.parseLong(resultValue);
              String sValue = result.getTargetvalue();
              try {
                long sLong = Long.parseLong(sValue);
                result.setIsfailed("N");
                result.setFailmessage(succStr);
                // The expected value is a lower bound: with an expected value of 700, collected
                // 1000 is NORMAL and collected 500 is LOW.
                if (rLong >= sLong) {
                  result.setCompareresult(CompareResult.NORMAL.getDesc());
                  result.setIserror("N");
                } else {
                  result.setCompareresult(CompareResult.LOW.getDesc());
                  result.setIserror("Y");
                }
              } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // The message pairs the default "700" with the expected text that could not be
                // parsed.
                errMsg = this.getStandardString("700", sValue);
                result.setCompareresult(CompareResult.ERROR.getDesc());
                result.setIserror("Y");
                result.setIsfailed("Y");
                result.setFailmessage(errMsg);
              }
            } catch (Exception e) {
              // The message is built from the collected text that failed to parse.
              errMsg = this.getResultString(resultValue);
              logger.error(e.getMessage(), e);
              result.setCompareresult(CompareResult.ERROR.getDesc());
              result.setIserror("Y");
              result.setIsfailed("Y");
              result.setFailmessage(errMsg);
            }
          }
        } else {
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
