/*
 * Backs up the environment before patching with PatchBackupTask. On success it copies the backup's
 * index, back-info and index number into patchInstallVO. On failure it tries to delete the
 * snapshot with DeleteSnapshotFileTask, logs both outcomes and marks the step ERROR but redoable.
 */
package nc.cloudinspect.ui.patch.install.step;

import nc.cloudinspect.service.enums.InstallStepStatus;
import nc.cloudinspect.service.task.DeleteSnapshotFileTask;
import nc.cloudinspect.service.task.PatchBackupTask;
import nc.cloudinspect.service.umpvo.BackInfoVO;
import nc.cloudinspect.service.umpvo.RPatchVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.vo.PatchInstallVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PatchBackupStep extends DefaultStep {

	private Logger logger = LogManager.getLogger(this.getClass());
	
	public PatchBackupStep(boolean isBatchInstall) {
		super(isBatchInstall);
		this.setStepName("补丁备份");
		this.setIndex(10);
	}
	
	@Override
	public void processStep(PatchInstallVO patchInstallVO) throws Exception {
		PatchBackupTask patchBackup = new PatchBackupTask(patchInstallVO);
		ReturnMsgVO rmv = patchBackup.excuteTask();
		// Status 0 means success; any other value goes to the failure branch.
		if(rmv.getStatus() == 0) {
			// On success the returned object is cast to BackInfoVO without a check.
			BackInfoVO bivo = (BackInfoVO)rmv.getObject();
			patchInstallVO.setIndexData(bivo.getIndex());
			patchInstallVO.setBackInfoData(bivo.getBackInfo());
			patchInstallVO.setIndexnum(bivo.getIndexNum());
			this.setStatus(InstallStepStatus.PASS.ordinal());
			this.setMessage("补丁备份：成功。");
			patchInstallVO.setPass(true);
		}else {
			String errMsg = rmv.getMessage();
			String result = "补丁备份异常："+errMsg;
			
			RPatchVO rpatchVO = new RPatchVO();
			// Takes the index number already on the VO, because this failed run has not set new
			// backup values.
			rpatchVO.setIndexNum(patchInstallVO.getIndexnum());
			rpatchVO.setPatchName(patchInstallVO.getPatchName());
			rpatchVO.setPatchpk(patchInstallVO.getPatchID());
			ServerVO server = patchInstallVO.getInfo();
			rpatchVO.setServicenum(server.getServicenum());
			DeleteSnapshotFileTask rollBack = new DeleteSnapshotFileTask(server,rpatchVO);
			rmv = rollBack.excuteTask();
			// Only status 1 from the cleanup adds its error to the log; any other status logs just
			// the backup error.
			if(rmv.getStatus() == 1) {
				String msg = "补丁备份回滚，删除备份信息异常："+rmv.getMessage();
				logger.error(result+"\n"+msg);
			}else {
				logger.error(result);
			}
			this.setStatus(InstallStepStatus.ERROR.ordinal());
			this.setMessage("补丁备份：失败！");
			this.setShowDetail(true);
			this.setDetail(result);
			// The batch message carries the raw task message without the prefix used in the
			// detail.
			this.setBatchMessage("补丁备份失败！\n"+errMsg);
			this.setCanRedo(true);
			patchInstallVO.setPass(false);
		}
		
	}

}
