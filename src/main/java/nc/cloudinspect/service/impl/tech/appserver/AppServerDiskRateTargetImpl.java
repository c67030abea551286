/*
 * Judges disk usage from a JSON array of disk entries, each with a diskname and a diskusepercent.
 * Each percentage is parsed with a percent NumberFormat, and a display string of the form
 * percent(name) joined by semicolons is built. The configured standard is parsed the same way, and
 * the result is HIGH if any disk's usage is strictly above it. An empty reading or empty array
 * counts as a failed collection. Malformed JSON, an unparsable disk entry, or an unparsable
 * standard marks the result as failed with ERROR.
 */
package nc.cloudinspect.service.impl.tech.appserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.text.NumberFormat;
import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class AppServerDiskRateTargetImpl extends BaseInspectTargetImpl {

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
        // Text that is not a JSON array throws here and is handled by the outer catch, which
        // builds the message from the raw reading.
        JSONArray jsonArray = JSONArray.parseArray(resultValue, new Feature[0]);
        // 转换成功
        int size = jsonArray.size();
        if (size > 0) {
          String rStr = "";
          Float[] resultF = new Float[size];
          // The percent format expects the percent suffix and divides by 100, so "85%" parses to
          // 0.85, while "85" without the suffix fails to parse.
          NumberFormat nf = NumberFormat.getPercentInstance();
          boolean flagF = false;
          for (int i = 0; i < size; i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            String f = json.getString("diskusepercent");
            // The display text is built before parsing, so unparsable entries still appear. A
            // missing key is concatenated as "null".
            rStr += ";" + f + "(" + json.getString("diskname") + ")";
            try {
              float r = nf.parse(f).floatValue();
              resultF[i] = r;
            } catch (Exception e) {
              // A bad entry leaves resultF[i] null and sets flagF, but the loop continues so every
              // entry is still shown and logged.
              flagF = true;
              logger.error(e.getMessage(), e);
            }
          }
          // 设置执行结果
          if (StringUtils.isEmpty(rStr)) {
            result.setResultvalue(CompareResult.NULL.getDesc());
            result.setCompareresult(CompareResult.NULL.getDesc());
            result.setIserror("Y");
            result.setIsfailed("Y");
            result.setFailmessage(failStr);
          } else {
            // This strips the leading separator. For example, entries C: "85%" and D: "40%" give
            // "85%(C:);40%(D:)".
            rStr = rStr.substring(1);
            result.setResultvalue(rStr);
            String sValue = result.getTargetvalue();
            try {
              // 因 1%会转换成 0.01
              float s = nf.parse(sValue).floatValue();
              if (!flagF) {
                boolean flagS = false;
                // Because flagF is false, every slot was filled, so unboxing each Float meets no
                // null.
                for (float f : resultF) {
                  // The comparison is strict. With a standard of 0.9, usages of 0.85 and 0.9 give
                  // NORMAL, while 0.91 on any single disk gives HIGH.
                  if (f > s) {
                    flagS = true;
                    break;
                  }
                }
                // 判断是否有盘符大于标准值
                result.setIsfailed("N");
                result.setFailmessage(succStr);
                if (flagS) {
                  result.setCompareresult(CompareResult.HIGH.getDesc());
                  result.setIserror("Y");
                } else {
                  result.setCompareresult(CompareResult.NORMAL.getDesc());
                  result.setIserror("N");
                }
              } else {
                // One unparsable disk makes the whole item ERROR and failed, even if the other
                // disks parsed.
                errMsg = this.getResultString(resultValue);
                result.setCompareresult(CompareResult.ERROR.getDesc());
                result.setIserror("Y");
                result.setIsfailed("Y");
                result.setFailmessage(errMsg);
              }
            } catch (Exception e) {
              // The message passes "90%" together with the configured standard to
              // getStandardString.
              errMsg = this.getStandardString("90%", sValue);
              logger.error(e.getMessage(), e);
              result.setCompareresult(CompareResult.ERROR.getDesc());
              result.setIserror("Y");
              result.setIsfailed("Y");
              result.setFailmessage(errMsg);
            }
          }
        } else {
          // A valid but empty array such as "[]" is a failed collection, not a pass.
          result.setResultvalue(CompareResult.NULL.getDesc());
          result.setCompareresult(CompareResult.NULL.getDesc());
          result.setIserror("Y");
          result.setIsfailed("Y");
          result.setFailmessage(failStr);
        }
      } catch (Exception e) {
        // Any exception escaping the parsing or the per-entry object access ends here. The reading
        // itself is kept as it was set, and only the message and flags change.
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
