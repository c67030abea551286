/*
 * Opens the shared product-choose view in switch mode. It clears the static delete flag so that
 * only the choose button shows, loads the choose layout, and registers itself so that choosing a
 * product closes this window. It then lists the products other than the current one and moves the
 * cpHb box into mainPanel. The flag is static, so clearing it here keeps a value left by an
 * earlier delete window from applying.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXComboBox;

import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductSwitchController {
	private Logger logger = LogManager.getLogger(this.getClass());

	@FXML
	private GridPane root;

	@FXML
	private Button closeBtn;

	@FXML
	private HBox mainPanel;

	@FXML
	public void onClose() {
		Stage stage = (Stage) root.getScene().getWindow();
		stage.close();
	}

	@FXML
	private void initialize() {
		Platform.runLater(()-> {
			try {
				ProductChooseController.delFlag = false;
				FXMLLoader loader = new FXMLLoader();
				loader.setLocation(CloudInspect.class.getResource("fxml/setting/ProductChoose.fxml"));
				Parent root = loader.load();
				ProductChooseController cpController = loader.getController();
				cpController.setPsController(this);
				// 获取其他产品存入下拉列表
				ProductInfoService service = new ProductInfoService();
				String serviceNum = CloudInspect.cloudInspectController.getCurrProductInfo().getServicenum();
				ReturnMsgVO rmv = service.getOtherProducts(serviceNum);
				// Status 0 is success. A failed query or an empty list leaves the combo box
				// without items, so no selection can enable the choose button.
				if (rmv.getStatus() == 0) {
					List<ProductInfoVO> piList = (List<ProductInfoVO>) rmv.getObject();
					int size = piList.size();
					if (size > 0) {
						JFXComboBox<ProductInfoVO> productCb = (JFXComboBox<ProductInfoVO>) root
								.lookup("#productCb");
						InterfaceUtils.initProductInfoComboBox(productCb, piList);
					}
				}
				// 显示数据

				HBox cpHb = (HBox) root.lookup("#cpHb");
				HBox.setMargin(cpHb, new Insets(0, 0, 0, 0));
				mainPanel.getChildren().clear();
				mainPanel.getChildren().add(cpHb);
			} catch (Exception e) {
				// A failure while loading the layout, running the query or doing a lookup is
				// logged and reported in an error dialog.
				logger.error(e.getMessage(), e);
				AlertUtils.displayError(StringUtils.getExceptionMsg(e));
			}

		});
	}
}
