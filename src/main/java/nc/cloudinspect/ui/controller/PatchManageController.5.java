package nc.cloudinspect.ui.controller;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.baseinfo.DMService;
import nc.cloudinspect.service.enums.PatchStatus;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.SyncStatus;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ModuleVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.PatchRecordTableVO;

/**
 * Controller for the patch-record view: server, module, status, source and sync filters over a
 * paged table of PatchRecordTableVO rows.
 */
public class PatchManageController 
{
	@FXML private ComboBox<ServerVO> server2Cb;
	@FXML private ComboBox<ModuleVO> module2Cb;
	@FXML private ComboBox<String> status2Cb;
	@FXML private ComboBox<String> source2Cb;
	@FXML private ComboBox<String> sync2Cb;
	@FXML private DatePicker fromdateDp;
	@FXML private DatePicker todateDp;
	@FXML private TextField search2Tf;
	@FXML private JFXButton query2Btn;
	@FXML private JFXButton reset2Btn;
	@FXML private JFXButton sync2Btn;
	@FXML private JFXButton export2Btn;
	
	@FXML private TableView<PatchRecordTableVO> patchRecordTv;
	@FXML private TableColumn<PatchRecordTableVO, String> icon2Tc;
	@FXML private TableColumn<PatchRecordTableVO, String> id2Tc;
	@FXML private TableColumn<PatchRecordTableVO, String> operate2Tc;
	@FXML private TableColumn<PatchRecordTableVO, String> name2Tc;
	@FXML private TableColumn<PatchRecordTableVO, String> code2Tc;
	@FXML private TableColumn<PatchRecordTableVO, String> status2Tc;
	@FXML private TableColumn<PatchRecordTableVO, String> deploy2Tc;
	
	@FXML private TableColumn<PatchRecordTableVO, String> type2Tc;
	@FXML private TableColumn<PatchRecordTableVO, String> issp2Tc;
	@FXML private TableColumn<PatchRecordTableVO, String> ismp2Tc;
	@FXML private TableColumn<PatchRecordTableVO, String> source2Tc;
	@FXML private TableColumn<PatchRecordTableVO, String> date2Tc;
	@FXML private TableColumn<PatchRecordTableVO, String> sync2Tc;
	
	@FXML private Button fpBtn2;
	@FXML private Button ppBtn2;
	@FXML private Button npBtn2;
	@FXML private Button lpBtn2;
	@FXML private JFXComboBox<Integer> cpCb2;
	@FXML private Label tpLb2;
	@FXML private JFXComboBox<Integer> epCb2;
	
	private String lastQryStr2 = "";
	/**
	 * Record count that the page-size listener divides into pages.
	 */
	private int prSize = 0;
	/**
	 * Total page count; the page-size listener never lets it drop below 1, so the page combo
	 * always has an entry.
	 */
	private int tpNum2 = 1;
	/**
	 * Current page, 1-based, copied from cpCb2 whenever its selection changes.
	 */
	private int currPage2 = 1;
	/**
	 * Written on the connectivity thread and read inside later runLater blocks to decide whether
	 * the sync button is enabled.
	 */
	private boolean needSync = false;
	private int lastSelected = -1;
	
