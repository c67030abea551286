/*
 * Reports the collected Oracle PGA-related value in megabytes and judges it against a fixed
 * threshold of zero. It follows the same gates as the other Oracle checks: a missing dbtype or
 * dbversion is an error, and other types or unlisted major versions are only reported. The value
 * stored under the target's node name must parse as a long. The target's expected value is read,
 * but it is used only to build the message of the inner catch.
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

public class DBServerPgaTargetImpl extends BaseInspectTargetImpl {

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
        // The major version is the text before the first dot, for example "12.1.0" gives 12. A
        // non-numeric prefix throws out of the method, because no catch encloses this parse.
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
            // Only the outer catch can be reached, and that happens when the collected text is not
            // a whole number.
            try {
              long rLong = Long.parseLong(resultValue);
              // Integer division converts bytes to megabytes and truncates: 2147483648 gives 2048,
              // and 1048575 gives 0.
              long rMem = rLong / 1024 / 1024;
              String rStr = rMem + "";
              result.setResultvalue(rStr);
              String sValue = result.getTargetvalue();
              try {
                // The threshold is fixed at 0 rather than parsed from sValue.
                long sLong = 0;
                result.setIsfailed("N");
                result.setFailmessage(succStr);
                // The comparison uses the raw byte count, so any value of zero or more is NORMAL,
                // and only a negative number gives ERROR.
                if (rLong >= sLong) {
                  result.setCompareresult(CompareResult.NORMAL.getDesc());
                  result.setIserror("N");
                } else {
                  result.setCompareresult(CompareResult.ERROR.getDesc());
                  result.setIserror("Y");
                }
              } catch (Exception e) {
                logger.error(e.getMessage(), e);
                errMsg = this.getStandardString("0", sValue);
                result.setCompareresult(CompareResult.ERROR.getDesc());
                result.setIserror("Y");
                result.setIsfailed("Y");
                result.setFailmessage(errMsg);
              }
            } catch (Exception e) {
              errMsg = this.getResultString(resultValue);
              logger.error(e.getMessage(), e);
              // When parsing fails, the raw collected text is shown in place of a megabyte figure.
              result.setResultvalue(resultValue);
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
          // The message includes the version text, and the result is neither an error nor a
          // failure.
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
