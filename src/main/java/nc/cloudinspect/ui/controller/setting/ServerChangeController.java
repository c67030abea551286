/*
 * Lets the user pick application servers to inspect with multi-select check boxes in tv1, and at
 * most one database server with radio buttons in tv2. initialize decides whether database
 * selection counts, then calls loadData. loadData shows the licence counts from the static json,
 * fetches both server lists, converts them to ServerConvert rows and wires the selection cells.
 * Those cells write each choice into the row's check flag, and onConfirm reads only those flags,
 * not the controls. onConfirm counts distinct unauthorized IPs against the free licences, asks for
 * confirmation, then saves authorized IPs and marks the selected servers.
 */
package nc.cloudinspect.ui.controller.setting;

import com.alibaba.fastjson.JSONObject;
import com.jfoenix.controls.JFXButton;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import nc.cloudinspect.service.baseinfo.AuthorizedServerService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.AuthorizeStatus;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.AuthorizedServerVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.vo.ServerConvert;

/**  
 * @描述: 切换体检服务器页面
 */
public class ServerChangeController {

	@FXML private VBox root;
	@FXML private GridPane title;
	@FXML private Label lb1;

	// 定义按钮组
	private final List<CheckBox> group1 = new ArrayList<CheckBox>();
	/**
	 * Shared by every radio button in tv2, so selecting one row's button deselects the others on
	 * screen.
	 */
	private final ToggleGroup group2 = new ToggleGroup();

	@FXML private TableView<ServerConvert> tv1;
	@FXML private TableColumn<ServerConvert, String> tcol_check1;
	@FXML private TableColumn<ServerConvert, String> tcol_name1;
	@FXML private TableColumn<ServerConvert, String> tcol_ip1;
	@FXML private TableColumn<ServerConvert, String> tcol_port1;
	@FXML private TableColumn<ServerConvert, String> tcol_type1;
	@FXML private TableColumn<ServerConvert, String> tcol_dt1;
	@FXML private TableColumn<ServerConvert, String> used1;

	@FXML private TableView<ServerConvert> tv2;
	@FXML private TableColumn<ServerConvert, String> tcol_check2;
	@FXML private TableColumn<ServerConvert, String> tcol_name2;
	@FXML private TableColumn<ServerConvert, String> tcol_ip2;
	@FXML private TableColumn<ServerConvert, String> tcol_port2;
	@FXML private TableColumn<ServerConvert, String> tcol_type2;
	@FXML private TableColumn<ServerConvert, String> tcol_dt2;
	@FXML private TableColumn<ServerConvert, String> used2;

	@FXML private TableColumn<ServerConvert, Long> serverid1;
	@FXML private TableColumn<ServerConvert, Long> serverid2;

	@FXML private JFXButton confirmBtn;
	@FXML private JFXButton cancelBtn;

	private List<ServerVO> syslist = new ArrayList<ServerVO>();
	private List<ServerVO> dblist = new ArrayList<ServerVO>();
	private ServerService serveritf = new ServerService();
	/**
	 * When false, onConfirm skips tv2 entirely, so no database server is validated or marked.
	 */
	private boolean checkDB = true;

	/**
	 * Licence counts read by the keys freeNum, takenNum and allNum. It is never assigned in this
	 * class; null means the counts were not obtained and the page is disabled.
	 */
	public static JSONObject json; // <-- 授权数信息

