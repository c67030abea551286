/*
 * Installs a patch on one server through its agent. It connects to get the agent's public key,
 * then passes the patch id, file, record and delete list to installPatch, prefixing any failure
 * message with the server and its product directory.
 */
package nc.cloudinspect.service.task;

import java.util.List;

import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

/**
 * 安装补丁单节点服务端任务类，集群环境下每个节点都要单独执行
 */
public class PatchInstallSingleTask extends BaseSingleTask {

	private String patchpk;

	private PatchFileVO patchFile;

	private PatchRecordVO record;

	private List<String> delfiles;

	public PatchInstallSingleTask(ServerVO server, String patchpk, PatchFileVO patchFile, PatchRecordVO record,
			List<String> delfiles) {
		this.server = server;
		this.patchpk = patchpk;
		this.patchFile = patchFile;
		this.record = record;
		this.delfiles = delfiles;
	}

	@Override
	public ReturnMsgVO run() throws Exception {
		ReturnMsgVO rmv = null;

		String ip = server.getServerip();
		String port = server.getAgentport();
		String nchome = server.getNchome();
		String prefix = "服务端【" + server.toString() + "-产品目录(" + nchome + ")】-";

		AgentService agentService = new AgentService(ip, port);

		// 判断agent是否断，并取公钥
		rmv = agentService.isConnected(nchome);
		if (rmv.getStatus() == 0) {
			String agentPubKey = (String) rmv.getObject();

			rmv = agentService.installPatch(agentPubKey, nchome, patchpk, patchFile, record, delfiles);
			if (rmv.getStatus() == 1) {
				rmv.setMessage(prefix + rmv.getMessage());
			}
		} else {
			rmv.setMessage(prefix + rmv.getMessage());
		}

		// The result object is replaced by this server on every path, so PatchInstallTask can sort
		// results into succeeded and failed servers whatever the agent returned.
		rmv.setObject(this.server);

		return rmv;
	}
}