	private void setPatchRecordListView(){
		
		// Switching servers tests the agent connection off the FX thread; the query, reset, sync
		// and export buttons stay disabled until the server is usable.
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
					// A single empty row replaces the old server's records while the new one is
					// checked.
					ObservableList<PatchRecordTableVO> objList = FXCollections.observableArrayList();
					objList.add(vo);
					patchRecordTv.setItems(objList);
					
					if(currEcVO != null) {
						
						String qryStr = currEcVO.getServerid().toString();
						String envIp = currEcVO.getServerip();
						String envPort = currEcVO.getAgentport();
						String nchome = currEcVO.getNchome();
						
						// Without an IP or port no agent can be reached, so the buttons stay
						// disabled and no thread is started.
						if (StringUtils.isEmpty(envIp) || StringUtils.isEmpty(envPort)) {
							Platform.runLater(()->{
								AlertUtils.displayError("应用服务器【"+currEcVO.toString()+ "】未配置有效的IP或端口信息，请配置后使用！");
								InterfaceUtils.disableItems(nodeArr, true);
							});
							
							lastQryStr2 = qryStr;
						} else {
							
							// The connectivity test runs on its own thread so the UI thread is not
							// held while the agent answers; every control change goes back through
							// Platform.runLater.
							new Thread(()->{
								
								// Only a production-classified server enables the sync button.
								if (StringUtils.equals(ServerClassify.PRODUCTSERVER.getDesc(), currEcVO.getServerclassify())) {
									
									needSync = true;
								} else {
									
									needSync = false;
								}

								/**连通性测试*/
								AgentService service = new AgentService(envIp, envPort);
								ReturnMsgVO rmv = service.isConnected(nchome);
								// Status 1 marks failure here, as in setPatchRecordCb. The buttons
								// are still enabled, but the method returns before onReset2, so no
								// reset runs.
								if(rmv.getStatus() == 1) {
									
									lastQryStr2 = qryStr;
									Platform.runLater(()->{
									
										AlertUtils.displayError(rmv.getMessage());
										InterfaceUtils.disableItems(nodeArr, false);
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
	 * Fills the filter combos. If loading modules fails, the error is shown and the module combo
	 * holds only the leading "全部" entry.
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
		
		// Dates and search text are cleared so no earlier filter carries over.
		fromdateDp.setValue(null);
		todateDp.setValue(null);
		search2Tf.setText(null);
	}
	
	private void setPatchRecordTable(){
		
		icon2Tc.setCellFactory(col -> _lambda$setPatchRecordTable$28(col));
		operate2Tc.setCellFactory(col -> _lambda$setPatchRecordTable$29(col));
		
		id2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.ID));
		name2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.NAME));
		name2Tc.setCellFactory(col -> _lambda$setPatchRecordTable$30(col));
		
		code2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.CODE));
		code2Tc.setCellFactory(col -> _lambda$setPatchRecordTable$31(col));
		
		status2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.STATUS));
		status2Tc.setCellFactory(col -> _lambda$setPatchRecordTable$32(col));
		
		deploy2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.DEPLOY));
		deploy2Tc.setCellFactory(col -> _lambda$setPatchRecordTable$33(col));
		
		type2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.TYPE));
		issp2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.ISSP));
		issp2Tc.setCellFactory(col -> _lambda$setPatchRecordTable$34(col));
		
		ismp2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.ISMP));
		ismp2Tc.setCellFactory(col -> _lambda$setPatchRecordTable$35(col));
		
		source2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.SOURCE));
		source2Tc.setCellFactory(col -> _lambda$setPatchRecordTable$36(col));
		
		date2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.DATE));
		sync2Tc.setCellValueFactory(new PropertyValueFactory(PatchRecordTableVO.SYNC));
		
		patchRecordTv.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				
				// Losing focus clears the row selection; regaining it reselects the index held in
				// lastSelected.
				if(!patchRecordTv.isFocused()) {
					patchRecordTv.getSelectionModel().clearSelection();
				} else {
					patchRecordTv.getSelectionModel().select(lastSelected);
					lastSelected = patchRecordTv.getSelectionModel().getSelectedIndex();
				}
			}
			
		});
		
		patchRecordTv.setRowFactory(tv -> _lambda$setPatchRecordTable$38(tv));
	}
	
	private void setPatchRecordPage(){
		
		cpCb2.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Integer>() {

			@Override
			public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
				
				if(newValue != null) {
					
					// A single page disables first/previous and next/last together, since page 1
					// is then also tpNum2.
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
		// The default of 10 per page is selected before the listener below is attached, so this
		// first selection does not recompute the page count.
		InterfaceUtils.select(epCb2, 0);
		epCb2.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Integer>() {

			@Override
			public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
				
				if(newValue != null) {
					
					int eachPageNum = epCb2.getValue();
					// Ceiling division. For example, 45 records at 10 per page gives 4 full pages
					// plus a remainder of 5, so 5 pages.
					int pages = prSize / eachPageNum;
					int leftNum = prSize % eachPageNum;
					if(leftNum > 0){
						pages ++;
					}
					
					// With zero records the division yields 0; it is raised to 1 so a page 1
					// always exists.
					if(pages == 0) {
						
						pages = 1;					}
					
					tpNum2 = pages;
					tpLb2.setText("" + tpNum2);
					
					ObservableList<Integer> cpList = FXCollections.observableArrayList();
					for(int i = 1; i <= tpNum2; i++){
						cpList.add(i);
					}
					InterfaceUtils.setItems(cpCb2,cpList);
					// Selecting page 1 fires the page listener above, which resets the navigation
					// buttons and calls onSearchRecord.
					InterfaceUtils.select(cpCb2, 0);
				}
			
			}});
	}
}