	/** ------------------------------ UI 通用控制器 ------------------------------ */
	@FXML
	private void onHome() {
		// 返回到 首页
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

	@FXML
	private void onConfirm() {
		// Collects every message from the checks and service calls; at the end, an empty buffer is
		// the sole success test.
		StringBuffer msg = new StringBuffer();
		if (json == null) {
			msg.append("服务器授权信息获取失败，请重新打开设置页面！");
			AlertUtils.displayError(msg.toString());
		} else {
			int freeNum = json.getIntValue("freeNum");
			int unAuthoredNum = 0;
			// Distinct IPs of checked, unauthorized rows from both tables. An app server and a
			// database server on the same IP therefore take one licence, not two.
			List<String> serveripList = new ArrayList();
			List<Long> appidList = new ArrayList<Long>();
			List<Long> dbidList = new ArrayList<Long>();

			// 数据库检查服务器
			if (this.checkDB) {
				ObservableList<ServerConvert> rlist2 = tv2.getItems();
				if (null != rlist2 && rlist2.size() > 0) {
					for (ServerConvert sc : rlist2) {
						if (sc.getCheck()) {
							dbidList.add(sc.getServerid());
							// 取出未授权数据库服务器的IP地址
							if (sc.getAuthorizestatus() == null || StringUtils.equals(sc.getAuthorizestatus(), AuthorizeStatus.UNAUTHORIZED.getDesc())) {
								String ip = sc.getServerip();
								if (!serveripList.contains(ip)) {
									serveripList.add(ip);
								}
							}
						}
					}
				}
				// The radio handler normally leaves one checked row, but this rejects two or more
				// before anything is saved.
				if (null != dbidList && dbidList.size() > 1) {
					msg.append("只能选择一台数据库服务器进行体检，请重新设置！");
					AlertUtils.displayWarning(msg.toString());
					return;
				}
			}
			// 业务检查服务器
			ObservableList<ServerConvert> rlist1 = tv1.getItems();
			if (rlist1 == null || rlist1.size() < 1) {
				msg.append("未配置应用服务器信息，请先到体检服务器设置中配置应用服务器信息！");
				AlertUtils.displayWarning(msg.toString());
				return;
			} else if (rlist1.size() == 1 && rlist1.get(0).getServerid() == 0) {
				msg.append("未配置应用服务器信息，请先到体检服务器设置中配置应用服务器信息！");
				AlertUtils.displayWarning(msg.toString());
				return;
			}
			for (ServerConvert sc : rlist1) {
				if (sc.getCheck()) {
					appidList.add(sc.getServerid());
					// 取出未授权服务器的IP地址
					if (sc.getAuthorizestatus() == null || StringUtils.equals(sc.getAuthorizestatus(), AuthorizeStatus.UNAUTHORIZED.getDesc())) {
						String ip = sc.getServerip();
						if (!serveripList.contains(ip)) {
							serveripList.add(ip);
						}
					}
				}
			}

			if (appidList == null || appidList.size() < 1) {
				msg.append("需要选择至少一台应用服务器进行体检，请重新设置！");
				AlertUtils.displayWarning(msg.toString());
				return;
			}

			// Example: freeNum 2 with three distinct unauthorized IPs gives 3 > 2, so a warning is
			// shown and nothing is saved.
			unAuthoredNum = serveripList.size();
			if (unAuthoredNum > freeNum) {
				msg.append("选择体检的未授权服务器数量，超过可用授权数，请重新设置！");
				AlertUtils.displayWarning(msg.toString());
			} else {
				boolean flag = true;
				// 切换服务器需要占用的数量(去除重复服务器IP)
				if (unAuthoredNum > 0) {
					// Confirmation is asked only when new licences would be taken; with zero, the
					// save proceeds directly.
					flag = AlertUtils.displayConfirmation("当前选择的体检服务器将新占用" + unAuthoredNum + "个授权数。'确定'，将占用授权数； '取消'，请重新设置。");
				}

				if (flag) {
					ReturnMsgVO rmv = null;
					AuthorizedServerService service = new AuthorizedServerService();
					// 保存已授权的服务器IP
					for (String ip : serveripList) {
						AuthorizedServerVO authorizedServer = new AuthorizedServerVO();
						authorizedServer.setServerip(ip);
						authorizedServer.setServername(ip);
						rmv = service.saveAuthorizedServer(authorizedServer);
						if (rmv.getStatus() == 1) {
							msg.append(rmv.getMessage() + "\n");
						}
					}

					// 标记已选中的业务服务器
					rmv = serveritf.updateAppServerListSelected(appidList);
					if (rmv.getStatus() == 1) {
						msg.append(rmv.getMessage() + "\n");
					}

					// 标记已选中的数据库服务器
					if (null != dbidList && dbidList.size() > 0) {
						rmv = serveritf.updateDBServerSelected(dbidList.get(0));
						if (rmv.getStatus() == 1) {
							msg.append(rmv.getMessage() + "\n");
						}
					}

					// Only when no save or update returned an error does the page report success
					// and return home; otherwise all errors show together and the page stays open.
					if (StringUtils.isEmpty(msg.toString())) {
						AlertUtils.displayInformation("切换体检服务器设置保存成功！");
						onHome(); // <-- 返回首页
					} else {
						AlertUtils.displayError(msg.toString());
					}
				}
			}
		}
	}

	@FXML
	public void initialize() {
		// 判断是否检查数据库服务器
		checkDB = CloudInspect.cloudInspectController.getCurrProductInfo().hasServiceNum() && !CloudInspect.cloudInspectController.getIsUltimate();
		loadData();
	}

	public void loadData() {
		StringBuffer sb = new StringBuffer();

		// 授权服务器数
		if (json != null) {
			Integer freeNum = json.getIntValue("freeNum");
			Integer takenNum = json.getIntValue("takenNum");
			Integer allNum = json.getIntValue("allNum");
			lb1.setText("云巡检授权数【" + allNum + "】，已占用【" + takenNum + "】，剩余【" + freeNum + "】。");
		} else {
			// Without licence counts, both tables and the confirm button are disabled, so
			// onConfirm cannot run.
			tv1.setDisable(true);
			tv2.setDisable(true);
			confirmBtn.setDisable(true);
		}

		// 应用服务器
		CheckBox cbAll = new CheckBox("");
		cbAll.setStyle("-fx-mark-color: #537CFF ;");
		tcol_check1.setGraphic(cbAll);
		// 全选
		cbAll.setOnMouseClicked(me -> {
			ObservableList<ServerConvert> applist = tv1.getItems();
			// 数据
			for (ServerConvert scT : applist) {
				scT.setCheck(cbAll.isSelected());
			}
			// 界面
			for (CheckBox cb : group1) {
				cb.setSelected(cbAll.isSelected());
			}
		});
		tcol_check1.setCellFactory(col -> {
			TableCell<ServerConvert, String> cell = new TableCell<ServerConvert, String>() {
				@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setText(null);// <--给定基准
					// Cells are reused for other rows, so the old box is dropped from group1
					// before being replaced; otherwise select-all would also tick boxes no longer
					// on screen.
					group1.remove(getGraphic());
					setGraphic(null);
					// 单选
					if (!empty) {
						CheckBox cb1 = new CheckBox("");
						cb1.setStyle("-fx-mark-color: #537CFF ;");
						// The row is looked up by the cell's current index because the item
						// argument is the column's String value, not the row.
						ServerConvert sc = (ServerConvert) getTableView().getItems().get(getIndex());
						if (sc.getCheck()) {
							cb1.setSelected(true);// 渲染
						}
						// 逻辑
						cb1.setOnMouseClicked(me -> {
							// Looked up again at click time, since the cell may show a different
							// row than when the box was created.
							ServerConvert sc1 = (ServerConvert) getTableView().getItems().get(getIndex());
							sc1.setCheck(cb1.isSelected());// 保存值到数据
						});
						// 剔除无效数据
						if (sc.getServerid() != 0) {
							group1.add(cb1);// 收集到组中
							setGraphic(cb1);
						}
					}
				}
			};
			return cell;
		});

		tcol_name1.setCellValueFactory(new PropertyValueFactory(ServerConvert.SERVERNAME));
		tcol_ip1.setCellValueFactory(new PropertyValueFactory(ServerConvert.SERVERIP));
		tcol_port1.setCellValueFactory(new PropertyValueFactory(ServerConvert.SERVICEPORT));
		tcol_type1.setCellValueFactory(new PropertyValueFactory(ServerConvert.SERVERCLASSIFY));
		tcol_dt1.setCellValueFactory(new PropertyValueFactory(ServerConvert.MWTYPE));
		used1.setCellValueFactory(new PropertyValueFactory(ServerConvert.AUTHORIZESTATUS));
		serverid1.setCellValueFactory(new PropertyValueFactory(ServerConvert.SERVERID));
		tv1.setEditable(true);

		tcol_check2.setCellFactory(col -> {
			TableCell<ServerConvert, String> cell = new TableCell<ServerConvert, String>() {
				@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setText(null);// <--给定基准
					setGraphic(null);
					// 单选
					if (!empty) {
						RadioButton rb1 = new RadioButton("");
						rb1.setToggleGroup(group2);
						rb1.setStyle("-fx-mark-color: #537CFF ;");
						ServerConvert sc = (ServerConvert) getTableView().getItems().get(getIndex());
						if (sc.getCheck()) {
							rb1.setSelected(true);// 渲染
						}
						// 逻辑
						rb1.setOnMouseClicked(me -> {
							// Clearing every row's flag before setting this one keeps at most one
							// database row checked in the data, matching the toggle group.
							if (rb1.isSelected()) {// 如果选中, 先清空
								ObservableList<ServerConvert> dblist = getTableView().getItems();
								for (ServerConvert scT : dblist) {
									scT.setCheck(false);
								}
							}
							ServerConvert sc1 = (ServerConvert) getTableView().getItems().get(getIndex());
							sc1.setCheck(rb1.isSelected());// 保存值到数据
						});
						// 剔除无效数据
						if (sc.getServerid() != 0) {
							setGraphic(rb1);
						}
					}
				}
			};
			return cell;
		});
		tcol_name2.setCellValueFactory(new PropertyValueFactory(ServerConvert.SERVERNAME));
		tcol_ip2.setCellValueFactory(new PropertyValueFactory(ServerConvert.SERVERIP));
		tcol_port2.setCellValueFactory(new PropertyValueFactory(ServerConvert.SERVICEPORT));
		tcol_type2.setCellValueFactory(new PropertyValueFactory(ServerConvert.SERVERCLASSIFY));
		tcol_dt2.setCellValueFactory(new PropertyValueFactory(ServerConvert.DBTYPE));
		used2.setCellValueFactory(new PropertyValueFactory(ServerConvert.AUTHORIZESTATUS));
		serverid2.setCellValueFactory(new PropertyValueFactory(ServerConvert.SERVERID));
		tv2.setEditable(true);

