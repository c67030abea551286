/*
 * Drives a dialog that lists inspection targets from the statically staged record `lastrc` and its
 * `results`, lets the user tick which ones to include, and then either uploads them to the cloud
 * service or exports them as a JSON file. Callers must set `lastrc`, `results` and `operationtype`
 * before the FXML loads, because `initialize` reads all three and then calls `loadStandardValues`,
 * which builds the table rows and fills `targetidMap`, `patchList` and `vulList`. Both confirm
 * handlers walk the ticked rows, gather every result stored under each target id, read three
 * attached JSON files through the `get...Data` helpers, and assemble one payload with a `main`
 * header. `autoUpload` builds the same kind of payload without the table, straight from a given
 * record and result list.
 */
package nc.cloudinspect.ui.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jfoenix.controls.JFXButton;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.enums.InspectType;
import nc.cloudinspect.service.enums.TargetType;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectResultPatchVO;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectResultVulVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.setting.UploaderInfoController;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.TargetConvert;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Acts as the FXML controller; the public static fields are how the opener hands data in, and
 * being static they are shared by every instance of this class.
 */
public class InspectTargetSelectController implements Initializable {

    /**
     * 日志
     */
    private Logger logger = LogManager.getLogger(getClass());

    @FXML
    public VBox roothm;
    @FXML
    public GridPane title;
    /**
     * Each row is one TargetConvert per distinct target id; the row's check flag decides whether
     * that target's results go into the payload.
     */
    @FXML
    private TableView<TargetConvert> apptv;// 指标tableview
    @FXML
    private TableColumn<TargetConvert, Long> targetid1;// ID
    /**
     * Carries no cell value; its cells render a RadioButton bound to the row's check flag, and its
     * header holds the select-all button.
     */
    @FXML
    private TableColumn<TargetConvert, String> apptcolopt;// 操作
    @FXML
    private TableColumn<TargetConvert, String> apptcolname;// 指标名称
    @FXML
    private TableColumn<TargetConvert, String> apptcolvalue;// 指标值
    @FXML
    private TableColumn<TargetConvert, String> apptcolmemo;// 指标备注

    @FXML
    private JFXButton confirmBtnforUpload;
    @FXML
    private JFXButton confirmBtnforDownload;

    @FXML
    private JFXButton uploaderInfo;

    @FXML
    private JFXButton cancelBtn;

    @FXML
    private Label tipLabel;
    /**
     * Holds the radio buttons currently shown in option cells so the header button can flip them
     * together; cells remove their old button when reused, keeping the list in step with what is
     * on screen.
     */
    private final List<RadioButton> rbGroup = new ArrayList<RadioButton>();

    private InspectRecordService recordservice = new InspectRecordService();

    /**
     * Record being uploaded or exported, set by the opener; `initialize` dereferences it, so it
     * must be non-null by then. Both confirm handlers save it back through `recordservice`.
     */
    public static InspectRecordVO lastrc = null;
    /**
     * Every result of `lastrc`, read once by `loadStandardValues`; must be non-null before
     * `initialize` runs.
     */
    public static List<InspectResultVO> results = null;
    /**
     * Folder holding the attached result files; the three JSON readers join it with each result's
     * file name, so `loadStandardValues` or `autoUpload` must set it before they run.
     */
    private String filePath = "";
    public static Long recordid;
    /**
     * Cached from `lastrc` when the table loads; passed to `uploadcheck`, hashed with MD5 into
     * exports, and written back to the record on export when the record had none.
     */
    private String servicenum = "";
    private String pwd = "";
    /**
     * Within this class it only changes wording: button text, progress and success messages, and
     * the export file name.
     */
    private boolean isSP = false;
    private String typeName = "体检";
    private String docName = "系统体检";

    /**
     * Chooses the mode in `initialize`: value 1 shows only the export button, any other value
     * shows the upload buttons and the upload tip. It is unboxed there, so it must be non-null.
     */
    public static Long operationtype;

    /**
     * 指标map
     */
    private Map<Long, List<InspectResultVO>> targetidMap;

    /**
     * 上传服务对象
     */
    private DSPService dspService = new DSPService();
    /**
     * When an upload ends, or the server reports the report already handled, true refreshes the
     * history list and false returns to the main view.
     */
    public static boolean refresh = false;

    /**
     * Patch rows gathered for patch-check results; this class only appends to it, so calling
     * `loadStandardValues` or `autoUpload` again on the same controller adds the rows again.
     */
    private List<InspectResultPatchVO> patchList = new ArrayList<>();
    /**
     * Vulnerability rows, filled and attached the same way as `patchList`.
     */
    private List<InspectResultVulVO> vulList = new ArrayList<>();

    public boolean getIsSP() {
        return isSP;
    }

    /**
     * Must run after FXML injection because it writes the download button text. The default
     * wording is only replaced in the true branch, so with false the button reads 导出体检数据, and a
     * later call with false does not undo an earlier true.
     */
    public void setIsSP(boolean isSP) {
        this.isSP = isSP;
        if (isSP) {
            this.typeName = "检测";
            this.docName = "安全检测";
        }
        confirmBtnforDownload.setText("导出" + typeName + "数据");
    }

