/*
 * Rolls back a patch on one server through its agent. After a connection check for the product
 * directory, it calls either the install-failure rollback or the normal rollback, depending on
 * isFail. Both calls receive the key returned by the check.
 */
package nc.cloudinspect.service.task;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.umpvo.RPatchVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class RollBackSingleTask extends BaseSingleTask {

	// 补丁信息
	private RPatchVO rpatchVO;
	
	// 是否安装失败
	private boolean isFail;

	public RollBackSingleTask(ServerVO server, RPatchVO rpatchVO, boolean isFail) {
		this.server = server;
		this.rpatchVO = rpatchVO;
		this.isFail = isFail;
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
			// 2、如果连接正常，执行卸载操作
			String agentPubKey = (String)rmv.getObject();
			if(isFail) {
				rmv = agentService.rollBackWhenInstallFail(agentPubKey, nchome, rpatchVO);
			}else {
				rmv = agentService.rollBackByPatchs(agentPubKey, nchome, rpatchVO);
			}
			// Only a status of 1 gets the server prefix; every other result is returned unchanged.
			if(rmv.getStatus() == 1) {
				rmv.setMessage(prefix + rmv.getMessage());
			}
		}else {
			rmv.setMessage(prefix + rmv.getMessage());
		}
		return rmv;
	}
	
}
