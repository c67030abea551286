/*
 * Runs the licence authorization dialog for the "cloudInspect" product. initialize shows a status
 * image and disables the three action buttons while a background thread asks LicenceDialogHelper
 * for a status message, then restores the controls on the FX thread. Each button handler first
 * closes this dialog, then either opens the authorize-info stage, imports a .resp file through
 * importResp, or shows a waiting notice. After a successful import, the stored product info is
 * deleted, the licence is checked again and the main page is reinitialized.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXButton;

import java.io.File;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.AuthorizeInfo;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.va.impl.pl.c.PISImpl;
import nc.cloudinspect.va.itf.pl.c.IPIS;
import nc.cloudinspect.va.ui.pl.c.LicenceDialogHelper;
import nc.cloudinspect.va.vo.licence.LicenseFileHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EnterpriseAuthorizeController {

    private Logger logger = LogManager.getLogger(this.getClass());

    @FXML
    public GridPane root;
    @FXML
    public GridPane title;
    @FXML
    public Button closebtn;
    @FXML
    public ImageView statusImg;
    @FXML
    public Label msgLb;

    @FXML
    public JFXButton exportBtn;
    @FXML
    public JFXButton importBtn;
    @FXML
    public JFXButton applyingBtn;

    /**
     * Kept across export clicks so that a stage still on screen is restored rather than opened a
     * second time; null until the first export.
     */
    private Stage authorizeInfoStage;

    public EnterpriseAuthorizeController() {
    }

    @FXML
    private void initialize() {
        InterfaceUtils.showOrHide(new Node[]{statusImg}, true);
        Node[] btnArr = new Node[]{exportBtn, importBtn, applyingBtn};
        InterfaceUtils.disableItems(btnArr, true);
        msgLb.setText("授权信息检测中。");
        // The licence check runs off the FX thread so the dialog can render; labels and buttons
        // are only touched again inside runLater, because JavaFX nodes must be changed on the FX
        // thread.
        new Thread(() -> {
            String msg = LicenceDialogHelper.getMsgBycheckPlc("cloudInspect");
            Platform.runLater(() -> {
                String txt = msg;
                // A null or empty result falls back to a fixed prompt asking the user to apply for
                // a licence.
                if (StringUtils.isEmpty(txt)) {
                    txt = "请申请授权！";
                }
                InterfaceUtils.showOrHide(new Node[]{statusImg}, false);
                InterfaceUtils.disableItems(btnArr, false);
                msgLb.setText(txt);
            });
        }).start();
    }

    @FXML
    private void onClose() {
        Stage stage = (Stage) root.getScene().getWindow();
        stage.close();
    }

    @FXML
    private void onExportReq() {
        onClose();
        // A stage that is still showing is only de-iconified; otherwise a new application-modal
        // stage is built, which blocks the other windows until it closes.
        if (authorizeInfoStage != null && authorizeInfoStage.isShowing()) {
            authorizeInfoStage.setIconified(false);
        } else {
            authorizeInfoStage = new Stage();
            authorizeInfoStage.initModality(Modality.APPLICATION_MODAL);
            AuthorizeInfo.start(authorizeInfoStage);
        }
    }

    @FXML
    private void onImportResp() {
        onClose();
        // importResp returns null on success, an empty string when the chooser was cancelled (no
        // alert is shown), or an error text.
        String retmsg = importResp();
        if (retmsg == null) {// import ok
            IPIS pis = new PISImpl();
            try {
                // A failure here is logged and shown, but the recheck and page reload below still
                // run.
                pis.deleteDbInfo("cloudInspect");
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                AlertUtils.displayError(e.getMessage());
            }
            retmsg = LicenceDialogHelper.getMsgBycheckPlc("cloudInspect");
            AlertUtils.displayInformation(retmsg);
            CloudInspect.cloudInspectController.reInitPage();
        } else if (!StringUtils.isEmptyWithTrim(retmsg)) {
            AlertUtils.displayError(retmsg);
        }
    }

    @FXML
    private void onApplying() {
        onClose();
        AlertUtils.displayInformation("请等待Licence授权文件的发放！");
    }

    private String importResp() {
        String chooserTitle = "请选择Licence响应文件";
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("resp", "*.resp");
        fileChooser.getExtensionFilters().add(filter);
        fileChooser.setTitle(chooserTitle);
        // The chooser is owned by the main window because the caller has already closed this
        // dialog.
        File file = fileChooser.showOpenDialog(CloudInspect.cloudInspectController.root.getScene().getWindow());
        if (file == null) {
            return "";
        }
        if (!file.exists()) {
            AlertUtils.displayWarning("所选择的文件不存在,请重新选择！");
            // Re-prompts recursively until the user picks an existing file or cancels.
            return importResp();
        }
        String strFullName = file.getAbsolutePath();
        try {
            boolean ret = LicenseFileHandler.importLicenseForProduct(strFullName, "cloudInspect");
            if (!ret)
                return "导入Licence响应文件失败！";
            return null;
        } catch (Exception e) {
            String msg = e.getMessage();
            logger.error(msg, e);
            // An exception whose message is "-1" is turned into a product-mismatch text; any other
            // message is passed through unchanged.
            if ("-1".equalsIgnoreCase(msg)) {
                return "Licence文件和当前产品不匹配！";
            } else {
                return msg;
            }

        }
    }



}
