/*
 * Turns a Converter middleware check run by the server's agent into one inspection result.
 * execTarget first calls isConnectedUltimate for the agent's public key, which
 * getUltimateServerInfo then needs together with the target node, so the two calls must stay in
 * that order. The agent output is a JSON array of check lines. These are sorted into per-host
 * passed and failed messages and joined into one text, which is marked as an error when any check
 * failed or any line was unrecognized.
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

@SuppressWarnings("restriction")
public class UltConverterTargetImpl extends BaseInspectTargetImpl {

  /**
   * Any agent call answering status 1 ends the run early through generateErrReturnVO with the
   * agent's message.
   */
  @Override
  public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
      InspectTargetVO target, Map<String, Object> resultMap) {
    ReturnMsgVO rmv = null;
    InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
    String ip = server.getServerip();
    String port = server.getAgentport();
    AgentService service = new AgentService(ip, port);
    rmv = service.isConnectedUltimate();
    if (rmv.getStatus() == 1) {
      return generateErrReturnVO(result, rmv.getMessage());
    }
    String agentPubKey = (String) rmv.getObject();

    String targetNode = target.getTargetnode();
    rmv = service.getUltimateServerInfo(agentPubKey, targetNode);
    if (rmv.getStatus() == 1) {
      return generateErrReturnVO(result, rmv.getMessage());
    }
    String data = (String) rmv.getObject();
    List<String> resultList = JSONObject.parseObject(data, List.class);
    // ipList keeps hosts in first-seen order and eipList keeps those with a failed check; both
    // maps get an empty list the first time a host is seen, so the later get calls never return
    // null.
    List<String> ipList = new ArrayList<>();
    List<String> eipList = new ArrayList<>();
    Map<String, List<String>> errorMap = new HashMap<>();
    Map<String, List<String>> normalMap = new HashMap<>();
    List<String> failList = new ArrayList<>();
    boolean hasMw = true;
    boolean flagS = false;
    for (String resultStr : resultList) {
      String checkType;
      String checkStr;
      // A "无" entry stops parsing and discards anything collected before it, so the not-deployed
      // answer wins wherever it appears.
      if (StringUtils.equals("无", resultStr)) {
        hasMw = false;
        break;
      } else if (StringUtils.contains(resultStr, "服务:")) {
        String[] subArr = StringUtils.split(resultStr, ":");
        checkType = subArr[0]; // 检查项
        checkStr = subArr[1];
        checkType = StringUtils.replace(checkType, "converter", "Converter");
        String[] resultArr = StringUtils.split(checkStr, ",");
        String checkIP = resultArr[0];
        String checkValue = resultArr[1];
        if (!ipList.contains(checkIP)) {
          ipList.add(checkIP);
          List<String> normalList = new ArrayList<>();
          normalMap.put(checkIP, normalList);
          List<String> errorList = new ArrayList<>();
          errorMap.put(checkIP, errorList);
        }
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
        checkType = subArr[0]; // 检查项
        // For "8080端口连通性:host1,1" the prefix loses "端口连通性", leaving checkPort "8080", and value
        // "1" records "端口8080未连通" for host1.
        String checkPort = StringUtils.replace(checkType, "端口连通性", "");
        checkStr = subArr[1];
        String[] resultArr = StringUtils.split(checkStr, ",");
        String checkIP = resultArr[0];
        String checkValue = resultArr[1];
        if (!ipList.contains(checkIP)) {
          ipList.add(checkIP);
          List<String> normalList = new ArrayList<>();
          normalMap.put(checkIP, normalList);
          List<String> errorList = new ArrayList<>();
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
        // Lines matching neither pattern are kept verbatim and count as a failure.
        flagS = true;
        failList.add(resultStr);
      }
    }

    // 无安装，更改成功提示
    if (!hasMw) {
      result.setResultvalue("未部署该中间件，无需检测。");
      result.setFailmessage(succStr);
      result.setCompareresult(CompareResult.NORMAL.getDesc());
      result.setIserror("N");
      return new ReturnMsgVO(0, finiStr, result);
    }

    // Output order is unrecognized lines, then each failing host with its failures before its
    // passes, then fully healthy hosts, with each segment ending in "；".
    StringBuffer sb = new StringBuffer();
    if (CollectionUtils.isNotEmpty(failList)) {
      sb.append(StringUtils.join(failList, "；") + "；");
    }
    if (CollectionUtils.isNotEmpty(eipList)) {
      for (String checkIP : eipList) {
        // Removing the failing host here keeps the healthy-host loop below from printing it again.
        ipList.remove(checkIP);
        List<String> valueList = new ArrayList<>();
        valueList.addAll(errorMap.get(checkIP));
        valueList.addAll(normalMap.get(checkIP));
        sb.append("服务器（" + checkIP + "）：" + StringUtils.join(valueList, "，") + "；");
      }
    }
    if (CollectionUtils.isNotEmpty(ipList)) {
      for (String checkIP : ipList) {
        List<String> valueList = new ArrayList<>();
        valueList.addAll(normalMap.get(checkIP));
        sb.append("服务器（" + checkIP + "）：" + StringUtils.join(valueList, "，") + "；");
      }
    }
    String checkVlaues = sb.toString();
    // This is empty only when the agent returned an empty array, which is reported as an error
    // with failStr.
    if (StringUtils.isEmpty(checkVlaues)) {
      return generateErrReturnVO(result, failStr);
    }
    // Drops the trailing "；" left by the last segment.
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
