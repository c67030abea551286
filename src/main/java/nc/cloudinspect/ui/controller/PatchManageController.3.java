package nc.cloudinspect.ui.controller;
import com.jfoenix.controls.JFXComboBox;

import java.io.File;
import java.util.Date;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.PatchPriority;
import nc.cloudinspect.service.enums.PatchStatus;
import nc.cloudinspect.service.enums.PatchType;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.utils.CacheUtils;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.ExcelUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ModuleVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.setting.PatchInstallController;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.patch.action.PatchSync;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.utils.ServerCheckUtils;
import nc.cloudinspect.ui.vo.InstallPatchTableVO;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.ehcache.Cache;

public class PatchManageController {

	private Logger logger = LogManager.getLogger(getClass());

	/*-------------------- 未安装补丁 --------------------*/

	@FXML
	private Button showLocalBtn;
	@FXML
	private TextField search1Tf;
	@FXML
	private TableView<InstallPatchTableVO> instPatchTv;
	@FXML
	private TableColumn<InstallPatchTableVO, String> operate1Tc;
	@FXML
	private JFXComboBox<Integer> cpCb1;
	@FXML
	private Label tpLb1;
	@FXML
	private Label sizeLb1;
	@FXML
	private JFXComboBox<Integer> epCb1;

	private boolean isShowNormal = false;
	private boolean isShowManual = false;
	private String lastQryStr1 = "";

	private int piSize = 0;
	private int tpNum1 = 1;
	private int currPage1 = 1;

	private void resetBtn() {
		Platform.runLater(() -> {
			InterfaceUtils.disableItems(new Node[] { showLocalBtn }, false);
			showLocalBtn.setStyle("-fx-text-fill:#000000A6;");
		});
	}

	@FXML
	public void onInstallRefresh() {
		lastQryStr1 = "refresh";
		onInstallSearch();
	}

	@FXML
	private synchronized void onInstallSearch() {
		ObservableList<InstallPatchTableVO> inspItemsEmpty = FXCollections.observableArrayList();
		inspItemsEmpty.add(new InstallPatchTableVO());
		instPatchTv.setItems(inspItemsEmpty);
		String search = StringUtils.trim(search1Tf.getText());
		String qryStr = search + isShowNormal;
		ProductInfoVO pivo = CloudInspect.cloudInspectController.getCurrProductInfo();
		String serviceNum = pivo.getServicenum();
		new Thread(() -> {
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
						piSize = (int) rmv.getObject();
						Platform.runLater(() -> {
							sizeLb1.setText(piSize + "");
							if (epCb1.getSelectionModel().getSelectedIndex() == 0) {
								int eachPageNum = epCb1.getValue();
								int pages = piSize / eachPageNum;
								int leftNum = piSize % eachPageNum;
								if (leftNum > 0) {
									pages++;
								}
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

	@FXML
	private void onFirstPage1() {
		currPage1 = 1;
		InterfaceUtils.select(cpCb1, currPage1 - 1);
	}

	@FXML
	private void onPrePage1() {
		currPage1--;
		if (currPage1 < 1) {
			currPage1 = 1;
		}
		InterfaceUtils.select(cpCb1, currPage1 - 1);
	}

	@FXML
	private void onNextPage1() {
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

	/*-------------------- 补丁记录 --------------------*/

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
	private DatePicker fromdateDp;
	@FXML
	private DatePicker todateDp;
	@FXML
	private TextField search2Tf;

	private String lastQryStr2 = "";
	private String defaultStr = "--";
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
		Cache<String, PatchRecordVO> cache = CacheUtils.getCache(cachename, String.class, PatchRecordVO.class);
		cache.clear();
		lastQryStr2 = "query";
		onSearchRecord();
	}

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
			if (file.exists()) {
				file.delete();
			}
			String filePath = file.getAbsolutePath();
			String nchome = currEcVO.getNchome();
			String serverCode = currEcVO.getServercode();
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
					int left = size % 100000;
					int pages = size / 100000;
					if (left > 0) {
						pages++;
					}
					try {
						SXSSFWorkbook wb = new SXSSFWorkbook(ExcelUtils.getXSSFWorkbook(filePath), 1000);
						if (pages == 0) {
							rmv = service.getPatchRecordDatas(serverCode, agentPubKey, nchome, condition, "");
							if (rmv.getStatus() == 0) {
								List<PatchRecordVO> prList = (List<PatchRecordVO>) rmv.getObject();
								patchRecordToExcel(wb, filePath, prList, 0);
							} else {
								InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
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
								}
							}
						}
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

}
