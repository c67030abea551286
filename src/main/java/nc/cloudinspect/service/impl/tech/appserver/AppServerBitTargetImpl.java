/*
 * Checks the server's bitness by reducing the collected reading to "64" or "32" and comparing that
 * with the target's standard value. An empty reading counts as a failed collection with both flags
 * set. Any other reading counts as collected, and only the comparison decides NORMAL or ERROR.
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

public class AppServerBitTargetImpl extends BaseInspectTargetImpl {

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
      // Any reading containing "64" anywhere becomes "64" and every other reading becomes "32".
      // For example "x86_64" gives "64", "i686" gives "32", and so does an unrecognized string.
      if(StringUtils.contains(resultValue, "64")) {
        resultValue = "64";
      }else {
        resultValue = "32";
      }
      // The stored value is the normalized one, not the raw reading, so the report shows only "64"
      // or "32".
      result.setResultvalue(resultValue);
      
      result.setIsfailed("N");
      result.setFailmessage(succStr);
      
      // 判断位数
      if(StringUtils.equals(resultValue, result.getTargetvalue())) {
        result.setCompareresult(CompareResult.NORMAL.getDesc());
        result.setIserror("N");
        
      }else {
        result.setCompareresult(CompareResult.ERROR.getDesc());
        result.setIserror("Y");
      }
    }

    rmv = new ReturnMsgVO(0, this.finiStr, result);
    return rmv;
  }
}
