/*
 * Runs the Kibana middleware check for one server via its Ultimate Agent and reduces the agent's
 * reply to one inspection result. Agent reachability is checked first, since that reply carries
 * the key needed, with the target node, to request the check lines. Each line is filed under its
 * server IP as a passed or failed item, while lines of unknown form are kept and count as
 * failures. The final text lists these and sets an error or normal verdict.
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

public class UltKibanaTargetImpl extends BaseInspectTargetImpl {

    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
            Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		// 初始化体检目标结果VO
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		String ip = server.getServerip();
		String port = server.getAgentport();
		AgentService service = new AgentService(ip, port);
		// 测试是否能连接Ultimate Agent
		rmv = service.isConnectedUltimate();
		// If the agent cannot be reached (status 1), its message is returned as the error and the
		// server info is never requested.
		if (rmv.getStatus() == 1) {
			return generateErrReturnVO(result, rmv.getMessage());
		} else {
			// 获取Ultimate Agent返回的公钥数据
			String agentPubKey = (String) rmv.getObject();
			String targetNode = target.getTargetnode();
			// 调用获取Ultimate Server信息
			rmv = service.getUltimateServerInfo(agentPubKey, targetNode);
			if (rmv.getStatus() == 1) {
				return generateErrReturnVO(result, rmv.getMessage());
			} else {
				String data = (String) rmv.getObject();
				// The agent returns a JSON array of strings, and each string is one check line.
				List<String> resultList = JSONObject.parseObject(data, List.class);
				List<String> ipList = new ArrayList<>();
				List<String> eipList = new ArrayList<>();
				Map<String, List<String>> errorMap = new HashMap<>();
				Map<String, List<String>> normalMap = new HashMap<>();
				List<String> failList = new ArrayList<>();
				boolean hasMw = true;
				boolean flagS = false;
				for (String resultStr : resultList) {
					// "无" (none) signals the middleware is absent; the loop ends, and the early
					// return below drops anything gathered so far.
					if (StringUtils.equals("无", resultStr)) {
						hasMw = false;
						break;
					}
					// Lines of the form "<type>服务:<ip>,<code>" are service checks, passed only
					// when the code equals "0". Because this branch is tested first, a line
					// containing the port marker too is still read as a service line.
					if (StringUtils.contains(resultStr, "服务:")) {
						// 检查服务各项值
						String[] subArr = StringUtils.split(resultStr, ":");
						String checkType = subArr[0];
						String checkStr = subArr[1];
						checkType = StringUtils.replace(checkType, "kibana", "Kibana");
						String[] resultArr = StringUtils.split(checkStr, ",");
						String checkIP = resultArr[0];
						String checkValue = resultArr[1];
						// Creating both lists when an IP first appears means the map lookups below
						// always hit, and ipList records the order in which servers are printed.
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
						// 检查端口
						String[] subArr = StringUtils.split(resultStr, ":");
						String checkType = subArr[0];
						// The label is stripped to leave the port; for example, "5601端口连通性:C,1"
						// yields the failed item "端口5601未连通" for server C.
						String checkPort = StringUtils.replace(checkType, "端口连通性", "");
						String checkStr = subArr[1];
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
						// 处理相关报错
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
						// Taking the IP out of ipList stops the pass-only loop from repeating it,
						// and errors precede passes. For example, C with a closed port and a
						// passing service gives "服务器（C）：端口5601未连通，Kibana服务正常；".
						ipList.remove(checkIP);
						List<String> valueList = new ArrayList<>();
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
				// Empty output means no line was usable, for example an empty array, and it is
				// returned as an error with failStr.
				if (StringUtils.isEmpty(checkVlaues)) {
					return generateErrReturnVO(result, failStr);
				} else {
					// Removes the trailing "；" left by the last appended piece.
					checkVlaues = StringUtils.substring(checkVlaues, 0, checkVlaues.length() - 1);
					result.setResultvalue(checkVlaues);
					// flagS becomes true on any non-zero code or unrecognized line, so a single
					// failure marks the target as an error.
					if (flagS) {
						result.setCompareresult(CompareResult.ERROR.getDesc());
						result.setIserror("Y");
					} else {
						result.setCompareresult(CompareResult.NORMAL.getDesc());
						result.setIserror("N");
					}
				}
			}
		}
        return new ReturnMsgVO(0, finiStr, result);
    }

}
