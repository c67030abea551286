/*
 * Checks clock offsets by querying the agent at the server's IP and agent port directly; resultMap
 * is never read. The object returned by a successful isConnectedUltimate call is passed as
 * agentPubKey to getUltimateServerInfo for the target's node. That call returns a JSON array of
 * lines. Lines starting with "time:" carry "ip,diff" and are compared with the threshold in the
 * result's target value; any other line counts as a failure. A failure line or an offset over the
 * threshold marks the check HIGH.
 */
package nc.cloudinspect.service.impl.ulttech.app;

import com.alibaba.fastjson.JSONObject;

import java.text.NumberFormat;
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
 * 检查项执行接口实现类-时间同步
 */
public class UltTimeSyncTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;

		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);

		String ip = server.getServerip();
		String port = server.getAgentport();

		AgentService service = new AgentService(ip, port);

		// A status of 1 is treated as failure, and its message becomes the error text. The order
		// matters: the second agent call needs the object returned here.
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

		// The threshold comes from the result's target value. If it is unparseable, the error is
		// built by getStandardString with "15" and the raw value.
		String sValue = result.getTargetvalue();
		// 阈值s
		int s = 0;

		NumberFormat nf = NumberFormat.getIntegerInstance();

		try {
			s = nf.parse(sValue).intValue();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return generateErrReturnVO(result,getStandardString("15", sValue));
		}
		
		String data = (String) rmv.getObject();
		// The agent's payload is parsed as a JSON array, and each element is then used as a
		// String.
		List<String> resultList = (List<String>) JSONObject.parseObject(data, List.class);
		List<String> failList = new ArrayList<>();
		List<String> errorList = new ArrayList<>();
		List<String> normalList = new ArrayList<>();
		// 是否异常
		boolean flagS = false;
		String unit = "s";

		try {
			for (String resultStr : resultList) {
				if (StringUtils.startsWith(resultStr, "time:")) {
					resultStr = StringUtils.replace(resultStr, "time:", "");
					String[] resultArr = StringUtils.split(resultStr, ",");
					String checkIP = resultArr[0];
					String timediff = resultArr[1];
					// 检查结果
					String checkResult = "服务器（" + checkIP + "）：" + timediff + unit;
					//转换为整数
					int f = nf.parse(timediff).intValue();
					if (f <= s) {
						normalList.add(checkResult);
					} else {
						flagS = true;
						errorList.add(checkResult);
					}
				} else {
					// A line without the "time:" prefix is kept verbatim and makes the whole check
					// abnormal.
					flagS = true;
					failList.add(resultStr);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return generateErrReturnVO(result, e.getMessage());
		}

		// The result lists unrecognized lines first, then over-threshold offsets, then normal
		// ones.
		failList.addAll(errorList);
		failList.addAll(normalList);

		if (CollectionUtils.isEmpty(failList)) {
			return generateErrReturnVO(result, failStr);
		}
		
		String checkValues = StringUtils.join(failList, "；");
		result.setResultvalue(checkValues);
		// The unit is appended to the target value so the threshold reads in the same form as the
		// offsets, for example "5s".
		result.setTargetvalue(sValue + unit);
		result.setFailmessage(succStr);

		if (flagS) {
			// 对比结果
			result.setCompareresult(CompareResult.HIGH.getDesc());
			// 是否异常
			result.setIserror("Y");
		} else {
			// 对比结果
			result.setCompareresult(CompareResult.NORMAL.getDesc());
			// 是否异常
			result.setIserror("N");
		}

		return new ReturnMsgVO(0, finiStr, result);
	}

}
