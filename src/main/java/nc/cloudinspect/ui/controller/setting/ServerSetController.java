/*
 * Runs the server-settings screen: one tab for application servers and one for database servers,
 * each showing a table of saved servers that is swapped for an edit card when the user creates or
 * changes a row. Rows come from ServerService into observable lists and are shown through
 * property-backed cell factories. Saving runs on a background thread: agent or JDBC checks first,
 * then saveServerInfo, then the table row is patched on the FX thread. Listeners registered in
 * checkData show required-field markers, and the save and test handlers refuse to run while a
 * relevant marker is visible. Reading the product configuration from the agent fills configMap,
 * which the product-directory listener uses to fill ports, data sources and cluster flags;
 * isUltimate, read once at start, hides the database tab and skips the product checks.
 */
package nc.cloudinspect.ui.controller.setting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jfoenix.controls.JFXButton;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.baseinfo.AuthorizedServerService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.enums.DBServerVersion;
import nc.cloudinspect.service.enums.MiddleWareType;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.impl.tech.dbserver.DBServerInfoImpl;
import nc.cloudinspect.service.umpvo.NodeInfo;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.AuthorizedServerVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.skin.MyTextFieldSkin;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.CheckDataUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.AppServerTableViewVO;
import nc.cloudinspect.ui.vo.DbServerTableViewVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * FXML controller whose fields are injected from the layout; every piece of non-UI state lives in
 * the private fields at the end of the field list, shared between the UI handlers and the
 * background save and test threads.
 */
public class ServerSetController {
	@FXML
	public VBox root;
	@FXML
	public Button closebtn;
	@FXML
	public TabPane tabroot;
	@FXML
	public Tab appTab;
	@FXML
	public Tab dbTab;
	@FXML
	public JFXButton serverNewBtn;
	@FXML
	public JFXButton serverTestBtn;
	@FXML
	public JFXButton serverReadConfigBtn;
	@FXML
	public JFXButton serverSaveBtn;
	@FXML
	public JFXButton serverReturnBtn;
	@FXML
	public GridPane title;
	@FXML
	public AnchorPane appTabViewListPane;
	@FXML
	public TableView<AppServerTableViewVO> appTabViewList;
	@FXML
	public VBox appTabViewCard;
	/**
	 * Label that only carries a tooltip; initialize picks its text by isUltimate, so the help
	 * shown for the service port depends on the mode.
	 */
	@FXML
	public Label productportLb;
	/**
	 * Each *Tag label is a required-field marker. A checkData listener makes it visible while its
	 * input is blank, and the test and save handlers check these flags rather than the inputs
	 * themselves.
	 */
	@FXML
	public Label serverCodeTag;
	@FXML
	public Label serverNameTag;
	@FXML
	public Label serverTypeTag;
	@FXML
	public Label middlewaretypeTag;
	@FXML
	public Label serviceportTag;
	@FXML
	public Label serveripTag;
	@FXML
	public Label datasourceTag;
	@FXML
	public Label agentportTag;
	@FXML
	public Label nchomeTag;
	@FXML
	public Label refMainTag;
	@FXML
	public Label lanIPTag;
	@FXML
	public TextField serverCodeText;
	@FXML
	public TextField serverNameText;
	@FXML
	public ComboBox<String> middlewaretypeText;
	@FXML
	public ComboBox<String> serviceportText;
	@FXML
	public TextField jmxportText;
	@FXML
	public TextField manageportText;
	@FXML
	public TextField soapportText;
	@FXML
	public TextField patagentportText;
	@FXML
	public TextField serveripText;
	@FXML
	public ComboBox<String> datasourceText;
	@FXML
	public TextField agentportText;
	@FXML
	public ComboBox<String> nchomeText;
	@FXML
	public TextArea remarkText;
	@FXML
	public ComboBox<String> servertypeText;
	@FXML
	public RadioButton isselectedServerY;
	@FXML
	public RadioButton isselectedServerN;
	@FXML
	public RadioButton isclusterY;
	@FXML
	public RadioButton isclusterN;
	@FXML
	public RadioButton isMainServerY;
	@FXML
	public RadioButton isMainServerN;
	@FXML
	public RadioButton isIPMapY;
	@FXML
	public RadioButton isIPMapN;
	/**
	 * Holds whole ServerVO objects, so the combo shows ServerVO.toString and save can read
	 * serverid, serverip, agentport and nchome from the selected item.
	 */
	@FXML
	public ComboBox<ServerVO> refMainText;
	@FXML
	public TextField lanIPText;
	@FXML
	public JFXButton dbNewBtn;
	@FXML
	public JFXButton dbTestBtn;
	@FXML
	public JFXButton dbSaveBtn;
	@FXML
	public JFXButton dbReturnBtn;
	@FXML
	public AnchorPane dbTabViewListPane;
	@FXML
	public TableView<DbServerTableViewVO> dbTabViewList;
	@FXML
	public VBox dbTabViewCard;
	@FXML
	public Label dbserverCodeTag;
	@FXML
	public Label dbserverNameTag;
	@FXML
	public Label dbclassifyTag;
	@FXML
	public Label dbtypeTag;
	@FXML
	public Label dbversionTag;
	@FXML
	public Label dbpwdTag;
	@FXML
	public Label dbipTag;
	@FXML
	public Label dbportTag;
	@FXML
	public Label dbinstanceTag;
	@FXML
	public Label dbuserTag;
	@FXML
	public Label dbmemoryLb;
	@FXML
	public Label dbmemorytag;
	@FXML
	public TextField dbserverCodeText;
	@FXML
	public TextField dbserverNameText;
	@FXML
	public TextField dbipText;
	@FXML
	public TextField dbportText;
	@FXML
	public TextField dbinstanceText;
	@FXML
	public TextField dbuserText;
	@FXML
	public PasswordField dbpwdText;
	@FXML
	public TextField clustertypeText;
	@FXML
	public TextArea dbremarkText;
	@FXML
	public ComboBox<String> dbclassifyText;
	@FXML
	public ComboBox<String> dbtypeText;
	@FXML
	public ComboBox<String> dbversionText;
	/**
	 * Hidden text field holding the id of the application server being edited; an empty value is
	 * how read-config and save decide the card is a new server rather than an edit.
	 */
	@FXML
	public TextField serverid;
	@FXML
	public TextField dbid;
	@FXML
	public RadioButton isselectedDb;
	@FXML
	public RadioButton isselectedDbN;
	@FXML
	public TableColumn<AppServerTableViewVO, String> t_servercode;
	@FXML
	public TableColumn<AppServerTableViewVO, String> t_servername;
	@FXML
	public TableColumn<AppServerTableViewVO, String> t_servertype;
	@FXML
	public TableColumn<AppServerTableViewVO, String> t_middleware;
	@FXML
	public TableColumn<AppServerTableViewVO, String> t_serviceport;
	@FXML
	public TableColumn<AppServerTableViewVO, String> t_jmxport;
	@FXML
	public TableColumn<AppServerTableViewVO, String> t_manageport;
	@FXML
	public TableColumn<AppServerTableViewVO, String> t_soapport;
	@FXML
	public TableColumn<AppServerTableViewVO, String> t_patagentport;
	@FXML
	public TableColumn<AppServerTableViewVO, String> t_serviceip;
	@FXML
	public TableColumn<AppServerTableViewVO, String> t_datasource;
	@FXML
	public TableColumn<AppServerTableViewVO, String> t_agentport;
	@FXML
	public TableColumn<AppServerTableViewVO, String> t_nchome;
	@FXML
	public TableColumn<AppServerTableViewVO, Boolean> t_iscluster;
	@FXML
	public TableColumn<AppServerTableViewVO, Boolean> t_isselected;
	@FXML
	public TableColumn<AppServerTableViewVO, Boolean> t_ismainserver;
	@FXML
	public TableColumn<AppServerTableViewVO, String> t_mainserverid;
	@FXML
	public TableColumn<AppServerTableViewVO, Boolean> t_isipmap;
	@FXML
	public TableColumn<AppServerTableViewVO, String> t_lanip;
	@FXML
	public TableColumn<AppServerTableViewVO, String> t_remark;
	@FXML
	public TableColumn<AppServerTableViewVO, String> t_serverid;
	@FXML
	public TableColumn<DbServerTableViewVO, String> t_dbcode;
	@FXML
	public TableColumn<DbServerTableViewVO, String> t_dbname;
	@FXML
	public TableColumn<DbServerTableViewVO, String> t_dbclassify;
	@FXML
	public TableColumn<DbServerTableViewVO, String> t_dbtype;
	@FXML
	public TableColumn<DbServerTableViewVO, String> t_dbversion;
	@FXML
	public TableColumn<DbServerTableViewVO, String> t_dbip;
	@FXML
	public TableColumn<DbServerTableViewVO, String> t_dbport;
	@FXML
	public TableColumn<DbServerTableViewVO, String> t_dbinstance;
	@FXML
	public TableColumn<DbServerTableViewVO, String> t_dbuser;
	@FXML
	public TableColumn<DbServerTableViewVO, String> t_dbpwd;
	@FXML
	public TableColumn<DbServerTableViewVO, String> t_clustertypedb;
	@FXML
	public TableColumn<DbServerTableViewVO, Boolean> t_isselecteddb;
	@FXML
	public TableColumn<DbServerTableViewVO, String> t_dbremark;
	@FXML
	public TableColumn<DbServerTableViewVO, String> t_dbid;
	@FXML
	public TableColumn<DbServerTableViewVO, String> t_dbmemory;
	@FXML
	public TextField dbmemoryText;
	/**
	 * Column with no value factory; its cell factory supplies the edit and delete buttons for each
	 * row.
	 */
	@FXML
	private TableColumn<AppServerTableViewVO, String> t_serveropt;
	@FXML
	private TableColumn<DbServerTableViewVO, String> t_dbopt;
	/**
	 * Backing lists for the two tables. loadAppData and loadDbData fill them, save threads add or
	 * patch rows, and delete handlers remove rows, so the tables update through list observation.
	 */
	private ObservableList<AppServerTableViewVO> appServerOblist = FXCollections.observableArrayList();
	private ObservableList<DbServerTableViewVO> dbServerOblist = FXCollections.observableArrayList();
	/**
	 * True while an edit card is open on that tab. The tab-change, home and close handlers consult
	 * these flags to block switching or ask for confirmation.
	 */
	private boolean isServerEdit = false;
	private boolean isDbEdit = false;
	/**
	 * Read once in initialize from the main controller; it selects the reduced field set and the
	 * alternative agent connection call throughout.
	 */
	private boolean isUltimate = false;
	/**
	 * Raised only while clearNCConfig runs, so setRefMainServer, fired indirectly through
	 * listeners during the reset, does not warn about a missing cluster main node.
	 */
	private boolean isClear = false;
	/**
	 * Raised only around onServerEdit from the table's edit button, so loading an existing server
	 * does not warn when no candidate main node is found.
	 */
	private boolean openEdit = false;
	/**
	 * Maps a product directory path to the JSON configuration the agent reported for it.
	 * onServerReadConfig fills it and the nchomeText listener reads it; new and edit actions clear
	 * it.
	 */
	private Map<String, JSONObject> configMap = new HashMap<>();
	/**
	 * The row currently being edited, or null for a new server. The nchomeText listener uses its
	 * port and data source to keep the old choices when they are still offered.
	 */
	private AppServerTableViewVO currAppServer = null;
	
	/**
	 * Set when the initial load fails; callers read it through getErrMsg after the controller is
	 * created to decide whether to show an error.
	 */
	private String errMsg = null;
	private ServerService service = new ServerService();
	/**
	 * Row index of the last clicked edit button, shared by both tables; the save threads use it to
	 * find the row to patch.
	 */
	private int editIndex = 0;

	/**
	 * Non-null only when initialize could not load one of the server lists.
	 */
	public String getErrMsg() {
		return errMsg;
	}

