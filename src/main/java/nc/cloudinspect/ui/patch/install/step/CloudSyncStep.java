/*
 * Pushes the current install's patch record to the cloud platform, but only in a production
 * environment; test environments pass at once. It first asks DSPService whether the patch service
 * can be reached. It then reads the static serviceNum, serverVO and prVO of
 * PatchInstallController, which must be set before this step runs. With them it opens the ehcache
 * named serviceNum-servercode-PR (for example "S1-EC01-PR") and has the agent at that server's IP
 * and agent port sync the record.
 */
package nc.cloudinspect.ui.patch.install.step;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.enums.InstallStepStatus;
import nc.cloudinspect.service.utils.CacheUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.controller.setting.PatchInstallController;
import nc.cloudinspect.ui.vo.PatchInstallVO;

import org.ehcache.Cache;

public class CloudSyncStep extends DefaultStep{
	
	public CloudSyncStep(boolean isBatchInstall) {
		
		super(isBatchInstall);
		
		setStepName("云平台补丁状态更新");
		
		setIndex(12);
	}

	@Override
	public void processStep(PatchInstallVO patchInstallVO) throws Exception {
		
		// Redo stays allowed unless the sync succeeds or no sync is needed; those two paths turn
		// it off.
		setCanRedo(true);
		
		if(patchInstallVO.isProdEnv())
		{
			DSPService dsp = new DSPService();
			//判断是否可以连接补丁服务端
			ReturnMsgVO rmv = dsp.isPatchConnected();
			
			//判断是否可以连接补丁服务端
			if(rmv.getStatus() == 1){
				// Only status 1 from the connectivity check ends the step here; any other status
				// goes on to the sync attempt.
				setStatus(InstallStepStatus.WARN.ordinal());
				
				//提示可以不进行同步
				setMessage("云平台补丁状态更新：失败！");
				
				setShowDetail(true);
				setDetail(rmv.getMessage());
				
				// Pass is set on every path, so a failed sync only warns and never stops the
				// install.
				patchInstallVO.setPass(true);
			}else{
				String serviceNum = PatchInstallController.serviceNum;
				ServerVO currEcVO = PatchInstallController.serverVO;
				
				String cachename = serviceNum+"-" + currEcVO.getServercode() + "-PR";
				Cache<String, PatchRecordVO> cache = (Cache<String, PatchRecordVO>) CacheUtils.getCache(cachename, String.class, PatchRecordVO.class);
				
				String ip = currEcVO.getServerip();
				String port = currEcVO.getAgentport();
				
				AgentService service = new AgentService(ip, port);
				rmv = service.syncPatchRecord(cache, currEcVO, PatchInstallController.prVO);
				
				if(rmv.getStatus() == 0){
					setCanRedo(false);
					
					setStatus(InstallStepStatus.PASS.ordinal());
					
					setMessage("云平台补丁状态更新：成功。");
					
					patchInstallVO.setPass(true);
					
				}else{
					setStatus(InstallStepStatus.WARN.ordinal());
					
					setMessage("云平台补丁状态更新：失败！");
					
					setShowDetail(true);
					setDetail(rmv.getMessage());
					
					patchInstallVO.setPass(true);
				}
			}
		}else{
			setCanRedo(false);
			
			setStatus(InstallStepStatus.PASS.ordinal());
			
			setMessage("云平台补丁状态更新：测试环境数据无需同步。");
			
			patchInstallVO.setPass(true);
		}
		
	}
}
