/*
 * Runs a rollback pre-check for one server through its agent. It first checks the connection for
 * the server's product directory, then passes the key returned by that check to checkRollBack
 * along with the patch keys. A successful result is wrapped into a JSON object holding the master
 * flag, the server and the per-result map. On either failure branch, the message gets a prefix
 * naming the server and its directory.
 */
package nc.cloudinspect.service.task;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class RollBackPreCheckSingleTask extends BaseSingleTask{

	private List<String> patchpks;

	public RollBackPreCheckSingleTask(ServerVO server, List<String> patchpks) {
		this.server = server;
		this.patchpks = patchpks;
	}

	@Override
	public ReturnMsgVO run() throws Exception {
		ReturnMsgVO rmv = null;
		String ip = server.getServerip();
		String port = server.getAgentport();
		String nchome = server.getNchome();
		String prefix = "服务端【" + server.toString() + "-产品目录(" + nchome + ")】-";
		AgentService agentService = new AgentService(ip, port);
		// 1、检查agent与对接中心是否通讯畅通
		rmv = agentService.isConnected(nchome);
		if(rmv.getStatus() == 0) {
			// 2、如果连接正常，执行卸载前检查相关操作
			String agentPubKey = (String)rmv.getObject();
			rmv = agentService.checkRollBack(agentPubKey, nchome, ip, patchpks);
			if(rmv.getStatus() == 0) {
				// 3、返回补丁卸载后状态
				@SuppressWarnings("unchecked")
				Map<String,JSONObject> map = (Map<String,JSONObject>)rmv.getObject();
				// ismaster is true only when getIsmainserver() equals "Y"; RollBackPreCheckTask
				// relies on this flag to pick the reference result.
				boolean ismaster = StringUtils.equals("Y", server.getIsmainserver());
				JSONObject json = new JSONObject();
				json.put("ismaster", ismaster);
				json.put("server", server);
				json.put("results", map);
				rmv = new ReturnMsgVO(0, json);
			}else {
				rmv.setMessage(prefix + rmv.getMessage());
			}
		}else {
			rmv.setMessage(prefix + rmv.getMessage());
		}
		return rmv;
	}
	
}
