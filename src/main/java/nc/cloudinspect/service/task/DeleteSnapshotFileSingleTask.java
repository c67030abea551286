/*
 * Asks one server's agent to delete the snapshot files for a patch. It first checks that the agent
 * answers for the server's product directory, then passes the public key returned by that check
 * into the delete call. Failure messages are prefixed with the server description and product
 * directory, so results gathered from several servers can be told apart.
 */
package nc.cloudinspect.service.task;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.umpvo.RPatchVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class DeleteSnapshotFileSingleTask extends BaseSingleTask {

	private RPatchVO rpatchVO;
	
	public DeleteSnapshotFileSingleTask(ServerVO server,RPatchVO rpatchVO) {
		this.server = server;
		this.rpatchVO = rpatchVO;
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
		// Status 0 means the agent is reachable, and its object then holds the agent's public key
		// that the delete call needs.
		if(rmv.getStatus() == 0) {
			String agentPubKey = (String) rmv.getObject();
			rmv = agentService.deleteSnapshotFile(agentPubKey,nchome,rpatchVO);
			// Only status 1 gets the server prefix; a successful result is returned unchanged.
			if(rmv.getStatus() == 1) {
				rmv.setMessage(prefix + rmv.getMessage());
			}
		}else {
			rmv.setMessage(prefix + rmv.getMessage());
		}
		return rmv;
	}

}
