/*
 * Reports disk read and write throughput per server without judging it. execTarget pulls two lists
 * from resultMap, stored under the target's node with "-read" and "-write" appended, and either
 * may be absent. Each entry "ip,value" is grouped by server in a map, with read values added
 * before write values. Each server's group becomes one text, and the joined text is stored with
 * NORMAL and "N". Only when both lists are empty or missing does it return an error.
 */
package nc.cloudinspect.service.impl.ulttech.app;

import java.util.ArrayList;
import java.util.HashMap;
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
 * 磁盘吞吐量
 *
 */
@SuppressWarnings("unchecked")
public class UltDiskIOTargetImpl extends BaseInspectTargetImpl {

    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
        // 执行结果
        InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);

        if (resultMap == null) {
            // Without the map neither the read nor the write list can exist.
            return this.generateErrReturnVO(result, failStr);
        }

        // 目标节点
        String targetNode = target.getTargetnode();
        // 执行结果
        List<String> resultList1 = (List<String>)resultMap.get(targetNode + "-read");
        List<String> resultList2 = (List<String>)resultMap.get(targetNode + "-write");
        // One of the two lists alone is enough to produce a report.
        if (CollectionUtils.isEmpty(resultList1) && CollectionUtils.isEmpty(resultList2)) {
            return this.generateErrReturnVO(result, failStr);
        }

        // 正常
        Map<String, List<String>> normalMap = new HashMap<String, List<String>>();
        // emptyIfNull lets a missing read list be skipped instead of failing the loop.
        for (String resultStr : CollectionUtils.emptyIfNull(resultList1)) {
            String[] resultArr = StringUtils.split(resultStr, ",");
            String checkIP = resultArr[0];
            String checkValue = resultArr[1];
            // Creates the server's list on first sight so read and write values for the same
            // address end up together.
            List<String> normalList = normalMap.get(checkIP);
            if (normalList == null) {
                normalList = new ArrayList<String>();
                normalMap.put(checkIP, normalList);
            }
            // Because the read loop runs first, a server's read figure always precedes its write
            // figure in its group.
            normalList.add("read吞吐量" + checkValue);
        }

        for (String resultStr : CollectionUtils.emptyIfNull(resultList2)) {
            String[] resultArr = StringUtils.split(resultStr, ",");
            String checkIP = resultArr[0];
            String checkValue = resultArr[1];
            List<String> normalList = normalMap.get(checkIP);
            if (normalList == null) {
                normalList = new ArrayList<String>();
                normalMap.put(checkIP, normalList);
            }
            normalList.add("write吞吐量" + checkValue);
        }

        // HashMap iteration order is unspecified, so the order of servers in the output may differ
        // from the input order.
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, List<String>> entry : normalMap.entrySet()) {
            String checkIP = entry.getKey();
            List<String> valueList = entry.getValue();
            // E.g. read "A,10" and write "A,4" give "服务器（A）：read吞吐量10，write吞吐量4；".
            sb.append("服务器（" + checkIP + "）：" + StringUtils.join(valueList, "，") + "；");
        }

        String checkVlaues = sb.toString();
        // 没有检测到有效信息
        if (StringUtils.isEmpty(checkVlaues)) {
            return this.generateErrReturnVO(result, failStr);
        }

        // 去除末尾；
        checkVlaues = StringUtils.substring(checkVlaues, 0, checkVlaues.length() - 1);

        result.setResultvalue(checkVlaues);
        result.setFailmessage(succStr);
        // No threshold is applied, so the item is always reported as normal when data exists.
        result.setCompareresult(CompareResult.NORMAL.getDesc());
        result.setIserror("N");

        return new ReturnMsgVO(0, finiStr, result);
    }
}