		// 默认数据
		ServerConvert temp = new ServerConvert();
		String sp = "";
		temp.setServerid(0L);
		temp.setServername(sp);
		temp.setServertype(sp);
		temp.setServerclassify(sp);
		temp.setServerip(sp);
		temp.setMwtype(sp);
		temp.setAuthorizestatus(sp);
		temp.setCheck(false);
		List<ServerConvert> templist = new ArrayList<ServerConvert>();
		templist.add(temp);

		boolean b1 = false;
		boolean b2 = false;
		ReturnMsgVO rvo = serveritf.getAppServerList();
		ReturnMsgVO rvo1 = serveritf.getDBServerList();
		// 改变表格高度
		double cellheight = 35.5;
		int offsetheight = 20;
		int size = 4;

		if (rvo.getStatus() == 0) {
			syslist = (List<ServerVO>) rvo.getObject();
			if (syslist != null && syslist.size() > 0) {
				ObservableList<ServerConvert> objlist = FXCollections.observableArrayList(convert(syslist));
				tv1.setItems(objlist);
				tcol_check1.setEditable(true);
				if (syslist.size() > 3) {
					size = 4;
				} else {
					size = syslist.size() + 1;
				}
				b1 = true; // 数据已加载标识
			} else {
				tv1.setItems(FXCollections.observableArrayList(templist));
				tcol_check1.setEditable(false);
				b1 = false;
			}
			tv1.setPrefHeight(cellheight * size + offsetheight);
		} else {
			// On a failed fetch, the table keeps its previous items and height, and the message
			// joins the combined alert below.
			sb.append(rvo.getMessage() + "\n");
		}