    /**
     * Builds the table from `results`: drops SAPP results and APP results outside four listed
     * codes, merges results sharing a target id into one row while keeping all of them in
     * `targetidMap`, fetches patch and vulnerability rows for the two patch codes, then sorts the
     * rows and sizes the table. Needs `lastrc`, `results` and the injected FXML fields.
     */
    public void loadStandardValues() {
        targetid1.setCellValueFactory(new PropertyValueFactory<>(TargetConvert.TARGETID));
        // 设置操作列
        RadioButton rbAll = new RadioButton();

        // Starts ticked to match the result rows, which are all created with their check flag
        // true.
        rbAll.setSelected(true);
        rbAll.setStyle("-fx-mark-color: #537CFF ;");
        apptcolopt.setGraphic(rbAll);

        // The button has already toggled by the time the click event arrives, so `isSelected` is
        // the new state; it is pushed into every row model and every visible row button.
        rbAll.setOnMouseClicked(event -> {
            ObservableList<TargetConvert> applist = apptv.getItems();
            for (TargetConvert tc : applist) {
                tc.setCheck(rbAll.isSelected());
            }
            for (RadioButton rb : rbGroup) {
                rb.setSelected(rbAll.isSelected());
            }

        });


        // Cells are rebuilt from the model on each update rather than bound to a property, so the
        // model's check flag is the single source of truth.
        apptcolopt.setCellFactory(column -> {
            TableCell<TargetConvert, String> cell = new TableCell<TargetConvert, String>() {

                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(null);
                    // Cells are reused across rows, so the previous button leaves `rbGroup` before
                    // a new one is made; otherwise select-all would keep toggling buttons no
                    // longer shown.
                    rbGroup.remove(getGraphic());
                    setGraphic(null);

                    if (!empty) {
                        RadioButton rb = new RadioButton();
                        rb.setStyle("-fx-mark-color: #537CFF ;");
                        // Initial state comes from the model, so a row scrolled back into view
                        // shows its saved choice.
                        TargetConvert tc = getTableView().getItems().get(getIndex());
                        if (tc.getCheck()) {
                            rb.setSelected(true);
                        }

                        rbGroup.add(rb);
                        setGraphic(rb);

                        // Resolves the row from the cell's index at click time and copies the
                        // button state into that row's model.
                        rb.setOnMouseClicked(event -> {
                            TargetConvert tc1 = getTableView().getItems().get(getIndex());
                            tc1.setCheck(rb.isSelected());
                        });
                    }

                }
            };
            return cell;
        });
        apptcolname.setCellValueFactory(new PropertyValueFactory<>(TargetConvert.TARGETNAME));
        apptcolvalue.setCellValueFactory(new PropertyValueFactory<>(TargetConvert.TARGETSVALUE));

        apptcolmemo.setCellValueFactory(new PropertyValueFactory<>(TargetConvert.TARGETDESC));

        // Editable so the text-field cells installed on the value and note columns further down
        // can be opened for editing.
        apptv.setEditable(true);
        // Cached here for the uploader dialog and the export path.
        servicenum = InspectTargetSelectController.lastrc.getServicenum();

        pwd = InspectTargetSelectController.lastrc.getServicepwd();

        this.targetidMap = new HashMap<>();

        this.filePath = InspectTargetSelectController.lastrc.getReportdir();//报告保存路径
        List<TargetConvert> applist = new ArrayList<TargetConvert>();
        Map<Long, TargetConvert> targetConvertMap = new HashMap<>();
        // Placeholder list with one row of id 0 and empty texts, shown only when no result
        // qualifies; its check flag is not set here.
        List<TargetConvert> templist = new ArrayList<TargetConvert>();
        TargetConvert temp = new TargetConvert();
        String sp = "";
        temp.setTargetid(0L);
        temp.setTargetname(sp);
        temp.setTargetsvalue(sp);
        temp.setTargetdesc(sp);

        templist.add(temp);

        // Table height is rows * 35.5 + 20. With 5 rows, sizeApp = 6 and the height is 233; above
        // 13 rows it stays at 14 (517) and the table scrolls; with no rows the initial 12 gives
        // 446.
        double cellheight = 35.5;
        int offsetheight = 20;
        int sizeApp = 12;
        for (InspectResultVO result : InspectTargetSelectController.results) {
            String targettype = result.getTargettype();
            // SAPP results never become rows and are not in `targetidMap`.
            if (StringUtils.equals(TargetType.SAPP.getDesc(), targettype)) {
                continue;
            }
            String targetcode = result.getTargetcode();
            if (StringUtils.equals(TargetType.APP.getDesc(), targettype)) {
                // APP results pass only for these four codes; the last three are the ones whose
                // attached files the confirm handlers read.
                if (!StringUtils.equals("APPBIPV001", targetcode) && !StringUtils.equals("APPBIME001", targetcode) && !StringUtils.equals("APPBIBD001", targetcode) && !StringUtils.equals("APPBIFD001", targetcode)) {
                    continue;
                }
            }

            TargetConvert tc = new TargetConvert();
            tc.setCheck(true);
            Long targetid = result.getTargetid();
            tc.setTargetid(targetid);
            tc.setTargetname(result.getTargetname());
            // The value column shows the target type, not a measured value.
            tc.setTargetsvalue(targettype);
            tc.setTargetdesc(result.getTargetdesc());
            // A later result with the same id replaces the row object in the map, so the row shows
            // the last one's texts while `targetidMap` keeps every result in arrival order.
            targetConvertMap.put(targetid, tc);
            List<InspectResultVO> resultList = this.targetidMap.get(targetid);
            if (resultList == null) {
                resultList = new ArrayList<>();
                this.targetidMap.put(targetid, resultList);
            }

            resultList.add(result);

            // Patch rows are fetched per result and stamped with that result's server address and
            // home, so rows from several servers stay apart in the merged list; a failed fetch is
            // only logged and the loop continues.
            if (StringUtils.equals("PATCHSP001", targetcode)) {
                ReturnMsgVO rmv = this.recordservice.getInspectResultPatchList(result.getResultid());
                if (rmv.getStatus() == 0) {
                    List<InspectResultPatchVO> list = (List<InspectResultPatchVO>) rmv.getObject();
                    if (list != null && list.size() > 0) {
                        for (InspectResultPatchVO patch : list) {
                            patch.setServerinfo(result.getServerip());
                            patch.setNchome(result.getNchome());
                            this.patchList.add(patch);
                        }
                    }
                } else {
                    logger.error("获取安全补丁检测信息失败！" + result.getServerip());
                }
            }

            // Same steps as the patch block, for vulnerability rows into `vulList`.
            if (StringUtils.equals("PATCHVUL001", targetcode)) {
                ReturnMsgVO rmv = this.recordservice.getInspectResultVulList(result.getResultid());
                if (rmv.getStatus() == 0) {
                    List<InspectResultVulVO> vuls = (List<InspectResultVulVO>) rmv.getObject();
                    if (vuls != null && vuls.size() > 0) {
                        for (InspectResultVulVO vul : vuls) {
                            vul.setServerinfo(result.getServerip());
                            vul.setNchome(result.getNchome());
                            this.vulList.add(vul);
                        }
                    }
                } else {
                    logger.error("获取安全漏洞检测信息失败！" + result.getServerip());
                }
            }

        }

