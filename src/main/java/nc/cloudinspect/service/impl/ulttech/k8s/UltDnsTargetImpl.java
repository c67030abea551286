/*
 * Asks the server's agent for the target node's resolution lines, "name解析:host,code", and grades
 * each per host: only code "0" is healthy. Lines without "解析:" are kept verbatim and count as
 * failures; entries join with "；" into one result value, flagged error if any failure occurred.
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

/***
 * 云原生-DNS
 */
public class UltDnsTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {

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
		// Uses the value from the connection check together with the node configured on the
		// inspect target.
		rmv = service.getUltimateServerInfo(agentPubKey, targetNode);
		if (rmv.getStatus() == 1) {
			return generateErrReturnVO(result, rmv.getMessage());
		}
		String data = (String) rmv.getObject();
		List<String> resultList = JSONObject.parseObject(data, List.class);
		List<String> errorList = new ArrayList<>();
		List<String> normalList = new ArrayList<>();
		List<String> failList = new ArrayList<>();
		boolean flagS = false;
		for (String resultStr : resultList) {
			if (StringUtils.contains(resultStr, "解析:")) {
				String[] subArr = StringUtils.split(resultStr, ":");
				String checkType = subArr[0];
				String checkStr = subArr[1];
				// The text after ':' must hold a host and a code separated by ','.
				String[] resultArr = StringUtils.split(checkStr, ",");
				String checkIP = resultArr[0];
				String checkValue = resultArr[1];
				// Example: "X解析:n1,0" gives "服务器（n1）：X解析正常"; "X解析:n1,2" gives "服务器（n1）：X解析异常（2）"
				// and sets flagS.
				if (StringUtils.equals("0", checkValue)) {
					normalList.add("服务器（" + checkIP + "）：" + checkType + "正常");
				} else {
					flagS = true;
					errorList.add("服务器（" + checkIP + "）：" + checkType + "异常（" + checkValue + "）");
				}
			} else {
				flagS = true;
				failList.add(resultStr);
			}
		}
		// Report order: unparsed lines first, then failures, then healthy entries.
		failList.addAll(errorList);
		failList.addAll(normalList);
		// Only an empty reply from the agent leaves this list empty; the failStr error is returned
		// then.
		if (CollectionUtils.isEmpty(failList)) {
			return generateErrReturnVO(result, failStr);
		}
		result.setResultvalue(StringUtils.join(failList, "；"));
		result.setFailmessage(succStr);
		if (flagS) {
			result.setCompareresult(CompareResult.ERROR.getDesc());
			result.setIserror("Y");
		} else {
			result.setCompareresult(CompareResult.NORMAL.getDesc());
			result.setIserror("N");
		}
		// Status 0 means the check ran, whatever the verdict in compareresult and iserror.
		return new ReturnMsgVO(0, finiStr, result);
	}
}
