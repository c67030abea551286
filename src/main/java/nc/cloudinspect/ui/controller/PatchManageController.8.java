package nc.cloudinspect.ui.controller;

import com.alibaba.fastjson.JSONObject;
import com.jfoenix.controls.JFXButton;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.task.NCCodeConsistentDetectTask;
import nc.cloudinspect.service.task.NCModulesConsistentDetectTask;
import nc.cloudinspect.service.utils.CacheUtils;
import nc.cloudinspect.service.utils.ExcelUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.setting.TestEnvConfigChooseController;
import nc.cloudinspect.ui.enter.setting.TestEnvConfigChoose;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.patch.utils.CompareResult;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.utils.ServerCheckUtils;
import nc.cloudinspect.ui.vo.DetectResultVO;
import nc.cloudinspect.ui.vo.EnvCheckResultsTableVO;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.ehcache.Cache;

/**
 * Controller for patch management, covering the production cluster consistency check and the
 * test-versus-production check. Each check's outcome is kept in an in-memory cache per product
 * service number, so the panels can be redrawn from the cache.
 */
public class PatchManageController {

    @FXML
    private JFXButton checkProdEnvBtn;
    @FXML
    private HBox t2Hb;
    @FXML
    private Label t2Lb;
    @FXML
    private HBox result2Hb1;
    @FXML
    private Label result2Lb;
    @FXML
    private HBox result2Hb2;
    @FXML
    private ImageView resultD2Img;
    @FXML
    private ImageView result2Img;
    @FXML
    private Label lostNum2Lb1;
    @FXML
    private Label lostNum2Lb2;
    @FXML
    private Label errorNum2Lb;

    @FXML
    private JFXButton checkTestEnvBtn;
    @FXML
    private VBox result2Vb;
    @FXML
    private TableView<EnvCheckResultsTableVO> data2Tv;

    /**
     * These keys live in the "<servicenum>-Prod-CHECK" cache. The flag key marks a finished run,
     * the data key holds the conflict list as JSON, and the result key holds the serialized
     * CompareResult.
     */
    private String hasEnvCheckedKey = "EnvChecked";
    private String envCheckedDataKey = "EnvCheckedData";
    private String envCheckedResultKey = "EnvCheckedResult";
    private boolean hasEnvChecked = false;
    private List<DetectResultVO> datasetProd;

    /**
     * Same three keys for the test check, stored in the separate "<servicenum>-Test-CHECK" cache
     * so the two checks never overwrite each other.
     */
    private String hasTestCheckedKey = "TestChecked";
    private String testCheckedDataKey = "TestCheckedData";
    private String testCheckedResultKey = "TestCheckedResult";
    private boolean hasTestChecked = false;
    private List<DetectResultVO> datasetTest;

