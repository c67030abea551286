/*
 * Hosts the product registration form inside this window: once the window's own controls are
 * injected, it loads a second FXML layout, links that layout's controller back to this one, and
 * moves the layout's grid named regGp into mainPanel, replacing whatever mainPanel held. onClose
 * shuts the window that contains root.
 */
package nc.cloudinspect.ui.controller.setting;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.AlertUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductAddController {
    private Logger logger = LogManager.getLogger(this.getClass());

    @FXML
    public GridPane root;

    @FXML
    private Button closeBtn;

    @FXML
    private VBox mainPanel;

    @FXML
    public void onClose() {
        Stage stage = (Stage) root.getScene().getWindow();
        stage.close();
    }

    @FXML
    private void initialize() {
        // The load is queued with runLater, so it runs after initialize returns. Any failure while
        // loading the layout or looking up the grid is logged and shown in an error dialog instead
        // of being thrown.
        Platform.runLater(()-> {
                try {
                    FXMLLoader loader = new FXMLLoader();
                    loader.setLocation(CloudInspect.class.getResource("fxml/setting/ProductRegister.fxml"));
                    Parent root = loader.load();
                    ProductRegisterController regController = loader.getController();
                    regController.setAddController(this);
                    GridPane gp = (GridPane) root.lookup("#regGp");
                    VBox.setMargin(gp, new Insets(0, 0, 0, 0));
                    mainPanel.getChildren().clear();
                    mainPanel.getChildren().add(gp);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    AlertUtils.displayError(StringUtils.getExceptionMsg(e));
                }
        });
    }
}
