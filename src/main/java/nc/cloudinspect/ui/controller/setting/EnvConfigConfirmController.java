/*
 * Shows a modal confirmation dialog before a patch install. It checks that every node of the
 * chosen server is ready and lets the user opt into installing without stopping. The target server
 * and patch come from static fields on PatchInstallController, which must be set before this view
 * loads. A background thread asks the server's agent for node and module details and saves them
 * through EnvConfigInfoService, then the two tables reload from that service on the JavaFX thread.
 * Confirming writes the results back into static fields of PatchInstallController,
 * PatchDetailController or PatchDetail3Controller, then opens the patch detail window.
 */
package nc.cloudinspect.ui.controller.setting;

import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.baseinfo.EnvConfigInfoService;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.EnvConfigModuleInfoVO;
import nc.cloudinspect.service.vo.EnvConfigServerInfoVO;
import nc.cloudinspect.service.vo.PatchVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.PatchDetail;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.patch.utils.PatchFileUtils;
import nc.cloudinspect.ui.patch.utils.PatchVOFromXml;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.EnvConfigModuleTableVO;
import nc.cloudinspect.ui.vo.EnvConfigServerTableVO;
import nc.cloudinspect.ui.vo.Patch;
import nc.cloudinspect.ui.vo.PatchInfoVO;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EnvConfigConfirmController {
    /**
     * Used only by onConfirm to log a failure to convert the patch record.
     */
    private Logger logger = LogManager.getLogger(getClass());

    @FXML
    private GridPane root;
    @FXML
    private Button closeBtn;
    @FXML
    private Label nameLb;
    @FXML
    private Label ipLb;
    @FXML
    private Label portLb;
    @FXML
    private ImageView nostopImg;
    @FXML
    private TabPane tabroot;
    @FXML
    private Tab serverTab;
    @FXML
    private TableView<EnvConfigServerTableVO> serverTv;
    @FXML
    private TableColumn<EnvConfigServerTableVO, String> envsipTc;
    @FXML
    private TableColumn<EnvConfigServerTableVO, String> envsportTc;
    @FXML
    private TableColumn<EnvConfigServerTableVO, String> envismainTc;
    @FXML
    private TableColumn<EnvConfigServerTableVO, String> envumpstatusTc;
    @FXML
    private TableColumn<EnvConfigServerTableVO, String> envneedupdateTc;
    @FXML
    private TableColumn<EnvConfigServerTableVO, String> envumpversionTc;
    @FXML
    private Tab moduleTab;
    @FXML
    private TableView<EnvConfigModuleTableVO> moduleTv;
    @FXML
    private TableColumn<EnvConfigModuleTableVO, String> envmcodeTc;
    @FXML
    private TableColumn<EnvConfigModuleTableVO, String> envmnameTc;
    @FXML
    private TableColumn<EnvConfigModuleTableVO, String> envmversionTc;
    @FXML
    private Button confirmPBtn;

    /**
     * Checkbox-like state toggled by clicking nostopImg; onConfirm asks for extra confirmation
     * when it is true and copies it into PatchInstallController.isNoStop.
     */
    private boolean nostop = false;

    @FXML
    public void onClose() {
        close();
        FileUtils.delete();
    }

    /**
     * Finds the stage through root's scene, so root must still be attached to a showing window
     * when this is called.
     */
    private void close() {
        Stage stage = (Stage) root.getScene().getWindow();
        stage.close();
    }

    @FXML
    private void initialize() {
        envsipTc.setCellValueFactory(new PropertyValueFactory<>(EnvConfigServerTableVO.ENVSIP));
        envsportTc.setCellValueFactory(new PropertyValueFactory<>(EnvConfigServerTableVO.ENVSPORT));
        envismainTc.setCellValueFactory(new PropertyValueFactory<>(EnvConfigServerTableVO.ISMAIN));
        // Shows the main-node flag as a styled label instead of plain text.
        envismainTc.setCellFactory(col -> {
            TableCell<EnvConfigServerTableVO, String> cell = new TableCell<EnvConfigServerTableVO, String>() {
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // Cells are reused across rows, so text and graphic are cleared on every
                    // update; otherwise a reused cell would keep the previous row's label.
                    setText(null);
                    setGraphic(null);
                    if (!empty) {
                        // Reads the whole row object by index rather than using item, because the
                        // display depends on other fields of the row.
                        EnvConfigServerTableVO vo = getTableView().getItems().get(getIndex());
                        String id = vo.getEnvsip();
                        // Rows whose IP is empty get no label at all.
                        if (!StringUtils.isEmpty(id)) {
                            Label lb;
                            // Only the exact value "Y" counts as main (是, yes); null or any other
                            // value shows 否 (no) with the low style.
                            if (StringUtils.equals("Y", vo.getIsmain())) {
                                lb = InterfaceUtils.getMiddleLabel();
                                lb.setText("是");
                            } else {
                                lb = InterfaceUtils.getLowLabel();
                                lb.setText("否");
                            }
                            setGraphic(lb);
                        }
                    }
                }
            };
            return cell;
        });
        envumpstatusTc.setCellValueFactory(new PropertyValueFactory<>(EnvConfigServerTableVO.UMPSTATUS));
        envumpstatusTc.setCellFactory(col -> {
            TableCell<EnvConfigServerTableVO, String> cell = new TableCell<EnvConfigServerTableVO, String>() {
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(null);
                    setGraphic(null);
                    if (!empty) {
                        EnvConfigServerTableVO vo = getTableView().getItems().get(getIndex());
                        String id = vo.getEnvsip();
                        if (!StringUtils.isEmpty(id)) {
                            Label lb;
                            // "Y" shows 已启动 (started) with the low style; anything else, including
                            // null, shows 未启动 (not started) with the high style, so a missing
                            // status is marked as a problem.
                            if (StringUtils.equals("Y", vo.getUmpstatus())) {
                                lb = InterfaceUtils.getLowLabel();
                                lb.setText("已启动");
                            } else {
                                lb = InterfaceUtils.getHighLabel();
                                lb.setText("未启动");
                            }
                            // Fixed size keeps both status labels the same width in the column.
                            lb.setPrefSize(60, 20);
                            setGraphic(lb);
                        }
                    }
                }
            };
            return cell;
        });
        envneedupdateTc.setCellValueFactory(new PropertyValueFactory<>(EnvConfigServerTableVO.NEEDUPDATE));
        envneedupdateTc.setCellFactory(col -> {
            TableCell<EnvConfigServerTableVO, String> cell = new TableCell<EnvConfigServerTableVO, String>() {
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(null);
                    setGraphic(null);
                    if (!empty) {
                        EnvConfigServerTableVO vo = getTableView().getItems().get(getIndex());
                        String id = vo.getEnvsip();
                        if (!StringUtils.isEmpty(id)) {
                            Label lb;
                            // Here the styles are reversed: a node that needs an update gets the
                            // high style, since onConfirm blocks installs on it.
                            if (StringUtils.equals("Y", vo.getNeedupdate())) {
                                lb = InterfaceUtils.getHighLabel();
                                lb.setText("是");
                            } else {
                                lb = InterfaceUtils.getLowLabel();
                                lb.setText("否");
                            }
                            setGraphic(lb);
                        }
                    }
                }
            };
            return cell;
        });
        envumpversionTc.setCellValueFactory(new PropertyValueFactory<>(EnvConfigServerTableVO.UMPVERSION));
        envumpversionTc.setCellFactory(col -> {
            TableCell<EnvConfigServerTableVO, String> cell = new TableCell<EnvConfigServerTableVO, String>() {
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(null);
                    setGraphic(null);
                    if (!empty) {
                        EnvConfigServerTableVO vo = getTableView().getItems().get(getIndex());
                        String id = vo.getEnvsip();
                        if (!StringUtils.isEmpty(id)) {
                            // Joins the two versions into one string; for example, umpversion
                            // "2.1" and jreversion "8" display as "2.1 Jre8". A null part appears
                            // as the text "null".
                            setText(vo.getUmpversion() + " Jre" + vo.getJreversion());
                        }
                    }
                }
            };
            return cell;
        });

        // Starts with a single blank row until refreshServerAndModule reloads the table;
        // onChangeServerTab pads an empty result the same way.
        ObservableList<EnvConfigServerTableVO> envsList = FXCollections.observableArrayList(new EnvConfigServerTableVO());
        serverTv.setItems(envsList);

        envmcodeTc.setCellValueFactory(new PropertyValueFactory<>(EnvConfigModuleTableVO.ENVMCODE));
        envmcodeTc.setCellFactory(col -> {
            return new TableCell<EnvConfigModuleTableVO, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(item);
                    // Called on every update, including empty cells, after the text is set.
                    InterfaceUtils.setTooltip(this);
                }
            };
        });
        envmnameTc.setCellValueFactory(new PropertyValueFactory<>(EnvConfigModuleTableVO.ENVMNAME));
        envmnameTc.setCellFactory(col -> {
            return new TableCell<EnvConfigModuleTableVO, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(item);
                    InterfaceUtils.setTooltip(this);
                }
            };
        });
        envmversionTc.setCellValueFactory(new PropertyValueFactory<>(EnvConfigModuleTableVO.ENVMVERSION));
        envmversionTc.setCellFactory(col -> {
            return new TableCell<EnvConfigModuleTableVO, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(item);
                    InterfaceUtils.setTooltip(this);
                }
            };
        });
        ObservableList<EnvConfigModuleTableVO> envmList = FXCollections.observableArrayList(new EnvConfigModuleTableVO());
        moduleTv.setItems(envmList);

        // Tab icons are loaded as resources relative to the CloudInspect class.
        serverTab.setGraphic(new ImageView(new Image(CloudInspect.class.getResourceAsStream("img/icon_server.png"))));
        moduleTab.setGraphic(new ImageView(new Image(CloudInspect.class.getResourceAsStream("img/icon_module.png"))));

        // Resets the no-stop choice and its unchecked image each time the dialog is built.
        nostop = false;
        String imgPath = "img/icon_ok_begin.png";
        nostopImg.setImage(new Image(CloudInspect.class.getResourceAsStream(imgPath)));

        // Throws a NullPointerException here if PatchInstallController.serverVO was not set before
        // this view was loaded.
        ServerVO currEcVO = PatchInstallController.serverVO;
        nameLb.setText(currEcVO.getServername());
        ipLb.setText(currEcVO.getServerip());
        portLb.setText(currEcVO.getAgentport());
        tabroot.setStyle("-fx-tab-min-height: 30.0; -fx-tab-max-height: 30.0; -fx-tab-max-width: 200.0; -fx-tab-min-width: 200.0;");

        // The agent calls are blocking network work, so they run on a plain thread to keep the
        // dialog responsive.
        new Thread(() -> {
            refreshServerAndModule(currEcVO);
        }).start();
    }

    /**
     * Chains the agent calls: isConnected returns the agent's public key in its object on status
     * 0, and that key is passed to getServerInfos and getModuleInfos. Each result is saved under
     * the server id before the next call. Any non-zero status silently skips the remaining steps,
     * and the tables still reload from whatever the service has stored.
     */
    private void refreshServerAndModule(ServerVO server) {
        // The waiting indicator is shown from this background thread and closed below once all the
        // agent steps are done.
        WaitingStage ws = InterfaceUtils.showNewWaiting("检测服务端信息……");

        String ip = server.getServerip();
        String port = server.getAgentport();
        String nchome = server.getNchome();
        AgentService ump = new AgentService(ip, port);
        EnvConfigInfoService service = new EnvConfigInfoService();

        // A status of 0 means success throughout this chain; the casts below depend on the object
        // type that each call returns on success.
        ReturnMsgVO rmv = ump.isConnected(nchome);
        if (rmv.getStatus() == 0) {
            String agentPubKey = (String) rmv.getObject();
            rmv = ump.getServerInfos(agentPubKey, nchome, server.getServerid(), server.getIscluster(), ip);
            if (rmv.getStatus() == 0) {
                List<EnvConfigServerInfoVO> serverList = (List<EnvConfigServerInfoVO>) rmv.getObject();
                service.saveEnvConfigServerVOs(server.getServerid().toString(), serverList);
                rmv = ump.getModuleInfos(agentPubKey, nchome);
                if (rmv.getStatus() == 0) {
                    List<EnvConfigModuleInfoVO> moduleList = (List<EnvConfigModuleInfoVO>) rmv.getObject();
                    service.saveEnvConfigModuleVOs(server.getServerid().toString(), moduleList);
                }
            }
        }

        InterfaceUtils.closeWaiting(ws);

        // Both reload methods change controls, so they are queued on the JavaFX thread. Each one
        // does nothing unless its own tab is selected, so only the visible tab refreshes here.
        Platform.runLater(() -> {
            onChangeServerTab();
            onChangeModuleTab();
        });
    }

    @FXML
    private void onCheckNoStop(MouseEvent event) {
        if (event.getClickCount() == 1) {
            nostop = !nostop;
            String imgPath = "img/icon_ok_begin.png";
            if (nostop) {
                imgPath = "img/icon_ok.png";
            }
            nostopImg.setImage(new Image(CloudInspect.class.getResourceAsStream(imgPath)));
        }
    }

    @FXML
    private void onChangeServerTab() {
        if (serverTab.isSelected()) {
            ServerVO currEcVO = PatchInstallController.serverVO;
            String envid = currEcVO.getServerid().toString();
            if (!StringUtils.isEmpty(envid)) {
                EnvConfigInfoService service = new EnvConfigInfoService();
                ReturnMsgVO rmv = service.getEnvConfigServerVOs(envid);
                // On a non-zero status the error is shown and the current rows are left in place.
                if (rmv.getStatus() != 0) {
                    AlertUtils.displayError(rmv.getMessage());
                    return;
                }
                List<EnvConfigServerInfoVO> voList = (List<EnvConfigServerInfoVO>) rmv.getObject();
                ObservableList<EnvConfigServerTableVO> envsList = FXCollections.observableArrayList();
                for (EnvConfigServerInfoVO vo : voList) {
                    EnvConfigServerTableVO tvo = new EnvConfigServerTableVO();
                    tvo.setEnvsip(vo.getEnvsip());
                    tvo.setEnvsport(vo.getEnvsport());
                    tvo.setIsmain(vo.getIsmain());
                    tvo.setUmpstatus(vo.getIsumpstarted());
                    tvo.setNeedupdate(vo.getNeedupdate());
                    tvo.setUmpversion(vo.getUmpversion());
                    tvo.setJreversion(vo.getJreversion());
                    envsList.add(tvo);
                }
                // An empty result becomes one blank row, matching the initial seed.
                if (envsList.size() < 1) {
                    envsList.add(new EnvConfigServerTableVO());
                }
                serverTv.setItems(envsList);
            }
        }
    }

    @FXML
    private void onChangeModuleTab() {
        if (moduleTab.isSelected()) {
            ServerVO currEcVO = PatchInstallController.serverVO;
            String envid = currEcVO.getServerid().toString();
            if (!StringUtils.isEmpty(envid)) {
                EnvConfigInfoService service = new EnvConfigInfoService();
                ReturnMsgVO rmv = service.getEnvConfigModuleVOs(envid, currEcVO, true);
                if (rmv.getStatus() != 0) {
                    AlertUtils.displayError(rmv.getMessage());
                    return;
                }
                List<EnvConfigModuleInfoVO> voList = (List<EnvConfigModuleInfoVO>) rmv.getObject();
                ObservableList<EnvConfigModuleTableVO> envsList = FXCollections.observableArrayList();
                for (EnvConfigModuleInfoVO vo : voList) {
                    EnvConfigModuleTableVO tvo = new EnvConfigModuleTableVO();
                    tvo.setEnvmcode(vo.getEnvmcode());
                    tvo.setEnvmname(vo.getEnvmname());
                    tvo.setEnvmversion(vo.getEnvmversion());
                    envsList.add(tvo);
                }
                if (envsList.size() < 1) {
                    envsList.add(new EnvConfigModuleTableVO());
                }
                moduleTv.setItems(envsList);
            }
        }
    }

    @FXML
    public void onConfirm() {
        ObservableList<EnvConfigServerTableVO> voList = serverTv.getItems();
        if (CollectionUtils.isNotEmpty(voList)) {
            // The first row that is not ready shows the error, closes the dialog and stops; an
            // empty item list skips the whole check.
            for (EnvConfigServerTableVO vo : voList) {
                // a node is fine only when its agent is started and needs no update
                if (StringUtils.equals("Y", vo.getUmpstatus()) && !StringUtils.equals("Y", vo.getNeedupdate())) {
                    continue;
                }
                AlertUtils.displayError("存在异常节点，请处理后再安装补丁！");
                close();
                return;
            }
        }
        // Declining the no-stop warning returns with the dialog still open, so the user can untick
        // the option or close.
        if (nostop) {
            boolean flag = AlertUtils.displayConfirmation("您选择了不停机安装补丁，此选项不推荐！确认要继续安装吗？");
            if (!flag) {
                return;
            }
        }

        // From here on the dialog is closed even if the patch conversion below fails.
        close();

        PatchInstallController.isNoStop = nostop;

        ServerVO currEcVO = PatchInstallController.serverVO;
        // Stores the chosen server on the shared install VO that the detail window reads.
        PatchInstallController.patchInstallVO.setInfo(currEcVO);

        // Three-patch mode passes the prepared PatchInfoVO straight through; the other mode
        // derives a PatchRecordVO from the Patch and builds the PatchVO from it when none exists.
        if (PatchInstallController.isThreePatch) {
            PatchInfoVO pivo = PatchInstallController.piVO;
            PatchDetail3Controller.pivo = pivo;
        } else {
            PatchVO pvo = PatchInstallController.pVO;
            Patch p = PatchInstallController.patch;
            try {
                PatchRecordVO prvo = PatchFileUtils.convert2PatchRecord(p);
                if (pvo == null) {
                    pvo = new PatchVO(prvo);
                }
                Object[] voSet = new Object[2];
                voSet = PatchVOFromXml.getInstance().fillPRVO(prvo);
                // The first element filled from the record becomes the shared PatchInfoVO,
                // replacing any earlier value.
                PatchInstallController.piVO = (PatchInfoVO) voSet[0];
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                AlertUtils.displayErrorBack(e.getMessage());
                return;
            }
            // The install flag is set before the PatchVO is handed to PatchDetailController.
            pvo.setInstallFlag(true);
            PatchDetailController.patchVO = pvo;
        }

        // Opens the detail window as a new application-modal stage on the JavaFX thread;
        // isThreePatch tells PatchDetail.start which mode to show.
        Platform.runLater(() -> {
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            PatchDetail.start(stage, PatchInstallController.isThreePatch);
        });
    }
}
