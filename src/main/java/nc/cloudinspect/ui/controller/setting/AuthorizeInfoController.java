/*
 * Collects the details for a licence request in a settings form, checks them and writes them to a
 * request file in a directory the user picks. initialize fills the network and usage combo boxes
 * and attaches listeners that show each required field's tag while the field is empty. onGenerate
 * reads the fields in a fixed order and stops at the first one that fails. It then builds a
 * key/value map, closes the form, asks for a directory and hands the map to LicenseFileHandler.
 * onClose closes the form's own window and is reused by onGenerate.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.utils.MacUtils;
import nc.cloudinspect.va.vo.licence.LicenseFileHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthorizeInfoController {
  private Logger logger = LogManager.getLogger(getClass());

  /**
   * One pattern serves the default end dates, the parse check and both getDateSpace calls, so the
   * end date must be typed in this same form.
   */
  private static final String DATEFORMAT = "yyyy-MM-dd";

  @FXML
  public GridPane root;
  @FXML
  public GridPane title;
  @FXML
  public Button closebtn;
  @FXML
  private ComboBox<?> unuseCb;
  @FXML
  private ComboBox<String> netCardCb;
  @FXML
  public Label serverNumTag;
  @FXML
  public TextField serverNumTf;

  @FXML
  private ComboBox<String> typeCb;
  @FXML
  public Label userTag;
  @FXML
  public TextField userTf;
  @FXML
  public Label endDateTag;
  @FXML
  public TextField endDateTf;
  @FXML
  public Label phoneTag;
  @FXML
  public TextField phoneTf;
  @FXML
  public Label emailTag;
  @FXML
  public TextField emailTf;
  @FXML
  public Label noteTag;
  @FXML
  public TextField noteTf;
  @FXML
  public JFXButton generateBtn;
  @FXML
  public JFXButton cancelBtn;

  /**
   * Initializes the controller class.
   */
  @FXML
  private void initialize() {
    // If MacUtils.getNetworks throws, the error is logged and shown, and the combo gets no items
    // and no selection.
    netCardCb.setVisibleRowCount(5);
    ObservableList<String> netList = FXCollections.observableArrayList();
    try {
      netList.addAll(MacUtils.getNetworks());
      this.netCardCb.setItems(netList);
      this.netCardCb.getSelectionModel().select(0);
    }
    catch (Exception e) {
      logger.error(e.getMessage(), e);
      AlertUtils.displayError(e.getMessage());
    }
    // The default is set before the listener below is registered, so the tag is hidden by hand
    // here.
    this.serverNumTf.setText("1");
    InterfaceUtils.showOrHide(serverNumTag, false);
    // Each required field repeats this rule: empty text shows its tag and any other text hides it.
    // noteTf has no listener because an empty note is replaced with a default in onGenerate.
    this.serverNumTf.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue,
          String newValue) {
        if (StringUtils.isEmpty(newValue)) {
          InterfaceUtils.showOrHide(serverNumTag, true);
        }
        else {
          InterfaceUtils.showOrHide(serverNumTag, false);
        }
      }
    });

    this.typeCb.setVisibleRowCount(5);
    // The listener is added before the items and select(0), so the startup selection fires it and
    // fills endDateTf with a default. Swapping the order would leave the end date empty on open.
    this.typeCb.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue,
          String newValue) {
        if (newValue != null) {
          String type = AuthorizeInfoController.this.typeCb.getValue();
          // The default comes from DateUtils with one offset pair, and "正式" replaces it with
          // another. onGenerate still checks whatever the user finally types.
          String endDate = DateUtils.getDateStringOffset(5, 15, DATEFORMAT);
          if (StringUtils.equals("正式", type)) {
            endDate = DateUtils.getDateStringOffset(1, 1, DATEFORMAT);
          }
          AuthorizeInfoController.this.endDateTf.setText(endDate);
          InterfaceUtils.showOrHide(endDateTag, false);
        }
      }
    });
    ObservableList<String> typeList = FXCollections.observableArrayList();
    typeList.add("测试");
    typeList.add("正式");
    this.typeCb.setItems(typeList);
    this.typeCb.getSelectionModel().select(0);
    this.userTf.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue,
          String newValue) {
        if (StringUtils.isEmpty(newValue)) {
          InterfaceUtils.showOrHide(userTag, true);
        }
        else {
          InterfaceUtils.showOrHide(userTag, false);
        }
      }
    });
    this.endDateTf.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue,
          String newValue) {
        if (StringUtils.isEmpty(newValue)) {
          InterfaceUtils.showOrHide(endDateTag, true);
        }
        else {
          InterfaceUtils.showOrHide(endDateTag, false);
        }
      }
    });
    this.phoneTf.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue,
          String newValue) {
        if (StringUtils.isEmpty(newValue)) {
          InterfaceUtils.showOrHide(phoneTag, true);
        }
        else {
          InterfaceUtils.showOrHide(phoneTag, false);
        }
      }
    });
    this.emailTf.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue,
          String newValue) {
        if (StringUtils.isEmpty(newValue)) {
          InterfaceUtils.showOrHide(emailTag, true);
        }
        else {
          InterfaceUtils.showOrHide(emailTag, false);
        }
      }
    });
  }

  @FXML
  private void onClose() {
    // Closes whichever stage holds root. onGenerate calls this before its directory dialog, so the
    // form is gone even if that dialog is cancelled.
    Stage stage = (Stage) this.root.getScene().getWindow();
    stage.close();
  }

  @FXML
  private void onGenerate() {
    // Each check shows an error, focuses the field and returns, so only the first failing field is
    // reported.
    String netCard = this.netCardCb.getValue();
    if (StringUtils.isEmpty(netCard)) {
      AlertUtils.displayError("未选择网卡信息，请选择之后重新执行！");
      InterfaceUtils.setFocused(this.netCardCb);
      return;
    }
    String serverNum = this.serverNumTf.getText();
    if (StringUtils.isEmpty(serverNum)) {
      AlertUtils.displayError("未填写体检服务器数量，请填写之后重新执行！");
      InterfaceUtils.setFocused(this.serverNumTf);
      return;
    }
    try {
      // The parse only validates the text and its result is discarded. For example, "12" passes
      // while "12a" or "1.5" fails, and the text itself goes into the map.
      Integer.valueOf(serverNum);
    }
    catch (Exception e) {
      logger.error(e.getMessage(), e);
      AlertUtils.displayError("体检服务器数量不是有效的数字，请填写有效数字之后重新执行！");
      InterfaceUtils.setFocused(this.serverNumTf);
      return;
    }
    String type = this.typeCb.getValue();
    if (StringUtils.isEmpty(type)) {
      AlertUtils.displayError("未选择申请用途，请选择之后重新执行！");
      InterfaceUtils.setFocused(this.typeCb);
      return;
    }
    String user = this.userTf.getText();
    if (StringUtils.isEmpty(user)) {
      AlertUtils.displayError("未填写接口人，请填写之后重新执行！");
      InterfaceUtils.setFocused(this.userTf);
      return;
    }
    String endDate = this.endDateTf.getText();
    if (StringUtils.isEmpty(endDate)) {
      AlertUtils.displayError("未填写截止日期，请填写之后重新执行！");
      InterfaceUtils.setFocused(this.endDateTf);
      return;
    }
    int days = 0;
    // Today is formatted with the same pattern so that getDateSpace compares two strings of one
    // shape.
    String startDate = DateUtils.getDateString(DATEFORMAT, new Date());
    try {
      SimpleDateFormat format = new SimpleDateFormat(DATEFORMAT);
      // parse only checks the text; a ParseException, or any failure in getDateSpace, lands in the
      // date-format error below.
      format.parse(endDate);
      days = DateUtils.getDateSpace(startDate, endDate, DATEFORMAT);
    }
    catch (Exception e) {
      logger.error(e.getMessage(), e);
      AlertUtils.displayError("日期格式不正确！例：2017-01-01，请填写有效日期之后重新执行！");
      InterfaceUtils.setFocused(this.endDateTf);
      return;
    }
    // A span below 1 is rejected before the per-type upper limits are checked.
    if (days < 1) {
      AlertUtils.displayError("截止日期必须在当前日期之后，请填写有效日期之后重新执行！");
      InterfaceUtils.setFocused(this.endDateTf);
      return;
    }

    // For "正式", the limit is the span to the date built by the same offset call as the default, so
    // that default always fits. Any other type allows at most 15 days, so a span of 16 fails.
    if (StringUtils.equals("正式", type)) {
      String netYear = DateUtils.getDateStringOffset(1, 1, DATEFORMAT);
      int daysYear = DateUtils.getDateSpace(startDate, netYear, DATEFORMAT);
      if (days > daysYear) {
        AlertUtils.displayError("正式截止日期必须在1年以内，请填写有效日期之后重新执行！");
        InterfaceUtils.setFocused(this.endDateTf);
        return;
      }
    }
    else {
      if (days > 15) {
        AlertUtils.displayError("测试截止日期必须在15天以内，请填写有效日期之后重新执行！");
        InterfaceUtils.setFocused(this.endDateTf);
        return;
      }
    }

    String phone = this.phoneTf.getText();
    if (StringUtils.isEmpty(phone)) {
      AlertUtils.displayError("未填写联系电话，请填写之后重新执行！");
      InterfaceUtils.setFocused(this.phoneTf);
      return;
    }
    try {
      // Only text that Long accepts passes, such as "13800000000". Spaces, dashes or a leading "+"
      // fail.
      Long.valueOf(phone);
    }
    catch (Exception e) {
      logger.error(e.getMessage(), e);
      AlertUtils.displayError("联系电话不合法，请填写正确的联系电话之后重新执行！");
      InterfaceUtils.setFocused(this.phoneTf);
      return;
    }
    String email = this.emailTf.getText();
    if (StringUtils.isEmpty(email)) {
      AlertUtils.displayError("未填写申请人邮箱，请填写之后重新执行！");
      InterfaceUtils.setFocused(this.emailTf);
      return;
    }
    if (!StringUtils.isEmail(email)) {
      AlertUtils.displayError("申请人邮箱不合法，请填写正确的申请人邮箱之后重新执行！");
      InterfaceUtils.setFocused(this.emailTf);
      return;
    }
    String note = this.noteTf.getText();
    // Keys are fixed strings that writeRequestFile receives as given. cp, cc and cn always hold
    // "无", and p is always "cloudInspect".
    Map<String, String> plcMap = new HashMap<String, String>();
    plcMap.put("cp", "无");
    plcMap.put("cc", "无");
    plcMap.put("cn", "无");
    plcMap.put("offlineNum", serverNum);
    // The usage choice becomes a flag: "正式" gives "1" and anything else gives "0".
    if (StringUtils.equals("正式", type)) {
      plcMap.put("usePlace", "1");
    }
    else {
      plcMap.put("usePlace", "0");
    }
    plcMap.put("endtime", endDate);
    plcMap.put("userName", user);
    plcMap.put("phoneNum", phone);
    plcMap.put("umail", email);
    // An empty note is stored as "未填写" so remark is never empty.
    if (StringUtils.isEmpty(note)) {
      plcMap.put("remark", "未填写");
    }
    else {
      plcMap.put("remark", note);
    }
    plcMap.put("net", netCard);

    plcMap.put("p", "cloudInspect");

    onClose();
    String dialogTitle = "请选择Licence请求文件的存放位置";
    // The dialog is owned by the main window reached through CloudInspect, because this form's
    // stage was just closed.
    DirectoryChooser dirChooser = new DirectoryChooser();
    dirChooser.setTitle(dialogTitle);
    File file = dirChooser.showDialog(CloudInspect.cloudInspectController.root.getScene()
        .getWindow());
    // A null file means the dialog was cancelled, and nothing is written.
    if (file != null) {
      String strFullName = file.getAbsolutePath();
      // A separator is added only when missing. A root path that already ends with one keeps it,
      // and "/home/x" becomes "/home/x/" before "valicence.req" is appended.
      if (!strFullName.endsWith(System.getProperty("file.separator"))) {
        strFullName += System.getProperty("file.separator");
      }
      strFullName += "valicence.req";
      file = new File(strFullName);
      boolean flag = true;
      if (file.exists()) {
        if (!AlertUtils.displayConfirmation("将要生成的文件（valicence.req）已经存在，是否覆盖？")) {
          flag = false;
        }
      }
      // When overwrite was declined, flag is false and the && skips writeRequestFile entirely.
      if (flag && LicenseFileHandler.writeRequestFile(strFullName, plcMap)) {
        AlertUtils.displayInformation("申请授权文件已经生成，文件路径：" + strFullName);
      }
      else {
        AlertUtils.displayError("申请授权文件生成失败，请联系管理员！");
      }
    }
  }
}
