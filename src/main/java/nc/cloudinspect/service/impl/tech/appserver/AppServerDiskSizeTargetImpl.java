/*
 * Reports disk sizes from a JSON array of disk entries, each with a disksize and a diskname,
 * without comparing them to any standard. The entries are formatted as size(name) joined by
 * semicolons and stored with success flags and a NULL comparison. An empty reading or empty array
 * counts as a failed collection. Text that is not a JSON array marks the result as ERROR and
 * failed, with a message built from the raw reading.
 */
package nc.cloudinspect.service.impl.tech.appserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class AppServerDiskSizeTargetImpl extends BaseInspectTargetImpl {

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
      String errMsg = null;
      try {
        // A reading that is not a JSON array throws and goes to the outer catch, so only
        // well-formed arrays reach the formatting loop.
        JSONArray jsonArray = JSONArray.parseArray(resultValue, new Feature[0]);
        // 转换成功
        int size = jsonArray.size();
        if (size > 0) {
          String rStr = "";
          for (int i = 0; i < size; i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            // Sizes are copied as text without parsing, so any unit format passes through. A
            // missing key shows as "null", and an element that is not an object throws into the
            // catch.
            rStr += ";" + json.getString("disksize") + "(" + json.getString("diskname") + ")";
          }
          // 设置执行结果
          if (StringUtils.isEmpty(rStr)) {
            result.setResultvalue(CompareResult.NULL.getDesc());
            result.setCompareresult(CompareResult.NULL.getDesc());
            result.setIserror("Y");
            result.setIsfailed("Y");
            result.setFailmessage(failStr);
          } else {
            // This drops the leading separator. For example, entries C: "100G" and D: "500G" give
            // "100G(C:);500G(D:)".
            rStr = rStr.substring(1);
            result.setResultvalue(rStr);
            // Sizes are informational only, so a successful result still has a NULL comparison and
            // no error.
            result.setCompareresult(CompareResult.NULL.getDesc());
            result.setIserror("N");
            result.setIsfailed("N");
            result.setFailmessage(succStr);
          }
        } else {
          // A valid but empty array such as "[]" is treated as a failed collection.
          result.setResultvalue(CompareResult.NULL.getDesc());
          result.setCompareresult(CompareResult.NULL.getDesc());
          result.setIserror("Y");
          result.setIsfailed("Y");
          result.setFailmessage(failStr);
        }
      } catch (Exception e) {
        // The message is built from the raw reading; the result value keeps whatever was set
        // before the exception.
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
