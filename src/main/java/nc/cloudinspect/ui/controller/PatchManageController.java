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

/**
 * Controller for the patch management view. It shows a summary header and tabs for patch install,
 * operation records, full-text search and the production and test environment check results.
 */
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
	@FXML
	private TabPane tabroot;
	@FXML
	private Tab piTab;
	@FXML
	private HBox btHb0;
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
	@FXML
	private Button showLocalBtn;
	@FXML
	private HBox searchbtHb;
	@FXML
	private Button insRefreshBtn;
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
	@FXML
	private JFXComboBox<Integer> cpCb1;
	@FXML
	private Label tpLb1;
	@FXML
	private Label sizeLb1;
	@FXML
	private JFXComboBox<Integer> epCb1;
	//-----------patch operate tab----------
	@FXML
	private Tab prTab;
	@FXML
	private GridPane tableGp;
	@FXML
	private ComboBox<?> unuse2Cb;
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
	@FXML
	private ComboBox<DomainVO> realm3Cb;
	@FXML
	private ComboBox<ModuleVO> module3Cb;
	@FXML
	private ComboBox<String> instState3Cb;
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
	@FXML
	private Label cpLb3;
	@FXML
	private Label tpLb3;
	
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
	 * This is static, so the summary last stored by setDatas is shared by every instance of this
	 * controller and survives reopening the view.
	 */
	private static HomePageDataVO dataVO = null;
	
	
	private boolean isShowNormal = false;
	private boolean isShowManual = false;
	private String lastQryStr1 = "";
	private int piSize = 0;
	private int tpNum1 = 1;
	private int currPage1 = 1;
	
	private String lastQryStr2 = "";
	private int prSize = 0;
	private int tpNum2 = 1;
	private int currPage2 = 1;
	
	private String lastQryStr3 = "";
	private int psSize = 0;
	private int tpNum3 = 1;
	private int currPage3 = 1;
	private int eachPageNum3 = 10;
	
	private String defaultStr = "--";
	private boolean tabFlag = false;
	private boolean needSync = false;
	private int lastSelected = -1;
	private boolean searchflag;
	
	private boolean searchlock3 = false;
	
	private String hasEnvCheckedKey = "EnvChecked";
	private String envCheckedDataKey = "EnvCheckedData";
	private String envCheckedResultKey = "EnvCheckedResult";
	private boolean hasEnvChecked = false;
	private List<DetectResultVO> datasetProd;
	
	private String hasTestCheckedKey = "TestChecked";
	private String testCheckedDataKey = "TestCheckedData";
	private String testCheckedResultKey = "TestCheckedResult";
	private boolean hasTestChecked = false;
	private List<DetectResultVO> datasetTest;
	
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
		// Any exception during setup, including one from a missing current product, ends here as a
		// single error dialog. The steps after the failing one are skipped.
		try {
			ProductInfoVO pivo = CloudInspect.cloudInspectController.getCurrProductInfo();
			// 顶部所选产品设置
			String serviceNum = pivo.getServicenum();
			// The service number is wrapped in full-width parentheses after the customer name,
			// e.g. "Name（123）".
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
			
			// This must be set before onChangeInstallTab is called, because that method does
			// nothing while the flag is false. Tab-selection events fired before setup finishes
			// therefore do not load the install table.
			tabFlag = true;
			//设置开始为安装界面
			onChangeInstallTab();
			// When connected to the cloud, getDatas returns at once and fills the header later.
			// Otherwise it fills the header with placeholders before the environment tables are
			// set up.
			getDatas();
			setEnvDataTable();
			setTestDataTable();
		} catch (Exception e) {
			AlertUtils.displayError("初始化补丁管理界面发生异常！"+e.getMessage());
			logger.error(e.getMessage(),e);
		}
	}

	/**
	 * This replaces the summary shared by all instances. A null here makes the next initPage from
	 * getDatas show the "-" placeholders.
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
		// pivo and the service are obtained on the calling thread. The fetch itself runs on a new
		// thread, and the waiting dialog is shown meanwhile.
		if(CloudInspect.connectcloud) {
			ProductInfoVO pivo = CloudInspect.cloudInspectController.getCurrProductInfo();
			DSPService service = new DSPService();
			new Thread(() -> {
				WaitingStage ws = InterfaceUtils.showNewWaiting("云端获取首页数据中……");
				ReturnMsgVO rmv = service.isPatchConnected();
				// Status 1 is treated as failure. The waiting dialog closes with the server
				// message, and dataVO is left unchanged.
				if(rmv.getStatus()==1){
					InterfaceUtils.closeWaitingErr(ws,rmv.getMessage());
				}else{
					rmv = service.getHomePageDatas(pivo.getServicenum());
					if(rmv.getStatus()==1){
						InterfaceUtils.closeWaitingErr(ws,rmv.getMessage());
					}else{
						InterfaceUtils.closeWaiting(ws);
						// The patch sync starts only after a successful home-data fetch, on its
						// own thread, so it does not hold up the header update.
						cloudSync();
						setDatas((HomePageDataVO)rmv.getObject());
					}
				}
				// This runs on the JavaFX application thread because labels and images may only be
				// changed there. It runs on success and on failure alike, using whatever dataVO
				// holds at that moment, which may be a summary stored by an earlier fetch.
				Platform.runLater(()->{
					initPage(dataVO);
				});
			}).start();
		}else{
			// When offline, the header shows "-" for every count with the middle icon, and dataVO
			// is not touched.
			initPage(null);
		}
	}
	
	private void cloudSync(){
		new Thread(() -> {
			ServerService serverService = new ServerService();
			// This selects only main application servers of the production classification. Only
			// the first server returned is synced.
			String where = ServerVO.SERVERTYPE+"='"+ServerType.APPSERVER.getDesc()+"' and "+ServerVO.SERVERCLASSIFY+"='"+ServerClassify.PRODUCTSERVER.getDesc()+"' and "+ServerVO.ISMAINSERVER+"='Y'";
			ReturnMsgVO rmv = serverService.getServerListByCondition(where);
			// Status 0 is treated as success. Any other status, a null list or an empty list skips
			// the sync without a message.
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
	 * Fills the header counts, hint text and status icon. A null hpdvo means no data and is shown
	 * as "-" with the middle icon.
	 */
	private void initPage(HomePageDataVO hpdvo){
		//首页数据
		String totalNum = "0";
		String insNum = "0";
		String ignoreNum = "0";
		String uninsNum = "0";
		String uninsmustNum = "0";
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
			// Any uninstalled patch switches the hint text from the bare full stop to the prompt
			// to download and install.
			if(unNum>0) {
				msg="，请尽快到补丁管理中下载安装！";
			}
			// A must-install patch always forces the high icon. Otherwise the icon follows the
			// uninstalled count: 0 gives done, 1 to 9 low, 10 to 19 middle, 20 or more high. For
			// example, 12 uninstalled with none mandatory gives middle.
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
		// Each refresh starts another fetch thread and, on success, another sync thread.
		getDatas();
	}
	
	/**	
	 * 
	 * @Title: onChangeInstallTab
	 * @Description: 切换补丁安装标签页
	 */
	@FXML
	private void onChangeInstallTab() {
		// Both show flags are reset even when the install tab is not the selected one.
		isShowNormal = false;
		isShowManual = false;
		if (piTab.isSelected() && tabFlag) {
			// 重置搜索输入框
			clearSearch1();
			// The table gets one empty row before onShowNormalPatches loads the list.
			InstallPatchTableVO vo = new InstallPatchTableVO();
			ObservableList<InstallPatchTableVO> objList = FXCollections.observableArrayList();
			objList.add(vo);
			instPatchTv.setItems(objList);
			onShowNormalPatches();
			InterfaceUtils.disableItems(new Node[]{fpBtn1,ppBtn1,npBtn1,lpBtn1}, true);
		}
	}
	

}
