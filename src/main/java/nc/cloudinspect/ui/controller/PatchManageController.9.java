package nc.cloudinspect.ui.controller;

import com.alibaba.fastjson.JSONObject;
import com.jfoenix.controls.JFXButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.task.NCCodeConsistentDetectTask;
import nc.cloudinspect.service.task.NCModulesConsistentDetectTask;
import nc.cloudinspect.service.utils.CacheUtils;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.ExcelUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.setting.EnvCheckResultController;
import nc.cloudinspect.ui.enter.setting.EnvCheckResult;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.patch.utils.CompareResult;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.utils.ServerCheckUtils;
import nc.cloudinspect.ui.vo.DetectResultVO;
import nc.cloudinspect.ui.vo.EnvCheckResultsTableVO;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.ehcache.Cache;

/**
 * Controller for comparing a test environment against production: it runs the checks, caches the
 * results per service number and shows them in two tables of the same layout.
 */
public class PatchManageController {

    private Logger logger = LogManager.getLogger(this.getClass());


    @FXML
    private TableView<EnvCheckResultsTableVO> data1Tv;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> snum1Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> ip1Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> oip1Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> fname1Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> cstatus1Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> compare1Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> fpath1Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> ofpath1Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> fsize1Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> ofsize1Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> flmtime1Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> oflmtime1Tc;



    @FXML
    private JFXButton checkTestEnvBtn;



    @FXML
    private TableView<EnvCheckResultsTableVO> data2Tv;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> snum2Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> ip2Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> oip2Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> fname2Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> cstatus2Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> compare2Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> fpath2Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> ofpath2Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> fsize2Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> ofsize2Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> flmtime2Tc;

    @FXML
    private TableColumn<EnvCheckResultsTableVO, String> oflmtime2Tc;

    private String hasTestCheckedKey = "TestChecked";
    private String testCheckedDataKey = "TestCheckedData";
    private String testCheckedResultKey = "TestCheckedResult";
    private boolean hasTestChecked = false;


