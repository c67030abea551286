/*
 * Runs a dialog that collects uploader contact details and a service number and password, then
 * uploads one inspection record's report. setInspectRecord must be called after the FXML fields
 * are injected: it fills the fields from the record, falling back to the current product info held
 * by CloudInspect.cloudInspectController. onConfirm checks the input on the FX thread, then a
 * background thread works through the service calls in order. Those calls are a connection check,
 * a service number check, saving the product info, an upload count check, a user confirmation,
 * building a zip in a temporary directory, the upload, and saving the record as uploaded. Any
 * failing step shows its message and stops the chain.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXButton;

import java.io.File;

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
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.skin.MyTextFieldSkin;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportUploadController {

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

    /**
     * Record being uploaded; it must be set before onConfirm runs, because the worker reads its id
     * and inspect time and writes the upload result back into it.
     */
    private InspectRecordVO inspectRecord;

    /**
     * One DSPService per dialog, used only from the worker thread started in onConfirm.
     */
    private DSPService dspService = new DSPService();

    public String getErrMsg() {
        return errMsg;
    }

    public InspectRecordVO getInspectRecord() {
        return inspectRecord;
    }

    /**
     * Each of the five values is taken from the record and, when empty there, from the current
     * product info. For example, a record with no linkman but a product with one shows the
     * product's linkman. Setting text here fires the listeners added in initialize, so a filled
     * field hides its tag label.
     */
    public void setInspectRecord(InspectRecordVO inspectRecord) {
        this.inspectRecord = inspectRecord;

        ProductInfoVO currProductInfo = CloudInspect.cloudInspectController.getCurrProductInfo();

        String id = this.inspectRecord.getServicenum();
        if (StringUtils.isEmpty(id)) {
            id = currProductInfo.getServicenum();
        }
        serverNum.setText(id);
        // The service number is shown read-only, so onConfirm always submits the value set here.
        serverNum.setEditable(false);

        String pwd = this.inspectRecord.getServicepwd();
        if (StringUtils.isEmpty(pwd)) {
            pwd = currProductInfo.getServicepwd();
        }
        // Stored passwords are encoded; if decoding throws, the error is only logged and the field
        // shows the value as stored.
        try {
            pwd = EncodeUtils.decode(pwd);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

        }
        serverPwd.setText(pwd);

        String name = this.inspectRecord.getLinkman();
        if (StringUtils.isEmpty(name)) {
            name = currProductInfo.getLinkman();
        }
        uploaderName.setText(name);


        String tel = this.inspectRecord.getLinkphone();
        if (StringUtils.isEmpty(tel)) {
            tel = currProductInfo.getLinkphone();
        }
        uploaderTel.setText(tel);

        String mail = this.inspectRecord.getLinkmail();
        if (StringUtils.isEmpty(mail)) {
            mail = currProductInfo.getLinkmail();
        }
        uploaderMail.setText(mail);
    }

    private Stage pStage;

    public Stage getpStage() {
        return pStage;
    }

    public void setpStage(Stage pStage) {
        this.pStage = pStage;
    }

    /**
     * Each of the five fields gets a listener that shows its tag label when the new text is null
     * or only whitespace and hides it otherwise. Tags change only on text changes, so their state
     * before the first change comes from the FXML.
     */
    @FXML
    private void initialize(){
        uploaderName.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                                String oldValue, String newValue) {
                if (newValue == null || "".equals(newValue.trim())) {
                    uploaderNameTag.setVisible(true);
                } else {
                    uploaderNameTag.setVisible(false);
                }
            }
        });
        uploaderMail.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                                String oldValue, String newValue) {
                if (newValue == null || "".equals(newValue.trim())) {
                    uploaderMailTag.setVisible(true);
                } else {
                    uploaderMailTag.setVisible(false);
                }
            }
        });
        uploaderTel.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                                String oldValue, String newValue) {
                if (newValue == null || "".equals(newValue.trim())) {
                    uploaderTelTag.setVisible(true);
                } else {
                    uploaderTelTag.setVisible(false);
                }
            }
        });
        serverNum.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                                String oldValue, String newValue) {
                if (newValue == null || "".equals(newValue.trim())) {
                    serverNumTag.setVisible(true);
                } else {
                    serverNumTag.setVisible(false);
                }
            }
        });
        serverPwd.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                                String oldValue, String newValue) {
                if (newValue == null || "".equals(newValue.trim())) {
                    serverPwdTag.setVisible(true);
                } else {
                    serverPwdTag.setVisible(false);
                }
            }
        });

        // Replaces the password field's skin with MyTextFieldSkin, passing '*'.
        TextFieldSkin textFieldSkin = new MyTextFieldSkin(serverPwd, '*');
        serverPwd.setSkin(textFieldSkin);
    }

    /**
     * Checks the fields in a fixed order: name, mail (empty, then format), phone (empty, then
     * format), service number, password. The first failure focuses that field, shows one warning
     * and returns, so the worker starts only when every check passes.
     */
    @FXML
    private void onConfirm(){

        String name = uploaderName.getText();
        if (StringUtils.isEmpty(name)) {
            InterfaceUtils.setFocused(uploaderName);
            AlertUtils.displayWarning("上传人姓名为空，请输入后重试！");
            return;
        }
        String mail = uploaderMail.getText();
        if (StringUtils.isEmpty(mail)) {
            InterfaceUtils.setFocused(uploaderMail);
            AlertUtils.displayWarning("上传人邮箱为空，请输入后重试！");
            return;
        } else if (!StringUtils.isEmail(mail)) {
            InterfaceUtils.setFocused(uploaderMail);
            AlertUtils.displayWarning("上传人邮箱不合法，请输入后重试！");
            return;
        }
        String tel = uploaderTel.getText();
        if (StringUtils.isEmpty(tel)) {
            InterfaceUtils.setFocused(uploaderTel);
            AlertUtils.displayWarning("上传人电话为空，请输入后重试！");
            return;
        } else if (!StringUtils.isPhone(tel)) {
            InterfaceUtils.setFocused(uploaderTel);
            AlertUtils.displayWarning("上传人电话不合法，请输入后重试！");
            return;
        }
        String id = serverNum.getText();
        if (StringUtils.isEmpty(id)) {
            InterfaceUtils.setFocused(serverNum);
            AlertUtils.displayWarning("服务识别码为空，请输入后重试！");
            return;
        }
        String pwd = serverPwd.getText();
        if (StringUtils.isEmpty(pwd)) {
            InterfaceUtils.setFocused(serverPwd);
            AlertUtils.displayWarning("服务密码为空，请输入后重试！");
            return;
        }

        // Read on the FX thread before the worker starts; the worker uses this window as the owner
        // of its waiting stage.
        Stage stage = (Stage) root.getScene().getWindow();

        // Every service call below returns a ReturnMsgVO where status 1 means failure. Each
        // failure closes the current waiting display with the service's message and ends the
        // thread.
        new Thread(() -> {
            WaitingStage ws = InterfaceUtils.showNewWaiting(stage, "服务识别码检查中……");

            ReturnMsgVO rmv = dspService.isInspectConnected();
            if (rmv.getStatus() == 1) {
                InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                return;
            }
            // The connection check's object is the cloud public key, passed to every later DSP
            // call.
            String cloudPubKey = (String) rmv.getObject();

            rmv = dspService.checkServiceNumDSP(cloudPubKey, id);
            if (rmv.getStatus() == 1) {
                InterfaceUtils.setFocused(serverNum);
                InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                return;
            }
            // Contact details and the encoded password are saved to the product before the upload
            // count is checked. They persist even if no uploads remain or the user declines, and
            // they become the fallback for the next setInspectRecord.
            ProductInfoVO currProductInfo = CloudInspect.cloudInspectController.getCurrProductInfo();
            currProductInfo.setServicepwd(EncodeUtils.encode(pwd));
            currProductInfo.setLinkman(name);
            currProductInfo.setLinkmail(mail);
            currProductInfo.setLinkphone(tel);

            ProductInfoService piservice = new ProductInfoService();
            rmv = piservice.updateProduct(currProductInfo);
            if (rmv.getStatus() == 1) {
                InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                return;
            }
            CloudInspect.cloudInspectController.setCurrProductInfo(currProductInfo);

            rmv = dspService.checkUploadNum(cloudPubKey, id);
            if (rmv.getStatus() == 1) {
                InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                return;
            }
            // From here on the dialog is closed, so later waiting displays are opened with no
            // owner stage.
            InterfaceUtils.closeWaiting(ws);

            Platform.runLater(() -> {
                onClose();
            });

            // The count check's object is the number of uploads left. At 0 the warning is shown on
            // the FX thread and nothing is uploaded; otherwise the user must confirm, and the
            // prompt includes the count, e.g. 3.
            int leftNum = (int)rmv.getObject();
            if (leftNum == 0) {
                Platform.runLater(() -> {
                    AlertUtils.displayWarning("体检数据上传恒远当前年度次数已用完！");
                });
                return;
            } else {
                boolean flag = AlertUtils.displayConfirmationBack("体检数据上传恒远当前年度剩余次数为："
                        + leftNum + "，是否执行上传？");
                if (! flag) {
                    return;
                }
            }
            // Builds the file name. A product name of "~" counts as blank, the prefix is the name
            // plus the product's toString with all spaces removed, and the inspect time's spaces
            // and colons become "_" and "-", e.g. "X 12:30:05" gives "X_12-30-05". The name is
            // then prefix, a fixed label, the service number and that time.
            String currProductVersion = currProductInfo.getProductname();
            if(StringUtils.equals("~",currProductVersion)) currProductVersion = "";
            String prefix = StringUtils.replace(currProductVersion + currProductInfo.toString(), " ", "");
            long l = inspectRecord.getRecordid();
            String inspectTime = inspectRecord.getInspecttime();
            inspectTime = inspectTime.replaceAll(" ", "_");
            inspectTime = inspectTime.replaceAll(":", "-");

            String filePath = FileUtils.getReportBaseDir() + File.separator + "uploadtemp";
            String fileName = prefix + "_系统体检数据_" + id + "_" + inspectTime;

            // A failure to rebuild the temporary directory is only logged; report generation still
            // runs and reports its own error.
            try {
                FileUtils.rebuildDir(filePath);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            InspectRecordService recordservice = new InspectRecordService();
            InterfaceUtils.showWaiting("体检数据文件生成中……");

            rmv = recordservice.createAndDownloadReport(l, filePath, fileName);
            if (rmv.getStatus() == 1) {
                InterfaceUtils.closeWaitingErr(rmv.getMessage());
                return;
            }
            InterfaceUtils.closeWaiting();
            InterfaceUtils.showWaiting("体检数据上传恒远中……");

            // The upload expects the report service to have written fileName.zip inside the
            // temporary directory.
            String zippath = filePath + File.separator + fileName + ".zip";
            rmv = dspService.uploadReport(cloudPubKey, l, name, mail, tel, id, inspectTime, zippath);
            // The temporary directory is deleted whatever the upload result, before that result is
            // checked.
            try {
                FileUtils.deleteFile(new File(filePath));
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            if (rmv.getStatus() == 1) {
                InterfaceUtils.closeWaitingErr(rmv.getMessage());
                return;
            }
            // Only after a successful upload is the record marked: service number, encoded
            // password, the id returned by the upload, uploaded flag "Y" and contact details, then
            // it is saved.
            inspectRecord.setServicenum(id);
            inspectRecord.setServicepwd(EncodeUtils.encode(pwd));
            inspectRecord.setDspid((String) rmv.getObject());
            inspectRecord.setIsuploaded("Y");
            inspectRecord.setLinkman(name);
            inspectRecord.setLinkphone(tel);
            inspectRecord.setLinkmail(mail);

            rmv = recordservice.saveInspectRecord(inspectRecord);
            if (rmv.getStatus() == 1) {
                InterfaceUtils.closeWaitingErr(rmv.getMessage());
                return;
            }
            InterfaceUtils.closeWaiting("贵单位的体检数据已上传至恒远，待恒远专家提供分析和优化建议之后，您可以在【体检历史数据】中下载体检报告。");

            // Refreshes the history view only after the record save succeeds.
            CloudInspect.cloudInspectController.historyInspectRefresh();
        }).start();
    }

    /**
     * Closes the window that holds root; the worker also calls this through Platform.runLater once
     * the upload count check passes.
     */
    @FXML
    private void onClose(){
        Stage stage = (Stage)root.getScene().getWindow();
        stage.close();
    }
}
