/*
 * Sets or clears the ignored mark of a patch on the cloud service for the current product. The
 * work runs on a background thread: it checks connectivity, calls setIgnore and then refreshes the
 * patch management view on the JavaFX thread.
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

public class PatchIgnore {
	
	private Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * 执行补丁忽略
	 */
	public void ignorePatch(String pkPatch, String actionType, PatchManageController pmctr) {
		
		//产品信息
		ProductInfoVO pivo = CloudInspect.cloudInspectController.getCurrProductInfo();
		String serviceNum = pivo.getServicenum();
		logger.info(serviceNum);
		
		new Thread(() -> {
			// actionType "1" labels the action as ignore and "2" as cancel-ignore; any other value
			// leaves the label empty but still sends the request.
			String type = "";
			if(StringUtils.equals("1", actionType)) {
				type = "忽略";
			}
			if(StringUtils.equals("2", actionType)) {
				type = "取消忽略";
			}
			
			InterfaceUtils.showWaiting("云端" + type + "补丁处理中……");
			
			DSPService dsp = new DSPService();
			ReturnMsgVO rmv = dsp.isPatchConnected();
			
			// Status 1 from the connectivity check skips the request and shows the error.
			if (rmv.getStatus() == 1) {
				AlertUtils.displayErrorBack(rmv.getMessage());
				
			}else {
				rmv = dsp.setIgnore(serviceNum, pkPatch, actionType, type);
				// Only status 0 counts as success; with a null controller nothing is refreshed.
				if(rmv.getStatus() == 0) {
					Platform.runLater(() -> {
						if(pmctr != null) {
							pmctr.clearSearch1();
							pmctr.onInstallRefresh();
						}
					});
				}else {
					AlertUtils.displayErrorBack(rmv.getMessage());
				}
			}
			// Reached on success and on both error branches, so the waiting dialog always closes.
			InterfaceUtils.closeWaiting();
		}).start();
	}
}
