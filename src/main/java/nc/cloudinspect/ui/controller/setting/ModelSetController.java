/*
 * Runs the inspection-model settings screen, which switches between three views inside one root: a
 * table of saved models, a card for editing a model's code, name, default flag and chosen targets,
 * and a card for parameters of models whose target summary contains the SAPP type. initialize
 * loads the model list from InspectModelService and wires up the cells and listeners. The row
 * buttons lead to onEdit, onModelDelete and onSapp, and onSave and onReturn empty the list and
 * rerun initialize to get back to the table. Targets move between two four-level string trees
 * (type, scope, model, target name) built from per-type maps cached in fields, and onSave maps the
 * selected tree back to target ids by name. The parameter card loads data sources, periods and
 * organisations for each server, keeps the chosen organisations in orgSelectedList, and onSappSave
 * posts them together with the two periods.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Callback;
import javafx.util.StringConverter;

import nc.cloudinspect.service.baseinfo.InspectModelService;
import nc.cloudinspect.service.baseinfo.SAppParamService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.TargetType;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectModelParamVO;
import nc.cloudinspect.service.vo.InspectModelTargetVO;
import nc.cloudinspect.service.vo.InspectModelVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.OrgInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.AutoCompleteComboBoxListener;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.utils.TreeUtils;
import nc.cloudinspect.ui.vo.ModelTableViewVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller bound by FXML injection. Which card is showing is set only by
 * InterfaceUtils.showAndHide calls, and the isEdit flag records whether leaving the screen should
 * ask for confirmation first.
 */
public class ModelSetController {


    /**
     * Logs exceptions caught while loading models and targets; the user also sees an error dialog
     * in those cases.
     */
    private Logger logger = LogManager.getLogger(this.getClass());
    // 整体界面
    @FXML
    public VBox root;
    // 关闭
    @FXML
    public Button closebtn;
    //整体：new - #viewList：TableView
    @FXML
    public JFXButton newBtn;
    //整体：save-保存界面中数据
    @FXML
    public JFXButton saveBtn;
    //整体：return-返回首页
    @FXML
    public JFXButton returnBtn;

    /** 高级应用指标 start **/
    //高级应用：保存
    @FXML
    public JFXButton sappSaveBtn;
    //高级应用：返回
    @FXML
    public JFXButton sappReturnBtn;
    /** 高级应用指标 end **/

    @FXML
    public GridPane title;
    // 参数设置卡片
    @FXML
    public GridPane viewCard;
    // 参数设置卡片内容
    @FXML
    public Label modelcodeTag;
    //参数设置卡片内容
    @FXML
    public Label modelnameTag;
    //参数设置卡片内容
    @FXML
    public TextField modelcodeText;
    //参数设置卡片内容
    @FXML
    public TextField modelnameText;
    //参数设置卡片内容-radio
    @FXML
    public RadioButton isselectedY;
    //参数设置卡片内容-radio
    @FXML
    public RadioButton isselectedN;
    //参数设置卡片内容-隐藏
    @FXML
    public TextField modelid;





    //高级应用卡片
    @FXML
    public GridPane sappViewCard;
    /** 高级应用卡片内容 start **/
    @FXML
    public TextField modelparamid;
    @FXML
    public Label checkdateTag;
    @FXML
    public Label comparedateTag;
    //检查时间
    @FXML
    public ComboBox<String> checkdate;
    //对比时间
    @FXML
    public ComboBox<String> comparedate;
    //数据源
    @FXML
    public ComboBox<ServerVO> datasource;
    /** 高级应用卡片内容 end **/

    /** 首页：参数设置-table（ModelTableViewVO） **/
    @FXML
    public AnchorPane viewListPane;
    @FXML
    public TableView<ModelTableViewVO> viewList;
    @FXML
    public TableColumn<ModelTableViewVO, String> t_modelcode;
    @FXML
    public TableColumn<ModelTableViewVO, String> t_modelname;
    @FXML
    public TableColumn<ModelTableViewVO, Boolean> t_isselected;
    @FXML
    public TableColumn<ModelTableViewVO, String> t_targetinfo;
    @FXML
    public TableColumn<ModelTableViewVO, Boolean> t_ispreset;
    @FXML
    public TableColumn<ModelTableViewVO, String> t_modelid;
    /** 首页：参数设置-table **/

    @FXML
    private TableColumn<ModelTableViewVO, String> t_opt;

    /** 参数设置-指标选择-双树 start **/
    @FXML
    private TreeView<String> allTreeView;

    @FXML
    private TreeView<String> selectedTreeView;


    /** 高级应用-指标参数设置-双树 start **/
    @FXML
    private TreeView<OrgInfoVO> sappAllTreeView;

    @FXML
    private TreeView<OrgInfoVO> sappSelectedTreeView;
    /** 高级应用-指标参数设置-双树 end **/





    @FXML
    public TextField allTreeSelectText;
    @FXML
    public TextField selectedTreeSelectText;
    /** 参数设置-指标选择-双树 end **/

    /** 模型集合-table start **/
    //List转table：
    private ObservableList<ModelTableViewVO> modelOblist;

    /** 模型集合-table end **/

    //编辑状态
    private boolean isEdit;


    /**
     * Cache of the TECH target catalogue, keyed by scope and then by model name, each leading to
     * the list of targets. initInspectMap fills it once on first use, and the tree builders and
     * getInspectModelTargetList read it through getInspectMapByType.
     */
    Map<String, Map<String, List<InspectTargetVO>>> techInspectMap = null;
    /**
     * Same cache as techInspectMap, but for the APP target type.
     */
    Map<String, Map<String, List<InspectTargetVO>>> appInspectMap = null;
    /**
     * Same cache, for the SAPP target type; a model with targets of this type gets the parameter
     * button and the parameter card.
     */
    Map<String, Map<String, List<InspectTargetVO>>> sappInspectMap = null;
    /**
     * Same cache, for the PATCH target type.
     */
    Map<String, Map<String, List<InspectTargetVO>>> patchInspectMap = null;

    /** 高级应用-树查询集合 start **/
    //所有组织集合
    private List<OrgInfoVO> orgAllList;
    //已选组织集合
    private List<OrgInfoVO> orgSelectedList;

    /** 高级应用-树查询集合 end **/

    //年月
    private SimpleDateFormat sf;
    //接口调用
    private InspectModelService service;
    /**
     * Supplies the list of database servers that fills the datasource combo on the parameter card.
     */
    private ServerService serverService;
    /**
     * Queries one chosen server for its available periods and its organisation list, which fill
     * the date combos and the organisation trees.
     */
    private SAppParamService sAppParamService;

    /**
     * Records the table row index of the most recent edit or copy click; the edit button handler
     * sets it just before calling onEdit.
     */
    private int editIndex;

    /**
     * Autocomplete helpers wrapped around the two period combos. initSappTree must call setData on
     * them every time it replaces the combo items, so that typed text is matched against the
     * current server's periods.
     */
    AutoCompleteComboBoxListener<String> checkdateListener = null;
    AutoCompleteComboBoxListener<String> comparedateListener = null;

    // Set once the combo box listeners are attached, so re-running initialize adds no more.
    private boolean comboBoxEventAdded = false;

    /**
     * 1.构造方法、声明变量、初始化、事件、方法
     */
    public ModelSetController() {
        // Backing list for the model table. loadData only ever appends to it, so each caller that
        // reruns initialize empties it first; otherwise every model would be listed twice.
        this.modelOblist = FXCollections.observableArrayList();
        this.isEdit = false;
        this.orgAllList = new ArrayList<>();
        this.orgSelectedList = new ArrayList<>();
        // Formats the current month as year, hyphen, month. onSappSave splits the period values on
        // that hyphen, so defaults made here have the shape that check expects.
        this.sf = new SimpleDateFormat("yyyy-MM");
        this.service = new InspectModelService();
        this.serverService = new ServerService();
        this.sAppParamService = new SAppParamService();
        // Each service is created once per controller, so the field caches and cached maps last as
        // long as this screen instance.
        this.editIndex = 0;

    }

