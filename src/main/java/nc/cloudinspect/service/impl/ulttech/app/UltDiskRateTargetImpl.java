/*
 * Checks disk space usage per server and directory against a configured percentage ceiling.
 * Entries from the list stored in resultMap under the target's node are split into server,
 * directory and percentage. Each percentage is compared strictly above the parsed standard. A
 * percentage that cannot be parsed is counted as abnormal and does not stop the check. All entries
 * go into one text, abnormal first, and the item becomes HIGH with "Y" if any entry was abnormal,
 * otherwise NORMAL with "N".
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
 * 磁盘利用率
 *
 */
@SuppressWarnings("unchecked")
public class UltDiskRateTargetImpl extends BaseInspectTargetImpl {

    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
        // 执行结果
        InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);

        if (resultMap == null) {
            // No data for this step leaves nothing to compare.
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
        // "75%" parses to 0.75; entries are parsed the same way so both sides use the same scale.
        NumberFormat nf = NumberFormat.getPercentInstance();
        try {
            s = nf.parse(sValue).floatValue();
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The error text is built by getStandardString from "75%" and the configured text.
            return this.generateErrReturnVO(result, this.getStandardString("75%", sValue));
        }

        // 异常
        List<String> errorList = new ArrayList<String>();
        // 正常
        List<String> normalList = new ArrayList<String>();
        // Set by both an over-limit value and an unreadable value, so either raises the item to
        // HIGH.
        boolean flagS = false;
        for (String resultStr : resultList) {
            String[] resultArr = StringUtils.split(resultStr, ",");
            String checkIP = resultArr[0];
            String checkDir = resultArr[1];
            String checkValue = resultArr[2];
            // 百分比
            try {
                float f = nf.parse(checkValue).floatValue();
                // 判断异常
                if (f > s) {
                    // With standard "75%", "90%" is flagged and "75%" is not, since the test is
                    // strict.
                    flagS = true;
                    errorList.add("服务器（" + checkIP + "）：" + checkDir + " " + checkValue);
                }
                // 判断正常
                else {
                    normalList.add("服务器（" + checkIP + "）：" + checkDir + " " + checkValue);
                }
            }
            catch (Exception e) {
                logger.debug(e.getMessage(), e);
                // An unreadable percentage is treated as abnormal; the entry keeps its raw text so
                // the report shows what was received.
                flagS = true;
                errorList.add("服务器（" + checkIP + "）：" + checkDir + " " + checkValue);
            }
        }

        // Abnormal entries, including unreadable ones, are listed before normal ones.
        errorList.addAll(normalList);
        // 没有检测到有效信息
        if (CollectionUtils.isEmpty(errorList)) {
            return this.generateErrReturnVO(result, failStr);
        }

        // The joined text uses a full-width semicolon between entries.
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
