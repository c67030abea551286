/*
 * Screen for choosing the active inspection model. loadData fills tv2 from the service's list of
 * valid models and draws a radio button for each row in one shared toggle group, copying the
 * selection into each row's check flag. onConfirm reads the checked row and saves it with
 * setInspectModelSelected, then returns to the main screen on success. When no model exists, a
 * single placeholder row with modelid 0 is shown without a radio button, and the confirm button is
 * disabled.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXButton;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import nc.cloudinspect.service.baseinfo.InspectModelService;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectModelVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.vo.ModelConvert;

/**
 * 体检模型切换
 */
public class ModelChangeController {

    @FXML
    private VBox root;

    @FXML
    private GridPane title;

    /**
     * Every radio button in the check column joins this one group, so selecting one deselects the
     * others that are visible.
     */
    private final ToggleGroup group2 = new ToggleGroup();

    @FXML
    private TableView<ModelConvert> tv2;

    @FXML
    private TableColumn<ModelConvert, String> tcol_check;

    @FXML
    private TableColumn<ModelConvert, String> modelcode;

    @FXML
    private TableColumn<ModelConvert, String> modelname;

    @FXML
    private TableColumn<ModelConvert, String> targetinfo;

    @FXML
    private TableColumn<ModelConvert, String> modelid;

    @FXML
    private JFXButton confirmBtn;

    @FXML
    private JFXButton cancelBtn;

    /**
     * Holds the last list of models returned by the service.
     */
    private List<InspectModelVO> syslist = new ArrayList<>();

    private InspectModelService modelService = new InspectModelService();

    /**
     * 返回主界面
     */
    @FXML
    private void onHome() {
        CloudInspect.cloudInspectController.onReturnMain();
    }

    /**
     * 窗口最小化
     */
    @FXML
    private void onMini() {
        CloudInspect.cloudInspectController.minimizeWin();
    }

    /**
     * 关闭窗口
     */
    @FXML
    private void onClose() {
        CloudInspect.cloudInspectController.onCloseWin();
    }

    /**
     * 确定按钮
     */
    @FXML
    private void onConfirm() {
        StringBuffer msg = new StringBuffer();
        ObservableList<ModelConvert> rlist2 = tv2.getItems();// 模型列表
        Long modelid = null;
        // 获取选中的模型
        if (rlist2 != null && rlist2.size() > 0) {
            // 未设置体检模型信息，需要先到体检模型设置中配置模型信息
            if (rlist2.size() == 1 && rlist2.get(0).getModelid() == 0L) {
                msg.append("未设置体检模型信息，请先到体检模型设置中配置体检模型信息！");
                AlertUtils.displayWarning(msg.toString());
                return;
            } else {
                // If several rows were flagged, the last one in the list wins.
                for (ModelConvert sc : rlist2) {
                    if (sc.getCheck()) {
                        modelid = sc.getModelid();
                    }
                }
                // When no row is checked, the method returns without any message.
                if(modelid!=null) {
                    ReturnMsgVO rv = modelService.setInspectModelSelected(modelid);
                    // The service reports success with status 0; its message is shown both on
                    // success and on failure.
                    if(rv !=null && rv.getStatus()==0) {
                        AlertUtils.displayInformation(rv.getMessage());
                        onHome();
                    }else { //设置失败
                        AlertUtils.displayError(rv.getMessage());
                    }
                    
                }
                return;
            }
        } else {
            msg.append("未设置体检模型信息，请先到体检模型设置中配置体检模型信息！");
            AlertUtils.displayWarning(msg.toString());
            return;
        }
    }

    /**
     * 页面元素初始化
     */
    @FXML
    public void initialize() {
        // 加载数据
        loadData();
    }

