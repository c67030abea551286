/*
 * Checks a ZooKeeper deployment on one server through its agent. It first confirms the agent can
 * be reached, then asks it for the middleware check output of the target node. That output is a
 * JSON list of result lines, which the method turns into a single InspectResultVO. Service-status
 * lines and port-connectivity lines are grouped per reported IP into normal and error messages,
 * and servers with any error are listed first. Any nonzero check value or unrecognized line marks
 * the whole result as an error, while a "无" entry short-circuits to a normal "not deployed"
 * result.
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

/**
 * 
 * 检测-ZK
 *
 */
public class UltZooKeeperTargetImpl extends BaseInspectTargetImpl {

	public UltZooKeeperTargetImpl() {

	}

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		String ip = server.getServerip();
		String port = server.getAgentport();
		AgentService service = new AgentService(ip, port);
		// 检查agent连接
		rmv = service.isConnectedUltimate();
		// Status 1 means the agent cannot be reached; the check stops with an error result
		// carrying the agent's message.
		if (rmv.getStatus() == 1) {
			return generateErrReturnVO(result, rmv.getMessage());
		}
		// On success the connection reply carries the agent's public key, which the server-info
		// query below needs.
		String agentPubKey = (String) rmv.getObject();
		String targetNode = target.getTargetnode();
		// 查询中间件信息
		rmv = service.getUltimateServerInfo(agentPubKey, targetNode);
		if (rmv.getStatus() == 1) {
			return generateErrReturnVO(result, rmv.getMessage());
		}
		String data = (String) rmv.getObject();
		// 解析agent端传过来的结果
		List<String> resultList = (List<String>) JSONObject.parseObject(data, List.class);
		// ipList keeps every reported IP in first-seen order and eipList those with at least one
		// failure; normalMap and errorMap hold the per-IP messages, and failList keeps lines
		// matching neither known format.
		List<String> ipList = new ArrayList<String>();
		List<String> eipList = new ArrayList<String>();
		Map<String, List<String>> errorMap = new HashMap<String, List<String>>();
		Map<String, List<String>> normalMap = new HashMap<String, List<String>>();
		List<String> failList = new ArrayList<String>();
		boolean hasMw = true;
		boolean flagS = false;
		for (String resultStr : resultList) {
			// A "无" entry means the middleware is absent; the loop stops, and entries already
			// parsed are discarded because the not-deployed branch below returns first.
			if (StringUtils.equals("无", resultStr)) {
				hasMw = false;
				break;
			}
			if (StringUtils.contains(resultStr, "服务:")) {
				String[] subArr = StringUtils.split(resultStr, ":");
				String checkType = subArr[0];
				String checkStr = subArr[1];
				// For "zookeeper服务:hostA,0" the type becomes "Zookeeper服务" and hostA gets
				// "Zookeeper服务正常"; any value other than "0" adds "Zookeeper服务异常" instead.
				checkType = StringUtils.replace(checkType, "zookeeper", "Zookeeper");

				String[] resultArr = StringUtils.split(checkStr, ",");
				String checkIP = resultArr[0];
				String checkValue = resultArr[1];
				// Both maps get an empty list the first time an IP appears, so the get calls below
				// never return null.
				if (!ipList.contains(checkIP)) {
					ipList.add(checkIP);
					List<String> normalList = new ArrayList<String>();
					normalMap.put(checkIP, normalList);
					List<String> errorList = new ArrayList<String>();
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
				String checkType = subArr[0];
				// The port is what remains of the type once the label is removed: "2181端口连通性"
				// yields "2181", reported as "端口2181连通" or "端口2181未连通".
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
				// Lines in neither format count as failures and are copied verbatim to the front
				// of the result text.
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
		if (CollectionUtils.isNotEmpty(failList)) {
			sb.append(StringUtils.join(failList, "；") + "；");
		}
		if (CollectionUtils.isNotEmpty(eipList)) {
			for (String checkIP : eipList) {
				// Removing the IP here leaves ipList holding only fully healthy servers, so no
				// server is printed twice.
				ipList.remove(checkIP);
				List<String> valueList = new ArrayList<String>();
				// Error messages come before the normal ones for the same server.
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
		// Empty text means the agent list had no entries, so the check is reported as failed.
		if (StringUtils.isEmpty(checkVlaues)) {
			return generateErrReturnVO(result, failStr);
		}
		// Drops the trailing "；" that every segment appends.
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
