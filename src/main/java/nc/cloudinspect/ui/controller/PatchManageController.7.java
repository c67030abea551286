package nc.cloudinspect.ui.controller;

import com.alibaba.fastjson.JSONObject;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import nc.cloudinspect.service.enums.PatchStatus;
import nc.cloudinspect.service.enums.SyncStatus;
import nc.cloudinspect.service.utils.CacheUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.DomainVO;
import nc.cloudinspect.service.vo.ModuleVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.DetectResultVO;
import nc.cloudinspect.ui.vo.EnvCheckResultsTableVO;
import nc.cloudinspect.ui.vo.SearchPatchTableVO;

import org.apache.commons.collections4.CollectionUtils;
import org.ehcache.Cache;

public class PatchManageController {

    /**
     * switcher tab
     */
    @FXML private ComboBox<ModuleVO> module2Cb;
    @FXML private ComboBox<String> status2Cb;
    @FXML private ComboBox<String> source2Cb;
    @FXML private ComboBox<String> sync2Cb;
    @FXML private DatePicker fromdateDp;
    @FXML private DatePicker todateDp;
    @FXML private TextField search2Tf;

    /**
     * search patch
     */
    @FXML private ComboBox<DomainVO> realm3Cb;
    @FXML private ComboBox<ModuleVO> module3Cb;
    @FXML private ComboBox<String> instState3Cb;
    @FXML private JFXCheckBox spJCB;
    @FXML private JFXCheckBox mpJCB;
    @FXML private TextField search3Tf;

    @FXML private TableView<SearchPatchTableVO> searchPatchTv;
    @FXML private TableColumn<SearchPatchTableVO, String> icon3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> id3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> operate3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> name3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> code3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> issuedes3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> issueinf3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> version3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> realm3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> module3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> level3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> status3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> type3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> deploy3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> issp3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> sptype3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> ismp3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> date3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> author3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> dept3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> usenote3Tc;
    @FXML private TableColumn<SearchPatchTableVO, String> download3Tc;

    /**
     * EnvCheck
     */
    @FXML private Tab envCheckTab;
    @FXML private HBox t1Hb;
    @FXML private Label t1Lb;
    @FXML private HBox result1Hb1;
    @FXML private Label result1Lb;
    @FXML private HBox result1Hb2;
    @FXML private ImageView resultD1Img;
    @FXML private ImageView result1Img;
    @FXML private Label lostNum1Lb1;
    @FXML private Label lostNum1Lb2;
    @FXML private Label errorNum1Lb;
    @FXML private JFXButton checkProdEnvBtn;
    @FXML private VBox result1Vb;
    @FXML private TableView<EnvCheckResultsTableVO> data1Tv;

    /**
     * TestCheck
     */
    @FXML private Tab testCheckTab;

    private String hasEnvCheckedKey = "EnvChecked";
    private String envCheckedDataKey = "EnvCheckedData";
    private String envCheckedResultKey = "EnvCheckedResult";
    private boolean hasEnvChecked = false;

