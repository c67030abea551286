/*
 * Scans one server's product directory for its modules through the agent and wraps the result in a
 * JSON object with the ismaster flag given at construction, the server and the results map; the
 * cluster module check reads these keys back.
 */
package nc.cloudinspect.service.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

/**
 * 扫描服务端模块单个任务类
 */
public class NCModulesConsistentDetectSingleTask extends BaseSingleTask {

	private boolean ismaster;

	public NCModulesConsistentDetectSingleTask(ServerVO server, boolean ismaster) {
		this.server = server;
		this.ismaster = ismaster;
	}

	@Override
	public ReturnMsgVO run() throws Exception {
		ReturnMsgVO rmv = null;

		String ip = server.getServerip();
		String port = server.getAgentport();
		String nchome = server.getNchome();

		String prefix = "服务端【" + server.toString() + "-产品目录(" + nchome + ")】-";

		AgentService agentService = new AgentService(ip, port);
		rmv = agentService.isConnected(nchome);
		// A status 0 from the connection check carries the agent's public key, which the scan
		// needs; on either failure the agent's reply is kept and its message gets the server and
		// product directory as a prefix, so collected errors show their source.
		if (rmv.getStatus() == 0) {
			String agentPubKey = (String) rmv.getObject();

			rmv = agentService.scanModule(agentPubKey, nchome, ip);
			if (rmv.getStatus() == 0) {
				Map<String, JSONObject> map = (Map<String, JSONObject>) rmv.getObject();
				JSONObject json = new JSONObject();
				json.put("ismaster", ismaster);
				json.put("server", server);
				json.put("results", map);
				rmv = new ReturnMsgVO(0, json);
			} else {
				rmv.setMessage(prefix + rmv.getMessage());
			}
		} else {
			rmv.setMessage(prefix + rmv.getMessage());
		}

		return rmv;
	}

}
