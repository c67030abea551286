/*
 * Checks CPU utilisation percentages against a configured ceiling. execTarget takes the list
 * stored in resultMap under the target's node and parses the standard value and each server's
 * value with the same percent formatter. It then marks every server whose rate is strictly above
 * the standard. The result carries one line per server, abnormal ones first, plus HIGH or NORMAL
 * and a Y/N error flag. A missing map or list, an unreadable standard or a malformed entry returns
 * an error return.
 */
package nc.cloudinspect.service.impl.ulttech.app;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * CPU利用率
 *
 */
@SuppressWarnings("unchecked")
public class UltCpuRateTargetImpl extends BaseInspectTargetImpl {

    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
        // 执行结果
        InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);

        if (resultMap == null) {
            // Nothing was collected for this step, so the item fails with the generic failure
            // text.
            return this.generateErrReturnVO(result, failStr);
        }

        // 检查项
        String targetNode = target.getTargetnode();
        // 检查结果
        List<String> resultList = (List<String>)resultMap.get(targetNode);
        if (CollectionUtils.isEmpty(resultList)) {
            return this.generateErrReturnVO(result, failStr);
        }
        // 标准值
        String sValue = result.getTargetvalue();
        float s = 0;
        // The percent formatter divides by 100, so a standard of "50%" becomes 0.5 and a server
        // value must be written the same way to compare on the same scale.
        NumberFormat nf = NumberFormat.getPercentInstance();
        try {
            s = nf.parse(sValue).floatValue();
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The error text is built by getStandardString from "50%" and the configured text.
            return this.generateErrReturnVO(result, this.getStandardString("50%", sValue));
        }

        // 异常
        List<String> errorList = new ArrayList<String>();
        // 正常
        List<String> normalList = new ArrayList<String>();
        // Flag for any server over the standard; it picks HIGH over NORMAL at the end.
        boolean flagS = false;
        try {
            for (String resultStr : resultList) {
                String[] resultArr = StringUtils.split(resultStr, ",");
                String checkIP = resultArr[0];
                String checkValue = resultArr[1];
                // 百分比
                float f = nf.parse(checkValue).floatValue();
                // 判断异常
                if (f > s) {
                    // With standard "50%" a server at "50%" stays normal, while "62%" (0.62)
                    // exceeds 0.5 and is flagged.
                    flagS = true;
                    errorList.add("服务器（" + checkIP + "）：" + checkValue);
                }
                // 判断正常
                else {
                    // The raw text, not the parsed fraction, is shown so the report keeps the
                    // percent sign.
                    normalList.add("服务器（" + checkIP + "）：" + checkValue);
                }
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            // A failure on any entry abandons the whole item; entries already sorted are
            // discarded.
            return this.generateErrReturnVO(result, e.getMessage());
        }

        // Abnormal servers are reported before normal ones.
        errorList.addAll(normalList);
        // 没有检测到有效信息
        if (CollectionUtils.isEmpty(errorList)) {
            return this.generateErrReturnVO(result, failStr);
        }

        // The per-server texts are joined with a full-width semicolon into a single result value.
        result.setResultvalue(StringUtils.join(errorList, "；"));
        result.setFailmessage(succStr);

        if (flagS) {
            result.setCompareresult(CompareResult.HIGH.getDesc());
            result.setIserror("Y");
        }
        else {
            result.setCompareresult(CompareResult.NORMAL.getDesc());
            result.setIserror("N");
        }

        return new ReturnMsgVO(0, finiStr, result);
    }
}
