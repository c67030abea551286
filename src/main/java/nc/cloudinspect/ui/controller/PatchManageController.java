/*
 * Drives a JavaFX patch-management screen. Its tabs list installable patches from the cloud
 * service, page through patch operation records held by a server agent, search cloud patches by
 * domain, module and keyword, and compare code across production cluster nodes or between test and
 * production. Event handlers read the filter controls on the FX thread, start a worker thread that
 * shows a WaitingStage and calls DSPService, AgentService or ServerService, then hand results back
 * through Platform.runLater to fill a TableView. Each paged list runs in two phases keyed by a
 * query string: a changed key fetches a total and rebuilds the page controls, whose listeners call
 * the same search again so the unchanged key fetches one page. Install, check and detail dialogs
 * get their input through static fields on other controllers, set just before they open, and check
 * results are kept as JSON in an in-memory cache per service number.
 */
package nc.cloudinspect.ui.controller;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.vo.DomainVO;
import nc.cloudinspect.service.vo.HomePageDataVO;
import nc.cloudinspect.service.vo.ModuleVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.patch.action.PatchSync;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.DetectResultVO;
import nc.cloudinspect.ui.vo.EnvCheckResultsTableVO;
import nc.cloudinspect.ui.vo.InstallPatchTableVO;
import nc.cloudinspect.ui.vo.PatchRecordTableVO;
import nc.cloudinspect.ui.vo.SearchPatchTableVO;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.PatchStyle;
import nc.cloudinspect.ui.controller.setting.EnvConfigChooseController;
import nc.cloudinspect.ui.controller.setting.PatchInstallController;
import nc.cloudinspect.ui.enter.setting.EnvConfigChoose;
import nc.cloudinspect.ui.patch.utils.FileCompressUtils;
import nc.cloudinspect.ui.patch.utils.PatchFileUtils;
import nc.cloudinspect.ui.patch.utils.PatchVOFromXml;
import nc.cloudinspect.ui.patch.validjudge.PatchValidJudge;
import nc.cloudinspect.ui.vo.NoXMLVO;
import nc.cloudinspect.ui.vo.Patch;
import nc.cloudinspect.ui.vo.PatchInfoVO;
import nc.cloudinspect.ui.vo.PatchInstallVO;
import java.util.Date;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.enums.PatchPriority;
import nc.cloudinspect.service.enums.PatchStatus;
import nc.cloudinspect.service.enums.PatchType;
import nc.cloudinspect.service.utils.CacheUtils;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.ExcelUtils;
import nc.cloudinspect.ui.utils.ServerCheckUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.ehcache.Cache;
import java.util.Map;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import nc.cloudinspect.service.baseinfo.DMService;
import nc.cloudinspect.service.enums.SyncStatus;
import javafx.stage.DirectoryChooser;
import com.alibaba.fastjson.JSONObject;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import javafx.scene.paint.Color;
import org.apache.commons.collections4.CollectionUtils;
import java.util.Iterator;
import javafx.scene.input.KeyEvent;
import nc.cloudinspect.service.task.NCCodeConsistentDetectTask;
import nc.cloudinspect.service.task.NCModulesConsistentDetectTask;
import nc.cloudinspect.ui.controller.setting.TestEnvConfigChooseController;
import nc.cloudinspect.ui.enter.setting.TestEnvConfigChoose;
import nc.cloudinspect.ui.patch.utils.CompareResult;
import javafx.scene.control.TableRow;
import javafx.scene.input.KeyCode;
import nc.cloudinspect.ui.controller.setting.EnvCheckResultController;
import nc.cloudinspect.ui.enter.setting.EnvCheckResult;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import nc.cloudinspect.service.vo.PatchVO;
import nc.cloudinspect.ui.controller.setting.PatchDetailController;
import nc.cloudinspect.ui.enter.setting.PatchDetail;
import nc.cloudinspect.ui.patch.action.PatchDownload;
import nc.cloudinspect.ui.patch.action.PatchInstall;
import nc.cloudinspect.ui.patch.action.PatchIgnore;
import nc.cloudinspect.ui.patch.action.PatchManualInstall;

public class PatchManageController {
	
	private Logger logger = LogManager.getLogger(this.getClass());
	
	@FXML
	public VBox root;
	
	@FXML
	public GridPane title;

	@FXML
	private ImageView infoImg;
	
	@FXML
	private Label prodLb;
	
	@FXML
	private Label totalPatchLb;
	@FXML
	private Label installPatchLb;
	@FXML
	private Label ignorePatchLb;
	@FXML
	private Label uninstallPatchLb;
	@FXML
	private Label mustinstallPatchLb;
	@FXML
	private Label msgLb;
	
	@FXML
	private JFXButton refreshInfoBtn;
	/**
	 * Tab pane that the row action buttons, onClicked and the search cells pass to
	 * InterfaceUtils.setFocused before they act.
	 */
	@FXML
	private TabPane tabroot;
	@FXML
	private Tab piTab;
	@FXML
	private HBox btHb0;
	/**
	 * Mode buttons of the install tab; the onShow handlers paint the button of the current mode
	 * blue (#0E67DC) and the other two grey.
	 */
	@FXML
	private Button showNBtn;
	@FXML
	private Separator sep1;
	@FXML
	private Button showIBtn;
	@FXML
	private Separator sep2;
	@FXML
	private Button showMBtn;
	@FXML
	private HBox localbtHb;
	/**
	 * Starts the local package flow. It stays disabled from the click until resetBtn re-enables
	 * it, and every exit path of that flow, including those on the worker thread, ends with
	 * resetBtn.
	 */
	@FXML
	private Button showLocalBtn;
	@FXML
	private HBox searchbtHb;
	@FXML
	private Button insRefreshBtn;
		/**
		 * Keyword box of the install tab; its trimmed text, joined with isShowNormal, forms the
		 * key that onInstallSearch compares to lastQryStr1.
		 */
		@FXML
	private TextField search1Tf ;
	@FXML
	private JFXButton insSearchBtn ;
	// ----补丁安装列表
	@FXML
	private TableView<InstallPatchTableVO> instPatchTv;
	@FXML
	private TableColumn<InstallPatchTableVO, String> icon1Tc;
	@FXML
	private TableColumn<InstallPatchTableVO, String> id1Tc;
	@FXML
	private TableColumn<InstallPatchTableVO, String> operate1Tc;
	@FXML
	private TableColumn<InstallPatchTableVO, String> name1Tc;
	@FXML
	private TableColumn<InstallPatchTableVO, String> code1Tc;
	@FXML
	private TableColumn<InstallPatchTableVO, String> deploy1Tc;
	@FXML
	private TableColumn<InstallPatchTableVO, String> issp1Tc;
	@FXML
	private TableColumn<InstallPatchTableVO, String> ismp1Tc;
	@FXML
	private TableColumn<InstallPatchTableVO, String> billno1Tc;
	@FXML
	private TableColumn<InstallPatchTableVO, String> source1Tc;
	
	@FXML
	private HBox btHb1;
	@FXML
	private Button fpBtn1;
	@FXML
	private Button ppBtn1;
	@FXML
	private Button npBtn1;
	@FXML
	private Button lpBtn1;
	/**
	 * Page selector of the install list, holding 1..tpNum1. Its selection listener in
	 * setInstallPatchPage is what fetches a page, so the first, previous, next and last buttons
	 * only move its selection.
	 */
	@FXML
	private JFXComboBox<Integer> cpCb1;
	@FXML
	private Label tpLb1;
	/**
	 * Shows piSize, the total count from the last count phase of onInstallSearch.
	 */
	@FXML
	private Label sizeLb1;
	/**
	 * Page-size selector with 10, 20, 30, 40 and 50 rows; a new choice recomputes tpNum1 from
	 * piSize and jumps back to page 1.
	 */
	@FXML
	private JFXComboBox<Integer> epCb1;
	//-----------patch operate tab----------
	@FXML
	private Tab prTab;
	@FXML
	private GridPane tableGp;
	/**
	 * Filter combos hidden by initialize; nothing in this controller ever fills them.
	 */
	@FXML
	private ComboBox<?> unuse2Cb;
	/**
	 * Main servers of the record tab; a new selection tests the agent connection and then resets
	 * the filters and queries (see setPatchRecordListView).
	 */
	@FXML
	private ComboBox<ServerVO> server2Cb;
	@FXML
	private ComboBox<ModuleVO> module2Cb;
	@FXML
	private ComboBox<String> status2Cb;
	@FXML
	private ComboBox<String> source2Cb;
	@FXML
	private ComboBox<String> sync2Cb;
	@FXML
	private HBox recordlbHb;
	@FXML
	private HBox recordbtHb;
	/**
	 * Optional date bounds; getQryCondition widens each to a whole day, so picking the same day in
	 * both selects only that day.
	 */
	@FXML
	private DatePicker fromdateDp;
	@FXML
	private DatePicker todateDp;
	@FXML
	private TextField search2Tf;
	@FXML
	private JFXButton query2Btn;
	@FXML
	private JFXButton reset2Btn;
	@FXML
	private JFXButton sync2Btn;
	@FXML
	private JFXButton export2Btn;
	
	// ----补丁操作列表
	@FXML
	private TableView<PatchRecordTableVO> patchRecordTv;
	@FXML
	private TableColumn<PatchRecordTableVO, String> icon2Tc;
	@FXML
	private TableColumn<PatchRecordTableVO, String> id2Tc;
	@FXML
	private TableColumn<PatchRecordTableVO, String> operate2Tc;
	@FXML
	private TableColumn<PatchRecordTableVO, String> name2Tc;
	@FXML
	private TableColumn<PatchRecordTableVO, String> code2Tc;
	@FXML
	private TableColumn<PatchRecordTableVO, String> status2Tc;
	@FXML
	private TableColumn<PatchRecordTableVO, String> deploy2Tc;
	@FXML
	private TableColumn<PatchRecordTableVO, String> type2Tc;
	@FXML
	private TableColumn<PatchRecordTableVO, String> issp2Tc;
	@FXML
	private TableColumn<PatchRecordTableVO, String> ismp2Tc;
	@FXML
	private TableColumn<PatchRecordTableVO, String> source2Tc;
	@FXML
	private TableColumn<PatchRecordTableVO, String> date2Tc;
	@FXML
	private TableColumn<PatchRecordTableVO, String> sync2Tc;
	
	@FXML
	private HBox btHb2;
	@FXML
	private Button fpBtn2;
	@FXML
	private Button ppBtn2;
	@FXML
	private Button npBtn2;
	@FXML
	private Button lpBtn2;
	/**
	 * Page selector and page-size selector of the record list, wired by setPatchRecordPage the
	 * same way as cpCb1 and epCb1.
	 */
	@FXML
	private JFXComboBox<Integer> cpCb2;
	@FXML
	private Label tpLb2;
	@FXML
	private Label sizeLb2;
	@FXML
	private JFXComboBox<Integer> epCb2;

	//----全文检索
	@FXML
	private Tab psTab;
	@FXML
	private ComboBox<?> unuse3Cb;
	/**
	 * Domain filter of the search tab; choosing a domain reloads module3Cb with that domain's
	 * modules, always with "全部" (all) first.
	 */
	@FXML
	private ComboBox<DomainVO> realm3Cb;
	@FXML
	private ComboBox<ModuleVO> module3Cb;
	@FXML
	private ComboBox<String> instState3Cb;
	/**
	 * These restrict the search to patches flagged as safety (isSafety) or must-install
	 * (isNecessary); unchecked adds no restriction. getSchCondition also folds them into the
	 * change key.
	 */
	@FXML
	private JFXCheckBox spJCB;
	@FXML
	private JFXCheckBox mpJCB;
	@FXML
	private TextField search3Tf;
	@FXML
	private JFXButton qrySearchBtn;
	// ----搜索结果列表
	@FXML
	private TableView<SearchPatchTableVO> searchPatchTv;
	@FXML
	private TableColumn<SearchPatchTableVO, String> icon3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> id3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> operate3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> name3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> code3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> issuedes3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> issueinf3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> version3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> realm3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> module3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> level3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> status3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> type3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> deploy3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> issp3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> sptype3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> ismp3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> date3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> author3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> dept3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> usenote3Tc;
	@FXML
	private TableColumn<SearchPatchTableVO, String> download3Tc;
	
	@FXML
	private HBox btHb5;
	@FXML
	private Button fpBtn3;
	@FXML
	private Button ppBtn3;
	@FXML
	private Button npBtn3;
	@FXML
	private Button lpBtn3;
	/**
	 * The search tab has no page combobox: current and total page are plain labels that
	 * onSearchPatch and onChangeSearchTab keep equal to currPage3 and tpNum3.
	 */
	@FXML
	private Label cpLb3;
	@FXML
	private Label tpLb3;
	
	/**
	 * Production check tab; onShowEnvResults switches its panels between the not-yet-checked,
	 * passed and conflict views from cached results.
	 */
	@FXML
	private Tab envCheckTab;
	
	@FXML
	private HBox t1Hb;
	
	@FXML
	private Label t1Lb;
	
	@FXML
	private HBox result1Hb1;
	
	@FXML
	private Label result1Lb;
	
	@FXML
	private HBox result1Hb2;
	
	@FXML
	private ImageView resultD1Img;
	
	@FXML
	private ImageView result1Img;
	
	@FXML
	private Label lostNum1Lb1;
	
	@FXML
	private Label lostNum1Lb2;
	
	@FXML
	private Label errorNum1Lb;
	
	@FXML
	private JFXButton checkProdEnvBtn;
	
	@FXML
	private VBox result1Vb;
	
	/**
	 * Conflict rows of the production check. Double-click opens a row's detail, and Ctrl+D exports
	 * datasetProd when the last result was a code mismatch rather than a module mismatch.
	 */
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
	
	/**
	 * Test-versus-production check tab, laid out like the production tab but backed by its own
	 * cache name, keys and dataset.
	 */
	@FXML
	private Tab testCheckTab;
	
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
	
	/**
	 * Home-page counts shared by all instances of this controller. getDatas stores them from a
	 * worker thread and initPage shows them, so a failed refresh keeps showing the previous value,
	 * or dashes if there never was one.
	 */
	private static HomePageDataVO dataVO = null;
	
	
	/**
	 * Together these encode the install-list mode: normal (isShowNormal true), ignored (both
	 * false) or manual (isShowManual true). Code that branches on the mode tests isShowManual
	 * first, so isShowNormal may keep an older value while manual mode is on.
	 */
	private boolean isShowNormal = false;
	private boolean isShowManual = false;
	/**
	 * Key of the last install query. The sentinels "init" and "refresh" never equal a real key,
	 * which always ends in "true" or "false", so the next onInstallSearch runs its count phase.
	 */
	private String lastQryStr1 = "";
	/**
	 * Install list total count, total pages (never below 1) and 1-based current page;
	 * installRowNumberCell also reads currPage1 to number rows across pages.
	 */
	private int piSize = 0;
	private int tpNum1 = 1;
	private int currPage1 = 1;
	
	/**
	 * Same paging state for the record list; the sentinel "query" makes onSearchRecord run its
	 * count phase instead of redirecting to onSearchRecordBtn.
	 */
	private String lastQryStr2 = "";
	private int prSize = 0;
	private int tpNum2 = 1;
	private int currPage2 = 1;
	
	/**
	 * Same paging state for the search tab, where "init" plays the sentinel role.
	 */
	private String lastQryStr3 = "";
	private int psSize = 0;
	private int tpNum3 = 1;
	private int currPage3 = 1;
	/**
	 * Fixed page size of the search tab; the cloud query receives it as pageSize and
	 * createSearchRowIndexCell uses it to number rows.
	 */
	private int eachPageNum3 = 10;
	
	/**
	 * Placeholder written into exported record sheets for an unknown patch type or status.
	 */
	private String defaultStr = "--";
	/**
	 * Stays false until initialize has built all tables, so onChangeInstallTab does nothing if it
	 * is invoked before that.
	 */
	private boolean tabFlag = false;
	/**
	 * True when the server selected on the record tab is classified as a production server. It
	 * enables the sync button and is passed on to record fetching and uninstalling.
	 */
	private boolean needSync = false;
	/**
	 * Index of the last selected record row, restored when the record table regains focus; starts
	 * at -1.
	 */
	private int lastSelected = -1;
	/**
	 * Gates the searches started by onClicked and by the module and install-state combos.
	 * onChangeSearchTab clears it and setSearchPatchCb sets it only after refilling the combos, so
	 * the refilling itself starts no search.
	 */
	private boolean searchflag;
	
	/**
	 * Set while a search count request is running; onSearchPatch returns at once while it is set,
	 * so no other search starts until the count comes back.
	 */
	private boolean searchlock3 = false;
	/**
	 * Set after the first setSearchPatchCb, which runs each time the search tab is selected, so
	 * its combo listeners are added only once.
	 */
	private boolean searchCbListened = false;
	
	/**
	 * Keys in the in-memory cache "<servicenum>-Prod-CHECK": a marker that a check ran, the
	 * conflict list as JSON and the CompareResult summary as JSON. hasEnvChecked records whether a
	 * result existed at the last redraw, which decides whether onCheckProdEnv shows a completion
	 * alert.
	 */
	private String hasEnvCheckedKey = "EnvChecked";
	private String envCheckedDataKey = "EnvCheckedData";
	private String envCheckedResultKey = "EnvCheckedResult";
	private boolean hasEnvChecked = false;
	/**
	 * Production conflicts of the displayed result, kept for the Ctrl+D export; null when the view
	 * shows no conflicts.
	 */
	private List<DetectResultVO> datasetProd;
	
	/**
	 * Same keys for the test check, stored under "<servicenum>-Test-CHECK".
	 */
	private String hasTestCheckedKey = "TestChecked";
	private String testCheckedDataKey = "TestCheckedData";
	private String testCheckedResultKey = "TestCheckedResult";
	private boolean hasTestChecked = false;
	private List<DetectResultVO> datasetTest;
	
	/**
	 * Title-bar actions go to the main controller held statically by CloudInspect.
	 */
	@FXML
	private void onHome() {
		CloudInspect.cloudInspectController.onReturnMain();
	}
	
	@FXML
	private void onMini() {
		CloudInspect.cloudInspectController.minimizeWin();
	}
	
	@FXML
	private void onClose() {
		CloudInspect.cloudInspectController.onCloseWin();
	}
	