	@FXML
	private void initialize() {

		// Ultimate mode removes the database tab entirely and disables the product-directory,
		// service-port, middleware, data-source and cluster inputs, since those values are not
		// read from the agent in that mode.
		isUltimate = CloudInspect.cloudInspectController.getIsUltimate();
		if (isUltimate) {
			tabroot.getTabs().remove(dbTab);
			nchomeTag.setVisible(false);
			nchomeText.setDisable(true);
			serviceportTag.setVisible(false);
			serviceportText.setDisable(true);
			middlewaretypeText.setDisable(true);
			datasourceText.setDisable(true);
			isclusterY.setDisable(true);
			isclusterN.setDisable(true);
			InterfaceUtils.setTooltip(productportLb, "填写安装器访问端口");
		} else {
			// Tooltips are attached to labels rather than inputs, so hovering the field caption
			// shows the help text.
			InterfaceUtils.setTooltip(productportLb, "填写NC/NCC/BIP产品所使用的服务端口，集群环境填写该服务器任意一个端口，确保填写的端口在ierp\\bin\\prop.xml里存在即可。"); 
			InterfaceUtils.setTooltip(dbmemoryLb, "请务必找数据库管理员确认所配置的数据库服务器实际物理内存大小，务必填写正确，否则会影响数据库内存相关指标的巡检结果，导致技术人员无法准确判断是否需要调整配置！");
		}
		isServerEdit = false;
		isDbEdit = false;
		//密码框掩码显示
		TextFieldSkin textFieldSkin = new MyTextFieldSkin(dbpwdText, '*');
		// Replaces the default skin so the password field masks with the given character through
		// MyTextFieldSkin.
		dbpwdText.setSkin(textFieldSkin);

		// 设置显示隐藏
		showAndHide(new Node[] { appTabViewList, dbTabViewList, serverNewBtn, dbNewBtn },
				new Node[] { appTabViewCard, dbTabViewCard, serverTestBtn, serverReadConfigBtn, serverSaveBtn,
						dbTestBtn, dbSaveBtn, serverReturnBtn, dbReturnBtn });
		// 下拉选项动态加载
		servertypeText.getItems().addAll(ServerClassify.getAllServerClassifyDesc());
		middlewaretypeText.getItems().addAll(MiddleWareType.getAllMiddleWareTypeDesc());
		dbclassifyText.getItems().addAll(ServerClassify.getAllServerClassifyDesc());
		dbtypeText.getItems().addAll(DBServerType.getAllDBServerTypeDesc());
		// The database version combo must be filled before clearDbCard runs, because clearDbCard
		// selects item 0 of this list and would fail on an empty list.
		dbversionText.getItems().addAll(DBServerVersion.getAllOracleVersion());

		// 下拉选项不可编辑
		servertypeText.setEditable(false);
		// Combos are pick-only so their values always come from the enum lists or from the values
		// read from the agent.
		middlewaretypeText.setEditable(false);
		refMainText.setEditable(false);
		dbclassifyText.setEditable(false);
		dbtypeText.setEditable(false);
		dbversionText.setEditable(false);
		// 初始化卡片
		clearServerCard();
		clearDbCard();
		// Markers are hidden here by hand because the listeners that would manage them are
		// registered later, in checkData, and would otherwise not react to the defaults set above.
		dbtypeTag.setVisible(false);
		dbversionTag.setVisible(false);
		dbclassifyTag.setVisible(false);
		serverTypeTag.setVisible(false);
		middlewaretypeTag.setVisible(false);
		//选项按钮
		ToggleGroup appGroup = new ToggleGroup();
		// Each Y/N pair shares a ToggleGroup so at most one of the two can be selected; the
		// defaults here are overwritten again when a card is cleared or filled.
		isselectedServerY.setToggleGroup(appGroup);
		isselectedServerN.setToggleGroup(appGroup);
		isselectedServerN.setSelected(true);
		ToggleGroup appIsclusterGroup = new ToggleGroup();
		isclusterY.setToggleGroup(appIsclusterGroup);
		isclusterN.setToggleGroup(appIsclusterGroup);
		isclusterN.setSelected(true);
		ToggleGroup appIsMainServerGroup = new ToggleGroup();
		isMainServerY.setToggleGroup(appIsMainServerGroup);
		isMainServerN.setToggleGroup(appIsMainServerGroup);
		isMainServerY.setSelected(true);
		ToggleGroup appIsIPMapGroup = new ToggleGroup();
		isIPMapY.setToggleGroup(appIsIPMapGroup);
		isIPMapN.setToggleGroup(appIsIPMapGroup);
		isIPMapN.setSelected(true);
		ToggleGroup dbGroup = new ToggleGroup();
		isselectedDb.setToggleGroup(dbGroup);
		isselectedDbN.setToggleGroup(dbGroup);
		isselectedDbN.setSelected(true);

		// 设置自动换行，备注过长可以显示多行
		remarkText.setWrapText(true);
		dbremarkText.setWrapText(true);

		// Application servers load first; a nonzero status or any exception stops the load and
		// leaves the message in errMsg, and checkData runs only after both lists loaded or an
		// exception was caught.
		try {
			// 加载应用服务表
			ReturnMsgVO appServerMsg = service.getAppServerList();
			if (0 != appServerMsg.getStatus()) {
				this.errMsg = appServerMsg.getMessage();
				return;
			}
			loadAppData(appServerMsg);

			// 加载数据库服务表
			ReturnMsgVO dbServerMsg = service.getDBServerList();
			if (0 != dbServerMsg.getStatus()) {
				this.errMsg = dbServerMsg.getMessage();
				return;
			}
			loadDbData(dbServerMsg);

		} catch (Exception e) {
			this.errMsg = "加载数据库中服务器列表失败！";
		}
		// 设置控件数据范围 逻辑
		checkData();
	}

