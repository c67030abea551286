/*
 * Runs the NIFI middleware inspection for one server, following the same flow as the other
 * middleware checks in this package. It asks the server's agent for the lines of the target node's
 * check and sorts each line as a service status, a port reachability check or unrecognized text.
 * Per-IP findings go into normalMap and errorMap, and eipList records the IPs with a failure. The
 * findings are joined into one summary with abnormal IPs first, and flagS picks ERROR or NORMAL.
 * An agent failure, or a "无" line marking the middleware as absent, returns before any summary is
 * built.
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

public class UltNIFITargetImpl extends BaseInspectTargetImpl {
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
            Map<String, Object> resultMap) {
        ReturnMsgVO rmv = null;
        InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
        String ip = server.getServerip();
        String port = server.getAgentport();
        AgentService service = new AgentService(ip, port);
        // Status 1 is the only failure case here. Otherwise the object is the agent public key,
        // which the data request needs.
        rmv = service.isConnectedUltimate();
        if (rmv.getStatus() == 1) {
            return generateErrReturnVO(result, rmv.getMessage());
        }
        String agentPubKey = (String) rmv.getObject();

        String targetNode = target.getTargetnode();
        // The reply is a JSON array of strings, one finding per element.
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
        boolean hasMw = true;
        // flagS is set by any failed check and by any unrecognized line. It is the sole input to
        // the final ERROR/NORMAL choice.
        boolean flagS = false;
        for (String resultStr : resultList) {
            // A "无" line ends the loop. Anything parsed before it is ignored, because the
            // not-deployed branch reports a fixed message.
            if (StringUtils.equals("无", resultStr)) {
                hasMw = false;
                break;
            }
            // Lines look like type:IP,value. For example "nifi服务:hostA,0" gives "NIFI服务" for
            // hostA, which is recorded as "NIFI服务正常". A line lacking either separator makes the
            // index 1 access throw.
            if (StringUtils.contains(resultStr, "服务:")) {
                String[] subArr = StringUtils.split(resultStr, ":");
                String checkType = subArr[0];
                String checkStr = subArr[1];
                // Only the lowercase "nifi" is replaced. Other spellings stay as the agent sent
                // them.
                checkType = StringUtils.replace(checkType, "nifi", "NIFI");
                String[] resultArr = StringUtils.split(checkStr, ",");
                String checkIP = resultArr[0];
                String checkValue = resultArr[1];
                // Registering the IP on first sight guarantees both maps hold a list for it before
                // the add calls below.
                if (!ipList.contains(checkIP)) {
                    ipList.add(checkIP);
                    List<String> normalList = new ArrayList<String>();
                    normalMap.put(checkIP, normalList);
                    List<String> errorList = new ArrayList<String>();
                    errorMap.put(checkIP, errorList);
                }
                // The exact string "0" means success. Every other value is treated as a failure.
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
                // Stripping the marker leaves the port. For example "8080端口连通性:hostA,0" records
                // "端口8080连通".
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
                // Lines in neither known format are reported verbatim and force an error result.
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
        // The summary lists unrecognized lines first, then abnormal IPs (errors before normals),
        // then IPs with only normal findings. Each segment is closed by "；".
        if (CollectionUtils.isNotEmpty(failList)) {
            sb.append(StringUtils.join(failList, "；") + "；");
        }
        if (CollectionUtils.isNotEmpty(eipList)) {
            for (String checkIP : eipList) {
                // The abnormal IP is taken out of ipList so the normal-only loop does not repeat
                // it.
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
        // The summary can only be empty when the agent returned an empty list, because every other
        // line contributes a segment.
        if (StringUtils.isEmpty(checkVlaues)) {
            return generateErrReturnVO(result, failStr);
        }
        // Cuts the final "；".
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