	/**
	 * 
	 * @Title: initialize
	 * @Description: 初始化函数
	 */
	@FXML
	private void initialize() {
		// Setup order matters. setInstallPatchPage selects the first page size before
		// onChangeInstallTab starts a search that reads epCb1, and tabFlag is raised only after
		// every table has its cell factories.
		try {
			ProductInfoVO pivo = CloudInspect.cloudInspectController.getCurrProductInfo();
			// 顶部所选产品设置
			String serviceNum = pivo.getServicenum();
			// Shown as the customer name followed by the service number in full-width parentheses.
			String piStr = pivo.getCustomername() + "（" + serviceNum + "）";
			prodLb.setText(piStr);
			InterfaceUtils.setTooltip(prodLb);
			
			isShowNormal = false;
			isShowManual = false;
			//隐藏未使用的过滤下拉框
			InterfaceUtils.showOrHide(new Node[]{unuse2Cb,unuse3Cb},false);
			// ----补丁安装界面------
			setInstallPatchTable();
			setInstallPatchPage();
			// ----补丁操作记录界面-----
			setPatchRecordListView();
			setPatchRecordCb();
			setPatchRecordTable();
			setPatchRecordPage();
			// ----补丁搜索界面------
			setSearchPatchCb();
			setSearchPatchTable();
			
			tabFlag = true;
			//设置开始为安装界面
			onChangeInstallTab();
			// Home counts load last, on their own thread when the cloud is connected; the env and
			// test tables are wired right after, without waiting for that thread.
			getDatas();
			setEnvDataTable();
			setTestDataTable();
		} catch (Exception e) {
			// Any setup exception is shown and logged; tables set up before the failure stay
			// wired, and the rest are left as the FXML loaded them.
			AlertUtils.displayError("初始化补丁管理界面发生异常！"+e.getMessage());
			logger.error(e.getMessage(),e);
		}
	}

	/**
	 * Stores the home-page counts for every instance; getDatas calls it from its worker thread
	 * before asking the FX thread to redraw.
	 */
	public static void setDatas(HomePageDataVO datas){
		dataVO = datas;
	}
	/**
	 * 
	 * @Title: getDatas
	 * @Description: 从云端获取首页数据并刷新首页显示
	 */
	private void getDatas() {
		// Offline mode draws dashes at once. Online, the worker checks the patch service and
		// fetches the counts for the current service number. On success it starts a background
		// sync and stores the counts. On every path it then redraws from dataVO on the FX thread,
		// so a failure leaves the last stored counts shown.
		if(CloudInspect.connectcloud) {
			ProductInfoVO pivo = CloudInspect.cloudInspectController.getCurrProductInfo();
			DSPService service = new DSPService();
			new Thread(() -> {
				WaitingStage ws = InterfaceUtils.showNewWaiting("云端获取首页数据中……");
				ReturnMsgVO rmv = service.isPatchConnected();
				if(rmv.getStatus()==1){
					InterfaceUtils.closeWaitingErr(ws,rmv.getMessage());
				}else{
					rmv = service.getHomePageDatas(pivo.getServicenum());
					if(rmv.getStatus()==1){
						InterfaceUtils.closeWaitingErr(ws,rmv.getMessage());
					}else{
						InterfaceUtils.closeWaiting(ws);
						// The sync runs on its own thread and is not awaited; the new counts are
						// stored and drawn without waiting for it.
						cloudSync();
						setDatas((HomePageDataVO)rmv.getObject());
					}
				}
				Platform.runLater(()->{
					initPage(dataVO);
				});
			}).start();
		}else{
			initPage(null);
		}
	}
	
	/**
	 * Looks up main production application servers and syncs patches on the first one found; a
	 * failed lookup or an empty list ends the thread silently.
	 */
	private void cloudSync(){
		new Thread(() -> {
			ServerService serverService = new ServerService();
			// Server filter used throughout this controller: application-server type, production
			// classification and main-server flag 'Y'.
			String where = ServerVO.SERVERTYPE+"='"+ServerType.APPSERVER.getDesc()+"' and "+ServerVO.SERVERCLASSIFY+"='"+ServerClassify.PRODUCTSERVER.getDesc()+"' and "+ServerVO.ISMAINSERVER+"='Y'";
			ReturnMsgVO rmv = serverService.getServerListByCondition(where);
			if(rmv.getStatus()==0){
				List<ServerVO> servers = (List<ServerVO>) rmv.getObject();
				if(servers!=null&&servers.size()>0){
					PatchSync ps = new PatchSync();
					ps.syncPatch(servers.get(0),true,null);
				}
			}
		}).start();
	}
	
	/**
	 * Maps the counts to labels, a message suffix and a status icon. Any outstanding must-install
	 * patch gives the high icon; otherwise the uninstalled count picks it: 0 done, 1-9 low, 10-19
	 * middle, 20 or more high. For example, 15 uninstalled and 0 must-install shows the middle
	 * icon and the prompt to download.
	 */
	private void initPage(HomePageDataVO hpdvo){
		//首页数据
		String totalNum = "0";
		String insNum = "0";
		String ignoreNum = "0";
		String uninsNum = "0";
		String uninsmustNum = "0";
		// Ends the sentence drawn by the surrounding labels; it is replaced by a prompt to
		// download and install when any patch is uninstalled.
		String msg = "。";
		String imgPath = "img/icon_pm_middle.png";
		//数据处理
		if(hpdvo!=null) {
			totalNum = hpdvo.getTotalNum()+"";
			insNum = hpdvo.getInsNum()+"";
			ignoreNum = hpdvo.getIgnoreNum()+"";
			int unNum = hpdvo.getUninsNum();
			uninsNum = unNum+"";
			int unmNum = hpdvo.getUninsmustNum();
			uninsmustNum = unmNum+"";
			if(unNum>0) {
				msg="，请尽快到补丁管理中下载安装！";
			}
			if(unmNum>0){
				imgPath = "img/icon_pm_high.png";
			}else{
				if(unNum==0){
					imgPath = "img/icon_pm_done.png";
				}else if(unNum<10){
					imgPath = "img/icon_pm_low.png";
				}else if(unNum<20){
					imgPath = "img/icon_pm_middle.png";
				}else{
					imgPath = "img/icon_pm_high.png";
				}
			}
			
		}else{
			// Without data every count is a dash and the middle icon is shown.
			totalNum = "-";
			insNum = "-";
			ignoreNum = "-";
			uninsNum = "-";
			uninsmustNum = "-";
			imgPath = "img/icon_pm_middle.png";
		}
		//首页界面初始化
		infoImg.setImage(new Image(CloudInspect.class.getResourceAsStream(imgPath)));
		totalPatchLb.setText(totalNum);
		installPatchLb.setText(insNum);
		ignorePatchLb.setText(ignoreNum);
		uninstallPatchLb.setText(uninsNum);
		mustinstallPatchLb.setText(uninsmustNum);
		msgLb.setText(msg);
	}
	
	/**
	 * 
	 * @Title: onRefreshInfo
	 * @Description: 刷新首页信息
	 */
	@FXML
	public void onRefreshInfo() {
		// Reloads the home counts only; the lists in the tabs keep their contents.
		getDatas();
	}
	
	/**	
	 * 
	 * @Title: onChangeInstallTab
	 * @Description: 切换补丁安装标签页
	 */
	@FXML
	private void onChangeInstallTab() {
		// Both mode flags are cleared first so onShowNormalPatches sees a mode change and reloads.
		// The single blank row is the "no data" row used by every table here; cell factories draw
		// nothing for a row whose id is empty. Paging buttons start disabled and are re-enabled by
		// the page selector listener once a page loads.
		isShowNormal = false;
		isShowManual = false;
		if (piTab.isSelected() && tabFlag) {
			// 重置搜索输入框
			clearSearch1();
			InstallPatchTableVO vo = new InstallPatchTableVO();
			ObservableList<InstallPatchTableVO> objList = FXCollections.observableArrayList();
			objList.add(vo);
			instPatchTv.setItems(objList);
			onShowNormalPatches();
			InterfaceUtils.disableItems(new Node[]{fpBtn1,ppBtn1,npBtn1,lpBtn1}, true);
		}
	}

	
	/**
	 * Resets the record tab when it is selected. Clearing the server items first means the first
	 * server becomes a new selection for the server listener, which tests the agent and runs the
	 * query. The server list is read on the FX thread and holds every main server of any
	 * classification.
	 */
	@FXML
	private void onChangeRecordTab() {
		if (prTab.isSelected()) {
			server2Cb.setItems(null);
			InterfaceUtils.select(module2Cb, 0);
			InterfaceUtils.select(status2Cb, 0);
			InterfaceUtils.select(source2Cb, 0);
			InterfaceUtils.select(sync2Cb, 0);
			fromdateDp.setValue(null);
			todateDp.setValue(null);
			search2Tf.setText(null);
			
			PatchRecordTableVO vo = new PatchRecordTableVO();
			ObservableList<PatchRecordTableVO> objList = FXCollections.observableArrayList();
			objList.add(vo);
			patchRecordTv.setItems(objList);
			
			ServerService service = new ServerService();
			ReturnMsgVO rmv = service.getServerListByCondition(ServerVO.ISMAINSERVER + "='Y'");
			if (rmv.getStatus() == 0) {
				@SuppressWarnings("unchecked")
				List<ServerVO> voList = (List<ServerVO>) rmv.getObject();
				// With no servers, or when the list cannot be read, all four actions stay disabled
				// because the server listener never enables them.
				if (voList != null && voList.size() > 0) {
					ObservableList<ServerVO> objList1 = FXCollections.observableArrayList();
					objList1.addAll(voList);
					InterfaceUtils.setItems(server2Cb, objList1);

					InterfaceUtils.select(server2Cb, 0);
				} else {
					InterfaceUtils.disableItems(new Node[] { query2Btn, reset2Btn, sync2Btn, export2Btn }, true);
				}
			} else {
				InterfaceUtils.disableItems(new Node[] { query2Btn, reset2Btn, sync2Btn, export2Btn }, true);
				AlertUtils.displayError(rmv.getMessage());
			}
			
			InterfaceUtils.disableItems(new Node[] { fpBtn2, ppBtn2, npBtn2, lpBtn2 }, true);
		}
	}
	
	/**
	 * searchflag is cleared on every call and set again only by setSearchPatchCb when the tab is
	 * selected. Selection rebuilds the filters, sets lastQryStr3 to "init" so the next search runs
	 * its count phase, and resets both page labels to 1.
	 */
	@FXML
	private void onChangeSearchTab() {
		this.searchflag = false;
		
		if (psTab.isSelected()) {
			setSearchPatchCb();
			search3Tf.setText(null);
			lastQryStr3 = "init";
			psSize = 0;
			tpNum3 = 1;
			tpLb3.setText("" + tpNum3);
			currPage3 = 1;
			cpLb3.setText("" + currPage3);
			SearchPatchTableVO vo = new SearchPatchTableVO();
			ObservableList<SearchPatchTableVO> objList = FXCollections.observableArrayList();
			objList.add(vo);
			searchPatchTv.setItems(objList);
			InterfaceUtils.disableItems(new Node[] { fpBtn3, ppBtn3, npBtn3, lpBtn3 }, true);
		}
	}
	
	// 补丁管理-所有补丁-按钮
	@FXML
	private void onShowNormalPatches() {
		// Runs only when leaving manual or ignored mode; clicking it while already in normal mode
		// does nothing. Setting lastQryStr1 to "init" makes the search start with a count, and
		// nothing is fetched when the cloud is not connected.
		if (isShowManual || !isShowNormal) {
			isShowNormal = true;
			isShowManual = false;
			clearSearch1();
			showNBtn.setStyle("-fx-text-fill:#0E67DC;");
			showIBtn.setStyle("-fx-text-fill:#000000A6;");
			showMBtn.setStyle("-fx-text-fill:#000000A6;");
			lastQryStr1 = "init";
			if(CloudInspect.connectcloud)
				onInstallSearch();
		}
	}
	
	/**
	 * Runs when leaving normal or manual mode and clears both flags, which makes onInstallSearch
	 * request the ignored list (type "4").
	 */
	@FXML
	private void onShowIgnorePatches() {
		if (isShowManual || isShowNormal) {
			isShowNormal = false;
			isShowManual = false;
			clearSearch1();
			showNBtn.setStyle("-fx-text-fill:#000000A6;");
			showIBtn.setStyle("-fx-text-fill:#0E67DC;");
			showMBtn.setStyle("-fx-text-fill:#000000A6;");
			lastQryStr1 = "init";
			if(CloudInspect.connectcloud)
				onInstallSearch();
		}
	}
	
	/**
	 * Only raises isShowManual and leaves isShowNormal as it was; onInstallSearch and the
	 * operation cells test isShowManual before isShowNormal.
	 */
	@FXML
	private void onShowManualInstallPatches() {
		if (!isShowManual) {
			isShowManual = true;
			clearSearch1();
			showNBtn.setStyle("-fx-text-fill:#000000A6;");
			showIBtn.setStyle("-fx-text-fill:#000000A6;");
			showMBtn.setStyle("-fx-text-fill:#0E67DC;");
			lastQryStr1 = "init";
			if(CloudInspect.connectcloud)
				onInstallSearch();
		}
	}
	
