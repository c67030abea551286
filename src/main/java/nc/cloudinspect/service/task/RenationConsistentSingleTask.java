/*
 * Collects, from one server's agent, the map produced by generatorRenationxmlMd5 and wraps it for
 * RenationConsistentTask to compare. Once the connection check supplies the agent public key, the
 * map goes into a JSON object together with the server itself and an ismaster flag that is true
 * only when the server is flagged Y as main. A failing step returns its result with the server and
 * product directory prefixed to the message.
 */
package nc.cloudinspect.service.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class RenationConsistentSingleTask extends BaseSingleTask{

	public RenationConsistentSingleTask(ServerVO server) {
		this.server = server;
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
		if(rmv.getStatus()==0) {
			String agentPubKey = (String)rmv.getObject();
			rmv = agentService.generatorRenationxmlMd5(agentPubKey, nchome);
			if(rmv.getStatus()==0){
				@SuppressWarnings("unchecked")
				Map<String,JSONObject> map = (Map<String,JSONObject>)rmv.getObject();
				boolean ismaster = StringUtils.equals("Y", server.getIsmainserver());
				JSONObject json = new JSONObject();
				json.put("ismaster", ismaster);
				json.put("server", server);
				json.put("results", map);
				rmv = new ReturnMsgVO(0, json);
			}else{
				rmv.setMessage(prefix + rmv.getMessage());
			}
		}else{
			rmv.setMessage(prefix + rmv.getMessage());
		}
		return rmv;
	}

}
