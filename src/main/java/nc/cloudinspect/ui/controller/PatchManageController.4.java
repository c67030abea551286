package nc.cloudinspect.ui.controller;
import com.jfoenix.controls.JFXComboBox;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.utils.ServerCheckUtils;
import nc.cloudinspect.ui.vo.InstallPatchTableVO;
import nc.cloudinspect.ui.vo.PatchRecordTableVO;
import nc.cloudinspect.ui.vo.SearchPatchTableVO;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for the patch tabs. Fields ending in 1 serve the install table, 2 the record table
 * and 3 the cloud search table; each keeps a 1-based current page and a page count of at least 1.
 */
public class PatchManageController {

    private Logger logger = LogManager.getLogger(this.getClass()) ;

    @FXML
    private TabPane tabroot ;

    //****************************补丁安装部分********************************//

    @FXML
    private TableView<InstallPatchTableVO> instPatchTv ;

    @FXML
    private TableColumn<InstallPatchTableVO, String> icon1Tc ;

    @FXML
    private TableColumn<InstallPatchTableVO, String> id1Tc ;

    @FXML
    private TableColumn<InstallPatchTableVO, String> operate1Tc ;

    @FXML
    private TableColumn<InstallPatchTableVO, String> name1Tc ;

    @FXML
    private TableColumn<InstallPatchTableVO, String> code1Tc ;

    @FXML
    private TableColumn<InstallPatchTableVO, String> deploy1Tc ;

    @FXML
    private TableColumn<InstallPatchTableVO, String> issp1Tc ;

    @FXML
    private TableColumn<InstallPatchTableVO, String> ismp1Tc ;

    @FXML
    private TableColumn<InstallPatchTableVO, String> billno1Tc ;

    @FXML
    private TableColumn<InstallPatchTableVO, String> source1Tc ;

    @FXML
    private Button fpBtn1 ;

    @FXML
    private Button ppBtn1 ;

    @FXML
    private Button npBtn1 ;

    @FXML
    private Button lpBtn1 ;

    @FXML
    private JFXComboBox<Integer> cpCb1 ;

    @FXML
    private Label tpLb1 ;

    @FXML
    private JFXComboBox<Integer> epCb1 ;

    private int piSize = 0 ;

    private int tpNum1 = 1 ;

    private int currPage1 = 1 ;

    //****************************补丁安装部分********************************//

    //****************************补丁卸载部分********************************//

    @FXML
    private ComboBox<ServerVO> server2Cb ;

    @FXML
    private TableView<PatchRecordTableVO> patchRecordTv ;

    @FXML
    private JFXComboBox<Integer> cpCb2 ;

    @FXML
    private Label tpLb2 ;

    @FXML
    private Label sizeLb2 ;

    @FXML
    private JFXComboBox<Integer> epCb2 ;

    private String lastQryStr2 = "" ;

    private int prSize = 0 ;

    private int tpNum2 = 1 ;

    private int currPage2 = 1 ;

    //****************************补丁卸载部分********************************//

    //****************************补丁搜索部分********************************//

    @FXML
    private TextField search3Tf ;

    @FXML
    private TableView<SearchPatchTableVO> searchPatchTv ;

    @FXML
    private Button fpBtn3 ;

    @FXML
    private Button ppBtn3 ;

    @FXML
    private Button npBtn3 ;

    @FXML
    private Button lpBtn3 ;

    @FXML
    private Label cpLb3 ;

    @FXML
    private Label tpLb3 ;

    private String lastQryStr3 = "" ;

    private int psSize = 0 ;

    private int tpNum3 = 1 ;

    private int currPage3 = 1 ;

    private int eachPageNum3 = 10 ;

    //****************************补丁搜索部分********************************//

    private boolean needSync = false ;

    private boolean searchflag ;

    private boolean searchlock3 = false ;

