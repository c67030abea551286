/*
 * Runs ModuleVersionCheck.check on the patch and marks the step PASS or ERROR. On failure it
 * reports the patch version together with the environment version held in the static
 * ModuleVersionCheck.home_version.
 */
package nc.cloudinspect.ui.patch.install.step;

import nc.cloudinspect.service.enums.InstallStepStatus;
import nc.cloudinspect.ui.patch.utils.ModuleVersionCheck;
import nc.cloudinspect.ui.vo.PatchInstallVO;

public class MouduleVersionStep extends DefaultStep {

	public MouduleVersionStep(boolean isBatchInstall) {
		super(isBatchInstall);
		this.setStepName("版本检测");
		this.setIndex(4);
	}

	@Override
	public void processStep(PatchInstallVO patchInstallVO) throws Exception {
		// home_version is static and shared, so it is cleared first; this way the failure detail
		// shows only what this check sets, or an empty string.
		ModuleVersionCheck.home_version="";
		boolean is = ModuleVersionCheck.check(patchInstallVO);
		if(is) {
			this.setStatus(InstallStepStatus.PASS.ordinal());
			this.setMessage("版本检测：通过。");
			patchInstallVO.setPass(true);
		}else {
			this.setStatus(InstallStepStatus.ERROR.ordinal());
			this.setMessage("版本检测：未通过！");
			this.setShowDetail(true);
			this.setDetail("补丁【"+patchInstallVO.getPatchName()+"】版本为："+patchInstallVO.getVersionxml()+"\n产品环境版本为："+ModuleVersionCheck.home_version);
			this.setBatchMessage("版本检测未通过！\n补丁版本为："+patchInstallVO.getVersionxml()+"\n产品环境版本为："+ModuleVersionCheck.home_version);
			patchInstallVO.setPass(false);
		}
		
	}

}
