/*
 * Updates one patch record through a single server's agent, rereads it, refreshes the shared cache
 * when the server is a main server, and logs the action on the agent. Each remote step runs only
 * if the previous one returned status 0. The first failing step's result is returned with the
 * server and product directory prefixed to its message, so merged errors from many servers stay
 * distinguishable. Success is a bare status 0 with no payload.
 */
package nc.cloudinspect.service.task;

import java.util.Date;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.enums.PatchAction;
import nc.cloudinspect.service.umpvo.PatchActionRecordVO;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.utils.MacUtils;

import org.ehcache.Cache;

public class PatchRecordUpdateSingleTask extends BaseSingleTask{
	private Cache<String,PatchRecordVO> cache;
	private PatchRecordVO patchRecord;
	private PatchAction patchAction;
	
	public PatchRecordUpdateSingleTask(Cache<String,PatchRecordVO> cache, ServerVO server, PatchRecordVO patchRecord, PatchAction patchAction) {
		this.cache = cache;
		this.server = server;
		this.patchRecord = patchRecord;
		this.patchAction = patchAction;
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
			// After a successful connection check the result object is the agent's public key,
			// which each later agent call takes.
			String agentPubKey = (String)rmv.getObject();
			rmv = agentService.updatePatchRecord(agentPubKey, nchome, patchRecord);
			if(rmv.getStatus()==0){
				String patchpk = patchRecord.getPatchpk();
				// The reread by service number and patch key means the cache and the action record
				// use the agent's stored version rather than the caller's copy.
				rmv = agentService.getPatchRecordByPK(agentPubKey, nchome, server.getServicenum(), patchpk);
				if(rmv.getStatus()==0){
					PatchRecordVO prvo = (PatchRecordVO)rmv.getObject();
					// Only a server flagged Y as main writes the cache, so in a cluster the entry
					// under the patch key holds the main server's copy.
					if(StringUtils.equals("Y", server.getIsmainserver())) {
						cache.remove(patchpk);
						cache.put(patchpk, prvo);
					}
					
					PatchActionRecordVO parvo = new PatchActionRecordVO();
					parvo.setServicenum(prvo.getServicenum());
					parvo.setPatchpk(prvo.getPatchpk());
					parvo.setMac(MacUtils.getLocalMAC());
					parvo.setActiontype(patchAction.getName());
					parvo.setActiontime(new Date());
					rmv = agentService.insertPatchActionRecord(agentPubKey, nchome, parvo);
					if(rmv.getStatus()==0){
						rmv = new ReturnMsgVO(0);
					}else{
						rmv.setMessage(prefix + rmv.getMessage());
					}
				}else{
					rmv.setMessage(prefix + rmv.getMessage());
				}
			}else{
				rmv.setMessage(prefix + rmv.getMessage());
			}
		}else{
			rmv.setMessage(prefix + rmv.getMessage());
		}
		return rmv;
	}

}
