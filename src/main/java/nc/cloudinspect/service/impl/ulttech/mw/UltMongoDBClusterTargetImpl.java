/*
 * Inspects MongoDB cluster health on one server. It checks that the agent answers, pulls the
 * target node's check lines, and classifies each cluster line as healthy, warning or abnormal. The
 * lines are then joined into one result text with a normal or error verdict. A status of 1 from
 * either agent call returns an error result at once, and a "无" entry reports a single-node
 * environment with nothing to check.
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

/**
 * Ultimate MongoDB集群检测指标实现类
 *
 */
public class UltMongoDBClusterTargetImpl extends BaseInspectTargetImpl {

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
		// Status 1 is a failed agent call; its message is returned as the error result.
		if (rmv.getStatus() == 1) {
			return this.generateErrReturnVO(result, rmv.getMessage());
		}
		String agentPubKey = (String) rmv.getObject();

		String targetNode = target.getTargetnode();
		rmv = service.getUltimateServerInfo(agentPubKey, targetNode);
		if (rmv.getStatus() == 1) {
			return this.generateErrReturnVO(result, rmv.getMessage());
		}
		String data = (String) rmv.getObject();
		// The payload is a JSON array holding one check string per entry.
		List<String> resultList = JSONObject.parseObject(data, List.class);

		List<String> errorList = new ArrayList<String>();
		List<String> normalList = new ArrayList<String>();
		List<String> failList = new ArrayList<String>();
		boolean hasMw = true;
		boolean flagS = false;
		for (String resultStr : resultList) {
			// "无" means single-node; the loop ends, and the early return below ignores entries
			// read before it.
			if (StringUtils.equals("无", resultStr)) {
				// 无此中间件
				hasMw = false;
				break;
			}
			if (StringUtils.contains(resultStr, "集群:")) {
				// The label is the text before the first comma and the code the field after it. 0
				// is healthy, 1 a warning and other values abnormal; any non-zero code sets flagS.
				String[] resultArr = StringUtils.split(resultStr, ",");
				String checkType = resultArr[0];
				String checkValue = resultArr[1];
				
				if (StringUtils.equals("0", checkValue)) {
					normalList.add(checkType + "健康");
				}else if (StringUtils.equals("1", checkValue)) {
					flagS = true;
					errorList.add(checkType + "警告");
				} else {
					flagS = true;
					errorList.add(checkType + "异常");
				}
			} else {
				// Lines without the cluster marker are reported verbatim and make the verdict an
				// error.
				flagS = true;
				failList.add(resultStr);
			}
		}

		if (!hasMw) {
			result.setResultvalue("单机环境，无需检测。");
			result.setFailmessage(super.succStr);
			result.setCompareresult(CompareResult.NORMAL.getDesc());
			result.setIserror("N");
			return new ReturnMsgVO(0, super.finiStr, result);
		}
		// failList doubles as the report: unmatched lines, then warnings and faults, then healthy
		// entries, separated by "；".
		failList.addAll(errorList);
		failList.addAll(normalList);
		// An empty array from the agent yields no report text and is returned as an error.
		if (CollectionUtils.isEmpty(failList)) {
			// 如果没校验结果，则返回异常
			return generateErrReturnVO(result, failStr);
		}
		String checkValues = StringUtils.join(failList, "；");
		result.setResultvalue(checkValues);
		result.setFailmessage(super.succStr);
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
