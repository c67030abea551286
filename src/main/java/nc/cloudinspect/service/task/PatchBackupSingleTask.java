/*
 * Has one server take an on-site backup for a patch through its agent, given the patch key, the
 * patch file and the files to delete. It wraps the agent's result map in the same ismaster, server
 * and results JSON shape that the module scan tasks use.
 */
package nc.cloudinspect.service.task;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

/**
 * 补丁包现场备份单个任务类
 */
public class PatchBackupSingleTask extends BaseSingleTask {

	private String patchpk;
	private PatchFileVO patchFile;
	private List<String> delfiles;

	public PatchBackupSingleTask(ServerVO server, String patchpk, PatchFileVO patchFile, List<String> delfiles) {
		this.server = server;
		this.patchpk = patchpk;
		this.patchFile = patchFile;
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
		rmv = agentService.isConnected(nchome);
		// The public key from the connection check is passed to the backup call; if the connection
		// or the backup fails, the agent's reply is returned with the server and product directory
		// put before its message.
		if (rmv.getStatus() == 0) {
			String agentPubKey = (String) rmv.getObject();

			rmv = agentService.patchBackupByPatchFile(agentPubKey, nchome, patchpk, patchFile, delfiles);
			if (rmv.getStatus() == 0) {
				Map<String, JSONObject> map = (Map<String, JSONObject>) rmv.getObject();

				// Here ismaster is not passed in but read from the server record: an ismainserver
				// value equal to "Y" marks the main server.
				boolean ismaster = StringUtils.equals("Y", server.getIsmainserver());

				JSONObject json = new JSONObject();
				json.put("ismaster", ismaster);
				json.put("server", server);
				json.put("results", map);

				rmv = new ReturnMsgVO(0, json);
			} else {
				rmv.setMessage(prefix + rmv.getMessage());
			}
		} else {
			rmv.setMessage(prefix + rmv.getMessage());
		}

		return rmv;
	}

}