    /**
     * 2.界面加载
     */
    @FXML
    private void initialize() {
        /** 整体初始界面 start **/
        this.isEdit = false;
        //new #viewList
        InterfaceUtils.showAndHide(new Node[]{this.viewList, this.newBtn}, new
                Node[]{this.viewCard, this.saveBtn, this.returnBtn, this.sappViewCard, this.sappSaveBtn, this.sappReturnBtn});
        //clear #viewList-输入框
        this.clearCard();
        /** 首页：参数设置-table 初始界面 end **/

        // isselected
        ToggleGroup tGroup = new ToggleGroup();
        // Putting both radio buttons in one group makes them exclusive, so the saved flag reads
        // only isselectedY.
        this.isselectedY.setToggleGroup(tGroup);
        this.isselectedN.setToggleGroup(tGroup);
        // Unselected is the default; clearCard restores the same state.
        this.isselectedN.setSelected(true);

        // 树初始-multiple selection model
        this.allTreeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Multiple selection lets onRight and onLeft move several targets or whole branches in one
        // click.
        this.selectedTreeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        this.sappAllTreeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        this.sappSelectedTreeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // The organisation trees need a single root to hang top-level organisations on. The
        // all-organisations root is a CheckBoxTreeItem because getSelectedItems and
        // clearSappAllTreeSelect cast every item of that tree to CheckBoxTreeItem.
        this.sappAllTreeView.setRoot(new CheckBoxTreeItem(new OrgInfoVO("","组织","0")));
        this.sappSelectedTreeView.setRoot(new TreeItem(new OrgInfoVO("","组织","0")));

        // Hiding the roots means users see only real organisations; the filter listeners and
        // initSappTree work on the children of these fixed roots.
        this.sappAllTreeView.setShowRoot(false);
        this.sappSelectedTreeView.setShowRoot(false);



        //time init
        checkdate.setPlaceholder(new Label("---请先选择数据源---"));
        // The date combos stay empty until a data source is chosen, because their items are the
        // periods that initSappTree fetches from the selected server.
        comparedate.setPlaceholder(new Label("---请先选择数据源---"));

        datasource.setPlaceholder(new Label("---请选择---"));

        // Listeners are built here with no data. They get their item lists later, through setData
        // in initSappTree.
        this.checkdateListener = new AutoCompleteComboBoxListener<>(checkdate);
        this.comparedateListener = new AutoCompleteComboBoxListener<>(comparedate);


        /** 加载首页：参数设置-table start **/
        try {// 获取有效的体检模型列表
            // ReturnMsgVO carries a status, where 0 means success, plus a message and a payload
            // object; every service call in this class checks the status before it casts the
            // payload.
            ReturnMsgVO serverMsg = this.service.getValidInspectModelList();
            //异常情况
            if (0 != serverMsg.getStatus()){
                // On failure the table is not filled and the rest of the try block is skipped,
                // although checkData below still runs.
                AlertUtils.displayError(serverMsg.getMessage());
                return;
            }
            // 加载模型列表
            this.loadData(serverMsg);
            // 下拉框事件
            if (!this.comboBoxEventAdded) {
                // These combo listeners would fire once per attachment. Because onSave and
                // onReturn call initialize again, the flag keeps them from being attached more
                // than once.
                this.addComboBoxEvent();
                this.comboBoxEventAdded = true;
            }

        } catch (Exception e) {
            // Any exception during loading or wiring is logged and shown as one generic error
            // dialog.
            this.logger.error(e.getMessage(), e);
            AlertUtils.displayError("加载数据库中体检模型列表失败！");
        }
        /** 加载首页：参数设置-table end **/

        // 参数验证
        this.checkData();
    }

