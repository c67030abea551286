/*
 * Marks the decryption step as passed when the unpacked patch exists at zipFilesDir plus the patch
 * name, and as failed otherwise. It performs no decryption itself; it only checks that the file
 * exists.
 */
package nc.cloudinspect.ui.patch.install.step;

import java.io.File;

import nc.cloudinspect.service.enums.InstallStepStatus;
import nc.cloudinspect.ui.vo.PatchInstallVO;

/**
 * 补丁解密
 */
public class EncryptCheckStep extends DefaultStep {

	public EncryptCheckStep(boolean isBatchInstall) {
		super(isBatchInstall);
		this.setStepName("补丁解密");
		this.setIndex(1);
	}

	@Override
	public void processStep(PatchInstallVO patchInstallVO) throws Exception {
		File file = new File(this.getZipFilesDir() + patchInstallVO.getPatchName());
		if (file.exists()) {
			this.setStatus(InstallStepStatus.PASS.ordinal());
			this.setMessage("补丁解密：成功。");
			patchInstallVO.setPass(true);
		} else {
			this.setStatus(InstallStepStatus.ERROR.ordinal());
			this.setMessage("补丁解密：失败！");
			this.setBatchMessage("补丁解密失败！");
			patchInstallVO.setPass(false);
		}
	}
}
