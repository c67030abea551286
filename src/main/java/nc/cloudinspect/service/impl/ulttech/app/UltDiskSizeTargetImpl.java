/*
 * Lists disk usage per server without applying any threshold. execTarget takes the list stored in
 * resultMap under the target's node, turns each "ip,value" entry into a per-server line and joins
 * them. The result is always NORMAL with "N" when data exists; a missing map or empty list returns
 * an error return.
 */
package nc.cloudinspect.service.impl.ulttech.app;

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
 * 磁盘占用空间
 *
 */
@SuppressWarnings("unchecked")
public class UltDiskSizeTargetImpl extends BaseInspectTargetImpl {

    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
        // 执行结果
        InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);

        if (resultMap == null) {
            // A null map means no data was collected for this step.
            return this.generateErrReturnVO(result, failStr);
        }

        // 检查项
        String targetNode = target.getTargetnode();
        // 检查结果
        List<String> resultList = (List<String>)resultMap.get(targetNode);
        if (CollectionUtils.isEmpty(resultList)) {
            return this.generateErrReturnVO(result, failStr);
        }

        // 正常
        List<String> normalList = new ArrayList<String>();
        // Every entry is kept in input order; the value is shown as received, with no parsing.
        for (String resultStr : resultList) {
            String[] resultArr = StringUtils.split(resultStr, ",");
            String checkIP = resultArr[0];
            String checkValue = resultArr[1];
            // E.g. "A,20G" becomes "服务器（A）：20G".
            normalList.add("服务器（" + checkIP + "）：" + checkValue);
        }

        // 没有检测到有效信息
        if (CollectionUtils.isEmpty(normalList)) {
            return this.generateErrReturnVO(result, failStr);
        }

        result.setResultvalue(StringUtils.join(normalList, "；"));
        result.setFailmessage(succStr);
        // No standard is read, so nothing can be flagged.
        result.setCompareresult(CompareResult.NORMAL.getDesc());
        result.setIserror("N");

        return new ReturnMsgVO(0, finiStr, result);
    }
}