    /**
     * @Description: setSearchPatchTable(搜索补丁表列设置)
     */
    private void setSearchPatchTable() {
        PatchManageController pmctr = this;
        this.icon3Tc.setCellFactory(col -> _lambda$setSearchPatchTable$43(col));
        this.operate3Tc.setCellFactory(col -> _lambda$setSearchPatchTable$44(pmctr, col));
        this.id3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.ID));
        this.name3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.NAME));
        this.name3Tc.setCellFactory(col -> _lambda$setSearchPatchTable$45(col));
        this.code3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.CODE));
        this.code3Tc.setCellFactory(col -> _lambda$setSearchPatchTable$46(col));
        this.issuedes3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.ISSUEDES));
        this.issuedes3Tc.setCellFactory(col -> _lambda$setSearchPatchTable$47(col));
        this.issueinf3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.ISSUEINF));
        this.issueinf3Tc.setCellFactory(col -> _lambda$setSearchPatchTable$48(col));
        this.version3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.VERSION));
        this.realm3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.REALM));
        this.module3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.MODULE));
        this.level3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.LEVEL));
        this.level3Tc.setCellFactory(col -> _lambda$setSearchPatchTable$49(col));
        this.status3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.STATUS));
        this.status3Tc.setCellFactory(col -> _lambda$setSearchPatchTable$50(col));
        this.type3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.TYPE));
        this.deploy3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.DEPLOY));
        this.deploy3Tc.setCellFactory(col -> _lambda$setSearchPatchTable$51(col));
        this.issp3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.ISSP));
        this.issp3Tc.setCellFactory(col -> _lambda$setSearchPatchTable$52(col));
        this.sptype3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.SPTYPE));
        this.ismp3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.ISMP));
        this.ismp3Tc.setCellFactory(col -> _lambda$setSearchPatchTable$53(col));
        this.date3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.DATE));
        this.author3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.AUTHOR));
        this.dept3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.DEPT));
        this.usenote3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.USENOTE));
        this.usenote3Tc.setCellFactory(col -> _lambda$setSearchPatchTable$54(col));
        this.download3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.DOWNLOAD));
        this.searchPatchTv.setRowFactory(tv -> _lambda$setSearchPatchTable$56(tv));
    }

    private String getQryCondition(){
        String condition = "";
        ProductInfoVO pivo = CloudInspect.cloudInspectController.getCurrProductInfo();
        String serviceNum = pivo.getServicenum();
        condition += " and servicenum='" + serviceNum + "'";

        String module = this.module2Cb.getValue().getName();
        if (!StringUtils.equals("全部", module)) {
            condition += " and modulename='" + module + "'";
        }

        String status = this.status2Cb.getValue();
        if (!StringUtils.equals("全部", status)) {
            int flag = 1;
            if (StringUtils.equals(PatchStatus.ROLLBACK.getName(), status)) {
                flag = 2;
            } else if (StringUtils.equals(PatchStatus.MARKINSTALL.getName(), status)) {
                flag = 6;
            }
            condition += " and patchstatus=" + flag;
        }else{
            condition += " and patchstatus in (1,2,6)";
        }

        String source = this.source2Cb.getValue();
        if (!StringUtils.equals("全部", source)) {
            if (StringUtils.equals("ISM问题补丁", source)) {
                condition += " and installgenerate in ('dev','support')";
            } else if (StringUtils.equals("平台推送补丁", source)) {
                condition += " and installgenerate='syspush'";
            } else if (StringUtils.equals("平台下载通版补丁", source)) {
                condition += " and installgenerate='downloadCommon'";
            } else if (StringUtils.equals("第三方补丁", source)) {
                condition += " and installgenerate ='client'";
            } else {
                condition += " and installgenerate='" + source + "'";
            }
        }

        String sync = this.sync2Cb.getValue();
        if (!StringUtils.equals("全部", sync)) {
            int flag = 0;
            if (StringUtils.equals(SyncStatus.YES.getDesc(), sync)) {
                flag = 1;
            }
            condition += " and synchronizeflag=" + flag;
        }else{
            condition += " and synchronizeflag in (0,1)";
        }

        LocalDate fromDate = this.fromdateDp.getValue();
        if(fromDate != null) {
            String fromDateStr = fromDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            condition += " and handletime>='" + fromDateStr + " 00:00:00'";
        }
        LocalDate toDate = this.todateDp.getValue();
        if(toDate != null) {
            String toDateStr = toDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            condition += " and handletime<='" + toDateStr + " 23:59:59'";
        }

        String search = StringUtils.trim(this.search2Tf.getText());
        if (!StringUtils.isEmpty(search)) {
            // 转义单引号，避免拼接的SQL被破坏
            String safeSearch = search.replace("'", "''");
            condition += " and (patchname like '%" + safeSearch + "%' or patchcode like '%" + safeSearch
                    + "%' or ismbillno like '%" + safeSearch + "%')";
        }
        return condition;
    }

    /**
     * @Description: 搜索补丁归属tab页框架属性条件
     */
    private String getSchCondition(){
        String condition = "";
        String realm = this.realm3Cb.getValue().getName();
        if (!StringUtils.equals("全部", realm)) {
            condition += " and realm='" + realm + "'";
        }

        String module = this.module3Cb.getValue().getName();
        if (!StringUtils.equals("全部", module)) {
            condition += " and module='" + module + "'";
        }

        String inststate = this.instState3Cb.getValue();
        if (!StringUtils.equals("全部", inststate)) {
            condition += " and inststate='" + inststate + "'";
        }

        if(spJCB.isSelected()){
            condition += " and sp='Y'";
        }
        if(mpJCB.isSelected()){
            condition += " and mp='Y'";
        }

        String search = StringUtils.trim(this.search3Tf.getText());
        if (!StringUtils.isEmpty(search)) {
            condition += " and " + search;
        }
        return condition;
    }

    /**
     * @Description: 搜索补丁归属tab页框架属性条件
     */
    private Map<String,Object> getSchQryParams(){
        Map<String,Object> params = new HashMap<>();
        ModuleVO mvo = this.module3Cb.getValue();
        String module = mvo.getName();
        if (StringUtils.equals("全部", module)) {
            DomainVO dvo = this.realm3Cb.getValue();
            String realm = dvo.getName();
            if(!StringUtils.equals("全部", realm)) {
                params.put("pkDomain", dvo.getPk());
            }
        }else{
            params.put("pkModule", mvo.getPk());
        }

        String inststate = this.instState3Cb.getValue();
        if (!StringUtils.equals("全部", inststate)) {
            if(StringUtils.equals(PatchStatus.UNINSTALL.getName(),inststate)){
                params.put("installState", PatchStatus.UNINSTALL.getCode());
            }
            if(StringUtils.equals(PatchStatus.INSTALLED.getName(),inststate)){
                params.put("installState", PatchStatus.INSTALLED.getCode());
            }
        }

        if(spJCB.isSelected()){
            params.put("isSafety", "1");
        }
        if(mpJCB.isSelected()){
            params.put("isNecessary", "1");
        }

        String search = StringUtils.trim(this.search3Tf.getText());
        if (!StringUtils.isEmpty(search)) {
            params.put("keywords", search);
        }
        return params;
    }

    /**
     * @Description: 环境检测tab页
     */
    @FXML
    private void onChangeEnvTab() {
        if (this.envCheckTab.isSelected()) {
            setDatasetProd(null);
            onShowEnvResults();
        }
    }

    /**
     * @Description: 测试环境体检tab页
     */
    @FXML
    private void onChangeTestTab() {
        if (testCheckTab.isSelected()) {
            setDatasetTest(null);
            onShowTestResults();
        }
    }

    /**
     * @Description: 生产环境展示
     */
    private void onShowEnvResults() {
        ProductInfoVO currPiVO = CloudInspect.cloudInspectController.getCurrProductInfo();
        String cachename = currPiVO.getServicenum() + "-Prod-" + "CHECK";
        Cache<String, String> cache = CacheUtils.getMemCache(cachename, String.class, String.class);
        String hasChcked = cache.get(this.hasEnvCheckedKey);
        String btnText = "检测生产环境";
        String resultImgPath = "img/icon_pm_low.png";
        String imgPath = "img/icon_pm_done.png";
        Color c = Color.web("#2abf1d");
        String lostNum1 = "0";
        String lostNum2 = "0";
        String errorNum = "0";
        String resultStr = "恭喜您！生产环境代码是一致的。";
        if(StringUtils.isEmpty(hasChcked)){
            this.hasEnvChecked = false;
            imgPath = "img/icon_check_default.png";
            InterfaceUtils.showOrHide(new Node[]{this.t1Hb, this.t1Lb, this.result1Vb}, true);
            InterfaceUtils.showOrHide(new Node[]{this.result1Hb1, this.result1Hb2, this.data1Tv}, false);
        }else{
            this.hasEnvChecked = true;
            btnText = "重新检测";
            List<DetectResultVO> conflicts = new ArrayList<>();
            String conflictsStr = cache.get(this.envCheckedDataKey);
            List<JSONObject> jsonList = JSONObject.parseObject(conflictsStr, List.class);
            if(CollectionUtils.isEmpty(jsonList)){
                setDatasetProd(null);
                resultImgPath = "img/icon_pm_done.png";
                imgPath = "img/icon_check_pass.png";
                InterfaceUtils.showOrHide(new Node[]{this.result1Vb, this.result1Hb1, this.result1Hb2}, true);
                InterfaceUtils.showOrHide(new Node[]{this.t1Hb, this.t1Lb, this.data1Tv}, false);
            }else{
                for(JSONObject json : jsonList){
                    conflicts.add(JSONObject.parseObject(json.toJSONString(), DetectResultVO.class));
                }
                String jsonStr = cache.get(this.envCheckedResultKey);
                JSONObject json = JSONObject.parseObject(jsonStr);
                if(json.getBooleanValue("isModulesNumCheck")){
                    resultStr = "生产环境各个服务器节点模块不一致，请调整模块一致后再次体检！";
                }else{
                    resultStr = "生产环境各个服务器节点代码不一致！注：选中表格后（Ctrl+D）导出数据";
                    this.data1Tv.setOnKeyPressed(event -> _lambda$onShowEnvResults$58(event));
                }
                c = Color.web("#fb3d3d");
                resultImgPath = "img/icon_pm_middle.png";
                lostNum1 = "" + json.getIntValue("selfLost");
                lostNum2 = "" + json.getIntValue("otherLost");
                errorNum = "" + json.getIntValue("notConsistent");

                ObservableList<EnvCheckResultsTableVO> objList = FXCollections.observableArrayList();
                if(conflicts.size() > 0){
                    int i = 0;
                    for(DetectResultVO detectResultVO : conflicts){
                        i++;
                        EnvCheckResultsTableVO vo = new EnvCheckResultsTableVO();
                        vo.setSnum("" + i);
                        // 本服务器IP地址
                        vo.setIp(detectResultVO.getServerIp());
                        // 对比服务器的IP地址
                        vo.setOip(detectResultVO.getOtherSideIp());
                        // 目标文件名
                        vo.setFname(detectResultVO.getFileName());
                        // 文件状态
                        vo.setStatus(detectResultVO.getStatus());
                        // 对比结果
                        vo.setCompare(detectResultVO.getDescription());
                        // 本服务器文件路径
                        vo.setFpath(detectResultVO.getFilePath());
                        // 对比服务器文件路径
                        vo.setOfpath(detectResultVO.getOtherfilePath());
                        // 本文件大小
                        vo.setFsize(detectResultVO.getFileLen());
                        // 对比文件大小
                        vo.setOfsize(detectResultVO.getOtherfileLen());
                        // 本文件最后修改时间
                        vo.setFlmtime(detectResultVO.getLastModifyTime());
                        // 对比文件最后修改时间
                        vo.setOflmtime(detectResultVO.getOtherlastModifyTime());
                        objList.add(vo);
                    }
                    setDatasetProd(conflicts);
                }else {
                    EnvCheckResultsTableVO vo = new EnvCheckResultsTableVO();
                    objList.add(vo);
                }
                this.data1Tv.setItems(objList);
                InterfaceUtils.showOrHide(new Node[]{this.result1Hb1, this.result1Hb2, this.data1Tv}, true);
                InterfaceUtils.showOrHide(new Node[]{this.t1Hb, this.t1Lb, this.result1Vb}, false);
            }
        }
        this.checkProdEnvBtn.setText(btnText);
        // 体检结果图
        this.result1Img.setImage(new Image(CloudInspect.class.getResourceAsStream(resultImgPath)));
        // 检测状态图
        this.resultD1Img.setImage(new Image(CloudInspect.class.getResourceAsStream(imgPath)));
        // 体检结果信息
        this.result1Lb.setText(resultStr);
        // 本端缺失数
        this.lostNum1Lb1.setText(lostNum1);
        this.lostNum1Lb1.setTextFill(c);
        // 对端缺失数
        this.lostNum1Lb2.setText(lostNum2);
        this.lostNum1Lb2.setTextFill(c);
        // 不一致数
        this.errorNum1Lb.setText(errorNum);
        this.errorNum1Lb.setTextFill(c);
    }

}
