/*
 * Lets the user pick a main application server, check the inspection server nodes behind its
 * agent, and then upgrade them or download a server package. initialize fills the server combo
 * box, installs the table cell renderers and seeds the per-JRE latest versions from local update
 * info. Choosing a server resets the table and enables the check button. onCheck works on a
 * background thread: it refreshes the cached versions from the patch service, asks the agent for
 * node data, saves it, then fills the table on the FX thread and enables upgrade when a node is
 * outdated.
 */
package nc.cloudinspect.ui.controller.setting;

import com.alibaba.fastjson.JSONObject;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.galnovex.sop.patch.client.dto.LatestVersionForClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.baseinfo.EnvConfigInfoService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.enums.ToolType;
import nc.cloudinspect.service.update.VersionUpdate;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.EnvConfigServerInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.EnvConfigServerTableVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckServerController {

	private Logger logger = LogManager.getLogger(this.getClass());

	@FXML
	public GridPane root;
	@FXML
	public GridPane title;
	@FXML
	public Button closebtn;

	@FXML
	private JFXComboBox<ServerVO> envCb;
	@FXML
	private JFXButton chooseBtn;
	@FXML
	private JFXButton updateBtn;
	@FXML
	private JFXButton downloadBtn;

	@FXML
	private TableView<EnvConfigServerTableVO> serverTv;
	@FXML
	private TableColumn<EnvConfigServerTableVO, String> envsipTc;
	@FXML
	private TableColumn<EnvConfigServerTableVO, String> envsportTc;
	@FXML
	private TableColumn<EnvConfigServerTableVO, String> envismainTc;
	@FXML
	private TableColumn<EnvConfigServerTableVO, String> envumpstatusTc;
	@FXML
	private TableColumn<EnvConfigServerTableVO, String> envneedupdateTc;
	@FXML
	private TableColumn<EnvConfigServerTableVO, String> envumpversionTc;

	/**
	 * Keys for both versionMap and toolTypeMap; every entry here needs a toolTypeMap entry, or
	 * onCheck gets a null ToolType.
	 */
	private String[] jreVersions = { "8", "17" };
	/**
	 * Latest known server version per JRE key, stored with spaces; seeded in initialize with
	 * underscores turned into spaces, and raised in onCheck when the patch service reports a newer
	 * one.
	 */
	private Map<String, String> versionMap = new HashMap<String, String>();
	private Map<String, ToolType> toolTypeMap = new HashMap<String, ToolType>();
	/**
	 * Chooses which agent calls onCheck makes: a single-row ultimate query or a full node listing.
	 */
	private boolean isUltimate = false;

	@FXML
	private void onClose() {
		Stage stage = (Stage) root.getScene().getWindow();
		stage.close();
	}

	@FXML
	private void initialize() {

		// Read once when the dialog opens; a later change is not seen by this controller.
		isUltimate = CloudInspect.cloudInspectController.getIsUltimate();

		// 设置表格样式
		envsipTc.setCellValueFactory(new PropertyValueFactory<>(EnvConfigServerTableVO.ENVSIP));
		envsportTc.setCellValueFactory(new PropertyValueFactory<>(EnvConfigServerTableVO.ENVSPORT));
		envismainTc.setCellValueFactory(new PropertyValueFactory<>(EnvConfigServerTableVO.ISMAIN));
		// The renderers read the row object by index instead of using item, so they can test
		// envsip; the blank placeholder row has no envsip and renders as an empty cell.
		envismainTc.setCellFactory(col -> {
			TableCell<EnvConfigServerTableVO, String> cell = new TableCell<EnvConfigServerTableVO, String>() {
				@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					// Cells are reused for other rows, so old text and graphic are cleared before
					// anything else.
					setText(null);
					setGraphic(null);
					if (!empty) {
						EnvConfigServerTableVO vo = (EnvConfigServerTableVO) this.getTableView().getItems()
								.get(this.getIndex());
						String id = vo.getEnvsip();
						if (!StringUtils.isEmpty(id)) {
							Label lb;
							if (StringUtils.equals("Y", vo.getIsmain())) {
								lb = InterfaceUtils.getMiddleLabel();
								lb.setText("是");
							} else {
								lb = InterfaceUtils.getLowLabel();
								lb.setText("否");
							}
							setGraphic(lb);
						}
					}
				}
			};
			return cell;
		});
		// Only "Y" shows as started; any other value, null included, shows as not started.
		envumpstatusTc.setCellValueFactory(new PropertyValueFactory<>(EnvConfigServerTableVO.UMPSTATUS));
		envumpstatusTc.setCellFactory(col -> {
			TableCell<EnvConfigServerTableVO, String> cell = new TableCell<EnvConfigServerTableVO, String>() {
				@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setText(null);
					setGraphic(null);
					if (!empty) {
						EnvConfigServerTableVO vo = (EnvConfigServerTableVO) this.getTableView().getItems()
								.get(this.getIndex());
						String id = vo.getEnvsip();
						if (!StringUtils.isEmpty(id)) {
							Label lb;
							if (StringUtils.equals("Y", vo.getUmpstatus())) {
								lb = InterfaceUtils.getLowLabel();
								lb.setText("已启动");
							} else {
								lb = InterfaceUtils.getHighLabel();
								lb.setText("未启动");
							}
							lb.setPrefSize(60, 20);
							setGraphic(lb);
						}
					}
				}
			};
			return cell;
		});
		envneedupdateTc.setCellValueFactory(new PropertyValueFactory<>(EnvConfigServerTableVO.NEEDUPDATE));
		envneedupdateTc.setCellFactory(col -> {
			TableCell<EnvConfigServerTableVO, String> cell = new TableCell<EnvConfigServerTableVO, String>() {
				@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setText(null);
					setGraphic(null);
					if (!empty) {
						EnvConfigServerTableVO vo = (EnvConfigServerTableVO) this.getTableView().getItems()
								.get(this.getIndex());
						String id = vo.getEnvsip();
						if (!StringUtils.isEmpty(id)) {
							Label lb;
							if (StringUtils.equals("Y", vo.getNeedupdate())) {
								lb = InterfaceUtils.getHighLabel();
								lb.setText("是");
							} else {
								lb = InterfaceUtils.getLowLabel();
								lb.setText("否");
							}
							setGraphic(lb);
						}
					}
				}
			};
			return cell;
		});
		envumpversionTc.setCellValueFactory(new PropertyValueFactory<>(EnvConfigServerTableVO.UMPVERSION));
		envumpversionTc.setCellFactory(col -> {
			TableCell<EnvConfigServerTableVO, String> cell = new TableCell<EnvConfigServerTableVO, String>() {
				@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setText(null);
					setGraphic(null);
					if (!empty) {
						EnvConfigServerTableVO vo = (EnvConfigServerTableVO) this.getTableView().getItems()
								.get(this.getIndex());
						String id = vo.getEnvsip();
						if (!StringUtils.isEmpty(id)) {
							// Joins version and JRE, e.g. umpversion V3.5 and jreversion 17 show
							// as "V3.5 Jre17".
							setText(vo.getUmpversion() + " Jre" + vo.getJreversion());
						}
					}
				}
			};
			return cell;
		});
		// Check and upgrade stay disabled until a server is selected in the combo box.
		InterfaceUtils.disableItems(new Node[] { chooseBtn, updateBtn }, true);

		// 设置应用服务器下拉框
		List<ServerVO> voList = new ArrayList<>();
		ServerService service = new ServerService();
		// Filters for application servers flagged as main server ('Y').
		String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and " + ServerVO.ISMAINSERVER
				+ "='Y'";
		ReturnMsgVO rmv = service.getServerListByCondition(where);
		// Status 1 means failure; voList then stays an empty list, so the combo box is empty but
		// the dialog still opens.
		if (rmv.getStatus() == 1) {
			AlertUtils.displayError(rmv.getMessage());
		} else {
			voList = (List<ServerVO>) rmv.getObject();
			if (voList == null || voList.size() < 1) {
				AlertUtils.displayError("没有配置应用服务器主节点，请配置后重试！");
			}
		}
		ObservableList<ServerVO> objList = FXCollections.observableArrayList();
		objList.addAll(voList);
		InterfaceUtils.setItems(envCb, objList);
		// A new selection drops the previous server's results and disables upgrade, so an upgrade
		// cannot run against results from another server.
		envCb.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ServerVO>() {
			@Override
			public void changed(ObservableValue<? extends ServerVO> observable, ServerVO oldValue, ServerVO newValue) {
				ServerVO vo = envCb.getValue();
				if (vo != null) {
					ObservableList<EnvConfigServerTableVO> defList = FXCollections.observableArrayList();
					defList.add(new EnvConfigServerTableVO());
					serverTv.setItems(defList);
					InterfaceUtils.disableItems(new Node[] { chooseBtn }, false);
					InterfaceUtils.disableItems(new Node[] { updateBtn }, true);
				} else {
					logger.error("未选中应用服务器！");
				}
			}
		});
		InterfaceUtils.setFocused(envCb);
		// One blank row stands in for results until a check has run.
		ObservableList<EnvConfigServerTableVO> envsList = FXCollections.observableArrayList();
		envsList.add(new EnvConfigServerTableVO());
		serverTv.setItems(envsList);
		VersionUpdate vu = new VersionUpdate();
		// Gives each JRE key its locally installed server version as a starting point for
		// onCheck's comparison.
		for (String jreVersion : jreVersions) {
			versionMap.put(jreVersion, StringUtils.replace(vu.getLocalServerUpdateInfo(jreVersion), "_", " "));
		}
		toolTypeMap.put("8", ToolType.inspectServer);
		toolTypeMap.put("17", ToolType.inspectServer17);
	}

	@FXML
	private void onCheck() {
		// Assumes a selection exists; the check button is only enabled after one is made.
		ServerVO server = (ServerVO) envCb.getSelectionModel().getSelectedItem();
		String ip = server.getServerip();
		String port = server.getAgentport();
		String nchome = server.getNchome();
		AgentService ump = new AgentService(ip, port);
		EnvConfigInfoService service = new EnvConfigInfoService();
		// Network calls run here, off the FX thread; the waiting stage is closed on every early
		// return, and the table is only touched later through Platform.runLater.
		new Thread(() -> {
			WaitingStage ws = InterfaceUtils.showNewWaiting(getStage(), "环境节点启动情况检测中……");
			ReturnMsgVO rmv;

			DSPService dsp = new DSPService();
			// 更新Jre版本信息
			rmv = dsp.isPatchConnected();
			// Status 0 is success; if the patch service is unreachable the cached versions are
			// kept and the check carries on.
			if (rmv.getStatus() == 0) {
				VersionUpdate vu = new VersionUpdate();
				for (String jreVersion : jreVersions) {
					ToolType toolType = toolTypeMap.get(jreVersion);
					rmv = dsp.getLatestVersion(toolType.getType());
					if (rmv.getStatus() == 0) {
						LatestVersionForClient lvc = (LatestVersionForClient) rmv.getObject();
						String remoteSFVersion = lvc.getVersion();
						String latestServerVersion = versionMap.get(jreVersion);
						// Downloads only when the remote version compares greater; versionMap
						// keeps the spaced form while the download gets the underscore form,
						// reversing the change made in initialize.
						if (StringUtils.compare(remoteSFVersion, latestServerVersion) > 0) {
							versionMap.put(jreVersion, remoteSFVersion);
							remoteSFVersion = StringUtils.replace(remoteSFVersion, " ", "_");
							vu.downloadNewServer(jreVersion, toolType, remoteSFVersion);
						}
					}
				}
			}
			// 根据是否ultimate，获取数据
			List<EnvConfigServerInfoVO> serverList = new ArrayList<>();
			// Ultimate mode builds one row for the main node itself: defaults first, then the
			// version, upgrade flag and JRE taken from the agent's JSON.
			if (isUltimate) {
				rmv = ump.isConnectedUltimate();
				if (rmv.getStatus() == 1) {
					InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
					return;
				}
				String agentPubKey = (String) rmv.getObject();
				EnvConfigServerInfoVO sivo = new EnvConfigServerInfoVO();
				sivo.setEnvsip(ip);
				sivo.setEnvsport(port);
				sivo.setIsmain("Y");
				sivo.setIsumpstarted("Y");
				sivo.setNeedupdate("N");
				// Placeholder version, replaced once getServerVersion succeeds.
				sivo.setUmpversion("--");
				rmv = ump.getServerVersion(agentPubKey);
				if (rmv.getStatus() == 1) {
					InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
					return;
				}
				JSONObject json = (JSONObject) rmv.getObject();
				sivo.setUmpversion(json.getString("agentFVersion"));
				String needServerUpgrade = json.getString("needServerUpgrade");
				if (StringUtils.equals("Y", needServerUpgrade)) {
					sivo.setNeedupdate("Y");
				}
				sivo.setJreversion(json.getString("jreVesion"));
				InterfaceUtils.closeWaiting(ws);
				serverList.add(sivo);
			} else {
				rmv = ump.isConnected(nchome);
				if (rmv.getStatus() == 1) {
					InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
					return;
				}
				String agentPubKey = (String) rmv.getObject();
				rmv = ump.getServerVersionOnly(agentPubKey);
				if (rmv.getStatus() == 1) {
					InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
					return;
				}
				JSONObject json = (JSONObject) rmv.getObject();
				String agentVersion = json.getString("agentVersion");
				// Agents that StringUtils.compare does not rank above "V3.4" cannot be upgraded
				// from here; the user is told to upgrade by hand.
				if (StringUtils.compare("V3.4", agentVersion) >= 0) {
					InterfaceUtils.closeWaitingErr(ws, "服务端【" + server.getServercode() + "(" + ip + ":" + port + ")】-当前版本【"
							+ agentVersion + "】不支持升级处理，需要手动处理升级！升级后需要在服务端配置产品目录信息，具体操作请参考《云巡检安装及使用指南.pdf》。");
					return;
				}
				rmv = ump.getServerInfos(agentPubKey, nchome, server.getServerid(), server.getIscluster(), ip);
				if (rmv.getStatus() == 1) {
					InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
					return;
				}
				InterfaceUtils.closeWaiting(ws);
				serverList = (List<EnvConfigServerInfoVO>) rmv.getObject();
			}
			// 存入后台库并刷新
			service.saveEnvConfigServerVOs(server.getServerid().toString(), serverList);
			// Results are stored under the server id before the table rows are built from them.
			ObservableList<EnvConfigServerTableVO> envsList = FXCollections.observableArrayList();
			// Set when any node reports needupdate "Y" or its version compares below the
			// versionMap entry for its JRE.
			boolean canUpdate = false;
			for (EnvConfigServerInfoVO vo : serverList) {
				EnvConfigServerTableVO tvo = new EnvConfigServerTableVO();
				tvo.setEnvsip(vo.getEnvsip());
				tvo.setEnvsport(vo.getEnvsport());
				tvo.setIsmain(vo.getIsmain());
				tvo.setUmpstatus(vo.getIsumpstarted());
				tvo.setNeedupdate(vo.getNeedupdate());
				String jreVersion = vo.getJreversion();
				tvo.setJreversion(jreVersion);
				// A node whose JRE is not one of jreVersions gets no entry here.
				String latestServerVersion = versionMap.get(jreVersion);
				if (StringUtils.equals("Y", tvo.getNeedupdate())) {
					canUpdate = true;
				}
				tvo.setUmpversion(vo.getUmpversion());
				if (StringUtils.compare(latestServerVersion, tvo.getUmpversion()) > 0) {
					canUpdate = true;
				}
				envsList.add(tvo);
			}
			// Keeps a blank row when the agent returned no nodes.
			if (envsList.size() < 1) {
				envsList.add(new EnvConfigServerTableVO());
			}
			// Effectively final copy so the runLater lambda can read the result.
			final boolean enableUpdate = canUpdate;
			// Table and button changes must happen on the FX thread.
			Platform.runLater(() -> {
				serverTv.setItems(envsList);
				if (enableUpdate) {
					InterfaceUtils.disableItems(new Node[] { updateBtn }, false);
				} else {
					InterfaceUtils.disableItems(new Node[] { updateBtn }, true);
				}
			});
		}).start();
		// Runs at once, not after the background check finishes.
		InterfaceUtils.setFocused(envCb);
	}

	@FXML
	private void onUpdateServer() {
		// Upgrading restarts the inspection server, so the user must confirm first.
		boolean flag = AlertUtils
				.displayConfirmation("升级会重启云巡检服务端，请确保在所有节点云巡检服务端都空闲时执行。\n是否继续执行升级？");
		if (!flag) {
			return;
		}
		ServerVO server = (ServerVO) envCb.getSelectionModel().getSelectedItem();
		// The upgrade runs off the FX thread; on success onCheck runs again on the FX thread,
		// reads the current selection and refreshes the table and upgrade button.
		new Thread(() -> {
			VersionUpdate vu = new VersionUpdate();
			boolean result = vu.serverUpdate(getStage(), server);
			if (result) {
				// 刷新表格
				Platform.runLater(() -> {
					onCheck();
				});
			}
		}).start();
	}

	@FXML
	private void onDownlowdNew() {
		DirectoryChooser dirChooser = new DirectoryChooser();
		dirChooser.setTitle("请选择附件下载目录");
		File file = dirChooser.showDialog(root.getScene().getWindow());
		// Null when the chooser is cancelled, in which case nothing is downloaded.
		if (file != null) {
			String basePath = file.getAbsolutePath();
			new Thread(() -> {
				VersionUpdate vu = new VersionUpdate();
				vu.downloadNewServer(getStage(), basePath);
			}).start();
		}
	}

	/**
	 * Window of the table, used as owner for the waiting and upgrade dialogs.
	 */
	private Stage getStage() {
		return (Stage) serverTv.getScene().getWindow();
	}
}
