/*
 * Checks each server's CPU core count against a configured minimum. execTarget reads the list
 * stored in resultMap under the target's node, splits each entry into server and count, and
 * compares the count with the integer standard value held on the initialized result. Any server
 * below the minimum turns the whole item into a LOW, error-flagged result. All servers are listed
 * in one text, abnormal ones first. Missing data, a bad standard or a bad entry ends in an error
 * return.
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
 * CPU核数
 *
 */
@SuppressWarnings("unchecked")
public class UltCpuNumberTargetImpl extends BaseInspectTargetImpl {

    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
        // 执行结果
        InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);

        if (resultMap == null) {
            // A null result map means collection produced nothing for this step.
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
        int s = 0;
        // getIntegerInstance parses only the integer part, so a standard of "8" gives 8 and "8.9"
        // gives 8 rather than failing.
        NumberFormat nf = NumberFormat.getIntegerInstance();
        try {
            s = nf.parse(sValue).intValue();
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The error text is built by getStandardString from "8" and the configured text.
            return this.generateErrReturnVO(result, this.getStandardString("8", sValue));
        }

        // 异常
        List<String> errorList = new ArrayList<String>();
        // 正常
        List<String> normalList = new ArrayList<String>();
        // Tracks whether any server fell short; one short server is enough to mark the item as an
        // error.
        boolean flagS = false;
        try {
            for (String resultStr : resultList) {
                String[] resultArr = StringUtils.split(resultStr, ",");
                String checkIP = resultArr[0];
                String checkValue = resultArr[1];
                // 数字
                int f = nf.parse(checkValue).intValue();
                // 判断异常
                if (f < s) {
                    // Reversed from the load and rate checks: too few cores is the fault, so with
                    // standard 8 a server reporting 4 is flagged while 8 or 16 pass.
                    flagS = true;
                    errorList.add("服务器（" + checkIP + "）：" + checkValue);
                }
                // 判断正常
                else {
                    normalList.add("服务器（" + checkIP + "）：" + checkValue);
                }
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            // One unreadable entry, such as one with no comma-separated count, abandons the entire
            // item and reports the exception message.
            return this.generateErrReturnVO(result, e.getMessage());
        }

        // Servers that fell short are placed ahead of the passing ones in the result text.
        errorList.addAll(normalList);
        // 没有检测到有效信息
        if (CollectionUtils.isEmpty(errorList)) {
            return this.generateErrReturnVO(result, failStr);
        }

        // E.g. standard 8 with entries "A,4" and "B,8" yields "服务器（A）：4；服务器（B）：8", LOW and "Y".
        result.setResultvalue(StringUtils.join(errorList, "；"));
        result.setFailmessage(succStr);

        if (flagS) {
            // LOW is chosen here because the failing direction of this check is below the
            // standard.
            result.setCompareresult(CompareResult.LOW.getDesc());
            result.setIserror("Y");
        }
        else {
            result.setCompareresult(CompareResult.NORMAL.getDesc());
            result.setIserror("N");
        }

        return new ReturnMsgVO(0, finiStr, result);
    }
}
