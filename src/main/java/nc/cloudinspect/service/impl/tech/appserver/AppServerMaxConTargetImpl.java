/*
 * Checks that the server's maximum online requests setting, taken from the collected reading, is
 * not below the configured standard. Both values are parsed as int, and a reading lower than the
 * standard gives LOW, otherwise NORMAL. A reading that does not parse leads to a message built
 * from the reading. A standard that does not parse leads to one built from "50" and the standard.
 * Both parse errors mark the result as ERROR and failed.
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

public class AppServerMaxConTargetImpl extends BaseInspectTargetImpl {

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
      try {
        // Integer.parseInt accepts only an optionally signed decimal within int range, with no
        // spaces, so " 50" or "50.0" fails into the outer catch.
        int r = Integer.parseInt(resultValue);
        //获取标准值
        String sValue = result.getTargetvalue();
        try {
          // The standard is parsed only after the reading succeeds, so a bad reading is reported
          // before a bad standard.
          int s =Integer.parseInt(sValue);
          result.setIsfailed("N");
          result.setFailmessage(succStr);
          // 判断MAX ONLINE REQUESTS是否过低
          if(r < s) {
            result.setCompareresult(CompareResult.LOW.getDesc());
            result.setIserror("Y");
          }else {
            result.setCompareresult(CompareResult.NORMAL.getDesc());
            result.setIserror("N");
          }
        } catch (Exception e) {
          // The message passes "50" together with the configured standard to getStandardString.
          errMsg = this.getStandardString("50", sValue);
          logger.error(e.getMessage(), e);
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

    rmv = new ReturnMsgVO(0, this.finiStr, result);
    return rmv;
  }

}