	/**
	 * Empties the install keyword so a mode change or tab switch starts from an unfiltered list.
	 */
	public void clearSearch1() {
		search1Tf.setText(null);
	}
	
	
	// 本地安装补丁
	@FXML
	private void onShowAndInstallLocalPatch() {
		// Lets the user pick a local .zip or .patch package, then checks and unpacks it on a
		// worker thread. It opens the environment-choice dialog with the patch context held in
		// static fields of PatchInstallController and EnvConfigChooseController. installStrategy
		// is set to 1 for this path and serviceNum to the current product's number.
		InterfaceUtils.disableItems(new Node[] {showLocalBtn},true);
		PatchInstallController.serviceNum = CloudInspect.cloudInspectController.getCurrProductInfo().getServicenum();
		PatchInstallController.installStrategy = 1;
		String title = "选择要安装的补丁包";
		showLocalBtn.setStyle("-fx-text-fill:#0E67DC;");
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("zip&patch", "*.zip", "*.patch");
		fileChooser.getExtensionFilters().add(filter);
		fileChooser.setTitle(title);
		// Starts in the folder used last time, if it still exists as a directory.
		if (!StringUtils.isEmpty(CloudInspect.lastPatchPath)) {
			File lppfile = new File(CloudInspect.lastPatchPath);
			if (lppfile.exists() && lppfile.isDirectory()) {
				fileChooser.setInitialDirectory(lppfile);
			}
		}
		
		final File file = fileChooser.showOpenDialog(InterfaceUtils.getWindow());
		
		if (file != null) {
			
			String zipname = file.getName(); 	// 补丁文件名
			String parentPath = file.getParent();
			// A parent path starting with two backslashes is a network share (UNC path) and is
			// refused with a warning.
			if( StringUtils.startsWith(parentPath, "\\\\")){
				AlertUtils.displayWarning("不支持网络共享目录【"+parentPath+"】下的补丁文件，请将补丁文件拷贝到客户端所在系统中使用。");
				resetBtn();
				return;
			}
			// A doubled extension such as name.zip.zip or name.patch.zip is refused before
			// anything is copied.
			if( StringUtils.endsWithAny(zipname, ".patch.patch", ".zip.patch", ".patch.zip", ".zip.zip") ){
				AlertUtils.displayWarning("补丁文件【"+zipname+"】后缀名重复，请修改后再使用。");
				resetBtn();
				return;
			}
			
			// The chosen folder is remembered in memory and written to config/lastPatchPath.info
			// in the platform default charset; a write failure is only logged.
			CloudInspect.lastPatchPath = parentPath;
			byte[] buff = new byte[0];
			FileOutputStream out = null;
			try {
				buff = parentPath.getBytes();
				out = new FileOutputStream("config/lastPatchPath.info");
				out.write(buff, 0, buff.length);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}finally{
				FileUtils.closeOutputStream(out);
			}
				
			new Thread(() -> {
				boolean encoded = false;
				PatchVOFromXml.getInstance().getCnivoMap().clear();	// 清空补丁资源信息Map
				FileUtils.delete();
				String zipPath = file.getAbsolutePath();	// 补丁全路径
				String spec = File.separator;

				if (!StringUtils.isEmpty(zipPath)) {
					PatchInstallController.patchInstallVO = new PatchInstallVO();	// 构造实体类
					// 补丁文件解析检测
					WaitingStage ws = InterfaceUtils.showNewWaiting("补丁文件解析检测中……");
					// 标准补丁下载路径生成
					String downloadPath = FileUtils.getDownloadPath()
							+ zipPath.substring(zipPath.lastIndexOf(spec) + 1, zipPath.length());
					// downloadPath is the download folder plus the selected file's name, so
					// D:\pkgs\fix1.zip maps to fix1.zip inside the download folder.
					boolean copyFlag = false;
					String hashval = FileUtils.getHashval(zipPath);
					// File name without its last extension, e.g. fix1.zip gives fix1; File.getName
					// contains no slash, so the substring starts at index 0.
					PatchInstallController.unZipDir = zipname.substring(zipname.lastIndexOf("/") + 1, zipname.lastIndexOf("."));
					PatchInstallController.hashval = hashval;

					String unzipPatchPath;	//补丁包解压路径
					// A .patch file is unpacked straight from its copy in the download folder,
					// counts as UMP style and is parsed with encoded set to true. A .zip is first
					// format-checked, then copied both to the download folder (unless it already
					// lies there) and to the unzip folder, and counts as common-install style.
					if (zipPath.endsWith(".patch")) {
						unzipPatchPath = downloadPath;
						PatchInstallController.patchInstallVO.setPatchstyle(PatchStyle.UMP);
						encoded = true;
					} else {
						copyFlag = true;	// 需要拷贝
						// 校验补丁格式后生成解压路径
						try {
							PatchFileUtils.checkPatchFormat(zipPath);
							logger.debug("补丁格式校验通过");
						} catch (Exception e) {
							logger.error("补丁包格式校验失败:"+e.getMessage(), e);
							InterfaceUtils.closeWaitingErr(ws, "补丁包格式校验失败："+e.getMessage()
									+"\n若补丁为方案包，请解压后根据方案说明操作；否则请联系提供补丁的研发老师，重新提供符合规范的补丁！");
							resetBtn();
							return;
						}
						unzipPatchPath = FileUtils.getUnzipPath()
								+ zipPath.substring(zipPath.lastIndexOf(spec) + 1, zipPath.length());
						PatchInstallController.patchInstallVO.setPatchstyle(PatchStyle.COMMONISNTALL);
					}
					
					PatchInstallController.patchInstallVO.setZipPath(unzipPatchPath);
					// 拷贝补丁到下载目录和解压目录
					FileCompressUtils util = new FileCompressUtils();
					try {
						if( copyFlag && !StringUtils.equals(zipPath, downloadPath) ) {
							util.copyFile(zipPath, downloadPath);
						}
						util.copyFile(zipPath, unzipPatchPath);
					} catch (Exception e) {
						logger.error("拷贝第三方补丁时出错:"+e.getMessage(), e);
						InterfaceUtils.closeWaitingErr(ws, "拷贝第三方补丁时出错:"+e.getMessage());
						resetBtn();
						return;
					}
					
					if (!unzipPatchPath.equals("")) {
						// Folder name for unpacking: the last path segment without .patch or .zip,
						// e.g. fix1.zip gives fix1.
						String name = unzipPatchPath.substring(unzipPatchPath.lastIndexOf(spec) + 1, unzipPatchPath.length());

						if ( name.endsWith(".patch") || name.endsWith(".zip")) {
							name = name.substring(0, name.lastIndexOf("."));
						}
						// A name with leading or trailing spaces differs from its trimmed form and
						// is refused.
						if( !StringUtils.equals(name, StringUtils.trim(name) ) ) {
							String msg = "补丁解压异常：【"+name+"】补丁包文件名前后不能有空格，请调整后重新安装！";
							logger.error(msg);
							InterfaceUtils.closeWaitingErr(ws, msg);
							resetBtn();
							return;
						}
						
						try {
							PatchVOFromXml.getInstance().decrypAndUnzip(unzipPatchPath,name);
						} catch (Exception e) {
							String msg = "补丁解压异常："+e.getMessage();
							logger.error(msg, e);
							InterfaceUtils.closeWaitingErr(ws, msg);
							resetBtn();
							return;
						}
						// 校验源目录文件
						ArrayList<NoXMLVO> listNXVO = PatchVOFromXml.getInstance().getCNIVO().getListNoXML();
						// validJudge either returns the verdict or throws. The exception text
						// becomes sourceCheckResult: "PATCH_VALID_IGNORE" closes the waiting stage
						// with no message, and any other text is appended to the error shown.
						boolean valid = false;
						String sourceCheckResult = "";
						try {
							valid = PatchValidJudge.getInstance().validJudge(name,listNXVO);
						} catch (Exception e) {
							sourceCheckResult = e.getMessage();
						}
						
						if (valid) {
							// A PatchDesc.xml in the unpacked folder marks a UMP-format package;
							// without it the package is handled as a third-party patch.
							String patchDescFile = FileUtils.getUnzipPath() + name + File.separator + "PatchDesc.xml";
							File patchdesc = new File(patchDescFile);              
							if (patchdesc.exists()) {
								// umpatch补丁包
								PatchInstallController.patchInstallVO.setPatchstyle(PatchStyle.UMP);
								// Context for the install dialog: this controller as pmCtr, no
								// dpCtr, not started from search and not a third-party patch.
								PatchInstallController.pmCtr = this;
								PatchInstallController.dpCtr = null;
								PatchInstallController.searchFlag = false;
								PatchInstallController.isThreePatch = false;

								Patch patch = null;
								try {
									patch = PatchVOFromXml.getInstance().fetchCloudPatchInfoFromXML(unzipPatchPath, name, encoded);
								} catch (Exception e) {
									logger.error("补丁信息解析错误："+e.getMessage(), e);
									InterfaceUtils.closeWaitingErr(ws,"补丁信息解析错误："+e.getMessage());
									resetBtn();	// 按钮恢复
									return;
								}
								
								// 清除对应补丁包名目录下的内容
								File dir = new File(FileUtils.getUnzipPath() + name);
								// The package is unpacked a second time under the patch name
								// declared inside it and parsed again, so unZipDir and the parsed
								// Patch follow the declared name rather than the file name. For
								// example, fix1.zip declaring patchname p2.patch is re-extracted
								// as p2. A failure to delete the first extraction folder is only
								// logged.
								try {
									FileUtils.deleteAllFile(dir);
								} catch (Exception e) {
									logger.error(e.getMessage(), e);
								}

								String patchName = (String) patch.getAttribute("patchname");
								if (patchName.endsWith(".patch") || patchName.endsWith(".zip")) {
									patchName = patchName.substring(0, patchName.lastIndexOf("."));
								}
								
								try {
									PatchVOFromXml.getInstance().decrypAndUnzip(unzipPatchPath,patchName);
								} catch (Exception e) {
									String msg = "补丁解压异常："+e.getMessage();
									logger.error(msg, e);
									InterfaceUtils.closeWaitingErr(ws,msg);
									resetBtn();
									return;
								}
								// 重新获取补丁信息
								try {
									patch = PatchVOFromXml.getInstance().fetchCloudPatchInfoFromXML(unzipPatchPath, patchName, encoded);	// 获取补丁信息
								} catch (Exception e) {
									logger.error("补丁信息解析错误："+e.getMessage(), e);
									InterfaceUtils.closeWaitingErr(ws,"补丁信息解析错误："+e.getMessage());
									resetBtn();	// 按钮恢复
									return;
								}
								
								// The patch path points at the copy in the download folder,
								// normalised by StringUtils.pathFormat.
								patch.setAttribue("patchpath", StringUtils.pathFormat(downloadPath));
								PatchInstallController.patch = patch;
								PatchInstallController.unZipDir = patchName;
								EnvConfigChooseController.pk_patch = (String) patch.getAttribute("patchpk");
								
							} else {
								// 三方补丁
								PatchInfoVO pivo = new PatchInfoVO();
								try {
									// Third-party metadata is read from the originally selected
									// file, not from the copies.
									pivo = PatchVOFromXml.getInstance().fetchPatchInfoFromXML(zipPath);	// 获取补丁信息
								} catch (Exception e) {
									logger.error("获取补丁信息错误："+e.getMessage(), e);
									InterfaceUtils.closeWaitingErr(ws,"获取补丁信息错误："+e.getMessage());
									resetBtn();	// 按钮恢复
									return;
								}
								PatchInstallController.isThreePatch = true;
								pivo.setPatchPath(downloadPath);
								PatchInstallController.piVO = pivo;
								EnvConfigChooseController.pk_patch = pivo.getPatchid();
							}

							try {
								// Extended info is read from the folder named by unZipDir: the
								// file-derived name for third-party packages, the declared patch
								// name for UMP packages.
								PatchVOFromXml.getInstance().fetchExtendInfosFromXML(PatchInstallController.patchInstallVO, PatchInstallController.unZipDir);
							} catch (Exception e) {
								logger.error("获取补丁扩展信息错误："+e.getMessage(), e);
								InterfaceUtils.closeWaitingErr(ws,"获取补丁信息错误："+e.getMessage());
								resetBtn();	// 按钮恢复
								return;
							}
							
							// The modal dialog is started with only its stage; the patch context
							// stays in the static fields assigned above.
							PatchInstallController.pVO = null;
							InterfaceUtils.closeWaiting(ws);
							
							//打开补丁环境选择对话框
							Platform.runLater(() -> {
								Stage stage = new Stage();
								stage.initModality(Modality.APPLICATION_MODAL);
								EnvConfigChoose.start(stage);
						    });
						} else if( StringUtils.equals("PATCH_VALID_IGNORE", sourceCheckResult ) ) {
							InterfaceUtils.closeWaiting(ws);
						} else {
							String msg = "补丁格式校验失败，不是有效补丁；请联系提供补丁的研发老师，重新提供符合规范的补丁！";
							if( !StringUtils.isEmpty(sourceCheckResult) ){
								msg = msg + sourceCheckResult;
							}
							InterfaceUtils.closeWaitingErr(ws, msg);
						}
					} else {
						InterfaceUtils.closeWaiting(ws);
					}
				}
				
				// Reached after every branch that did not return early, including the success
				// branch, whose dialog opens asynchronously on the FX thread.
				resetBtn();	// 按钮恢复
			}).start();

		} else {
			resetBtn();	// 按钮恢复
		}
	}

	/**
	 * Re-enables and greys the local-install button on the FX thread, so it can be called from the
	 * worker thread.
	 */
	private void resetBtn() {
		Platform.runLater(() -> {
			InterfaceUtils.disableItems(new Node[] { showLocalBtn }, false);
			showLocalBtn.setStyle("-fx-text-fill:#000000A6;");
		});
	}

	@FXML
	public void onInstallRefresh() {
		// Forces a recount with the current mode and keyword; the count phase returns the list to
		// page 1 and, if another page size was chosen, back to ten rows.
		lastQryStr1 = "refresh";
		onInstallSearch();
	}

