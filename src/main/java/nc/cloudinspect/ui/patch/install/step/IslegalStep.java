/*
 * Decides whether a patch may be installed on this client by checking its project binding. Patches
 * whose style is not UMP, and UMP patches whose issp value is "是", pass without checks. Other UMP
 * patches must ship a ProjectID.xml in their extracted directory under getZipFilesDir(); one of
 * its listed ids must equal the MD5 of PatchInstallController.serviceNum in all upper or all lower
 * case. Every branch records the step status and message and sets the pass flag on patchInstallVO.
 */
package nc.cloudinspect.ui.patch.install.step;

import java.io.File;

import nc.cloudinspect.service.enums.InstallStepStatus;
import nc.cloudinspect.service.utils.ConfigureParserUtils;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.PatchStyle;
import nc.cloudinspect.ui.controller.setting.PatchInstallController;
import nc.cloudinspect.ui.patch.utils.DownLoadFileSumary;
import nc.cloudinspect.ui.vo.PatchInstallVO;
import nc.cloudinspect.ui.vo.ProjectListVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IslegalStep extends DefaultStep {

	private Logger logger = LogManager.getLogger(this.getClass());

	public IslegalStep(boolean isBatchInstall) {
		super(isBatchInstall);
		this.setStepName("权限检测");
		this.setIndex(2);
	}

	@Override
	public void processStep(PatchInstallVO patchInstallVO) throws Exception {
		// Stays false unless a listed id matches, so a null or empty id list fails the check.
		boolean islegal = false;

		if (PatchStyle.UMP.equals(patchInstallVO.getPatchstyle())) {
			if (StringUtils.equals("是", patchInstallVO.getIssp())) {
				this.setStatus(InstallStepStatus.PASS.ordinal());
				this.setMessage("权限检测：安全补丁无需检测权限。");
				patchInstallVO.setPass(true);
			} else {
				if (DownLoadFileSumary.isProjectXmlExit(patchInstallVO
						.getPatchName())) {
					// The path is getZipFilesDir() followed directly by the patch name, so any
					// separator between them must already end the directory string.
					ConfigureParserUtils util = new ConfigureParserUtils(
							this.getZipFilesDir() + patchInstallVO.getPatchName()
									+ File.separator + "ProjectID.xml");

					ProjectListVO legalProjectList = util.LoadBeanFromXml(
							ProjectListVO.class, null);

					String currentProjectid = PatchInstallController.serviceNum;
					if (legalProjectList != null
							&& legalProjectList.getProjectid() != null
							&& legalProjectList.getProjectid().size() > 0) {

						for (String projectid : legalProjectList.getProjectid()) {
							// The hash is recomputed on each loop pass but is the same every time;
							// comparing against both cases accepts a file written in either case,
							// but not one in mixed case.
							String encodeStr = EncodeUtils
									.encodeByMD5(currentProjectid);
							String upper = encodeStr.toUpperCase();
							String lower = encodeStr.toLowerCase();
							if (projectid.equals(upper)
									|| projectid.equals(lower)) {
								islegal = true;
								break;
							} else {
								// A mismatch is logged for each id checked before a match, so
								// errors can appear in the log even when the check passes.
								this.logger.error("补丁关联服务识别码信息【"
										+ projectid
										+ "】与客户端当前产品的服务识别码信息【"
										+ currentProjectid + "-" + upper + "】不一致！");
							}
						}
					}
					if (islegal) {
						this.setStatus(InstallStepStatus.PASS.ordinal());
						this.setMessage("权限检测：通过。");
						patchInstallVO.setPass(true);
					} else {
						this.setStatus(InstallStepStatus.ERROR.ordinal());
						this.setMessage("权限检测：未通过！");
						this.setShowDetail(true);
						// The detail is reused in the batch message just below, so it must be set
						// first.
						this.setDetail("补丁未和客户服务识别码关联，提问题获取补丁的服务识别码（服务单上可以查看）和注册云巡检的服务识别码（"
								+ currentProjectid
								+ "）不一致！请用提问题获取补丁的服务识别码注册云巡检后再安装补丁，或者用注册云巡检的服务识别码重新提问题获取补丁。");
						this.setBatchMessage("权限检测未通过！\n" + this.getDetail());
						patchInstallVO.setPass(false);
					}
				} else {
					// A UMP non-security patch with no ProjectID.xml fails the same way as one
					// with no matching id.
					this.setStatus(InstallStepStatus.ERROR.ordinal());
					this.setMessage("权限检测：未通过！");
					this.setShowDetail(true);
					this.setDetail("未找到补丁配置文件【ProjectID.xml】！");
					this.setBatchMessage("权限检测未通过！\n" + this.getDetail());
					patchInstallVO.setPass(false);
				}
			}
		} else {
			this.setStatus(InstallStepStatus.PASS.ordinal());
			this.setMessage("权限检测：第三方补丁无需检测权限。");
			patchInstallVO.setPass(true);
		}
	}
}
