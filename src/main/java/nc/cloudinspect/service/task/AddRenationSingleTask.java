/*
 * Adds or updates a renation on one server's agent: the connection check yields the agent public
 * key that the add call needs, and each failure message is prefixed with the server and its
 * product directory.
 */
package nc.cloudinspect.service.task;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.umpvo.RenationVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class AddRenationSingleTask extends BaseSingleTask {
	
	private RenationVO renation;
	
	public AddRenationSingleTask(ServerVO server,RenationVO renation) {
		this.server = server;
		this.renation = renation;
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
			rmv = agentService.addRenation(agentPubKey, nchome, renation);
			// Only status 1 gets the prefix; a success or any other status is returned as the
			// agent sent it.
			if(rmv.getStatus()==1){//添加或者更新失败
				rmv.setMessage(prefix+rmv.getMessage());
			}
		}else{//连接失败
			rmv.setMessage(prefix+rmv.getMessage());
		}
		return rmv;
	}

}
