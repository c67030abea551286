/*
 * Shows a dialog that collects the uploader's name, mail and phone together with the service
 * number and password, checks them against the cloud service and saves them on the current product
 * info. initialize registers listeners that show a warning tag beside any field whose trimmed text
 * is empty. It then prefills the fields from static values, falling back to the current product
 * info for any value that is empty. onConfirm validates the fields on the FX thread and then, on a
 * worker thread, checks the connection, checks the service number, stores the encoded password and
 * contact details, and closes the dialog. The static values persist across openings of the dialog.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXButton;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.skin.MyTextFieldSkin;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UploaderInfoController {

  private Logger logger = LogManager.getLogger(getClass());

  @FXML
  public GridPane root;

  @FXML
  public GridPane title;

  @FXML
  public Button closebtn;

  @FXML
  public Label uploaderNameTag;

  @FXML
  public TextField uploaderName;

  @FXML
  public Label uploaderMailTag;

  @FXML
  public TextField uploaderMail;

  @FXML
  public Label uploaderTelTag;

  @FXML
  public TextField uploaderTel;

  @FXML
  public Label serverNumTag;

  @FXML
  public TextField serverNum;

  @FXML
  public Label serverPwdTag;

  @FXML
  public PasswordField serverPwd;

  @FXML
  public JFXButton cancelBtn;

  @FXML
  public JFXButton confirmBtn;

  private String errMsg = null;

  private DSPService dspService = new DSPService();

  /**
   * Shared by every instance; initialize fills each one from product info only while it is empty,
   * so once set it takes precedence over the stored product info.
   */
  public static String inspectRecordLinkmail = null;
  public static String inspectRecordLinkman = null;
  public static String inspectRecordLinkphone = null;
  public static String inspectRecordServicenum = null;
  public static String inspectRecordServicepwd = null;

  public String getErrMsg() {
    return this.errMsg;
  }

  @FXML
  private void initialize() {
    // 监听名字
    uploaderName.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        if (newValue == null || "".equals(newValue.trim())) {// 内容为空
          uploaderNameTag.setVisible(true);
        }
        else {
          uploaderNameTag.setVisible(false);
        }
      }
    });
    // 监听邮箱
    uploaderMail.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        if (newValue == null || "".equals(newValue.trim())) {// 内容为空
          uploaderMailTag.setVisible(true);
        }
        else {
          uploaderMailTag.setVisible(false);
        }
      }
    });
    // 监听电话
    uploaderTel.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        if (newValue == null || "".equals(newValue.trim())) {// 内容为空
          uploaderTelTag.setVisible(true);
        }
        else {
          uploaderTelTag.setVisible(false);
        }
      }
    });
    // 监听服务识别码
    serverNum.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        if (newValue == null || "".equals(newValue.trim())) {// 内容为空
          serverNumTag.setVisible(true);
        }
        else {
          serverNumTag.setVisible(false);
        }
      }
    });
    // 监听服务密码
    serverPwd.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        if (newValue == null || "".equals(newValue.trim())) {// 内容为空
          serverPwdTag.setVisible(true);
        }
        else {
          serverPwdTag.setVisible(false);
        }
      }
    });

    // 为服务密码框设置自定义皮肤，掩码字符为'*'
    TextFieldSkin textFieldSkin = new MyTextFieldSkin(serverPwd, '*');
    // Replaces the default skin so the password field masks each character with '*'.
    serverPwd.setSkin(textFieldSkin);

    // 初始化服务识别码和服务密码，未设置时取当前产品信息
    ProductInfoVO currProductInfo = CloudInspect.cloudInspectController.getCurrProductInfo();
    if (StringUtils.isEmpty(inspectRecordServicenum)) {
      inspectRecordServicenum = currProductInfo.getServicenum();
    }
    // The listeners are registered first, so this setText and the later ones update each tag's
    // visibility to match the prefilled value.
    serverNum.setText(inspectRecordServicenum);// 服务识别码
    // Read-only, so the service number always comes from the static value or product info;
    // onConfirm still rejects it if it is empty.
    serverNum.setEditable(false);// 不可编辑

    if (StringUtils.isEmpty(inspectRecordServicepwd)) {
      inspectRecordServicepwd = currProductInfo.getServicepwd();
    }
    // The stored password is encoded; if decoding throws, the error is logged and pwd stays null,
    // so no decoded password is shown.
    String pwd = null;
    try {
      pwd = EncodeUtils.decode(inspectRecordServicepwd);// 解密
    }
    catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
    serverPwd.setText(pwd);// 服务密码
    // 联系人
    if (StringUtils.isEmpty(inspectRecordLinkman)) {
      inspectRecordLinkman = currProductInfo.getLinkman();
    }
    uploaderName.setText(inspectRecordLinkman);
    // 联系人电话
    if (StringUtils.isEmpty(inspectRecordLinkphone)) {
      inspectRecordLinkphone = currProductInfo.getLinkphone();
    }
    uploaderTel.setText(inspectRecordLinkphone);
    // 联系人邮箱
    if (StringUtils.isEmpty(inspectRecordLinkmail)) {
      inspectRecordLinkmail = currProductInfo.getLinkmail();
    }
    uploaderMail.setText(inspectRecordLinkmail);
  }

  @FXML
  private void onConfirm() {
    // 获得上传人的名字、邮箱、电话，服务识别码和密码
    // 名字
    String name = uploaderName.getText();
    // Checks run in a fixed order: name; mail (empty, then format); phone (empty, then format);
    // service number; password. The first failure focuses that field, shows a warning and returns
    // before any network work starts.
    if (StringUtils.isEmpty(name)) {
      InterfaceUtils.setFocused(uploaderName);
      AlertUtils.displayWarning("上传人姓名为空，请输入后重试！");
      return;
    }

    // 邮箱
    String mail = uploaderMail.getText();
    if (StringUtils.isEmpty(mail)) {
      InterfaceUtils.setFocused(uploaderMail);
      AlertUtils.displayWarning("上传人邮箱为空，请输入后重试！");
      return;
    }
    else if (!StringUtils.isEmail(mail)) {
      InterfaceUtils.setFocused(uploaderMail);
      AlertUtils.displayWarning("上传人邮箱不合法，请输入后重试！");
      return;
    }

    // 电话
    String tel = uploaderTel.getText();
    if (StringUtils.isEmpty(tel)) {
      InterfaceUtils.setFocused(uploaderTel);
      AlertUtils.displayWarning("上传人电话为空，请输入后重试！");
      return;
    }
    else if (!StringUtils.isPhone(tel)) {
      InterfaceUtils.setFocused(uploaderTel);
      AlertUtils.displayWarning("上传人电话不合法，请输入后重试！");
      return;
    }

    // 服务识别码
    String id = serverNum.getText();
    if (StringUtils.isEmpty(id)) {
      InterfaceUtils.setFocused(serverNum);
      AlertUtils.displayWarning("服务识别码为空，请输入后重试！");
      return;
    }

    // 服务密码
    String pwd = serverPwd.getText();
    if (StringUtils.isEmpty(pwd)) {
      InterfaceUtils.setFocused(serverPwd);
      AlertUtils.displayWarning("服务密码为空，请输入后重试！");
      return;
    }

    // The stage is captured here on the FX thread before the worker starts, so the waiting dialog
    // can be attached to it.
    Stage stage = (Stage) root.getScene().getWindow();
    new Thread(() -> {
      WaitingStage ws = InterfaceUtils.showNewWaiting(stage, "服务识别码检查中……");
      // 验证服务识别码是否可用
      ReturnMsgVO rmv = dspService.isInspectConnected();
      if (rmv.getStatus() == 1) {
        InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
        return;
      }
      String cloudPubKey = (String) rmv.getObject();

      // The service number is verified with that key. On failure the number field is focused and
      // the dialog stays open.
      rmv = dspService.checkServiceNumDSP(cloudPubKey, id);
      if (rmv.getStatus() == 1) {
        // 错误
        InterfaceUtils.setFocused(serverNum);
        InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
        return;
      }

      // 将服务密码以及上传人信息更新到数据库中
      ProductInfoVO currProductInfo = CloudInspect.cloudInspectController.getCurrProductInfo();
      // The password is stored encoded, the same form that initialize decodes on the next opening.
      currProductInfo.setServicepwd(EncodeUtils.encode(pwd));
      currProductInfo.setLinkman(name);
      currProductInfo.setLinkmail(mail);
      currProductInfo.setLinkphone(tel);

      ProductInfoService piservice = new ProductInfoService();
      rmv = piservice.updateProduct(currProductInfo);
      if (rmv.getStatus() == 1) {
        InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
      }
      else {
        // The controller's current product is replaced only after the database update succeeds.
        CloudInspect.cloudInspectController.setCurrProductInfo(currProductInfo);
        InterfaceUtils.closeWaiting(ws);
      }

      // Reached only after the update attempt, whether it succeeded or not. The earlier connection
      // and service-number failures return before this point and leave the dialog open.
      Platform.runLater(() -> {
        onClose();
      });
    }).start();
  }

  @FXML
  private void onClose() {
    Stage stage = (Stage) root.getScene().getWindow();
    stage.close();
  }
}
