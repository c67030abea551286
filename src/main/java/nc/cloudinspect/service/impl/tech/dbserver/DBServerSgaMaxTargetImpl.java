/*
 * Works out what share of the server's recorded database memory the collected Oracle SGA maximum
 * takes up, and checks that share against a "low-high" percentage range given as the target's
 * expected value. The byte count stored under the target's node name is turned into megabytes. It
 * is divided by the server's dbmemory scaled by 1024, then rounded to two decimal places of a
 * percent. The share is reported as text such as "37.5%", then parsed back with the percent
 * formatter so that it shares a scale with the bounds. The same dbtype and dbversion gates as the
 * other Oracle checks come before this.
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

public class DBServerSgaMaxTargetImpl extends BaseInspectTargetImpl {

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
        // The major version is the text before the first dot; a non-numeric prefix throws out of
        // the method, because this parse is outside every try.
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
            try {
              long rLong = Long.parseLong(resultValue);
              // Integer division gives whole megabytes, so 6442450944 bytes becomes 6144.
              long rMem = rLong / 1024 / 1024;
              int dbmem = server.getDbmemory();
              // A zero or negative dbmemory would make the share meaningless, so it is recorded as
              // a failure before any division takes place.
              if (dbmem <= 0) {
                result.setResultvalue(CompareResult.NULL.getDesc());
                result.setCompareresult(CompareResult.ERROR.getDesc());
                result.setIserror("Y");
                result.setIsfailed("Y");
                result.setFailmessage(dbMemStr);
              } else {
                // Multiplying by 1024 brings dbmemory into the same megabyte units as rMem for the
                // ratio.
                long dMem = dbmem * 1024;
                // Scaling by 10000, rounding and dividing by 100 keeps two decimals: 6144 MB of
                // 16384 gives 3750, then 37.5.
                float perF = Math.round(rMem * 10000f / dMem) / 100f;
                result.setResultvalue(perF + "%");
                String sValue = result.getTargetvalue();
                // The expected value must split on "-" into exactly two parts, such as "50%-70%";
                // one value alone or a range with three parts fails.
                String[] sArr = StringUtils.split(sValue, "-");
                boolean flag = true;
                float l = 0, h = 0, p = 0;
                if (sArr.length != 2) {
                  flag = false;
                } else {
                  String lValue = sArr[0];
                  String hValue = sArr[1];
                  // The percent formatter reads "50%" as 0.5, so the bounds and p share a 0 to 1
                  // scale; it uses the default locale's format.
                  NumberFormat nf = NumberFormat.getPercentInstance();
                  try {
                    l = nf.parse(lValue).floatValue();
                    h = nf.parse(hValue).floatValue();
                    // Parsing the share back from its own text keeps p on the same scale as l and
                    // h.
                    p = nf.parse(perF + "%").floatValue();
                  } catch (Exception e) {
                    flag = false;
                    logger.error(e.getMessage(), e);
                  }
                }
                if (flag) {
                  result.setIsfailed("N");
                  result.setFailmessage(succStr);
                  // Both bounds are inclusive: 37.5% against "50%-70%" gives p 0.375, below l 0.5,
                  // so the result is LOW, while exactly 50% is NORMAL.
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
                  // The message pairs the default "50%-70%" with the expected text that could not
                  // be used.
                  errMsg = this.getStandardString("50%-70%", sValue);
                  result.setCompareresult(CompareResult.ERROR.getDesc());
                  result.setIserror("Y");
                  result.setIsfailed("Y");
                  result.setFailmessage(errMsg);
                }
              }
            } catch (Exception e) {
              // This catch is reached when the collected text is not a whole number, and the raw
              // text is then shown as the result.
              errMsg = this.getResultString(resultValue);
              logger.error(e.getMessage(), e);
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
