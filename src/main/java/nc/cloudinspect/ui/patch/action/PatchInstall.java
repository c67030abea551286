/*
 * Prepares an already downloaded cloud patch for installation and then opens the environment
 * selection window. It first resets static fields on PatchInstallController. A background thread
 * then clears earlier parse results and cache files, hashes the patch file, decrypts and unzips
 * it, validates it, and reads its patch and extended info. The thread stops with an error message
 * at the first step that fails. Results are stored in static fields of PatchInstallController and
 * EnvConfigChooseController before the modal window opens. A scheme package only gets a warning.
 */
package nc.cloudinspect.ui.patch.action;

import java.io.File;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.PatchStyle;
import nc.cloudinspect.service.vo.PatchVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.setting.EnvConfigChooseController;
import nc.cloudinspect.ui.controller.setting.PatchInstallController;
import nc.cloudinspect.ui.enter.setting.EnvConfigChoose;
import nc.cloudinspect.ui.patch.utils.PatchVOFromXml;
import nc.cloudinspect.ui.patch.validjudge.PatchValidJudge;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.NoXMLVO;
import nc.cloudinspect.ui.vo.Patch;
import nc.cloudinspect.ui.vo.PatchInstallVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 补丁安装
 * 
 */
public class PatchInstall {
	
	private Logger logger = LogManager.getLogger(this.getClass());

	public void installPatch(PatchVO patch) {
		if (patch.isPatchFlag()) {
			
			// These static fields are reassigned on each call so values from an earlier install
			// are replaced before parsing starts.
			PatchInstallController.patchInstallVO = new PatchInstallVO();//为表单数据赋初值
			PatchInstallController.serviceNum = CloudInspect.cloudInspectController.getCurrProductInfo().getServicenum();
			PatchInstallController.installStrategy = 0;
			PatchInstallController.isThreePatch = false;
			PatchInstallController.patchInstallVO.setPatchstyle(PatchStyle.UMP);//区分UMP补丁与三次开发包补丁
			
			//新线程
			new Thread(() -> {
				
				//清空以前存储
				PatchVOFromXml.getInstance().getCnivoMap().clear();
				
				//删除缓存文件
				FileUtils.delete();
				
				InterfaceUtils.showWaiting("补丁文件解析检测中……");
				
				//记录时间
				logger.debug("start:" + DateUtils.getDateString());
				
				//补丁文件路径
				String unzipPatchPath = FileUtils.getDownloadPath() + File.separator + patch.getCode();
				
				//根据是否加密来追加后缀
				String fileType = ".zip";
				if(patch.isEncodeFlag()) {
					fileType = ".patch";
				}
				
				unzipPatchPath = unzipPatchPath + fileType;
				
					//生成哈希值
					String hashval = FileUtils.getHashval(unzipPatchPath);
					PatchInstallController.patchInstallVO.setZipPath(unzipPatchPath);
					// unZipDir is later passed to fetchExtendInfosFromXML to read the extended
					// info.
					PatchInstallController.unZipDir = patch.getName();
					PatchInstallController.hashval = hashval;
					
					String patchName = patch.getName();
					// Strips only the last extension: "abc.zip" becomes "abc", and "abc.patch.zip"
					// becomes "abc.patch".
					if(patchName.endsWith(".patch") || patchName.endsWith(".zip")) {
						patchName = patchName.substring(0, patchName.lastIndexOf("."));
					}
					
					try {
						//解密并解压
						PatchVOFromXml.getInstance().decrypAndUnzip(unzipPatchPath, patchName);
					} catch (Exception e) {
						logger.error("补丁文件解析错误：" + e.getMessage(), e);
						InterfaceUtils.closeWaitingErr("补丁文件解析错误：" + e.getMessage());
						// Returning ends the thread; the waiting dialog has already been closed
						// with the error.
						return;
					}
					
					logger.debug("unzip:" + DateUtils.getDateString());
					
					//有效性校验并获取补丁信息
					ArrayList<NoXMLVO> listNXVO = PatchVOFromXml.getInstance().getCNIVO().getListNoXML();
					//补丁名称
					String name = PatchVOFromXml.getInstance().getCNIVO().getName();
					if(name.endsWith(".patch") || name.endsWith(".zip")) {
						name = name.substring(0, name.lastIndexOf("."));
					}
					
					boolean valid = false;
					String sourceCheckResult = "";
					try {
						// If validJudge throws, valid stays false and the exception message is
						// kept as the reason.
						valid = PatchValidJudge.getInstance().validJudge(name, listNXVO);
					} catch (Exception e) {
						sourceCheckResult = e.getMessage();
					}
					
					if (!valid) {
						// The PATCH_VALID_IGNORE reason closes the waiting dialog silently; any
						// other non-empty reason is appended to the standard format error.
						if(StringUtils.equals("PATCH_VALID_IGNORE", sourceCheckResult)) {
							//忽略模式，直接退出，无需提示
							InterfaceUtils.closeWaiting();
						}else {
							String errMsg = "补丁格式校验失败，不是有效补丁；请联系提供补丁的研发老师，重新提供符合规范的补丁！";
							if(!StringUtils.isEmpty(sourceCheckResult)) {
								errMsg = errMsg + sourceCheckResult;
							}
							InterfaceUtils.closeWaitingErr(errMsg);
						}
						return;
					}
					
					logger.debug("valid:" + DateUtils.getDateString());
					
					//获取补丁信息
					Patch p;
					try {
						p = PatchVOFromXml.getInstance().fetchCloudPatchInfoFromXML(unzipPatchPath, patchName, patch.isEncodeFlag());
					} catch (Exception e) {
						logger.error("补丁信息解析错误：" + e.getMessage(), e);
						InterfaceUtils.closeWaitingErr("补丁信息解析错误：" + e.getMessage());
						return;
					}
					
					//设置补丁路径
					p.setAttribue("patchpath", StringUtils.pathFormat(unzipPatchPath));
					//获取附加信息
					try {
						PatchVOFromXml.getInstance().fetchExtendInfosFromXML(PatchInstallController.patchInstallVO, PatchInstallController.unZipDir);
					} catch (Exception e) {
						logger.error("获取补丁扩展信息错误：" + e.getMessage(), e);
						InterfaceUtils.closeWaitingErr("获取补丁信息错误：" + e.getMessage());
						return;
					}
					
					// Reached only after every parsing step succeeded, so the window below never
					// sees a half-filled state.
					PatchInstallController.patch = p;
					PatchInstallController.pVO = patch;
					EnvConfigChooseController.pk_patch = patch.getId();
					
					InterfaceUtils.closeWaiting();
					logger.debug("end:" + DateUtils.getDateString());
					
					//安装环境配置信息选择
					Platform.runLater(() -> {
						Stage stage = new Stage();
						stage.initModality(Modality.APPLICATION_MODAL);
						EnvConfigChoose.start(stage);//弹出模态窗口
					});
			}).start();
		}else {
			//方案包不需要安装，只需要保存下来解压即可
			AlertUtils.displayWarning("该补丁为方案包，无需安装，请下载另存后解压查看方案文档！");
		}
	}
}
