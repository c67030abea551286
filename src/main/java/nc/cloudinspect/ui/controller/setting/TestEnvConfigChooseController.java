/*
 * Shows a dialog in which the user picks a test environment and passes the choice back to the
 * patch-management controller. initialize queries for main application servers classed as test
 * servers, fills the combo box with them, and enables the choose button once an item is selected.
 * onChoose hands the stored selection to the static pmCtr and closes the window. The opener must
 * set pmCtr before the user clicks choose, and onClose clears it again. If the query fails or
 * finds nothing, the dialog shows an error and closes itself.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.controller.PatchManageController;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestEnvConfigChooseController {

  private Logger logger = LogManager.getLogger(getClass());

  @FXML
  private GridPane root;

  @FXML
  private Button closeBtn;

  @FXML
  private HBox cpHb;

  @FXML
  private JFXComboBox<ServerVO> envCb;

  @FXML
  private JFXButton chooseBtn;

  // 选中的测试环境
  private ServerVO envVO;

  /**
   * The opener sets this before showing the dialog, because onChoose calls it without a null
   * check; onClose resets it to null so it does not outlive the dialog.
   */
  public static PatchManageController pmCtr;

  @FXML
  private void onClose() {
    // The close is wrapped in runLater because initialize calls onClose from plain threads, and a
    // Stage may only be closed on the FX application thread.
    Platform.runLater(() -> {
      pmCtr = null;
      Stage stage = (Stage) root.getScene().getWindow();
      stage.close();
    });
  }

  @FXML
  private void initialize() {

    // 先禁用按钮
    InterfaceUtils.disableItems(new Node[]{chooseBtn}, true);

    // Clears any earlier selection, so onChoose refuses to proceed until the listener below stores
    // a new item.
    envVO = null;

    List<ServerVO> voList = new ArrayList<ServerVO>();
    ServerService service = new ServerService();

    // Builds three equality conditions joined by "and": server type equals the application-server
    // description, classify equals the test-server description, and the main-server flag equals
    // 'Y'.
    String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and " + ServerVO.SERVERCLASSIFY
        + "='" + ServerClassify.TESTSERVER.getDesc() + "' and " + ServerVO.ISMAINSERVER + "='Y'";
    ReturnMsgVO rmv = service.getServerListByCondition(where);
    if (rmv.getStatus() == 1) {
      // 错误
      AlertUtils.displayError(rmv.getMessage());
      // The close is started from a separate thread and then deferred again by runLater, so it
      // runs after initialize returns rather than while the dialog is still being loaded.
      new Thread(() -> {
        onClose();
      }).start();
      return;
    }
    else {
      voList = (List<ServerVO>) rmv.getObject();
      if (voList == null || voList.size() < 1) {
        AlertUtils.displayError("没有配置测试环境，请配置后重试！");
        new Thread(() -> {
          onClose();
        }).start();
        return;
      }
      ObservableList<ServerVO> objList = FXCollections.observableArrayList();
      objList.addAll(voList);
      InterfaceUtils.setItems(envCb, objList);

      // 监听测试环境的选择
      envCb.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ServerVO>() {
        @Override
        public void changed(ObservableValue<? extends ServerVO> observable, ServerVO oldValue, ServerVO newValue) {
          // The value is read from the combo box rather than from newValue. A cleared selection
          // only logs, so envVO keeps the last real choice and the button stays enabled.
          ServerVO vo = envCb.getValue();
          if (vo != null) {
            InterfaceUtils.disableItems(new Node[]{chooseBtn}, false);
            envVO = vo;
          }
          else {
            logger.error("未选中测试环境！");
          }

        }
      });
    }
    InterfaceUtils.setFocused(chooseBtn);
  }

  @FXML
  private void onChoose() {
    // Disabled at once so a second click cannot run checkTestEnv twice.
    InterfaceUtils.disableItems(new Node[]{chooseBtn}, true);
    if (envVO == null) {
      // 未正确选择测试环境
      AlertUtils.displayError("未正确选择测试环境！");
      return;
    }
    pmCtr.checkTestEnv(envVO);
    onClose();
  }
}