		// Reset so the database table's height is not influenced by the application list's count.
		size = 4;
		if (rvo1.getStatus() == 0) {
			dblist = (List<ServerVO>) rvo1.getObject();
			if (dblist != null && dblist.size() > 0) {
				ObservableList<ServerConvert> objlist = FXCollections.observableArrayList(convert(dblist));
				tv2.setItems(objlist);
				tcol_check2.setEditable(true);
				if (dblist.size() > 3) {
					size = 4;
				} else {
					size = dblist.size() + 1;
				}
				b2 = true;// 数据已加载标识
			} else {
				tv2.setItems(FXCollections.observableArrayList(templist));
				tcol_check2.setEditable(false);
				b2 = false;
			}
			tv2.setPrefHeight(cellheight * size + offsetheight);
		} else {
			sb.append(rvo1.getMessage() + "\n");
		}

		// Confirm is disabled only when neither list loaded real rows; cancel stays usable so the
		// user can leave the page.
		if ((!b1) && (!b2)) {
			confirmBtn.setDisable(true);
			cancelBtn.setDisable(false);
		}

		if (sb != null && sb.length() > 0) {
			AlertUtils.displayError(sb.toString());
		}
	}

	/** ------------------------------ 加载数据逻辑 ------------------------------ */
	// 数据转换
	public List<ServerConvert> convert(List<ServerVO> list) {
		List<ServerConvert> listconvert = new ArrayList<ServerConvert>();
		for (ServerVO server : list) {
			ServerConvert con = new ServerConvert();
			con.setServerid(server.getServerid());
			con.setServername(server.getServername());
			con.setServertype(server.getServertype());
			con.setServerclassify(server.getServerclassify());
			con.setServerip(server.getServerip());
			con.setServiceport(server.getServiceport());
			con.setMwtype(server.getMiddlewaretype());
			con.setDbtype(server.getDbtype());
			con.setAuthorizestatus(server.getAuthorizestatus());
			if (StringUtils.equals(server.getIsselected(), "Y")) {
				con.setCheck(true);
			} else {
				con.setCheck(false);
			}
			listconvert.add(con);
		}
		return listconvert;
	}
}
