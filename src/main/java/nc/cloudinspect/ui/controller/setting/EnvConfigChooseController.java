/*
 * Lets the user pick the main application server on which a patch will be installed. initialize
 * loads the app servers flagged as main nodes into the combo box and keeps the choose button
 * disabled until a server is selected. onChoose asks for confirmation when the server is a
 * production server, then passes the server and the production flag to PatchInstallController's
 * static fields and closes the dialog. On a background thread it checks the agent environment and
 * asks the agent whether the patch in pk_patch is already installed, and it opens the
 * EnvConfigConfirm stage only when the patch is not installed.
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
import javafx.stage.Modality;
import javafx.stage.Stage;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.enter.setting.EnvConfigConfirm;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.utils.MessageUtils;
import nc.cloudinspect.ui.utils.ServerCheckUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EnvConfigChooseController {

    private Logger logger = LogManager.getLogger(this.getClass());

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

    /**
     * Reset in initialize and set only by the selection listener, so onChoose sees null until a
     * server has been chosen.
     */
    private ServerVO envVO;

    /**
     * Patch key set by the caller before this dialog opens and cleared by close(), which is why
     * onChoose copies it first.
     */
    public static String pk_patch;

    public EnvConfigChooseController() {
    }

    /**
     * When the user closes the dialog, FileUtils.delete() also runs; a successful choice calls
     * close() alone.
     */
    @FXML
    public void onClose() {
        close();
        FileUtils.delete();
    }

    private void close() {
        pk_patch=null;
        Stage stage = (Stage) root.getScene().getWindow();
        stage.close();
    }

    @FXML
    private void initialize() {
        InterfaceUtils.disableItems(new Node[]{chooseBtn}, true);
        envVO=null;
        List<ServerVO> voList = new ArrayList<>();
        ServerService service = new ServerService();
        // Matches servers whose type equals the APPSERVER description and whose main-server flag
        // is 'Y'.
        String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and " + ServerVO.ISMAINSERVER + "='Y'";
        ReturnMsgVO rmv = service.getServerListByCondition(where);
        // Status 1 means failure; voList then stays as the empty list, so the combo box has no
        // items and the choose button stays disabled.
        if (rmv.getStatus() == 1) {
            AlertUtils.displayError(rmv.getMessage());
        } else {
            voList = (List<ServerVO>) rmv.getObject();
            if (voList == null || voList.size() < 1) {
                AlertUtils.displayError("没有配置应用服务器主节点，请配置后重试！");
            }
        }
        ObservableList<ServerVO> objList = FXCollections.observableArrayList();
        objList.addAll(voList);
        InterfaceUtils.setItems(envCb, objList);

        envCb.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ServerVO>() {
            @Override
            public void changed(ObservableValue<? extends ServerVO> observable, ServerVO oldValue, ServerVO newValue) {
                // Once the button is enabled, this listener never disables it again; a null
                // selection is only logged.
                ServerVO vo = envCb.getValue();
                if (vo != null) {
                    InterfaceUtils.disableItems(new Node[]{chooseBtn}, false);
                    envVO = vo;
                } else {
                    logger.error("未选中应用服务器！");
                }
            }
        });
        InterfaceUtils.setFocused(chooseBtn);
    }

    @FXML
    private void onChoose() {
        // Disabled at once to stop repeated clicks; it is enabled again if the user declines the
        // production confirmation.
        InterfaceUtils.disableItems(new Node[]{chooseBtn}, true);
        if (envVO == null) {
            AlertUtils.displayError("未正确选择应用服务器！");
            return;
        }
        String serverClassify = envVO.getServerclassify();
        boolean isProdEnv = StringUtils.equals(ServerClassify.PRODUCTSERVER.getDesc(), serverClassify);
        if (isProdEnv) {
            boolean flag = AlertUtils.displayConfirmation("所选应用服务器为【正式服务器】，请确认应用服务器信息是否正确。确认要继续安装吗？");
            if (!flag) {
                InterfaceUtils.disableItems(new Node[]{chooseBtn}, false);
                return;
            }
        }
        PatchInstallController.patchInstallVO.setProdEnv(isProdEnv);

        InterfaceUtils.disableItems(new Node[]{chooseBtn}, false);
        // pk_patch is copied before close() sets it to null, so the worker thread still has the
        // key.
        String patchPK=pk_patch;
        close();
        PatchInstallController.serverVO = envVO;
        // These values are read on the FX thread before the worker starts.
        String ip=envVO.getServerip();
        String port=envVO.getAgentport();
        String nchome=envVO.getNchome();
        new Thread(() -> {
            WaitingStage ws = InterfaceUtils.showNewWaiting("补丁是否已安装检测中……");
            String agentPubKey = ServerCheckUtils.checkEnv(ws, envVO);
            // An empty agent public key ends the worker here without any further step.
            if (StringUtils.isEmpty(agentPubKey)) {
                return;
            }
            AgentService service=new AgentService(ip,port);
            ReturnMsgVO rmv=service.getPatchRecordByPK(agentPubKey,nchome,envVO.getServicenum(),patchPK);
            String msg="补丁是否已安装检测异常："+rmv.getMessage();
            // On status 1 the waiting stage is closed with the error text built above; otherwise
            // that text goes unused.
            if(rmv.getStatus()==1){
                InterfaceUtils.closeWaitingErr(ws,msg);
                return;
            }
            InterfaceUtils.closeWaiting(ws);
            PatchRecordVO prvo=(PatchRecordVO)rmv.getObject();
            // Patch status 1 counts as already installed: a warning naming the server and product
            // directory is shown, and the confirm stage does not open.
            if(prvo!=null&&prvo.getPatchstatus()==1){
                Platform.runLater(()->{
                    AlertUtils.displayWarning(MessageUtils.getPatchInstalledTip(envVO.toString()+"-产品目录("+nchome+")",prvo.getPatchcode()));
                });
                return;
            }
            // The stage is created inside runLater because this code runs on the worker thread.
            Platform.runLater(() -> {
                Stage stage = new Stage();
                stage.initModality(Modality.APPLICATION_MODAL);
                EnvConfigConfirm.start(stage);
            });
        }).start();
    }


}
