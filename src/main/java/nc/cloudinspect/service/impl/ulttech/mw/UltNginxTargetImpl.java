/*
 * Runs the Nginx inspection for one server. It combines the agent's service, configuration and
 * port-reachability lines with a second agent query for certificate expiry. The first pass sorts
 * findings per IP into normalMap and errorMap, and eipList records IPs with any failure. The
 * certificate pass adds IPs to the same lists and writes its text into certErrMap or certNorMap.
 * The summary then merges both sources per IP, abnormal IPs first. flagS, set by any failed check,
 * expired certificate or unrecognized line, decides ERROR versus NORMAL. An agent failure, or a
 * "无" line meaning Nginx is absent, returns early and skips the certificate query.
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
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.commons.collections4.CollectionUtils;

public class UltNginxTargetImpl extends BaseInspectTargetImpl {
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
            Map<String, Object> resultMap) {
        ReturnMsgVO rmv = null;
        InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
        String ip = server.getServerip();
        String port = server.getAgentport();
        AgentService service = new AgentService(ip, port);
        // Only status 1 aborts. On success the object is the agent public key, which is reused for
        // both data requests below.
        rmv = service.isConnectedUltimate();
        if (rmv.getStatus() == 1) {
            return generateErrReturnVO(result, rmv.getMessage());
        }
        String agentPubKey = (String) rmv.getObject();
        String targetNode = target.getTargetnode();
        // Fetches the target node's check lines as a JSON array of strings.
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
        // flagS turns true on any failed check, expired certificate or unrecognized line, and
        // alone selects the ERROR result.
        boolean flagS = false;
        for (String resultStr : resultList) {
            // A "无" line stops parsing, and the early return discards whatever was read before it.
            if (StringUtils.equals("无", resultStr)) {
                hasMw = false;
                break;
            }
            // Configuration lines share the service format type:IP,value. For example
            // "nginx配置:hostA,1" becomes "Nginx配置异常" for hostA. Fewer than two pieces from a split
            // throws ArrayIndexOutOfBoundsException.
            if (StringUtils.contains(resultStr, "服务:") || StringUtils.contains(resultStr, "配置:")) {
                String[] subArr = StringUtils.split(resultStr, ":");
                String checkType = subArr[0];
                String checkStr = subArr[1];
                checkType = StringUtils.replace(checkType, "nginx", "Nginx");
                String[] resultArr = StringUtils.split(checkStr, ",");
                String checkIP = resultArr[0];
                String checkValue = resultArr[1];
                // Creating both lists on first sight lets the get calls below assume they exist.
                if (!ipList.contains(checkIP)) {
                    ipList.add(checkIP);
                    List<String> normalList = new ArrayList<String>();
                    normalMap.put(checkIP, normalList);
                    List<String> errorList = new ArrayList<String>();
                    errorMap.put(checkIP, errorList);
                }
                // Only the exact value "0" is success.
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
                // The port is the text before the marker. For example "443端口连通性:hostA,0" records
                // "端口443连通".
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
                // Unrecognized lines are reported verbatim and force an error result.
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
        /**
         * 巡检nginx证书过期时间
         */
        Map<String, String> certErrMap = new HashMap<String, String>();
        // Keyed by IP; several expired or valid certificates on the same server are joined into one
        // entry.
        Map<String, String> certNorMap = new HashMap<String, String>();

        // The certificate query uses the fixed node "ultnginxcert" rather than the target's node.
        // Unlike the first query, a failure here is skipped silently, and the result relies on the
        // first pass alone.
        rmv = service.getUltimateServerInfo(agentPubKey, "ultnginxcert");
        if (rmv.getStatus() == 0) {
            String dataCert = (String) rmv.getObject();
            List<String> resultCertList = JSONObject.parseObject(dataCert, List.class);
            for (String resultStr : resultCertList) {
                // Lines without this prefix are ignored. The rest must hold IP, certificate name
                // and remaining time separated by commas. A non-numeric time makes Long.parseLong
                // throw NumberFormatException.
                if (StringUtils.startsWith(resultStr, "Nginx证书过期时间：")) {
                    resultStr = StringUtils.replace(resultStr, "Nginx证书过期时间：", "");
                    String[] resultArr = StringUtils.split(resultStr, ",");
                    String checkIP = resultArr[0];
                    String certname = resultArr[1];
                    String checkrst = resultArr[2];
                    long lefttime = Long.parseLong(checkrst);
                    // An IP that only has certificate lines is still registered, so the summary
                    // can report it.
                    if (!ipList.contains(checkIP)) {
                        ipList.add(checkIP);
                        normalMap.put(checkIP, new ArrayList<String>());
                        errorMap.put(checkIP, new ArrayList<String>());
                    }
                    // A negative remaining time means the certificate has expired. It is negated
                    // before formatting, so -5 is shown as the duration for 5. Zero counts as not
                    // yet expired. An expired certificate always puts its IP into eipList, so
                    // certErrMap only holds abnormal IPs.
                    if (lefttime < 0) {
                        flagS = true;
                        if (!eipList.contains(checkIP)) {
                            eipList.add(checkIP);
                        }
                        certErrMap.put(checkIP, (certErrMap.containsKey(checkIP) ? certErrMap.get(checkIP) + "，" : "")
                                + "Nginx证书【" + certname + "】已于【" + DateUtils.getDHMSStr(lefttime * (-1)) + "】前过期");
                    } else {
                        certNorMap.put(checkIP, (certNorMap.containsKey(checkIP) ? certNorMap.get(checkIP) + "，" : "")
                                + "Nginx证书【" + certname + "】将于【" + DateUtils.getDHMSStr(lefttime) + "】后过期");
                    }
                }
            }
        }
        StringBuffer sb = new StringBuffer();
        // The order is unrecognized lines, then abnormal IPs, then the rest. Each segment ends in
        // "；".
        if (CollectionUtils.isNotEmpty(failList)) {
            sb.append(StringUtils.join(failList, "；") + "；");
        }
        if (CollectionUtils.isNotEmpty(eipList)) {
            for (String checkIP : eipList) {
                // Removing the abnormal IP keeps the next loop from listing it again.
                ipList.remove(checkIP);
                List<String> valueList = new ArrayList<String>();
                valueList.addAll(errorMap.get(checkIP));
                // For an abnormal IP the findings are ordered as failed checks, expired
                // certificates, normal checks, then valid certificates.
                String errCert = certErrMap.get(checkIP);
                if (StringUtils.isNotEmpty(errCert)) {
                    valueList.add(errCert);
                }
                valueList.addAll(normalMap.get(checkIP));
                String crrCert = certNorMap.get(checkIP);
                if (StringUtils.isNotEmpty(crrCert)) {
                    valueList.add(crrCert);
                }
                sb.append("服务器（" + checkIP + "）：" + StringUtils.join(valueList, "，") + "；");
            }
        }
        // Only certNorMap is consulted here, because an IP with an expired certificate was already
        // moved to eipList.
        if (CollectionUtils.isNotEmpty(ipList)) {
            for (String checkIP : ipList) {
                List<String> valueList = new ArrayList<String>();
                valueList.addAll(normalMap.get(checkIP));
                String crrCert = certNorMap.get(checkIP);
                if (StringUtils.isNotEmpty(crrCert)) {
                    valueList.add(crrCert);
                }
                sb.append("服务器（" + checkIP + "）：" + StringUtils.join(valueList, "，") + "；");
            }
        }
        String checkVlaues = sb.toString();
        // This is empty only when both queries produced nothing to report.
        if (StringUtils.isEmpty(checkVlaues)) {
            return generateErrReturnVO(result, failStr);
        }
        // Removes the trailing "；".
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
