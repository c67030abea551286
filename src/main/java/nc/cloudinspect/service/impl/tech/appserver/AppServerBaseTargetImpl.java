/*
 * Stores a collected reading with no judgement against a standard, so compareresult is NULL on
 * every path. An empty reading marks the result as both failed and error with failStr; any other
 * reading is stored as is with success flags and succStr.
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

public class AppServerBaseTargetImpl extends BaseInspectTargetImpl {

  @Override
  public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
    ReturnMsgVO rmv = null;
    InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
    String resultValue = (String) resultMap.get(result.getTargetnode());
    // A null or empty reading means collection failed, not that the standard was missed.
    if (StringUtils.isEmpty(resultValue)) {

      result.setResultvalue(CompareResult.NULL.getDesc());
      result.setCompareresult(CompareResult.NULL.getDesc());
      result.setIserror("Y");
      result.setIsfailed("Y");
      result.setFailmessage(failStr);
    } else {
      result.setResultvalue(resultValue);
      // This target has no standard to compare against, so the comparison stays NULL even on
      // success.
      result.setCompareresult(CompareResult.NULL.getDesc());
      result.setIserror("N");
      result.setIsfailed("N");
      result.setFailmessage(succStr);
    }

    // The status code is 0 on both paths; callers read the outcome from the result flags.
    rmv = new ReturnMsgVO(0, this.finiStr, result);
    return rmv;
  }
}
