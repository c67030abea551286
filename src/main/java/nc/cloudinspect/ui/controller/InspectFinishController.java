/*
 * Shows the details of one inspection record: initialize loads the record and its results through
 * InspectRecordService, using the static recordid and flag that callers must set before the FXML
 * is loaded. The results are counted to give the error number, and showScore picks a colour band
 * from the score. loadPatchResults builds the server summary and patch tables from the
 * safety-patch results, or hides that section. loadStepResults then groups every result into one
 * table per step. The isSP flag and the loaded record are shared with the button handlers, which
 * pass work to PatchBatchInstall, DependPatchInfo, InterfaceUtils and the main controller.
 */
package nc.cloudinspect.ui.controller;

import com.alibaba.fastjson.JSONObject;
import com.jfoenix.controls.JFXButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nc.cloudinspect.service.baseinfo.InspectModelService;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.InspectType;
import nc.cloudinspect.service.enums.PatchPriority;
import nc.cloudinspect.service.enums.RecordStatus;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectResultPatchVO;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectStepVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.DependPatchInfo;
import nc.cloudinspect.ui.patch.action.PatchBatchInstall;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.ServerPatchInfoVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 体检结果详情（fxml/InspectFinish.fxml）：记录得分、各步骤体检指标的结果值与比较结果；
 * 安全补丁检测结果另有服务器汇总、补丁列表、一键安装、依赖补丁及重新检测。
 */
public class InspectFinishController {
	/**
	 * Per-instance logger; it is used only when one server's patch list fails to load.
	 */
	private Logger logger = LogManager.getLogger(this.getClass());

	// 体检记录ID
	public static Long recordid;
	// true：体检完成后直接查看；false：从历史记录查看
	public static boolean flag;

	@FXML
	public VBox root;
	@FXML
	public GridPane title;
	@FXML
	private Label titleLb;
	@FXML
	private Button backBtn;
	@FXML
	private HBox topBG;
	@FXML
	private ImageView circle;
	@FXML
	private Label scoreLb;
	@FXML
	private Label unitLb;
	@FXML
	private Label tipLb;
	@FXML
	private Label typeLb;
	@FXML
	private Label itemsLb;
	@FXML
	private Label modelLb;
	@FXML
	private Label timeLb;
	@FXML
	private JFXButton downloadBtn;
	// 安全补丁检测
	@FXML
	private VBox spVb;
	@FXML
	private TableView<ServerPatchInfoVO> serverTv;
	@FXML
	private TableColumn<ServerPatchInfoVO, String> spServerCol;
	@FXML
	private TableColumn<ServerPatchInfoVO, String> spNchomeCol;
	@FXML
	private TableColumn<ServerPatchInfoVO, String> spVersionCol;
	@FXML
	private TableColumn<ServerPatchInfoVO, String> spHighCol;
	@FXML
	private TableColumn<ServerPatchInfoVO, String> spBatchCol;
	@FXML
	private TableView<InspectResultPatchVO> patchTv;
	@FXML
	private TableColumn<InspectResultPatchVO, String> ptCheckCol;
	@FXML
	private TableColumn<InspectResultPatchVO, String> ptServerCol;
	@FXML
	private TableColumn<InspectResultPatchVO, String> ptCodeCol;
	@FXML
	private TableColumn<InspectResultPatchVO, String> ptNameCol;
	@FXML
	private TableColumn<InspectResultPatchVO, Integer> ptLevelCol;
	@FXML
	private TableColumn<InspectResultPatchVO, String> ptStatusCol;
	@FXML
	private TableColumn<InspectResultPatchVO, String> ptDependCol;
	@FXML
	private TableColumn<InspectResultPatchVO, String> ptBatchCol;
	@FXML
	private Label spTipLb;
	@FXML
	private JFXButton dependBtn;
	@FXML
	private JFXButton installBtn;
	@FXML
	private JFXButton rescanBtn;
	// 体检步骤结果
	@FXML
	private VBox stepVb;

	/**
	 * Set in initialize only if the record loads; onDownload and getRecord read it afterwards.
	 */
	private InspectRecordVO record;
	/**
	 * True when the record type equals InspectType.SP's description; it switches the wording
	 * between 检测 and 体检 and controls whether rescanBtn is shown.
	 */
	private boolean isSP = false;
	private InspectRecordService recordService = new InspectRecordService();
	private InspectModelService modelService = new InspectModelService();

	public InspectRecordVO getRecord() {
		return record;
	}