        // HashMap iteration order is arbitrary, so the rows are sorted next by TargetConvert's own
        // ordering.
        if (targetConvertMap.size() > 0) {
            for (Map.Entry<Long, TargetConvert> entry : targetConvertMap.entrySet()) {
                applist.add(entry.getValue());
            }
        }
        // Text-field cell factories are installed only when real rows exist, not for the
        // placeholder.
        if (applist != null && applist.size() > 0) {
            Collections.sort(applist);
            ObservableList<TargetConvert> objlist = FXCollections.observableArrayList(applist);
            apptv.setItems(objlist);

            apptcolvalue.setCellFactory(TextFieldTableCell.forTableColumn());
            apptcolmemo.setCellFactory(TextFieldTableCell.forTableColumn());

            if (applist.size() > 13) {
                sizeApp = 14;
            } else {
                sizeApp = applist.size() + 1;
            }
        } else {
            // No qualifying result: the placeholder row is shown and the height keeps the initial
            // 12 rows.
            apptv.setItems(FXCollections.observableArrayList(templist));
        }
        apptv.setPrefHeight(cellheight * sizeApp + offsetheight);


    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Runs before `loadStandardValues` so the wording is set first; the record type is
        // compared with SP's description.
        this.setIsSP(StringUtils.equals(InspectType.SP.getDesc(), InspectTargetSelectController.lastrc.getType()));
        // Mode 1 is export only; otherwise the export button is hidden and the tip asks for
        // targets to upload.
        if (Long.valueOf("1").longValue() == InspectTargetSelectController.operationtype.longValue()) {
            InterfaceUtils.showOrHide(new Node[]{uploaderInfo, confirmBtnforUpload}, false);
        } else {
            tipLabel.setText(" 勾选需要上传的指标（支持多选）");
            InterfaceUtils.showOrHide(new Node[]{confirmBtnforDownload}, false);
        }

