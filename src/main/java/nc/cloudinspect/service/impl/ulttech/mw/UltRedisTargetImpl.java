/*
 * Runs the Redis inspection for one server through its agent. It checks the agent connection,
 * fetches the target node's check output as a JSON array of strings, and groups service and
 * port-connectivity entries by host into normal and error items. Any other entry is kept verbatim
 * as a failure. The grouped items are rendered into one summary string on the result, and any
 * failure marks the result as an error.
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

public class UltRedisTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(final Long recordid, final String reportdir,
			final ServerVO server, final Long stepid, final InspectTargetVO target,
			final Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		final InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);

		final String ip = server.getServerip();
		final String port = server.getAgentport();

		AgentService service = new AgentService(ip, port);
		// A status of 1 from either agent call ends the check with the agent's message as the
		// error. On success, the object returned here is passed as agentPubKey to the server-info
		// call.
		rmv = service.isConnectedUltimate();
		if (rmv.getStatus() == 1) {
			return this.generateErrReturnVO(result, rmv.getMessage());
		}
		final String agentPubKey = (String) rmv.getObject();
		final String targetNode = target.getTargetnode();
		rmv = service.getUltimateServerInfo(agentPubKey, targetNode);
		if (rmv.getStatus() == 1) {
			return this.generateErrReturnVO(result, rmv.getMessage());
		}
		final String data = (String) rmv.getObject();
		final List<String> resultList =  JSONObject.parseObject(data, List.class);
		// ipList holds hosts in first-seen order, while eipList holds only hosts with at least one
		// failed check, each listed once.
		List<String> ipList = new ArrayList<>();
		List<String> eipList = new ArrayList<>();
		Map<String, List<String>> errorMap = new HashMap<>();
		Map<String, List<String>> normalMap = new HashMap<>();

		List<String> failList = new ArrayList<>();

		boolean hasMw = true;
		boolean flagS =false;

		for (String resultStr : resultList) {
			// A "无" entry ends parsing at once, and the return below reports the middleware as not
			// deployed, discarding earlier entries.
			if(StringUtils.equals("无", resultStr)) {
				hasMw = false;
				break;
			}
			// The line is split on ':' into type and payload, then the payload is split on ','
			// into host and value. For example, "redis服务:h2,1" gives type "Redis服务" and host "h2",
			// and its non-zero value adds "Redis服务异常" to h2's error list.
			if(StringUtils.contains(resultStr, "服务:")) {
				String[] subArr = StringUtils.split(resultStr, ":");
				String checkType = subArr[0];
				String checkStr = subArr[1];
				checkType = StringUtils.replace(checkType, "redis", "Redis");

				String[] resultArr = StringUtils.split(checkStr, ",");
				String checkIP = resultArr[0];
				String checkValue = resultArr[1];
				// The normal and error lists for a host are created together on first sight, so
				// the later map lookups always find a list.
				if(!ipList.contains(checkIP)) {
					ipList.add(checkIP);
					List<String> normalList = new ArrayList<>();
					normalMap.put(checkIP, normalList);
					List<String> errorList = new ArrayList<>();
					errorMap.put(checkIP, errorList);
				}
				// Only the exact string "0" passes. Every other value sets flagS and records an
				// error.
				if(StringUtils.equals("0", checkValue)) {
					List<String> normalList = normalMap.get(checkIP);
					normalList.add(checkType+"正常");
				} else {
					flagS = true;
					if(!eipList.contains(checkIP)) {
						eipList.add(checkIP);	
					}
					List<String> errorList = errorMap.get(checkIP);
					errorList.add(checkType+"异常");
				}

			} else if(StringUtils.contains(resultStr, "端口连通性:")) {
				String[] subArr = StringUtils.split(resultStr, ":");
				String checkType = subArr[0];
				String checkPort = StringUtils.replace(checkType, "端口连通性", "");

				String checkStr = subArr[1];
				String[] resultArr = StringUtils.split(checkStr, ",");
				String checkIP = resultArr[0];
				String checkValue = resultArr[1];
				if(!ipList.contains(checkIP)) {
					ipList.add(checkIP);
					List<String> normalList = new ArrayList<>();
					normalMap.put(checkIP, normalList);
					List<String> errorList = new ArrayList<>();
					errorMap.put(checkIP, errorList);
				}
				if(StringUtils.equals("0", checkValue)) {
					List<String> normalList = normalMap.get(checkIP);
					normalList.add("端口"+checkPort+"连通");
				} else {
					flagS = true;
					if(!eipList.contains(checkIP)) {
						eipList.add(checkIP);	
					}
					List<String> errorList = errorMap.get(checkIP);
					errorList.add("端口"+checkPort+"未连通");
				}
			} else {
				// An entry that matches neither tag is kept verbatim and makes the result an
				// error.
				flagS = true;
				failList.add(resultStr);
			}
		}
		
		// An undeployed middleware counts as a normal, non-error result.
		if(!hasMw) {
			result.setResultvalue("未部署该中间件，无需检测。");
			result.setFailmessage(succStr);
			result.setCompareresult(CompareResult.NORMAL.getDesc());
			result.setIserror("N");
			return new ReturnMsgVO(0, finiStr, result);
		}
		
		// Output order is unrecognised entries, then failing hosts (errors listed before passes),
		// then hosts that only passed. Each part is terminated by a full-width semicolon.
		StringBuffer sb = new StringBuffer();
		if(CollectionUtils.isNotEmpty(failList)) {
			sb.append(StringUtils.join(failList,"；")+"；");
		}
		if(CollectionUtils.isNotEmpty(eipList)) {
			for (String checkIP : eipList) {
				// Removing the failing host from ipList stops it from appearing again in the
				// passes-only loop.
				ipList.remove(checkIP);
				List<String> valueList = new ArrayList<>();
				valueList.addAll(errorMap.get(checkIP));
				valueList.addAll(normalMap.get(checkIP));
				sb.append("服务器（"+checkIP+"）："+StringUtils.join(valueList,"，") + "；");
			}
		}
		if(CollectionUtils.isNotEmpty(ipList)) {
			for (String checkIP : ipList) {
				List<String> valueList = new ArrayList<>();
				valueList.addAll(normalMap.get(checkIP));
				sb.append("服务器（"+checkIP+"）："+StringUtils.join(valueList,"，") + "；");
			}
		}
		String checkVlaues = sb.toString();
		// The summary is empty only when the agent sent no entries, and that case becomes an error
		// carrying the inherited failStr.
		if(StringUtils.isEmpty(checkVlaues)) {
			return this.generateErrReturnVO(result, failStr);
		} else {
			// This strips the final semicolon. With the two examples above, the value reads
			// "服务器（h2）：Redis服务异常，端口6379连通".
			checkVlaues = StringUtils.substring(checkVlaues, 0, checkVlaues.length()-1);
		}
		result.setResultvalue(checkVlaues);
		// Any failed check or unrecognised entry yields ERROR with flag "Y".
		if(flagS) {
			result.setCompareresult(CompareResult.ERROR.getDesc());
			result.setIserror("Y");
		} else {
			result.setCompareresult(CompareResult.NORMAL.getDesc());
			result.setIserror("N");
		}

		return new ReturnMsgVO(0, finiStr, result);
	}
}