    private synchronized void onSearchRecord() {

        // One blank row clears the old rows while the request runs.
        ObservableList<PatchRecordTableVO> prItemsEmpty = FXCollections.observableArrayList() ;
        prItemsEmpty.add(new PatchRecordTableVO()) ;
        patchRecordTv.setItems(prItemsEmpty);

        ServerVO currEcVO = server2Cb.getSelectionModel().getSelectedItem() ;
        String ip = currEcVO.getServerip() ;
        String port = currEcVO.getAgentport() ;
        String nchome = currEcVO.getNchome() ;
        String serverCode = currEcVO.getServercode() ;
        String condition = getQryCondition() ;
        // The server id is part of the key, so switching server counts as a new query even with
        // the same condition.
        String qryStr = currEcVO.getServerid() + condition ;

        // A condition that differs from the last one, unless the marker is "query", is handed to
        // onSearchRecordBtn instead of being fetched here. With "query", the call goes on to the
        // count branch below.
        if (!StringUtils.equals(lastQryStr2, "query") && !StringUtils.equals(lastQryStr2, qryStr)) {
            onSearchRecordBtn();
            return;
        }

        new Thread(() -> {

            WaitingStage ws = InterfaceUtils.showNewWaiting("补丁记录数据获取中……") ;

            String agentPubKey = ServerCheckUtils.checkEnv(ws, currEcVO) ;
            // An empty agent key ends the worker with no agent request.
            if(StringUtils.isEmpty(agentPubKey)) {
                return ;
            }

            // For a query seen before, only the current page is fetched. For a new one, the row
            // count is fetched first and the key is stored.
            if(StringUtils.equals(lastQryStr2, qryStr)) {

                int eachPageNum = epCb2.getValue() ;

                AgentService service = new AgentService(ip, port) ;
                // The offset is 0-based, for example page 3 with 20 rows per page gives offset 40,
                // sent as " limit 20 offset 40 ".
                int fromIndex = (currPage2 - 1) * eachPageNum ;

                String limit = " limit " + eachPageNum + " offset " + fromIndex + " " ;
                ReturnMsgVO rmv = service.getPatchRecordTableDatas(serverCode, agentPubKey, nchome, condition, limit, needSync) ;
                if(rmv.getStatus() == 0) {

                    InterfaceUtils.closeWaiting(ws);

                    List<PatchRecordTableVO> prList = (List<PatchRecordTableVO>) rmv.getObject() ;
                    ObservableList<PatchRecordTableVO> prItems = FXCollections.observableArrayList();
                    if(prList.size() > 0) {

                        prItems.addAll(prList);
                    } else {

                        // An empty result still shows one blank row, not an empty table.
                        prItems.add(new PatchRecordTableVO()) ;
                    }

                    // Table items are only changed on the FX thread.
                    Platform.runLater(() -> {
                        patchRecordTv.setItems(prItems);
                    });
                } else {

                    InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                }

            } else {

                // The key is stored before the count request, so the next call with this condition
                // takes the page branch.
                lastQryStr2 = qryStr ;

                AgentService service = new AgentService(ip, port) ;
                ReturnMsgVO rmv = service.getPatchRecordTableDataSize(agentPubKey, nchome, condition) ;
                if(rmv.getStatus() == 0) {

                    InterfaceUtils.closeWaiting(ws);

                    prSize = (int) rmv.getObject() ;
                    Platform.runLater(() -> {

                        sizeLb2.setText("" + prSize);

                        // Pages are recomputed here only when the first page size is already
                        // selected. Otherwise the page size is reset to the first option.
                        if(epCb2.getSelectionModel().getSelectedIndex() == 0) {

                            int eachPageNum1 = epCb2.getValue() ;
                            // Ceiling division, for example 45 rows at 20 per page gives 2 + 1 = 3
                            // pages. Zero rows still gives 1 page, so the page list is never
                            // empty.
                            int pages = prSize / eachPageNum1 ;
                            int leftNum = prSize % eachPageNum1 ;
                            if(leftNum > 0) {
                                pages++ ;
                            }
                            if(pages == 0) {
                                pages = 1 ;
                            }
                            tpNum2 = pages ;
                            tpLb2.setText("" + tpNum2);

                            ObservableList<Integer> cpList = FXCollections.observableArrayList() ;
                            for (int i = 1; i <= tpNum2; i++) {
                                cpList.add(i) ;
                            }

                            InterfaceUtils.setItems(cpCb2, cpList);

                            InterfaceUtils.select(cpCb2, 0);

                        } else {

                            InterfaceUtils.select(epCb2, 0);
                        }

                    });

                } else {

                    InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                }
            }

        }).start();
    }

