/*
 * Scans one path through one server's agent after checking that the agent answers for the product
 * directory. On success, the per-file result map is wrapped in a JSON object together with the
 * server and its ismaster flag, so results from several servers stay tied to where they came from.
 * On failure, the message is prefixed with the server and product directory.
 */
package nc.cloudinspect.service.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class NCCodeConflictDetecteSingleTask extends BaseSingleTask {

	private String path;
	
	private boolean ismaster;

	public NCCodeConflictDetecteSingleTask(ServerVO server,String path,boolean ismaster) {
		this.server = server;
		this.path = path;
		this.ismaster = ismaster;
	}

	@Override
	public ReturnMsgVO run() throws Exception {
		ReturnMsgVO rmv = null;
		
		String ip = server.getServerip();
		String port = server.getAgentport();
		String nchome = server.getNchome();
		String prefix = "服务端【" + server.toString() + "-产品目录(" + nchome + ")】-";
		AgentService agentService = new AgentService(ip,port);
		rmv = agentService.isConnected(nchome);
		if(rmv.getStatus() == 0) {
			String agentPubKey = (String) rmv.getObject();
			// The server IP is sent with the scan together with the agent key obtained from the
			// connection check.
			rmv = agentService.scanPath(agentPubKey, nchome, ip, path);
			if(rmv.getStatus() == 0) {
				@SuppressWarnings("unchecked")
				Map<String, JSONObject> map = (Map<String, JSONObject>) rmv.getObject();
				JSONObject json = new JSONObject();
				json.put("ismaster", ismaster);
				json.put("server", server);
				json.put("results", map);
				rmv = new ReturnMsgVO(0,json);
			}else {
				// The scan's own status is kept; only its message gains the server prefix.
				rmv.setMessage(prefix + rmv.getMessage());
			}
		}else {
			rmv.setMessage(prefix + rmv.getMessage());
		}
		
		return rmv;
	}

}
