/*
 * Deletes the renation for one patch key on a single server's agent: the connection check gives
 * the agent public key for the delete call, and failures are prefixed with the server and product
 * directory.
 */
package nc.cloudinspect.service.task;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class DelRenationSingleTask extends BaseSingleTask {
	
	private String patchpk; //修补程序主键
	
	public DelRenationSingleTask(ServerVO server, String patchpk) {
		this.server = server;
		this.patchpk = patchpk;
	}
	
	@Override
	public ReturnMsgVO run() throws Exception {
		ReturnMsgVO rmv = null;
		String ip = server.getServerip();
		String port = server.getAgentport();
		String nchome = server.getNchome();
		String prefix = "服务端【"+server.toString()+"-产品目录("+nchome+")】-";
		AgentService agentService = new AgentService(ip, port);
		rmv = agentService.isConnected(nchome);
		if(rmv.getStatus()==0){
			String agentPubKey = (String) rmv.getObject();
			rmv = agentService.deleteRenation(agentPubKey, nchome, patchpk);
			// Only status 1 gets the prefix; other statuses pass through unchanged.
			if(rmv.getStatus()==1){//删除失败
				rmv.setMessage(prefix+rmv.getMessage());
			}
		}else{//连接失败
			rmv.setMessage(prefix+rmv.getMessage());
		}
		return rmv;
	}

}