    @FXML
    private void onFirstPage2() {

        currPage2 = 1 ;
        InterfaceUtils.select(cpCb2, currPage2 - 1);
    }

    @FXML
    private void onPrePage2() {

        // Clamped so stepping back from page 1 stays on page 1. The next-page handler clamps to
        // tpNum2 the same way.
        currPage2-- ;
        if(currPage2 < 1) {
            currPage2 = 1 ;
        }
        InterfaceUtils.select(cpCb2, currPage2 - 1);
    }

    @FXML
    private void onNextPage2() {

        currPage2++ ;
        if(currPage2 > tpNum2) {
            currPage2 = tpNum2 ;
        }
        InterfaceUtils.select(cpCb2, currPage2 - 1);
    }

    @FXML
    private void onLastPage2() {

        currPage2 =tpNum2 ;
        InterfaceUtils.select(cpCb2, currPage2 - 1);
    }

    @FXML
    public synchronized void onSearchPatchBtn() {

        // A new search always starts on the first page.
        currPage3 = 1 ;
        onSearchPatch();
    }

    private synchronized void onSearchPatch() {

        // Set while a row count request is in flight. Paging clicks and new searches are ignored
        // until it clears.
        if(searchlock3) {
            return ;
        }

        ObservableList<SearchPatchTableVO> psItemsEmpty = FXCollections.observableArrayList();
        psItemsEmpty.add(new SearchPatchTableVO()) ;
        searchPatchTv.setItems(psItemsEmpty);

        // First and previous are disabled on page 1, next and last on the final page. With a
        // single page all four are disabled.
        cpLb3.setText(currPage3 + "");

        if(currPage3 == 1) {
            InterfaceUtils.disableItems(new Node[]{fpBtn3, ppBtn3}, true);
        } else {
            InterfaceUtils.disableItems(new Node[]{fpBtn3, ppBtn3}, false);
        }

        if(currPage3 == tpNum3) {
            InterfaceUtils.disableItems(new Node[]{npBtn3, lpBtn3}, true);
        } else {
            InterfaceUtils.disableItems(new Node[]{npBtn3, lpBtn3}, false);
        }

        String qryStr = getSchCondition() ;
        Map<String, Object> params = getSchQryParams() ;

        //获取用户识别码数据
        ProductInfoVO pivo = CloudInspect.cloudInspectController.getCurrProductInfo() ;
        // The request carries the service number of the current product as identifyNO.
        params.put("identifyNO", pivo.getServicenum());

        DSPService service = new DSPService() ;

        // The same query fetches only the requested page, using psSize and tpNum3 from the earlier
        // count.
        if (StringUtils.equals(lastQryStr3, qryStr)) {
            // No matching rows shows a warning instead of a request. The text depends on whether
            // the search box is blank.
            if (psSize < 1) {
                ObservableList<SearchPatchTableVO> psItems = FXCollections.observableArrayList();
                psItems.add(new SearchPatchTableVO()) ;
                searchPatchTv.setItems(psItems);

                String search = StringUtils.trim(search3Tf.getText()) ;
                if(StringUtils.isEmpty(search)) {
                    AlertUtils.displayWarning("云端未搜索到相关通版补丁！");
                } else {
                    AlertUtils.displayWarning("未搜索到相关补丁，本页签只能搜索通版补丁，通过问题获取的补丁，请到【补丁安装】页签下查找下载！");
                }

                return ;
            }
            // pageIndex is 1-based, unlike the offset used for records.
            params.put("pageIndex", currPage3 + "");
            params.put("pageSize", eachPageNum3 + "");
            new Thread(() -> {

                WaitingStage ws = InterfaceUtils.showNewWaiting("云端数据获取中……");
                //判断是否网络中断
                ReturnMsgVO rmv = service.isPatchConnected();
                // A status of 1 means the service is unreachable, and no data request follows.
                if(rmv.getStatus() == 1) {

                    InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                } else {

                    try {
                        rmv = service.getSearchPatchTableDatas(params);
                        if (rmv.getStatus() == 1) {

                            InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                        } else {

                            InterfaceUtils.closeWaiting(ws);

                            ObservableList<SearchPatchTableVO> psItems = FXCollections.observableArrayList();
                            List<SearchPatchTableVO> psList = (List<SearchPatchTableVO>) rmv.getObject();
                            if (psList.size() > 0) {
                                psItems.addAll(psList);
                            } else {
                                psItems.add(new SearchPatchTableVO()) ;
                            }

                            Platform.runLater(() -> {

                                searchPatchTv.setItems(psItems);
                            });
                        }
                    } catch (Exception e) {
                        String msg = "云端数据获取异常：" + e.getMessage();
                        logger.error(msg, e) ;
                        InterfaceUtils.closeWaitingErr(ws, msg);
                    }
                }
            }).start() ;

        } else {
            // Locked and keyed on the calling thread, before the worker starts, so a repeated
            // click cannot start a second count.
            searchlock3 = true ;
            lastQryStr3 = qryStr ;

            // The count request needs no rows, so it asks for one.
            params.put("pageIndex", "1");
            params.put("pageSize", "1");
            new Thread(() -> {

                WaitingStage ws = InterfaceUtils.showNewWaiting("云端数据量获取中……");
                //判断是否网络中断
                ReturnMsgVO rmv = service.isPatchConnected();
                if (rmv.getStatus() == 1) {

                    InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                } else {
                    rmv = service.getSearchPatchTableDataSize(params);

                    if (rmv.getStatus() == 1) {

                        InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                    } else {

                        InterfaceUtils.closeWaiting(ws);

                        psSize = (int) rmv.getObject();

                        Platform.runLater(() -> {

                            int pages = psSize / eachPageNum3;
                            int leftNum = psSize % eachPageNum3;
                            if (leftNum > 0) {
                                pages++;
                            }
                            if (pages == 0) {
                                pages = 1;
                            }
                            tpNum3 = pages;
                            tpLb3.setText("" + tpNum3);

                            // After the count, this call runs again on page 1. The key now
                            // matches, so it fetches the first page.
                            currPage3 = 1 ;
                            searchlock3 = false ;
                            onSearchPatch();
                        });
                    }
                }
                // Also cleared on the worker, so a failed connectivity or count request does not
                // leave searching blocked.
                searchlock3 = false ;
            }).start();
        }
    }

