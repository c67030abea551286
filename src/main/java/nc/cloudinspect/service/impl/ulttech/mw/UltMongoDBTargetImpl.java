/*
 * Runs the MongoDB middleware inspection for one server. It connects to the server's agent,
 * fetches the check output for the target node, and folds those lines into one InspectResultVO.
 * Each line is sorted as a service status, a port reachability check or unrecognized text.
 * Findings are grouped per IP in normalMap and errorMap, and eipList marks the IPs with any
 * failure. The groups are then joined into one summary string with abnormal IPs first, and flagS
 * decides between ERROR and NORMAL. An agent failure, or a "无" line meaning the middleware is not
 * deployed, ends the run early.
 */
package nc.cloudinspect.service.impl.ulttech.mw;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.commons.collections4.CollectionUtils;

public class UltMongoDBTargetImpl extends BaseInspectTargetImpl {
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
            Map<String, Object> resultMap) {
        ReturnMsgVO rmv = null;
        InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
        String ip = server.getServerip();
        String port = server.getAgentport();
        AgentService service = new AgentService(ip, port);
        // Only status 1 is treated as failure. On success the returned object is the agent's
        // public key, which the next call needs.
        rmv = service.isConnectedUltimate();
        if (rmv.getStatus() == 1) {
            return generateErrReturnVO(result, rmv.getMessage());
        }
        String agentPubKey = (String) rmv.getObject();
        String targetNode = target.getTargetnode();
        // The target node selects which check output the agent returns. The data is a JSON array
        // of strings and is parsed into resultList.
        rmv = service.getUltimateServerInfo(agentPubKey, targetNode);
        if (rmv.getStatus() == 1) {
            return generateErrReturnVO(result, rmv.getMessage());
        }
        String data = (String) rmv.getObject();
        List<String> resultList = JSONObject.parseObject(data, List.class);
        List<String> ipList = new ArrayList<String>();
        List<String> eipList = new ArrayList<String>();
        Map<String, List<String>> errorMap = new HashMap<String, List<String>>();
        Map<String, List<String>> normalMap = new HashMap<String, List<String>>();
        List<String> failList = new ArrayList<String>();
        // hasMw becomes false on a "无" line. flagS becomes true on any failed check or any line
        // that fits neither known format, and it alone decides the ERROR outcome.
        boolean hasMw = true;
        boolean flagS = false;
        for (String resultStr : resultList) {
            // A "无" line stops parsing. Findings read before it are dropped, because the early
            // return below never uses them.
            if (StringUtils.equals("无", resultStr)) {
                hasMw = false;
                break;
            }
            // The expected form is type:IP,value. For example "mongod服务:hostA,0" gives checkType
            // "MongoDB服务", checkIP "hostA" and checkValue "0". Fewer than two pieces from either
            // split throws ArrayIndexOutOfBoundsException.
            if (StringUtils.contains(resultStr, "服务:")) {
                String[] subArr = StringUtils.split(resultStr, ":");
                String checkType = subArr[0];
                String checkStr = subArr[1];
                // "mongodb" is replaced before "mongod" so that a "mongodb" prefix does not turn
                // into "MongoDBb".
                checkType = StringUtils.replace(checkType, "mongodb", "MongoDB");
                checkType = StringUtils.replace(checkType, "mongod", "MongoDB");
                String[] resultArr = StringUtils.split(checkStr, ",");
                String checkIP = resultArr[0];
                String checkValue = resultArr[1];
                // The first line seen for an IP creates both of its lists, so the get calls below
                // always find them. ipList keeps IPs in first-seen order.
                if (!ipList.contains(checkIP)) {
                    ipList.add(checkIP);
                    List<String> normalList = new ArrayList<String>();
                    normalMap.put(checkIP, normalList);
                    List<String> errorList = new ArrayList<String>();
                    errorMap.put(checkIP, errorList);
                }
                // Only the exact value "0" counts as success. Any other value, including an empty
                // one, is a failure.
                if (StringUtils.equals("0", checkValue)) {
                    List<String> normalList = normalMap.get(checkIP);
                    normalList.add(checkType + "正常");
                } else {
                    flagS = true;
                    if (!eipList.contains(checkIP)) {
                        eipList.add(checkIP);
                    }
                    List<String> errorList = errorMap.get(checkIP);
                    errorList.add(checkType + "异常");
                }
            } else if (StringUtils.contains(resultStr, "端口连通性:")) {
                String[] subArr = StringUtils.split(resultStr, ":");
                String checkType = subArr[0];
                // The port is the text before the marker. For example "27017端口连通性:hostA,1" yields
                // port "27017", and because "1" is not "0" it records "端口27017未连通".
                String checkPort = StringUtils.replace(checkType, "端口连通性", "");
                String checkStr = subArr[1];
                String[] resultArr = StringUtils.split(checkStr, ",");
                String checkIP = resultArr[0];
                String checkValue = resultArr[1];
                if (!ipList.contains(checkIP)) {
                    ipList.add(checkIP);
                    List<String> normalList = new ArrayList<String>();
                    normalMap.put(checkIP, normalList);
                    List<String> errorList = new ArrayList<String>();
                    errorMap.put(checkIP, errorList);
                }
                if (StringUtils.equals("0", checkValue)) {
                    List<String> normalList = normalMap.get(checkIP);
                    normalList.add("端口" + checkPort + "连通");
                } else {
                    flagS = true;
                    if (!eipList.contains(checkIP)) {
                        eipList.add(checkIP);
                    }
                    List<String> errorList = errorMap.get(checkIP);
                    errorList.add("端口" + checkPort + "未连通");
                }
            } else {
                // An unrecognized line is kept verbatim for the summary and makes the whole result
                // an error.
                flagS = true;
                failList.add(resultStr);
            }
        }
        if (!hasMw) {
            result.setResultvalue("未部署该中间件，无需检测。");
            result.setFailmessage(succStr);
            result.setCompareresult(CompareResult.NORMAL.getDesc());
            result.setIserror("N");
            return new ReturnMsgVO(0, finiStr, result);
        }
        StringBuffer sb = new StringBuffer();
        // Output order is unrecognized lines first, then each abnormal IP in first-failure order
        // with its errors before its normal findings, then the remaining IPs with their normal
        // findings. Every segment ends in "；".
        if (CollectionUtils.isNotEmpty(failList)) {
            sb.append(StringUtils.join(failList, "；") + "；");
        }
        if (CollectionUtils.isNotEmpty(eipList)) {
            for (String checkIP : eipList) {
                // Removing the IP here stops the loop below from reporting it a second time.
                ipList.remove(checkIP);
                List<String> valueList = new ArrayList<String>();
                valueList.addAll(errorMap.get(checkIP));
                valueList.addAll(normalMap.get(checkIP));
                sb.append("服务器（" + checkIP + "）：" + StringUtils.join(valueList, "，") + "；");
            }
        }
        if (CollectionUtils.isNotEmpty(ipList)) {
            for (String checkIP : ipList) {
                List<String> valueList = new ArrayList<String>();
                valueList.addAll(normalMap.get(checkIP));
                sb.append("服务器（" + checkIP + "）：" + StringUtils.join(valueList, "，") + "；");
            }
        }
        String checkVlaues = sb.toString();
        // This is empty only when the agent returned no lines, since every line that is not "无"
        // adds a segment.
        if (StringUtils.isEmpty(checkVlaues)) {
            return generateErrReturnVO(result, failStr);
        }
        // Drops the trailing "；" of the last segment.
        checkVlaues = StringUtils.substring(checkVlaues, 0, checkVlaues.length() - 1);
        result.setResultvalue(checkVlaues);
        if (flagS) {
            result.setCompareresult(CompareResult.ERROR.getDesc());
            result.setIserror("Y");
        } else {
            result.setCompareresult(CompareResult.NORMAL.getDesc());
            result.setIserror("N");
        }
        return new ReturnMsgVO(0, finiStr, result);
    }
}