    /**
     * Rebuilds the test-environment panel from the cache alone. The three states are never
     * checked, passed, and differences found.
     */
    private void onShowTestResults(){
        ProductInfoVO currPiVO = CloudInspect.cloudInspectController.getCurrProductInfo();
        String cachename = currPiVO.getServicenum() + "-Test-CHECK";
        Cache<String, String> cache = (Cache)CacheUtils.getMemCache(cachename, String.class, String.class);
        String hasChcked = (String)cache.get(this.hasTestCheckedKey);
        String btnText = "检测测试环境";
        String resultImgPath = "img/icon_pm_low.png";
        String imgPath = "img/icon_pm_done.png";
        Color c = Color.web("#2abf1d");
        String lostNum1 = "0";
        String lostNum2 = "0";
        String errorNum = "0";
        String resultStr = "恭喜您！测试环境与生产环境代码是一致的。";
        // With no flag in the cache, no run has finished for this product. Show the placeholder
        // and hide the counters and the table.
        if (StringUtils.isEmpty(hasChcked)) {
            this.hasTestChecked = false;
            imgPath = "img/icon_check_default.png";
            InterfaceUtils.showOrHide(new Node[]{t2Hb, t2Lb, result2Vb}, true);
            InterfaceUtils.showOrHide(new Node[]{result2Hb1, result2Hb2, data2Tv}, false);
        } else {
            this.hasTestChecked = true;
            btnText = "重新检测";
            String conflictsStr = (String)cache.get(this.testCheckedDataKey);
            // The conflict list is stored as a JSON array. Each element comes back as a JSONObject
            // and is reparsed into a DetectResultVO below.
            List<JSONObject> jsonList = (List)JSONObject.parseObject(conflictsStr, List.class);
            List<DetectResultVO> conflicts = new ArrayList();
            // An empty or absent list means the run passed. The counts stay at zero in green, and
            // datasetTest is cleared so nothing from an earlier run is exported.
            if (CollectionUtils.isEmpty(jsonList)) {
                this.setDatasetTest(null);
                resultImgPath = "img/icon_pm_done.png";
                imgPath = "img/icon_check_pass.png";
                InterfaceUtils.showOrHide(new Node[]{result2Vb, result2Hb1, result2Hb2}, true);
                InterfaceUtils.showOrHide(new Node[]{t2Hb, t2Lb, data2Tv}, false);
            } else {
                Iterator jsonIt = jsonList.iterator();

                while(jsonIt.hasNext()) {
                    JSONObject json = (JSONObject)jsonIt.next();
                    conflicts.add((DetectResultVO)JSONObject.parseObject(json.toJSONString(), DetectResultVO.class));
                }

                String jsonStr = (String)cache.get(this.testCheckedResultKey);
                JSONObject json = JSONObject.parseObject(jsonStr);
                // A module mismatch stops before files are compared. So the Ctrl+D export handler
                // is installed only when file-level differences exist.
                if (json.getBooleanValue("isModulesNumCheck")) {
                    resultStr = "测试环境与生产环境模块不一致，请调整模块一致后再次体检！";
                } else {
                    resultStr = "测试环境与生产环境代码不一致！注：选中表格后（Ctrl+D）导出数据";
                    this.data2Tv.setOnKeyPressed((e) -> {
                        this._lambda$onShowTestResults$60(e);
                    });
                }

                c = Color.web("#fb3d3d");
                resultImgPath = "img/icon_pm_middle.png";
                // The counters come from the stored result JSON, not from the size of the conflict
                // list.
                lostNum1 = "" + json.getIntValue("selfLost");
                lostNum2 = "" + json.getIntValue("otherLost");
                errorNum = "" + json.getIntValue("notConsistent");
                ObservableList<EnvCheckResultsTableVO> objList = FXCollections.observableArrayList();
                if (conflicts.size() > 0) {
                    // Table numbering is 1-based and follows list order, so three conflicts are
                    // numbered "1", "2", "3".
                    int i = 0;
                    Iterator conflictIt = conflicts.iterator();

                    while(conflictIt.hasNext()) {
                        DetectResultVO detectResultVO = (DetectResultVO)conflictIt.next();
                        ++i;
                        EnvCheckResultsTableVO vo = new EnvCheckResultsTableVO();
                        vo.setSnum("" + i);
                        vo.setIp(detectResultVO.getServerIp());
                        vo.setOip(detectResultVO.getOtherSideIp());
                        vo.setFname(detectResultVO.getFileName());
                        vo.setStatus(detectResultVO.getStatus());
                        vo.setCompare(detectResultVO.getDescription());
                        vo.setFpath(detectResultVO.getFilePath());
                        vo.setOfpath(detectResultVO.getOtherfilePath());
                        vo.setFsize(detectResultVO.getFileLen());
                        vo.setOfsize(detectResultVO.getOtherfileLen());
                        vo.setFlmtime(detectResultVO.getLastModifyTime());
                        vo.setOflmtime(detectResultVO.getOtherlastModifyTime());
                        objList.add(vo);
                    }

                    // datasetTest is kept for export only when rows were built from it.
                    this.setDatasetTest(conflicts);
                } else {
                    EnvCheckResultsTableVO vo = new EnvCheckResultsTableVO();
                    objList.add(vo);
                }

                this.data2Tv.setItems(objList);
                InterfaceUtils.showOrHide(new Node[]{result2Hb1, result2Hb2, data2Tv}, true);
                InterfaceUtils.showOrHide(new Node[]{t2Hb, t2Lb, result2Vb}, false);
            }
        }

        this.checkTestEnvBtn.setText(btnText);
        this.result2Img.setImage(new Image(CloudInspect.class.getResourceAsStream(resultImgPath)));
        this.resultD2Img.setImage(new Image(CloudInspect.class.getResourceAsStream(imgPath)));
        this.result2Lb.setText(resultStr);
        this.lostNum2Lb1.setText(lostNum1);
        this.lostNum2Lb1.setTextFill(c);
        this.lostNum2Lb2.setText(lostNum2);
        this.lostNum2Lb2.setTextFill(c);
        this.errorNum2Lb.setText(errorNum);
        this.errorNum2Lb.setTextFill(c);
    }