    @FXML
    private void onFirstPage3() {

        currPage3 =1 ;

        onSearchPatch();
    }

    @FXML
    private void onPrePage3() {

        currPage3-- ;
        if(currPage3 < 1) {
            currPage3 = 1 ;
        }

        onSearchPatch();
    }

    @FXML
    private void onNextPage3() {

        currPage3++ ;
        if(currPage3 > tpNum3) {
            currPage3 = tpNum3 ;
        }

        onSearchPatch();
    }

    @FXML
    private void onLastPage3() {

        currPage3 =tpNum3 ;

        onSearchPatch();
    }

    @FXML
    private void onClicked(MouseEvent event){
        // Only a single click with searchflag set moves focus to tabroot and runs a fresh search.
        if(event.getClickCount() == 1) {
            if(searchflag) {
                InterfaceUtils.setFocused(tabroot);
                onSearchPatchBtn();
            }
        }
    }

    private void setInstallPatchTable() {

        // The controller is passed to the operate column's cell factory.
        PatchManageController pmctr = this ;

        icon1Tc.setCellFactory(col -> _lambda$setInstallPatchTable$17(col));
        // PropertyValueFactory reads each cell by the property name held in the
        // InstallPatchTableVO constant.
        id1Tc.setCellValueFactory(new PropertyValueFactory<>(InstallPatchTableVO.ID));
        name1Tc.setCellValueFactory(new PropertyValueFactory<>(InstallPatchTableVO.NAME)) ;
        name1Tc.setCellFactory(col -> _lambda$setInstallPatchTable$18(col));
        code1Tc.setCellValueFactory(new PropertyValueFactory<>(InstallPatchTableVO.CODE));
        code1Tc.setCellFactory(col -> _lambda$setInstallPatchTable$19(col));
        deploy1Tc.setCellValueFactory(new PropertyValueFactory<>(InstallPatchTableVO.DEPLOY));
        deploy1Tc.setCellFactory(col -> _lambda$setInstallPatchTable$20(col));
        issp1Tc.setCellValueFactory(new PropertyValueFactory<>(InstallPatchTableVO.ISSP));
        issp1Tc.setCellFactory(col -> _lambda$setInstallPatchTable$21(col));
        ismp1Tc.setCellValueFactory(new PropertyValueFactory<>(InstallPatchTableVO.ISMP));
        ismp1Tc.setCellFactory(col -> _lambda$setInstallPatchTable$22(col));
        billno1Tc.setCellValueFactory(new PropertyValueFactory<>(InstallPatchTableVO.BILLNO));
        billno1Tc.setCellFactory(col -> _lambda$setInstallPatchTable$23(col));
        source1Tc.setCellValueFactory(new PropertyValueFactory<>(InstallPatchTableVO.SOURCE));
        source1Tc.setCellFactory(col -> _lambda$setInstallPatchTable$24(col));

        operate1Tc.setCellFactory(col -> _lambda$setInstallPatchTable$25(pmctr, col));

        instPatchTv.setRowFactory(tv -> _lambda$setInstallPatchTable$27(tv));
    }

