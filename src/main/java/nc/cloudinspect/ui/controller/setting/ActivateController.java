/*
 * Dialog controller offering two authorization choices. Each button asks the shared
 * CloudInspect.cloudInspectController to run the matching authorization, then closes this dialog.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXButton;

import javafx.fxml.FXML;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.InterfaceUtils;

public class ActivateController {

    @FXML
    private GridPane root;
    @FXML
    private JFXButton standardBtn;
    @FXML
    private JFXButton enterpriseBtn;

    @FXML
    public void initialize() {
        InterfaceUtils.setFocused(standardBtn);
    }

    // 标准版授权
    @FXML
    void onActStandard() {
        CloudInspect.cloudInspectController.bindServerId();
        closeWin();
    }

    private void closeWin() {
        // The stage is reached through the root node's scene, so this works only while the view is
        // attached to a shown window.
        Stage stage = (Stage) root.getScene().getWindow();
        stage.close();
    }

    // 企业版授权
    @FXML
    void onActEnterprise() {
        CloudInspect.cloudInspectController.enterpriseAuthorize();
        closeWin();
    }

}