	@FXML
	private void initialize() {
		// When the page is opened from history, the back button reads 返回 instead of its FXML text.
		if (!flag) {
			backBtn.setText("返回");
		}
		ReturnMsgVO rmv = recordService.getInspectRecord(recordid);
		// Status 1 is ReturnMsgVO.FAIL; on failure the page stays at its FXML defaults and nothing
		// below runs.
		if (rmv.getStatus() == 1) {
			AlertUtils.displayError(rmv.getMessage());
			return;
		}
		record = (InspectRecordVO) rmv.getObject();
		isSP = StringUtils.equals(InspectType.SP.getDesc(), record.getType());
		String name = isSP ? "检测" : "体检";
		titleLb.setText(isSP ? "安全检测结果" : "体检结果");
		downloadBtn.setText("下载" + name + "报告");
		typeLb.setText(name + "类型：" + record.getType());
		itemsLb.setText(name + "项目：" + record.getItems());
		modelLb.setText(name + "模型：" + record.getModelinfo());
		// The end time goes through nullToString because a record may have no end time.
		timeLb.setText(name + "时间：" + record.getStarttime() + " 至 " + StringUtils.nullToString(record.getEndtime()));
		rmv = recordService.getInspectResultList(recordid);
		if (rmv.getStatus() == 1) {
			AlertUtils.displayError(rmv.getMessage());
			return;
		}
		List<InspectResultVO> results = (List<InspectResultVO>) rmv.getObject();
		// Counts results whose iserror is exactly "Y"; any other value, including null, counts as
		// normal.
		int errorNum = 0;
		for (InspectResultVO result : results) {
			if (StringUtils.equals("Y", result.getIserror())) {
				errorNum++;
			}
		}
		this.showScore(record.getScore());
		// The stored status is compared with the enum ordinal, so the order of RecordStatus
		// constants must match the stored values.
		if (record.getStatus() == RecordStatus.CANCEL.ordinal()) {
			tipLb.setText("本次" + name + "已取消！");
		} else {
			tipLb.setText("本次" + name + "共 " + results.size() + " 项结果，其中异常 " + errorNum + " 项。");
		}
		// Both loaders get the full list: the patch loader keeps only PATCHSP001 results, while
		// the step tables show every result, patch rows included.
		this.loadPatchResults(results);
		this.loadStepResults(results);
	}

	// 得分及背景：80分及以上蓝色，60至80分黄色，60分以下红色
	private void showScore(String score) {
		scoreLb.setText(score);
		String bg = "img/bg_100_blue.png";
		String icon = "img/icon_100_blue.png";
		// A score that is the NULL description, or that is not numeric once its dots are removed,
		// is shown as raw text with the unit hidden and keeps the blue images.
		if (StringUtils.equals(CompareResult.NULL.getDesc(), score) || !StringUtils.isNumeric(StringUtils.remove(score, '.'))) {
			unitLb.setVisible(false);
		} else {
			// Example: "85.6" shows 86 in blue; "72.0" shows 72 in yellow; "59.5" shows 60 but is
			// red, because the band uses the unrounded value.
			double dscore = Double.valueOf(score);
			scoreLb.setText(String.valueOf(Math.round(dscore)));
			if (dscore < 80 && dscore >= 60) {
				bg = "img/bg_80_yellow.png";
				icon = "img/icon_80_yellow.png";
			} else if (dscore < 60) {
				bg = "img/bg_60_red.png";
				icon = "img/icon_60_red.png";
			}
		}
		// Images are loaded from the classpath relative to CloudInspect. The background repeats by
		// ROUND horizontally and does not repeat vertically.
		BackgroundImage myBI = new BackgroundImage(new Image(CloudInspect.class.getResourceAsStream(bg)),
				BackgroundRepeat.ROUND, BackgroundRepeat.NO_REPEAT, BackgroundPosition.DEFAULT, BackgroundSize.DEFAULT);
		topBG.setBackground(new Background(myBI));
		circle.setImage(new Image(CloudInspect.class.getResourceAsStream(icon)));
	}