    public List<DetectResultVO> getDatasetProd() {
        return this.datasetProd;
    }

    public void setDatasetProd(List<DetectResultVO> datasetProd) {
        this.datasetProd = datasetProd;
    }

    public List<DetectResultVO> getDatasetTest() {
        return this.datasetTest;
    }

    public void setDatasetTest(List<DetectResultVO> datasetTest) {
        this.datasetTest = datasetTest;
    }

    /**
     * Writes one result list as a sheet. The index is zero-based: the name uses index + 1 and the
     * sheet is moved to position index. For example, index 0 gives the suffix "_1" on the first
     * tab.
     */
    private void resultToExcel(boolean isProd, SXSSFWorkbook wb, String filePath, List<DetectResultVO> list, int index) {
        String sheetName = "";
        String[] titleRow;
        if (isProd) {
            sheetName = "生产环境代码一致性检测结果_" + (index + 1);
            titleRow = new String[]{"序号", "主节点IP", "从节点IP", "文件名称", "状态", "对比结果描述", "本方文件路径", "对方文件路径", "本方文件大小", "对方文件大小", "本方文件最后修改时间", "对方方文件最后修改时间"};
        } else {
            sheetName = "测试环境与生产环境代码一致性检测结果_" + (index + 1);
            titleRow = new String[]{"序号", "生产环境IP", "测试环境IP", "文件名称", "状态", "对比结果描述", "本方文件路径", "对方文件路径", "本方文件大小", "对方文件大小", "本方文件最后修改时间", "对方方文件最后修改时间"};
        }

        Sheet sheet = wb.createSheet(sheetName);
        // Freezes the header row so it stays visible while scrolling.
        sheet.createFreezePane(0, 1, 0, 1);
        wb.setSheetOrder(sheetName, index);
        // One header row plus one row per result, with 12 columns matching both title arrays. For
        // example, 5 results give a 6 × 12 array.
        Object[][] value = new Object[list.size() + 1][12];

        int i;
        for(i = 0; i < titleRow.length; ++i) {
            value[0][i] = titleRow[i];
        }

        for(i = 0; i < list.size(); ++i) {
            DetectResultVO vo = (DetectResultVO)list.get(i);
            // Column 0 takes the VO's own row number, unlike the on-screen table, which counts
            // rows itself.
            value[i + 1][0] = vo.getRowNum();
            value[i + 1][1] = vo.getServerIp();
            value[i + 1][2] = vo.getOtherSideIp();
            value[i + 1][3] = vo.getFileName();
            value[i + 1][4] = vo.getStatus();
            value[i + 1][5] = vo.getDescription();
            value[i + 1][6] = vo.getFilePath();
            value[i + 1][7] = vo.getOtherfilePath();
            value[i + 1][8] = vo.getFileLen();
            value[i + 1][9] = vo.getOtherfileLen();
            value[i + 1][10] = vo.getLastModifyTime();
            value[i + 1][11] = vo.getOtherlastModifyTime();
        }

        ExcelUtils.writeArrayToExcel(wb, sheet, list.size() + 1, 12, value);
    }

