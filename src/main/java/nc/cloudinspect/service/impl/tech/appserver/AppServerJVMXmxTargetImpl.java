/*
 * Checks that the JVM maximum heap reading is not below the configured standard. Both the reading
 * and the standard must be an integer immediately followed by an uppercase M. The number before
 * the M is parsed as a long, and a reading lower than the standard gives LOW, otherwise NORMAL. A
 * bad reading leads to a message built from the reading, and a bad standard to one built from
 * "2048M" and the standard, with the result marked ERROR and failed.
 */
package nc.cloudinspect.service.impl.tech.appserver;

import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class AppServerJVMXmxTargetImpl extends BaseInspectTargetImpl {

  @Override
  public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
      InspectTargetVO target, Map<String, Object> resultMap) {
    ReturnMsgVO rmv = null;
    InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
    String resultValue = (String) resultMap.get(result.getTargetnode());
    if (StringUtils.isEmpty(resultValue)) {
      result.setResultvalue(CompareResult.NULL.getDesc());
      result.setCompareresult(CompareResult.NULL.getDesc());
      result.setIserror("Y");
      result.setIsfailed("Y");
      result.setFailmessage(failStr);
    } else {
      result.setResultvalue(resultValue);
      
      String errMsg = null;
      // 检查执行结果单位是否正确
      int endIndex = resultValue.length() - 1;
      String endChar = String.valueOf(resultValue.charAt(endIndex));
      // Only an uppercase M is accepted, so "2048m" or "2G" skip parsing and go to the ERROR
      // branch at the end.
      if(endChar.matches("^[M]$")) {
        try {
          long rLong = Long.parseLong(resultValue.substring(0, endIndex));
          // 获取标准值
          String sValue = result.getTargetvalue();
          // A null or empty standard throws here. The outer catch then handles it with a message
          // built from the reading.
          endIndex = sValue.length() - 1;
          endChar = String.valueOf(sValue.charAt(endIndex));
          if(endChar.matches("^[M]$")) {
            try {
              long sLong = Long.parseLong(sValue.substring(0, endIndex));
              result.setIsfailed("N");
              result.setFailmessage(succStr);
              // 判断JVM -Xmx是否过低
              if(rLong < sLong) {
                result.setCompareresult(CompareResult.LOW.getDesc());
                result.setIserror("Y");
              }else {
                result.setCompareresult(CompareResult.NORMAL.getDesc());
                result.setIserror("N");
              }
            } catch (Exception e) {
              // The message passes "2048M" together with the configured standard to
              // getStandardString.
              errMsg = this.getStandardString("2048M", sValue);
              logger.error(e.getMessage(), e);
              result.setCompareresult(CompareResult.ERROR.getDesc());
              result.setIserror("Y");
              result.setIsfailed("Y");
              result.setFailmessage(errMsg);
            }
          }else {
            // A standard whose last character is not M is rejected the same way as one that fails
            // to parse.
            errMsg = this.getStandardString("2048M", sValue);
            result.setCompareresult(CompareResult.ERROR.getDesc());
            result.setIserror("Y");
            result.setIsfailed("Y");
            result.setFailmessage(errMsg);
          }
        } catch (Exception e) {
          // A reading ending in M with a non-numeric or out-of-range prefix, such as "abcM", ends
          // here.
          errMsg = this.getResultString(resultValue);
          logger.error(e.getMessage(), e);
          result.setCompareresult(CompareResult.ERROR.getDesc());
          result.setIserror("Y");
          result.setIsfailed("Y");
          result.setFailmessage(errMsg);
        }
      }else {
        errMsg = this.getResultString(resultValue);
        result.setCompareresult(CompareResult.ERROR.getDesc());
        result.setIserror("Y");
        result.setIsfailed("Y");
        result.setFailmessage(errMsg);
      }
    }

    rmv = new ReturnMsgVO(0, this.finiStr, result);
    return rmv;
  }
}
