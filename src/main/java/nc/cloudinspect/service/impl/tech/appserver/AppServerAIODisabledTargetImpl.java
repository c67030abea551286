/*
 * Records one inspection result for a server that applies only to WAS middleware. A server with no
 * middleware type or a non-WAS type, or a WAS server with no collected reading, is marked as not
 * applicable: compareresult NULL and neither the error nor the failed flag set. Otherwise the
 * collected reading is stored and compared for equality with the target's configured standard
 * value.
 */
package nc.cloudinspect.service.impl.tech.appserver;

import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.MiddleWareType;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class AppServerAIODisabledTargetImpl extends BaseInspectTargetImpl {

  @Override
  public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
      InspectTargetVO target, Map<String, Object> resultMap) {
    ReturnMsgVO rmv = null;
    InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
    // The reading is looked up by the target node of the freshly initialized result, so the
    // collector must have stored it under that key as a String.
    String resultValue = (String) resultMap.get(result.getTargetnode());
    
    // 判断是否是WAS应用服务
    String mwType = server.getMiddlewaretype();
    // An empty type and any type other than the WAS description both land here, so the item is
    // skipped rather than flagged.
    if(StringUtils.isEmpty(mwType) || !StringUtils.equals(mwType, MiddleWareType.WAS.getDesc())) {
      result.setResultvalue(CompareResult.NULL.getDesc());
      result.setCompareresult(CompareResult.NULL.getDesc());
      result.setIserror("N");
      result.setIsfailed("N");
      result.setFailmessage(appMwStr);
    }else {
      // Unlike most other targets, a missing reading on a WAS server is not a failure: both flags
      // stay N and the message is toduStr.
      if (StringUtils.isEmpty(resultValue)) {
        result.setResultvalue(CompareResult.NULL.getDesc());
        result.setCompareresult(CompareResult.NULL.getDesc());
        result.setIserror("N");
        result.setIsfailed("N");
        result.setFailmessage(toduStr);
      } else {
        result.setResultvalue(resultValue);
        String sValue = result.getTargetvalue();
        
        // 判断是否正常
        result.setIsfailed("N");
        result.setFailmessage(succStr);
        if(StringUtils.equals(resultValue, sValue)) {
          result.setCompareresult(CompareResult.NORMAL.getDesc());
          result.setIserror("N");
        }else {
          result.setCompareresult(CompareResult.ERROR.getDesc());
          result.setIserror("Y");
        }
      }
    }
    
    // The status code is always 0 with finiStr; the outcome is carried only in the result object.
    rmv = new ReturnMsgVO(0, this.finiStr, result);
    return rmv;
  }
}
