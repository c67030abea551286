/*
 * Sends an SP update payload to one server's agent after a connection check. With isUltimate set,
 * the check uses isConnectedUltimate instead of the directory-bound one. In that case the error
 * prefix also drops the directory.
 */
package nc.cloudinspect.service.task;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class SPUpdateSingleTask extends BaseSingleTask {

	// 是否强制调用
	boolean isUltimate;
	private byte[] data;

	public SPUpdateSingleTask(ServerVO server, boolean isUltimate, byte[] data) {
		this.server = server;
		this.isUltimate = isUltimate;
		this.data = data;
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
		if (isUltimate) {
			// isConnectedUltimate takes no product directory, so this prefix names only the
			// server.
			prefix = "服务端【" + server.toString() + "】-";
			rmv = agentService.isConnectedUltimate();
		} else {
			rmv = agentService.isConnected(nchome);
		}
		if(rmv.getStatus() == 0) {
			// 2、执行SP更新
			rmv = agentService.spUpdate(data);
			if (rmv.getStatus() == 1) {
				rmv.setMessage(prefix + rmv.getMessage());
			}
		}else {
			rmv.setMessage(prefix + rmv.getMessage());
		}
		return rmv;
	}

}