        this.loadStandardValues();
    }

    @FXML
    private void onHome() {
        CloudInspect.cloudInspectController.onReturnMain();
    }

    /**
     * Passes the record's contact data and the cached service number and password to the uploader
     * dialog through its static fields, assigning them before the FXML loads, then opens that
     * dialog as a modal, transparent, draggable window.
     */
    @FXML
    private void onUploaderInfo() {
        try {
            UploaderInfoController.inspectRecordLinkmail = InspectTargetSelectController.lastrc.getLinkmail();
            UploaderInfoController.inspectRecordLinkman = InspectTargetSelectController.lastrc.getLinkman();
            UploaderInfoController.inspectRecordLinkphone = InspectTargetSelectController.lastrc.getLinkphone();
            UploaderInfoController.inspectRecordServicenum = servicenum;
            UploaderInfoController.inspectRecordServicepwd = pwd;
            Stage primaryStage = new Stage();
            primaryStage.initModality(Modality.APPLICATION_MODAL);
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(CloudInspect.class.getResource("fxml/setting/UploaderInfo.fxml"));
            Parent root = loader.<Parent>load();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
            primaryStage.setScene(scene);
            double height = 400;
            double width = 366;
            primaryStage.setHeight(height);
            primaryStage.setWidth(width);

            primaryStage.initStyle(StageStyle.TRANSPARENT);
            primaryStage.getIcons().add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
            // Dragging is bound to the node with id title in the loaded FXML; the cast throws if
            // that node is not a GridPane, and the catch below only logs it.
            InterfaceUtils.setTitleDrage(primaryStage, (GridPane) root.lookup("#title"));
            // Errors the dialog controller collected are shown only after its window is visible.
            primaryStage.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {

                @Override
                public void handle(WindowEvent event) {
                    String errMsg = loader.<UploaderInfoController>getController().getErrMsg();
                    if (errMsg != null) {
                        AlertUtils.displayError(errMsg);
                    }
                }
            });
            // Centres the 366x400 window on the main controller's point: x minus 183, y minus 200.
            primaryStage.setX(CloudInspect.cloudInspectController.getScrennX() - width / 2);

            primaryStage.setY(CloudInspect.cloudInspectController.getScrennY() - height / 2);
            primaryStage.show();

        } catch (Exception e) {
            // Any failure while building the window is only logged, and no window opens.
            logger.error(e.getMessage(), e);
        }
    }

    @FXML
    private void onConfirmForUpload() {
        ObservableList<TargetConvert> items = apptv.getItems();
        List<InspectResultVO> exportList = new ArrayList<>();
        InspectResultVO result_fjb = null;
        InspectResultVO result_em = null;
        InspectResultVO result_top20 = null;
        boolean uploadPatchRes = false;
        boolean uploadVulRes = false;

        for (TargetConvert item : items) {
            if (item.getCheck()) {
                // Every result stored under the ticked id goes into the payload, but only the
                // first one is checked for the special codes below.
                List<InspectResultVO> list = this.targetidMap.get(item.getTargetid());
                InspectResultVO res = list.get(0);
                // TECHSYSSYS004 and APPBIME001 both feed the modules file; if both are ticked, the
                // one later in table order wins.
                if (StringUtils.equals("TECHSYSSYS004", res.getTargetcode())) {
                    result_em = res;
                }
                if (StringUtils.equals("APPBIME001", res.getTargetcode())) {
                    result_em = res;
                }
                if (StringUtils.equals("APPBIBD001", res.getTargetcode())) {
                    result_top20 = res;
                }
                if (StringUtils.equals("APPBIFD001", res.getTargetcode())) {
                    result_fjb = res;
                }
                // Patch and vulnerability lists are attached only when their target is ticked,
                // though `loadStandardValues` gathered them regardless.
                if (StringUtils.equals("PATCHSP001", res.getTargetcode())) {
                    uploadPatchRes = true;
                }
                if (StringUtils.equals("PATCHVUL001", res.getTargetcode())) {
                    uploadVulRes = true;
                }
                exportList.addAll(list);
            }
        }
        if (exportList.size() < 1) {
            AlertUtils.displayError("请勾选需要上传的指标！");
            return;
        }
        // Each file read is caught on its own, so one broken file only leaves its section null
        // while the rest of the payload is still sent.
        List<JSONObject> fjbData = null;
        try {
            fjbData = getFjbData(result_fjb);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        List<JSONObject> enableModules = null;
        try {
            enableModules = getEnableModulesData(result_em);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        List<JSONObject> topBusidata = null;
        try {
            topBusidata = getTopBusidata(result_top20);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        JSONObject js = new JSONObject();

        String offlineid = lastrc.getOfflineid();
        js.put("offlineid", offlineid);
        js.put("inspects", exportList);
        js.put("attachusage", fjbData);
        js.put("modules", enableModules);
        js.put("top20ofbusiness", topBusidata);
        if (uploadPatchRes) {
            js.put("patchs", patchList);
        }
        if (uploadVulRes) {
            js.put("vuls", vulList);
        }

        // Network calls run on a separate thread so the FX thread is free while the wait window
        // shows.
        new Thread(() -> {
            Stage stage = (Stage) apptv.getScene().getWindow();
            WaitingStage ws = InterfaceUtils.showNewWaiting(stage, "云巡检上传条件校验中……");

            JSONObject jsMain = new JSONObject();
            ProductInfoVO currProductInfo = CloudInspect.cloudInspectController.getCurrProductInfo();
            // Upload is refused unless the current product has contact name, mail and phone; those
            // product values, not the record's, are sent as uploader.
            if (!StringUtils.isEmpty(currProductInfo.getLinkman())
                    && !StringUtils.isEmpty(currProductInfo.getLinkmail())
                    && !StringUtils.isEmpty(currProductInfo.getLinkphone())) {

                jsMain.put("servicenum", currProductInfo.getServicenum());
                jsMain.put("versionname", currProductInfo.getProductname());
                jsMain.put("type", lastrc.getType());
                jsMain.put("items", lastrc.getItems());

                jsMain.put("modelinfo", lastrc.getModelinfo());

                jsMain.put("uploader", currProductInfo.getLinkman());
                jsMain.put("uploaderEmail", currProductInfo.getLinkmail());
                jsMain.put("uploaderPhone", currProductInfo.getLinkphone());
                jsMain.put("ncversion", lastrc.getNcversion());
                jsMain.put("spversion", lastrc.getSpversion());
                jsMain.put("clientversion", CloudInspect.cloudInspectController.getClientVersion());
                // productType 1 marks a product that has a service number; otherwise 0 is sent
                // together with the customer name.
                if (currProductInfo.hasServiceNum()) {
                    jsMain.put("productType", "1");
                } else {
                    jsMain.put("productType", "0");
                    jsMain.put("customName", currProductInfo.getCustomername());
                }
                js.put("main", jsMain);
                // Status 1 means failure for the connectivity and key calls; any other status
                // continues.
                ReturnMsgVO rmv = dspService.isInspectConnected();
                if (rmv.getStatus() == 1) {
                    // 接口不通
                    InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                } else {
                    rmv = dspService.getAES256Key();
                    if (rmv.getStatus() == 1) {
                        // 获取密钥错误
                        InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                    } else {
                        // The key returned here is passed to both `uploadcheck` and
                        // `uploadInspect`.
                        String cloudPubKey = (String) rmv.getObject();
                        // Checks with the service number cached from `lastrc`, not the product's.
                        rmv = dspService.uploadcheck(cloudPubKey, offlineid, servicenum);
                        if (rmv.getStatus() == 1) {
                            // 报告已处理时标记为已反馈
                            if (StringUtils.contains(rmv.getMessage(), "该体检报告已处理，无法再上传该体检数据")) {
                                // When the server message says the report was already handled, the
                                // record is marked fed back and saved, then the view leaves the
                                // same way as after a success.
                                lastrc.setIsfeedback("Y");
                                recordservice.saveInspectRecord(lastrc);
                            }
                            InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                            if (refresh) {
                                CloudInspect.cloudInspectController.historyInspectRefresh();
                            } else {
                                onHome();
                            }

                            return;
                        }
                        //获取dspid
                        String dspid = InspectTargetSelectController.lastrc.getDspid();
                        // A record without a dspid first requests one through `getpkbill`; for
                        // this call any non-zero status stops the upload.
                        if (StringUtils.isEmpty(dspid)) {
                            InterfaceUtils.closeWaiting(ws);
                            // The replacement wait window is opened without the owner stage passed
                            // to the first one.
                            ws = InterfaceUtils.showNewWaiting("云巡检dsp编号领取中……");
                            rmv = dspService.getpkbill(cloudPubKey, offlineid, lastrc, currProductInfo);
                            if (rmv.getStatus() != 0) {
                                InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                                return;
                            } else {
                                dspid = (String) rmv.getObject();
                            }
                        }
                        //数据上传

                        InterfaceUtils.closeWaiting(ws);
                        ws = InterfaceUtils.showNewWaiting(typeName + "数据上传中……");
                        // dspid goes on the top-level payload, next to `main`.
                        js.put("dspid", dspid);
                        rmv = dspService.uploadInspect(cloudPubKey, js.toJSONString());
                        if (rmv.getStatus() == 1) {
                            InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                            return;
                        }
                        // After a successful upload the record takes the product's contact and
                        // service data and is flagged uploaded; the dspid is stored only when the
                        // record had none, so an existing one is kept.
                        InspectTargetSelectController.lastrc.setServicenum(currProductInfo.getServicenum());
                        InspectTargetSelectController.lastrc.setServicepwd(currProductInfo.getServicepwd());
                        InspectTargetSelectController.lastrc.setLinkmail(currProductInfo.getLinkmail());
                        InspectTargetSelectController.lastrc.setLinkman(currProductInfo.getLinkman());
                        InspectTargetSelectController.lastrc.setLinkphone(currProductInfo.getLinkphone());
                        InspectTargetSelectController.lastrc.setIsuploaded("Y");

                        if (StringUtils.isEmpty(InspectTargetSelectController.lastrc.getDspid())) {
                            InspectTargetSelectController.lastrc.setDspid(dspid);
                        }
                        InspectTargetSelectController.this.recordservice.saveInspectRecord(lastrc);

                        InterfaceUtils.closeWaiting(ws, typeName + "数据上传成功！");

                        // 刷新体检记录
                        if (refresh) {
                            CloudInspect.cloudInspectController.historyInspectRefresh();
                        } else {
                            onHome();
                        }
                    }
                }
            } else {
                // Missing uploader contact details end the thread here, before any network call.
                InterfaceUtils.closeWaitingErr(ws, "请先维护上传人信息！");
            }

        }).start();
    }

    @FXML
    private void onConfirmforDownload() {
        ObservableList<TargetConvert> items = apptv.getItems();
        List<InspectResultVO> exportList = new ArrayList<>();
        InspectResultVO result_fjb = null;
        InspectResultVO result_em = null;
        InspectResultVO result_top20 = null;
        boolean uploadPatchRes = false;
        boolean uploadVulRes = false;


        for (TargetConvert item : items) {
            if (item.getCheck()) {
                List<InspectResultVO> list = this.targetidMap.get(item.getTargetid());
                InspectResultVO res = list.get(0);
                if (StringUtils.equals("TECHSYSSYS004", res.getTargetcode())) {
                    result_em = res;
                }
                if (StringUtils.equals("APPBIME001", res.getTargetcode())) {
                    result_em = res;
                }
                if (StringUtils.equals("APPBIBD001", res.getTargetcode())) {
                    result_top20 = res;
                }
                if (StringUtils.equals("APPBIFD001", res.getTargetcode())) {
                    result_fjb = res;
                }
                if (StringUtils.equals("PATCHSP001", res.getTargetcode())) {
                    uploadPatchRes = true;
                }
                if (StringUtils.equals("PATCHVUL001", res.getTargetcode())) {
                    uploadVulRes = true;
                }
                exportList.addAll(list);
            }
        }
        if (exportList.size() < 1) {
            AlertUtils.displayError("请勾选需要导出的指标！");
            return;
        }
        List<JSONObject> fjbData = null;
        try {
            fjbData = getFjbData(result_fjb);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        List<JSONObject> enableModules = null;
        try {
            enableModules = getEnableModulesData(result_em);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        List<JSONObject> topBusidata = null;
        try {
            topBusidata = getTopBusidata(result_top20);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }


        JSONObject js = new JSONObject();
        // Empty dspid, since no server call is made when exporting.
        js.put("dspid", "");
        // 离线ID
        String offlineid = lastrc.getOfflineid();
        js.put("offlineid", offlineid);
        js.put("inspects", exportList);
        js.put("attachusage", fjbData);
        js.put("modules", enableModules);
        js.put("top20ofbusiness", topBusidata);


        if (uploadPatchRes) {
            js.put("patchs", patchList);
        }

        if (uploadVulRes) {
            js.put("vuls", vulList);
        }


        ProductInfoVO currProductInfo = CloudInspect.cloudInspectController.getCurrProductInfo();

        JSONObject jsMain = new JSONObject();
        // 类型
        jsMain.put("type", lastrc.getType());
        // The service number goes out only as an MD5 hash in exports, while uploads send it as is.
        jsMain.put("servicenum", EncodeUtils.encodeByMD5(servicenum));
        jsMain.put("versionname", currProductInfo.getProductname());
        // 体检范围
        jsMain.put("items", lastrc.getItems());
        // 评估模型
        jsMain.put("modelinfo", lastrc.getModelinfo());

        // 体检得分
        jsMain.put("score", lastrc.getScore());
        // 体检时间
        jsMain.put("inspecttime", lastrc.getInspecttime());
        // 体检开始时间
        jsMain.put("starttime", lastrc.getStarttime());
        // 体检结束时间
        jsMain.put("endtime", lastrc.getEndtime());
        // 上传时间
        jsMain.put("uploadTime", "");
        // Exports carry no uploader contact data, so these fields stay blank.
        jsMain.put("uploader", "");
        jsMain.put("uploaderEmail", "");
        jsMain.put("uploaderPhone", "");
        // 账套
        jsMain.put("pk_orgs", lastrc.getPk_orgs());
        // 体检年
        jsMain.put("checkyear", lastrc.getCheckyear());
        // 体检月
        jsMain.put("checkmonth", lastrc.getCheckmonth());
        // 上年
        jsMain.put("compareyear", lastrc.getCompareyear());
        // 上月
        jsMain.put("comparemonth", lastrc.getComparemonth());
        // ncversion nc系统版本
        jsMain.put("ncversion", lastrc.getNcversion());
        // 本次体检时间戳
        jsMain.put("ts", lastrc.getTs());
        jsMain.put("spversion", lastrc.getSpversion());
        jsMain.put("clientversion", CloudInspect.cloudInspectController.getClientVersion());
        if (currProductInfo.hasServiceNum()) {
            jsMain.put("productType", "1");
        } else {
            jsMain.put("productType", "0");
            jsMain.put("customName", currProductInfo.getCustomername());
        }
        js.put("main", jsMain);

        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle("导出" + typeName + "数据");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("json", "*.json"));
        // Initial folder is the report base directory from FileUtils, not the record's own
        // `filePath`.
        File defaultpath = new File(FileUtils.getReportBaseDir());
        fileChooser.setInitialDirectory(defaultpath);
        fileChooser.setInitialFileName(this.docName + "数据_" + new Date().getTime() + ".json");

        Stage stage = (Stage) this.apptv.getScene().getWindow();
        File file = fileChooser.showSaveDialog(stage);

        if (file != null) {
            String absolutePath = file.getAbsolutePath();
            String name = file.getName();
            // Declining to overwrite returns at once, which also skips saving the record below.
            if (new File(absolutePath).exists()) {
                if (!AlertUtils.displayConfirmation("将要生成的文件(" + name + ")已经存在,是否覆盖?")) {
                    return;
                }
            }

            try {
                FileUtils.writeStrToFile(file.getAbsolutePath(), js.toJSONString(), "GBK");
                // Returns to the main view before showing success; on a write failure the view
                // stays and the exception message is shown.
                CloudInspect.cloudInspectController.onReturnMain();
                AlertUtils.displayInformation(typeName + "数据导出成功！");

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                AlertUtils.displayError(e.getMessage());
            }

        }
        // Backfills service number and password only when the record had none.
        if (StringUtils.isEmpty(InspectTargetSelectController.lastrc.getServicenum())) {
            InspectTargetSelectController.lastrc.setServicenum(servicenum);
            InspectTargetSelectController.lastrc.setServicepwd(pwd);
        }
        //加入离线ID的存储值
        if (StringUtils.isEmpty(InspectTargetSelectController.lastrc.getOfflineid())) {
            InspectTargetSelectController.lastrc.setOfflineid(offlineid);
        }
        // Reached after a cancelled dialog too, so the record is saved even when no file was
        // written.
        this.recordservice.saveInspectRecord(lastrc);


    }

    /**
     * Reads the file named by the result's app target value under `filePath` as a JSON array, tags
     * each object with the result id, and stops at the first empty object; e.g. [{a:1},{},{b:2}]
     * yields one object. Returns null for a null result and throws with a message when the result
     * is in error, has no file name, the file is missing, or reading fails.
     */
    private List<JSONObject> getFjbData(InspectResultVO result_fjb) throws Exception {
        if (result_fjb == null) {
            return null;
        }

        String errMsg = null;
        List<JSONObject> list = new ArrayList<>();
        // Iserror Y means the check itself failed, so its fail message becomes the error; if that
        // message is empty, the result passes as success with an empty list.
        if (result_fjb.getIserror().equals("Y")) {
            errMsg = result_fjb.getFailmessage();
        } else {
            String fileName = result_fjb.getApptargetvalue();
            if (fileName == null) {
                errMsg = "体检结果记录文件不存在！";
                // A non-empty fail message is appended to the missing-file text.
                String failmsg = result_fjb.getFailmessage();
                if (!StringUtils.isEmpty(failmsg)) {
                    errMsg += failmsg;
                }
            } else {
                File f = new File(filePath + "/" + fileName);
                if (!f.exists()) {
                    errMsg = "体检结果记录文件丢失！";
                } else {
                    // The size is cast to int and the whole file goes into one buffer.
                    int length = (int) f.length();// 文件的长度
                    byte[] dd = new byte[length];// 创建合适文件大小的数组
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(f);
                        in.read(dd);// 将文件中的内容读入到数组中
                        // Bytes are decoded with the platform default charset.
                        String d = new String(dd);
                        JSONArray jsonArr = JSONArray.parseArray(d);
                        for (int i = 0; i < jsonArr.size(); i++) {
                            JSONObject json = jsonArr.getJSONObject(i);

                            // An empty object ends the list; entries after it are dropped.
                            if (json.isEmpty()) {
                                break;
                            } else {
                                json.put("resultid", result_fjb.getResultid());
                                list.add(json);
                            }
                        }
                    } catch (Exception e) {
                        errMsg = "读取体检结果记录文件失败：" + e.getMessage();
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                                logger.error("[文件读取输入流关闭]-存在异常: " + e.getMessage());
                            }
                        }
                    }

                }
            }
        }
        // Any error message becomes an exception; every caller catches and logs it, leaving that
        // payload section null.
        if (StringUtils.isEmpty(errMsg)) {
            return list;
        } else {
            throw new Exception(errMsg);
        }

    }

    /**
     * Same steps and error rules as `getFjbData`, applied to the modules result, but read failures
     * are also logged here.
     */
    private List<JSONObject> getEnableModulesData(InspectResultVO result) throws Exception {
        if (result == null) {
            return null;
        }

        String errMsg = null;
        List<JSONObject> list = new ArrayList<>();
        if (result.getIserror().equals("Y")) {
            errMsg = result.getFailmessage();
        } else {
            String fileName = result.getApptargetvalue();
            if (fileName == null) {
                errMsg = "体检结果记录文件不存在！";
                String failmsg = result.getFailmessage();
                if (!StringUtils.isEmpty(failmsg)) {
                    errMsg += failmsg;
                }
            } else {
                File f = new File(filePath + "/" + fileName);
                if (!f.exists()) {
                    errMsg = "体检结果记录文件丢失！";
                } else {
                    int length = (int) f.length();// 文件的长度
                    byte[] dd = new byte[length];// 创建合适文件大小的数组
                    FileInputStream in = null;

                    try {
                        in = new FileInputStream(f);
                        in.read(dd);// 将文件中的内容读入到数组中
                        String d = new String(dd);
                        JSONArray jsonArr = JSONArray.parseArray(d);
                        for (int i = 0; i < jsonArr.size(); i++) {
                            JSONObject json = jsonArr.getJSONObject(i);

                            if (json.isEmpty()) {
                                break;
                            } else {
                                json.put("resultid", result.getResultid());
                                list.add(json);
                            }
                        }
                    } catch (Exception e) {
                        errMsg = "读取体检结果记录文件失败：" + e.getMessage();
                        logger.error(errMsg, e);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                                logger.error("[文件读取输入流关闭]-存在异常: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }
        if (StringUtils.isEmpty(errMsg)) {
            return list;
        } else {
            throw new Exception(errMsg);
        }

    }


    /**
     * Same steps and error rules as `getEnableModulesData`, applied to the business ranking
     * result.
     */
    private List<JSONObject> getTopBusidata(InspectResultVO result) throws Exception {
        if (result == null) {
            return null;
        }

        String errMsg = null;
        List<JSONObject> list = new ArrayList<>();
        if (result.getIserror().equals("Y")) {
            errMsg = result.getFailmessage();
        } else {
            String fileName = result.getApptargetvalue();
            if (fileName == null) {
                errMsg = "体检结果记录文件不存在！";
                String failmsg = result.getFailmessage();
                if (!StringUtils.isEmpty(failmsg)) {
                    errMsg += failmsg;
                }
            } else {
                File f = new File(filePath + "/" + fileName);
                if (!f.exists()) {
                    errMsg = "体检结果记录文件丢失！";
                } else {
                    int length = (int) f.length();// 文件的长度
                    byte[] dd = new byte[length];// 创建合适文件大小的数组
                    FileInputStream in = null;

                    try {
                        in = new FileInputStream(f);
                        in.read(dd);// 将文件中的内容读入到数组中
                        String d = new String(dd);
                        JSONArray jsonArr = JSONArray.parseArray(d);
                        for (int i = 0; i < jsonArr.size(); i++) {
                            JSONObject json = jsonArr.getJSONObject(i);

                            if (json.isEmpty()) {
                                break;
                            } else {
                                json.put("resultid", result.getResultid());
                                list.add(json);
                            }
                        }
                    } catch (Exception e) {
                        errMsg = "读取体检结果记录文件失败：" + e.getMessage();
                        logger.error(errMsg, e);

                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                                logger.error("[文件读取输入流关闭]-存在异常: " + e.getMessage());
                            }
                        }
                    }


                }
            }
        }
        if (StringUtils.isEmpty(errMsg)) {
            return list;
        } else {
            throw new Exception(errMsg);
        }

    }

    /**
     * 自动上传
     *
     * @param resultList
     * @param inspectRecord
     */
    public void autoUpload(List<InspectResultVO> resultList, InspectRecordVO inspectRecord) {
        // Unattended version of the upload: applies the table's filter to `resultList`, includes
        // every remaining result instead of ticked rows, and uploads for `inspectRecord` on the
        // caller's thread using the product's service number for the check. Any failed step
        // returns with no message and nothing saved.
        List<InspectResultVO> exportList = new ArrayList<>();
        InspectResultVO result_fjb = null;
        InspectResultVO result_em = null;
        InspectResultVO result_top20 = null;
        boolean uploadPatchRes = false;
        boolean uploadVulRes = false;

        for (InspectResultVO result : resultList) {
            String targettype = result.getTargettype();
            if (StringUtils.equals(TargetType.SAPP.getDesc(), targettype)) {
                continue;
            }
            String targetcode = result.getTargetcode();
            if (StringUtils.equals(TargetType.APP.getDesc(), targettype)) {
                if (!StringUtils.equals("APPBIPV001", targetcode) && !StringUtils.equals("APPBIME001", targetcode) && !StringUtils.equals("APPBIBD001", targetcode) && !StringUtils.equals("APPBIFD001", targetcode)) {
                    continue;
                }
            }
            // Without ticks, the later of TECHSYSSYS004 and APPBIME001 in `resultList` decides the
            // modules file.
            if (StringUtils.equals("TECHSYSSYS004", targetcode)) {
                result_em = result;
            }
            if (StringUtils.equals("APPBIME001", targetcode)) {
                result_em = result;
            }
            if (StringUtils.equals("APPBIBD001", targetcode)) {
                result_top20 = result;
            }
            if (StringUtils.equals("APPBIFD001", targetcode)) {
                result_fjb = result;
            }

            if (StringUtils.equals("PATCHSP001", targetcode)) {
                ReturnMsgVO rmv = this.recordservice.getInspectResultPatchList(result.getResultid());
                if (rmv.getStatus() == 0) {
                    List<InspectResultPatchVO> list = (List<InspectResultPatchVO>) rmv.getObject();
                    if (list != null && list.size() > 0) {
                        for (InspectResultPatchVO patch : list) {
                            patch.setServerinfo(result.getServerip());
                            patch.setNchome(result.getNchome());
                            this.patchList.add(patch);
                            // The flag is set only when a row is actually added, so a patch result
                            // with no rows leaves the section out; the button path goes by the
                            // tick instead.
                            uploadPatchRes = true;
                        }
                    }
                } else {
                    logger.error("获取安全补丁检测信息失败！" + result.getServerip());
                }
            }

            if (StringUtils.equals("PATCHVUL001", targetcode)) {
                ReturnMsgVO rmv = this.recordservice.getInspectResultVulList(result.getResultid());
                if (rmv.getStatus() == 0) {
                    List<InspectResultVulVO> vuls = (List<InspectResultVulVO>) rmv.getObject();
                    if (vuls != null && vuls.size() > 0) {
                        for (InspectResultVulVO vul : vuls) {
                            vul.setServerinfo(result.getServerip());
                            vul.setNchome(result.getNchome());
                            this.vulList.add(vul);
                            uploadVulRes = true;
                        }
                    }
                } else {
                    logger.error("获取安全漏洞检测信息失败！" + result.getServerip());
                }
            }

            // Each filtered result is sent individually; there is no merging by target id here.
            exportList.add(result);

        }

        // Set before the readers below so the files come from this record's folder; it replaces
        // any folder set by an earlier table load.
        this.filePath = inspectRecord.getReportdir();//报告保存路径
        List<JSONObject> fjbData = null;
        try {
            fjbData = getFjbData(result_fjb);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        List<JSONObject> enableModules = null;
        try {
            enableModules = getEnableModulesData(result_em);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        List<JSONObject> topBusidata = null;
        try {
            topBusidata = getTopBusidata(result_top20);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        JSONObject js = new JSONObject();
        // 离线ID
        String offlineid = inspectRecord.getOfflineid();
        js.put("offlineid", offlineid);
        js.put("inspects", exportList);
        js.put("attachusage", fjbData);
        js.put("modules", enableModules);
        js.put("top20ofbusiness", topBusidata);
        if (uploadPatchRes) {
            js.put("patchs", patchList);
        }
        if (uploadVulRes) {
            js.put("vuls", vulList);
        }

        JSONObject jsMain = new JSONObject();
        ProductInfoVO currProductInfo = CloudInspect.cloudInspectController.getCurrProductInfo();
        jsMain.put("servicenum", currProductInfo.getServicenum());
        jsMain.put("versionname", currProductInfo.getProductname());
        jsMain.put("type", inspectRecord.getType());
        jsMain.put("items", inspectRecord.getItems());
        jsMain.put("modelinfo", inspectRecord.getModelinfo());
        jsMain.put("uploader", currProductInfo.getLinkman());
        jsMain.put("uploaderEmail", currProductInfo.getLinkmail());
        jsMain.put("uploaderPhone", currProductInfo.getLinkphone());
        jsMain.put("ncversion", inspectRecord.getNcversion());
        jsMain.put("spversion", inspectRecord.getSpversion());
        jsMain.put("clientversion", CloudInspect.cloudInspectController.getClientVersion());
        if (currProductInfo.hasServiceNum()) {
            jsMain.put("productType", "1");
        } else {
            jsMain.put("productType", "0");
            jsMain.put("customName", currProductInfo.getCustomername());
        }

        js.put("main", jsMain);

        ReturnMsgVO rmv = dspService.isInspectConnected();
        // Status 0 means success for these calls; anything else skips the rest silently.
        if (rmv.getStatus() == 0) {
            rmv = dspService.getAES256Key();
            if (rmv.getStatus() == 0) {
                String cloudPubKey = (String) rmv.getObject();

                rmv = dspService.uploadcheck(cloudPubKey, offlineid, currProductInfo.getServicenum());
                if (rmv.getStatus() != 0) {
                    return;
                }
                //获取dspid
                String dspid = inspectRecord.getDspid();
                // If getpkbill fails, the upload stops without a message, like the other failed
                // steps.
                if (StringUtils.isEmpty(dspid)) {
                    rmv = dspService.getpkbill(cloudPubKey, offlineid, inspectRecord, currProductInfo);
                    if (rmv.getStatus() != 0) {
                        return;
                    }
                    dspid = (String) rmv.getObject();
                }
                //数据上传
                js.put("dspid", dspid);
                rmv = dspService.uploadInspect(cloudPubKey, js.toJSONString());
                // Only status 1 counts as failure for the upload itself, as in the button path.
                if (rmv.getStatus() == 1) {
                    return;
                }
                inspectRecord.setServicenum(currProductInfo.getServicenum());
                inspectRecord.setServicepwd(currProductInfo.getServicepwd());
                inspectRecord.setLinkmail(currProductInfo.getLinkmail());
                inspectRecord.setLinkman(currProductInfo.getLinkman());
                inspectRecord.setLinkphone(currProductInfo.getLinkphone());
                inspectRecord.setIsuploaded("Y");

                // Stores a new dspid only when the record had none, so an existing one is kept.
                if (StringUtils.isEmpty(inspectRecord.getDspid())) {
                    inspectRecord.setDspid(dspid);
                }
                // Saved only after a successful upload; every earlier return leaves the record
                // unchanged in storage.
                this.recordservice.saveInspectRecord(inspectRecord);
            }
        }
    }
}
