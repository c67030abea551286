/*
 * Runs the Redis cluster inspection for one server through its agent. After the connection check
 * it fetches the target node's output as a JSON array of strings and grades each cluster entry by
 * its status code. Unrecognised entries, warnings and failures all mark the result as an error.
 * Every entry is joined into one summary in the order unrecognised, problems, healthy.
 */
package nc.cloudinspect.service.impl.ulttech.mw;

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

public class UltRedisClusterTargetImpl extends BaseInspectTargetImpl {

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
		// error. Otherwise this call's object is passed as the key to the server-info call.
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
		// Each element of the parsed JSON array is treated as one check line.
		final List<String> resultList =  JSONObject.parseObject(data, List.class);
		
        List<String> errorList = new ArrayList<>();
        List<String> normalList = new ArrayList<>();

        List<String> failList = new ArrayList<>();
        
        boolean hasMw = true;
        boolean flagS =false;


		for (String resultStr : resultList) {
			// A "无" entry is reported below as a standalone environment that needs no check, and
			// anything already collected is discarded.
			if(StringUtils.equals("无", resultStr)) {
				hasMw = false;
				break;
			}
			// Everything before the first comma is kept as the label, so "集群:c1,1" yields
			// "集群:c1警告". A value of "0" is healthy, "1" is a warning and any other value is
			// abnormal.
			if(StringUtils.contains(resultStr, "集群:")) {
				String[] resultArr = StringUtils.split(resultStr, ",");
				String checkType = resultArr[0];
				String checkValue = resultArr[1];
				if(StringUtils.equals("0", checkValue)) {
					normalList.add(checkType+"健康");
				} else if(StringUtils.equals("1", checkValue)) {
					flagS = true;
					errorList.add(checkType+"警告");
				} else {
					flagS = true;
					errorList.add(checkType+"异常");
				}
			} else {
				flagS = true;
				failList.add(resultStr);
			}
		}
		if(!hasMw) {
			result.setResultvalue("单机环境，无需检测。");
			result.setFailmessage(succStr);
			result.setCompareresult(CompareResult.NORMAL.getDesc());
			result.setIserror("N");
			return new ReturnMsgVO(0, finiStr, result);
		}
		// failList is reused as the output list, so unrecognised entries come first, then warnings
		// and failures, then healthy items.
		failList.addAll(errorList);
		failList.addAll(normalList);
		// The list is empty only when the agent returned no entries, and that case becomes an
		// error carrying the inherited failStr.
		if(CollectionUtils.isEmpty(failList)) {
			return this.generateErrReturnVO(result, failStr);
		} 
		String checkValues = StringUtils.join(failList,"；");
		result.setResultvalue(checkValues);
		result.setFailmessage(succStr);
		// Only an all-healthy set of recognised entries yields NORMAL with flag "N".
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
