/*
 * Shows the current product's service number, product name, expiry date and ownership notice, and
 * refreshes them from the cloud on request. onUpdate disables the button and starts a background
 * thread that shows a waiting dialog and strips a trailing slash from the service number. It then
 * calls update, which checks the connection, queries the product and fetches the system time.
 * afterUpdate saves the result and reports the client version when it is known. On the FX thread
 * it refreshes the labels, replaces the current product and shows a notice about the days left
 * before closing the window.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXButton;
import com.galnovex.sop.patch.client.dto.ProductCheckResultForClient;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import nc.cloudinspect.service.AuthorizeService;
import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.VersionService;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.enums.ToolType;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.CurrentVersionVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductUpdateController {

	private Logger logger = LogManager.getLogger(this.getClass());

	@FXML
	private GridPane root;

	@FXML
	private Button closeBtn;

	@FXML
	private JFXButton updateBtn;

	@FXML
	private Label serviceIdLb;

	@FXML
	private Label refProductLb;

	@FXML
	private Label expDateLb;

	@FXML
	private Label corpLb;

	/**
	 * Cached by getStage so the background thread can pass the owner window to the waiting dialog.
	 */
	private Stage stage;
	// 归属单位提示语
	private String str1 = "本服务识别码只限";
	/**
	 * str1 and str2 are placed around the customer name to build the ownership notice shown in
	 * corpLb.
	 */
	private String str2 = "使用，不得转让、转借他人使用，不得盗用、冒用，违者必究！";

	@FXML
	private void onClose() {
		Stage stage = (Stage) root.getScene().getWindow();
		stage.close();
	}

	@FXML
	private void onUpdate() {
		// 禁用按钮
		Node[] nodes = { updateBtn };
		InterfaceUtils.disableItems(nodes, true);
		// 执行更新
		ProductInfoVO pivo = CloudInspect.cloudInspectController.getCurrProductInfo();
		DSPService service = new DSPService();
		// The cloud calls run off the FX thread, and the button is re-enabled through runLater
		// once they finish.
		new Thread(()-> {
			WaitingStage ws = InterfaceUtils.showNewWaiting(getStage(), "云端获取产品信息中……");
			String serviceNum = pivo.getServicenum();
			ProductInfoService piservice = new ProductInfoService();
			// 去掉服务识别码中的"/"并修正已保存的记录
			if (StringUtils.endsWith(serviceNum, "/")) {
				String oldServiceNum = serviceNum;
				serviceNum = StringUtils.replace(serviceNum, "/", "");
				pivo.setServicenum(serviceNum);
				piservice.dealErrorServicenum(oldServiceNum, serviceNum);
			}
			update(pivo, service, ws, serviceNum, piservice);
			// This runs after update returns on every path, so the button is re-enabled even when
			// update stopped on an error.
			Platform.runLater(()-> InterfaceUtils.disableItems(nodes, false));

		}).start();
	}

	private void update(ProductInfoVO pivo, DSPService service, WaitingStage ws, String serviceNum,
			ProductInfoService piservice) {
		ReturnMsgVO rmv;
		// Stays empty when the system time cannot be fetched, which later skips the days-left
		// warning.
		String today = "";
		rmv = service.isPatchConnected();
		if (rmv.getStatus() == 1) {
			InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
			return;
		}
		rmv = service.queryProduct(serviceNum);
		if (rmv.getStatus() == 1) {
			InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
			return;
		}
		AuthorizeService authorizeService = new AuthorizeService();
		ReturnMsgVO rmvTime = authorizeService.getSysTime(false);
		if (rmvTime.getStatus() == 0) {
			today = (String) rmvTime.getObject();
		}
		InterfaceUtils.closeWaiting(ws);
		// 查询成功，更新本地产品信息
		ProductCheckResultForClient myproduct = (ProductCheckResultForClient) rmv.getObject();
		rmv = piservice.updateProduct(myproduct);
		// The expiry date is formatted as yyyy-MM-dd and extended to 23:59:59, so the service
		// counts as valid through that whole day.
		String expireDate = DateUtils.getDateString("yyyy-MM-dd", myproduct.getExpireTime()) + " 23:59:59";// 服务截止日期
		afterUpdate(service, rmv, today, expireDate);
	}

	private void afterUpdate(DSPService service, ReturnMsgVO rmv, String today, String expireDate) {
		if (rmv.getStatus() == 1) {
			AlertUtils.displayErrorBack(rmv.getMessage());
		} else {
			ProductInfoVO pivonew = (ProductInfoVO) rmv.getObject();
			VersionService versionService = new VersionService();
			rmv = versionService.getCurrentVersion();
			if (rmv.getStatus() == 0) {
				String version = null;
				String versionDate = null;
				CurrentVersionVO currentVersionVO = (CurrentVersionVO) rmv.getObject();
				if (currentVersionVO != null) {
					version = currentVersionVO.getVersion();
					versionDate = currentVersionVO.getVersionDate();
				}
				// If no version information is returned, both parts stay null. The isEmpty checks
				// below then keep the version from being sent.
				String fullVersion = version + " " + versionDate;
				logger.debug("当前版本为：" + fullVersion);
				if (!StringUtils.isEmpty(version) && !StringUtils.isEmpty(versionDate)) {
					List<String> idList = new ArrayList<String>();
					idList.add(pivonew.getServicenum());
					service.synProductClientVersion(idList, ToolType.inspectClient.getType(), fullVersion);

				}

			}
			Platform.runLater(()-> {
				serviceIdLb.setText(pivonew.getServicenum());
				refProductLb.setText(pivonew.getProductname());
				expDateLb.setText(pivonew.getExpiredate());
				corpLb.setText(str1 + pivonew.getCustomername() + str2);
				// 设置当前产品
				CloudInspect.cloudInspectController.setCurrProductInfo(pivonew);
				Node[] nodes = { updateBtn };
				InterfaceUtils.disableItems(nodes, false);
				String msg = "更新成功，当前服务截止日期【" + expireDate + "】。";
				// leftDays is the gap between the system time and the expiry. Below 0 adds the
				// expired notice, 0 to 30 adds the renewal reminder, and above 30 adds nothing;
				// for example, 12 days left adds the reminder.
				if (StringUtils.isNotBlank(today)) {
					int leftDays = DateUtils.getDateSpace(today, expireDate);
					if (leftDays < 0) {
						msg = msg + "\n云端服务有效期已过期，请及时续费。";
					} else if (leftDays <= 30) {
						msg = msg + "\n云端服务有效期即将过期，请及时续费。";
					}
				}
				AlertUtils.displayInformation(msg);
				// The window closes only after a successful update. On failure it stays open and
				// the button is re-enabled.
				onClose();
			});
		}
	}

	@FXML
	private void initialize() {
		// The labels are filled from the current product held by the main controller, so that
		// product must be set before this window loads.
		ProductInfoVO vo = CloudInspect.cloudInspectController.getCurrProductInfo();
		serviceIdLb.setText(vo.getServicenum());
		refProductLb.setText(vo.getProductname());
		expDateLb.setText(vo.getExpiredate());
		corpLb.setText(str1 + vo.getCustomername() + str2);
	}

	private Stage getStage() {
		if (stage == null) {
			stage = (Stage) root.getScene().getWindow();
		}
		return stage;
	}
}
