/*
 * Fetches the "dbinfo" inspection output from a remote agent and groups it into a map from target
 * code to the list of values detected for it. getAllDBInfoMap makes two agent calls in order: the
 * connection check returns the key that the data call needs. If either call reports status 1, its
 * result is returned unchanged. The agent data is read as a JSON list of "type:value" lines. Each
 * recognized type is mapped to a key such as "errMsg" or "ultdbnodes", and its value is appended,
 * so repeated types collect in arrival order under the keys the target classes in this package
 * read.
 */
package nc.cloudinspect.service.impl.ulttech.db;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * 获取所有数据库类巡检项目结果Map 键：巡检目标编码 值：检测值列表
 *
 */
public class UltDBInfoTargetImpl {

	/**
	 * Created in the constructor for the runtime class, so log lines carry the concrete class
	 * name.
	 */
	private Logger logger;

	public UltDBInfoTargetImpl() {
		super();
		logger = LogManager.getLogger(getClass());
	}

	public ReturnMsgVO getAllDBInfoMap(ServerVO server) {
		ReturnMsgVO rmv = null;
		String ip = server.getServerip();
		String port = server.getAgentport();
		AgentService service = new AgentService(ip, port);
		// 检查预连接是否成功
		rmv = service.isConnectedUltimate();
		if (rmv.getStatus() == 1) {
			return rmv;
		}
		// On success the check's object is the agent public key, which the data request below must
		// be given.
		String agentPubKey = (String) rmv.getObject();
		// 获取远程服务器MySQL数据库的巡检结果
		rmv = service.getUltimateServerInfo(agentPubKey, "dbinfo");
		if (rmv.getStatus() == 1) {
			return rmv;
		}
		String data = (String) rmv.getObject();
		// This parse sits outside the per-line try, so data that is not a JSON list throws out of
		// the method instead of being logged and skipped.
		List<String> resultList = JSONObject.parseObject(data, List.class);
		Map<String, List<String>> resultMap = new HashMap<String, List<String>>();
		String resultStr;
		for (Iterator<String> iterator = resultList.iterator(); iterator.hasNext();) {
			resultStr = iterator.next();
			try {
				String[] resultArr = StringUtils.split(resultStr, ":");
				// A well-formed line such as "MySQL版本:5.7.30" splits into two parts; a value that
				// itself contains a colon gives more parts and the line is logged and dropped.
				if (resultArr.length != 2) {
					logger.error("解析失败的检测输出-【" + resultStr + "】");
					continue;
				}
				String checkType = resultArr[0];
				String checkValue = resultArr[1];
				List<String> valueList = null;
				String targetCode = "";
				boolean hasTarget = true;
				switch (checkType) {
				// Any host line lands under "errMsg", and a non-empty "errMsg" list makes every
				// target class here return an error result.
				case "MySQL主机":
					// 主机类输出记为错误信息
					targetCode = "errMsg";
					valueList = resultMap.get(targetCode);
					break;
				case "MySQL版本":
					targetCode = "ultdbversion";
					valueList = resultMap.get(targetCode);
					break;
				case "MySQL节点数":
					targetCode = "ultdbnodes";
					valueList = resultMap.get(targetCode);
					break;
				case "MySQL服务":
					targetCode = "ultdbstatus";
					valueList = resultMap.get(targetCode);
					break;
				case "MySQL主从同步状态":
					targetCode = "ultdbclustatus";
					valueList = resultMap.get(targetCode);
					break;
				case "MySQL主从同步超时时间":
					targetCode = "ultdbclutimeout";
					valueList = resultMap.get(targetCode);
					break;
				default:
					// Unrecognized types are ignored rather than treated as errors.
					hasTarget = false;
					break;
				}
				// 不含有相应的巡检目标
				if (!hasTarget) {
					continue;
				}
				// Lists are created on the first value for a key, so a key is present only if at
				// least one value arrived.
				if (valueList == null) {
					valueList = new ArrayList<String>();
					resultMap.put(targetCode, valueList);
				}
				valueList.add(checkValue);
			} catch (Exception e) {
				// The per-line catch lets one bad line be logged while the rest are still grouped.
				logger.error("检测结果数据解析异常：" + e.getMessage() + "\n解析失败的检测输出-【" + resultStr + "】");
			}
		}
		// Status 0 is returned even when no line matched and the map is empty.
		return new ReturnMsgVO(0, resultMap);
	}

}