    /**
     * Compares the given test main server and its child nodes against the production main node.
     * The button stays disabled while the check runs; each early exit re-enables it.
     */
    public void checkTestEnv(ServerVO testServer) {
        final Node[] nodeArr = {checkTestEnvBtn};
        InterfaceUtils.disableItems(nodeArr, true);
        ServerService serverService = new ServerService();
        // Finds the production application main node; if several match, only the first one is
        // used.
        String where0 = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and " + ServerVO.SERVERCLASSIFY + "='" + ServerClassify.PRODUCTSERVER.getDesc() + "' and " + ServerVO.ISMAINSERVER + "='Y'";
        ReturnMsgVO rmv0 = serverService.getServerListByCondition(where0);
        // A status of 1 means the lookup failed, so the button disabled above is re-enabled before
        // returning.
        if (rmv0.getStatus() == 1) {
            AlertUtils.displayError(rmv0.getMessage());
            InterfaceUtils.disableItems(nodeArr, false);
            return;
        }
        List<ServerVO> servers = (List<ServerVO>) rmv0.getObject();
        if (CollectionUtils.isEmpty(servers)) {
            AlertUtils.displayError("未获取到正式服务器主节点信息，请先到【基本设置-体检服务器设置】下配置正式服务器！");
            InterfaceUtils.disableItems(nodeArr, false);
            return;
        }
        final ServerVO server = servers.get(0);
        // The environment checks and detect tasks run on a worker thread so the UI does not
        // freeze; dialogs and button state from here go through Platform.runLater.
        new Thread(() -> {
            // This returns the production agent's public key, which is needed later for
            // getCheckPaths; an empty value means the environment check failed.
            String agentPubKeyProd = ServerCheckUtils.checkEnv(null, server);
            if (StringUtils.isEmpty(agentPubKeyProd)) {
                InterfaceUtils.disableItems(nodeArr, false);
                return;
            }
            String ip = server.getServerip();
            String port = server.getAgentport();
            String nchome = server.getNchome();
            AgentService agentService = new AgentService(ip, port);
            ProductInfoVO currPiVO = CloudInspect.cloudInspectController.getCurrProductInfo();
            // Results are cached per service number, so switching products does not show another
            // product's results.
            String cachename = currPiVO.getServicenum() + "-Test-CHECK";
            Cache<String, String> cache = (Cache<String, String>) CacheUtils.getMemCache(cachename, String.class, String.class);

            Long serverid = testServer.getServerid();
            // Matches the test cluster: child nodes whose main server is testServer, plus
            // testServer itself as the main node.
            String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and " + ServerVO.SERVERCLASSIFY + "='" + ServerClassify.TESTSERVER.getDesc() + "' and (("
                    + ServerVO.MAINSERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='N') or (" + ServerVO.SERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='Y'))";
            ReturnMsgVO rmv = serverService.getServerListByCondition(where);
            if (rmv.getStatus() == 1) {
                String msg = rmv.getMessage();
                Platform.runLater(() -> {
                    AlertUtils.displayError(msg);
                    InterfaceUtils.disableItems(nodeArr, false);
                });
                return;
            }
            List<ServerVO> serverList = (List<ServerVO>) rmv.getObject();
            if (CollectionUtils.isEmpty(serverList)) {
                Platform.runLater(() -> {
                    AlertUtils.displayError("未获取到测试环境应用服务器信息，请先到【基本设置-体检服务器设置】下检查配置信息！");
                    InterfaceUtils.disableItems(nodeArr, false);
                });
                return;
            } else {
                // Every test node has to pass the environment check; the run stops at the first
                // node that fails.
                for (ServerVO vo : serverList) {
                    String result = ServerCheckUtils.checkEnv(null, vo);
                    if (StringUtils.isEmpty(result)) {
                        return;
                    }
                }
            }

            WaitingStage ws = InterfaceUtils.showNewWaiting("测试环境与生产环境代码一致性检测中……");
            // Module consistency is checked first. The file-level code check runs only when the
            // module check finds no conflicts.
            NCModulesConsistentDetectTask task = new NCModulesConsistentDetectTask(server, serverList);
            rmv = task.excuteTask();
            if (rmv.getStatus() == 1) {
                InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                Platform.runLater(() -> {
                    InterfaceUtils.disableItems(nodeArr, false);
                });
                return;
            } else {
                List<DetectResultVO> conflicts = (List<DetectResultVO>) rmv.getObject();
                boolean flag = false;
                if (CollectionUtils.isEmpty(conflicts)) {
                    // The paths to compare come from the production agent and use the production
                    // nchome.
                    rmv = agentService.getCheckPaths(agentPubKeyProd, nchome);
                    if (rmv.getStatus() == 0) {
                        List<String> paths = (List<String>) rmv.getObject();
                        if (paths != null && paths.size() >= 0) {
                            // Compares the same path list on production and on every test node.
                            NCCodeConsistentDetectTask task1 = new NCCodeConsistentDetectTask(server, serverList, paths);
                            rmv = task1.excuteTask();
                            if (rmv.getStatus() == 0) {
                                conflicts = (List<DetectResultVO>) rmv.getObject();
                                flag = true;
                                InterfaceUtils.closeWaiting(ws);
                            } else {
                                InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                                Platform.runLater(() -> {
                                    InterfaceUtils.disableItems(nodeArr, false);
                                });
                            }
                        } else {
                            InterfaceUtils.closeWaitingErr(ws, "未获取到需要检测的路径信息！");
                            Platform.runLater(() -> {
                                InterfaceUtils.disableItems(nodeArr, false);
                            });
                        }
                    } else {
                        InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                        Platform.runLater(() -> {
                            InterfaceUtils.disableItems(nodeArr, false);
                        });
                    }
                } else {
                    // Module conflicts are treated as the result, so the file comparison is
                    // skipped and the module conflicts are what gets cached and shown.
                    CompareResult.getInstance().setModulesNumCheck(true);
                    flag = true;
                }
                // flag is set only when one of the two checks produced a result; failure branches
                // have already closed the waiting stage and re-enabled the button.
                if (flag) {
                    // The checked marker is stored even when conflicts is null; in that case the
                    // data and result keys keep their previous values.
                    cache.put(hasTestCheckedKey, "checked");
                    if (conflicts != null) {
                        cache.put(testCheckedDataKey, JSONObject.toJSONString(conflicts));
                        // Stores a JSON snapshot of the shared CompareResult instance, including
                        // the module check flag set above.
                        cache.put(testCheckedResultKey, JSONObject.toJSONString(CompareResult.getInstance()));
                    }
                    InterfaceUtils.closeWaiting(ws);
                    Platform.runLater(() -> {
                        InterfaceUtils.disableItems(nodeArr, false);
                        if (hasTestChecked) {
                            AlertUtils.displayInformation("测试环境与生产环境代码一致性检测完成！");
                        }
                        onShowTestResults();
                    });
                }
            }
        }).start();
    }

    /**
     * Binds the first table's columns to EnvCheckResultsTableVO properties by name.
     * Double-clicking a row that has an item opens its detail in a modal window.
     */
    private void setEnvDataTable() {
        snum1Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.SNUM));
        ip1Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.IP));
        oip1Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.OIP));
        fname1Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.FNAME));
        cstatus1Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.STATUS));
        compare1Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.COMPARE));
        fpath1Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.FPATH));
        ofpath1Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.OFPATH));
        fsize1Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.FSIZE));
        ofsize1Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.OFSIZE));
        flmtime1Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.FLMTIME));
        oflmtime1Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.OFLMTIME));
        data1Tv.setRowFactory(tv -> {
            TableRow<EnvCheckResultsTableVO> row = new TableRow<EnvCheckResultsTableVO>();
            row.setOnMouseClicked(event -> {
                EnvCheckResultsTableVO ecrvo = row.getItem();
                // Empty rows have no item; clicking one does nothing.
                if (ecrvo == null) {
                    return;
                }
                if (event.getClickCount() == 2) {

                    Stage stage = new Stage();
                    stage.initModality(Modality.APPLICATION_MODAL);
                    // The detail controller reads the row from this static field, so it has to be
                    // set before the window is started.
                    EnvCheckResultController.ecrVO = ecrvo;
                    EnvCheckResult.start(stage);
                }
            });
            return row;
        });
    }

    /**
     * Same binding and double-click behavior as setEnvDataTable, but for the second table.
     */
    private void setTestDataTable() {
        snum2Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.SNUM));
        ip2Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.IP));
        oip2Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.OIP));
        fname2Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.FNAME));
        cstatus2Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.STATUS));
        compare2Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.COMPARE));
        fpath2Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.FPATH));
        ofpath2Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.OFPATH));
        fsize2Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.FSIZE));
        ofsize2Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.OFSIZE));
        flmtime2Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.FLMTIME));
        oflmtime2Tc.setCellValueFactory(new PropertyValueFactory<>(EnvCheckResultsTableVO.OFLMTIME));
        data2Tv.setRowFactory(tv -> {
            TableRow<EnvCheckResultsTableVO> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                EnvCheckResultsTableVO ecrvo = row.getItem();
                if (ecrvo == null) {
                    return;
                }
                if (event.getClickCount() == 2) {

                    Stage stage = new Stage();
                    stage.initModality(Modality.APPLICATION_MODAL);
                    EnvCheckResultController.ecrVO = ecrvo;
                    EnvCheckResult.start(stage);
                }
            });
            return row;
        });
    }


    // Ctrl+D exports the test result data set to an Excel file, in sheets of 100000 rows
    private void onExportKeyPressed(KeyEvent e) {
        if (e.getCode() == KeyCode.D && e.isControlDown()) {
            List<DetectResultVO> dataset = getDatasetTest();
            // Nothing is exported, and no dialog opens, when there is no test data.
            if (dataset != null && dataset.size() > 0) {
                FileChooser fileChooser = new FileChooser();
                FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Excel files (*.xlsx)", "*.xlsx");
                fileChooser.getExtensionFilters().add(extFilter);
                fileChooser.setInitialFileName("ump_detectTest_ts(" + DateUtils.getDateString("yyyyMMddHHmmss", new Date()) + ").xlsx");
                File file = fileChooser.showSaveDialog(InterfaceUtils.getStage());
                if (file != null) {
                    // Any existing file at the chosen path is removed before the workbook is built
                    // from that path.
                    if (file.exists()) {
                        file.delete();
                    }
                    new Thread(() -> {
                        String filePath = file.getAbsolutePath();
                        int size = dataset.size();
                        // Rows are split into pages of 100000, and a remainder adds one more page.
                        // For example, 250000 rows gives 2 full pages plus 50000 left, so 3 pages:
                        // rows 0 to 99999, 100000 to 199999, and 200000 to 249999.
                        int left = size % 100000;
                        int pages = size / 100000;
                        if (left > 0) {
                            pages++;
                        }
                        try {
                            WaitingStage ws = InterfaceUtils.showNewWaiting("测试环境与生产环境代码一致性检测结果导出中……");
                            // The streaming workbook keeps 1000 rows in memory and flushes older
                            // rows to temporary storage, which keeps memory bounded for large
                            // exports.
                            SXSSFWorkbook wb = new SXSSFWorkbook(ExcelUtils.getXSSFWorkbook(filePath), 1000);
                            if (pages == 0) {
                                resultToExcel(false, wb, filePath, dataset, 0);
                            } else {
                                for (int i = 0; i < pages; i++) {
                                    List<DetectResultVO> subList = new ArrayList<>();
                                    int fromIndex = i * 100000;
                                    int endIndex = (i + 1) * 100000;
                                    // Caps the last page at the dataset size so the copy loop
                                    // stays in range.
                                    if (endIndex > size) {
                                        endIndex = size;
                                    }
                                    for (int n = fromIndex; n < endIndex; n++) {
                                        subList.add(dataset.get(n));
                                    }
                                    // The page index i is passed along with each slice of the
                                    // rows.
                                    resultToExcel(false, wb, filePath, subList, i);
                                }
                            }
                            // The workbook is written once, after all pages have been added.
                            ExcelUtils.writeWorkbook(wb, filePath);
                            InterfaceUtils.closeWaiting(ws, "测试环境与生产环境代码一致性检测结果导出完成！\n" + filePath);
                        } catch (Exception ex) {
                            // Any export failure is logged and shown to the user, and the worker
                            // thread then ends.
                            logger.error(ex.getMessage(), ex);
                            AlertUtils.displayErrorBack(ex.getMessage());
                        }
                    }).start();
                }
            }
        }
    }
}
