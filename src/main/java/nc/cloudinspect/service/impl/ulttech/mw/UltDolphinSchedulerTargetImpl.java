/*
 * Builds the DolphinScheduler middleware inspection result for one server from the check lines its
 * agent reports. execTarget asks isConnectedUltimate for the agent public key and passes it, with
 * the target node, to getUltimateServerInfo; the second call cannot run without the first. Service
 * status lines and port connectivity lines are grouped per host into passed and failed messages,
 * then joined into a single result text. Any failure or unrecognized line turns the verdict into
 * an error.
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
public class UltDolphinSchedulerTargetImpl extends BaseInspectTargetImpl {

  /**
   * Returns early via generateErrReturnVO whenever an agent call reports status 1; otherwise it
   * returns status 0 with finiStr and the filled result.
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
    // Each array element is one check line of the form check, colon, host, comma, code, where code
    // "0" means the check passed.
    List<String> resultList = JSONObject.parseObject(data, List.class);
    // Hosts go into ipList once in first-seen order, and eipList tracks hosts with any failed
    // check. Each host's normal and error lists are created together on first sight, so map
    // lookups later never return null.
    List<String> ipList = new ArrayList<>();
    List<String> eipList = new ArrayList<>();
    Map<String, List<String>> errorMap = new HashMap<>();
    Map<String, List<String>> normalMap = new HashMap<>();
    List<String> failList = new ArrayList<>();
    boolean hasMw = true;
    // flagS ends up true when any check failed or any line was unrecognized, and selects ERROR
    // over NORMAL at the end.
    boolean flagS = false;
    for (String resultStr : resultList) {
      String checkType;
      String checkStr;
      // Seeing "无" means the middleware is not deployed: parsing stops and earlier entries are
      // ignored.
      if (StringUtils.equals("无", resultStr)) {
        hasMw = false;
        break;
      } else if (StringUtils.contains(resultStr, "服务:")) {
        String[] subArr = StringUtils.split(resultStr, ":");
        checkType = subArr[0]; // 检查项
        checkStr = subArr[1];
        // 优化处理显示名称
        checkType = StringUtils.replace(checkType, "dolphinscheduler", "DolphinScheduler");
        // Example: "dolphinscheduler服务:host2,1" becomes type "DolphinScheduler服务" for host2, and
        // since the code is not "0", host2 joins eipList with "DolphinScheduler服务异常".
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
        // The port number is whatever precedes "端口连通性", so "12345端口连通性:host2,0" records
        // "端口12345连通" for host2.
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
        // Unmatched lines are reported verbatim and make the result an error.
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

    StringBuffer sb = new StringBuffer();
    if (CollectionUtils.isNotEmpty(failList)) {
      sb.append(StringUtils.join(failList, "；") + "；");
    }
    if (CollectionUtils.isNotEmpty(eipList)) {
      for (String checkIP : eipList) {
        // Taking failing hosts out of ipList leaves it holding only all-passing hosts for the next
        // loop, so no host is printed twice.
        ipList.remove(checkIP);
        List<String> valueList = new ArrayList<>();
        // Failures are listed ahead of passes so a failing host's problems come first in its
        // segment.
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
    // An empty agent array leaves nothing to show and is reported as an error with failStr.
    if (StringUtils.isEmpty(checkVlaues)) {
      return generateErrReturnVO(result, failStr);
    }
    // Removes the final "；" so the text ends without a trailing separator.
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