    @FXML
    private void onCheckProdEnv() {
        Node[] nodeArr = new Node[]{this.checkProdEnvBtn};
        InterfaceUtils.disableItems(nodeArr, true);
        ServerService serverService = new ServerService();
        // Queries only the production main application node, and only the first match is used.
        String where0 = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and " + ServerVO.SERVERCLASSIFY + "='" + ServerClassify.PRODUCTSERVER.getDesc() + "' and " + ServerVO.ISMAINSERVER + "='Y'";
        ReturnMsgVO rmv0 = serverService.getServerListByCondition(where0);
        if (rmv0.getStatus() == 1) {
            AlertUtils.displayError(rmv0.getMessage());
        } else {
            List<ServerVO> servers = (List)rmv0.getObject();
            if (CollectionUtils.isEmpty(servers)) {
                AlertUtils.displayError("未获取到正式服务器主节点信息，请先到【基本设置-体检服务器设置】下配置正式服务器！");
                InterfaceUtils.disableItems(nodeArr, false);
            } else {
                ServerVO server = (ServerVO)servers.get(0);
                (new Thread(() -> {
                    // An empty key means the main node failed its environment check, and the run
                    // stops here.
                    String agentPubKey = ServerCheckUtils.checkEnv((String)null, server);
                    if (StringUtils.isEmpty(agentPubKey)) {
                        InterfaceUtils.disableItems(nodeArr, false);
                    } else {
                        String ip = server.getServerip();
                        String port = server.getAgentport();
                        String nchome = server.getNchome();
                        String serverip = server.getServerip();
                        String isIPMap = server.getIsipmap();
                        String lanip = server.getLanip();
                        AgentService agentService = new AgentService(ip, port);
                        ReturnMsgVO rmv = agentService.checkIsCLuster(agentPubKey, nchome, serverip, isIPMap, lanip);
                        if (rmv.getStatus() == 1) {
                            String msg = rmv.getMessage();
                            Platform.runLater(() -> {
                                AlertUtils.displayError(msg);
                                InterfaceUtils.disableItems(nodeArr, false);
                            });
                        } else {
                            boolean isCluster = (Boolean)rmv.getObject();
                            // A production setup that is not a horizontal cluster has no peer
                            // nodes to compare against.
                            if (!isCluster) {
                                Platform.runLater(() -> {
                                    AlertUtils.displayInformation("生产环境不是水平集群，无需检测！");
                                    InterfaceUtils.disableItems(nodeArr, false);
                                });
                            } else {
                                ProductInfoVO currPiVO = CloudInspect.cloudInspectController.getCurrProductInfo();
                                String cachename = currPiVO.getServicenum() + "-Prod-CHECK";
                                Cache<String, String> cache = (Cache)CacheUtils.getMemCache(cachename, String.class, String.class);
                                Long serverid = server.getServerid();
                                // Subordinate nodes are those whose main-server id points at this
                                // node and whose ISMAINSERVER is 'N'. The id is numeric, so it is
                                // not quoted.
                                String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and " + ServerVO.SERVERCLASSIFY + "='" + ServerClassify.PRODUCTSERVER.getDesc() + "' and " + ServerVO.MAINSERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='N'";
                                rmv = serverService.getServerListByCondition(where);
                                if (rmv.getStatus() == 1) {
                                    String msg = rmv.getMessage();
                                    Platform.runLater(() -> {
                                        AlertUtils.displayError(msg);
                                        InterfaceUtils.disableItems(nodeArr, false);
                                    });
                                } else {
                                    List<ServerVO> serverList = (List)rmv.getObject();
                                    if (CollectionUtils.isEmpty(serverList)) {
                                        Platform.runLater(() -> {
                                            AlertUtils.displayError("未获取到正式服务器从节点信息，请先到【基本设置-体检服务器设置】下检查配置信息！");
                                            InterfaceUtils.disableItems(nodeArr, false);
                                        });
                                    } else {
                                        Iterator serverIt = serverList.iterator();

                                        // Every subordinate must pass checkEnv before any
                                        // comparison starts. The first failure ends the run.
                                        while(serverIt.hasNext()) {
                                            ServerVO vo = (ServerVO)serverIt.next();
                                            String result = ServerCheckUtils.checkEnv((String)null, vo);
                                            if (StringUtils.isEmpty(result)) {
                                                Platform.runLater(() -> {
                                                    InterfaceUtils.disableItems(nodeArr, false);
                                                });
                                                return;
                                            }
                                        }

                                        WaitingStage ws = InterfaceUtils.showNewWaiting("生产环境代码一致性检测中……");
                                        // The main node goes first, followed by its subordinates,
                                        // as the list passed to checkAllStart.
                                        List<ServerVO> allServers = new ArrayList();
                                        allServers.add(server);
                                        allServers.addAll(serverList);
                                        rmv = ServerCheckUtils.checkAllStart(server, agentPubKey, (List)allServers);
                                        if (rmv.getStatus() == 1) {
                                            InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                                            Platform.runLater(() -> {
                                                InterfaceUtils.disableItems(nodeArr, false);
                                            });
                                        } else {
                                            // Module comparison runs first. File comparison runs
                                            // only when it finds no module conflicts.
                                            NCModulesConsistentDetectTask task = new NCModulesConsistentDetectTask(server, serverList);
                                            rmv = task.excuteTask();
                                            if (rmv.getStatus() == 1) {
                                                InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                                                Platform.runLater(() -> {
                                                    InterfaceUtils.disableItems(nodeArr, false);
                                                });
                                            } else {
                                                List<DetectResultVO> conflicts = (List)rmv.getObject();
                                                boolean flag = false;
                                                if (CollectionUtils.isEmpty(conflicts)) {
                                                    // The paths to compare are supplied by the main
                                                    // node's agent for its nchome.
                                                    rmv = agentService.getCheckPaths(agentPubKey, nchome);
                                                    if (rmv.getStatus() == 0) {
                                                        List<String> paths = (List)rmv.getObject();
                                                        if (paths != null && paths.size() >= 0) {
                                                            NCCodeConsistentDetectTask task1 = new NCCodeConsistentDetectTask(server, serverList, paths);
                                                            rmv = task1.excuteTask();
                                                            if (rmv.getStatus() == 0) {
                                                                conflicts = (List)rmv.getObject();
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
                                                    // Module conflicts become the stored result, flagged
                                                    // in CompareResult as a module-count mismatch rather
                                                    // than file differences.
                                                    CompareResult.getInstance().setModulesNumCheck(true);
                                                    flag = true;
                                                }

                                                // flag is set only by a completed module or file
                                                // comparison. Each error path has already closed the
                                                // waiting stage and re-enabled the button.
                                                if (flag) {
                                                    // The checked flag is written even when the conflict
                                                    // list is null. The data and the result are always
                                                    // stored together.
                                                    cache.put(this.hasEnvCheckedKey, "checked");
                                                    if (conflicts != null) {
                                                        cache.put(this.envCheckedDataKey, JSONObject.toJSONString(conflicts));
                                                        cache.put(this.envCheckedResultKey, JSONObject.toJSONString(CompareResult.getInstance()));
                                                    }

                                                    InterfaceUtils.closeWaiting(ws);
                                                    Platform.runLater(() -> {
                                                        InterfaceUtils.disableItems(nodeArr, false);
                                                        // The completion notice appears only when
                                                        // hasEnvChecked is set. On a first run it stays
                                                        // false and the results are just shown.
                                                        if (this.hasEnvChecked) {
                                                            AlertUtils.displayInformation("生产环境代码一致性检测完成！");
                                                        }

                                                        this.onShowEnvResults();
                                                    });
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                })).start();
            }
        }
    }

    @FXML
    private void onCheckTestEnv() {
        // Opens the environment chooser as an application-modal window. pmCtr gives the chooser a
        // reference back to this controller.
        Platform.runLater(() -> {
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            TestEnvConfigChooseController.pmCtr = this;
            TestEnvConfigChoose.start(stage);
        });
    }
}