	/**
	 * Copies each ServerVO into a table row, then wires every column to the row's JavaFX
	 * properties. Because reloadDB reuses the database variant, these setup calls may run more
	 * than once on the same columns.
	 */
	private void loadAppData(ReturnMsgVO appServerMsg) {
		List<ServerVO> appServerList = (List<ServerVO>) appServerMsg.getObject();
		AppServerTableViewVO appServerTableViewVO = null;
		for (ServerVO server : appServerList) {
			appServerTableViewVO = new AppServerTableViewVO();
			appServerTableViewVO.setT_serverid(StringUtils.nullToString(server.getServerid()));
			appServerTableViewVO.setT_servercode(server.getServercode());
			appServerTableViewVO.setT_servername(server.getServername());
			appServerTableViewVO.setT_servertype(server.getServerclassify());
			appServerTableViewVO.setT_middleware(server.getMiddlewaretype());
			appServerTableViewVO.setT_serviceport(server.getServiceport());
			appServerTableViewVO.setT_jmxport(server.getJmxport());
			appServerTableViewVO.setT_manageport(server.getManageport());
			appServerTableViewVO.setT_soapport(server.getSoapport());
			appServerTableViewVO.setT_patagentport(server.getPatagentport());
			appServerTableViewVO.setT_serviceip(server.getServerip());
			appServerTableViewVO.setT_datasource(server.getDatasourcename());
			appServerTableViewVO.setT_agentport(server.getAgentport());
			appServerTableViewVO.setT_nchome(server.getNchome());
			appServerTableViewVO.setT_remark(server.getServerdesc());
			// The database stores flags as "Y"/"N" strings; anything other than exactly "Y",
			// including null, becomes false.
			appServerTableViewVO.setT_iscluster("Y".equals(server.getIscluster()));
			appServerTableViewVO.setT_isselected("Y".equals(server.getIsselected()));
			appServerTableViewVO.setT_ismainserver("Y".equals(server.getIsmainserver()));
			appServerTableViewVO.setT_mainserverid(server.getMainserverid().toString());
			appServerTableViewVO.setT_isipmap("Y".equals(server.getIsipmap()));
			appServerTableViewVO.setT_lanip(server.getLanip());

			appServerOblist.add(appServerTableViewVO);
		}
		// An empty result still gets one sentinel row with id "testtest", so the table is not
		// empty; the operation cell shows no buttons for it and the first save removes it.
		if (appServerOblist.size() <= 0)
			appServerOblist.add(new AppServerTableViewVO("testtest"));
		appTabViewList.setItems(appServerOblist);

		// Each factory returns the row's property object itself, not a copy of its value, so
		// setter calls on a row later refresh the visible cell.
		t_serverid.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, String> param) {
						return param.getValue().getT_serveridProperty();
					}
				});
		t_servercode.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, String> param) {
						return param.getValue().getT_servercodeProperty();
					}
				});
		t_servername.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, String> param) {
						return param.getValue().getT_servernameProperty();
					}
				});
		t_servertype.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, String> param) {
						return param.getValue().getT_servertypeProperty();
					}
				});
		t_middleware.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, String> param) {
						return param.getValue().getT_middlewareProperty();
					}
				});
		t_serviceport.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, String> param) {
						return param.getValue().getT_serviceportProperty();
					}
				});
		t_jmxport.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, String> param) {
						return param.getValue().getT_jmxportProperty();
					}
				});
		t_manageport.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, String> param) {
						return param.getValue().getT_manageportProperty();
					}
				});
		t_soapport.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, String> param) {
						return param.getValue().getT_soapportProperty();
					}
				});
		t_patagentport.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, String> param) {
						return param.getValue().getT_patagentportProperty();
					}
				});
		t_serviceip.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, String> param) {
						return param.getValue().getT_serviceipProperty();
					}
				});
		t_datasource.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, String> param) {
						return param.getValue().getT_datasourceProperty();
					}
				});
		t_agentport.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, String> param) {
						return param.getValue().getT_agentportProperty();
					}
				});
		t_nchome.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, String> param) {
						return param.getValue().getT_nchomeProperty();
					}
				});
		t_remark.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, String> param) {
						return param.getValue().getT_remarkProperty();
					}
				});

		// Boolean columns render as check boxes bound to the row's property.
		t_iscluster.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, Boolean>, ObservableValue<Boolean>>() {
			@Override
			public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<AppServerTableViewVO, Boolean> param) {
				return param.getValue().getT_isclusterProperty();
			}
		});
		t_iscluster.setCellFactory(CheckBoxTableCell.forTableColumn(t_iscluster));

		t_isselected.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, Boolean>, ObservableValue<Boolean>>() {
			@Override
			public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<AppServerTableViewVO, Boolean> param) {
				return param.getValue().getT_isselectedProperty();
			}
		});
		t_isselected.setCellFactory(CheckBoxTableCell.forTableColumn(t_isselected));

		t_ismainserver.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, Boolean>, ObservableValue<Boolean>>() {
					@Override
					public ObservableValue<Boolean> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, Boolean> param) {
						return param.getValue().getT_ismainserverProperty();
					}
				});
		t_ismainserver.setCellFactory(CheckBoxTableCell.forTableColumn(t_ismainserver));
		
		t_mainserverid.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, String> param) {
						return param.getValue().getT_mainserveridProperty();
					}
				});

		// Shows the main node by name instead of its id. For a nonzero id it queries the server by
		// SERVERID and displays the first match's toString; if the query fails or finds nothing,
		// the raw id string stays. An id of "0" becomes blank. A query runs each time a cell
		// updates.
		t_mainserverid.setCellFactory(col -> new TableCell<AppServerTableViewVO, String>() {

			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (!empty && !StringUtils.isEmpty(item)) {
					Long serverid = Long.parseLong(item);
					if (serverid != 0l) {
						ReturnMsgVO rmv = service.getServerListByCondition(ServerVO.SERVERID + "=" + serverid);
						if (rmv.getStatus() == 0) {
							List<ServerVO> voList = (List<ServerVO>) rmv.getObject();
							if (voList != null && voList.size() > 0) {
								ServerVO mainServer = voList.get(0);
								item = mainServer.toString();
							}
						}
					} else {
						item = "";
					}
				}
				setText(item);
				InterfaceUtils.setTooltip(this);
			}
		});
		
		t_isipmap.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, Boolean>, ObservableValue<Boolean>>() {
			@Override
			public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<AppServerTableViewVO, Boolean> param) {
				return param.getValue().getT_isipmapProperty();
			}
		});
		t_isipmap.setCellFactory(CheckBoxTableCell.forTableColumn(t_isipmap));
		
		t_lanip.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<AppServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<AppServerTableViewVO, String> param) {
						return param.getValue().getT_lanipProperty();
					}
				});

		// Height follows the row count: 35.5 × (rows + 1.01) + 25. For 3 rows that is 35.5 × 4.01
		// + 25 ≈ 167.4; from 13 rows (≈ 522.4) the maximum of 500 applies.
		appTabViewList.setFixedCellSize(35.5);
		appTabViewList.prefHeightProperty().bind(
				appTabViewList.fixedCellSizeProperty().multiply(Bindings.size(appTabViewList.getItems()).add(1.01))
						.add(25.0));
		appTabViewList.setMaxHeight(500);

		// The buttons are rebuilt on every updateItem call. Text and graphic are reset first so a
		// reused cell that becomes empty shows nothing.
		t_serveropt.setCellFactory((col) -> {
			TableCell<AppServerTableViewVO, String> cell = new TableCell<AppServerTableViewVO, String>() {
				@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					this.setText(null);
					this.setGraphic(null);
					if (!empty) {
						String cssBT = "-fx-background-color:transparent; -fx-text-fill:#537CFF;-fx-font: 12 'Microsoft YaHei';";
						String cssBTH = "-fx-background-color:#537CFF; -fx-text-fill:#FFFFFF;-fx-font: 12 'Microsoft YaHei';";

						JFXButton editButton = new JFXButton("修改");
						editButton.setStyle(cssBT);
						editButton.setOnMouseEntered(event -> {
							editButton.setStyle(cssBTH);
						});
						editButton.setOnMouseExited(event -> {
							editButton.setStyle(cssBT);
						});

						JFXButton deleteButton = new JFXButton("删除");
						deleteButton.setStyle(cssBT);
						deleteButton.setOnMouseEntered(event -> {
							deleteButton.setStyle(cssBTH);
						});
						deleteButton.setOnMouseExited(event -> {
							deleteButton.setStyle(cssBT);
						});

						Separator separator1 = new Separator();
						separator1.setOrientation(Orientation.VERTICAL);
						separator1.setMaxHeight(5);

						deleteButton.setOnAction(event -> {
							boolean flag = AlertUtils.displayConfirmation("是否确认删除该应用服务器？");
							if (flag) {
								// The row is looked up by getIndex at click time, not when the
								// button was built, so it follows the cell's current position.
								AppServerTableViewVO app = getTableView().getItems().get(getIndex());
								onServerDelete(app);
							}
						});

						editButton.setOnAction(event -> {
							// editIndex is recorded before the card opens; the save thread later
							// uses it to find the same row.
							editIndex = getIndex();
							AppServerTableViewVO app = getTableView().getItems().get(editIndex);
							openEdit = true;
							onServerEdit(app);
							openEdit = false;
						});

						HBox pane = new HBox(editButton, separator1, deleteButton);
						pane.setAlignment(Pos.CENTER);
						// The button pane is attached only to real rows; a null id or the
						// "testtest" sentinel leaves the cell blank.
						AppServerTableViewVO app = getTableView().getItems().get(getIndex());
						String id = app.getT_serverid();
						if (id != null && !id.equals("testtest")) {
							setGraphic(pane);
						}
					}
				}
			};
			return cell;
		});
	}

	/**
	 * Database counterpart of loadAppData. reloadDB clears dbServerOblist before calling it again,
	 * so rows are not duplicated.
	 */
	private void loadDbData(ReturnMsgVO dbServerMsg) {
		List<ServerVO> dbServerList = (List<ServerVO>) dbServerMsg.getObject();
		DbServerTableViewVO dbServerTableViewVO = null;
		for (ServerVO server : dbServerList) {
			dbServerTableViewVO = new DbServerTableViewVO();
			dbServerTableViewVO.setT_dbid(StringUtils.nullToString(server.getServerid()));
			dbServerTableViewVO.setT_dbcode(server.getServercode());
			dbServerTableViewVO.setT_dbname(server.getServername());
			dbServerTableViewVO.setT_dbclassify(server.getServerclassify());
			dbServerTableViewVO.setT_dbtype(server.getDbtype());
			dbServerTableViewVO.setT_dbversion(server.getDbversion());
			dbServerTableViewVO.setT_dbip(server.getServerip());
			dbServerTableViewVO.setT_dbport(server.getServiceport());
			dbServerTableViewVO.setT_dbinstance(server.getDbinstance());
			dbServerTableViewVO.setT_dbuser(server.getDbuser());
			// The stored password is decoded for the table and the card; save and test encode it
			// again before it leaves the controller.
			dbServerTableViewVO.setT_dbpwd(EncodeUtils.decode(server.getDbpwd()));
			dbServerTableViewVO.setT_clustertypedb(server.getClustertype());
			dbServerTableViewVO.setT_dbmemory(StringUtils.nullToString(server.getDbmemory()));
			dbServerTableViewVO.setT_dbremark(server.getServerdesc());
			dbServerTableViewVO.setT_isselecteddb("Y".equals(server.getIsselected()));

			dbServerOblist.add(dbServerTableViewVO);
		}
		// Same "testtest" sentinel as the application table, removed by onDbSave on the first
		// insert.
		if (dbServerOblist.size() <= 0)
			dbServerOblist.add(new DbServerTableViewVO("testtest"));
		dbTabViewList.setItems(dbServerOblist);

		t_dbid.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<DbServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<DbServerTableViewVO, String> param) {
						return param.getValue().getT_dbidProperty();
					}
				});
		t_dbcode.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<DbServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<DbServerTableViewVO, String> param) {
						return param.getValue().getT_dbcodeProperty();
					}
				});
		t_dbname.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<DbServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<DbServerTableViewVO, String> param) {
						return param.getValue().getT_dbnameProperty();
					}
				});
		t_dbclassify.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<DbServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<DbServerTableViewVO, String> param) {
						return param.getValue().getT_dbclassifyProperty();
					}
				});
		t_dbtype.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<DbServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<DbServerTableViewVO, String> param) {
						return param.getValue().getT_dbtypeProperty();
					}
				});
		t_dbversion.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<DbServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<DbServerTableViewVO, String> param) {
						return param.getValue().getT_dbversionProperty();
					}
				});
		t_dbip.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<DbServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<DbServerTableViewVO, String> param) {
						return param.getValue().getT_dbipProperty();
					}
				});
		t_dbport.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<DbServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<DbServerTableViewVO, String> param) {
						return param.getValue().getT_dbportProperty();
					}
				});
		t_dbinstance.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<DbServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<DbServerTableViewVO, String> param) {
						return param.getValue().getT_dbinstanceProperty();
					}
				});
		t_dbuser.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<DbServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<DbServerTableViewVO, String> param) {
						return param.getValue().getT_dbuserProperty();
					}
				});
		t_dbpwd.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<DbServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<DbServerTableViewVO, String> param) {
						return param.getValue().getT_dbpwdProperty();
					}
				});
		t_clustertypedb.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<DbServerTableViewVO, String>, ObservableValue<String>>() {

					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<DbServerTableViewVO, String> param) {
						return param.getValue().getT_clustertypedbProperty();
					}
				});
		t_dbmemory.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<DbServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<DbServerTableViewVO, String> param) {
						return param.getValue().getT_dbmemoryProperty();
					}
				});
		t_dbremark.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<DbServerTableViewVO, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<DbServerTableViewVO, String> param) {
						return param.getValue().getT_dbremarkProperty();
					}
				});
		t_isselecteddb.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DbServerTableViewVO, Boolean>, ObservableValue<Boolean>>() {
					@Override
					public ObservableValue<Boolean> call(
							TableColumn.CellDataFeatures<DbServerTableViewVO, Boolean> param) {
						return param.getValue().getT_isselecteddbProperty();
					}
				});
		t_isselecteddb.setCellFactory(CheckBoxTableCell.forTableColumn(t_isselecteddb));

		// Same height formula as the application table: 35.5 × (rows + 1.01) + 25, at most 500.
		dbTabViewList.setFixedCellSize(35.5);
		dbTabViewList.prefHeightProperty()
				.bind(dbTabViewList.fixedCellSizeProperty().multiply(Bindings.size(dbTabViewList.getItems()).add(1.01))
						.add(25.0));

		dbTabViewList.setMaxHeight(500);
		// Same pattern as the application operation cell, but the edit button does not toggle
		// openEdit, since the database card has no main-node lookup.
		t_dbopt.setCellFactory((col) -> {
			TableCell<DbServerTableViewVO, String> cell = new TableCell<DbServerTableViewVO, String>() {
				@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					this.setText(null);
					this.setGraphic(null);
					if (!empty) {
						String cssBT = "-fx-background-color:transparent; -fx-text-fill:#537CFF;-fx-font: 12 'Microsoft YaHei';";
						String cssBTH = "-fx-background-color:#537CFF; -fx-text-fill:#FFFFFF;-fx-font: 12 'Microsoft YaHei';";

						JFXButton editButton = new JFXButton("修改");
						editButton.setStyle(cssBT);
						editButton.setOnMouseEntered(event -> {
							editButton.setStyle(cssBTH);
						});
						editButton.setOnMouseExited(event -> {
							editButton.setStyle(cssBT);
						});

						JFXButton deleteButton = new JFXButton("删除");
						deleteButton.setStyle(cssBT);
						deleteButton.setOnMouseEntered(event -> {
							deleteButton.setStyle(cssBTH);
						});
						deleteButton.setOnMouseExited(event -> {
							deleteButton.setStyle(cssBT);
						});

						Separator separator1 = new Separator();
						separator1.setOrientation(Orientation.VERTICAL);
						separator1.setMaxHeight(5);

						deleteButton.setOnAction(event -> {
							boolean flag = AlertUtils.displayConfirmation("是否确认删除该数据库服务器？");
							if (flag) {
								DbServerTableViewVO db = getTableView().getItems().get(getIndex());
								onDbDelete(db);
							}
						});

						editButton.setOnAction(event -> {
							// Shares editIndex with the application table; this is safe only
							// because the tab-change handlers prevent both cards from being open
							// at once.
							editIndex = getIndex();
							DbServerTableViewVO db = getTableView().getItems().get(editIndex);
							onDbEdit(db);
						});
						HBox pane = new HBox(editButton, separator1, deleteButton);
						pane.setAlignment(Pos.CENTER);

						DbServerTableViewVO db = getTableView().getItems().get(getIndex());
						String id = db.getT_dbid();
						if (id != null && !id.equals("testtest")) {
							setGraphic(pane);
						}
					}
				}
			};
			return cell;
		});
	}

	// 应用服务器方法逻辑
	@FXML
	private void onNewServer() {
		// Opens a blank application card: servertype and middleware take their first entries, the
		// configuration cache is emptied, and currAppServer is null so the directory listener
		// picks the first port and data source instead of old values.
		InterfaceUtils.setFocused(serverid);
		isServerEdit = true;
		clearServerCard();
		servertypeText.getSelectionModel().select(0);
		middlewaretypeText.getSelectionModel().select(0);
		showAndHide(new Node[] { appTabViewCard, serverTestBtn, serverReadConfigBtn, serverSaveBtn, serverReturnBtn },
				new Node[] { appTabViewList, serverNewBtn });
		configMap.clear();
		serverDisableEdit();
		currAppServer = null;
	}

	/**
	 * Fills the card from a table row, then applies the cluster and main-node rules, the
	 * IP-mapping state and the disabled-field policy, and finally records the row in
	 * currAppServer.
	 */
	private void onServerEdit(AppServerTableViewVO item) {
		InterfaceUtils.setFocused(serverid);
		isServerEdit = true;
		serverid.setText(item.getT_serverid());
		serverCodeText.setText(item.getT_servercode());
		serverNameText.setText(item.getT_servername());
		middlewaretypeText.setValue(item.getT_middleware());
		serviceportText.setValue(item.getT_serviceport());
		jmxportText.setText(item.getT_jmxport());
		manageportText.setText(item.getT_manageport());
		soapportText.setText(item.getT_soapport());
		patagentportText.setText(item.getT_patagentport());
		serveripText.setText(item.getT_serviceip());
		datasourceText.setValue(item.getT_datasource());
		agentportText.setText(item.getT_agentport());
		nchomeText.setValue(item.getT_nchome());
		remarkText.setText(item.getT_remark());
		isclusterY.setSelected(item.getT_iscluster());
		isclusterN.setSelected(!item.getT_iscluster());
		isselectedServerY.setSelected(item.getT_isselected());
		isselectedServerN.setSelected(!item.getT_isselected());
		servertypeText.setValue(item.getT_servertype());

		// Main/secondary only applies to clustered servers; a non-cluster server is forced to main
		// and both choices are locked.
		if(isclusterY.isSelected()) {
			isMainServerY.setSelected(item.getT_ismainserver());
			isMainServerN.setSelected(!item.getT_ismainserver());
		} else {
			// 集群未选中时
			isMainServerY.setSelected(true);
			isMainServerY.setDisable(true);
			isMainServerN.setSelected(false);
			isMainServerN.setDisable(true);
		}
		
		// A main server has no reference list. For a secondary, a nonzero main id loads candidates
		// and preselects that id, a zero id leaves the combo untouched, and a null id shows an
		// error.
		if (isMainServerY.isSelected()) {
			refMainText.getItems().clear();
			refMainText.setDisable(true);
		} else {
			if (item.getT_mainserverid() != null) {
				Long mainSerevrid = Long.parseLong(item.getT_mainserverid());
				if(mainSerevrid != 0l) {
					setRefMainServer(item.getT_servertype(), serverid.getText(), mainSerevrid);
				}
			} else {
				AlertUtils.displayError("未设置关联主节点！");
			}
		}
		isIPMapY.setSelected(item.getT_isipmap());
		isIPMapN.setSelected(!item.getT_isipmap());
		// The mapped LAN IP is shown only when mapping is on. Its marker is set by hand here
		// because the text listener does not fire when the same value is set again.
		if (item.getT_isipmap()) {
			lanIPText.setText(item.getT_lanip());
			String lanip = lanIPText.getText();
			if (lanip == null || "".equals(lanip.trim())) {
				lanIPTag.setVisible(true);
			}else {
				lanIPTag.setVisible(false);
			}
		} else {
			lanIPText.setText(null);
			lanIPText.setEditable(false);
			lanIPText.setDisable(true);
			lanIPTag.setVisible(false);
		}

		showAndHide(new Node[] { appTabViewCard, serverTestBtn, serverReadConfigBtn, serverSaveBtn, serverReturnBtn },
				new Node[] { appTabViewList, serverNewBtn });
		// configMap is emptied, so the directory combo will not refill ports until the
		// configuration is read again; currAppServer is set last so later listener runs keep this
		// row's port and data source.
		configMap.clear();
		serverDisableEdit();
		currAppServer = item;
	}

	/**
	 * Locks the fields that only reading the agent's configuration may fill. In ultimate mode
	 * servertype stays editable, service port and data source are blanked and read-config is
	 * hidden.
	 */
	private void serverDisableEdit() {
		if (this.isUltimate) {
			servertypeText.setDisable(false);
			serviceportText.setValue("");
			datasourceText.setValue("");
			InterfaceUtils.showOrHide(new Node[] { serverReadConfigBtn}, false);
		} else {
			servertypeText.setDisable(true);
		}
		nchomeText.setDisable(true);
		serviceportText.setDisable(true);
		datasourceText.setDisable(true);
		isclusterY.setDisable(true);
		isclusterN.setDisable(true);
		isMainServerY.setDisable(true);
		isMainServerN.setDisable(true);
	}

	/**
	 * Deletes by id and IP through the service; the row leaves the list only on status 0,
	 * otherwise the service's message is shown and the table is unchanged.
	 */
	private void onServerDelete(AppServerTableViewVO item) {
		String serverId = item.getT_serverid();
		if (serverId != null) {
			ServerVO server = new ServerVO();
			server.setServerid(Long.valueOf(serverId));
			server.setServerip(item.getT_serviceip());
			ReturnMsgVO dropServerInfo = service.dropServerInfo(server);
			if (0 == dropServerInfo.getStatus()) {
				appServerOblist.remove(item);
				AlertUtils.displayInformation(dropServerInfo.getMessage());
			} else {
				AlertUtils.displayError(dropServerInfo.getMessage());
			}
		}
	}

	/**
	 * Tests the agent connection with the card's current values, without saving. Inputs are read
	 * on the FX thread before the worker thread starts, so the thread does not touch the controls
	 * except through the waiting-stage helpers.
	 */
	@FXML
	private void onServerTestConn() {
		if (serveripTag.isVisible() || agentportTag.isVisible()) {
			AlertUtils.displayWarning("存在未填写的必输项，请填写后再测试链接！");
			return;
		}
		if (isIPMapY.isSelected() && !StringUtils.checkIP(lanIPText.getText())) {
			AlertUtils.displayWarning("内网IP不合法，请输入合法的IP地址后重试！");
			InterfaceUtils.setFocused(lanIPText);
			return;
		}
		String serverip = serveripText.getText();
		String serveridStr = serverid.getText();
		String agentport = agentportText.getText();
		boolean isIPMap = isIPMapY.isSelected();
		String lanIP = lanIPText.getText();
		// Steps: connect, get the agent's public key from the result, check the mapped LAN IP if
		// enabled, then ask for the agent version. The first failing step closes the waiting stage
		// with its message.
		new Thread(() -> {
			WaitingStage ws = InterfaceUtils.showNewWaiting("应用服务器服务端连接测试中……");
			AgentService service = new AgentService(serverip, agentport);
			ReturnMsgVO rmv = null;
			if (this.isUltimate) {
				rmv = service.isConnectedUltimate();
			} else {
				rmv =service.isConnected("all");
			}				

			// A message starting with the connection-failure prefix is replaced by longer guidance
			// about installing and starting the agent; other failure messages pass through
			// unchanged.
			if (rmv.getStatus() == 1) {
				String errMsg = rmv.getMessage();
				if (StringUtils.startsWith(errMsg, "服务端连接失败！")) {
					InterfaceUtils.closeWaitingErr(ws,
							"应用服务器服务端测试连接失败！请检查并调整应用服务器配置，检查应用服务器上是否已安装并启动了云巡检服务端！如果确定服务端已启动，麻烦联系网络管理员排查下网络问题！");
				} else {
					InterfaceUtils.closeWaitingErr(ws, errMsg);
				}
				return;
			}

			String agentPubKey = (String) rmv.getObject();
			if (isIPMap) {
				rmv = service.checkLanIP(agentPubKey, lanIP);
				if (rmv.getStatus() == 1) {
					String errMsg = rmv.getMessage();
					InterfaceUtils.closeWaitingErr(ws, errMsg);
					return;
				}
			}

			// Status 1 with a JSON payload means the connection worked but the agent reports an
			// issue, so success is reported together with that issue; the wording differs when the
			// server has no id yet, because the issue can only be handled after saving.
			rmv = service.getServerVersion(agentPubKey);
			if (rmv.getStatus() == 1) {
				JSONObject json = (JSONObject) rmv.getObject();
				String errMsg = rmv.getMessage();
				if (json != null) {
					String versionErrMsg = rmv.getMessage();
					if (StringUtils.isEmpty(serveridStr)) {
						versionErrMsg = "但存在问题需要保存后处理：" + versionErrMsg;
					} else {
						versionErrMsg = "但存在待处理问题：" + versionErrMsg;
					}
					errMsg = "应用服务器服务端测试连接成功！\n" + versionErrMsg;
				}
				InterfaceUtils.closeWaitingErr(ws, errMsg);
			} else {
				InterfaceUtils.closeWaiting(ws, "应用服务器服务端测试连接成功！");
			}
		}).start();
	}

	/**
	 * Reads the product configuration from the agent and offers only product directories not yet
	 * registered for this ip and port. It does nothing in ultimate mode and requires IP and agent
	 * port first.
	 */
	@FXML
	private void onServerReadConfig() {
		if (this.isUltimate) {
			return;
		}
		if (serveripTag.isVisible() || agentportTag.isVisible()) {
			AlertUtils.displayWarning("存在未填写的必输项，请填写后再读取产品配置！");
			return;
		}
		String serverip = serveripText.getText();
		String agentport = agentportText.getText();
		boolean isIPMap = isIPMapY.isSelected();
		String lanIP = (isIPMap ? lanIPText.getText() : "--");
		if (isIPMap && !StringUtils.checkIP(lanIP)) {
			AlertUtils.displayWarning("内网IP不合法，请输入合法的IP地址后重试！");
			InterfaceUtils.setFocused(lanIPText);
			return;
		}

		// 已保存的服务器按当前产品目录读取配置，新增服务器读取全部配置
		boolean isEdit = true;
		String serveridStr = serverid.getText();
		if (StringUtils.isEmpty(serveridStr)) {
			isEdit = false;
		}
		// A saved server reads the configuration of its own directory; a new server, or one with
		// no directory chosen, asks for "all". The effectively final copies are needed because the
		// thread may reassign them.
		String nchome0 = StringUtils.isEmpty(nchomeText.getValue()) ? "all" : nchomeText.getValue();
		String configHome0 = isEdit ? nchome0 : "all";

		new Thread(() -> {
			String nchome = nchome0;
			String configHome = configHome0;
			WaitingStage ws = InterfaceUtils.showNewWaiting("应用服务器服务端产品配置信息读取中……");
			AgentService agentService = new AgentService(serverip, agentport);
			ReturnMsgVO rmv = agentService.isConnected(nchome);
			if (rmv.getStatus() == 1) {
				String errMsg = rmv.getMessage();
				// When the agent reports that the chosen directory does not exist, the user may
				// switch to reading all directories: the combo is cleared on the FX thread and the
				// connection is retried with "all". Refusing closes the waiting stage without an
				// error.
				if (StringUtils.equals("传入的参数值不正确，产品安装目录【" + nchome + "】不存在！", errMsg)) {
					boolean flag = AlertUtils
							.displayConfirmationBack("当前产品目录【" + nchome + "】，在服务端未发现对应的配置信息，可能尚未配置或已删除，是否重新选择可用的产品目录？");
					if (!flag) {
						InterfaceUtils.closeWaiting(ws);
						return;
					}

					Platform.runLater(() -> nchomeText.setValue(null));
					nchome = "all";
					configHome = "all";
					rmv = agentService.isConnected(nchome);
					if (rmv.getStatus() == 1) {
						errMsg = rmv.getMessage();
						if (StringUtils.startsWith(errMsg, "服务端连接失败！")) {
							InterfaceUtils.closeWaitingErr(ws,
									"读取服务端产品配置信息失败！请检查并调整应用服务器配置，检查应用服务器上是否已安装并启动了云巡检服务端！如果确定服务端已启动，麻烦联系网络管理员排查下网络问题！");
						} else {
							InterfaceUtils.closeWaitingErr(ws, errMsg);
						}
						return;
					}
				} else {
					if (StringUtils.startsWith(errMsg, "服务端连接失败！")) {
						InterfaceUtils.closeWaitingErr(ws,
								"读取服务端产品配置信息失败！请检查并调整应用服务器配置，检查应用服务器上是否已安装并启动了云巡检服务端！如果确定服务端已启动，麻烦联系网络管理员排查下网络问题！");
					} else {
						InterfaceUtils.closeWaitingErr(ws, errMsg);
					}
					return;
				}
			}
			// With IP mapping on, the LAN IP is checked by the agent and then used as the local IP
			// for the configuration request instead of the public server IP.
			String agentPubKey = (String) rmv.getObject();
			String localIP = serverip;
			if (isIPMap) {
				rmv = agentService.checkLanIP(agentPubKey, lanIP);
				if (rmv.getStatus() == 1) {
					String errMsg = rmv.getMessage();
					InterfaceUtils.closeWaitingErr(ws, errMsg);
					return;
				}
				localIP = lanIP;
			}

			String currProductVersion = getCurrProductVersion();
			// The request is scoped by the current product version, so only configurations
			// matching that version come back.
			rmv = agentService.getServerConfigs(agentPubKey, currProductVersion, localIP, configHome);
			if (rmv.getStatus() == 1) {
				String errMsg = rmv.getMessage();
				InterfaceUtils.closeWaitingErr(ws, errMsg);
				return;
			}
			JSONObject json = (JSONObject) rmv.getObject();
			// isExists false means the requested directory had no configuration; the user can stop
			// here, and otherwise processing continues with whatever configs returned.
			boolean isExists = json.getBooleanValue("isExists");
			if (!isExists) {
				boolean flag = AlertUtils
						.displayConfirmationBack("当前产品目录【" + nchome + "】，在服务端未发现对应的配置信息，可能尚未配置或已删除，是否重新选择可用的产品目录？");
				if (!flag) {
					InterfaceUtils.closeWaiting(ws);
					return;
				}
			}

			boolean isAll = json.getBooleanValue("isAll");
			JSONArray configs = json.getJSONArray("configs");

			List<String> nchomeList = new ArrayList<>();
			// Directories already registered for this agent are removed from the offer. Example:
			// configs for /a and /b with /a registered yields nchomeList [/b], and only /b enters
			// configMap. A failed lookup counts as nothing registered.
			rmv = service.getRegProductInfos(serverip, agentport, nchome);
			List<String> nchomeRegList = new ArrayList<>();
			if (rmv.getStatus() == 0) {
				nchomeRegList = (List<String>) rmv.getObject();
			}
			for (int i = 0; i < configs.size(); i++) {
				JSONObject configJSON = configs.getJSONObject(i);
				String nchome_s = configJSON.getString("nchome");
				if (!nchomeRegList.contains(nchome_s)) {
					nchomeList.add(nchome_s);
					configMap.put(nchome_s, configJSON);
				}
			}

			boolean noRegInfo = CollectionUtils.isEmpty(nchomeRegList);
			boolean noCanRegInfo = CollectionUtils.isEmpty(nchomeList);

			String nchome1 = nchome;
			// UI changes are posted to the FX thread. The directory combo is enabled only when the
			// agent returned all directories, so a server scoped to one directory cannot switch to
			// another.
			Platform.runLater(() -> {
				nchomeText.getItems().clear();
				nchomeText.getItems().addAll(nchomeList);
				if (isAll) {
					nchomeText.setDisable(false);
				} else {
					nchomeText.setDisable(true);
				}
				nchomeText.setValue(null);
				// A concrete directory stays selected; "all", or a value ending in a slash or
				// backslash, falls back to the first offered directory. Example: "/home/x" stays,
				// "/home/x/" becomes nchomeList[0]. Setting the value fires the listener that
				// fills ports and data sources.
				if (!StringUtils.equals("all", nchome1) && !StringUtils.endsWithAny(nchome1, "\\", "/")) {
					nchomeText.setValue(nchome1);
				} else if (!noCanRegInfo) {
					nchomeText.setValue(nchomeList.get(0));
				}
				// With nothing left to offer, the warning tells apart an agent that reported no
				// registered directory at all from one whose directories are all already
				// registered.
				if (noCanRegInfo) {
					InterfaceUtils.setFocused(nchomeText);
					if (noRegInfo) {
						AlertUtils.displayWarning("当前服务端【" + serverip + ":" + agentport
								+ "】未发现产品配置信息；请先到服务端添加配置信息，并检查产品版本和当前服务识别码版本【" + currProductVersion + "】是否一致！");
					} else {
						AlertUtils.displayWarning("当前服务端【" + serverip + ":" + agentport + "】产品配置信息已全部设置到当前客户端；"
								+ "如有新增产品，请先到服务端添加配置信息，并检查产品版本和当前服务识别码版本【" + currProductVersion + "】是否一致！");
					}
				}
			});

			InterfaceUtils.closeWaiting(ws);
		}).start();
	}

	/**
	 * Validates the card, builds the ServerVO, checks licences on the FX thread, then a worker
	 * thread runs agent checks, optional upgrade and saveServerInfo; any failed step closes the
	 * waiting stage with a message and leaves the card open.
	 */
	@FXML
	private void onServerSave() {
		if (serverCodeTag.isVisible() || serverNameTag.isVisible() || middlewaretypeTag.isVisible()
				|| serviceportTag.isVisible() || serveripTag.isVisible() || datasourceTag.isVisible()
				|| serverTypeTag.isVisible() || agentportTag.isVisible() || nchomeTag.isVisible()
				|| refMainTag.isVisible() || lanIPTag.isVisible()) {
			AlertUtils.displayWarning("存在未填写的必输项，请填写后再进行保存！");
			return;
		}

		String serverip = serveripText.getText();
		
		// With mapping off, lanIP is "--" and is never sent to the agent; with it on, the text
		// must pass StringUtils.checkIP.
		boolean isIPMap = isIPMapY.isSelected();
		String lanIP = (isIPMap ? lanIPText.getText() : "--");
		if (isIPMap && !StringUtils.checkIP(lanIP)) {
			AlertUtils.displayWarning("内网IP不合法，请输入合法的IP地址后重试！");
			InterfaceUtils.setFocused(lanIPText);
			return;
		}

		boolean isEdit = true;
		String serveridStr = serverid.getText();
		if (StringUtils.isEmpty(serveridStr)) {
			isEdit = false;
		}

		// The id is null for a new server, so the service inserts instead of updating; servicenum
		// ties the record to the current product.
		ServerVO server = new ServerVO();
		server.setServerid(isEdit ? Long.valueOf(serveridStr) : null);
		server.setServicenum(getCurrServiceNum());
		server.setServercode(serverCodeText.getText());
		server.setServername(serverNameText.getText());
		server.setServerclassify((String) servertypeText.getValue());
		server.setServertype(ServerType.APPSERVER.getDesc());
		server.setMiddlewaretype((String) middlewaretypeText.getValue());
		server.setServiceport((String) serviceportText.getValue());
		server.setJmxport(jmxportText.getText());
		server.setManageport(manageportText.getText());
		server.setSoapport(soapportText.getText());
		server.setPatagentport(patagentportText.getText());
		server.setServerip(serverip);
		server.setDatasourcename((String) datasourceText.getValue());
		String agentport = agentportText.getText();
		server.setAgentport(agentport);
		server.setNchome((String) nchomeText.getValue());
		server.setServerdesc(remarkText.getText());
		server.setIscluster(isclusterY.isSelected() ? "Y" : "N");
		// checkLicNum marks the server as selected, or downgrades it to not selected; a true
		// result means the user cancelled, so nothing is saved.
		if (isselectedServerY.isSelected()) {
			if (checkLicNum(server)) {
				return;
			}
		} else {
			server.setIsselected("N");
		}

		// Lambdas need an effectively final copy of isEdit.
		boolean editFlag = isEdit;
		new Thread(() -> {
			WaitingStage ws = InterfaceUtils.showNewWaiting("应用服务器保存中……");
			ReturnMsgVO rmv = null;

			// A secondary server must point at a main node with a different ip and port, and it
			// takes over that node's product directory; a main server clears any stored main-node
			// reference.
			server.setIsmainserver(isMainServerY.isSelected() ? "Y" : "N");
			if (!isMainServerY.isSelected()) {
				ServerVO selectVO = refMainText.getValue();
				if(selectVO == null) {
					InterfaceUtils.closeWaitingErr(ws, "请先配置关联的主节点！");
					InterfaceUtils.setFocused(refMainText);
					return;
				}
				if (StringUtils.equals(serverip, selectVO.getServerip())
						&& StringUtils.equals(agentport, selectVO.getAgentport())) {
					InterfaceUtils.closeWaitingErr(ws, "从节点和主节点IP端口相同，无需重复配置，请检查配置信息！");
					InterfaceUtils.setFocused(refMainText);
					return;
				}
				server.setMainserverid(selectVO.getServerid());// 设置关联主节点
				server.setNchome(selectVO.getNchome());//从节点产品安装路径跟主节点相同
			} else {
				server.setMainserverid(null);//清空关联的主节点
			}
			server.setIsipmap(isIPMap ? "Y" : "N");
			if(isIPMap) {
				server.setLanip(lanIP);
			}
			
			String serverclassify = server.getServerclassify();
			String ismainserver = server.getIsmainserver();

			// Only one production main node may exist. The query excludes the record being saved,
			// so editing the existing main node passes while adding a second one fails.
			if (StringUtils.equals(ServerClassify.PRODUCTSERVER.getDesc(), serverclassify)
					&& StringUtils.equals("Y", ismainserver)) {

				String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and "
						+ ServerVO.SERVERCLASSIFY + "='" + ServerClassify.PRODUCTSERVER.getDesc() + "' and "
						+ ServerVO.ISMAINSERVER + "='Y'";

				if (server.getServerid() != null) {
					where += " and " + ServerVO.SERVERID + "!=" + server.getServerid();
				}
				rmv = service.getServerListByCondition(where);
				if (rmv.getStatus() != 0) {
					InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
					return;
				} else {
					List<ServerVO> voList = (List<ServerVO>) rmv.getObject();
					if (voList != null && voList.size() > 0) {
						InterfaceUtils.closeWaitingErr(ws, "已配置正式服务器主节点，不允许重复配置！");
						return;
					}
				}
			}

			// 服务器连接测试
			String ip = server.getServerip();
			String nchome = server.getNchome();
			boolean hasVersionErr = false;
			String versionErrMsg = "";
			// Connection test before saving: ultimate uses the dedicated call, otherwise the agent
			// is asked about this server's directory, and a missing-directory reply becomes a
			// prompt to read the configuration again.
			AgentService agentService = new AgentService(ip, server.getAgentport());
			if (this.isUltimate) {
				rmv = agentService.isConnectedUltimate();
			} else {
				rmv = agentService.isConnected(nchome);
			}
			if (rmv.getStatus() == 1) {
				String errMsg = rmv.getMessage();
				if (StringUtils.equals("传入的参数值不正确，产品安装目录【" + nchome + "】不存在！", errMsg)) {
					InterfaceUtils.closeWaitingErr(ws, "产品安装目录【" + nchome + "】在服务器上不存在，请重新读取产品配置后再保存！");
				} else {
					InterfaceUtils.closeWaitingErr(ws, errMsg);
				}
				return;
			}
			String agentPubKey = (String) rmv.getObject();
			if (isIPMap) {
				rmv = agentService.checkLanIP(agentPubKey, lanIP);
				if (rmv.getStatus() == 1) {
					String errMsg = rmv.getMessage();
					InterfaceUtils.closeWaitingErr(ws, errMsg);
					return;
				}
			}

			// A version failure carrying JSON is not fatal: it is remembered and appended to the
			// success message after saving. Without JSON it aborts.
			rmv = agentService.getServerVersion(agentPubKey);
			if (rmv.getStatus() == 1) {
				JSONObject json = (JSONObject) rmv.getObject();
				String msg = rmv.getMessage();
				if (json != null) {
					hasVersionErr = true;
					versionErrMsg = rmv.getMessage();
				} else {
					InterfaceUtils.closeWaitingErr(ws, msg);
					return;
				}
			}
			
			// Product-level checks run only outside ultimate mode: the directory exists, the
			// product version matches, the card still matches the agent's configuration, a
			// secondary is listed by its main node, and the agent is upgraded if needed.
			if(!this.isUltimate) {
				// 产品是否存在
				rmv = agentService.checkConfigExists(agentPubKey, nchome);
				if (rmv.getStatus() == 1) {
					InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
					return;
				}
				// 产品版本是否一致
				String currProductVersion = getCurrProductVersion();
				// A product version of "~" skips the version comparison.
				if (!StringUtils.equals("~", currProductVersion)) {
					rmv = agentService.checkProductVersion(agentPubKey, nchome, currProductVersion);
					if (rmv.getStatus() == 1) {
						InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
						return;
					}
				}
				//检验配置信息是否准确、是否已修改
				String port = server.getServiceport();
				String isipmap = server.getIsipmap();
				String lanip = server.getLanip();
				// Confirms the chosen port, classification, main and cluster flags and IP mapping
				// still match the agent's configuration; a message about available ports is
				// replaced by advice to read the configuration again.
				rmv = agentService.checkIsMatched(agentPubKey, nchome, serverclassify, ismainserver, server.getIscluster(),
						ip, isipmap, lanip, port);
				if (rmv.getStatus() == 1) {
					String msg = rmv.getMessage();
					if (StringUtils.contains(msg, "可用产品服务端口为")) {
						msg = "未找到产品服务端口【" + port + "】，请先点击【读取产品配置】再保存。";
					}
					InterfaceUtils.closeWaitingErr(ws, msg);
					return;
				}
				//检验主节点的集群节点配置中是否包含当前从节点
				if(StringUtils.equals("N", server.getIsmainserver())) {
					// The main node's agent is contacted separately for its cluster node list;
					// connection, lookup and empty-list failures each abort with their own
					// message.
					ServerVO selectVO = refMainText.getValue();
					if(selectVO != null) {
						String mainip = selectVO.getServerip();
						String mainport = selectVO.getAgentport();
						String mainnchome = selectVO.getNchome();
						AgentService mainAgentService = new AgentService(mainip, mainport);
						rmv = mainAgentService.isConnected(mainnchome);
						if (rmv.getStatus() != 0) {
							InterfaceUtils.closeWaitingErr(ws, "主节点未连通，" + rmv.getMessage());
							return;
						}
						String mianAgentPubKey = (String) rmv.getObject();
						rmv = mainAgentService.getClusterNodeInfos(mianAgentPubKey, mainnchome, mainip);
						if (rmv.getStatus() != 0) {
							InterfaceUtils.closeWaitingErr(ws, "主节点配置检查，" + rmv.getMessage());
							return;
						}
						List<NodeInfo> nodeInfos = (List<NodeInfo>) rmv.getObject();
						if(nodeInfos == null || nodeInfos.size()<=0) {
							InterfaceUtils.closeWaitingErr(ws, "主节点配置检查，未获取到节点配置信息！");
							return;
						}
						
						// Node lists name machines by the address the cluster sees, so with
						// mapping on the LAN IP is compared instead of the public IP.
						String checkIP = ip;
						if(StringUtils.equals("Y", isipmap)) {
							checkIP = lanip;
						}
						boolean isFind = false;
						for(NodeInfo node : nodeInfos) {
							String nip = StringUtils.trim(node.getIp());
							String nport = StringUtils.trim(node.getPort());
							if(!StringUtils.equals(port, nport)) {
								continue;
							}
							rmv = agentService.checkIsSameMachine(agentPubKey, nchome, nip, checkIP);
							if (rmv.getStatus() != 0) {
								InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
								return;
							}
							boolean flag = (Boolean) rmv.getObject();
							if(flag) {
								isFind = true;
								break;
							}
						}
						if(!isFind) {
							InterfaceUtils.closeWaitingErr(ws, "主节点配置检查，服务端节点配置信息中未发现当前从节点的相关配置（" + checkIP + ":" + port + "）！");
							return;
						}
					}
				}
				
				//补丁更新
				String umpprojectpk = CloudInspect.cloudInspectController.getCurrProductInfo().getUmpprojectpk();
				if(StringUtils.isEmpty(umpprojectpk)) {
					umpprojectpk = "";
				}
				// An upgrade check failure is ignored and saving continues; only an upgrade that
				// runs and fails aborts. The version is sent with spaces removed, e.g. "A B"
				// becomes "AB".
				rmv = agentService.isNeedUpgrade(agentPubKey, nchome, umpprojectpk);
				if (rmv.getStatus() == 0) {
					boolean needUpgrade = (Boolean) rmv.getObject();
					if (needUpgrade) {
						rmv = agentService.upgrade(agentPubKey, nchome, server.getServicenum(), umpprojectpk,
								currProductVersion.replaceAll(" ", ""));
						if (rmv.getStatus() == 1) {
							InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
							return;
						}
					}
				}
			}
				

			// 保存服务器信息
			rmv = service.saveServerInfo(server);
			// After saving, the stored record in result, not the card, is copied into the table,
			// so ids and normalised values shown come from the service.
			String msg = rmv.getMessage();
			if (0 == rmv.getStatus()) {
				ServerVO result = (ServerVO) rmv.getObject();
				Platform.runLater(() -> {
				AppServerTableViewVO appServerTableViewVO = null;
				// An edit patches the row at editIndex in place; a new server first removes the
				// lone "testtest" sentinel and then appends a fresh row.
				if (editFlag) {
					appServerTableViewVO = appTabViewList.getItems().get(editIndex);
				} else {
					if (appServerOblist.size() == 1 && "testtest".equals(appServerOblist.get(0).getT_serverid())) {
						appServerOblist.remove(0);
					}
					appServerTableViewVO = new AppServerTableViewVO();
				}
				appServerTableViewVO.setT_serverid(StringUtils.nullToString(result.getServerid()));
				appServerTableViewVO.setT_servercode(result.getServercode());
				appServerTableViewVO.setT_servername(result.getServername());
				appServerTableViewVO.setT_servertype(result.getServerclassify());
				appServerTableViewVO.setT_middleware(result.getMiddlewaretype());
				appServerTableViewVO.setT_serviceport(result.getServiceport());
				appServerTableViewVO.setT_jmxport(result.getJmxport());
				appServerTableViewVO.setT_manageport(result.getManageport());
				appServerTableViewVO.setT_soapport(result.getSoapport());
				appServerTableViewVO.setT_patagentport(result.getPatagentport());
				appServerTableViewVO.setT_serviceip(result.getServerip());
				appServerTableViewVO.setT_datasource(result.getDatasourcename());
				appServerTableViewVO.setT_agentport(result.getAgentport());
				appServerTableViewVO.setT_nchome(result.getNchome());
				appServerTableViewVO.setT_remark(result.getServerdesc());
				appServerTableViewVO.setT_iscluster("Y".equals(result.getIscluster()));
				appServerTableViewVO.setT_isselected("Y".equals(result.getIsselected()));
				appServerTableViewVO.setT_ismainserver("Y".equals(result.getIsmainserver()));
				// A main node has no main id, so the row keeps its previous value in that case.
				if (result.getMainserverid() != null) {
					appServerTableViewVO.setT_mainserverid(result.getMainserverid().toString());
				}
				appServerTableViewVO.setT_isipmap("Y".equals(result.getIsipmap()));
				appServerTableViewVO.setT_lanip(result.getLanip());
				if (!editFlag) {
					appServerOblist.add(appServerTableViewVO);
				}
				});

				// A remembered version issue turns the success into a warning dialog that carries
				// both messages; either way the card then returns to the table.
				if (hasVersionErr) {
					InterfaceUtils.closeWaitingErr(ws, msg + "\n但存在待处理问题：" + versionErrMsg);
				} else {
					InterfaceUtils.closeWaiting(ws, msg);
				}
				Platform.runLater(() -> {
					onServerReturn();
				});
			} else {
				InterfaceUtils.closeWaitingErr(ws, msg);
			}
		}).start();
	}

	/**
	 * Returns true to cancel the save. An IP already in the authorized list keeps "Y". Otherwise
	 * it counts distinct unauthorized IPs among inspected servers plus this one, compares that
	 * with free licences, and asks whether to save as not selected.
	 */
	private boolean checkLicNum(ServerVO server) {
		server.setIsselected("Y");
		AuthorizedServerService authorizedServerService = new AuthorizedServerService();
		ReturnMsgVO rmv = authorizedServerService.getAuthorizedServerByIP(server.getServerip());
		if (rmv.getStatus() == 1) {
			AlertUtils.displayError(rmv.getMessage());
			return true;
		}
		List<AuthorizedServerVO> authorizedServerList = (List<AuthorizedServerVO>) rmv.getObject();

		// Only a server whose IP is not yet authorized needs a free licence.
		if (authorizedServerList.size() <= 0) {

			rmv = service.getInspectServerList();
			if (rmv.getStatus() == 1) {
				AlertUtils.displayError(rmv.getMessage());
				return true;
			}
			List<ServerVO> serverList = (List<ServerVO>) rmv.getObject();
			rmv = authorizedServerService.getAuthoriedServerIPList();
			if (rmv.getStatus() == 1) {
				AlertUtils.displayError(rmv.getMessage());
				return true;
			}
			List<String> aipList = (List<String>) rmv.getObject();

			// Example: inspected IPs [a, a, b, c] with c authorized gives [a, b], 2; a new IP d
			// makes 3. With freeNum 2, 3 > 2 triggers the prompt; with freeNum 3, no prompt.
			List<String> ipList = new ArrayList<>();
			for (ServerVO svo : serverList) {
				String ip = svo.getServerip();
				if (!ipList.contains(ip) && !aipList.contains(ip)) {
					ipList.add(ip);
				}
			}

			int selectNewNum = ipList.size();
			if (!ipList.contains(server.getServerip())) {
				selectNewNum++;
			}
			// If the licence count cannot be read, the server is saved as not selected rather than
			// blocking the save.
			rmv = authorizedServerService.checkAuthorizedServerNum();
			if (rmv.getStatus() == 1) {
				AlertUtils.displayWarning(rmv.getMessage() + "保存为不体检状态。");
				server.setIsselected("N");
				return false;
			}
			JSONObject json = (JSONObject) rmv.getObject();
			int freeNum = json.getIntValue("freeNum");
			int takenNum = json.getIntValue("takenNum");
			int allNum = json.getIntValue("allNum");

			String msg = null;
			// Zero free licences always prompts; otherwise a prompt appears only when the new
			// count exceeds them. Confirming saves as "N", cancelling returns true.
			if (freeNum > 0) {
				if (selectNewNum > freeNum) {
					msg = "当前选择体检且未授权的服务器数量超出可用授权数（总授权数是" + allNum + "台，已占用" + takenNum
							+ "台，可用" + freeNum + "台）！'确定'，保存为不体检状态； '取消'，不保存服务器设置。";
				}
			} else {
				msg = "云巡检授权数已全部占用，服务器不能设置选择体检！'确定'，保存为不体检状态； '取消'，不保存服务器设置。";
			}
			if (!StringUtils.isEmpty(msg)) {
				boolean flag = AlertUtils.displayConfirmation(msg);
				if (!flag) {
					return true;
				}
				server.setIsselected("N");
			}
		}
		return false;
	}

	/**
	 * Leaves the card without saving: clears it and shows the table again; also called by the save
	 * thread after success.
	 */
	@FXML
	private void onServerReturn() {
		isServerEdit = false;
		clearServerCard();
		showAndHide(new Node[] { appTabViewList, serverNewBtn },
				new Node[] { appTabViewCard, serverTestBtn, serverReadConfigBtn, serverSaveBtn, serverReturnBtn });
	}

	// 数据库方法逻辑
	@FXML
	private void onDbNew() {
		// Opens a blank database card; clearDbCard supplies the database type defaults, then the
		// first classification and type are selected.
		InterfaceUtils.setFocused(dbid);
		isDbEdit = true;
		clearDbCard();
		dbclassifyText.getSelectionModel().select(0);
		dbtypeText.getSelectionModel().select(0);

		showAndHide(new Node[] { dbTabViewCard, dbTestBtn, dbSaveBtn, dbReturnBtn },
				new Node[] { dbTabViewList, dbNewBtn });
	}

	/**
	 * Fills the database card from a row; setting dbtypeText first fires the type listener, which
	 * may reset defaults before the remaining fields are written.
	 */
	private void onDbEdit(DbServerTableViewVO item) {
		InterfaceUtils.setFocused(dbid);
		isDbEdit = true;
		dbid.setText(item.getT_dbid());
		dbserverCodeText.setText(item.getT_dbcode());
		dbserverNameText.setText(item.getT_dbname());
		dbclassifyText.setValue(item.getT_dbclassify());
		dbtypeText.setValue(item.getT_dbtype());
		dbversionText.setValue(item.getT_dbversion());
		dbipText.setText(item.getT_dbip());
		dbportText.setText(item.getT_dbport());
		dbinstanceText.setText(item.getT_dbinstance());
		dbuserText.setText(item.getT_dbuser());
		dbpwdText.setText(item.getT_dbpwd());
		clustertypeText.setText(item.getT_clustertypedb());
		dbmemoryText.setText(item.getT_dbmemory());
		isselectedDb.setSelected(item.getT_isselecteddb());
		isselectedDbN.setSelected(!item.getT_isselecteddb());
		dbremarkText.setText(item.getT_dbremark());
		showAndHide(new Node[] { dbTabViewCard, dbTestBtn, dbSaveBtn, dbReturnBtn },
				new Node[] { dbTabViewList, dbNewBtn });
	}

	/**
	 * Both id and IP must be non-blank, so the "testtest" sentinel and incomplete rows are not
	 * sent to the service.
	 */
	private void onDbDelete(DbServerTableViewVO item) {
		String serverId = item.getT_dbid();
		String serverIp = item.getT_dbip();
		if (serverId != null && serverIp != null && !"".equals(serverIp.trim()) && !"".equals(serverId.trim())) {

			ServerVO server = new ServerVO();
			server.setServerid(Long.valueOf(serverId));
			server.setServerip(serverIp);
			server.setServertype(ServerType.DBSERVER.getDesc());
			ReturnMsgVO dropServerInfo = service.dropServerInfo(server);
			if (0 == dropServerInfo.getStatus()) {
				dbServerOblist.remove(item);
				AlertUtils.displayInformation(dropServerInfo.getMessage());
			} else {
				AlertUtils.displayError(dropServerInfo.getMessage());
			}
		}
	}

	/**
	 * Opens and immediately closes a JDBC connection with the card's values, on a worker thread,
	 * without saving.
	 */
	@FXML
	private void onDbTestConn() {
		if (dbtypeTag.isVisible() || dbversionTag.isVisible() || dbipTag.isVisible() || dbportTag.isVisible()
				|| dbinstanceTag.isVisible() || dbuserTag.isVisible() || dbpwdTag.isVisible()) {
			AlertUtils.displayWarning("存在未填写的必输项，请填写后再测试连接！");
			return;
		}

		String dbip = dbipText.getText();
		ServerVO server = new ServerVO();
		server.setServertype(ServerType.DBSERVER.getDesc());
		server.setDbtype((String) dbtypeText.getValue());
		server.setDbversion((String) dbversionText.getValue());
		server.setServerip(dbip);
		server.setServiceport(dbportText.getText());
		server.setDbinstance(dbinstanceText.getText());
		server.setDbuser(dbuserText.getText());
		// The password is encoded as it would be stored, so DBUtils receives the same form that
		// saveServerInfo later persists.
		server.setDbpwd(EncodeUtils.encode(dbpwdText.getText()));
		server.setClustertype(clustertypeText.getText());

		new Thread(() -> {
			WaitingStage ws = InterfaceUtils.showNewWaiting("数据库服务器连接测试中……");
			ReturnMsgVO connrmv = DBUtils.getDBConnection(server);
			if (connrmv.getStatus() == 1) {
				InterfaceUtils.closeWaitingErr(ws, "测试数据库连接失败！" + connrmv.getMessage());

			} else {
				Connection conn = (Connection) connrmv.getObject();
				DBUtils.closeConnection(conn);
				InterfaceUtils.closeWaiting(ws, "测试数据库连接成功！");
			}
		}).start();
	}

	/**
	 * Validates, asks for confirmation of the memory size, builds the ServerVO, checks licences,
	 * then a worker thread checks the product version in the database, saves, patches the table
	 * and reloads the list.
	 */
	@FXML
	private void onDbSave() {
		if (dbserverCodeTag.isVisible() || dbserverNameTag.isVisible() || dbclassifyTag.isVisible()
				|| dbtypeTag.isVisible() || dbversionTag.isVisible() || dbipTag.isVisible() || dbportTag.isVisible()
				|| dbinstanceTag.isVisible() || dbuserTag.isVisible() || dbpwdTag.isVisible()
				|| dbmemorytag.isVisible()) {
			AlertUtils.displayWarning("存在未填写的必输项，请填写后再进行保存！");
			return;
		}

		// Declining returns focus to the memory field so it can be corrected before saving again.
		boolean flag = AlertUtils.displayConfirmation(
				"请务必找数据库管理员确认所配置的数据库服务器实际物理内存大小，务必填写正确，否则会影响数据库内存相关指标的巡检结果，导致技术人员无法准确判断是否需要调整配置！\n是否继续保存？");
		if (!flag) {
			InterfaceUtils.setFocused(dbmemoryText);
			return;
		}

		String dbip = dbipText.getText();
		boolean isEdit = true;
		if (dbid.getText() == null || "".equals(dbid.getText())) {
			isEdit = false;
		}
		ServerVO server = new ServerVO();
		server.setServerid(isEdit ? Long.valueOf(dbid.getText()) : null);
		server.setServicenum(getCurrServiceNum());
		server.setServercode(dbserverCodeText.getText());
		server.setServername(dbserverNameText.getText());
		server.setServerclassify((String) dbclassifyText.getValue());
		server.setServertype(ServerType.DBSERVER.getDesc());
		server.setDbtype((String) dbtypeText.getValue());
		server.setDbversion((String) dbversionText.getValue());
		server.setServerip(dbip);
		server.setServiceport(dbportText.getText());
		server.setDbinstance(dbinstanceText.getText());
		server.setDbuser(dbuserText.getText());
		server.setDbpwd(EncodeUtils.encode(dbpwdText.getText()));
		server.setClustertype(clustertypeText.getText());
		// Memory is stored as an integer parsed from the field text.
		server.setDbmemory(Integer.valueOf(dbmemoryText.getText()));
		server.setServerdesc(dbremarkText.getText());
		if (isselectedDb.isSelected()) {
			if (checkLicNum(server))
				return;
		} else {
			server.setIsselected("N");
		}

		boolean editFlag = isEdit;
		new Thread(() -> {
			WaitingStage ws = InterfaceUtils.showNewWaiting("数据库服务器保存中……");
			ReturnMsgVO rmv = null;
			// 校验数据库中的产品版本
			String currProductVersion = getCurrProductVersion();
			// Unless the version is "~", the configured database is queried to confirm it holds
			// the current product version before the record is saved.
			if (!StringUtils.equals("~", currProductVersion)) {
				DBServerInfoImpl dbservice = new DBServerInfoImpl();
				rmv = dbservice.getProductVersion(server, currProductVersion);
				if (rmv.getStatus() == 1) {
					InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
					return;
				}
			}
			// 保存服务器信息
			rmv = service.saveServerInfo(server);
			String msg = rmv.getMessage();
			if (0 == rmv.getStatus()) {
				ServerVO result = (ServerVO) rmv.getObject();

				Platform.runLater(() -> {
				DbServerTableViewVO dbServerTableViewVO = null;
				if (editFlag) {
					dbServerTableViewVO = dbTabViewList.getItems().get(editIndex);
				} else {
					if (dbServerOblist.size() == 1 && "testtest".equals(dbServerOblist.get(0).getT_dbid())) {
						dbServerOblist.remove(0);
					}
					dbServerTableViewVO = new DbServerTableViewVO();
				}
				dbServerTableViewVO.setT_dbid(StringUtils.nullToString(result.getServerid()));
				dbServerTableViewVO.setT_dbcode(result.getServercode());
				dbServerTableViewVO.setT_dbname(result.getServername());
				dbServerTableViewVO.setT_dbclassify(result.getServerclassify());
				dbServerTableViewVO.setT_dbtype(result.getDbtype());
				dbServerTableViewVO.setT_dbversion(result.getDbversion());
				dbServerTableViewVO.setT_dbip(result.getServerip());
				dbServerTableViewVO.setT_dbport(result.getServiceport());
				dbServerTableViewVO.setT_dbinstance(result.getDbinstance());
				dbServerTableViewVO.setT_dbuser(result.getDbuser());
				dbServerTableViewVO.setT_dbpwd(EncodeUtils.decode(result.getDbpwd()));
				dbServerTableViewVO.setT_clustertypedb(result.getClustertype());
				dbServerTableViewVO.setT_dbmemory(StringUtils.nullToString(result.getDbmemory()));
				dbServerTableViewVO.setT_dbremark(result.getServerdesc());
				dbServerTableViewVO.setT_isselecteddb("Y".equals(result.getIsselected()));
				if (!editFlag) {
					dbServerOblist.add(dbServerTableViewVO);
				}
				});
				InterfaceUtils.closeWaiting(ws, msg);

				// After the row is patched, the whole list is loaded again from the service.
				Platform.runLater(() -> {
					onDbReturn();
					reloadDB();
				});
			} else {
				InterfaceUtils.closeWaitingErr(ws, msg);
			}
		}).start();
	}

	@FXML
	private void onDbReturn() {
		isDbEdit = false;
		clearDbCard();
		showAndHide(new Node[] { dbTabViewList, dbNewBtn },
				new Node[] { dbTabViewCard, dbTestBtn, dbSaveBtn, dbReturnBtn });
	}

	/**
	 * Clears the list before reloading; a failed load shows an error and leaves the table empty.
	 */
	private void reloadDB() {
		dbServerOblist.clear();
		try {
			// 加载数据库服务表
			ReturnMsgVO dbServerMsg = service.getDBServerList();
			if (0 == dbServerMsg.getStatus()) {
				loadDbData(dbServerMsg);

			} else {
				AlertUtils.displayError(dbServerMsg.getMessage());
				return;
			}
		} catch (Exception e) {
			AlertUtils.displayError("加载数据库中服务器列表失败！" + e.getMessage());
		}
	}

	// 显示or隐藏
	private void showAndHide(Node[] shows, Node[] hides) {
		// Unmanaged nodes take no layout space, so hidden buttons and the hidden table or card
		// leave no gaps.
		for (Node show : shows) {
			show.setManaged(true);
			show.setVisible(true);
		}
		for (Node hide : hides) {
			hide.setManaged(false);
			hide.setVisible(false);
		}
	}

	/**
	 * Resets the application card to new-server defaults: agent port 1234, selected for
	 * inspection, middleware MiddleWareType.NC, no IP mapping, and then the product-derived
	 * fields.
	 */
	private void clearServerCard() {
		serverid.setText(null);
		serverCodeText.setText(null);
		serverNameText.setText(null);

		jmxportText.setText(null);
		manageportText.setText(null);
		soapportText.setText(null);
		patagentportText.setText(null);
		serveripText.setText(null);

		// The agent port marker is hidden explicitly because the default value is non-blank.
		agentportText.setText("1234");
		agentportTag.setVisible(false);
		remarkText.setText(null);
		isselectedServerY.setSelected(true);
		isselectedServerN.setSelected(false);
		middlewaretypeText.setValue(MiddleWareType.NC.getDesc());
		isIPMapY.setSelected(false);
		isIPMapN.setSelected(true);
		lanIPTag.setVisible(false);
		lanIPText.setText(null);
		lanIPText.setEditable(false);
		lanIPText.setDisable(true);

		clearNCConfig();
	}

	/**
	 * Resets everything derived from a product directory: classification, ports, data sources,
	 * cluster and main-node choices. isClear keeps listeners that fire during the reset from
	 * showing warnings.
	 */
	private void clearNCConfig() {
		isClear = true;
		nchomeText.setValue(null);
		servertypeText.setValue(ServerClassify.TESTSERVER.getDesc());
		serviceportText.getItems().clear(); 
		serviceportText.setValue(null);
		datasourceText.getItems().clear();
		datasourceText.setValue(null);

		isclusterY.setSelected(false);
		isclusterY.setDisable(true); 
		isclusterN.setSelected(true);
		isclusterN.setDisable(true);
		isMainServerY.setSelected(true); 
		isMainServerY.setDisable(true);
		isMainServerN.setSelected(false);
		isMainServerN.setDisable(true);
		refMainTag.setVisible(false); 
		refMainText.getItems().clear(); 
		refMainText.setDisable(true);
		isClear = false;
	}

	/**
	 * Resets the database card to default type, first version, port and instance values, with
	 * markers hidden for the pre-filled fields.
	 */
	private void clearDbCard() {
		dbid.setText(null);
		dbserverCodeText.setText(null);
		dbserverNameText.setText(null);
		dbclassifyText.setValue(ServerClassify.TESTSERVER.getDesc());
		dbtypeText.setValue(DBServerType.Oracle.getDesc());
		// Relies on the version list being non-empty; initialize fills it before the first call.
		dbversionText.setValue(dbversionText.getItems().get(0));
		dbipText.setText(null);
		dbportText.setText("1521");
		dbportTag.setVisible(false);
		dbinstanceText.setText("orcl");
		dbinstanceTag.setVisible(false);
		dbuserText.setText(null);
		dbpwdText.setText(null);
		clustertypeText.setText(null);
		dbmemoryText.setText(null);
		isselectedDb.setSelected(true);
		isselectedDbN.setSelected(false);
		dbremarkText.setText(null);
	}

	/**
	 * Registers the listeners that drive markers and dependent fields. They fire only on changes,
	 * so a value set to what it already was does not update its marker.
	 */
	private void checkData() {
		// 必输项为空时显示提示标记
		serverCodeText.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim()))
					serverCodeTag.setVisible(true);
				else
					serverCodeTag.setVisible(false);
			}
		});
		serverNameText.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim()))
					serverNameTag.setVisible(true);
				else
					serverNameTag.setVisible(false);
			}
		});
		middlewaretypeText.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim()))
					middlewaretypeTag.setVisible(true);
				else
					middlewaretypeTag.setVisible(false);
			}
		});
		// In ultimate mode the service port is not required, so its marker stays hidden whatever
		// the value.
		serviceportText.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if(isUltimate) {
					serviceportTag.setVisible(false);
				}else {
					if (newValue == null || "".equals(newValue.trim()))
						serviceportTag.setVisible(true);
					else
						serviceportTag.setVisible(false);
				}
			}
		});
		serveripText.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim())) {
					serveripTag.setVisible(true);
				} else {
					serveripTag.setVisible(false);
				}
			}
		});
		datasourceText.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if(isUltimate) {
					datasourceTag.setVisible(false);
				}else {
					if (newValue == null || "".equals(newValue.trim()))
						datasourceTag.setVisible(true);
					else
						datasourceTag.setVisible(false);
				}
			}
		});
		agentportText.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim()))
					agentportTag.setVisible(true);
				else
					agentportTag.setVisible(false);
			}
		});
		// Central listener for application cards. Blank or ultimate resets the product-derived
		// fields; otherwise the directory's cached configuration fills classification, ports, data
		// sources and cluster flags. A directory missing from configMap only hides the marker.
		nchomeText.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if(isUltimate) {
					nchomeTag.setVisible(false);
					clearNCConfig();
					return;
				}
				if (newValue == null || "".equals(newValue.trim())) {
					nchomeTag.setVisible(true);
					clearNCConfig();
					return;
				}
				nchomeTag.setVisible(false);

				// Entries exist only after reading the configuration; choosing a directory in a
				// freshly opened edit card finds no entry and leaves the fields as loaded.
				JSONObject json = configMap.get(newValue);
				if (json != null) {
					boolean needFocus = true;
					Control focusNode = null;
					boolean isProd = json.getBooleanValue("isProd");
					if (isProd) {
						servertypeText.setValue(ServerClassify.PRODUCTSERVER.getDesc());
					} else {
						servertypeText.setValue(ServerClassify.TESTSERVER.getDesc());
					}

					// The old port is kept if the agent still offers it, otherwise the first
					// offered port is used. Example: old 8080 with offer [80, 8080] keeps 8080;
					// offer [80] selects 80.
					List<String> localPorts = json.getObject("localPorts", List.class);
					String oldport = null == currAppServer ? null : currAppServer.getT_serviceport();
					serviceportText.getItems().clear();
					serviceportText.getItems().addAll(localPorts);
					
					String portValue = null;
					// An empty port list shows a troubleshooting warning and focuses the port
					// combo.
					if(localPorts.contains(oldport)) {
						portValue = oldport;
					}else {
						portValue = CollectionUtils.isEmpty(localPorts) ? null : localPorts.get(0);
						if (needFocus && StringUtils.isEmpty(portValue)) {
							needFocus = false;
							focusNode = serviceportText;
							AlertUtils.displayWarning("未获取到产品服务端口信息，麻烦检查下服务端对应产品的prop.xml配置是否正确，服务端所在系统通过主机名获取到的IP是否为本机网卡IP，hosts文件（Windows系统【C:\\Windows\\System32\\drivers\\etc\\hosts】，Linux系统【/etc/hosts】）是否正确配置了主机名和本机网卡IP的映射关系；客户端应用服务器是否正确配置了内外网映射信息。");
						}
					}
					serviceportText.setValue(portValue);
					serviceportText.setDisable(false);

					// Same keep-or-first rule as ports; the missing data source warning appears
					// only if no port warning was shown, because needFocus allows one warning.
					List<String> dataSourceNames = json.getObject("dataSourceNames", List.class);
					String oldds = null == currAppServer ? null : currAppServer.getT_datasource();
					datasourceText.getItems().clear();
					datasourceText.getItems().addAll(dataSourceNames);
					
					String dsValue = null;
					if(dataSourceNames.contains(oldds)) {
						dsValue = oldds;
					}else {
						dsValue = CollectionUtils.isEmpty(dataSourceNames) ? null : dataSourceNames.get(0);
						if (needFocus && StringUtils.isEmpty(dsValue)) {
							needFocus = false;
							focusNode = datasourceText;
							AlertUtils.displayWarning("未获取到数据源信息，麻烦检查下服务端对应产品是否已正确配置数据源信息。");
						}
					}
					datasourceText.setValue(dsValue);
					datasourceText.setDisable(false);
					
					// The cluster and main flags come from the agent; switching to main clears the
					// reference list, and switching to secondary fires the isMainServerY listener
					// to load it.
					boolean isCluster = json.getBooleanValue("isCluster");
					isclusterY.setSelected(isCluster);
					isclusterN.setSelected(!isCluster);
					
					boolean isMaster = json.getBooleanValue("isMaster");
					isMainServerY.setSelected(isMaster);
					isMainServerN.setSelected(!isMaster);
					if (isMaster) {
						refMainText.getItems().clear();
						refMainText.setValue(null);
					}
					
					// Focus moves only after all fields are set, so the warned field ends up
					// focused.
					if(focusNode != null) {
						InterfaceUtils.setFocused(focusNode);
					}
				}
			}
		});
		// The main-node candidates depend on classification, so a secondary server reloads them
		// whenever classification changes.
		servertypeText.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim())) {
					serverTypeTag.setVisible(true);
					if (!isMainServerY.isSelected()) {
						refMainText.getItems().clear();
					}
				} else {
					serverTypeTag.setVisible(false);
					if (!isMainServerY.isSelected()) {
						setRefMainServer(newValue, serverid.getText(), 0l);
					}
				}
			}
		});
		// Main enables nothing; secondary enables the reference combo and reloads candidates for
		// the current classification, preselecting the first.
		isMainServerY.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					refMainText.getItems().clear();
					refMainText.setDisable(true);
				} else {
					refMainText.setDisable(false);
					setRefMainServer(servertypeText.getValue(), serverid.getText(), 0l);
				}
			}
		});
		// Turning mapping off clears the LAN IP so a stale address is not saved; turning it on
		// shows the marker if the field is still blank.
		isIPMapY.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					lanIPText.setEditable(true);
					lanIPText.setDisable(false);
					
					String lanip = lanIPText.getText();
					if (lanip == null || "".equals(lanip.trim())) {
						lanIPTag.setVisible(true);
					}else {
						lanIPTag.setVisible(false);
					}
				} else {
					lanIPText.setText(null);
					lanIPText.setEditable(false);
					lanIPText.setDisable(true);
					lanIPTag.setVisible(false);
				}
			}
		});
		lanIPText.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim())) {
					lanIPTag.setVisible(true);
				} else {
					lanIPTag.setVisible(false);
				}
			}
		});

		dbserverCodeText.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim()))
					dbserverCodeTag.setVisible(true);
				else
					dbserverCodeTag.setVisible(false);
			}
		});
		dbserverNameText.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim()))
					dbserverNameTag.setVisible(true);
				else
					dbserverNameTag.setVisible(false);
			}
		});
		dbclassifyText.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim()))
					dbclassifyTag.setVisible(true);
				else
					dbclassifyTag.setVisible(false);
			}
		});
		// Changing the database type reloads the version list, selects its first version, and
		// applies per-type connection defaults; types other than the two handled keep whatever the
		// other fields hold.
		dbtypeText.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim())) {
					dbtypeTag.setVisible(true);
					return;
				}
				dbtypeTag.setVisible(false);

				// setAll replaces the items, then the first version is selected; this needs the
				// type to have at least one version.
				dbversionText.getItems().setAll(DBServerVersion.getDbVersionByDBServerType(newValue));
				dbversionText.setValue(dbversionText.getItems().get(0));

				// Oracle defaults to port 1521 and instance orcl; SqlServer to port 1433 and user
				// sa with no instance. IP, user and password are cleared in both cases.
				if (StringUtils.equals(DBServerType.Oracle.getDesc(), newValue)) {
					dbipText.setText(null);
					dbportText.setText("1521");
					dbportTag.setVisible(false);
					dbinstanceText.setText("orcl");
					dbinstanceTag.setVisible(false);
					dbuserText.setText(null);
					dbpwdText.setText(null);
				} else if (StringUtils.equals(DBServerType.SqlServer.getDesc(), newValue)) {
					dbipText.setText(null);
					dbportText.setText("1433");
					dbportTag.setVisible(false);
					dbinstanceText.setText(null);
					dbuserText.setText("sa");
					dbuserTag.setVisible(false);
					dbpwdText.setText(null);
				}
			}
		});
		dbversionText.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim()))
					dbversionTag.setVisible(true);
				else
					dbversionTag.setVisible(false);
			}
		});
		dbipText.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim()))
					dbipTag.setVisible(true);
				else
					dbipTag.setVisible(false);
			}
		});
		dbportText.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim()))
					dbportTag.setVisible(true);
				else
					dbportTag.setVisible(false);
			}
		});
		dbinstanceText.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim()))
					dbinstanceTag.setVisible(true);
				else
					dbinstanceTag.setVisible(false);
			}
		});
		dbuserText.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim()))
					dbuserTag.setVisible(true);
				else
					dbuserTag.setVisible(false);
			}
		});
		dbpwdText.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim()))
					dbpwdTag.setVisible(true);
				else
					dbpwdTag.setVisible(false);
			}
		});
		dbmemoryText.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (newValue == null || "".equals(newValue.trim()))
					dbmemorytag.setVisible(true);
				else
					dbmemorytag.setVisible(false);
			}
		});

		// 数字    
		CheckDataUtils.dateJustNumInput(dbmemoryText);
		CheckDataUtils.dateJustNumInput(jmxportText);
		CheckDataUtils.dateJustNumInput(manageportText);
		CheckDataUtils.dateJustNumInput(soapportText);
		CheckDataUtils.dateJustNumInput(patagentportText);
		CheckDataUtils.dateJustNumInput(agentportText);
		CheckDataUtils.dateJustNumInput(dbportText);

	}

	/**
	 * Fills refMainText with clustered application servers of the same classification and product
	 * directory. A mainserverid of 0 selects the first candidate; otherwise the candidate with
	 * that id, or none if absent.
	 */
	protected void setRefMainServer(String serverclassify, String serverid, Long mainserverid) {
		String nchome = nchomeText.getValue();
		String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and " + ServerVO.SERVERCLASSIFY
				+ "='" + escapeSqlLiteral(serverclassify) + "' and " + ServerVO.ISCLUSTER + "='Y' and " + ServerVO.NCHOME + "='"
				+ escapeSqlLiteral(nchome) + "'";

		// The server being edited is excluded, so it cannot be chosen as its own main node.
		if (StringUtils.isNoneEmpty(serverid)) {
			where += " and " + ServerVO.SERVERID + "!=" + serverid;
		}

		ReturnMsgVO rmv = service.getServerListByCondition(where);
		if (rmv.getStatus() == 0) {
			List<ServerVO> voList = (List<ServerVO>) rmv.getObject();
			if (voList != null && voList.size() > 0) {
				refMainText.getItems().setAll(voList);
				
				// When several candidates share the id, the last match wins, because the loop does
				// not stop at the first.
				if(mainserverid == 0l) {
					refMainText.getSelectionModel().select(0);
				}else {
					ServerVO selectVO = null;
					for(ServerVO vo : voList) {
						if(Long.compare(vo.getServerid(),mainserverid) == 0) {
							selectVO = vo;
						}
					}
					refMainText.getSelectionModel().select(selectVO);
				}
			} else {
				refMainText.getItems().clear();
				// No candidates clears the list; the warning is suppressed while a card is being
				// cleared or an edit is being loaded.
				if (!openEdit && !isClear) {
					AlertUtils.displayWarning("请先设置集群主节点服务器信息！");
				}
			}
		}
	}

	/**
	 * Switching tabs while the other tab's card is open is undone by selecting that tab again, so
	 * only one card can be edited at a time.
	 */
	@FXML
	private void onChangeServerTab() {
		if (isDbEdit && appTab.isSelected()) {
			AlertUtils.displayWarning("当前处于编辑状态，无法切换至应用服务器设置！");
			tabroot.getSelectionModel().select(dbTab);
		}
	}

	@FXML
	private void onChangeDbTab() {
		if (isServerEdit && dbTab.isSelected()) {
			AlertUtils.displayWarning("当前处于编辑状态，无法切换至数据库服务器设置！");
			tabroot.getSelectionModel().select(appTab);
		}
	}

	/**
	 * Leaves the screen directly when no card is open; otherwise asks first and clears both cards
	 * before returning to the main view.
	 */
	@FXML
	private void onHome() {
		if (!isServerEdit && !isDbEdit) {
			CloudInspect.cloudInspectController.onReturnMain();
		} else {
			boolean flag = AlertUtils.displayConfirmation("当前处于编辑状态，确定返回首页？");
			if (flag) {
				clearServerCard();
				clearDbCard();

				CloudInspect.cloudInspectController.onReturnMain();
			}
		}
	}

	@FXML
	private void onMini() {
		CloudInspect.cloudInspectController.minimizeWin();
	}

	/**
	 * Without an open card, the normal window-close path runs; with one, a confirmed close calls
	 * exit on the main controller instead.
	 */
	@FXML
	private void onClose() {
		if (!isServerEdit && !isDbEdit) {
			CloudInspect.cloudInspectController.onCloseWin();
		} else {
			boolean flag = AlertUtils.displayConfirmation("当前处于编辑状态，确定关闭？");
			if (flag) {
				CloudInspect.cloudInspectController.exit();
			}
		}
	}

	/**
	 * Reads the current product's service number from the main controller on each call, so saves
	 * use the product selected at that time.
	 */
	private String getCurrServiceNum() {
		return CloudInspect.cloudInspectController.getCurrProductInfo().getServicenum();
	}

	/**
	 * Product name used as the version string; "~" disables the version checks in the save paths.
	 */
	private String getCurrProductVersion() {
		return CloudInspect.cloudInspectController.getCurrProductInfo().getProductname();
	}

	/**
	 * Doubles single quotes for use inside a quoted SQL literal, e.g. a'b becomes a''b; null stays
	 * null.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