    /** 加载首页：参数设置-cell-table start **/
    private void loadData(ReturnMsgVO modelMsg) {
        // The payload is expected to be a list of InspectModelVO; each model becomes one row
        // holding string and boolean properties.
        List<InspectModelVO> modelList = (List<InspectModelVO>) modelMsg.getObject();
        ModelTableViewVO modelTableViewVO = null;
        //list转为ObservableList
        for (InspectModelVO model : modelList) {
            modelTableViewVO = new ModelTableViewVO();
            modelTableViewVO.setT_modelid(StringUtils.nullToString(model.getModelid()));
            modelTableViewVO.setT_modelcode(model.getModelcode());
            modelTableViewVO.setT_modelname(model.getModelname());
            modelTableViewVO.setT_targetinfo(model.getTargetinfo());
            // Flags arrive as "Y" or "N" strings. Only an exact "Y" counts as true, so null or
            // lower-case values show as unchecked.
            modelTableViewVO.setT_ispreset("Y".equals(model.getIspreset()));
            modelTableViewVO.setT_isselected("Y".equals(model.getIsselected()));
            this.modelOblist.add(modelTableViewVO);
        }
        // 首页#viewList 至少有一行空白空间
        if (this.modelOblist.size() <= 0) {
            // With no models, one row with the id "testtest" keeps an empty line in the table. The
            // operations cell checks for that id and shows no buttons on this row.
            this.modelOblist.add(new ModelTableViewVO("testtest"));
        }
        // 给viewList附上List数据，即显示viewList
        this.viewList.setItems(modelOblist);

        //列加载
        this.t_modelid.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ModelTableViewVO, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ModelTableViewVO, String> param) {
                // Returning the row's property, and not a snapshot of its value, lets the cell
                // update when the property changes.
                return param.getValue().getT_modelidProperty();
            }
        });
        this.t_modelcode.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ModelTableViewVO, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ModelTableViewVO, String> param) {
                return param.getValue().getT_modelcodeProperty();
            }
        });

        this.t_modelname.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ModelTableViewVO, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ModelTableViewVO, String> param) {
                return param.getValue().getT_modelnameProperty();
            }
        });

        // This column reads t_targetinfo by reflection through PropertyValueFactory, while the
        // other columns use explicit property getters.
        this.t_targetinfo.setCellValueFactory(new PropertyValueFactory<>("t_targetinfo"));
        // The cell shows the target summary in a Text graphic bound to the cell's item and also
        // calls setText. InterfaceUtils.setTooltip is applied on each update, because summaries
        // can be longer than the column is wide.
        this.t_targetinfo.setCellFactory(column -> {

            TableCell<ModelTableViewVO, String> cell = new TableCell<ModelTableViewVO, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);

                    setText(item);

                    InterfaceUtils.setTooltip(this);
                }
            };

            cell.setAlignment(Pos.CENTER_LEFT);

            Text text = new Text();
            cell.setGraphic(text);
            // Binding the Text to itemProperty keeps the graphic in step when the cell is reused
            // for another row.
            text.textProperty().bind(cell.itemProperty());
            text.setFont(new Font("Microsoft YaHei", 12));

            return cell;
        });

        this.t_ispreset.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ModelTableViewVO, Boolean>, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<ModelTableViewVO, Boolean> param) {
                return param.getValue().getT_ispresetProperty();
            }
        });

        this.t_isselected.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ModelTableViewVO, Boolean>, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<ModelTableViewVO, Boolean> param) {
                return param.getValue().getT_isselectedProperty();
            }
        });

        //checkbox
        this.t_ispreset.setCellFactory(CheckBoxTableCell.forTableColumn(this.t_ispreset));
        // CheckBoxTableCell draws each boolean property as a check box. It is bound to the same
        // properties the value factories return.
        this.t_isselected.setCellFactory(CheckBoxTableCell.forTableColumn(this.t_isselected));

        //数据源 ComboBox
        Callback<ListView<ServerVO>, ListCell<ServerVO>> factory = new Callback<ListView<ServerVO>, ListCell<ServerVO>>() {

            @Override
            public ListCell<ServerVO> call(ListView<ServerVO> param) {
                return new ListCell<ServerVO>() {

                    @Override
                    protected void updateItem(ServerVO item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(empty ? "" : item.getServername());
                    }

                };
            }

        };

        this.datasource.setCellFactory(factory);
        // The button cell is built by calling the factory directly; the ListView argument is
        // unused by it, so null is passed.
        this.datasource.setButtonCell(factory.call(null));
        /** 巧用 viewList 的 FixCellSize属性，使其能刚好现实所有行（无行高 与 最大高度 限制） **/
        //行高35.5
        this.viewList.setFixedCellSize(35.5);
        //高度为固定行高 *（总行数+1.01）+8，需要设置prefHeightProperty，超过maxHeight最大高度时带滚轮
        this.viewList.prefHeightProperty().bind(this.viewList.fixedCellSizeProperty().multiply(Bindings.size(this.viewList.getItems()).add(1.01)).add(8));
        // The preferred height follows the row count as fixed row height times (rows + 1.01) plus
        // 8. For 3 rows this gives 35.5 × 4.01 + 8 ≈ 150.4. At 10 rows it is ≈ 398.9, which is
        // under the 426 cap; at 11 rows it is ≈ 434.4, so the table is held at 426 and scrolls.
        this.viewList.setMaxHeight(426);

        /** viewList 的 t_opt cell 设置 操作：3种button start **/
        this.t_opt.setCellFactory(col -> {
            TableCell<ModelTableViewVO, String> cell = new TableCell<ModelTableViewVO, String>() {
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // Clearing text and graphic first makes sure an empty or reused cell does not
                    // keep the buttons of a row it showed before.
                    setText(null);
                    setGraphic(null);

                    if (!empty) {
                        //当前行
                        ModelTableViewVO modelVO = (ModelTableViewVO) getTableView().getItems().get(getIndex());
                        // Normal and hover styles; the mouse enter and exit handlers swap between
                        // them to give a hover highlight.
                        String cssBT = "-fx-background-color:transparent; -fx-text-fill:#537CFF;-fx-font: 12 'Microsoft YaHei';";
                        String cssBTH = "-fx-background-color:#537CFF; -fx-text-fill:#FFFFFF;-fx-font: 12 'Microsoft YaHei';";

                        //button
                        JFXButton editButton = new JFXButton("修改");
                        editButton.setStyle(cssBT);
                        editButton.setOnMouseEntered((mouseEvent) -> {
                            editButton.setStyle(cssBTH);
                        });
                        editButton.setOnMouseExited((mouseEvent) -> {
                            editButton.setStyle(cssBT);
                        });

                        JFXButton deleteButton = new JFXButton("删除");
                        deleteButton.setStyle(cssBT);
                        deleteButton.setOnMouseEntered((mouseEvent) -> {
                            deleteButton.setStyle(cssBTH);
                        });
                        deleteButton.setOnMouseExited((mouseEvent) -> {
                            deleteButton.setStyle(cssBT);
                        });

                        JFXButton paramButton = new JFXButton("参数设置");
                        paramButton.setStyle(cssBT);
                        paramButton.setOnMouseEntered((mouseEvent) -> {
                            paramButton.setStyle(cssBTH);
                        });
                        paramButton.setOnMouseExited((mouseEvent) -> {
                            paramButton.setStyle(cssBT);
                        });
                        //分隔符
                        Separator separator1 = new Separator();
                        separator1.setOrientation(Orientation.VERTICAL);
                        separator1.setMaxHeight(5);

                        Separator separator2 = new Separator();
                        separator2.setOrientation(Orientation.VERTICAL);
                        separator2.setMaxHeight(5);

                        //事件绑定
                        //"高级应用指标参数设置"
                        paramButton.setOnAction((event) -> {
                            // The parameter button copies the row's id into the hidden modelid
                            // field before calling onSapp, because onSapp and the rest of the
                            // parameter card read the model id only from that field.
                            ModelTableViewVO app = (ModelTableViewVO) this.getTableView().getItems().get(this.getIndex());
                            modelid.setText(app.getT_modelid());
                            onSapp();
                        });

                        //删除
                        deleteButton.setOnAction((event) -> {
                            //提示：是否确认删除该体检模型？
                            boolean flag = AlertUtils.displayConfirmation("是否确认删除该体检模型？");
                            // Nothing is deleted unless the user confirms. The row is looked up
                            // again when the click happens, not when the cell was built.
                            if (flag) {
                                ModelTableViewVO app = (ModelTableViewVO) this.getTableView().getItems().get(this.getIndex());
                                onModelDelete(app);
                            }
                        });

                        //修改
                        editButton.setOnAction((event) -> {
                            // Edit and copy both go through onEdit; for preset rows, onEdit clears
                            // the id so that saving creates a new model.
                            editIndex = this.getIndex();
                            ModelTableViewVO app = (ModelTableViewVO) this.getTableView().getItems().get(editIndex);
                            onEdit(app);
                        });
                        //非高级应用模型
                        HBox pane = new HBox(editButton, separator1, deleteButton);
                        //高级应用模型：增加参数设置
                        if (modelVO != null && StringUtils.contains(modelVO.getT_targetinfo(),TargetType.SAPP.getDesc())){
                            // The parameter button is added only when the row's target summary
                            // contains the SAPP description, meaning the model includes targets of
                            // that type.
                            pane = new HBox(editButton, separator1, deleteButton, separator2,paramButton);
                        }
                        //pane对齐方式
                        pane.setAlignment(Pos.CENTER);

                        //设置图形
                        String id = modelVO.getT_modelid();
                        // Buttons are shown only for rows with a real id, so the "testtest" row
                        // from loadData stays blank. modelVO is dereferenced here without a null
                        // check.
                        if (id != null && !id.equals("testtest")) {
                            setGraphic(pane);
                        }
                        //是预置：复制、不可删除
                        if (modelVO != null && modelVO.getT_ispreset()) {
                            // Preset models cannot be deleted, and their edit button is relabelled
                            // as copy; onEdit then opens an unsaved duplicate.
                            deleteButton.setDisable(true);
                            editButton.setText("复制");
                        }
                    }
                }
            };
            return cell;
        });

        /** 高级应用-指标参数设置-双树设置 start **/

        // 全部树条目自定义
        this.sappAllTreeView.setCellFactory(CheckBoxTreeCell.forTreeView(new Callback<TreeItem<OrgInfoVO>, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(TreeItem<OrgInfoVO> param) {
                // Each checkbox is bound to the checkbox tree item's own selected property.
                return ((CheckBoxTreeItem<OrgInfoVO>) param).selectedProperty();

            }
        }, new StringConverter<TreeItem<OrgInfoVO>>() {
            @Override
            public String toString(TreeItem<OrgInfoVO> object) {
                // Organisations are shown as code, space, name. The filter listeners below search
                // this same text, so what the user types matches what they see.
                return object.getValue().getOrgcode() + " " + object.getValue().getOrgname();
            }

            @Override
            public TreeItem<OrgInfoVO> fromString(String string) {
                // The cells are not editable, so turning text back into an item is never needed.
                return null;
            }


        }));

        // 已选树条目自定义
        this.sappSelectedTreeView.setCellFactory(new Callback<TreeView<OrgInfoVO>, TreeCell<OrgInfoVO>>() {
            @Override
            public TreeCell<OrgInfoVO> call(TreeView<OrgInfoVO> param) {
                return new TreeCell<OrgInfoVO>() {
                    @Override
                    protected void updateItem(OrgInfoVO item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setText(null);
                        } else {
                            // The selected tree uses the same "code name" label as the check-box
                            // tree, but as plain TreeCells with no check boxes.
                            setText(item.getOrgcode() + " " + item.getOrgname());
                        }
                    }
                };
            }
        });

        //模糊查询-全部
        this.allTreeSelectText.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                //所有组织
                List<OrgInfoVO> allList = new ArrayList<>();

                // Filters the flat orgAllList, not the tree, by substring on "code name". Blank or
                // whitespace-only input keeps every organisation, then the all-organisations tree
                // is rebuilt from the result.
                for (OrgInfoVO orgInfoVO : orgAllList) {
                    // 判断是否模糊查询出组织
                    if (StringUtils.isEmptyWithTrim(newValue) || (orgInfoVO.getOrgcode() + " " + orgInfoVO.getOrgname()).contains(newValue)) {
                        allList.add(orgInfoVO);
                    }
                }
                //清空树
                sappAllTreeView.getRoot().getChildren().clear();
                //重新添加
                List<OrgInfoVO> treeList = TreeUtils.listToTree(allList);
                // A fresh empty list and null existing ids are passed, so the rebuild collects no
                // selection; orgSelectedList is left alone and earlier ticks are lost.
                initSappTreeView(new ArrayList<>(), treeList, null, sappAllTreeView.getRoot());
            }
        });

        //模糊查询-已选
        this.selectedTreeSelectText.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                //已选组织
                List<OrgInfoVO> allList = new ArrayList<>();

                // Filters orgSelectedList the same way and rebuilds only the visible selected
                // tree. The list is not changed, so hidden organisations are still saved by
                // onSappSave.
                for (OrgInfoVO orgInfoVO : orgSelectedList) {
                    // 判断是否模糊查询出组织
                    if (StringUtils.isEmptyWithTrim(newValue) || (orgInfoVO.getOrgcode() + " " + orgInfoVO.getOrgname()).contains(newValue)) {
                        allList.add(orgInfoVO);
                    }
                }
                //清空树
                sappSelectedTreeView.getRoot().getChildren().clear();
                //重新添加
                List<OrgInfoVO> treeList = TreeUtils.listToTree(allList);
                initSappSelectedTreeView(treeList, sappSelectedTreeView.getRoot());
            }
        });
        /** 高级应用-指标参数设置-双树设置 end **/
    }
    /** viewList end **/

    /**
     * 3.键盘、鼠标、页面滑动
     */
    /** viewList-new-添加体检模型-进入参数设置、指标选择卡片 start **/
    @FXML
    private void onNew() {

        //初始输入框focused
        InterfaceUtils.setFocused(this.modelcodeText);
        //编辑中
        this.isEdit = true;
        //clear #viewList-输入框
        this.clearCard();
        //显示参数设置卡片
        InterfaceUtils.showAndHide(new Node[]{this.viewCard, this.saveBtn, this.returnBtn}, new
                Node[]{this.viewList, this.newBtn, this.sappViewCard, this.sappSaveBtn, this.sappReturnBtn});
        //模型指标双树初始
        this.initTreeView(null, this.allTreeView);
    }
    /** viewList-new-添加体检模型 end **/

    /** viewList-单数据-修改 | 复制-进入编辑参数设置卡片 start  **/
    private void onEdit(ModelTableViewVO item) {
        //初始输入框focused
        InterfaceUtils.setFocused(this.modelcodeText);
        //编辑中
        this.isEdit = true;
        //预置数据：复制
        if (item.getT_ispreset()) {
            //返回table-信息获取
            this.modelid.setText(null);
            this.modelcodeText.setText(null);
            this.modelnameText.setText(null);
        } else {
            //返回table-信息获取-编辑
            this.modelid.setText(item.getT_modelid());
            this.modelcodeText.setText(item.getT_modelcode());
            this.modelnameText.setText(item.getT_modelname());
        }
        this.isselectedY.setSelected(item.getT_isselected());
        this.isselectedN.setSelected(!item.getT_isselected());

        //显示参数设置卡片
        InterfaceUtils.showAndHide(new Node[]{this.viewCard, this.saveBtn, this.returnBtn}, new
                Node[]{this.viewList, this.newBtn, this.sappViewCard, this.sappSaveBtn, this.sappReturnBtn});
        //模型指标双树初始
        this.initTreeView(Long.valueOf(item.getT_modelid()), this.allTreeView);
    }
    /** viewList-单数据-修改 | 复制-进入编辑参数设置卡片 end **/


    //初始指标项树：
    private void initTreeView(Long modelid, TreeView<String> allTreeView) {
        // Both target trees get fresh hidden roots, then each target type is loaded in a fixed
        // order: TECH, APP, SAPP, PATCH. If one type fails, the types after it are not loaded.
        // When the parameter is the selected tree (from onAllRight), both roots are set on that
        // one view and all targets land there.
        try {
            //全部树指标，已选树指标-重新加载
            allTreeView.setRoot(new TreeItem("体检指标"));
            allTreeView.setShowRoot(false);
            this.selectedTreeView.setRoot(new TreeItem("体检指标"));
            this.selectedTreeView.setShowRoot(false);

            //初始树数据
            // 类型：技术环境体检
            if (!this.setDataTreeView(TargetType.TECH.getDesc(), modelid, allTreeView)) {
                return;
            }

            // 类型：应用技术指标体检
            if (!this.setDataTreeView(TargetType.APP.getDesc(), modelid, allTreeView)) {
                return;
            }

            // 类型：高级应用指标体检
            if (!this.setDataTreeView(TargetType.SAPP.getDesc(), modelid, allTreeView)) {
                return;
            }


            // 类型：补丁体检
            if (!this.setDataTreeView(TargetType.PATCH.getDesc(), modelid, allTreeView)) {
                return;
            }
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
            AlertUtils.displayError("加载数据库中指标数据失败！");
        }
    }


    // 指标树-设置数据
    // modelid有值：结构：全部指标树、已选指标树
    // modelid无值：结构：全部指标树
    private boolean setDataTreeView(String inspectType, Long modelid, TreeView<String> allTreeView) throws Exception {
        // Makes sure this type's catalogue is cached before reading it; a failed fetch has already
        // been shown to the user, so false just stops initTreeView.
        if (!this.initInspectMap(inspectType)) {
            return false;
        }
        //已选指标集合
        Map<String, Map<String, List<InspectTargetVO>>> existInspectMap = null;
        // 存在modelId（即编辑或复制）
        if (modelid != null) {
            //已选树查询接口调用
            ReturnMsgVO existsReturnMsgVO = service.getInspectModelTargetMapByType(modelid, inspectType);
            if (0 != existsReturnMsgVO.getStatus()) {
                AlertUtils.displayError(existsReturnMsgVO.getMessage());
                return false;
            }
            existInspectMap = (Map<String, Map<String, List<InspectTargetVO>>>) existsReturnMsgVO.getObject();
        }
        //所有指标树数据
        Map<String, Map<String, List<InspectTargetVO>>> inspectMap = this.getInspectMapByType(inspectType);
        // 树显示所有指标
        if (inspectMap != null) {

            //type树
            TreeItem<String> root = new TreeItem(inspectType);
            allTreeView.getRoot().getChildren().add(root);

            TreeItem<String> existsRoot = null;
            TreeItem<String> scopeItem = null;
            TreeItem<String> existsScopeItem = null;

            TreeItem<String> modelItem = null;
            TreeItem<String> existsModelItem = null;

            TreeItem<String> inspectItem = null;

            Map<String, List<InspectTargetVO>> modelMap = null;
            Map<String, List<InspectTargetVO>> existsModelMap = null;
            List<InspectTargetVO> inspectList = null;
            List<InspectTargetVO> existsInspectList = null;

            boolean isContains = false;

            // 已选指标树
            // 存在已选树指标则添加已选树
            if (existInspectMap != null && !(existInspectMap.size() <= 0)) {
                existsRoot = new TreeItem(inspectType);
                this.selectedTreeView.getRoot().getChildren().add(existsRoot);
            }

            //所有指标树-赋值
            //得到每个类别：每个监察范围/Map<String, List<String>>-即一条
            for (String scope : inspectMap.keySet()) {
                //范围树
                scopeItem = new TreeItem(scope);
                root.getChildren().add(scopeItem);

                //得到每个类别：每个监察范围：对应的模型集合：Map<String, List<InspectTargetVO>>
                modelMap = inspectMap.get(scope);

                // 已选指标树
                if (existInspectMap != null && !(existInspectMap.size() <= 0) && existInspectMap.containsKey(scope)) {
                    existsScopeItem = new TreeItem(scope);
                    existsRoot.getChildren().add(existsScopeItem);
                    existsModelMap = existInspectMap.get(scope);

                }

                //得到每个监察范围：对应模型集合中的每个类别：
                for (String model : modelMap.keySet()) {
                    //模型类别树
                    modelItem = new TreeItem(model);
                    scopeItem.getChildren().add(modelItem);

                    inspectList = modelMap.get(model);

                    // 已选指标树
                    if (existsModelMap != null && !(existsModelMap.size() <= 0) && existsModelMap.containsKey(model)) {
                        existsModelItem = new TreeItem(model);
                        existsScopeItem.getChildren().add(existsModelItem);
                        existsInspectList = existsModelMap.get(model);

                    }

                    //设置所有/已选指标树
                    for (InspectTargetVO inspectTarget : inspectList) {
                        //指标树
                        inspectItem = new TreeItem(inspectTarget.getTargetname());
                        isContains = false;

                        //设置已选指标树
                        if (existsInspectList != null) {
                            // 已选/全部指标树：区分边界值
                            for (InspectTargetVO existsInspect : existsInspectList) {
                                // Targets are matched by id, not by name. The loop keeps going
                                // after a match, but the outcome is only whether some id matched.
                                if (inspectTarget.getTargetid().equals(existsInspect.getTargetid())) {
                                    isContains = true;
                                }
                            }
                        }

                        // Each target is placed in exactly one tree: chosen ones under the
                        // selected tree's model node, all others in the full tree. For example,
                        // with targets T1, T2 where the model has chosen T2, the full tree shows
                        // T1 and the selected tree shows T2.
                        if (isContains) {
                            existsModelItem.getChildren().add(inspectItem);
                        } else {
                            modelItem.getChildren().add(inspectItem);
                        }
                    }

                    //无物理节点：删除
                    if (modelItem.isLeaf()) {
                        scopeItem.getChildren().remove(modelItem);
                    }
                }

                //无物理节点：删除
                if (scopeItem.isLeaf()) {
                    root.getChildren().remove(scopeItem);
                }
            }

            //无物理节点：删除
            if (root.isLeaf()) {
                allTreeView.getRoot().getChildren().remove(root);
            }
        }

        return true;
    }


    //根据指标类型初始用于构建树的Map组合
    private boolean initInspectMap(String inspectType) throws Exception {
        // 类型：技术环境指标体检
        if (TargetType.TECH.getDesc().equals(inspectType) && this.techInspectMap == null) {
            // Each type's catalogue is fetched only while its cache field is still null. Later
            // calls for that type return true straight away, so catalogue changes made on the
            // server are not seen until a new controller is created.
            ReturnMsgVO returnMsgVO = this.service.getInspectTargetMapByType(inspectType);
            if (0 != returnMsgVO.getStatus()) {
                AlertUtils.displayError(returnMsgVO.getMessage());
                return false;
            }
            this.techInspectMap = (Map<String, Map<String, List<InspectTargetVO>>>) returnMsgVO.getObject();
        } else if (TargetType.APP.getDesc().equals(inspectType) && appInspectMap == null) {
            // 类型： 应用指标体检
            ReturnMsgVO returnMsgVO = this.service.getInspectTargetMapByType(inspectType);
            if (0 != returnMsgVO.getStatus()) {
                AlertUtils.displayError(returnMsgVO.getMessage());
                return false;
            }
            this.appInspectMap = (Map<String, Map<String, List<InspectTargetVO>>>) returnMsgVO.getObject();
        }else if(TargetType.SAPP.getDesc().equals(inspectType) && sappInspectMap == null){
            // 类型： 高级应用指标体检
            ReturnMsgVO returnMsgVO = this.service.getInspectTargetMapByType(inspectType);
            if (0 != returnMsgVO.getStatus()) {
                AlertUtils.displayError(returnMsgVO.getMessage());
                return false;
            }
            this.sappInspectMap = (Map<String, Map<String, List<InspectTargetVO>>>) returnMsgVO.getObject();
        } else if (TargetType.PATCH.getDesc().equals(inspectType) && this.patchInspectMap == null) {
            // 类型： 补丁指标体检
            ReturnMsgVO returnMsgVO = this.service.getInspectTargetMapByType(inspectType);
            if (0 != returnMsgVO.getStatus()) {
                AlertUtils.displayError(returnMsgVO.getMessage());
                return false;
            }
            this.patchInspectMap = (Map<String, Map<String, List<InspectTargetVO>>>) returnMsgVO.getObject();
        }

        return true;
    }


    /**
     * Maps a TargetType description to its cached catalogue field. It returns null for any other
     * string, or for a type that has not been loaded yet.
     */
    private Map<String, Map<String, List<InspectTargetVO>>> getInspectMapByType(String inspectType) {
        if (TargetType.TECH.getDesc().equals(inspectType)) {
            return this.techInspectMap;
        }else if (TargetType.APP.getDesc().equals(inspectType)) {
            return this.appInspectMap;
        }else if(TargetType.SAPP.getDesc().equals(inspectType)){
            return this.sappInspectMap;
        } else if (TargetType.PATCH.getDesc().equals(inspectType)) {
            return this.patchInspectMap;
        }

        return null;
    }



    /** viewList-单数据-删除 start  **/
    private void onModelDelete(ModelTableViewVO item) {
        //已存在的体检模型进行删除
        String modelId = item.getT_modelid();
        // Rows with a null id are skipped without calling the server. After a successful drop only
        // the matching row leaves the list, and the table is not reloaded.
        if (modelId != null) {
            //信息获取
            InspectModelVO inspectModel = new InspectModelVO();
            inspectModel.setModelid(Long.valueOf(modelId));

            //服务器端删除
            ReturnMsgVO dropModelInfo = this.service.dropInspectModel(inspectModel);
            if (0 == dropModelInfo.getStatus()) {
                //删除首页缓存行
                this.modelOblist.remove(item);
                //提示删除结果
                AlertUtils.displayInformation(dropModelInfo.getMessage());
            } else {
                AlertUtils.displayError(dropModelInfo.getMessage());
            }
        }
    }
    /** table-删除 end **/


    /** 参数设置卡片-save 进行保存 -返回单条参数设置信息至首页viewList start **/
    @FXML
    private void onSave() {
        //验证是否存在未填选
        if (modelcodeTag.isVisible() || modelnameTag.isVisible()) {
            // The required-field labels are shown or hidden by the listeners from checkData, so
            // their visibility is used as the check that code and name are not blank.
            AlertUtils.displayWarning("存在未填写的必输项，请填写后再进行保存！");
            return;
        }
        //已存在的体检模型进行修改
        boolean isEdit = true;
        // A null or empty hidden id means a new model (also the case when copying a preset);
        // otherwise the id is parsed as a Long and the model is updated.
        if (this.modelid.getText() == null || "".equals(this.modelid.getText())) {
            //没有模型id说明是新增模型
            isEdit = false;
        }
        // 获取参数设置界面信息
        InspectModelVO model = new InspectModelVO();
        model.setModelid(isEdit ? Long.valueOf(this.modelid.getText()) : null);
        model.setModelcode(this.modelcodeText.getText());
        model.setModelname(this.modelnameText.getText());
        // The usage scope is saved as the same fixed string for every model this screen saves. The
        // isvalid and ispreset flags below are fixed in the same way, so models saved here are
        // never presets.
        model.setUsescope("全面体检、技术环境体检、应用指标体检");
        model.setIsselected(this.isselectedY.isSelected() ? "Y" : "N");
        //有效默认为Y
        model.setIsvalid("Y");
        //非预置
        model.setIspreset("N");

        //获取已选指标树数据
        this.getInspectModelTargetList(model);

        //接口调用-数据保存-更新
        ReturnMsgVO rmv = this.service.saveInspectModel(model);
        //成功保存
        if (0 == rmv.getStatus()) {
            //提示：保存成功
            AlertUtils.displayInformation(rmv.getMessage());

            // The saved model comes back in the payload. Its id is needed to check for parameters
            // and to open the parameter card for a model that has just been created.
            InspectModelVO inspectModel = (InspectModelVO) rmv.getObject();
            Long modelidL = inspectModel.getModelid();

            //由于选择了高级应用指标，在参数设置界面提示：是否继续参数设置
            //准备参数：是否为高级应用指标
            if (StringUtils.contains(inspectModel.getTargetinfo(),TargetType.SAPP.getDesc()) && checkSappParam(modelidL)) {
                boolean flag = AlertUtils.displayConfirmation("由于您选择了高级应用指标，请进行高级应用指标参数设置！");
                if (flag) {
                    // The new id is written into the hidden field first, because onSapp refuses to
                    // open when that field is blank.
                    this.modelid.setText(modelidL.toString());
                    this.onSapp();
                } else {
                    // The list is emptied before initialize, because loadData appends rows.
                    this.modelOblist.clear();
                    this.initialize();
                }
            } else {
                this.modelOblist.clear();
                this.initialize();
            }
        } else {
            AlertUtils.displayError(rmv.getMessage());
        }
    }


    // vo转换
    private void getInspectModelTargetList(InspectModelVO InspectModel) {
        // Builds two things from the selected tree. The first is a summary listing at most three
        // type names, each followed by at most three scope names, with "-" after the type, "、"
        // between scopes and "；" after the last scope shown. The second is one target record per
        // selected leaf. For types X, Y where X has scopes A, B and Y has C, the text grows to
        // "X-A、B；Y-C；", and the last character is then replaced with "等" to give "X-A、B；Y-C等".
        String targetStr = "";
        int i = 0, j = 0;

        //所有节点，指标集合TreeItem-
        ObservableList<TreeItem<String>> rootItems = this.selectedTreeView.getRoot().getChildren();
        //中间件model: data-list
        List<InspectModelTargetVO> modelTargetList = new ArrayList<>();
        InspectModelTargetVO inspectModelTarget = null;
        //监察范围
        ObservableList<TreeItem<String>> scopeItems = null;
        //监察模块
        ObservableList<TreeItem<String>> modelItems = null;
        //treeitem
        ObservableList<TreeItem<String>> treeItems = null;
        Map<String, List<InspectTargetVO>> modelMap = null;
        List<InspectTargetVO> targetList = null;
        for (TreeItem<String> rootItem : rootItems) {
            //拟定最多显示3个，以顿号（、）和分号（；）区分，最后3个的结尾为“等”
            //拼接建议集合的方式
            if (i <= 2 && i <= rootItems.size() - 1) {
                targetStr += rootItem.getValue() + "-";
                i++;
                j = 0;
            }
            //技术环境指标、应用指标
            scopeItems = rootItem.getChildren();
            for (TreeItem<String> scopeItem : scopeItems) {
                //监察范围
                if (i <= 3) {
                    //拟定最多显示3个，以顿号（、）和分号（；）区分
                    if (j < 2 && j < scopeItems.size() - 1) {
                        targetStr += scopeItem.getValue() + "、";
                        j++;
                    } else if (j == 2 && scopeItems.size() - 1 > 2 || j == scopeItems.size() - 1 && scopeItems.size() - 1 <= 2) {
                        targetStr += scopeItem.getValue() + "；";
                        j++;
                    }
                }
                //监察模块
                modelItems = scopeItem.getChildren();
                // Reads the cached catalogue for the type, then the scope. This depends on
                // initInspectMap having already loaded every type that appears in the selected
                // tree.
                modelMap = this.getInspectMapByType(rootItem.getValue()).get(scopeItem.getValue());
                for (TreeItem<String> modelItem : modelItems) {
                    //指标
                    treeItems = modelItem.getChildren();
                    targetList = modelMap.get(modelItem.getValue());
                    for (TreeItem<String> treeItem : treeItems) {
                        //按指标名称查找对应指标
                        for (InspectTargetVO inspectTarget : targetList) {
                            //找到要选择的指标
                            if (treeItem.getValue().equals(inspectTarget.getTargetname())) {
                                inspectModelTarget = new InspectModelTargetVO();
                                inspectModelTarget.setTargetid(inspectTarget.getTargetid());
                                modelTargetList.add(inspectModelTarget);
                                break;
                            }
                        }
                    }
                }
            }
        }

        //去掉最后的分隔符，并以“等”结尾
        if (!"".equals(targetStr)) {
            // The empty-string check protects the substring when nothing is selected; in that case
            // the summary stays empty.
            targetStr = targetStr.substring(0, targetStr.length() - 1) + "等";
        }

        //参数复制
        InspectModel.setModelTargetList(modelTargetList);
        InspectModel.setTargetinfo(targetStr);
    }

    // 准备参数：是否需要设置高级指标参数
    private boolean checkSappParam(Long modelid) {
        // Returns true only when the lookup succeeds and finds no parameters for the model, so
        // that onSave prompts only for models that still need them. It returns false after an
        // error dialog, or when any parameter already exists.
        InspectModelService service = new InspectModelService();
        ReturnMsgVO rmv = service.getInspectModelParamByModelid(modelid);
        if (0 == rmv.getStatus()) {
            List<InspectModelParamVO> modelParamList = (List<InspectModelParamVO>)rmv.getObject();
            if (modelParamList != null && modelParamList.size() >= 1) {
                return false;
            }
        } else {
            AlertUtils.displayError(rmv.getMessage());
            return false;
        }
        return true;
    }

    /** 参数设置卡片-save 进行保存 end **/

    /** 参数设置卡片-return返回首页信息，参数设置去修改 start **/
    @FXML
    private void onReturn() {
        //取消编辑状态，重新生成首页viewList
        this.isEdit = false;
        //清空首页
        this.modelOblist.clear();
        //重新加载首页
        this.initialize();
        //表单重置空白
        this.clearCard();
    }
    /** 参数设置卡片-return返回首页信息 end **/


    /** 高级应用-指标参数设置 start **/


    /** 高级应用指標參數設置 保存 **/
    @FXML
    private void onSappSave(){
        //参数获取
        StringBuilder sb = new StringBuilder();

        // The data source, at least one chosen organisation and well-formed periods are all
        // checked before anything is sent.
        if (this.datasource.getValue() == null) {
            AlertUtils.displayWarning("请选择数据源后再保存！");
            return ;
        }

        if(orgSelectedList.isEmpty()){
            AlertUtils.displayWarning("请选择组织后再保存！");
            return ;
        }

        for (OrgInfoVO orgInfoVO:orgSelectedList) {
            // The chosen organisations' pks are joined with commas. The trailing comma is cut off
            // below, so pks p1, p2 give "p1,p2". The earlier empty check ensures there is always a
            // comma to cut.
            sb.append(orgInfoVO.getPkorg()).append(",");
        }

        InspectModelParamVO modelParam = new InspectModelParamVO();
        String paramid = this.modelparamid.getText();
        // A non-null param id means this model and server pair already has a saved record, so the
        // save becomes an update of that id.
        if(paramid != null){
            modelParam.setId( Long.parseLong(paramid));
        }
        modelParam.setPk_orgs(sb.toString().substring(0,sb.length()-1));
        // Periods must have the form year-hyphen-month. A value with no hyphen splits into one
        // part and leads to the warning, and the first two parts become year and month.
        String[] checkDate = this.checkdate.getValue().split("-");
        String[] compareDate = this.comparedate.getValue().split("-");
        if (checkDate.length < 2 || compareDate.length < 2) {
            AlertUtils.displayWarning("期间格式应为年-月，请重新选择！");
            return ;
        }
        modelParam.setCheckyear(checkDate[0]);
        modelParam.setCheckmonth(checkDate[1]);

        modelParam.setCompareyear(compareDate[0]);
        modelParam.setComparemonth(compareDate[1]);
        modelParam.setDbserverid(this.datasource.getValue().getServerid());
        // The model id comes from the hidden field that onSapp checked was not blank.
        modelParam.setModelid(Long.valueOf(this.modelid.getText()));
        modelParam.setTs(DateUtils.getDateString());

        //调用接口-保存更新
        ReturnMsgVO  paramReturnMsgVO = this.service.saveInspectModelParam(modelParam);
        if (0 == paramReturnMsgVO.getStatus()) {
            InspectModelParamVO param = (InspectModelParamVO) paramReturnMsgVO.getObject();
            // The returned id is kept, so pressing save again for the same server updates that
            // record and does not insert a second one.
            this.modelparamid.setText(param.getId().toString());
            AlertUtils.displayInformation("保存成功！");
            //判断数据源的数量
            int dsnum = this.datasource.getItems().size();
            // With more than one server the user may stay on the card and pick another source;
            // choosing to stay keeps isEdit true, so leaving later asks for confirmation.
            if(dsnum > 1){
                //多个数据源时询问是否继续设置
                boolean flag = AlertUtils.displayConfirmation("是否继续为其他数据源设置高级应用指标参数？");
                if (flag) {
                    //切换焦点
                    InterfaceUtils.setFocused(this.datasource);
                    this.isEdit = true;
                } else {
                    this.onReturn();
                }
            } else {
                this.onReturn();
            }


        }else {
            AlertUtils.displayError(paramReturnMsgVO.getMessage());
        }
    }



    /**
     * 6.其它方法：清空卡片
     */
    private void clearCard() {
        // Resets the model card to a blank new model. Setting the text fields to null fires the
        // checkData listeners, which show the required labels.
        this.modelid.setText(null);
        this.modelcodeText.setText(null);
        this.modelnameText.setText(null);
        this.isselectedY.setSelected(false);
        this.isselectedN.setSelected(true);
    }


    private void checkData() {
        // 必填指标提示
        this.modelcodeText.textProperty().addListener(new ChangeListener<String>() {
            // Shows the code label whenever the text is null or blank after trimming; onSave
            // blocks saving while it is visible.
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue == null || "".equals(newValue.trim())) {
                    modelcodeTag.setVisible(true);
                } else {
                    modelcodeTag.setVisible(false);
                }
            }
        });
        // 必填提示
        this.modelnameText.textProperty().addListener(new ChangeListener<String>() {
            // Same rule for the model name label.
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue == null || "".equals(newValue.trim())) {
                    modelnameTag.setVisible(true);
                } else {
                    modelnameTag.setVisible(false);
                }
            }
        });
    }

    /**
     * 7.窗口：home首页
     */
    @FXML
    private void onHome() {
        // Leaving while editing needs confirmation; after that the card is cleared and the main
        // controller shows the home view.
        if (this.isEdit) {
            boolean flag = AlertUtils.displayConfirmation("当前处于编辑状态，确定返回首页？");
            if (flag) {
                this.clearCard();
                CloudInspect.cloudInspectController.onReturnMain();
            }
        } else {
            CloudInspect.cloudInspectController.onReturnMain();
        }

    }

    /**
     * 8.窗口：mini最小化
     */
    @FXML
    private void onMini() {
        CloudInspect.cloudInspectController.minimizeWin();
    }

    /**
     * 9.窗口：close关闭-编辑状态下confirm确认后exit
     */
    @FXML
    private void onClose() {
        // In edit mode a confirmed close calls exit on the main controller; otherwise onCloseWin
        // is called without asking.
        if (this.isEdit) {
            boolean flag = AlertUtils.displayConfirmation("当前处于编辑状态，确定关闭？");
            if (flag) {
                CloudInspect.cloudInspectController.exit();
            }
        } else {
            CloudInspect.cloudInspectController.onCloseWin();
        }
    }


    //获得叶子节点
    private void getChildrenItems(List<TreeItem<String>> childrenList, TreeItem<String> treeItem) {
        // Collects the leaves under treeItem in depth-first order, or treeItem itself when it is a
        // leaf. The contains check stops a leaf from being added twice when both it and its
        // ancestor are selected.
        ObservableList<TreeItem<String>> childrenItems = treeItem.getChildren();

        if (childrenItems != null && !childrenItems.isEmpty()) {
            for (TreeItem<String> childrenItem : childrenItems) {
                this.getChildrenItems(childrenList, childrenItem);
            }
        } else if (!childrenList.contains(treeItem)) {
            childrenList.add(treeItem);
        }

    }


    //fromTreeView-选中子节点-tagetTreeView根节点-可共用
    private void fromToTargetTreeView(TreeView<String> tagetTreeView, TreeView<String> fromTreeView) {
        // Moves the selected targets from fromTreeView to tagetTreeView. Selecting any branch
        // moves all leaves under it, and nothing happens when the selection is empty.
        ObservableList<TreeItem<String>> selectedItems = fromTreeView.getSelectionModel().getSelectedItems();
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        }

        List<TreeItem<String>> childrenList = new ArrayList<>();
        for (TreeItem<String> treeItem : selectedItems) {
            this.getChildrenItems(childrenList, treeItem);
        }

        TreeItem<String> modelItem = null;
        TreeItem<String> scopeItem = null;
        TreeItem<String> rootItem = null;
        TreeItem<String> subItem = null;
        for (TreeItem<String> treeItem : childrenList) {
            // Each leaf is taken to be a target exactly three levels under a type node (target,
            // model, scope, type). A leaf higher in the tree would walk past the root and fail.
            modelItem = treeItem.getParent();
            scopeItem = modelItem.getParent();
            rootItem = scopeItem.getParent();

            // The type, scope, model and target path is rebuilt in the other tree, reusing
            // existing nodes that have the same label, so moved targets merge into the groups
            // already there.
            subItem = this.getSubItem(tagetTreeView.getRoot(), rootItem);
            subItem = this.getSubItem(subItem, scopeItem);
            subItem = this.getSubItem(subItem, modelItem);
            subItem = this.getSubItem(subItem, treeItem);

            // After the leaf moves, any model, scope or type node in the source tree that is left
            // empty is removed, so neither tree keeps empty branches.
            modelItem.getChildren().remove(treeItem);

            //无物理节点：删除
            if (modelItem.isLeaf()) {
                scopeItem.getChildren().remove(modelItem);
            }
            if (scopeItem.isLeaf()) {
                rootItem.getChildren().remove(scopeItem);
            }
            if (rootItem.isLeaf()) {
                fromTreeView.getRoot().getChildren().remove(rootItem);
            }
        }

    }


    /**
     * Finds the child of targetItem whose label equals treeItem's label, creating and adding one
     * if there is none. If several children match, the last one is returned.
     */
    private TreeItem<String> getSubItem(TreeItem<String> targetItem, TreeItem<String> treeItem) {
        ObservableList<TreeItem<String>> rootItemObvs = targetItem.getChildren();
        boolean isContains = false;
        TreeItem<String> subItem = null;
        for (TreeItem<String> rootItemObv : rootItemObvs) {
            if (rootItemObv.getValue().equals(treeItem.getValue())) {
                isContains = true;
                subItem = rootItemObv;
            }
        }

        if (!isContains) {
            subItem = new TreeItem(treeItem.getValue());
            rootItemObvs.add(subItem);
        }
        return subItem;
    }


    //进入已选树
    @FXML
    private void onRight() {
        // Moves the selected targets from the full tree into the selected tree.
        this.fromToTargetTreeView(this.selectedTreeView, this.allTreeView);
    }

    //退回全部树
    @FXML
    private void onLeft() {
        // Moves the selected targets from the selected tree back into the full tree.
        this.fromToTargetTreeView(this.allTreeView, this.selectedTreeView);
    }

    //全部进入已选树
    @FXML
    private void onAllRight() {
        // Rebuilds every catalogue target into the selected tree with no model id, so any earlier
        // split is replaced by "everything chosen".
        this.allTreeView.getRoot().getChildren().clear();
        this.initTreeView(null, this.selectedTreeView);
    }

    //全部退回全部树
    @FXML
    private void onAllLeft() {
        // Rebuilds every target into the full tree and gives the selected tree a fresh empty root,
        // so nothing is chosen.
        this.selectedTreeView.getRoot().getChildren().clear();
        this.initTreeView(null, this.allTreeView);
    }


    /** 11.点击高级应用按钮-跳转至参数设置 **/
    @FXML
    private void onSapp(){
        // The parameter card is keyed by model id, so a model that has not been saved yet cannot
        // open it.
        if(StringUtils.isEmptyWithTrim(this.modelid.getText())){
            AlertUtils.displayWarning("请先保存此新建的体检模型！");
            return ;
        }
        InterfaceUtils.showAndHide(new Node[]{this.sappViewCard, this.sappSaveBtn, this.sappReturnBtn}, new
                Node[]{this.viewCard, this.saveBtn, this.returnBtn,this.viewList, this.newBtn});

        // Loads the servers, which leads on to the periods and organisations for the default or
        // previously used server.
        this.initSappCard();
    }

    /**
     * Runs when the data source selection becomes null. It resets the param id and the two default
     * periods, the current month and the month given by DateUtils.lastMonth, and empties both
     * organisation trees; orgSelectedList is left as it was.
     */
    private void clearSappCard(){
        this.modelparamid.setText(null);
        //初始化时间选择：两个月
        this.checkdate.setValue(this.sf.format(new Date()));
        this.comparedate.setValue(DateUtils.lastMonth(this.sf.format(new Date())));
        //清空树
        this.sappAllTreeView.getRoot().getChildren().clear();
        this.sappSelectedTreeView.getRoot().getChildren().clear();
    }

    /**
     * Fills the datasource combo with every server from the service, then initSappCardData picks
     * the one to show.
     */
    private void initSappCard(){
        //dataSource初始值
        //调用远程，查询数据源
        ReturnMsgVO returnMsgVO = this.serverService.getDBServerList();
        if (0 == returnMsgVO.getStatus()){
            List<ServerVO> serverList = (List<ServerVO>) returnMsgVO.getObject();
            ObservableList<ServerVO> serverObs = FXCollections.observableArrayList(serverList);
            // Replacing the items can change the selection, which runs the datasource listener
            // from addComboBoxEvent.
            this.datasource.setItems(serverObs);
            //初始化下拉框
            this.initSappCardData();
        } else {
            AlertUtils.displayError(returnMsgVO.getMessage());
        }
    }

    //初始化下拉框
    private void initSappCardData(){
        //调用远程查询模型已有参数
        ReturnMsgVO paramReturnMsgVO =service.getInspectModelParamByModelid(Long.valueOf(this.modelid.getText()));
        // Entering the card counts as editing, so going home or closing asks for confirmation.
        if (0 == paramReturnMsgVO.getStatus()) {
            //切换焦点
            InterfaceUtils.setFocused(this.datasource);
            this.isEdit = true;
            //所有数据源
            ObservableList<ServerVO> serverObs = this.datasource.getItems();
            List<InspectModelParamVO> modelParamList = (List<InspectModelParamVO>) paramReturnMsgVO.getObject();
            //第一次编辑：默认值为默认数据库，即select[y]的数据库
            if (modelParamList.isEmpty()){
                for (ServerVO server: serverObs) {
                    //已选默认数据源，y
                    if ("Y".equals(server.getIsselected())){
                        this.datasource.getSelectionModel().select(server);
                        this.initSappTree(server);
                        break;
                    }
                }
                //初始化时间选择：两个月
                this.checkdate.setValue(this.sf.format(new Date()));
                this.comparedate.setValue(DateUtils.lastMonth(this.sf.format(new Date())));
            } else { //已存在参数：选中第一条参数对应的数据源
                //已选数据库中心（中心id）
                Long dbServerId = modelParamList.get(0).getDbserverid();
                for (ServerVO server: serverObs) {
                    if (dbServerId.equals(server.getServerid())){
                        this.datasource.getSelectionModel().select(server);
                        this.initSappTree(server);
                        break;
                    }
                }
            }

            return;
        } else {
            AlertUtils.displayError(paramReturnMsgVO.getMessage());
        }

    }

    //初始化时间与组织树
    private void initSappTree(ServerVO server){
        //判断参数信息是否存在
        ReturnMsgVO rmv = service.getInspectModelParamByModelidDbserverid(Long.valueOf(this.modelid.getText()), server.getServerid());
        // Loads in three steps, each stopping the method on failure: the saved parameter record
        // for this model and server, then the server's periods, then its organisations.
        InspectModelParamVO param = null;
        if (0 == rmv.getStatus()) {
            param = (InspectModelParamVO) rmv.getObject();
            if (param != null) {
                this.modelparamid.setText(param.getId().toString());
            } else {
                // A null id makes the next onSappSave insert a new record for this server and not
                // update one.
                this.modelparamid.setText(null);
            }
        }  else {
            AlertUtils.displayError(rmv.getMessage());
            return;
        }

        //查询数据库的期间列表
        ReturnMsgVO periodMsgVO = this.sAppParamService.getDBServerPeriodList(server);
        //返回正确信息
        if (0 == periodMsgVO.getStatus()) {
            List<String> periodList = (List<String>) periodMsgVO.getObject();
            this.checkdate.setItems(FXCollections.observableArrayList(periodList));
            // The autocomplete helpers get the new lists right after the items are replaced, so
            // suggestions match this server's periods.
            this.checkdateListener.setData(this.checkdate.getItems());
            this.comparedate.setItems(FXCollections.observableArrayList(periodList));
            this.comparedateListener.setData(this.comparedate.getItems());
            String checkDate = null;
            // Saved year and month are used only when both are non-blank; otherwise the check
            // period defaults to the current month and the compare period to DateUtils.lastMonth
            // of it.
            if(param != null && !StringUtils.isEmptyWithTrim(param.getCheckyear()) && !StringUtils.isEmptyWithTrim(param.getCheckmonth())){
                checkDate = param.getCheckyear() + "-" + param.getCheckmonth();
            } else {
                checkDate = this.sf.format(new Date());
            }

            this.checkdate.setValue(checkDate);
            String compareDate = null;
            if(param != null && !StringUtils.isEmptyWithTrim(param.getCompareyear()) && !StringUtils.isEmptyWithTrim(param.getComparemonth())){
                compareDate = param.getCompareyear() + "-" + param.getComparemonth();
            } else {
                compareDate = DateUtils.lastMonth(this.sf.format(new Date()));
            }
            this.comparedate.setValue(compareDate);

        } else {
            AlertUtils.displayError(periodMsgVO.getMessage());
            return;
        }

        //查询数据库的组织信息
        ReturnMsgVO orgMsgVO = this.sAppParamService.getDBServerOrgList(server);

        //返回正确信息
        if (0 == orgMsgVO.getStatus()) {
            // The flat organisation list is kept for the text filter. The saved pk list, split on
            // commas, decides which organisations start out as chosen.
            this.orgAllList = (List<OrgInfoVO>) orgMsgVO.getObject();
            String[] existOrgs = null;
            //获取已有的值
            if (!StringUtils.isEmptyWithTrim(this.modelid.getText()) && param != null){
                String orgStr = param.getPk_orgs();
                if(!StringUtils.isEmptyWithTrim(orgStr)){
                    existOrgs = orgStr.split(",");
                }
            }
            //清空tree
            this.sappAllTreeView.getRoot().getChildren().clear();
            this.sappSelectedTreeView.getRoot().getChildren().clear();
            List<OrgInfoVO> treeList = TreeUtils.listToTree(this.orgAllList);
            // Chosen organisations are found while the full check-box tree is built, by matching
            // each node's pk against the saved list, and that list then fills the selected tree.
            this.orgSelectedList = new ArrayList<>();
            //设置所有树+设置选中的起始树
            this.orgSelectedList = this.initSappTreeView(this.orgSelectedList, treeList, existOrgs == null ? null : Arrays.asList(existOrgs),this.sappAllTreeView.getRoot());
            //建树-已选组织
            this.initSappSelectedTreeView(TreeUtils.listToTree(this.orgSelectedList), this.sappSelectedTreeView.getRoot());
        } else {
            AlertUtils.displayError(orgMsgVO.getMessage());
        }

    }

    //dataSource-addListener：update时间树
    private void addComboBoxEvent(){
        //下拉框选择数据源时，查询日期和组织
        this.datasource.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ServerVO>() {
            // Every selection change reloads param id, periods and organisations for the new
            // server; a null selection, such as after items are replaced, clears the card.
            @Override
            public void changed(ObservableValue<? extends ServerVO> observable, ServerVO oldValue, ServerVO newValue) {
                if (newValue != null) {

                    initSappTree(newValue);
                } else {
                    //清空
                    clearSappCard();
                }
            }
        });

        //checkdate.value：同步更新对比时间
        this.checkdate.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // A blank check period falls back to the current month and shows the required
                // label. The compare period is always reset from the check period by
                // DateUtils.lastMonth, so picking a check period overwrites any compare period
                // chosen before.
                String date = null;
                if (StringUtils.isEmptyWithTrim(newValue)) {
                    //设为当前月
                    date = sf.format(new Date());
                    checkdateTag.setVisible(true);
                } else {
                    date = newValue;
                    checkdateTag.setVisible(false);
                }
                //二者同步
                checkdate.setValue(date);
                //选择当前时间month-1个月-计算函数
                comparedate.setValue(DateUtils.lastMonth(date));
            }
        });

        //compareDate.value：必填提示
        this.comparedate.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // The compare label only tracks whether the value is blank; changing it does not
                // affect the check period.
                if (StringUtils.isEmptyWithTrim(newValue)) {
                    comparedateTag.setVisible(true);
                } else {
                    comparedateTag.setVisible(false);
                }
            }
        });


    }

    /**
     * Builds check-box items recursively following each organisation's children. Every
     * organisation whose pk is in existOrgs is appended to selectedVOList, which is also returned.
     * With null existOrgs nothing is collected.
     */
    private List<OrgInfoVO> initSappTreeView(List<OrgInfoVO> selectedVOList, List<OrgInfoVO> orgList, List<String> existOrgs, TreeItem<OrgInfoVO> item) {
        CheckBoxTreeItem<OrgInfoVO> treeItem = null;
        for (OrgInfoVO orgInfoVO : orgList) {
            treeItem = new CheckBoxTreeItem<>(orgInfoVO);
            item.getChildren().add(treeItem);
            if (existOrgs != null && existOrgs.contains(orgInfoVO.getPkorg())) {
                //加入选中集合中
                selectedVOList.add(orgInfoVO);
            }
            if (orgInfoVO.getChildren() != null) {
                this.initSappTreeView(selectedVOList, orgInfoVO.getChildren(), existOrgs, treeItem);
            }
        }

        return selectedVOList;
    }

    //树初始-已选组织
    private void initSappSelectedTreeView(List<OrgInfoVO> orgList, TreeItem<OrgInfoVO> selectedItem) {
        // Mirrors the organisation hierarchy under selectedItem as plain tree items, depth-first
        // in list order.
        TreeItem<OrgInfoVO> selectedTreeItem = null;
        for (OrgInfoVO orgInfoVO : orgList) {
            selectedTreeItem = new TreeItem<>(orgInfoVO);
            selectedItem.getChildren().add(selectedTreeItem);

            if (orgInfoVO.getChildren() != null) {
                this.initSappSelectedTreeView(orgInfoVO.getChildren(), selectedTreeItem);
            }
        }

    }

    /**
     * Walks the check-box tree depth-first. isAll true collects every organisation; false collects
     * only ticked ones. Parents come before children, and children of a ticked parent are reached
     * again by the recursion. The cast assumes the tree was built by initSappTreeView.
     */
    private List<OrgInfoVO> getSelectedItems(List<OrgInfoVO> selectVOList, ObservableList<TreeItem<OrgInfoVO>> itemList, boolean isAll) {
        for (TreeItem<OrgInfoVO> orgInfoVO : itemList) {
            if (isAll || ((CheckBoxTreeItem<OrgInfoVO>) orgInfoVO).isSelected()) {
                selectVOList.add(orgInfoVO.getValue());
            }
            if (!orgInfoVO.isLeaf()) {
                this.getSelectedItems(selectVOList, orgInfoVO.getChildren(), isAll);
            }
        }

        return selectVOList;
    }

    //收集树中的组织，已存在的不重复添加
    private List<OrgInfoVO> getAllItems(List<OrgInfoVO> selectVOList, ObservableList<TreeItem<OrgInfoVO>> itemList) {
        // Adds each organisation not yet in the list. When a node is already there its subtree is
        // skipped, which keeps the result free of duplicates.
        for (TreeItem<OrgInfoVO> orgInfoVO : itemList) {
            if (!selectVOList.contains(orgInfoVO.getValue())) {
                selectVOList.add(orgInfoVO.getValue());
                if (!orgInfoVO.isLeaf()) {
                    this.getAllItems(selectVOList, orgInfoVO.getChildren());
                }
            }
        }

        return selectVOList;
    }

    //清除全部组织树的勾选
    private void clearSappAllTreeSelect(ObservableList<TreeItem<OrgInfoVO>> childItems) {
        // Unticks every node recursively once organisations have moved to the selected side, so
        // the next add starts from a clean tree.
        for (TreeItem<OrgInfoVO> treeItem : childItems) {
            ((CheckBoxTreeItem<OrgInfoVO>) treeItem).setSelected(false);
            if (!treeItem.isLeaf()) {
                this.clearSappAllTreeSelect(treeItem.getChildren());
            }
        }
    }

    //已选-添加
    @FXML
    private void onSappRight() {
        //组织-全部
        List<OrgInfoVO> selectVOList = this.getSelectedItems(new ArrayList<>(), this.sappAllTreeView.getRoot().getChildren(), false);
        //组织-已选
        selectVOList = this.getAllItems(selectVOList, this.sappSelectedTreeView.getRoot().getChildren());

        //模糊查询
        List<OrgInfoVO> lastSelectVOList = new ArrayList<>();
        // orgSelectedList gets every merged organisation not already present. The selected tree
        // shows only the ones matching the current selected-tree filter, so hidden ones are still
        // saved.
        for (OrgInfoVO orgInfoVO : selectVOList) {
            if (StringUtils.isEmptyWithTrim(this.selectedTreeSelectText.getText()) || (orgInfoVO.getOrgcode() + " " + orgInfoVO.getOrgname()).contains(this.selectedTreeSelectText.getText())) {
                lastSelectVOList.add(orgInfoVO);
            }
            if (!this.orgSelectedList.contains(orgInfoVO)) {
                this.orgSelectedList.add(orgInfoVO);
            }
        }

        //list转树
        List<OrgInfoVO> treeList = TreeUtils.listToTree(lastSelectVOList);
        //树清空
        this.sappSelectedTreeView.getRoot().getChildren().clear();
        //重新添加，全部添加
        this.initSappSelectedTreeView(treeList, this.sappSelectedTreeView.getRoot());
        // Ticks are cleared only after the selected list has been read from them.
        this.clearSappAllTreeSelect(this.sappAllTreeView.getRoot().getChildren());

        //已选树按组织编码排序
        this.sappSelectedTreeView.getRoot().getChildren().sort(new Comparator<TreeItem<OrgInfoVO>>() {
            @Override
            public int compare(TreeItem<OrgInfoVO> o1, TreeItem<OrgInfoVO> o2) {
                return o1.getValue().getOrgcode().compareTo(o2.getValue().getOrgcode());
            }
        });

    }

    //已选-删除
    @FXML
    private void onSappLeft() {
        //当前选择
        ObservableList<TreeItem<OrgInfoVO>> selectedItems = this.sappSelectedTreeView.getSelectionModel().getSelectedItems();
        // The selection is copied to an array first, because removing tree items changes the live
        // selected-items list during the loop.
        Object[] array = selectedItems.toArray();
        TreeItem<OrgInfoVO> treeItem = null;
        for (int i = 0; i < array.length; i++) {
            treeItem = (TreeItem<OrgInfoVO>) array[i];
            this.removeSelectedList(treeItem);
            // The item is removed from its parent in the view after removeSelectedList has dropped
            // it and its whole subtree from orgSelectedList.
            treeItem.getParent().getChildren().remove(treeItem);
        }
    }
    //已选-根据选择删除

    private void removeSelectedList(TreeItem<OrgInfoVO> treeItem) {
        // Removal uses List.remove, so only the first equal entry goes from orgSelectedList;
        // children are removed recursively, so a removed parent takes its descendants with it.
        this.orgSelectedList.remove(treeItem.getValue());
        if (!treeItem.isLeaf()) {
            for (TreeItem<OrgInfoVO> item : treeItem.getChildren()) {
                this.removeSelectedList(item);
            }
        }
    }

    //已选-添加全部
    @FXML
    private void onSappAllRight() {
        //组织-全部
        List<OrgInfoVO> selectVOList = this.getSelectedItems(new ArrayList<>(), this.sappAllTreeView.getRoot().getChildren(), true);
        //组织-已选
        selectVOList = this.getAllItems(selectVOList, this.sappSelectedTreeView.getRoot().getChildren());

        //模糊查询
        List<OrgInfoVO> lastSelectVOList = new ArrayList<>();
        // Same merge as onSappRight, but collects every organisation in the full tree whether
        // ticked or not; the display still follows the selected-tree filter.
        for (OrgInfoVO orgInfoVO : selectVOList) {
            if (StringUtils.isEmptyWithTrim(this.selectedTreeSelectText.getText()) || (orgInfoVO.getOrgcode() + " " + orgInfoVO.getOrgname()).contains(this.selectedTreeSelectText.getText())) {
                lastSelectVOList.add(orgInfoVO);
            }
            if (!this.orgSelectedList.contains(orgInfoVO)) {
                this.orgSelectedList.add(orgInfoVO);
            }
        }

        //list转树，选中
        List<OrgInfoVO> treeList = TreeUtils.listToTree(lastSelectVOList);
        //树清空
        this.sappSelectedTreeView.getRoot().getChildren().clear();
        //重新添加
        this.initSappSelectedTreeView(treeList, this.sappSelectedTreeView.getRoot());
        //全部组织树清除勾选
        this.clearSappAllTreeSelect(this.sappAllTreeView.getRoot().getChildren());
    }


    //已选-删除全部
    @FXML
    private void onSappAllLeft() {
        // A new empty list replaces orgSelectedList, so onSappSave will warn until organisations
        // are chosen again.
        this.sappSelectedTreeView.getRoot().getChildren().clear();
        this.orgSelectedList = new ArrayList<>();
    }
    /** 11.1.高级应用指标参数设置, 其它参数设置结束 **/








}
