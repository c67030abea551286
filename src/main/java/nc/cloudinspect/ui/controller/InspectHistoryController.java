/*
 * Shows the inspection history screen by building one card per record in the static
 * inspectRecordList and stacking the cards in the hisMP box. For each record, initialize loads a
 * fresh HistoryModule.fxml view and hands the record to that view's HistoryModuleController. It
 * then fills the card's labels, with wording that depends on the sub-controller's getIsSP flag and
 * the main controller's ultimate-edition flag. The list must be assigned before this view's FXML
 * is loaded, because initialize reads it immediately. The header buttons forward to
 * CloudInspect.cloudInspectController.
 */
package nc.cloudinspect.ui.controller;

import com.jfoenix.effects.JFXDepthManager;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InspectHistoryController {

  private Logger logger = LogManager.getLogger(this.getClass());

  @FXML
  public VBox root;

  @FXML
  public GridPane title;

  @FXML
  public HBox tophbox;

  @FXML
  public Label toplb;

  @FXML
  public ScrollPane historyscroll;

  @FXML
  public VBox hisMP;

  /**
   * Static hand-off from the caller, read once in initialize. If it is still null, size() throws,
   * and the catch shows an error alert instead of any cards.
   */
  public static List<InspectRecordVO> inspectRecordList;

  /**
   * Copied from the main controller at initialization. It decides whether non-security cards show
   * an edition label or the database server IP.
   */
  private boolean isUltimate = false;

  private String errMsg = null;

  public String getErrMsg() {
    return errMsg;
  }

  @FXML
  private void initialize() {
    this.isUltimate = CloudInspect.cloudInspectController.getIsUltimate();
    try {
      toplb.setText("共 " + inspectRecordList.size() + " 条体检历史记录。");
      VBox hisvbox = null;
      ArrayList<Node> children = new ArrayList<Node>();
      // Three records give three StackPane wrappers, each at depth 1 and holding its own loaded
      // card.
      for (InspectRecordVO inspectRecord : inspectRecordList) {
        StackPane child = new StackPane();
        child.setStyle("-fx-background-color: transparent; -fx-effect: null;");
        JFXDepthManager.setDepth(child, 1);
        children.add(child);
        // A new loader per record gives every card its own node tree and controller.
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(CloudInspect.class.getResource("fxml/HistoryModule.fxml"));
        hisvbox = loader.load();
        HistoryModuleController controller = loader.getController();
        String versionMark = CloudInspect.cloudInspectController.getVersionMark();
        controller.setInspectRecord(inspectRecord);
        controller.changeByIsuploaded(versionMark);
        ((Label) hisvbox.lookup("#recordid"))
            .setText(StringUtils.nullToString(inspectRecord.getRecordid()));
        // True selects the security-check wording; otherwise the health-check wording is used.
        if (controller.getIsSP()) {
          ((Label) hisvbox.lookup("#serverip")).setText("检测类型： 安全检测");
          ((Label) hisvbox.lookup("#inspecttype"))
              .setText("检测项目： " + inspectRecord.getItems());
          ((Label) hisvbox.lookup("#modelinfo"))
              .setText("检测模型： " + inspectRecord.getModelinfo());
          ((Label) hisvbox.lookup("#score"))
              .setText("检测得分： " + inspectRecord.getScore());
          ((Label) hisvbox.lookup("#inspecttime"))
              .setText("检测时间： " + inspectRecord.getInspecttime());
        } else {
          if (isUltimate) {
            ((Label) hisvbox.lookup("#serverip"))
                .setText("体检类型： YonBIP旗舰版技术体检 ");
          } else {
            ((Label) hisvbox.lookup("#serverip"))
                .setText("体检数据库服务器： " + inspectRecord.getDbserverip());
          }
          ((Label) hisvbox.lookup("#inspecttype"))
              .setText("体检项目： " + inspectRecord.getItems());
          ((Label) hisvbox.lookup("#modelinfo"))
              .setText("体检模型： " + inspectRecord.getModelinfo());
          ((Label) hisvbox.lookup("#score"))
              .setText("体检得分： " + inspectRecord.getScore());
          ((Label) hisvbox.lookup("#inspecttime"))
              .setText("体检时间： " + inspectRecord.getInspecttime());
        }
        InterfaceUtils.setTooltip(((Label) hisvbox.lookup("#inspecttype")));
        child.getChildren().add(hisvbox);
      }
      // Cards are added only after the loop, so a failure on any record leaves the box empty.
      hisMP.getChildren().addAll(children);
    } catch (Exception e) {
      AlertUtils.displayError("初始化体检历史数据发生异常！" + e.getMessage());
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Returns to the main screen through the shared main controller.
   */
  @FXML
  private void onHome() {
    CloudInspect.cloudInspectController.onReturnMain();
  }

  @FXML
  private void onMini() {
    CloudInspect.cloudInspectController.minimizeWin();
  }

  @FXML
  private void onClose() {
    CloudInspect.cloudInspectController.onCloseWin();
  }

}