	// 各步骤的体检指标：服务器、指标、结果值、标准值、比较结果、说明
	private void loadStepResults(List<InspectResultVO> results) {
		// Maps a step ID to its definition for the headings. If getAllInspectStep fails, the map
		// stays empty and each heading falls back to the bare step ID.
		Map<Long, InspectStepVO> stepMap = new HashMap<Long, InspectStepVO>();
		ReturnMsgVO rmv = modelService.getAllInspectStep();
		if (rmv.getStatus() == 0) {
			for (InspectStepVO step : (List<InspectStepVO>) rmv.getObject()) {
				stepMap.put(step.getStepid(), step);
			}
		}
		// TreeMap makes the step sections appear in ascending step-ID order, whatever order the
		// results arrive in.
		Map<Long, List<InspectResultVO>> stepResults = new TreeMap<Long, List<InspectResultVO>>();
		for (InspectResultVO result : results) {
			stepResults.computeIfAbsent(result.getStepid(), k -> new ArrayList<InspectResultVO>()).add(result);
		}
		List<Node> children = new ArrayList<Node>();
		for (Map.Entry<Long, List<InspectResultVO>> entry : stepResults.entrySet()) {
			InspectStepVO step = stepMap.get(entry.getKey());
			List<InspectResultVO> list = entry.getValue();
			int errorNum = 0;
			for (InspectResultVO result : list) {
				if (StringUtils.equals("Y", result.getIserror())) {
					errorNum++;
				}
			}
			// Heading is "steptype - stepname" when the step is known, otherwise the numeric ID.
			String stepName = step == null ? String.valueOf(entry.getKey()) : step.getSteptype() + " - " + step.getStepname();
			Label lb = new Label(stepName + "（" + list.size() + " 项，异常 " + errorNum + " 项）");
			lb.getStyleClass().add("title-label");
			TableView<InspectResultVO> tv = new TableView<InspectResultVO>(FXCollections.observableArrayList(list));
			tv.getColumns().add(this.column("服务器", InspectResultVO.SERVERIP, 170));
			tv.getColumns().add(this.column("体检指标", InspectResultVO.TARGETNAME, 170));
			tv.getColumns().add(this.column("结果值", InspectResultVO.RESULTVALUE, 130));
			tv.getColumns().add(this.column("标准值", InspectResultVO.TARGETVALUE, 110));
			TableColumn<InspectResultVO, String> compareCol = this.column("比较结果", InspectResultVO.COMPARERESULT, 80);
			// Values other than the NORMAL description are shown in red. The style is reset on
			// every update because cells are reused across rows, so a red style would otherwise
			// remain on a normal row.
			compareCol.setCellFactory(col -> new TableCell<InspectResultVO, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setText(empty ? null : item);
					boolean normal = StringUtils.equals(CompareResult.NORMAL.getDesc(), item);
					setStyle(empty || normal ? "" : "-fx-text-fill: #f12b32;");
				}
			});
			tv.getColumns().add(compareCol);
			tv.getColumns().add(this.column("说明", InspectResultVO.FAILMESSAGE, 340));
			tv.setFixedCellSize(28);
			// The height shows up to 12 rows of 28 px plus the header row and 4 px. Example: 5
			// results give 28*6+4=172, and 20 results give 28*13+4=368 with the rest scrolling.
			tv.setPrefHeight(28 * (Math.min(list.size(), 12) + 1) + 4);
			children.add(lb);
			children.add(tv);
		}
		// The label/table pairs are collected first and added in one call, in step order.
		stepVb.getChildren().addAll(children);
	}

	/**
	 * Builds a column whose value comes from the bean property named by property, read through
	 * PropertyValueFactory's getter lookup, with the given preferred width.
	 */
	private <S, T> TableColumn<S, T> column(String text, String property, double width) {
		TableColumn<S, T> col = new TableColumn<S, T>(text);
		col.setCellValueFactory(new PropertyValueFactory<S, T>(property));
		col.setPrefWidth(width);
		return col;
	}

	// 安全补丁检测：服务器汇总及补丁列表，未安装的补丁默认勾选供一键安装
	private void loadPatchResults(List<InspectResultVO> results) {
		List<ServerPatchInfoVO> spiList = new ArrayList<ServerPatchInfoVO>();
		List<InspectResultPatchVO> patchList = new ArrayList<InspectResultPatchVO>();
		// Counts preselected patches across all servers; it feeds the tip text and whether
		// installBtn is enabled.
		int uninsNum = 0;
		for (InspectResultVO result : results) {
			// Only results with target code PATCHSP001 carry safety-patch data; each one is one
			// server/NC home row.
			if (!StringUtils.equals("PATCHSP001", result.getTargetcode())) {
				continue;
			}
			ServerPatchInfoVO spi = new ServerPatchInfoVO();
			spi.setServerinfo(result.getServerip());
			spi.setNchome(result.getNchome());
			spi.setSpversion(result.getSpversion());
			if (StringUtils.isNotEmpty(result.getApptargetvalue())) {
				// Example: {"allNum":10,"insNum":7,"uninsNum":3,"uninsHnum":1} becomes
				// 共10个，已安装7个，未安装3个（高危1个）. fastjson's getIntValue gives 0 for a missing key.
				JSONObject json = JSONObject.parseObject(result.getApptargetvalue());
				spi.setHighinfo("共" + json.getIntValue("allNum") + "个，已安装" + json.getIntValue("insNum") + "个，未安装"
						+ json.getIntValue("uninsNum") + "个（高危" + json.getIntValue("uninsHnum") + "个）");
			} else {
				// Without JSON data, the row shows the result's fail message instead.
				spi.setHighinfo(result.getFailmessage());
			}
			spiList.add(spi);
			ReturnMsgVO rmv = recordService.getInspectResultPatchList(result.getResultid());
			// The server row is already added, so a failed patch-list query leaves that server in
			// the summary with no patches listed; the error is only logged.
			if (rmv.getStatus() == 1) {
				logger.error(rmv.getMessage());
				continue;
			}
			List<InspectResultPatchVO> list = (List<InspectResultPatchVO>) rmv.getObject();
			// Sorted by InspectResultPatchVO's own compareTo, within each server; servers keep
			// result order.
			Collections.sort(list);
			for (InspectResultPatchVO patch : list) {
				// Server ID, IP and NC home are copied onto each patch because patch rows from all
				// servers share one table and batch install needs to know each patch's server.
				patch.setServerid(result.getServerid());
				patch.setServerinfo(result.getServerip());
				patch.setNchome(result.getNchome());
				// Every installable patch starts checked, so uninsNum is also the number of
				// installable patches.
				patch.setCheck(this.canInstall(patch));
				if (patch.isCheck()) {
					uninsNum++;
				}
				patchList.add(patch);
			}
		}
		// No PATCHSP001 result means no patch section: it is hidden and the table setup below is
		// skipped.
		if (spiList.isEmpty()) {
			InterfaceUtils.showOrHide(new Node[] { spVb }, false);
			return;
		}
		spServerCol.setCellValueFactory(new PropertyValueFactory<>(ServerPatchInfoVO.SERVERINFO));
		spNchomeCol.setCellValueFactory(new PropertyValueFactory<>(ServerPatchInfoVO.NCHOME));
		spVersionCol.setCellValueFactory(new PropertyValueFactory<>(ServerPatchInfoVO.SPVERSION));
		spHighCol.setCellValueFactory(new PropertyValueFactory<>(ServerPatchInfoVO.HIGHINFO));
		spBatchCol.setCellValueFactory(new PropertyValueFactory<>(ServerPatchInfoVO.BATCHMESSAGE));
		serverTv.setItems(FXCollections.observableArrayList(spiList));
		serverTv.setFixedCellSize(28);
		// Every server row is visible: 28 px per row plus the header row and 4 px.
		serverTv.setPrefHeight(28 * (spiList.size() + 1) + 4);

		// The checkbox is rebuilt on each update from the row's VO. Its state is written back to
		// the VO's check flag, so selections survive scrolling and reach PatchBatchInstall through
		// patchTv's items.
		ptCheckCol.setCellFactory(col -> new TableCell<InspectResultPatchVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				setGraphic(null);
				if (!empty) {
					InspectResultPatchVO patch = getTableView().getItems().get(getIndex());
					CheckBox cb = new CheckBox();
					cb.setSelected(patch.isCheck());
					// Non-installable patches get a disabled box, so users can only untick
					// preselected patches or tick them again.
					cb.setDisable(!canInstall(patch));
					cb.setOnAction(event -> patch.setCheck(cb.isSelected()));
					setGraphic(cb);
				}
			}
		});
		ptServerCol.setCellValueFactory(new PropertyValueFactory<>(InspectResultPatchVO.SERVERINFO));
		ptCodeCol.setCellValueFactory(new PropertyValueFactory<>(InspectResultPatchVO.PATCHCODE));
		ptNameCol.setCellValueFactory(new PropertyValueFactory<>(InspectResultPatchVO.PATCHNAME));
		ptLevelCol.setCellValueFactory(new PropertyValueFactory<>(InspectResultPatchVO.PATCHLEVEL));
		// Shows the name of the PatchPriority whose code equals the level as a string; an
		// unmatched level shows "--", and a null level shows nothing. Example: level 2 matches the
		// priority with code "2".
		ptLevelCol.setCellFactory(col -> new TableCell<InspectResultPatchVO, Integer>() {
			@Override
			protected void updateItem(Integer item, boolean empty) {
				super.updateItem(item, empty);
				String text = null;
				if (!empty && item != null) {
					text = "--";
					for (PatchPriority priority : PatchPriority.values()) {
						if (StringUtils.equals(priority.getCode(), String.valueOf(item))) {
							text = priority.getName();
						}
					}
				}
				setText(text);
			}
		});
		ptStatusCol.setCellValueFactory(new PropertyValueFactory<>(InspectResultPatchVO.INSTALLMESSAGE));
		ptDependCol.setCellValueFactory(new PropertyValueFactory<>(InspectResultPatchVO.DPATCHNAME));
		ptBatchCol.setCellValueFactory(new PropertyValueFactory<>(InspectResultPatchVO.BATCHMESSAGE));
		patchTv.setItems(FXCollections.observableArrayList(patchList));
		patchTv.setFixedCellSize(28);
		// Shows at most 10 patch rows before scrolling.
		patchTv.setPrefHeight(28 * (Math.min(patchList.size(), 10) + 1) + 4);
		spTipLb.setText("未安装的安全补丁 " + uninsNum + " 个（已勾选），一键安装前请先停止产品服务。");
		// 旗舰版产品不提供补丁管理；重新检测只用于安全检测记录
		boolean isUltimate = CloudInspect.cloudInspectController.getIsUltimate();
		// Install and dependency buttons are hidden for the ultimate edition, whatever the record
		// type.
		InterfaceUtils.showOrHide(new Node[] { installBtn, dependBtn }, !isUltimate);
		// A non-SP record that contains PATCHSP001 results shows the patch tables without the
		// rescan button.
		InterfaceUtils.showOrHide(new Node[] { rescanBtn }, isSP);
		// uninsNum 0 means no patch is installable, since every installable patch was preselected.
		installBtn.setDisable(uninsNum == 0);
	}

	// 未安装（5）或待更新（3）且检测成功的补丁可以安装
	private boolean canInstall(InspectResultPatchVO patch) {
		// A null install state counts as 0, which is never installable.
		int hasinstalled = patch.getHasinstalled() == null ? 0 : patch.getHasinstalled();
		// Besides codes 5 and 3, the patch must not be marked failed ("Y") and must have a real
		// patch ID, not the "--" placeholder.
		return (hasinstalled == 5 || hasinstalled == 3) && !StringUtils.equals("Y", patch.getIsfailed())
				&& !StringUtils.equals("--", patch.getPatchid());
	}

	@FXML
	private void onBatchInstall() {
		// batchInstall waits for its waiting stage on the FX thread, so it runs on its own thread.
		new Thread(() -> new PatchBatchInstall(serverTv, patchTv).batchInstall()).start();
	}

	@FXML
	private void onDependPatch() {
		// Uses the highlighted row, not the checkboxes. A patch with a blank dependency code has
		// nothing to show.
		InspectResultPatchVO patch = patchTv.getSelectionModel().getSelectedItem();
		if (patch == null || StringUtils.isBlank(patch.getDpatchcode())) {
			AlertUtils.displayWarning("请先选择一个有依赖补丁的补丁！");
			return;
		}
		Stage stage = new Stage();
		// The modal stage blocks the rest of the application until the dependency window closes;
		// patchTv is passed along with the patch.
		stage.initModality(Modality.APPLICATION_MODAL);
		DependPatchInfo.start(stage, patch, patchTv);
	}

	@FXML
	private void onRescan() {
		CloudInspect.cloudInspectController.safePatchReScan();
	}

	@FXML
	private void onDownload() {
		// The record's ID and inspection time identify the local report, and isSP selects the
		// safety-check report type.
		InterfaceUtils.downloadLocalReport(record.getRecordid(), record.getInspecttime(), isSP);
	}

	@FXML
	private void onHome() {
		CloudInspect.cloudInspectController.onReturnMain();
		// 体检完成后返回首页时刷新首页得分
		if (flag) {
			CloudInspect.cloudInspectController.initPage();
		}
	}

	@FXML
	private void onMini() {
		CloudInspect.cloudInspectController.minimizeWin();
	}

	@FXML
	private void onClose() {
		CloudInspect.cloudInspectController.onCloseWin();
	}
}
