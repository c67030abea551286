/*
 * Runs the pre-backup check on one server's agent and wraps the outcome for BackupPreCheckTask.
 * After the connection check gives the agent public key, the check's per-file result map is packed
 * into a JSON object with the server itself and whether it is the main server. Failures get the
 * server and product directory prefix instead.
 */
package nc.cloudinspect.service.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class BackupPreCheckSingleTask extends BaseSingleTask {
	
	public BackupPreCheckSingleTask(ServerVO server) {
		this.server = server;
	}

	@Override
	public ReturnMsgVO run() throws Exception {
		ReturnMsgVO rmv = null;
		String ip = server.getServerip();
		String port = server.getAgentport();
		String nchome = server.getNchome();
		String prefix = "服务端【"+server.toString()+"-产品目录("+nchome+")】-";
		AgentService agentService = new AgentService(ip, port);
		//检查代理主机是否连通（远程方法以及授权码等）
		rmv = agentService.isConnected(nchome);
		if(rmv.getStatus()==0){
			String agentPubKey = (String) rmv.getObject();
			rmv = agentService.beforeBackupCheck(agentPubKey, nchome, ip);
			if(rmv.getStatus()==0){
				Map<String, JSONObject> map = (Map<String, JSONObject>) rmv.getObject();
				// Only the exact value Y marks the main server; any other value makes this a
				// secondary node in the later comparison.
				boolean ismaster = StringUtils.equals("Y", server.getIsmainserver());
				JSONObject json = new JSONObject();
				json.put("ismaster", ismaster);
				json.put("server", server);
				json.put("results", map);
				rmv = new ReturnMsgVO(0,json);
			}else{//备份前检查失败
				rmv.setMessage(prefix+rmv.getMessage());
			}
		}else{//连接失败
			rmv.setMessage(prefix+rmv.getMessage());
		}
		return rmv;
	}

}
