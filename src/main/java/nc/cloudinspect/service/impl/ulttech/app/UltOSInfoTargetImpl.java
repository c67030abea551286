/*
 * Talks to the agent on a server to obtain raw system inspection output and regroups it by
 * inspection target code. Each call first builds an AgentService from the server's IP and agent
 * port and probes the connection; a status of 1 is returned unchanged as failure. getAllOSInfoMap
 * passes the probe's returned object on as the agent key for the "osinfo" scan. It then turns the
 * JSON list of text lines into a map from target code to "IP,value" strings, the form the
 * execTarget methods split on ','.
 */
package nc.cloudinspect.service.impl.ulttech.app;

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
 * 超级终端：获取并解析服务器系统巡检信息
 */
public class UltOSInfoTargetImpl {

	private Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * 超级终端： 生成agent公钥
	 * @param server
	 * @return
	 */
	public ReturnMsgVO generateServerInfo(ServerVO server) {
		ReturnMsgVO rmv = null;

		// 1、获取代理IP和端口
		String ip = server.getServerip();
		String port = server.getAgentport();

		AgentService service = new AgentService(ip, port);
		// A status of 1 means the probe failed and the second call is skipped. Otherwise the
		// generate call's response is returned as is.
		rmv = service.isConnectedUltimate();
		// 2、如果返回异常，则退出
		if (rmv.getStatus() == 1) {
			return rmv;
		}
		rmv = service.getUltimateServerGenerate();
		// 注册致 agent 的公钥
		return rmv;
	}
	
	public ReturnMsgVO getAllOSInfoMap(ServerVO server) {
		
		ReturnMsgVO rmv = null;
		// 1、获取代理IP和端口
		String ip = server.getServerip();
		String port = server.getAgentport();

		AgentService service = new AgentService(ip, port);
		rmv = service.isConnectedUltimate();
		// 2、如果返回异常，则退出
		if (rmv.getStatus() == 1) {
			return rmv;
		}
		// The probe's payload is used as the agent public key, so the probe must succeed before
		// the scan call.
		String agentPubKey = (String)rmv.getObject();
		// 3、开始扫描
		rmv = service.getUltimateServerInfo(agentPubKey, "osinfo");
		if (rmv.getStatus() == 1) {
			return rmv;
		}
		String data = (String)rmv.getObject();

		// The scan payload is parsed as a JSON array of output lines.
		List<String> resultList = JSONObject.parseObject(data, List.class);
		
		// 按检测项编码归集 "IP,检测值"
		Map<String, List<String>> resultMap = new HashMap<String, List<String>>();
		// "~" stands in as the server for any lines that arrive before the first header line.
		String currentIP = "~";
		String resultStr;
		for (Iterator<String> iterator = resultList.iterator(); iterator.hasNext();) {
			resultStr = iterator.next();
			try {
				// 以 ": -------" 结尾的行标识后续输出所属的服务器
				if(StringUtils.contains(resultStr, ": -------")) {
					currentIP = StringUtils.replace(resultStr, ": -------", "").trim();
					continue;
				}
				String[] resultArr = StringUtils.split(resultStr, ":");
				// A line that does not split into exactly two parts on ':' is logged and skipped.
				// This includes a value that itself contains a colon.
				if(resultArr.length != 2) {
					logger.error("服务器【"+ currentIP +"】解析失败的检测输出-【" + resultStr + "】");
					continue;
				}
				String checkType = resultArr[0];
				String checkValue = resultArr[1];
				
				List<String> valueList = null;
				String targetCode = "";
				boolean hasTarget = true;
				// Each known Chinese label maps to the target code that the target implementations
				// look up. Every case fetches any list already collected for that code.
				switch (checkType) {
				case "系统名称":
					targetCode = "ultosname";
					valueList = resultMap.get(targetCode);
					break;
					
				case "系统版本":
					targetCode = "ultosversion";
					valueList = resultMap.get(targetCode);
					break;
				
				case "系统尾数":
					targetCode = "ultosnumber";
					valueList = resultMap.get(targetCode);
					break;
					
				case "CPU核数":
					targetCode = "ultcpunumber";
					valueList = resultMap.get(targetCode);
					break;
					
				case "CPU利用率":
					targetCode = "ultcpurate";
					valueList = resultMap.get(targetCode);
					break;
					
				case "内存总量":
					targetCode = "ultmemsize";
					valueList = resultMap.get(targetCode);
					break;
					
				case "系统内存使用率":
					targetCode = "ultmemrate";
					valueList = resultMap.get(targetCode);
					break;
					
				case "占用总cpu超过80%的进程个数":
					// The label for processes using over 80% of total CPU is stored under
					// "ultmemrate-proc".
					targetCode = "ultmemrate-proc";
					valueList = resultMap.get(targetCode);
					break;
					
				case "硬盘总量":
					targetCode = "ultdisksize";
					valueList = resultMap.get(targetCode);
					break;
					
				case "文件系统使用空间":
					targetCode = "ultdiskrate";
					valueList = resultMap.get(targetCode);
					break;
					
				case "inode使用空间":
					targetCode = "ultdiskinoderate";
					valueList = resultMap.get(targetCode);
					break;
					
				case "打开文件描述符":
					targetCode = "ultopenfile";
					valueList = resultMap.get(targetCode);
					break;
					
				case "CPU最近15min的平均负载":
					targetCode = "ultcpuload";
					valueList = resultMap.get(targetCode);
					break;
					
				case "read吞吐量":
					targetCode = "ultdiskio-read";
					valueList = resultMap.get(targetCode);
					break;
					
				case "write吞吐量":
					targetCode = "ultdiskio-write";
					valueList = resultMap.get(targetCode);
					break;
					
				case "系统运行时长":
					targetCode = "ultruntime";
					valueList = resultMap.get(targetCode);
					break;
					
				case "系统TCP连接数":
					targetCode = "ulttcpnumber";
					valueList = resultMap.get(targetCode);
					break;
					
				case "swap使用量":
					targetCode = "ultswap";
					valueList = resultMap.get(targetCode);
					break;
					
				case "zombie进程":
					targetCode = "ultzombie";
					valueList = resultMap.get(targetCode);
					break;
					
				case "丢包率":
					targetCode = "ultnetlose";
					valueList = resultMap.get(targetCode);
					break;
					
				default:
					hasTarget = false;
					break;
				}
				
				// Unrecognised labels are dropped silently, without logging.
				if(!hasTarget) {
					continue;
				}
				
				// The list for a code is created the first time that code is seen. Later lines
				// from any server append to the same list.
				if(valueList == null) {
					valueList = new ArrayList<String>();
					resultMap.put(targetCode, valueList);
				}
				
				valueList.add(currentIP + "," + checkValue);
				
				
			} catch (Exception e) {
				// A failure on one line is logged with its server and text, and parsing continues
				// with the next line.
				logger.error("检测结果数据解析异常："+e.getMessage() + "\n服务器【"+ currentIP +"】解析失败的检测输出-【" + resultStr + "】");
			}
			
			
		}
		
		// Status 0 is returned even if every line was skipped, in which case the map is empty.
		return new ReturnMsgVO(0, resultMap);
	}
	
	
}
