/*
 * Shows a product combo box with a choose button and a delete button, and is reused by the switch
 * and delete windows. The static delFlag, set by the hosting controller before this layout is
 * loaded, decides which button is visible. Selecting a product enables the buttons and records it
 * as the current choice. Choosing marks that product as last visited and rebuilds the main page.
 * Deleting removes the product's environment configurations one by one and then the product
 * itself.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import nc.cloudinspect.service.baseinfo.EnvConfigInfoService;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.vo.EnvConfigInfoVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductChooseController {
    private Logger logger = LogManager.getLogger(this.getClass());

    @FXML
    private VBox root;

    @FXML
    private HBox cpHb;

    @FXML
    private JFXComboBox<ProductInfoVO> productCb;

    @FXML
    private JFXButton chooseBtn;

    @FXML
    private JFXButton deleteBtn;
    // 删除产品时候标志
    public static boolean delFlag = false;
    // 当前产品信息
    private ProductInfoVO currProductInfoVO;
    // 产品切换控制器
    private ProductSwitchController psController;
    // 产品删除控制器
    private ProductDeleteController pdController;

    public ProductSwitchController getPsController() {
        return psController;
    }

    public void setPsController(ProductSwitchController psController) {
        this.psController = psController;
    }

    public ProductDeleteController getPdController() {
        return pdController;
    }

    public void setPdController(ProductDeleteController pdController) {
        this.pdController = pdController;
    }

    @FXML
    private void initialize() {
        currProductInfoVO = null;
        // Both buttons start disabled because both actions use currProductInfoVO, which is only
        // set once a product is selected.
        Node[] nodes = { chooseBtn, deleteBtn };
        InterfaceUtils.disableItems(nodes, true);
        // 监听产品选择框
        productCb.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ProductInfoVO>() {

            @Override
            public void changed(ObservableValue<? extends ProductInfoVO> observable, ProductInfoVO oldValue,
                                ProductInfoVO newValue) {
                // The value is read from the combo box rather than from newValue. When the
                // selection is cleared, the buttons keep their state and only an error is logged.
                ProductInfoVO vo = ProductChooseController.this.productCb.getValue();
                if (vo != null) {
                    InterfaceUtils.disableItems(nodes, false);
                    currProductInfoVO = vo;

                } else {
                    logger.error("未选中产品信息！");
                }

            }
        });
        // 显示逻辑
        if (delFlag) {
            // The flag is read only here, while the layout loads. True shows only the delete
            // button and false shows only the choose button.
            InterfaceUtils.showAndHide(new Node[] { deleteBtn }, new Node[] { chooseBtn });
        } else {
            InterfaceUtils.showAndHide(new Node[] { chooseBtn }, new Node[] { deleteBtn });
        }
    }

    /**
     * 切换
     */
    @FXML
    private void onChoose() {
        Node[] nodes = { chooseBtn };
        InterfaceUtils.disableItems(nodes, true);

        // The hosting switch window is closed first when one is registered; otherwise this step is
        // skipped.
        if (psController != null) {
            psController.onClose();
        }
        ProductInfoService piservice = new ProductInfoService();
        piservice.updateLastVisited(currProductInfoVO);
        InterfaceUtils.disableItems(nodes, false);

        // The main page is rebuilt only after updateLastVisited has run.
        CloudInspect.cloudInspectController.reInitPage();
    }

    /**
     * 删除
     */
    @FXML
    private void onDelete() {
        Node[] nodes = { deleteBtn };
        InterfaceUtils.disableItems(nodes, true);
        // 确认输出
        boolean flag = AlertUtils.displayConfirmation("确定要删除产品：" + currProductInfoVO.toString() + "？");
        if (flag) {
            if (pdController != null) {
                pdController.onClose();
            }
            String serviceNum = currProductInfoVO.getServicenum();

            // 删除环境
            ReturnMsgVO rmv;
            EnvConfigInfoService service = new EnvConfigInfoService();
            rmv = service.getEnvConfigByServicenum(serviceNum);
            // Status 1 means failure: the message is shown, the button is re-enabled, and nothing
            // is deleted.
            if (rmv.getStatus() == 1) {
                AlertUtils.displayErrorBack(rmv.getMessage());
                InterfaceUtils.disableItems(nodes, false);
                return;
            }
            List<EnvConfigInfoVO> voList = (List<EnvConfigInfoVO>) rmv.getObject();
            if (voList != null && voList.size() > 0) {
                // Environments are deleted one at a time. If any deletion fails, the loop stops
                // and the product is kept, but environments already deleted stay deleted. With a
                // null or empty list the loop is skipped and only the product is deleted.
                for (EnvConfigInfoVO vo : voList) {
                    rmv = service.deleteEnvConfigByEnvid(vo.getEnvid());
                    if (rmv.getStatus() == 1) {
                        AlertUtils.displayErrorBack(rmv.getMessage());
                        InterfaceUtils.disableItems(nodes, false);
                        return;
                    }
                }
            }
            // 删除产品
            ProductInfoService piservice = new ProductInfoService();
            rmv = piservice.delProductByServicenum(serviceNum);
            // The service message is shown as an error for status 1 and as information otherwise.
            if (rmv.getStatus() == 1) {
                AlertUtils.displayErrorBack(rmv.getMessage());
            } else {
                AlertUtils.displayInformationBack(rmv.getMessage());
            }
        }
        InterfaceUtils.disableItems(nodes, false);

    }
}
