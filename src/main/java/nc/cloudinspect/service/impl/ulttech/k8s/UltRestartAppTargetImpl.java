/*
 * Reports applications the agent lists as frequently restarting. execTarget checks the agent
 * connection, runs the target's rule, and parses the reply as a JSON string array. Every element
 * is treated as one restart finding. When there are findings the result is an alarm; an empty
 * reply yields a fixed "nothing found" message and a normal verdict.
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

/**
 * 检查K8S中频繁重启的应用
 * 
 *
 */
public class UltRestartAppTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
			InspectTargetVO target, Map<String, Object> resultMap) {

		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		String ip = server.getServerip();
		String port = server.getAgentport();
		AgentService service = new AgentService(ip, port);

		// Status 1 from the connection check or the rule call returns an error result carrying the
		// agent's message.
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
		boolean flagS = false;
		// Unlike the other checks, nothing is parsed here: any element at all, whatever its text,
		// counts as an alarm.
		for (String resultStr : resultList) {
			flagS = true;
			errorList.add(resultStr); // 相关信息
		}

		// The placeholder is added after the loop, so flagS stays false and the verdict below is
		// NORMAL.
		if (CollectionUtils.isEmpty(errorList)) { // 未获取到重启的应用，视为正常
			errorList.add("未发现频繁重启的应用");
		}

		// Example: a reply of ["appA","appB"] stores "appA；appB" and ERROR/"Y"; a reply of []
		// stores the placeholder with NORMAL/"N".
		result.setResultvalue(StringUtils.join(errorList, "；"));
		result.setFailmessage(super.succStr);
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
