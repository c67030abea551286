/*
 * Marks a patch record as installed on one server through its agent. run connects to get the
 * agent's public key, writes patchRecord with updatePatchRecord, then reads the record back by
 * patch pk and the server's servicenum. It then logs a MARKINSTALL action with the local MAC
 * address and the current time. Each step runs only after the previous one returns status 0, and
 * the first failure is returned with a prefix naming the server and its product directory.
 */
package nc.cloudinspect.service.task;

import java.util.Date;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.enums.PatchAction;
import nc.cloudinspect.service.umpvo.PatchActionRecordVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.utils.MacUtils;

public class PatchMarkSingleTask extends BaseSingleTask {

	private PatchRecordVO patchRecord;

	/**
	 * @param server
	 * @param patchRecord 要标记的补丁记录
	 */
	public PatchMarkSingleTask(ServerVO server, PatchRecordVO patchRecord) {
		this.server = server;
		this.patchRecord = patchRecord;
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

			rmv = agentService.updatePatchRecord(agentPubKey, nchome, patchRecord);

			if (rmv.getStatus() == 0) {

				String patchpk = patchRecord.getPatchpk();
				rmv = agentService.getPatchRecordByPK(agentPubKey, nchome, server.getServicenum(), patchpk);
				if (rmv.getStatus() == 0) {
					// The service number and pk for the action record come from the record as read
					// back, not from the one passed in.
					PatchRecordVO prvo = (PatchRecordVO) rmv.getObject();

					PatchActionRecordVO parvo = new PatchActionRecordVO();
					parvo.setServicenum(prvo.getServicenum());
					parvo.setPatchpk(prvo.getPatchpk());
					parvo.setMac(MacUtils.getLocalMAC());
					parvo.setActiontype(PatchAction.MARKINSTALL.getName());
					parvo.setActiontime(new Date());

					rmv = agentService.insertPatchActionRecord(agentPubKey, nchome, parvo);
					// 成功不要message
					if (rmv.getStatus() == 0) {
						// A fresh status-0 result drops whatever message and object the insert
						// returned.
						rmv = new ReturnMsgVO(0);
					} else {
						rmv.setMessage(prefix + rmv.getMessage());
					}
				} else {
					rmv.setMessage(prefix + rmv.getMessage());
				}
			} else {
				rmv.setMessage(prefix + rmv.getMessage());
			}
		} else {
			rmv.setMessage(prefix + rmv.getMessage());
		}

		return rmv;
	}

}
