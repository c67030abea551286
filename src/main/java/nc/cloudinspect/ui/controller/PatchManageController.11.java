package nc.cloudinspect.ui.controller;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import nc.cloudinspect.service.enums.PatchStatus;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.PatchVO;
import nc.cloudinspect.ui.controller.setting.PatchDetailController;
import nc.cloudinspect.ui.controller.setting.PatchInstallController;
import nc.cloudinspect.ui.enter.setting.PatchDetail;
import nc.cloudinspect.ui.patch.action.PatchDownload;
import nc.cloudinspect.ui.patch.action.PatchIgnore;
import nc.cloudinspect.ui.patch.action.PatchInstall;
import nc.cloudinspect.ui.patch.action.PatchManualInstall;
import nc.cloudinspect.ui.patch.action.PatchSync;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.InstallPatchTableVO;
import nc.cloudinspect.ui.vo.PatchRecordTableVO;

/**
 * 功能描述: 补丁管理控制器
 */
public class PatchManageController {

	// 标签容器
	@FXML
	private TabPane tabroot;

	// 安装补丁列表
	@FXML
	private TableView<InstallPatchTableVO> instPatchTv;
	// 安装补丁列表每页条数
	@FXML
	private JFXComboBox<Integer> epCb1;
	// 补丁记录列表每页条数
	@FXML
	private JFXComboBox<Integer> epCb2;

	// 是否是查询补丁信息
	private boolean isShowNormal = false;
	// 是否是查询线下已安装补丁信息
	private boolean isShowManual = false;

	// 安装补丁列表当前页
	private int currPage1 = 1;
	// 补丁记录列表当前页
	private int currPage2 = 1;

	/**
	 * 记录列表 - 状态列单元格工厂
	 *
	 * @param col 列
	 * @return cell
	 */
	private TableCell statusCell(TableColumn col) {
		TableCell<PatchRecordTableVO, String> cell = new TableCell<PatchRecordTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				Label lb;
				// Empty rows get a blank Label rather than a null graphic, which still clears a
				// reused cell. Only the three known statuses get styled labels with fixed widths.
				// Any other value gets a plain label.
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
		TableCell<PatchRecordTableVO, String> cell = new TableCell<PatchRecordTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				// Empty rows receive a null item here, so the text is cleared as well.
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
		TableCell<PatchRecordTableVO, String> cell = new TableCell<PatchRecordTableVO, String>() {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				// Cells are reused across rows, so old text and buttons are cleared before any
				// branch runs.
				this.setText(null);
				this.setGraphic(null);
				if (!empty) {
					// The item is read from the table's current item list by cell index. Rows
					// whose VO has no id get no operation buttons.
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
							// The background is set on the TableRow, which is also reused. So the
							// empty and no-id paths below set it back to transparent, and a
							// highlighted row does not keep its colour for another item.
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

							// Only installed patches get the highlighted row background.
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
						// A page size must be selected in epCb2 before rows render, because its
						// Integer value is unboxed here.
						int eachPageNum = epCb2.getValue();
						// Turns the page-local index into a 1-based number across pages. For
						// example, index 0 on page 3 at 10 rows per page gives 0 + 1 + 10 * 2 =
						// 21. currPage2 counts from 1.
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
		TableRow<InstallPatchTableVO> row = new TableRow<>();
		row.setOnMouseClicked(doubleClick -> {
			// 双击打开补丁详情
			if (doubleClick.getClickCount() == 2) {
				InstallPatchTableVO ipvo = row.getItem();
				// Clicks on empty rows have no item and are ignored.
				if (ipvo != null) {
					PatchVO pvo = ipvo.getPvo();
					if (pvo != null) {
						Stage stage = new Stage();
						stage.initModality(Modality.APPLICATION_MODAL);
						// The install flag is cleared before the patch is handed to the detail
						// window.
						pvo.setInstallFlag(false);
						// The detail window reads the patch from this static field, so it must be
						// assigned before start is called.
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
		// Inside the anonymous cell, this is the cell itself, so the controller is passed in as
		// pmctr for the actions.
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
						// The manual-install view is checked first and wins over isShowNormal.
						// When neither flag is set, the list shows ignored patches and only offers
						// 取消忽略.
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
								// Only patches with patchFlag are looked up on disk. All others
								// always take the not-downloaded branch.
								if (pvo.isPatchFlag()) {
									flag = FileUtils.findDownloadPatch(patchcode, pvo.isEncodeFlag());
								}
								if (flag) {
									JFXButton isButton = new JFXButton("安装");
									isButton.setId("optBtn");
									isButton.setOnAction(t -> {
										InterfaceUtils.setFocused(tabroot);
										// The install dialog reads its context from these static
										// fields, so they are set on every click before
										// installPatch. dpCtr and searchFlag are reset so no
										// earlier value remains.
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
										// true marks a re-download. The first download in the else
										// branch passes false.
										download.downloadPatch(pvo, true, new TableView[]{instPatchTv}, InterfaceUtils.getStage());
									});

									JFXButton miButton = new JFXButton("线下已安装");
									miButton.setId("optBtn");
									miButton.setOnAction(t -> {
										InterfaceUtils.setFocused(tabroot);
										PatchManualInstall manualinstall = new PatchManualInstall();
										// Passes "1" here. The button in the manual-install view
										// passes "2" for the same action.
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
									// Manual install and ignore are offered only when isrefered is
									// set. Otherwise only install and re-download are shown.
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
									// "2" here, while the 忽略 buttons call the same action with
									// "1".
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
		TableCell<InstallPatchTableVO, String> cell = new TableCell<InstallPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);

				String text = "";
				// "dev" and "support" share one label. Unknown codes are shown unchanged.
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
		TableCell<InstallPatchTableVO, String> cell = new TableCell<InstallPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				Label lb;
				if (!empty) {
					// Any value other than 是 or 否 is shown in an unstyled label.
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
						// Same numbering as the record list, using epCb1 and currPage1. For
						// example, index 4 on page 2 at 20 per page gives 4 + 1 + 20 * 1 = 25.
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
