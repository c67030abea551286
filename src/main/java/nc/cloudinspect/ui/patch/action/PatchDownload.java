/*
 * Downloads one cloud patch for the current product. An installable patch goes into the download
 * directory, and a scheme package goes to a zip file the user picks. Everything up to choosing the
 * target file runs on the caller's thread, which must be the JavaFX thread because a save dialog
 * may open. The connectivity check and the download then run on a new thread. The final alert and
 * table refresh are posted back with Platform.runLater.
 */
package nc.cloudinspect.ui.patch.action;

import java.io.File;

import javafx.application.Platform;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.vo.PatchVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 补丁下载
 *
 */
public class PatchDownload {
	
	private Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * 执行补丁下载
	 */
	public void downloadPatch(PatchVO patch, boolean isredo, TableView<?>[] tvArr, Stage stage) {
		
		String id = patch.getId();
		String code = patch.getCode();
		String name = patch.getName();
		
		DSPService service = new DSPService();
		//产品信息
		ProductInfoVO pivo = CloudInspect.cloudInspectController.getCurrProductInfo();
		// The service number, together with the patch id, identifies what downloadPatch fetches.
		String serviceNum = pivo.getServicenum();
		
		File file = null;
		
		// The extension follows the encode flag, giving download path + code + ".patch" or ".zip".
		// PatchInstall rebuilds exactly this path to find the file, so both must stay in step.
		if(patch.isPatchFlag()) {
			//补丁下载文件路径
			String fileDir = "";
			//不需要加密是改为zip
			if(patch.isEncodeFlag()) {
				fileDir = FileUtils.getDownloadPath() + File.separator + code + ".patch";
			}else {
				fileDir = FileUtils.getDownloadPath() + File.separator + code + ".zip";
			}
			file = FileUtils.createFile(fileDir);
		}else {
			//方案包不需要安装，只需要保存下来解压即可
			AlertUtils.displayWarning("该补丁为方案包，不需要安装，请下载解压后根据方案说明操作即可。");
			
			FileChooser fileChooser = new FileChooser();
			ExtensionFilter filter = new ExtensionFilter("zip", "*.zip");
			fileChooser.getExtensionFilters().add(filter);
			fileChooser.setInitialFileName(name + "（方案）.zip");
			// showSaveDialog returns null when the user cancels, which skips the download
			// entirely.
			file = fileChooser.showSaveDialog(stage);
		}
		
		if (file != null) {
			
			// file is reassigned above, so the lambda needs this effectively final copy.
			final File dFile = file;
			new Thread(() -> {
				
				logger.info("云端补丁【" + name +"】下载开始……");
				WaitingStage ws = InterfaceUtils.showNewWaiting(stage, "云端补丁下载中……");
				
				ReturnMsgVO rmv = service.isPatchConnected();
				
				// Status 1 means the patch service is unreachable; the waiting stage closes with
				// that message and no download is attempted.
				if (rmv.getStatus() == 1) {
					logger.error(rmv.getMessage());
					InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
				}else {
					rmv = service.downloadPatch(serviceNum, id, dFile);
					
					if (rmv.getStatus() == 1) {
						logger.error(rmv.getMessage());
						InterfaceUtils.closeWaitingErr(ws, "云端下载补丁失败，补丁编码【" + code + "】，异常信息：" + rmv.getMessage());
					}else {
						InterfaceUtils.closeWaiting(ws);
						logger.info("云端补丁【" + name +"】下载成功！");
						// Alerts and table refresh touch JavaFX nodes, so they must run on the FX
						// thread.
						Platform.runLater(() -> {
							if(patch.isPatchFlag()) {
								// For an installable patch the completion alert appears only when
								// isredo is true; a scheme package always reports the saved
								// absolute path.
								if(isredo) {
									AlertUtils.displayInformation("补丁下载完成！");}
							}else {
								AlertUtils.displayInformation("补丁下载完成！\n" + dFile.getAbsolutePath());
							}
							for(TableView<?> tv : tvArr) {
								tv.refresh();
							}
						});
					}
				}
				// Logged on every path, including both failure branches.
				logger.info("云端补丁【" + name +"】下载结束……");
			}).start();
		}
	}
}
