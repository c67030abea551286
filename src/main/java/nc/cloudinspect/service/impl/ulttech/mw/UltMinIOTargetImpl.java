/*
 * Inspects the MinIO middleware on one server. It checks that the agent answers, queries the
 * target node for its check lines, and condenses them into one result text with a normal or error
 * verdict. A status of 1 from either agent call returns an error result immediately. Service and
 * port lines are bucketed per host via ipList, normalMap and errorMap. Other lines land in
 * failList, and flagS is set once any check fails.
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
 * Ultimate MinIO检测指标实现类
 *
 */
public class UltMinIOTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		// 初始化结果VO类
		InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
		// 尝试获取服务器agent的公钥，如果没连通，则表示服务器未连通
		String ip = server.getServerip();
		String port = server.getAgentport();
		AgentService service = new AgentService(ip, port);
		rmv = service.isConnectedUltimate();
		// Status 1 means the reachability check failed; the agent's message is returned as the
		// error result.
		if (rmv.getStatus() == 1) {
			return this.generateErrReturnVO(result, rmv.getMessage());
		}
		// The successful result carries the agent's public key, passed into the node query.
		String agentPubKey = (String) rmv.getObject();

		String targetNode = target.getTargetnode();
		rmv = service.getUltimateServerInfo(agentPubKey, targetNode);
		if (rmv.getStatus() == 1) {
			return this.generateErrReturnVO(result, rmv.getMessage());
		}
		String data = (String) rmv.getObject();
		// The payload is a JSON array of strings, each holding one service, port or other check.
		List<String> resultList = JSONObject.parseObject(data, List.class);
		List<String> ipList = new ArrayList<String>();
		List<String> eipList = new ArrayList<String>();
		Map<String, List<String>> errorMap = new HashMap<String, List<String>>();
		Map<String, List<String>> normalMap = new HashMap<String, List<String>>();
		List<String> failList = new ArrayList<String>();
		boolean hasMw = true;
		boolean flagS = false;
		for (String resultStr : resultList) {
			// "无" signals that MinIO is not deployed; the loop ends, and the early return below
			// discards prior entries.
			if (StringUtils.equals("无", resultStr)) {
				// 无此中间件
				hasMw = false;
				break;
			}
			if (StringUtils.contains(resultStr, "服务:")) {
				// The format is type:host,value. "minio服务:B,0" becomes checkType "MinIO服务", host
				// B, value 0, and the message "MinIO服务正常".
				String[] subArr = StringUtils.split(resultStr, ":");
				String checkType = subArr[0];
				String checkStr = subArr[1];
				checkType = StringUtils.replace(checkType, "minio", "MinIO");
				String[] resultArr = StringUtils.split(checkStr, ",");
				String checkIP = resultArr[0];
				String checkValue = resultArr[1];
				// Creating both lists when a host first appears guarantees the later map lookups
				// find them; ipList records hosts in first-seen order.
				if (!ipList.contains(checkIP)) {
					ipList.add(checkIP);
					List<String> normalList = new ArrayList<String>();
					normalMap.put(checkIP, normalList);

					List<String> errorList = new ArrayList<String>();
					errorMap.put(checkIP, errorList);
				}
				// A value of "0" is the only pass; anything else sets flagS and adds the host once
				// to eipList.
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
				// Stripping the marker leaves the port, e.g. "9000端口连通性:A,1" yields port 9000 and
				// "端口9000未连通".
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
					normalList.add("端口"+checkPort + "连通");
				} else {
					flagS = true;
					if (!eipList.contains(checkIP)) {
						eipList.add(checkIP);
					}
					List<String> errorList = errorMap.get(checkIP);
					errorList.add("端口"+checkPort + "未连通");
				}
			} else {
				// Unmatched lines are reported as they are and make the verdict an error.
				flagS = true;
				failList.add(resultStr);
			}
		}

		if (!hasMw) {
			result.setResultvalue("未部署该中间件，无需检测。");
			result.setFailmessage(super.succStr);
			result.setCompareresult(CompareResult.NORMAL.getDesc());
			result.setIserror("N");
			return new ReturnMsgVO(0, super.finiStr, result);
		}
		// The text lists unmatched lines first, then failing hosts with errors ahead of passes,
		// then hosts whose checks all passed. Every chunk ends in "；".
		StringBuffer sb = new StringBuffer();
		if (CollectionUtils.isNotEmpty(failList)) {
			sb.append(StringUtils.join(failList, "；") + "；");
		}
		if (CollectionUtils.isNotEmpty(eipList)) {
			for (String checkIP : eipList) {
				// Dropping the failing host from ipList prevents a second entry in the healthy
				// loop.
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
		if (StringUtils.isEmpty(checkVlaues)) {
			// 如果没校验结果，则返回异常
			return generateErrReturnVO(result, failStr);
		}
		// Since each chunk closes with a single "；", removing the last character strips just the
		// trailing separator.
		checkVlaues = StringUtils.substring(checkVlaues, 0, checkVlaues.length() - 1);
		result.setResultvalue(checkVlaues);
		if (flagS) {
			result.setCompareresult(CompareResult.ERROR.getDesc());
			result.setIserror("Y");
		} else {
			result.setCompareresult(CompareResult.NORMAL.getDesc());
			result.setIserror("N");
		}
		return new ReturnMsgVO(0, super.finiStr, result);
	}

}
