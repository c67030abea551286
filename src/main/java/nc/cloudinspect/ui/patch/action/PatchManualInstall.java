/*
 * Sets or clears the offline-installed mark of a patch on the cloud service. It follows the same
 * background flow as ignoring: connectivity check, setManualInstall, then a refresh of the
 * management view on the JavaFX thread.
 */
package nc.cloudinspect.ui.patch.action;

import javafx.application.Platform;

import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.PatchManageController;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PatchManualInstall {
	
	private Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * 执行补丁手工安装
	 */
	public void manualInstallPatch(String pkPatch, String actionType, PatchManageController pmctr) {
		
		//产品信息
		ProductInfoVO pivo = CloudInspect.cloudInspectController.getCurrProductInfo();
		String serviceNum = pivo.getServicenum();
		logger.info(serviceNum);
		
		new Thread(() -> {
			// actionType "1" labels setting the mark and "2" labels clearing it; any other value
			// sends an empty label.
			String type = "";
			if(StringUtils.equals("1", actionType)) {
				type = "设置线下已安装";
			}
			if(StringUtils.equals("2", actionType)) {
				type = "取消线下已安装";
			}
			
			InterfaceUtils.showWaiting("云端" + type + "补丁处理中……");
			
			DSPService dsp = new DSPService();
			ReturnMsgVO rmv = dsp.isPatchConnected();
			
			// Status 1 skips the request and shows the connectivity error.
			if (rmv.getStatus() == 1) {
				AlertUtils.displayErrorBack(rmv.getMessage());
				
			}else {
				rmv = dsp.setManualInstall(serviceNum, pkPatch, actionType, type);
				// Only status 0 is success; the info panel, search and install list are then
				// refreshed, or nothing is refreshed when the controller is null.
				if(rmv.getStatus() == 0) {
					Platform.runLater(() -> {
						if(pmctr != null) {
							pmctr.onRefreshInfo();
							pmctr.clearSearch1();
							pmctr.onInstallRefresh();
						}
					});
				}else {
					AlertUtils.displayErrorBack(rmv.getMessage());
				}
			}
			// Runs after either outcome, so the waiting dialog closes even when an error was
			// shown.
			InterfaceUtils.closeWaiting();
		}).start();
	}
}