	/**
	 * Two-phase search. The key is the trimmed keyword plus isShowNormal, e.g. "fix" and true give
	 * "fixtrue". If it differs from lastQryStr1, the worker fetches only the total and rebuilds
	 * the page selector, whose listener calls back here. The key then matches, and the worker
	 * fetches page currPage1 at the chosen page size. Example: 23 patches at 10 per page give
	 * 23/10 = 2 with remainder 3, so 3 pages.
	 */
	@FXML
	private synchronized void onInstallSearch() {
		// The table shows one blank row while the worker runs.
		ObservableList<InstallPatchTableVO> inspItemsEmpty = FXCollections.observableArrayList();
		inspItemsEmpty.add(new InstallPatchTableVO());
		instPatchTv.setItems(inspItemsEmpty);
		String search = StringUtils.trim(search1Tf.getText());
		String qryStr = search + isShowNormal;
		ProductInfoVO pivo = CloudInspect.cloudInspectController.getCurrProductInfo();
		String serviceNum = pivo.getServicenum();
		new Thread(() -> {
			// List type sent to the cloud: "1" for the normal list, "4" for ignored; manual mode
			// uses its own calls and does not send it.
			String type = "";
			if (isShowNormal) {
				type = "1";
			} else {
				type = "4";
			}
			DSPService service = new DSPService();
			if (StringUtils.equals(lastQryStr1, qryStr)) {
				int eachPageNum = epCb1.getValue();
				WaitingStage ws = InterfaceUtils.showNewWaiting("云端数据获取中……");
				ReturnMsgVO rmv = service.isPatchConnected();
				if (rmv.getStatus() == 1) {
					InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
					return;
				}
				try {
					// Manual mode has its own count and page calls; the other two modes share one
					// call and differ only in the type code.
					if (isShowManual) {
						rmv = service.getManualInstallPatchTableDatas(serviceNum, search, currPage1, eachPageNum);
					} else {
						rmv = service.getInstallPatchTableDatas(serviceNum, type, search, currPage1, eachPageNum);
					}
					if (rmv.getStatus() == 0) {
						InterfaceUtils.closeWaiting(ws);
						List<InstallPatchTableVO> inspList = (List<InstallPatchTableVO>) rmv.getObject();
						ObservableList<InstallPatchTableVO> inspItems = FXCollections.observableArrayList();
						if (inspList.size() > 0) {
							inspItems.addAll(inspList);
						} else {
							inspItems.add(new InstallPatchTableVO());
							// An empty normal list for a keyword triggers a lookup of that keyword
							// in the records of the main production server's agent, to explain the
							// miss. Status 1 means already installed there; status 2 with
							// synchronizeflag 0 means uninstalled but not yet synced. No matching
							// record gives a hint about the query or the service number.
							if (!isShowManual && isShowNormal && !StringUtils.isEmpty(search)) {
								ServerService serverService = new ServerService();
								String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and "
										+ ServerVO.SERVERCLASSIFY + "='" + ServerClassify.PRODUCTSERVER.getDesc()
										+ "' and " + ServerVO.ISMAINSERVER + "='Y'";
								rmv = serverService.getServerListByCondition(where);
								if (rmv.getStatus() == 0) {
									List<ServerVO> voList = (List<ServerVO>) rmv.getObject();
									if (voList != null && voList.size() > 0) {
										ServerVO vo = voList.get(0);
										String ip = vo.getServerip();
										String port = vo.getAgentport();
										String nchome = vo.getNchome();
										String serverCode = vo.getServercode();
										if (!StringUtils.isEmpty(ip) && !StringUtils.isEmpty(port)) {
											// An empty key from ServerCheckUtils.checkEnv means
											// the agent check failed, and the lookup is skipped.
											String agentPubKey = ServerCheckUtils.checkEnv(null, vo);
											if (StringUtils.isNotEmpty(agentPubKey)) {
												AgentService ump = new AgentService(ip, port);
												// quotes are doubled so the search text stays inside the SQL literal
												String safeSearch = search.replace("'", "''");
												String cond = " and (patchname like '%" + safeSearch
														+ "%' or patchcode like '%" + safeSearch + "%' or ismbillno like '%"
														+ safeSearch + "%')";
												rmv = ump.getPatchRecordDatas(serverCode, agentPubKey, nchome, cond,
														"");
												if (rmv.getStatus() == 0) {
													List<PatchRecordVO> prList = (List<PatchRecordVO>) rmv.getObject();
													if (prList != null && prList.size() > 0) {
														StringBuffer sb = new StringBuffer();
														for (PatchRecordVO prvo : prList) {

															if (prvo.getPatchstatus() == 1) {
																sb.append("补丁【" + prvo.getPatchcode() + " "
																		+ prvo.getPatchname() + "】生产环境已安装，请到补丁记录下查看详情！\n");
															}
															if (prvo.getPatchstatus() == 2
																	&& prvo.getSynchronizeflag() == 0) {
																sb.append("补丁【" + prvo.getPatchcode() + " "
																		+ prvo.getPatchname() + "】生产环境已卸载但未同步，请到补丁记录下查看详情！\n");
															}
														}
														if (!StringUtils.isEmpty(sb.toString())) {
															AlertUtils.displayWarningBack(sb.toString());
														}
													} else {
														AlertUtils.displayWarningBack("未查询到补丁，请检查查询条件是否正确，客户端注册服务识别码和提问题的服务识别码是否一致！");
													}
												}
											}
										}
									}
								}
							}
						}
						// The operation column is widened to 250 only for a non-empty normal list,
						// whose rows can carry up to four buttons; other lists use 180.
						Platform.runLater(() -> {
							double width = 180;
							if (!isShowManual && isShowNormal && inspList.size() > 0) {
								width = 250;
							}
							instPatchTv.setItems(inspItems);
							operate1Tc.setPrefWidth(width);
						});
					} else {
						InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
					}
				} catch (Exception e) {
					String msg = "未安装补丁数据获取异常：" + e.getMessage();
					logger.error(msg, e);
					InterfaceUtils.closeWaitingErr(ws, msg);
				}
			} else {
				lastQryStr1 = qryStr;
				WaitingStage ws = InterfaceUtils.showNewWaiting("云端数据量获取中……");
				ReturnMsgVO rmv = service.isPatchConnected();
				if (rmv.getStatus() == 1) {
					InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
				} else {
					if (isShowManual) {
						rmv = service.getManualInstallPatchSizes(serviceNum, search);
					} else {
						rmv = service.getInstallPatchSizes(serviceNum, type, search);
					}
					if (rmv.getStatus() == 0) {
						InterfaceUtils.closeWaiting(ws);
						// Count-phase result; the page controls are rebuilt on the FX thread.
						piSize = (int) rmv.getObject();
						Platform.runLater(() -> {
							sizeLb1.setText(piSize + "");
							// If ten rows per page is already chosen, the page list is rebuilt
							// here; otherwise selecting ten fires the page-size listener, which
							// rebuilds it. Either way page 1 is selected and its listener fetches
							// the rows.
							if (epCb1.getSelectionModel().getSelectedIndex() == 0) {
								int eachPageNum = epCb1.getValue();
								int pages = piSize / eachPageNum;
								int leftNum = piSize % eachPageNum;
								if (leftNum > 0) {
									pages++;
								}
								// Zero results still give one page, so the page selector always
								// has an entry to select.
								if (pages == 0) {
									pages = 1;
								}
								tpNum1 = pages;
								tpLb1.setText(tpNum1 + "");
								ObservableList<Integer> cpList = FXCollections.observableArrayList();
								for (int i = 1; i <= tpNum1; i++) {
									cpList.add(i);
								}
								InterfaceUtils.setItems(cpCb1, cpList);
								InterfaceUtils.select(cpCb1, 0);
							} else {
								InterfaceUtils.select(epCb1, 0);
							}
						});
					} else {
						InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * Moves the page selector only; the selector's listener updates currPage1 and fetches.
	 */
	@FXML
	private void onFirstPage1() {
		currPage1 = 1;
		InterfaceUtils.select(cpCb1, currPage1 - 1);
	}

	@FXML
	private void onPrePage1() {
		// Clamped at page 1, so pressing it on page 1 leaves the page unchanged.
		currPage1--;
		if (currPage1 < 1) {
			currPage1 = 1;
		}
		InterfaceUtils.select(cpCb1, currPage1 - 1);
	}

	@FXML
	private void onNextPage1() {
		// Clamped at tpNum1, so on page 3 of 3 it stays on page 3.
		currPage1++;
		if (currPage1 > tpNum1) {
			currPage1 = tpNum1;
		}
		InterfaceUtils.select(cpCb1, currPage1 - 1);
	}

	@FXML
	private void onLastPage1() {
		currPage1 = tpNum1;
		InterfaceUtils.select(cpCb1, currPage1 - 1);
	}
	/**
	 * Requires a selected server, which is also handed to PatchInstallController. It empties that
	 * server's record cache, named "<servicenum>-<servercode>-PR" (e.g. S1-app01-PR), which
	 * uninstallPatch and exportPatch read by patch key. It then sets the "query" sentinel so
	 * onSearchRecord starts with a count.
	 */
	@FXML
	public void onSearchRecordBtn() {
		ServerVO currEcVO = server2Cb.getSelectionModel().getSelectedItem();
		if (currEcVO == null) {
			AlertUtils.displayErrorBack("请选择应用服务器！");
			return;
		} else {
			PatchInstallController.serverVO = currEcVO;
		}
		String serviceNum = currEcVO.getServicenum();
		String cachename = serviceNum + "-" + currEcVO.getServercode() + "-PR";
		Cache<String, PatchRecordVO> cache = (Cache<String, PatchRecordVO>) CacheUtils.getCache(cachename, String.class, PatchRecordVO.class);
		cache.clear();
		lastQryStr2 = "query";
		onSearchRecord();
	}

	/**
	 * Returns every filter to "全部" (all) or empty, then runs a fresh query, which also clears the
	 * record cache.
	 */
	@FXML
	private void onReset2() {
		InterfaceUtils.select(module2Cb, 0);
		InterfaceUtils.select(status2Cb, 0);
		InterfaceUtils.select(source2Cb, 0);
		InterfaceUtils.select(sync2Cb, 0);
		fromdateDp.setValue(null);
		todateDp.setValue(null);
		search2Tf.setText(null);
		onSearchRecordBtn();
	}

	/**
	 * Syncs the selected server's patches, passing this controller to PatchSync.
	 */
	@FXML
	private void onSync2() {
		ServerVO currEcVO = server2Cb.getSelectionModel().getSelectedItem();
		if (currEcVO == null) {
			AlertUtils.displayErrorBack("请选择应用服务器！");
			return;
		} else {
			PatchInstallController.serverVO = currEcVO;
		}
		PatchSync ps = new PatchSync();
		ps.syncPatch(currEcVO, false, this);
	}

	@FXML
	private void onExport2() {
		ServerVO currEcVO = server2Cb.getSelectionModel().getSelectedItem();
		if (currEcVO == null) {
			AlertUtils.displayErrorBack("请选择应用服务器！");
			return;
		}
		String ip = currEcVO.getServerip();
		String port = currEcVO.getAgentport();
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Excel files (*.xlsx)", "*.xlsx");
		fileChooser.getExtensionFilters().add(extFilter);
		fileChooser.setInitialFileName("ump_patchrecords_ip(" + ip.replaceAll("\\.", "-") + ")_port(" + port + ")_ts("
				+ DateUtils.getDateString("yyyyMMddHHmmss", new Date()) + ").xlsx");
		File file = fileChooser.showSaveDialog(InterfaceUtils.getStage());
		if (file != null) {
			// An existing file is deleted before the workbook is built on that path.
			if (file.exists()) {
				file.delete();
			}
			String filePath = file.getAbsolutePath();
			String nchome = currEcVO.getNchome();
			String serverCode = currEcVO.getServercode();
			// Filters are read on the FX thread at click time, so changing them during the export
			// does not affect it.
			String condition = getQryCondition();
			new Thread(() -> {
				WaitingStage ws = InterfaceUtils.showNewWaiting("补丁记录导出中……");
				String agentPubKey = ServerCheckUtils.checkEnv(ws, currEcVO);
				if (StringUtils.isEmpty(agentPubKey)) {
					return;
				}
				AgentService service = new AgentService(ip, port);
				ReturnMsgVO rmv = service.getPatchRecordTableDataSize(agentPubKey, nchome, condition);
				if (rmv.getStatus() == 0) {
					int size = (int) rmv.getObject();
					// Records are split into sheets of 100000 rows, each fetched with limit and
					// offset. Example: 250000 records give 2 full pages plus a remainder of 50000,
					// so 3 sheets at offsets 0, 100000 and 200000. A total of 0 takes the single
					// unpaged query into one sheet.
					int left = size % 100000;
					int pages = size / 100000;
					if (left > 0) {
						pages++;
					}
					try {
						// SXSSFWorkbook keeps at most 1000 rows per sheet in memory and flushes
						// older rows to temporary files; dispose deletes those files on the
						// failure branches.
						SXSSFWorkbook wb = new SXSSFWorkbook(ExcelUtils.getXSSFWorkbook(filePath), 1000);
						if (pages == 0) {
							rmv = service.getPatchRecordDatas(serverCode, agentPubKey, nchome, condition, "");
							if (rmv.getStatus() == 0) {
								List<PatchRecordVO> prList = (List<PatchRecordVO>) rmv.getObject();
								patchRecordToExcel(wb, filePath, prList, 0);
							} else {
								InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
								wb.dispose();
								return;
							}
						} else {
							int eachPageNum = 100000;
							for (int i = 0; i < pages; i++) {
								int currPage = i + 1;
								int fromIndex = (currPage - 1) * eachPageNum;
								String limit = " limit " + eachPageNum + " offset " + fromIndex + " ";
								rmv = service.getPatchRecordDatas(serverCode, agentPubKey, nchome, condition, limit);
								if (rmv.getStatus() == 0) {
									List<PatchRecordVO> prList = (List<PatchRecordVO>) rmv.getObject();
									patchRecordToExcel(wb, filePath, prList, i);
								} else {
									InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
									wb.dispose();
									return;
								}
							}
						}
						// The workbook is written once, after every sheet has been filled.
						ExcelUtils.writeWorkbook(wb, filePath);
						InterfaceUtils.closeWaiting(ws, "补丁记录导出完成！\n" + filePath);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
						InterfaceUtils.closeWaitingErr(ws, e.getMessage());
					}
				} else {
					InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
				}
			}).start();
		}
	}

	/**
	 * Writes one sheet named "补丁安装记录_" plus index+1, frozen below the header row and placed at
	 * position index. Row 0 holds the 12 titles and each record fills one row, with codes turned
	 * into names. Priority codes go through PatchPriority, and unknown codes are kept as they are.
	 * Type 1 is special and type 2 common. Status 1 is installed, 2 rolled back, 0 uninstalled and
	 * 6 marked installed; any other type or status becomes "--".
	 */
	private void patchRecordToExcel(SXSSFWorkbook wb, String filePath, List<PatchRecordVO> list, int index) {
		String sheetName = "补丁安装记录_" + (index + 1);
		Sheet sheet = wb.createSheet(sheetName);
		sheet.createFreezePane(0, 1, 0, 1);
		wb.setSheetOrder(sheetName, index);
		String[] titleRow = { "补丁编码", "补丁名称", "补丁级别", "补丁模块", "补丁类型", "安全补丁", "必打补丁", "安装状态", "提供部门", "开发者",
				"操作日期", "问题号" };
		Object[][] value = new Object[list.size() + 1][12];
		for (int i = 0; i < titleRow.length; i++) {
			value[0][i] = titleRow[i];
		}
		for (int j = 0; j < list.size(); j++) {
			PatchRecordVO vo = list.get(j);
			value[j + 1][0] = vo.getPatchcode();
			value[j + 1][1] = vo.getPatchname();
			String level = vo.getPatchpriority();
			if (StringUtils.equals(PatchPriority.CRITICAL.getCode(), level)) {
				value[j + 1][2] = PatchPriority.CRITICAL.getName();
			} else if (StringUtils.equals(PatchPriority.HIGH.getCode(), level)) {
				value[j + 1][2] = PatchPriority.HIGH.getName();
			} else if (StringUtils.equals(PatchPriority.MIDDLE.getCode(), level)) {
				value[j + 1][2] = PatchPriority.MIDDLE.getName();
			} else if (StringUtils.equals(PatchPriority.LOW.getCode(), level)) {
				value[j + 1][2] = PatchPriority.LOW.getName();
			} else {
				value[j + 1][2] = level;
			}
			value[j + 1][3] = vo.getModulename();
			int type = vo.getPatchType();
			if (type == 1) {
				value[j + 1][4] = PatchType.SPECIAL.getName();
			} else if (type == 2) {
				value[j + 1][4] = PatchType.COMMON.getName();
			} else {
				value[j + 1][4] = defaultStr;
			}
			value[j + 1][5] = vo.getIssp();
			value[j + 1][6] = vo.getIsmp();
			int status = vo.getPatchstatus();
			if (status == 1) {
				value[j + 1][7] = PatchStatus.INSTALLED.getName();
			} else if (status == 2) {
				value[j + 1][7] = PatchStatus.ROLLBACK.getName();
			} else if (status == 0) {
				value[j + 1][7] = PatchStatus.UNINSTALL.getName();
			} else if (status == 6) {
				value[j + 1][7] = PatchStatus.MARKINSTALL.getName();
			} else {
				value[j + 1][7] = defaultStr;
			}
			value[j + 1][8] = vo.getDeparment();
			value[j + 1][9] = vo.getPkauthor();
			value[j + 1][10] = DateUtils.getDateString(vo.getHandletime());
			value[j + 1][11] = vo.getIsmbillno();
		}
		ExcelUtils.writeArrayToExcel(wb, sheet, list.size() + 1, 12, value);
	}

    /**
     * Record search, two-phase like the install list, keyed by the server id plus the filter
     * condition. With the "query" sentinel or a changed key it fetches the total and rebuilds the
     * page selector, whose listener calls back to fetch page currPage2. Any other mismatch first
     * goes through onSearchRecordBtn, so the cache is cleared whenever the filters changed without
     * pressing query.
     */
    private synchronized void onSearchRecord() {

        ObservableList<PatchRecordTableVO> prItemsEmpty = FXCollections.observableArrayList() ;
        prItemsEmpty.add(new PatchRecordTableVO()) ;
        patchRecordTv.setItems(prItemsEmpty);

        ServerVO currEcVO = server2Cb.getSelectionModel().getSelectedItem() ;
        String ip = currEcVO.getServerip() ;
        String port = currEcVO.getAgentport() ;
        String nchome = currEcVO.getNchome() ;
        String serverCode = currEcVO.getServercode() ;
        String condition = getQryCondition() ;
        String qryStr = currEcVO.getServerid() + condition ;

        if (!StringUtils.equals(lastQryStr2, "query") && !StringUtils.equals(lastQryStr2, qryStr)) {
            onSearchRecordBtn();
            return;
        }

        new Thread(() -> {

            WaitingStage ws = InterfaceUtils.showNewWaiting("补丁记录数据获取中……") ;

            // Both phases need a valid agent key; without one the worker ends.
            String agentPubKey = ServerCheckUtils.checkEnv(ws, currEcVO) ;
            if(StringUtils.isEmpty(agentPubKey)) {
                return ;
            }

            if(StringUtils.equals(lastQryStr2, qryStr)) {

                int eachPageNum = epCb2.getValue() ;

                AgentService service = new AgentService(ip, port) ;
                // Offset of the page, e.g. page 3 at 20 rows starts at 40.
                int fromIndex = (currPage2 - 1) * eachPageNum ;

                String limit = " limit " + eachPageNum + " offset " + fromIndex + " " ;
                // needSync follows the classification of the selected server.
                ReturnMsgVO rmv = service.getPatchRecordTableDatas(serverCode, agentPubKey, nchome, condition, limit, needSync) ;
                if(rmv.getStatus() == 0) {

                    InterfaceUtils.closeWaiting(ws);

                    List<PatchRecordTableVO> prList = (List<PatchRecordTableVO>) rmv.getObject() ;
                    ObservableList<PatchRecordTableVO> prItems = FXCollections.observableArrayList();
                    if(prList.size() > 0) {

                        prItems.addAll(prList);
                    } else {

                        prItems.add(new PatchRecordTableVO()) ;
                    }

                    Platform.runLater(() -> {
                        patchRecordTv.setItems(prItems);
                    });
                } else {

                    InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                }

            } else {

                lastQryStr2 = qryStr ;

                AgentService service = new AgentService(ip, port) ;
                ReturnMsgVO rmv = service.getPatchRecordTableDataSize(agentPubKey, nchome, condition) ;
                if(rmv.getStatus() == 0) {

                    InterfaceUtils.closeWaiting(ws);

                    prSize = (int) rmv.getObject() ;
                    Platform.runLater(() -> {

                        sizeLb2.setText("" + prSize);

                        // Same rebuild rule as the install list: page 1 is selected either
                        // directly or through the page-size listener.
                        if(epCb2.getSelectionModel().getSelectedIndex() == 0) {

                            int eachPageNum1 = epCb2.getValue() ;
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

    /**
     * Record pager: each handler only moves cpCb2, whose listener fetches; previous and next clamp
     * at 1 and tpNum2.
     */
    @FXML
    private void onFirstPage2() {

        currPage2 = 1 ;
        InterfaceUtils.select(cpCb2, currPage2 - 1);
    }

    @FXML
    private void onPrePage2() {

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

    /**
     * A new search always starts on page 1.
     */
    @FXML
    public synchronized void onSearchPatchBtn() {

        currPage3 = 1 ;
        onSearchPatch();
    }

    /**
     * Search tab flow. getSchCondition serves only as a change key; the request itself is the map
     * from getSchQryParams plus the service number as identifyNO. A changed key locks further
     * searches, fetches the total with pageSize 1, computes tpNum3 on the FX thread, returns to
     * page 1 and calls back here. A matching key fetches page currPage3 of ten rows, or warns
     * without any request when the total was 0.
     */
    private synchronized void onSearchPatch() {

        if(searchlock3) {
            return ;
        }

        ObservableList<SearchPatchTableVO> psItemsEmpty = FXCollections.observableArrayList();
        psItemsEmpty.add(new SearchPatchTableVO()) ;
        searchPatchTv.setItems(psItemsEmpty);

        cpLb3.setText(currPage3 + "");

        // Page buttons follow the page number directly: first and previous off on page 1, next and
        // last off on page tpNum3, all four off when there is a single page.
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
        params.put("identifyNO", pivo.getServicenum());

        DSPService service = new DSPService() ;

        if (StringUtils.equals(lastQryStr3, qryStr)) {
            if (psSize < 1) {
                ObservableList<SearchPatchTableVO> psItems = FXCollections.observableArrayList();
                psItems.add(new SearchPatchTableVO()) ;
                searchPatchTv.setItems(psItems);

                // The warning tells an empty-keyword search (nothing matched the filters) from a
                // keyword search, which on this tab can only find common-version patches.
                String search = StringUtils.trim(search3Tf.getText()) ;
                if(StringUtils.isEmpty(search)) {
                    AlertUtils.displayWarning("云端未搜索到相关通版补丁！");
                } else {
                    AlertUtils.displayWarning("未搜索到相关补丁，本页签只能搜索通版补丁，通过问题获取的补丁，请到【补丁安装】页签下查找下载！");
                }

                return ;
            }
            params.put("pageIndex", currPage3 + "");
            params.put("pageSize", eachPageNum3 + "");
            new Thread(() -> {

                WaitingStage ws = InterfaceUtils.showNewWaiting("云端数据获取中……");
                //判断是否网络中断
                ReturnMsgVO rmv = service.isPatchConnected();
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
            searchlock3 = true ;
            lastQryStr3 = qryStr ;

            // The count request asks for one row per page, since only the total is used.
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

                            // Example: 25 patches at 10 per page give 2 with remainder 5, so 3
                            // pages; 0 patches still give 1.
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

                            currPage3 = 1 ;
                            // The lock is released before the call back, so the page fetch is not
                            // refused.
                            searchlock3 = false ;
                            onSearchPatch();
                        });
                    }
                }
                // Also reached right after the FX-thread block is scheduled and on every failure
                // path, so a failed count never leaves searches locked.
                searchlock3 = false ;
            }).start();
        }
    }

    /**
     * Search pager: the handlers change currPage3 and search directly, clamped at 1 and tpNum3;
     * the key is unchanged, so only the page is fetched.
     */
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

    /**
     * A single click restarts the search from page 1 when searchflag allows it; focus first moves
     * to the tab pane.
     */
    @FXML
    private void onClicked(MouseEvent event){
        if(event.getClickCount() == 1) {
            if(searchflag) {
                InterfaceUtils.setFocused(tabroot);
                onSearchPatchBtn();
            }
        }
    }

    /**
     * Binds the install list columns to InstallPatchTableVO properties and their display cells.
     * The controller is captured as pmctr so the operation cell can pass it to the install, ignore
     * and manual-install actions.
     */
    private void setInstallPatchTable() {

        PatchManageController pmctr = this ;

        icon1Tc.setCellFactory(col -> installRowNumberCell(col));
        id1Tc.setCellValueFactory(new PropertyValueFactory<>(InstallPatchTableVO.ID));
        name1Tc.setCellValueFactory(new PropertyValueFactory<>(InstallPatchTableVO.NAME)) ;
        name1Tc.setCellFactory(col -> installTooltipCellA(col));
        code1Tc.setCellValueFactory(new PropertyValueFactory<>(InstallPatchTableVO.CODE));
        code1Tc.setCellFactory(col -> installTooltipCellB(col));
        deploy1Tc.setCellValueFactory(new PropertyValueFactory<>(InstallPatchTableVO.DEPLOY));
        deploy1Tc.setCellFactory(col -> installFlagCellA(col));
        issp1Tc.setCellValueFactory(new PropertyValueFactory<>(InstallPatchTableVO.ISSP));
        issp1Tc.setCellFactory(col -> installFlagCellB(col));
        ismp1Tc.setCellValueFactory(new PropertyValueFactory<>(InstallPatchTableVO.ISMP));
        ismp1Tc.setCellFactory(col -> installFlagCellC(col));
        billno1Tc.setCellValueFactory(new PropertyValueFactory<>(InstallPatchTableVO.BILLNO));
        billno1Tc.setCellFactory(col -> installTooltipCellC(col));
        source1Tc.setCellValueFactory(new PropertyValueFactory<>(InstallPatchTableVO.SOURCE));
        source1Tc.setCellFactory(col -> installTypeCell(col));

        operate1Tc.setCellFactory(col -> installOperationCell(pmctr, col));

        instPatchTv.setRowFactory(tv -> installRowFactory(tv));
    }

    private void setInstallPatchPage() {

        // Page fetch trigger. A null value occurs while the items are being replaced and is
        // ignored. A real page sets the pager buttons, stores currPage1 and calls onInstallSearch,
        // which finds its key unchanged and fetches that page.
        cpCb1.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                if(newValue != null) {
                    int currPage = cpCb1.getValue();
                    if(currPage == 1) {
                        InterfaceUtils.disableItems(new Node[] {fpBtn1, ppBtn1}, true) ;
                    } else {
                        InterfaceUtils.disableItems(new Node[] {fpBtn1, ppBtn1}, false) ;
                    }

                    if(currPage == tpNum1) {
                        InterfaceUtils.disableItems(new Node[] {npBtn1, lpBtn1}, true) ;
                    } else {
                        InterfaceUtils.disableItems(new Node[] {npBtn1, lpBtn1}, false) ;
                    }

                    currPage1 = currPage ;
                    onInstallSearch();
                }
            }
        });

        // Initially a single page, since tpNum1 starts at 1.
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

        // Ten rows is selected before the listener below is added, so this first selection does
        // not recount.
        InterfaceUtils.select(epCb1, 0);

        // Page-size change: recomputes pages from the last total and returns to page 1. For
        // example, 45 patches at 20 rows give 2 with remainder 5, so 3 pages; selecting page 1
        // fires the page listener, which fetches.
        epCb1.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                if(newValue != null) {

                    int eachPageNum = epCb1.getValue() ;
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

                    InterfaceUtils.select(cpCb1, 0);
                }
            }
        });
    }
	
	/**
	 * Server selection on the record tab. A server without IP or port only shows an error and
	 * disables the actions. Otherwise a worker sets needSync from the classification and tests the
	 * agent. Both outcomes re-enable the actions, with sync only for production servers, and a
	 * successful test resets the filters and queries.
	 */
	private void setPatchRecordListView(){
		
		server2Cb.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ServerVO>() {
			
			@Override
			public void changed(ObservableValue<? extends ServerVO> observable, ServerVO oldValue, ServerVO newValue) {
				
				final Node[] nodeArr = {query2Btn, reset2Btn, sync2Btn, export2Btn};
				if(newValue != null) {
					
					ObservableList<String> moduleList = FXCollections.observableArrayList();
					moduleList.add("全部");
					ServerVO currEcVO = server2Cb.getSelectionModel().getSelectedItem();
					
					/**刷新补丁记录*/
					PatchRecordTableVO vo = new PatchRecordTableVO();
					ObservableList<PatchRecordTableVO> objList = FXCollections.observableArrayList();
					objList.add(vo);
					patchRecordTv.setItems(objList);
					
					if(currEcVO != null) {
						
						String qryStr = currEcVO.getServerid().toString();
						String envIp = currEcVO.getServerip();
						String envPort = currEcVO.getAgentport();
						String nchome = currEcVO.getNchome();
						
						if (StringUtils.isEmpty(envIp) || StringUtils.isEmpty(envPort)) {
							Platform.runLater(()->{
								AlertUtils.displayError("应用服务器【"+currEcVO.toString()+ "】未配置有效的IP或端口信息，请配置后使用！");
								InterfaceUtils.disableItems(nodeArr, true);
							});
							
							lastQryStr2 = qryStr;
						} else {
							
							new Thread(()->{
								
								if (StringUtils.equals(ServerClassify.PRODUCTSERVER.getDesc(), currEcVO.getServerclassify())) {
									
									needSync = true;
								} else {
									
									needSync = false;
								}

								/**连通性测试*/
								AgentService service = new AgentService(envIp, envPort);
								ReturnMsgVO rmv = service.isConnected(nchome);
								if(rmv.getStatus() == 1) {
									
									lastQryStr2 = qryStr;
									Platform.runLater(()->{
									
										AlertUtils.displayError(rmv.getMessage());
										InterfaceUtils.disableItems(nodeArr, false);
										// The sync button stays disabled unless needSync is true.
										InterfaceUtils.disableItems(new Node[]{sync2Btn}, needSync ? false : true);
										
									});
									return;
								} else {
									
									Platform.runLater(()->{
										
										InterfaceUtils.disableItems(nodeArr, false);
										InterfaceUtils.disableItems(new Node[]{sync2Btn}, needSync ? false : true);
										
										onReset2();
									});
								}
							}).start();
						}
							
					} else {
						Platform.runLater(()->{
							
							InterfaceUtils.disableItems(nodeArr, true);
						});
					}
				} else {
					
					Platform.runLater(()->{
						
						InterfaceUtils.disableItems(nodeArr, true);
					});
				}
			}
		});
	}
	
	/**
	 * Fills the record filters: modules for the current product name with "全部" (all) first, the
	 * installed, rolled-back and marked-installed statuses, four patch sources and the two sync
	 * states. A failed module read is reported and leaves only "全部". The status, source and sync
	 * combos are selected later by onChangeRecordTab and onReset2.
	 */
	private void setPatchRecordCb(){
		
		ProductInfoVO product = CloudInspect.cloudInspectController.getCurrProductInfo();
		String vname = product.getProductname();
		List<ModuleVO> modules = new ArrayList<ModuleVO>();
		DMService service = new DMService();
		ReturnMsgVO rmv = service.getModules(vname, null, true);
		if(rmv.getStatus() == 1) {
			
			AlertUtils.displayError(rmv.getMessage());
		} else {
			modules = (List<ModuleVO>)rmv.getObject();
		}
		ObservableList<ModuleVO> moduleList = FXCollections.observableArrayList();
		ModuleVO module = new ModuleVO();
		module.setName("全部");
		moduleList.add(module);
		if(modules.size() > 0) {
			moduleList.addAll(modules);
		}
		InterfaceUtils.setItems(module2Cb, moduleList);
		InterfaceUtils.select(module2Cb, 0);
		
		ObservableList<String> statusList = FXCollections.observableArrayList();
		statusList.add("全部");
		statusList.add(PatchStatus.INSTALLED.getName());
		statusList.add(PatchStatus.ROLLBACK.getName());
		statusList.add(PatchStatus.MARKINSTALL.getName());
		InterfaceUtils.setItems(status2Cb, statusList);
		
		ObservableList<String> sourceList = FXCollections.observableArrayList();
		sourceList.add("全部");
		sourceList.add("ISM问题补丁");
		sourceList.add("平台推送补丁");
		sourceList.add("平台下载通版补丁");
		sourceList.add("第三方补丁");
		InterfaceUtils.setItems(source2Cb, sourceList);
		
		ObservableList<String> syncList = FXCollections.observableArrayList();
		syncList.add("全部");
		syncList.add(SyncStatus.YES.getDesc());
		syncList.add(SyncStatus.NO.getDesc());
		InterfaceUtils.setItems(sync2Cb, syncList);
		
		fromdateDp.setValue(null);
		todateDp.setValue(null);
		search2Tf.setText(null);
	}
	
	/**
	 * Binds the record columns; type, date and sync are shown as plain text.
	 */
	private void setPatchRecordTable(){
		
		icon2Tc.setCellFactory(col -> recordRowNumberCell(col));
		operate2Tc.setCellFactory(col -> recordOperationCell(col));
		
		id2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.ID));
		name2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.NAME));
		name2Tc.setCellFactory(col -> recordTooltipCellA(col));
		
		code2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.CODE));
		code2Tc.setCellFactory(col -> recordTooltipCellB(col));
		
		status2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.STATUS));
		status2Tc.setCellFactory(col -> statusCell(col));
		
		deploy2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.DEPLOY));
		deploy2Tc.setCellFactory(col -> createRecordYesNoCell(col));
		
		type2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.TYPE));
		issp2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.ISSP));
		issp2Tc.setCellFactory(col -> createRecordYesNoCell2(col));
		
		ismp2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.ISMP));
		ismp2Tc.setCellFactory(col -> createRecordYesNoCell3(col));
		
		source2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.SOURCE));
		source2Tc.setCellFactory(col -> createRecordSourceCell(col));
		
		date2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.DATE));
		sync2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.SYNC));
		
		// Losing focus clears the selection, which the row listener turns back into the status
		// colour; regaining focus reselects the last selected row.
		patchRecordTv.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				
				if(!patchRecordTv.isFocused()) {
					patchRecordTv.getSelectionModel().clearSelection();
				} else {
					patchRecordTv.getSelectionModel().select(lastSelected);
					lastSelected = patchRecordTv.getSelectionModel().getSelectedIndex();
				}
			}
			
		});
		
		patchRecordTv.setRowFactory(tv -> createRecordRow(tv));
	}
	
	/**
	 * Record pager wiring, mirroring setInstallPatchPage. The page listener stores currPage2 and
	 * calls onSearchRecord; the page-size listener recomputes tpNum2 from prSize and returns to
	 * page 1. As there, ten rows is chosen before the page-size listener is added.
	 */
	private void setPatchRecordPage(){
		
		cpCb2.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Integer>() {

			@Override
			public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
				
				if(newValue != null) {
					
					int currPage = cpCb2.getValue();
					if(currPage == 1){
						InterfaceUtils.disableItems(new Node[]{fpBtn2, ppBtn2}, true);
					} else {
						InterfaceUtils.disableItems(new Node[]{fpBtn2, ppBtn2}, false);
					}
					
					if(currPage == tpNum2){
						InterfaceUtils.disableItems(new Node[]{npBtn2, lpBtn2}, true);
					} else {
						InterfaceUtils.disableItems(new Node[]{npBtn2, lpBtn2}, false);
					}
					
					currPage2 = currPage;
					onSearchRecord();
				}
			}
			
		});
		
		ObservableList<Integer> cpList = FXCollections.observableArrayList();
		for(int i = 1; i <= tpNum2; i++){
			cpList.add(i);
		}
		InterfaceUtils.setItems(cpCb2, cpList);
		
		ObservableList<Integer> epList = FXCollections.observableArrayList();
		epList.add(10);
		epList.add(20);
		epList.add(30);
		epList.add(40);
		epList.add(50);
		InterfaceUtils.setItems(epCb2, epList);
		InterfaceUtils.select(epCb2, 0);
		epCb2.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Integer>() {

			@Override
			public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
				
				if(newValue != null) {
					
					int eachPageNum = epCb2.getValue();
					int pages = prSize / eachPageNum;
					int leftNum = prSize % eachPageNum;
					if(leftNum > 0){
						pages ++;
					}
					
					if(pages == 0) {
						
						pages = 1;					}
					
					tpNum2 = pages;
					tpLb2.setText("" + tpNum2);
					
					ObservableList<Integer> cpList = FXCollections.observableArrayList();
					for(int i = 1; i <= tpNum2; i++){
						cpList.add(i);
					}
					InterfaceUtils.setItems(cpCb2,cpList);
					InterfaceUtils.select(cpCb2, 0);
				}
			
			}});
	}

    /**
     * Uninstalls one installed record after local and server-side checks. The cached record must
     * not be history, must have status 1 and must not come from the HANDWORK or CQ_IMPORT sources.
     * The worker then re-reads the record from the agent, collects the server set, asks the agent
     * for related patches, confirms with the user and uninstalls them together.
     */
    private void uninstallPatch(String patchpk) {
        ServerVO currEcVO = server2Cb.getSelectionModel().getSelectedItem();
        PatchInstallController.serverVO = currEcVO;
        String serviceNum = currEcVO.getServicenum();
        String cachename = serviceNum + "-" + currEcVO.getServercode() + "-PR";
        Cache<String, PatchRecordVO> cache = (Cache<String, PatchRecordVO>) CacheUtils.getCache(cachename, String.class, PatchRecordVO.class);
        PatchRecordVO recordVO = cache.get(patchpk);
        if (recordVO.getIsHistory() == 1) {
            AlertUtils.displayWarning("您选择卸载的补丁是历史数据，不能卸载！");
            return;
        }
        if (recordVO.getPatchstatus() != 1) {
            AlertUtils.displayWarning("当前选择的补丁不是已安装状态，不能卸载！");
            return;
        }
        if (recordVO.getPatchstatus() == 2) {
            AlertUtils.displayWarning("当前选择的补丁是已卸载状态，不能卸载！");
            return;
        }
        if (StringUtils.equals(PatchStyle.HANDWORK, recordVO.getPatchSource())) {
            AlertUtils.displayWarning("当前选择的补丁来源是手工导入，不能卸载！");
            return;
        }
        if (StringUtils.equals(PatchStyle.CQ_IMPORT, recordVO.getPatchSource())) {
            AlertUtils.displayWarning("当前选择的补丁来源是CQ导入，不能卸载！");
            return;
        }

        String patchVersion = recordVO.getPatchVersion();
        ProductInfoVO pivo = CloudInspect.cloudInspectController.getCurrProductInfo();
        // Product names are compared with spaces removed; for one specific product and patch
        // version pair the user must confirm before going on.
        String prodVersion = StringUtils.replace(pivo.getProductname(), " ", "");
        if (StringUtils.equals("YonBIP高级版2305(2207SP)", prodVersion) && StringUtils.equals("YonBIP高级版2207", patchVersion)) {
            boolean flag = AlertUtils.displayConfirmation("当前服务识别码版本为【YonBIP高级版2305(2207SP)】，要卸载的补丁版本为【YonBIP高级版2207】，" +
                    "需要找研发老师确认下该补丁中的文件是否有被2305补丁盘覆盖。\n如果有，不建议进行补丁卸载操作，卸载后可能会影响产品使用。" +
                    "\n如果没有，点击'确定'执行补丁卸载。");
            if (!flag) {
                return;
            }
        }
        String ip = currEcVO.getServerip();
        String port = currEcVO.getAgentport();
        String nchome = currEcVO.getNchome();
        new Thread(() -> {
            String agentPubKey = ServerCheckUtils.checkEnv(null, currEcVO);
            if (StringUtils.isEmpty(agentPubKey)) {
                return;
            }
            AgentService service = new AgentService(ip, port);
            // 先请求服务端查询当前补丁的真实状态
            ReturnMsgVO rmv = service.getPatchRecordByPK(agentPubKey, nchome, serviceNum, patchpk);
            if (rmv.getStatus() == 1) {
                AlertUtils.displayErrorBack(rmv.getMessage());
                return;
            }
            PatchRecordVO prvo = (PatchRecordVO) rmv.getObject();
            if (null == prvo) {
                AlertUtils.displayErrorBack("服务端未获取到补丁信息，无法卸载！");
                return;
            }
            // The server's status takes precedence over the cached one, since another client may
            // have uninstalled the patch; the cache entry is dropped and the screen reloaded.
            if (prvo.getPatchstatus() != 1) {
                cache.remove(patchpk);
                Platform.runLater(() -> {
                    AlertUtils.displayError("服务端补丁记录状态不是已安装，补丁可能已经被其它客户端卸载！");
                    getDatas();
                    onSearchRecordBtn();
                });
                return;
            }

            String serverip = currEcVO.getServerip();
            String isIPMap = currEcVO.getIsipmap();
            String lanip = currEcVO.getLanip();
            // A cluster uninstalls on the main server plus every non-main server whose
            // MAINSERVERID is this server's id; otherwise only on the main server.
            rmv = service.checkIsCLuster(agentPubKey, nchome, serverip, isIPMap, lanip);
            if (rmv.getStatus() == 0) {
                boolean isCluster = (Boolean) rmv.getObject();
                // 是否集群，查询所有于此IP匹配的应用服务器，以便查询补丁关联、和执行卸载
                Long serverid = currEcVO.getServerid();
                ServerService serverService = new ServerService();
                String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "'";
                if (isCluster) {
                    where += " and ( (" + ServerVO.SERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='Y') or ("
                            + ServerVO.MAINSERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='N'))";
                } else {
                    where += " and " + ServerVO.SERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='Y'";
                }
                rmv = serverService.getServerListByCondition(where);
                if (rmv.getStatus() == 0) {
                    List<ServerVO> serverList = (List<ServerVO>) rmv.getObject();
                    if (serverList != null && serverList.size() > 0) {
                        // 查询关联补丁
                        WaitingStage ws = InterfaceUtils.showNewWaiting("获取关联补丁中……");
                        rmv = service.getReferencePatchs(currEcVO, serverList, agentPubKey, nchome, recordVO, isCluster, cache);
                        InterfaceUtils.closeWaiting(ws);
                        if (rmv.getStatus() == 1) {
                            AlertUtils.displayErrorBack(rmv.getMessage());
                        } else {
                            // Layout of the getReferencePatchs result: the patches to uninstall, a
                            // flag for showing the override message, that message, and the other
                            // patches passed on to uninstallPatchs.
                            Object[] objs = (Object[]) rmv.getObject();
                            List<PatchRecordVO> patchs = (List<PatchRecordVO>) objs[0];
                            boolean showoveride = (boolean) objs[1];
                            StringBuffer message = (StringBuffer) objs[2];
                            List<PatchRecordVO> otherPatchs = (List<PatchRecordVO>) objs[3];
                            String tipmsg = "您当前选择了卸载补丁【" + recordVO.getPatchname() + "】\n是否继续执行？";
                            if (showoveride) {
                                tipmsg = message.toString() + "是否继续执行？";
                            }
                            boolean flag = AlertUtils.displayConfirmationBack(tipmsg);
                            if (flag) {
                                ws = InterfaceUtils.showNewWaiting("补丁卸载中……");
                                rmv = service.uninstallPatchs(currEcVO, serverList, agentPubKey, nchome, isCluster, patchs, otherPatchs, cache, needSync);
                                if (rmv.getStatus() == 1) {
                                    InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                                } else {
                                    InterfaceUtils.closeWaiting(ws);
                                    Platform.runLater(() -> {
                                        // On success the home counts and the records are reloaded
                                        // on the FX thread.
                                        AlertUtils.displayInformation("补丁【" + recordVO.getPatchname() + "】卸载成功！");
                                        getDatas();
                                        // 调用刷新页面
                                        onSearchRecordBtn();
                                    });
                                }
                            }
                        }
                    } else {
                        AlertUtils.displayErrorBack("未获取到应用服务器信息！");
                    }
                } else {
                    AlertUtils.displayErrorBack(rmv.getMessage());
                }
            } else {
                AlertUtils.displayErrorBack(rmv.getMessage());
            }

        }).start();
    }

    /**
     * Saves a record's installed package into a chosen folder. The suffix comes from dummy1 if
     * set, else "zip" for common-install sources, else the extension of the patch name, then of
     * the stored path, else "patch". Zip and jar packages are requested with needDecrypt true.
     * Example: name fix1.patch with suffix zip gives fix1.zip.
     */
    private void exportPatch(String patchpk) {
        ServerVO currEcVO = server2Cb.getSelectionModel().getSelectedItem();
        String cachename = currEcVO.getServicenum() + "-" + currEcVO.getServercode() + "-PR";
        Cache<String, PatchRecordVO> cache = (Cache<String, PatchRecordVO>) CacheUtils.getCache(cachename, String.class, PatchRecordVO.class);
        PatchRecordVO recordVO = cache.get(patchpk);
        String ip = currEcVO.getServerip();
        String port = currEcVO.getAgentport();
        String filename = null;
        String patchname = recordVO.getPatchname();
        String patchpath = recordVO.getPatchPath();
        String patchnamesuffix = recordVO.getDummy1();
        if (patchnamesuffix == null) {
            String patchsource = recordVO.getPatchSource();
            if (PatchStyle.COMMONISNTALL.equals(patchsource)) {
                patchnamesuffix = "zip";
            } else if (patchname.endsWith(".patch") || patchname.endsWith(".zip")) {
                patchnamesuffix = patchname.substring(patchname.lastIndexOf(".") + 1, patchname.length());
            } else if (patchpath.endsWith(".patch") || patchpath.endsWith(".zip")) {
                patchnamesuffix = patchpath.substring(patchpath.lastIndexOf(".") + 1, patchpath.length());
            } else {
                patchnamesuffix = "patch";
            }
        }
        boolean needDecrypt;
        if ((null != patchnamesuffix && patchnamesuffix.equalsIgnoreCase("zip")) || patchnamesuffix.equalsIgnoreCase("jar")) {
            needDecrypt = true;
        } else {
            needDecrypt = false;
        }
        // The file name drops a trailing .zip or .patch, falls back to the full name if that
        // leaves nothing, then takes the suffix as its extension.
        if (StringUtils.endsWith(patchname, ".zip")) {
            filename = patchname.substring(0, patchname.lastIndexOf(".zip"));
        }
        if (StringUtils.endsWith(patchname, ".patch")) {
            filename = patchname.substring(0, patchname.lastIndexOf(".patch"));
        }
        if (StringUtils.isEmpty(filename)) {
            filename = patchname;
        }

        if (patchnamesuffix.equalsIgnoreCase("zip")) {
            filename += ".zip";
        } else if (patchnamesuffix.equalsIgnoreCase("jar")) {
            filename += ".jar";
        } else {
            filename += ".patch";
        }

        String chooserTitle = "请选择保存目录";
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle(chooserTitle);

        File file = dirChooser.showDialog(InterfaceUtils.getWindow());
        if (file != null) {
            String strFullName = file.getAbsolutePath();
            // A folder path without a trailing separator gets one before the file name is
            // appended.
            if (!strFullName.endsWith(System.getProperty("file.separator"))) {
                strFullName += System.getProperty("file.separator");
            }
            strFullName += filename;
            String filePath = strFullName;
            new Thread(() -> {
                File dFile = new File(filePath);
                // Overwriting an existing file needs confirmation, asked from the worker thread.
                if (dFile.exists()) {
                    if (!AlertUtils.displayConfirmationBack("将要生成的文件（" + dFile.getName() + "）已经存在，是否覆盖？")) {
                        return;
                    }
                }
                WaitingStage ws = InterfaceUtils.showNewWaiting("补丁文件导出中……");
                String agentPubKey = ServerCheckUtils.checkEnv(ws, currEcVO);
                if (StringUtils.isEmpty(agentPubKey)) {
                    return;
                }
                AgentService service = new AgentService(ip, port);
                ReturnMsgVO rmv = service.exportPatch(agentPubKey, currEcVO.getNchome(), recordVO.getPatchpk(), false, needDecrypt, filePath);
                String msg = "导出补丁文件异常：" + rmv.getMessage();
                if (rmv.getStatus() == 1) {
                    InterfaceUtils.closeWaitingErr(ws, msg);
                } else {
                    InterfaceUtils.closeWaiting(ws, "补丁文件已导出，文件路径：" + filePath);
                }
            }).start();

        }
    }

    /**
     * Fills the search filters: domains of the current product, install states all, uninstalled
     * and installed, and both checkboxes cleared. A failed domain read is reported and returns
     * before the listeners and searchflag are set. The combo listeners are added only once, and
     * searchflag is raised at the end so later combo changes start searches.
     */
    private void setSearchPatchCb() {
        ProductInfoVO product = CloudInspect.cloudInspectController.getCurrProductInfo();
        String vname = product.getProductname();

        DMService service = new DMService();
        // 查询领域
        ReturnMsgVO rmv = service.getDomains(vname, true);
        if (rmv.getStatus() == 1) {
            AlertUtils.displayError(rmv.getMessage());
            return;
        }
        List<DomainVO> realms = (List<DomainVO>) rmv.getObject();
        ObservableList<DomainVO> realmList = FXCollections.observableArrayList();
        // The all entry is a fresh DomainVO with only its name set; its getPk is what the realm
        // listener passes when all domains are chosen.
        DomainVO domain = new DomainVO();
        domain.setName("全部");
        realmList.add(domain);
        if (realms.size() > 0) {
            realmList.addAll(realms);
        }
        InterfaceUtils.setItems(realm3Cb, realmList);
        InterfaceUtils.select(realm3Cb, 0);

        if (!searchCbListened) {
        realm3Cb.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<DomainVO>() {
            @Override
            public void changed(ObservableValue<? extends DomainVO> observable, DomainVO oldValue, DomainVO newValue) {
                if (newValue == null) {
                    return;
                }
                DomainVO realm = realm3Cb.getValue();
                String pk = realm.getPk();
                ReturnMsgVO rmv = service.getModules(vname, pk, true);
                if (rmv.getStatus() == 1) {
                    AlertUtils.displayError(rmv.getMessage());
                    return;
                }
                List<ModuleVO> modules = (List<ModuleVO>) rmv.getObject();
                ObservableList<ModuleVO> moduleList = FXCollections.observableArrayList();
                ModuleVO module = new ModuleVO();
                module.setName("全部");
                moduleList.add(module);
                if (modules.size() > 0) {
                    moduleList.addAll(modules);
                }
                InterfaceUtils.setItems(module3Cb, moduleList);
                InterfaceUtils.select(module3Cb, 0);
            }
        });

        module3Cb.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ModuleVO>() {
            @Override
            public void changed(ObservableValue<? extends ModuleVO> observable, ModuleVO oldValue, ModuleVO newValue) {
                // A module change searches only when searchflag is set, so refilling the list
                // while the tab resets starts no search.
                if (newValue != null && searchflag) {
                    onSearchPatchBtn();
                }
            }
        });
        }

        ObservableList<String> insList = FXCollections.observableArrayList();
        insList.add("全部");
        insList.add(PatchStatus.UNINSTALL.getName());
        insList.add(PatchStatus.INSTALLED.getName());
        InterfaceUtils.setItems(instState3Cb, insList);
        InterfaceUtils.select(instState3Cb, 0);

        //单个，集群补丁
        spJCB.setSelected(false);
        mpJCB.setSelected(false);

        if (!searchCbListened) {
        instState3Cb.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue != null && searchflag) {
                    onSearchPatchBtn();
                }
            }
        });
        }
        searchCbListened = true;
        searchflag = true;
    }

    /**
     * @Description: setSearchPatchTable(搜索补丁表列设置)
     */
    private void setSearchPatchTable() {
        // Binds the search columns; the operation cell gets the controller for the install action,
        // and rows open the patch detail on double-click.
        PatchManageController pmctr = this;
        this.icon3Tc.setCellFactory(col -> createSearchRowIndexCell(col));
        this.operate3Tc.setCellFactory(col -> createSearchOperationCell(pmctr, col));
        this.id3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.ID));
        this.name3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.NAME));
        this.name3Tc.setCellFactory(col -> createSearchTextCell(col));
        this.code3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.CODE));
        this.code3Tc.setCellFactory(col -> createSearchTextCell2(col));
        this.issuedes3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.ISSUEDES));
        this.issuedes3Tc.setCellFactory(col -> createSearchTextCell3(col));
        this.issueinf3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.ISSUEINF));
        this.issueinf3Tc.setCellFactory(col -> createSearchTooltipCell(col));
        this.version3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.VERSION));
        this.realm3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.REALM));
        this.module3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.MODULE));
        this.level3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.LEVEL));
        this.level3Tc.setCellFactory(col -> createSearchPriorityCell(col));
        this.status3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.STATUS));
        this.status3Tc.setCellFactory(col -> createSearchStatusCell(col));
        this.type3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.TYPE));
        this.deploy3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.DEPLOY));
        this.deploy3Tc.setCellFactory(col -> createSearchYesNoCell(col));
        this.issp3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.ISSP));
        this.issp3Tc.setCellFactory(col -> createSearchYesNoCell2(col));
        this.sptype3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.SPTYPE));
        this.ismp3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.ISMP));
        this.ismp3Tc.setCellFactory(col -> createSearchYesNoCell3(col));
        this.date3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.DATE));
        this.author3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.AUTHOR));
        this.dept3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.DEPT));
        this.usenote3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.USENOTE));
        this.usenote3Tc.setCellFactory(col -> createSearchTooltipCell2(col));
        this.download3Tc.setCellValueFactory(new PropertyValueFactory<>(SearchPatchTableVO.DOWNLOAD));
        this.searchPatchTv.setRowFactory(tv -> createSearchPatchRow(tv));
    }

    /**
     * Builds the WHERE fragment the agent appends to its record query, each part starting with "
     * and ". The service number is always included. Installed, rolled back and marked installed
     * map to 1, 2 and 6, with all meaning in (1,2,6); sync yes maps to 1, no to 0 and all to in
     * (0,1).
     */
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
            // The default 1 stands for installed, the one status not tested below.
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
        // The four named sources map to installgenerate values: issue patches to dev or support,
        // platform push to syspush, platform common download to downloadCommon and third-party to
        // client.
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
            // Dates become whole-day bounds, from 00:00:00 of the start day to 23:59:59 of the end
            // day, in yyyy-MM-dd HH:mm:ss form.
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
        // Produces only the change key that onSearchPatch compares with lastQryStr3; it is never
        // sent. Any change of domain, module, state, checkbox or keyword gives a different string,
        // e.g. choosing domain A adds " and realm='A'", which forces a recount.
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
        // Builds the cloud search parameters. A chosen module sends pkModule, and the domain is
        // then not sent; pkDomain is sent only with all modules and a chosen domain. Install state
        // sends the PatchStatus code, the checkboxes send "1", and a non-empty keyword is sent as
        // keywords.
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
        // Clears the kept production dataset and redraws the tab from the cache, so an export
        // always uses the result currently shown.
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
        // Same as onChangeEnvTab, for the test check.
        if (testCheckTab.isSelected()) {
            setDatasetTest(null);
            onShowTestResults();
        }
    }

    /**
     * @Description: 生产环境展示
     */
    private void onShowEnvResults() {
        // Draws the production tab from the cache "<servicenum>-Prod-CHECK" in three states. No
        // marker shows the intro panel and default icon; an empty conflict list shows the pass
        // view. Otherwise the counts turn red and the conflict table is filled and kept for
        // export. A module mismatch only shows its message, while a code mismatch also installs
        // the Ctrl+D export on the table.
        ProductInfoVO currPiVO = CloudInspect.cloudInspectController.getCurrProductInfo();
        String cachename = currPiVO.getServicenum() + "-Prod-" + "CHECK";
        Cache<String, String> cache = (Cache<String, String>) CacheUtils.getMemCache(cachename, String.class, String.class);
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
            // The list is stored as a JSON string; it is parsed into generic JSON objects and each
            // is re-read as a DetectResultVO.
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
                if(json.getBooleanValue("modulesNumCheck")){
                    resultStr = "生产环境各个服务器节点模块不一致，请调整模块一致后再次体检！";
                }else{
                    resultStr = "生产环境各个服务器节点代码不一致！注：选中表格后（Ctrl+D）导出数据";
                    this.data1Tv.setOnKeyPressed(event -> handleExportShortcut(event));
                }
                c = Color.web("#fb3d3d");
                resultImgPath = "img/icon_pm_middle.png";
                // Counts come from the stored CompareResult JSON: files missing on this side,
                // files missing on the other side, and differing files.
                lostNum1 = "" + json.getIntValue("selfLost");
                lostNum2 = "" + json.getIntValue("otherLost");
                errorNum = "" + json.getIntValue("notConsistent");

                ObservableList<EnvCheckResultsTableVO> objList = FXCollections.observableArrayList();
                if(conflicts.size() > 0){
                    int i = 0;
                    for(DetectResultVO detectResultVO : conflicts){
                        i++;
                        EnvCheckResultsTableVO vo = new EnvCheckResultsTableVO();
                        // Row numbers shown are 1-based positions in the stored list.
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

    /**
     * Mirror of onShowEnvResults for the test check, using the cache "<servicenum>-Test-CHECK",
     * the test keys and datasetTest, with onExportKeyPressed as the Ctrl+D handler.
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
        if (StringUtils.isEmpty(hasChcked)) {
            this.hasTestChecked = false;
            imgPath = "img/icon_check_default.png";
            InterfaceUtils.showOrHide(new Node[]{t2Hb, t2Lb, result2Vb}, true);
            InterfaceUtils.showOrHide(new Node[]{result2Hb1, result2Hb2, data2Tv}, false);
        } else {
            this.hasTestChecked = true;
            btnText = "重新检测";
            String conflictsStr = (String)cache.get(this.testCheckedDataKey);
            List<JSONObject> jsonList = (List)JSONObject.parseObject(conflictsStr, List.class);
            List<DetectResultVO> conflicts = new ArrayList();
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
                if (json.getBooleanValue("modulesNumCheck")) {
                    resultStr = "测试环境与生产环境模块不一致，请调整模块一致后再次体检！";
                } else {
                    resultStr = "测试环境与生产环境代码不一致！注：选中表格后（Ctrl+D）导出数据";
                    this.data2Tv.setOnKeyPressed((e) -> {
                        this.onExportKeyPressed(e);
                    });
                }

                c = Color.web("#fb3d3d");
                resultImgPath = "img/icon_pm_middle.png";
                lostNum1 = "" + json.getIntValue("selfLost");
                lostNum2 = "" + json.getIntValue("otherLost");
                errorNum = "" + json.getIntValue("notConsistent");
                ObservableList<EnvCheckResultsTableVO> objList = FXCollections.observableArrayList();
                if (conflicts.size() > 0) {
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

    /**
     * Conflict lists behind the two result tables, read by the Ctrl+D exports; null when the shown
     * result has no conflicts.
     */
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
     * Writes one sheet of check results. Production and test sheets differ only in the name prefix
     * and the two IP titles. The sheet is frozen below the header and placed at position index,
     * and row numbers come from each result's own row number, not its position in this batch.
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
        sheet.createFreezePane(0, 1, 0, 1);
        wb.setSheetOrder(sheetName, index);
        Object[][] value = new Object[list.size() + 1][12];

        int i;
        for(i = 0; i < titleRow.length; ++i) {
            value[0][i] = titleRow[i];
        }

        for(i = 0; i < list.size(); ++i) {
            DetectResultVO vo = (DetectResultVO)list.get(i);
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

    /**
     * Checks code consistency across production cluster nodes. The main production server is
     * looked up on the FX thread. A worker then verifies its agent, confirms the server is a
     * horizontal cluster, loads and verifies each non-main node, and runs checkAllStart on all of
     * them. Module consistency is checked first, and only when modules agree are the agent's paths
     * compared file by file. The result is cached and drawn by onShowEnvResults.
     */
    @FXML
    private void onCheckProdEnv() {
        Node[] nodeArr = new Node[]{this.checkProdEnvBtn};
        InterfaceUtils.disableItems(nodeArr, true);
        ServerService serverService = new ServerService();
        String where0 = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and " + ServerVO.SERVERCLASSIFY + "='" + ServerClassify.PRODUCTSERVER.getDesc() + "' and " + ServerVO.ISMAINSERVER + "='Y'";
        ReturnMsgVO rmv0 = serverService.getServerListByCondition(where0);
        if (rmv0.getStatus() == 1) {
            AlertUtils.displayError(rmv0.getMessage());
            InterfaceUtils.disableItems(nodeArr, false);
        } else {
            List<ServerVO> servers = (List)rmv0.getObject();
            if (CollectionUtils.isEmpty(servers)) {
                AlertUtils.displayError("未获取到正式服务器主节点信息，请先到【基本设置-体检服务器设置】下配置正式服务器！");
                InterfaceUtils.disableItems(nodeArr, false);
            } else {
                ServerVO server = (ServerVO)servers.get(0);
                (new Thread(() -> {
                    String agentPubKey = ServerCheckUtils.checkEnv((WaitingStage)null, server);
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
                            // A non-cluster server has no other node to compare with, so the user
                            // is told and the button is re-enabled.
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

                                        while(serverIt.hasNext()) {
                                            ServerVO vo = (ServerVO)serverIt.next();
                                            // Every non-main node must pass the agent check; the
                                            // first failure re-enables the button and ends the
                                            // check.
                                            String result = ServerCheckUtils.checkEnv((WaitingStage)null, vo);
                                            if (StringUtils.isEmpty(result)) {
                                                Platform.runLater(() -> {
                                                    InterfaceUtils.disableItems(nodeArr, false);
                                                });
                                                return;
                                            }
                                        }

                                        WaitingStage ws = InterfaceUtils.showNewWaiting("生产环境代码一致性检测中……");
                                        List<ServerVO> allServers = new ArrayList();
                                        allServers.add(server);
                                        allServers.addAll(serverList);
                                        // The main server is first in the list given to
                                        // checkAllStart.
                                        rmv = ServerCheckUtils.checkAllStart(server, agentPubKey, (List)allServers);
                                        if (rmv.getStatus() == 1) {
                                            InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                                            Platform.runLater(() -> {
                                                InterfaceUtils.disableItems(nodeArr, false);
                                            });
                                        } else {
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
                                                    // Paths to compare come from the main server's
                                                    // agent.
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
                                                    // Module conflicts end the check without comparing
                                                    // files; the flag on the shared CompareResult makes
                                                    // onShowEnvResults show the module message.
                                                    CompareResult.getInstance().setModulesNumCheck(true);
                                                    flag = true;
                                                }

                                                if (flag) {
                                                    // The marker, the conflicts and the CompareResult
                                                    // summary are cached as JSON strings, so the tab can
                                                    // be redrawn later from the cache alone.
                                                    cache.put(this.hasEnvCheckedKey, "checked");
                                                    if (conflicts != null) {
                                                        cache.put(this.envCheckedDataKey, JSONObject.toJSONString(conflicts));
                                                        cache.put(this.envCheckedResultKey, JSONObject.toJSONString(CompareResult.getInstance()));
                                                    }

                                                    InterfaceUtils.closeWaiting(ws);
                                                    Platform.runLater(() -> {
                                                        InterfaceUtils.disableItems(nodeArr, false);
                                                        // hasEnvChecked still holds the state of the
                                                        // previous redraw, so the alert appears only when an
                                                        // earlier result existed, that is, on a re-check.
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

    /**
     * Opens the modal test-server chooser with this controller set as its pmCtr; checkTestEnv is
     * the public entry that takes the chosen test server.
     */
    @FXML
    private void onCheckTestEnv() {
        Platform.runLater(() -> {
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            TestEnvConfigChooseController.pmCtr = this;
            TestEnvConfigChoose.start(stage);
        });
    }


    /**
     * Compares a test environment with production. The production main server is read on the FX
     * thread. The worker verifies its agent, loads the chosen test main server with its non-main
     * nodes, verifies each agent, runs the module check and, if modules agree, compares files over
     * paths from the production agent. The result is cached and drawn by onShowTestResults. Unlike
     * the production check there is no cluster test and no checkAllStart step.
     */
    public void checkTestEnv(ServerVO testServer) {
        final Node[] nodeArr = {checkTestEnvBtn};
        InterfaceUtils.disableItems(nodeArr, true);
        ServerService serverService = new ServerService();
        String where0 = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and " + ServerVO.SERVERCLASSIFY + "='" + ServerClassify.PRODUCTSERVER.getDesc() + "' and " + ServerVO.ISMAINSERVER + "='Y'";
        ReturnMsgVO rmv0 = serverService.getServerListByCondition(where0);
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
        new Thread(() -> {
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
            String cachename = currPiVO.getServicenum() + "-Test-CHECK";
            Cache<String, String> cache = (Cache<String, String>) CacheUtils.getMemCache(cachename, String.class, String.class);

            Long serverid = testServer.getServerid();
            // Test servers are those classified as test that are either non-main nodes whose
            // MAINSERVERID is the chosen id, or the chosen server itself as main.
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
                for (ServerVO vo : serverList) {
                    String result = ServerCheckUtils.checkEnv(null, vo);
                    if (StringUtils.isEmpty(result)) {
                        Platform.runLater(() -> {
                            InterfaceUtils.disableItems(nodeArr, false);
                        });
                        return;
                    }
                }
            }

            WaitingStage ws = InterfaceUtils.showNewWaiting("测试环境与生产环境代码一致性检测中……");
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
                    rmv = agentService.getCheckPaths(agentPubKeyProd, nchome);
                    if (rmv.getStatus() == 0) {
                        List<String> paths = (List<String>) rmv.getObject();
                        if (paths != null && paths.size() >= 0) {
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
                    CompareResult.getInstance().setModulesNumCheck(true);
                    flag = true;
                }
                if (flag) {
                    cache.put(hasTestCheckedKey, "checked");
                    if (conflicts != null) {
                        cache.put(testCheckedDataKey, JSONObject.toJSONString(conflicts));
                        cache.put(testCheckedResultKey, JSONObject.toJSONString(CompareResult.getInstance()));
                    }
                    InterfaceUtils.closeWaiting(ws);
                    Platform.runLater(() -> {
                        InterfaceUtils.disableItems(nodeArr, false);
                        // Same rule as production: the alert only shows on a re-check.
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
     * Binds the production result columns. Double-clicking a row opens a modal detail, with the
     * row passed in the static EnvCheckResultController.ecrVO; rows with no item ignore clicks.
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

    /**
     * Same wiring for the test result table.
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
        // Only Ctrl+D with a non-empty dataset does anything. Batches are slices of the list:
        // 230000 results give sheets of 100000, 100000 and 30000, with the last end index clamped
        // to the size.
        if (e.getCode() == KeyCode.D && e.isControlDown()) {
            List<DetectResultVO> dataset = getDatasetTest();
            if (dataset != null && dataset.size() > 0) {
                FileChooser fileChooser = new FileChooser();
                FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Excel files (*.xlsx)", "*.xlsx");
                fileChooser.getExtensionFilters().add(extFilter);
                fileChooser.setInitialFileName("ump_detectTest_ts(" + DateUtils.getDateString("yyyyMMddHHmmss", new Date()) + ").xlsx");
                File file = fileChooser.showSaveDialog(InterfaceUtils.getStage());
                if (file != null) {
                    if (file.exists()) {
                        file.delete();
                    }
                    new Thread(() -> {
                        String filePath = file.getAbsolutePath();
                        int size = dataset.size();
                        int left = size % 100000;
                        int pages = size / 100000;
                        if (left > 0) {
                            pages++;
                        }
                        WaitingStage ws = InterfaceUtils.showNewWaiting("测试环境与生产环境代码一致性检测结果导出中……");
                        try {
                            SXSSFWorkbook wb = new SXSSFWorkbook(ExcelUtils.getXSSFWorkbook(filePath), 1000);
                            if (pages == 0) {
                                resultToExcel(false, wb, filePath, dataset, 0);
                            } else {
                                for (int i = 0; i < pages; i++) {
                                    List<DetectResultVO> subList = new ArrayList<>();
                                    int fromIndex = i * 100000;
                                    int endIndex = (i + 1) * 100000;
                                    if (endIndex > size) {
                                        endIndex = size;
                                    }
                                    for (int n = fromIndex; n < endIndex; n++) {
                                        subList.add(dataset.get(n));
                                    }
                                    resultToExcel(false, wb, filePath, subList, i);
                                }
                            }
                            ExcelUtils.writeWorkbook(wb, filePath);
                            InterfaceUtils.closeWaiting(ws, "测试环境与生产环境代码一致性检测结果导出完成！\n" + filePath);
                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                            // The waiting stage is closed before the error is shown.
                            InterfaceUtils.closeWaiting(ws);
                            AlertUtils.displayErrorBack(ex.getMessage());
                        }
                    }).start();
                }
            }
        }
    }

	/**
	 * Ctrl+D export of the production conflicts. It works like onExportKeyPressed but uses
	 * production sheet titles and the file name ump_detectProd_ts plus a timestamp.
	 */
	private void handleExportShortcut(KeyEvent e) {
		if (e.getCode() == KeyCode.D && e.isControlDown()) {
			List<DetectResultVO> dataset = getDatasetProd();
			if (dataset != null && dataset.size() > 0) {
				FileChooser fileChooser = new FileChooser();
				FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Excel files (*.xlsx)", "*.xlsx");
				fileChooser.getExtensionFilters().add(extFilter);
				fileChooser.setInitialFileName("ump_detectProd_ts(" + DateUtils.getDateString("yyyyMMddHHmmss", new Date()) + ").xlsx");
				File file = fileChooser.showSaveDialog(InterfaceUtils.getStage());
				if (file != null) {
					if (file.exists()) {
						file.delete();
					}
					new Thread(() -> {
						String filePath = file.getAbsolutePath();
						// 结果按每 100000 条一批写入
						int size = dataset.size();
						int left = size % 100000;
						int pages = size / 100000;
						if (left > 0) {
							pages = pages + 1;
						}
						WaitingStage ws = InterfaceUtils.showNewWaiting("生产环境代码一致性检测结果导出中……");
						try {
							SXSSFWorkbook wb = new SXSSFWorkbook(ExcelUtils.getXSSFWorkbook(filePath), 1000);
							if (pages == 0) {
								resultToExcel(true, wb, filePath, dataset, 0);
							} else {
								for (int i = 0; i < pages; i++) {
									List<DetectResultVO> subList = new ArrayList<DetectResultVO>();
									// Slice bounds of batch i, e.g. batch 2 of 230000 results
									// covers indexes 200000 to 229999.
									int fromIndex = i * 100000;
									int endIndex = (i + 1) * 100000;
									if (endIndex > size) {
										endIndex = size;
									}
									for (int n = fromIndex; n < endIndex; n++) {
										subList.add(dataset.get(n));
									}
									resultToExcel(true, wb, filePath, subList, i);
								}
							}
							// The workbook is written to disk once, after all batches are added.
							// The waiting dialog is closed on success and on failure.
							ExcelUtils.writeWorkbook(wb, filePath);
							InterfaceUtils.closeWaiting(ws, "生产环境代码一致性检测结果导出完成！\n" + filePath);
						} catch (Exception ex) {
							logger.error(ex.getMessage(), ex);
							InterfaceUtils.closeWaiting(ws);
							AlertUtils.displayErrorBack(ex.getMessage());
						}
					}).start();
				}
			}
		}
	}

	/**
	 * Rows of the search table open the patch detail on double-click, shown with the install flag
	 * off.
	 */
	private static TableRow createSearchPatchRow(TableView tv) {
		TableRow<SearchPatchTableVO> row = new TableRow<SearchPatchTableVO>();
		row.setOnMouseClicked(event -> openSearchPatchDetail(row, event));
		return row;
	}

	private static void openSearchPatchDetail(TableRow row, MouseEvent event) {
		if (event.getClickCount() == 2) {
			SearchPatchTableVO spvo = (SearchPatchTableVO) row.getItem();
			if (spvo != null) {
				PatchVO pvo = spvo.getPvo();
				if (pvo != null) {
					Stage stage = new Stage();
					stage.initModality(Modality.APPLICATION_MODAL);
					pvo.setInstallFlag(false);
					PatchDetailController.patchVO = pvo;
					PatchDetail.start(stage, false);
				}
			}
		}
	}

	/**
	 * Single-line cell with tooltip and a fixed 35.5 row height, for the name column; the code and
	 * issue-description columns use two identical factories.
	 */
	private TableCell createSearchTextCell(TableColumn col) {
		TableCell<SearchPatchTableVO, String> cell = new TableCell<SearchPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				this.setText(item);
				InterfaceUtils.setTooltip(this);
				this.setWrapText(false);
				this.setMinHeight(35.5);
				this.setPrefHeight(35.5);
			}
		};
		return cell;
	}

	/**
	 * Yes/no badge: "是" (yes) gets the high-style label, "否" (no) the low-style one, and other
	 * text a plain label. Empty cells get an empty label, so a reused cell keeps no old badge.
	 */
	private TableCell createSearchYesNoCell(TableColumn col) {
		TableCell<SearchPatchTableVO, String> cell = new TableCell<SearchPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				Label lb;
				if (!empty) {
					if (StringUtils.equals("是", item)) {
						lb = InterfaceUtils.getHighLabel();
					} else if (StringUtils.equals("否", item)) {
						lb = InterfaceUtils.getLowLabel();
					} else {
						lb = new Label();
					}
					lb.setText(item);
				} else {
					lb = new Label();
				}
				this.setGraphic(lb);
			}
		};
		return cell;
	}

	/**
	 * Identical to createSearchYesNoCell, for the safety column.
	 */
	private TableCell createSearchYesNoCell2(TableColumn col) {
		TableCell<SearchPatchTableVO, String> cell = new TableCell<SearchPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				Label lb;
				if (!empty) {
					if (StringUtils.equals("是", item)) {
						lb = InterfaceUtils.getHighLabel();
					} else if (StringUtils.equals("否", item)) {
						lb = InterfaceUtils.getLowLabel();
					} else {
						lb = new Label();
					}
					lb.setText(item);
				} else {
					lb = new Label();
				}
				this.setGraphic(lb);
			}
		};
		return cell;
	}

	/**
	 * Identical to createSearchYesNoCell, for the must-install column.
	 */
	private TableCell createSearchYesNoCell3(TableColumn col) {
		TableCell<SearchPatchTableVO, String> cell = new TableCell<SearchPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				Label lb;
				if (!empty) {
					if (StringUtils.equals("是", item)) {
						lb = InterfaceUtils.getHighLabel();
					} else if (StringUtils.equals("否", item)) {
						lb = InterfaceUtils.getLowLabel();
					} else {
						lb = new Label();
					}
					lb.setText(item);
				} else {
					lb = new Label();
				}
				this.setGraphic(lb);
			}
		};
		return cell;
	}

	/**
	 * Install-state badge: uninstalled or rolled back in high style, ignored in middle, manual
	 * install in middle and wider, scheme-resolved in low and wider, installed in low; other
	 * values get a plain label.
	 */
	private TableCell createSearchStatusCell(TableColumn col) {
		TableCell<SearchPatchTableVO, String> cell = new TableCell<SearchPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				Label lb;
				if (!empty) {
					if (StringUtils.equals(PatchStatus.UNINSTALL.getName(), item) || StringUtils.equals(PatchStatus.ROLLBACK.getName(), item)) {
						lb = InterfaceUtils.getHighLabel();
						lb.setPrefWidth(50);
					} else if (StringUtils.equals(PatchStatus.IGNORED.getName(), item)) {
						lb = InterfaceUtils.getMiddleLabel();
						lb.setPrefWidth(50);
					} else if (StringUtils.equals(PatchStatus.MANUALINSTALL.getName(), item)) {
						lb = InterfaceUtils.getMiddleLabel();
						lb.setPrefWidth(70);
					} else if (StringUtils.equals(PatchStatus.SCHEMERESOLVED.getName(), item)) {
						lb = InterfaceUtils.getLowLabel();
						lb.setPrefWidth(70);
					} else if (StringUtils.equals(PatchStatus.INSTALLED.getName(), item)) {
						lb = InterfaceUtils.getLowLabel();
						lb.setPrefWidth(50);
					} else {
						lb = new Label();
					}
					lb.setText(item);
				} else {
					lb = new Label();
				}
				this.setGraphic(lb);
			}
		};
		return cell;
	}

	/**
	 * Priority badge: critical and high use the high style, middle the middle style and low the
	 * low style; critical gets a wider label of 60.
	 */
	private TableCell createSearchPriorityCell(TableColumn col) {
		TableCell<SearchPatchTableVO, String> cell = new TableCell<SearchPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				Label lb;
				if (!empty) {
					if (StringUtils.equals(PatchPriority.CRITICAL.getName(), item)) {
						lb = InterfaceUtils.getHighLabel();
						lb.setPrefWidth(60);
						lb.setText(PatchPriority.CRITICAL.getName());
					} else if (StringUtils.equals(PatchPriority.HIGH.getName(), item)) {
						lb = InterfaceUtils.getHighLabel();
					} else if (StringUtils.equals(PatchPriority.MIDDLE.getName(), item)) {
						lb = InterfaceUtils.getMiddleLabel();
					} else if (StringUtils.equals(PatchPriority.LOW.getName(), item)) {
						lb = InterfaceUtils.getLowLabel();
					} else {
						lb = new Label();
					}
				} else {
					lb = new Label();
				}
				this.setGraphic(lb);
			}
		};
		return cell;
	}

	private TableCell createSearchTextCell2(TableColumn col) {
		TableCell<SearchPatchTableVO, String> cell = new TableCell<SearchPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				this.setText(item);
				InterfaceUtils.setTooltip(this);
				this.setWrapText(false);
				this.setMinHeight(35.5);
				this.setPrefHeight(35.5);
			}
		};
		return cell;
	}

	private TableCell createSearchTextCell3(TableColumn col) {
		TableCell<SearchPatchTableVO, String> cell = new TableCell<SearchPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				this.setText(item);
				InterfaceUtils.setTooltip(this);
				this.setWrapText(false);
				this.setMinHeight(35.5);
				this.setPrefHeight(35.5);
			}
		};
		return cell;
	}

	/**
	 * Plain text with tooltip for the issue-info column; createSearchTooltipCell2 does the same
	 * for the usage note.
	 */
	private TableCell createSearchTooltipCell(TableColumn col) {
		TableCell<SearchPatchTableVO, String> cell = new TableCell<SearchPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				this.setText(item);
				InterfaceUtils.setTooltip(this);
			}
		};
		return cell;
	}

	private TableCell createSearchTooltipCell2(TableColumn col) {
		TableCell<SearchPatchTableVO, String> cell = new TableCell<SearchPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				this.setText(item);
				InterfaceUtils.setTooltip(this);
			}
		};
		return cell;
	}

	/**
	 * Actions of a search row, built only for rows with an id. A patch counts as downloaded when
	 * its patch flag is set and FileUtils.findDownloadPatch finds the code locally; install and
	 * redownload are then offered, otherwise download. Install marks the dialog as started from
	 * search; both download buttons pass searchPatchTv to the download action, with true for a
	 * redownload.
	 */
	private TableCell createSearchOperationCell(PatchManageController pmctr, TableColumn col) {
		TableCell<SearchPatchTableVO, String> cell = new TableCell<SearchPatchTableVO, String>() {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				this.setText(null);
				this.setGraphic(null);
				if (!empty) {
					// The row is read through the cell index because this column has no value
					// factory, so the item argument is always null.
					SearchPatchTableVO vo = this.getTableView().getItems().get(this.getIndex());
					String id = vo.getId();
					if (!StringUtils.isEmpty(id)) {
						PatchVO pvo = vo.getPvo();
						String patchcode = vo.getCode();
						boolean flag = false;
						if (pvo.isPatchFlag()) {
							flag = FileUtils.findDownloadPatch(patchcode, pvo.isEncodeFlag());
						}
						if (flag) {
							JFXButton isButton = new JFXButton("安装");
							isButton.setId("optBtn");
							isButton.setOnAction(event -> {
								InterfaceUtils.setFocused(tabroot);
								PatchInstallController.pmCtr = pmctr;
								PatchInstallController.dpCtr = null;
								PatchInstallController.searchFlag = true;
								PatchInstall install = new PatchInstall();
								install.installPatch(pvo);
							});
							JFXButton dlButton = new JFXButton("重新下载");
							dlButton.setId("optBtn");
							dlButton.setOnAction(event -> {
								InterfaceUtils.setFocused(tabroot);
								PatchDownload download = new PatchDownload();
								download.downloadPatch(pvo, true, new TableView[] { searchPatchTv }, InterfaceUtils.getStage());
							});
							Separator separator1 = new Separator();
							separator1.setOrientation(Orientation.VERTICAL);
							separator1.setMaxHeight(5);
							HBox pane = new HBox(isButton, separator1, dlButton);
							pane.setAlignment(Pos.CENTER);
							this.setGraphic(pane);
						} else {
							JFXButton dlButton = new JFXButton("下载");
							dlButton.setId("optBtn");
							dlButton.setOnAction(event -> {
								InterfaceUtils.setFocused(tabroot);
								PatchDownload download = new PatchDownload();
								download.downloadPatch(pvo, false, new TableView[] { searchPatchTv }, InterfaceUtils.getStage());
							});
							HBox pane = new HBox(dlButton);
							pane.setAlignment(Pos.CENTER);
							this.setGraphic(pane);
						}
					}
				}
			}
		};
		return cell;
	}

	/**
	 * Row number across pages is index + 1 + 10 × (currPage3 − 1), e.g. the fourth row on page 3
	 * is 3 + 1 + 20 = 24.
	 */
	private TableCell createSearchRowIndexCell(TableColumn col) {
		TableCell<SearchPatchTableVO, String> cell = new TableCell<SearchPatchTableVO, String>() {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				this.setText(null);
				this.setGraphic(null);
				if (!empty) {
					SearchPatchTableVO vo = this.getTableView().getItems().get(this.getIndex());
					String id = vo.getId();
					if (!StringUtils.isEmpty(id)) {
						int rowIndex = this.getIndex() + 1 + eachPageNum3 * (currPage3 - 1);
						HBox pane = new HBox(new Label(String.valueOf(rowIndex)));
						pane.setAlignment(Pos.CENTER);
						this.setGraphic(pane);
					}
				}
			}
		};
		return cell;
	}

	/**
	 * Record rows open the detail on double-click and recolour on selection. Selected rows turn
	 * #E8F0FA and record their index in lastSelected. On deselection, installed rows go back to
	 * #C8EBFA and rolled-back or marked rows to transparent, matching what recordOperationCell
	 * gives them.
	 */
	private TableRow createRecordRow(TableView tv) {
		TableRow<PatchRecordTableVO> row = new TableRow<PatchRecordTableVO>();
		row.setOnMouseClicked(event -> openRecordDetail(row, event));
		row.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				PatchRecordTableVO vo = row.getItem();
				String id = vo == null ? null : vo.getId();
				if (!StringUtils.isEmpty(id)) {
					if (row.isSelected()) {
						lastSelected = patchRecordTv.getSelectionModel().getSelectedIndex();
						row.setStyle("-fx-background-color: #E8F0FA;");
					} else {
						// 取消选中后按补丁状态恢复行背景色
						String status = vo.getStatus();
						if (StringUtils.equals(status, PatchStatus.ROLLBACK.getName()) || StringUtils.equals(status, PatchStatus.MARKINSTALL.getName())) {
							row.setStyle("-fx-background-color: transparent;");
						}
						if (StringUtils.equals(status, PatchStatus.INSTALLED.getName())) {
							row.setStyle("-fx-background-color: #C8EBFA;");
						}
					}
				} else {
					row.setStyle("-fx-background-color: transparent;");
				}
			}
		});
		return row;
	}

	/**
	 * Double-click on a record with a PatchVO opens its detail with the install flag off.
	 */
	private static void openRecordDetail(TableRow row, MouseEvent event) {
		PatchRecordTableVO prvo = (PatchRecordTableVO) row.getItem();
		if (prvo != null && event.getClickCount() == 2) {
			PatchVO pvo = prvo.getPvo();
			if (pvo != null) {
				Stage stage = new Stage();
				stage.initModality(Modality.APPLICATION_MODAL);
				pvo.setInstallFlag(false);
				PatchDetailController.patchVO = pvo;
				PatchDetail.start(stage, false);
			}
		}
	}

	/**
	 * Shows installgenerate values as source names. dev and support become issue patches; syspush,
	 * downloadCommon and client become platform push, platform common download and third-party.
	 * Unknown values are shown as they are.
	 */
	private TableCell createRecordSourceCell(TableColumn col) {
		TableCell<PatchRecordTableVO, String> cell = new TableCell<PatchRecordTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				String text = "";
				if (!StringUtils.equals("dev", item) && !StringUtils.equals("support", item)) {
					if (StringUtils.equals("syspush", item)) {
						text = "平台推送补丁";
					} else if (StringUtils.equals("downloadCommon", item)) {
						text = "平台下载通版补丁";
					} else if (StringUtils.equals("client", item)) {
						text = "第三方补丁";
					} else {
						text = item;
					}
				} else {
					text = "ISM问题补丁";
				}
				this.setText(text);
			}
		};
		return cell;
	}

	/**
	 * Same yes/no badge as the search table, for the deploy column; the next two factories cover
	 * safety and must-install.
	 */
	private TableCell createRecordYesNoCell(TableColumn col) {
		TableCell<PatchRecordTableVO, String> cell = new TableCell<PatchRecordTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				Label lb;
				if (!empty) {
					if (StringUtils.equals("是", item)) {
						lb = InterfaceUtils.getHighLabel();
					} else if (StringUtils.equals("否", item)) {
						lb = InterfaceUtils.getLowLabel();
					} else {
						lb = new Label();
					}
					lb.setText(item);
				} else {
					lb = new Label();
				}
				this.setGraphic(lb);
			}
		};
		return cell;
	}

	private TableCell createRecordYesNoCell2(TableColumn col) {
		TableCell<PatchRecordTableVO, String> cell = new TableCell<PatchRecordTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				Label lb;
				if (!empty) {
					if (StringUtils.equals("是", item)) {
						lb = InterfaceUtils.getHighLabel();
					} else if (StringUtils.equals("否", item)) {
						lb = InterfaceUtils.getLowLabel();
					} else {
						lb = new Label();
					}
					lb.setText(item);
				} else {
					lb = new Label();
				}
				this.setGraphic(lb);
			}
		};
		return cell;
	}

	private TableCell createRecordYesNoCell3(TableColumn col) {
		TableCell<PatchRecordTableVO, String> cell = new TableCell<PatchRecordTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				Label lb;
				if (!empty) {
					if (StringUtils.equals("是", item)) {
						lb = InterfaceUtils.getHighLabel();
					} else if (StringUtils.equals("否", item)) {
						lb = InterfaceUtils.getLowLabel();
					} else {
						lb = new Label();
					}
					lb.setText(item);
				} else {
					lb = new Label();
				}
				this.setGraphic(lb);
			}
		};
		return cell;
	}

	/**
	 * 记录列表 - 状态列单元格工厂
	 *
	 * @param col 列
	 * @return cell
	 */
	private TableCell statusCell(TableColumn col) {
		// Record status badge: rolled back in high style, marked installed in middle and wider,
		// installed in low.
		TableCell<PatchRecordTableVO, String> cell = new TableCell<PatchRecordTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				Label lb;
				if (!empty) {
					if (StringUtils.equals(PatchStatus.ROLLBACK.getName(), item)) {
						lb = InterfaceUtils.getHighLabel();
						lb.setPrefWidth(50);
					} else if (StringUtils.equals(PatchStatus.MARKINSTALL.getName(), item)) {
						lb = InterfaceUtils.getMiddleLabel();
						lb.setPrefWidth(70);
					} else if (StringUtils.equals(PatchStatus.INSTALLED.getName(), item)) {
						lb = InterfaceUtils.getLowLabel();
						lb.setPrefWidth(50);
					} else {
						lb = new Label();
					}
					lb.setText(item);
				} else {
					lb = new Label();
				}
				setGraphic(lb);
			}
		};
		return cell;
	}

	/**
	 * 记录列表 - 文本带提示单元格工厂 - A
	 *
	 * @param col 列
	 * @return cell
	 */
	private TableCell recordTooltipCellA(TableColumn col) {
		// Plain text with tooltip for the name column; recordTooltipCellB is the same for the code
		// column.
		TableCell<PatchRecordTableVO, String> cell = new TableCell<PatchRecordTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				this.setText(item);
				InterfaceUtils.setTooltip(this);
			}
		};
		return cell;
	}

	/**
	 * 记录列表 - 文本带提示单元格工厂 - B
	 *
	 * @param col 列
	 * @return cell
	 */
	private TableCell recordTooltipCellB(TableColumn col) {
		TableCell<PatchRecordTableVO, String> cell = new TableCell<PatchRecordTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				this.setText(item);
				InterfaceUtils.setTooltip(this);
			}
		};
		return cell;
	}

	/**
	 * 记录列表- 操作列-单元格工厂
	 *
	 * @param col 列
	 * @return cell
	 */
	private TableCell recordOperationCell(TableColumn col) {
		// Actions of a record row, chosen by the displayed status name. Rolled-back and marked
		// rows get a dash label and a transparent row. Installed rows get uninstall and export,
		// both keyed by the row's patch id, and a tinted row. Blank and empty rows are set back to
		// transparent, since cells are reused across rows.
		TableCell<PatchRecordTableVO, String> cell = new TableCell<PatchRecordTableVO, String>() {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				this.setText(null);
				this.setGraphic(null);
				if (!empty) {
					PatchRecordTableVO vo = (PatchRecordTableVO) getTableView().getItems().get(getIndex());
					String id = vo.getId();
					if (!StringUtils.isEmpty(id)) {
						String status = vo.getStatus();
						// 已回滚/标记已安装的补丁
						if (StringUtils.equals(status, PatchStatus.ROLLBACK.getName())
								|| StringUtils.equals(status, PatchStatus.MARKINSTALL.getName())) {
							Label lb = new Label();
							lb.setText("—— ——");
							lb.setStyle("-fx-text-fill:#000000A6;-fx-font: 12 'Microsoft YaHei';");
							HBox pane = new HBox(lb);
							pane.setAlignment(Pos.CENTER);
							this.setGraphic(pane);
							this.getTableRow().setStyle("-fx-background-color: transparent;");
						}
						// 已安装的补丁
						if (StringUtils.equals(status, PatchStatus.INSTALLED.getName())) {
							JFXButton uninstButton = new JFXButton("卸载");
							uninstButton.setId("optBtn");
							JFXButton expButton = new JFXButton("导出");
							expButton.setId("optBtn");

							Separator separator1 = new Separator();
							separator1.setOrientation(Orientation.VERTICAL);
							separator1.setMaxHeight(5);

							HBox pane = new HBox(uninstButton, separator1, expButton);
							pane.setAlignment(Pos.CENTER);
							this.setGraphic(pane);

							uninstButton.setOnAction(t -> {
								InterfaceUtils.setFocused(tabroot);
								// 卸载已安装补丁
								uninstallPatch(id);
							});

							expButton.setOnAction(t -> {
								InterfaceUtils.setFocused(tabroot);
								// 导出已安装补丁
								exportPatch(id);
							});

							this.getTableRow().setStyle("-fx-background-color: #C8EBFA;");
						}
					} else {
						this.getTableRow().setStyle("-fx-background-color: transparent;");
					}
				} else {
					this.getTableRow().setStyle("-fx-background-color: transparent;");
				}
			}
		};
		return cell;
	}

	/**
	 * 记录列表 - 序号列单元格工厂
	 *
	 * @param col 列
	 * @return cell
	 */
	private TableCell recordRowNumberCell(TableColumn col) {
		// Row number across pages, e.g. the first row of page 2 at 30 rows is 0 + 1 + 30 = 31.
		TableCell<PatchRecordTableVO, String> cell = new TableCell<PatchRecordTableVO, String>() {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);

				this.setText(null);
				this.setGraphic(null);
				if (!empty) {
					PatchRecordTableVO vo = (PatchRecordTableVO) getTableView().getItems().get(getIndex());
					String id = vo.getId();
					if (!StringUtils.isEmpty(id)) {
						int eachPageNum = epCb2.getValue();
						int rowIndex = getIndex() + 1 + eachPageNum * (currPage2 - 1);

						HBox pane = new HBox(new Label(String.valueOf(rowIndex)));
						pane.setAlignment(Pos.CENTER);
						this.setGraphic(pane);
					}
				}
			}
		};
		return cell;
	}

	/**
	 * 安装补丁列表 - 行工厂（双击打开补丁详情）
	 * @param tv table view
	 * @return 行对象
	 */
	private static TableRow installRowFactory(TableView tv) {
		// Install rows open the patch detail on double-click with the install flag off.
		TableRow<InstallPatchTableVO> row = new TableRow<>();
		row.setOnMouseClicked(doubleClick -> {
			// 双击打开补丁详情
			if (doubleClick.getClickCount() == 2) {
				InstallPatchTableVO ipvo = row.getItem();
				if (ipvo != null) {
					PatchVO pvo = ipvo.getPvo();
					if (pvo != null) {
						Stage stage = new Stage();
						stage.initModality(Modality.APPLICATION_MODAL);
						pvo.setInstallFlag(false);
						PatchDetailController.patchVO = pvo;
						PatchDetail.start(stage, false);
					}
				}
			}
		});
		return row;
	}

	/**
	 * 安装补丁列表 - 操作列-单元格工厂
	 *
	 * @param pmctr 当前类控制器对象
	 * @param col   列
	 * @return cell
	 */
	private TableCell installOperationCell(PatchManageController pmctr, TableColumn col) {
		// Actions of an install row, by mode. Manual mode offers only cancelling the
		// offline-installed mark (code "2"), and ignored mode only cancelling the ignore (code
		// "2"). In normal mode a downloaded patch gets install and redownload, plus
		// offline-installed and ignore (code "1") when isrefered. A patch not downloaded gets
		// download; when isrefered it adds offline-installed and ignore if the patch flag is set,
		// otherwise a resolved button that syncs.
		TableCell<InstallPatchTableVO, String> cell = new TableCell<InstallPatchTableVO, String>() {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				this.setText(null);
				this.setGraphic(null);

				if (!empty) {
					InstallPatchTableVO vo = (InstallPatchTableVO) getTableView().getItems().get(getIndex());
					String id = vo.getId();
					boolean install_state = vo.isIsrefered();
					if (!StringUtils.isEmpty(id)) {
						if (isShowManual) {
							JFXButton miButton = new JFXButton("取消线下已安装");
							miButton.setId("optBtn");
							miButton.setOnAction(t -> {
								InterfaceUtils.setFocused(tabroot);
								PatchManualInstall manualinstall = new PatchManualInstall();
								manualinstall.manualInstallPatch(id, "2", pmctr);
							});

							HBox pane = new HBox(miButton);
							pane.setAlignment(Pos.CENTER);
							this.setGraphic(pane);
						} else {
							if (isShowNormal) {
								PatchVO pvo = vo.getPvo();
								String patchcode = vo.getCode();
								// 本地是否已下载
								boolean flag = false;
								// Downloaded means the patch flag is set and a local package with
								// this code is found, taking the encode flag into account.
								if (pvo.isPatchFlag()) {
									flag = FileUtils.findDownloadPatch(patchcode, pvo.isEncodeFlag());
								}
								if (flag) {
									JFXButton isButton = new JFXButton("安装");
									isButton.setId("optBtn");
									isButton.setOnAction(t -> {
										InterfaceUtils.setFocused(tabroot);
										PatchInstallController.pmCtr = pmctr;
										PatchInstallController.dpCtr = null;
										PatchInstallController.searchFlag = false;
										PatchInstall install = new PatchInstall();
										install.installPatch(pvo);
									});

									JFXButton dlButton = new JFXButton("重新下载");
									dlButton.setId("optBtn");
									dlButton.setOnAction(t -> {
										InterfaceUtils.setFocused(tabroot);
										PatchDownload download = new PatchDownload();
										download.downloadPatch(pvo, true, new TableView[]{instPatchTv}, InterfaceUtils.getStage());
									});

									JFXButton miButton = new JFXButton("线下已安装");
									miButton.setId("optBtn");
									miButton.setOnAction(t -> {
										InterfaceUtils.setFocused(tabroot);
										PatchManualInstall manualinstall = new PatchManualInstall();
										manualinstall.manualInstallPatch(id, "1", pmctr);
									});

									JFXButton igButton = new JFXButton("忽略");
									igButton.setId("optBtn");
									igButton.setOnAction(t -> {
										InterfaceUtils.setFocused(tabroot);
										PatchIgnore ignore = new PatchIgnore();
										ignore.ignorePatch(id, "1", pmctr);
									});

									Separator separator1 = new Separator();
									separator1.setOrientation(Orientation.VERTICAL);
									separator1.setMaxHeight(5);
									Separator separator2 = new Separator();
									separator2.setOrientation(Orientation.VERTICAL);
									separator2.setMaxHeight(5);
									Separator separator3 = new Separator();
									separator3.setOrientation(Orientation.VERTICAL);
									separator3.setMaxHeight(5);

									Node[] nodes;
									if (install_state) {
										//有已安装的补丁
										nodes = new Node[]{isButton, separator1, dlButton, separator2, miButton, separator3, igButton};
									} else {
										// 全新
										nodes = new Node[]{isButton, separator1, dlButton};
									}

									HBox pane = new HBox(nodes);
									pane.setAlignment(Pos.CENTER);
									this.setGraphic(pane);
								} else {
									JFXButton dlButton = new JFXButton("下载");
									dlButton.setId("optBtn");
									dlButton.setOnAction(t -> {
										InterfaceUtils.setFocused(tabroot);
										PatchDownload download = new PatchDownload();
										download.downloadPatch(pvo, false, new TableView[]{instPatchTv}, InterfaceUtils.getStage());
									});

									Separator separator1 = new Separator();
									separator1.setOrientation(Orientation.VERTICAL);
									separator1.setMaxHeight(5);

									Node[] nodes;
									if (install_state) {
										// 有已安装的
										if (pvo.isPatchFlag()) {
											JFXButton miButton = new JFXButton("线下已安装");
											miButton.setId("optBtn");
											miButton.setOnAction(t -> {
												InterfaceUtils.setFocused(tabroot);
												PatchManualInstall manualinstall = new PatchManualInstall();
												manualinstall.manualInstallPatch(id, "1", pmctr);
											});

											JFXButton igButton = new JFXButton("忽略");
											igButton.setId("optBtn");
											igButton.setOnAction(t -> {
												InterfaceUtils.setFocused(tabroot);
												PatchIgnore ignore = new PatchIgnore();
												ignore.ignorePatch(id, "1", pmctr);
											});

											Separator separator2 = new Separator();
											separator2.setOrientation(Orientation.VERTICAL);
											separator2.setMaxHeight(5);

											nodes = new Node[]{dlButton, separator1, miButton, separator2, igButton};
										} else {
											//走同步补丁
											JFXButton syncButton = new JFXButton("已解决");
											syncButton.setId("optBtn");
											syncButton.setOnAction(t -> {
												InterfaceUtils.setFocused(tabroot);
												PatchSync ps = new PatchSync();
												ps.syncPatch(pvo, pmctr);
											});

											nodes = new Node[]{dlButton, separator1, syncButton};
										}
									} else {
										// 全新，没有已安装补丁
										nodes = new Node[]{dlButton};
									}
									HBox pane = new HBox(nodes);
									pane.setAlignment(Pos.CENTER);
									this.setGraphic(pane);
								}
							} else {
								JFXButton igButton = new JFXButton("取消忽略");
								igButton.setId("optBtn");
								igButton.setOnAction(t -> {
									InterfaceUtils.setFocused(tabroot);
									PatchIgnore ignore = new PatchIgnore();
									ignore.ignorePatch(id, "2", pmctr);
								});

								HBox pane = new HBox(igButton);
								pane.setAlignment(Pos.CENTER);
								this.setGraphic(pane);
							}
						}
					}
				}
			}
		};
		return cell;
	}

	/**
	 * 安装补丁列表 - 补丁类型显示转换单元格工厂
	 *
	 * @param col 列
	 * @return cell
	 */
	private TableCell installTypeCell(TableColumn col) {
		// Same source mapping as createRecordSourceCell, for the install list.
		TableCell<InstallPatchTableVO, String> cell = new TableCell<InstallPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);

				String text = "";
				if (StringUtils.equals("dev", item) || StringUtils.equals("support", item)) {
					text = "ISM问题补丁";
				} else if (StringUtils.equals("syspush", item)) {
					text = "平台推送补丁";
				} else if (StringUtils.equals("downloadCommon", item)) {
					text = "平台下载通版补丁";
				} else if (StringUtils.equals("client", item)) {
					text = "第三方补丁";
				} else {
					text = item;
				}
				this.setText(text);
			}
		};
		return cell;
	}

	/**
	 * 安装补丁列表 - 文本带提示单元格工厂 - A
	 *
	 * @param col 列
	 * @return cell
	 */
	private TableCell installTooltipCellA(TableColumn col) {
		// Plain text with tooltip for the install name column; installTooltipCellB and
		// installTooltipCellC cover the code and bill-number columns.
		TableCell<InstallPatchTableVO, String> cell = new TableCell<InstallPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				this.setText(item);
				InterfaceUtils.setTooltip(this);
			}
		};
		return cell;
	}

	/**
	 * 安装补丁列表 - “是/否” 标签单元格工厂 - A
	 *
	 * @param col 列
	 * @return cell
	 */
	private TableCell installFlagCellA(TableColumn col) {
		// Yes/no badge for the deploy column; installFlagCellB and installFlagCellC are identical,
		// for the safety and must-install columns.
		TableCell<InstallPatchTableVO, String> cell = new TableCell<InstallPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				Label lb;
				if (!empty) {
					if (StringUtils.equals("是", item)) {
						lb = InterfaceUtils.getHighLabel();
					} else if (StringUtils.equals("否", item)) {
						lb = InterfaceUtils.getLowLabel();
					} else {
						lb = new Label();
					}
					lb.setText(item);
				} else {
					lb = new Label();
				}
				setGraphic(lb);
			}
		};
		return cell;
	}

	/**
	 * 安装补丁列表 - “是/否” 标签单元格工厂 - B
	 *
	 * @param col 列
	 * @return cell
	 */
	private TableCell installFlagCellB(TableColumn col) {
		TableCell<InstallPatchTableVO, String> cell = new TableCell<InstallPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				Label lb;
				if (!empty) {
					if (StringUtils.equals("是", item)) {
						lb = InterfaceUtils.getHighLabel();
					} else if (StringUtils.equals("否", item)) {
						lb = InterfaceUtils.getLowLabel();
					} else {
						lb = new Label();
					}
					lb.setText(item);
				} else {
					lb = new Label();
				}
				setGraphic(lb);
			}
		};
		return cell;
	}

	/**
	 * 安装补丁列表 - “是/否” 标签单元格工厂 - C
	 *
	 * @param col 列
	 * @return cell
	 */
	private TableCell installFlagCellC(TableColumn col) {
		TableCell<InstallPatchTableVO, String> cell = new TableCell<InstallPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				Label lb;
				if (!empty) {
					if (StringUtils.equals("是", item)) {
						lb = InterfaceUtils.getHighLabel();
					} else if (StringUtils.equals("否", item)) {
						lb = InterfaceUtils.getLowLabel();
					} else {
						lb = new Label();
					}
					lb.setText(item);
				} else {
					lb = new Label();
				}
				setGraphic(lb);
			}
		};
		return cell;
	}

	/**
	 * 安装补丁列表 - 文本带提示单元格工厂 - B
	 *
	 * @param col 列
	 * @return cell
	 */
	private TableCell installTooltipCellB(TableColumn col) {
		TableCell<InstallPatchTableVO, String> cell = new TableCell<InstallPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				this.setText(item);
				InterfaceUtils.setTooltip(this);
			}
		};
		return cell;
	}

	/**
	 * 安装补丁列表 - 文本带提示单元格工厂 - C
	 *
	 * @param col 列
	 * @return cell
	 */
	private TableCell installTooltipCellC(TableColumn col) {
		TableCell<InstallPatchTableVO, String> cell = new TableCell<InstallPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				this.setText(item);
				InterfaceUtils.setTooltip(this);
			}
		};
		return cell;
	}

	/**
	 * 安装补丁列表 - 序号列-单元格工厂
	 *
	 * @param col 列
	 * @return cell
	 */
	private TableCell installRowNumberCell(TableColumn col) {
		// Row number across pages from epCb1 and currPage1, e.g. the fifth row of page 2 at 20
		// rows is 4 + 1 + 20 = 25.
		TableCell<InstallPatchTableVO, String> cell = new TableCell<InstallPatchTableVO, String>() {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);

				this.setText(null);
				this.setGraphic(null);
				if (!empty) {
					InstallPatchTableVO vo = (InstallPatchTableVO) getTableView().getItems().get(getIndex());
					String id = vo.getId();
					if (!StringUtils.isEmpty(id)) {
						int eachPageNum = epCb1.getValue();
						int rowIndex = getIndex() + 1 + eachPageNum * (currPage1 - 1);

						HBox pane = new HBox(new Label(String.valueOf(rowIndex)));
						pane.setAlignment(Pos.CENTER);
						this.setGraphic(pane);
					}
				}
			}
		};
		return cell;
	}

}