    /**
     * 加载可用的体检模型列表
     */
    public void loadData() {
        StringBuffer sb = new StringBuffer();

        // 单选框列
        tcol_check.setCellFactory(column -> {
            // Cells are recycled, so the radio button is rebuilt on every update and its initial
            // state is read from the row's check flag. That flag is the state onConfirm relies on.
            TableCell<ModelConvert, String> cell = new TableCell<ModelConvert, String>() {
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(null);
                    setGraphic(null);

                    if (!empty) {
                        // The button's label is the 1-based row number.
                        RadioButton rb1 = new RadioButton("" + (this.getIndex() + 1));
                        rb1.setToggleGroup(group2);
                        rb1.setStyle("-fx-mark-color: #537CFF ;");
                        ModelConvert sc = this.getTableView().getItems().get(this.getIndex());
                        if (sc.getCheck()) {
                            rb1.setSelected(true);
                        }
                        // If the button is selected, every row's flag is cleared and then this
                        // row's flag is set, so at most one row stays flagged. If the button ends
                        // up unselected, only this row's flag is cleared.
                        rb1.setOnMouseClicked(event -> {
                            // 处理互斥逻辑
                            if (rb1.isSelected()) {
                                ObservableList<ModelConvert> dblist = this.getTableView().getItems();
                                for (ModelConvert scT : dblist) {
                                    scT.setCheck(false);
                                }
                            }
                            ModelConvert sc1 = this.getTableView().getItems().get(this.getIndex());
                            sc1.setCheck(rb1.isSelected());
                        });

                        // The placeholder row, with id 0, gets no graphic, so it cannot be
                        // selected.
                        if(sc.getModelid()!=0L) {
                            this.setGraphic(rb1); //占位行不显示选择框
                        }
                        
                    }
                }
            };

            return cell;
        });
        modelname.setCellValueFactory(new PropertyValueFactory<>(ModelConvert.MODELNAME));
        modelcode.setCellValueFactory(new PropertyValueFactory<>(ModelConvert.MODELCODE));
        modelid.setCellValueFactory(new PropertyValueFactory<>(ModelConvert.MODELID));
        targetinfo.setCellValueFactory(new PropertyValueFactory<>(ModelConvert.TARGETINFO));
        tv2.setEditable(true);

        // Placeholder row shown when the service returns an empty list.
        ModelConvert temp = new ModelConvert();
        String sp = "";
        temp.setModelid(0L);
        temp.setModelname(sp);
        temp.setModelcode(sp);
        temp.setTargetinfo(sp);
        temp.setCheck(false);
        List<ModelConvert> templist = new ArrayList<ModelConvert>();
        templist.add(temp);

        // b1 is never set to true in this method, so the button-disabling condition below depends
        // only on b2.
        boolean b1 = false;
        boolean b2 = false;

        // 获取可用的体检模型信息
        ReturnMsgVO rv = modelService.getValidInspectModelList();
        double cellheight = 35.5;
        int offsetheight = 20;
        // The table's height fits at most four slots: 35.5 × size + 20. For example, 2 models give
        // size 3 and a height of 126.5, while 5 models give size 4 and a height of 162. When the
        // status is not 0, the height is left unchanged.
        int size = 4;
        if (rv.getStatus() == 0) {
            syslist = (List<InspectModelVO>) rv.getObject();
            if (syslist != null && syslist.size() > 0) {
                ObservableList<ModelConvert> objlist = FXCollections.observableArrayList(convert(syslist));
                tv2.setItems(objlist);
                tcol_check.setEditable(true);

                // 设置高度
                if (syslist.size() > 3) {
                    size = 4;
                } else {
                    // With three or fewer models, one slot more than the model count is reserved.
                    size = syslist.size() + 1;
                }
                b2 = true;
            } else {
                // An empty list shows the unchecked placeholder row, and the check column is made
                // non-editable.
                tv2.setItems(FXCollections.observableArrayList(templist));
                tcol_check.setEditable(false);
                b2 = false;
            }
            tv2.setPrefHeight(cellheight * size + offsetheight);
        } else {
            // A failure message is collected here and shown once, after the button states are set.
            sb.append(rv.getMessage() + "\n");
        }


        // 没有可用的体检模型时，确定按钮不可用
        if (!b1 && !b2) {
            confirmBtn.setDisable(true); // 确定按钮不可用
            cancelBtn.setDisable(false);// 取消按钮可用
        }

        if (sb != null && sb.length() > 0) {
            AlertUtils.displayError(sb.toString());
        }
    }

    /**
     * 将体检模型VO 转为 页面显示VO
     */
    public List<ModelConvert> convert(List<InspectModelVO> list) {
        List<ModelConvert> listconvert = new ArrayList<>();
        for (InspectModelVO model : list) {
            ModelConvert con = new ModelConvert();
            con.setModelid(model.getModelid().longValue());
            con.setModelname(model.getModelname());
            con.setModelcode(model.getModelcode());
            con.setTargetinfo(model.getTargetinfo());
            // Only an exact "Y" marks a model as the currently selected one.
            if (StringUtils.equals(model.getIsselected(), "Y")) {
                con.setCheck(true);
            } else {
                con.setCheck(false);
            }
            listconvert.add(con);
        }
        return listconvert;
    }

}
