/*
 * Checks node status through the server's agent and reports it as a normal-or-alarm result.
 * execTarget connects to the agent, sends it the target's rule, and reads the JSON reply as a list
 * of strings. Lines containing "状态:" give a host and a code, where "0" means normal; all other
 * lines are kept as script errors. The merged lines become the result value, and a single flag
 * picks the ERROR or NORMAL verdict.
 */
package nc.cloudinspect.service.impl.ulttech.k8s;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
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

public class UltNodeTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
			InspectTargetVO target, Map<String, Object> resultMap) {

		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		String ip = server.getServerip();
		String port = server.getAgentport();
		AgentService service = new AgentService(ip, port);

		// The agent is contacted in two steps: a connection check, then the rule call. The object
		// returned by the first step is passed unchanged into the second.
		rmv = service.isConnectedUltimate();
		if (rmv.getStatus() == 1) {
			return generateErrReturnVO(result, rmv.getMessage());
		}

		String agentPubKey = (String) rmv.getObject();
		String targetNode = target.getTargetnode();// 规则

		rmv = service.getUltimateServerInfo(agentPubKey, targetNode);

		if (rmv.getStatus() == 1) {
			return generateErrReturnVO(result, rmv.getMessage());
		}

		String data = (String) rmv.getObject();
		List<String> resultList = JSONObject.parseObject(data, List.class); // 获取代理返回数组对象

		List<String> errorList = new ArrayList<String>();
		List<String> normalList = new ArrayList<String>();
		List<String> failList = new ArrayList<String>();
		boolean flagS = false;
		for (String resultStr : resultList) {

			// Example: "节点状态:node1,2" gives type "节点状态", host "node1" and code "2", so the entry
			// reads as abnormal with code 2 and the alarm is raised.
			if (StringUtils.contains(resultStr, "状态:")) {
				String[] subArr = StringUtils.split(resultStr, ":");
				String checkType = subArr[0];
				String checkStr = subArr[1];

				String[] resultArr = StringUtils.split(checkStr, ",");

				String checkIP = resultArr[0];
				String checkValue = resultArr[1];

				if (StringUtils.equals("0", checkValue)) {
					normalList.add("服务器（" + checkIP + "）：" + checkType + "正常");
				} else {
					flagS = true;
					errorList.add("服务器（" + checkIP + "）：" + checkType + "异常（" + checkValue + "）");
				}
			} else {
				// A line without the marker still sets the alarm, even if every coded line is "0".
				flagS = true;
				failList.add(resultStr); // 相关脚本执行错误信息
			}

		}
		// Script errors come first in the joined text, abnormal entries next, normal ones last.
		failList.addAll(errorList);
		failList.addAll(normalList);

		// This is only reached with an empty list when the agent's array had no elements.
		if (CollectionUtils.isEmpty(failList)) { // 规则执行错误
			return generateErrReturnVO(result, super.failStr);
		}
		result.setResultvalue(StringUtils.join(failList, "；"));
		result.setFailmessage(super.succStr);
		// ERROR with "Y", or NORMAL with "N", is stored together with the joined text.
		if (flagS) {// 告警
			result.setCompareresult(CompareResult.ERROR.getDesc());
			result.setIserror("Y");
		} else {
			result.setCompareresult(CompareResult.NORMAL.getDesc());
			result.setIserror("N");
		}
		return new ReturnMsgVO(0, super.finiStr, result);
	}

}