    private void setInstallPatchPage() {

        cpCb1.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                // newValue is null when the selection is cleared, for example while the item list
                // is replaced. Nothing is reloaded then.
                if(newValue != null) {
                    int currPage = cpCb1.getValue();
                    if(currPage == 1) {
                        InterfaceUtils.disableItems(new Node[] {fpBtn1, ppBtn1}, true) ;
                    } else {
                        InterfaceUtils.disableItems(new Node[] {fpBtn1, ppBtn1}, false) ;
                    }

                    // With one page, this and the check above disable all four buttons.
                    if(currPage == tpNum1) {
                        InterfaceUtils.disableItems(new Node[] {npBtn1, lpBtn1}, true) ;
                    } else {
                        InterfaceUtils.disableItems(new Node[] {npBtn1, lpBtn1}, false) ;
                    }

                    // The page is stored before onInstallSearch so the search reads the new page.
                    currPage1 = currPage ;
                    onInstallSearch();
                }
            }
        });

        // tpNum1 starts at 1, so the first list holds only page 1.
        ObservableList<Integer> cpList = FXCollections.observableArrayList() ;
        for (int i = 1; i <= tpNum1; i++) {
            cpList.add(i) ;
        }

        InterfaceUtils.setItems(cpCb1, cpList);

        ObservableList<Integer> epList = FXCollections.observableArrayList();
        epList.add(10);
        epList.add(20);
        epList.add(30);
        epList.add(40);
        epList.add(50);

        InterfaceUtils.setItems(epCb1, epList);

        // The first page size is selected before its listener is added, so this selection triggers
        // no recompute or reload.
        InterfaceUtils.select(epCb1, 0);

        epCb1.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                if(newValue != null) {

                    int eachPageNum = epCb1.getValue() ;
                    // The same ceiling division as for records, for example 0 rows at 10 per page
                    // gives 1 page.
                    int pages = piSize / eachPageNum ;
                    int leftNum = piSize % eachPageNum ;
                    if(leftNum > 0) {
                        pages++ ;
                    }
                    if(pages == 0) {
                        pages = 1 ;
                    }
                    tpNum1 = pages ;
                    tpLb1.setText("" + tpNum1);

                    ObservableList<Integer> cpList = FXCollections.observableArrayList() ;
                    for (int i = 1; i <= tpNum1; i++) {
                        cpList.add(i) ;
                    }

                    InterfaceUtils.setItems(cpCb1, cpList);

                    // Page 1 becomes current. A selection change on cpCb1 runs the listener above,
                    // which reloads the rows.
                    InterfaceUtils.select(cpCb1, 0);
                }
            }
        });
    }
}
