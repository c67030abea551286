package nc.cloudinspect.ui.controller;
import com.jfoenix.controls.JFXButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import nc.cloudinspect.service.enums.PatchPriority;
import nc.cloudinspect.service.enums.PatchStatus;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.ExcelUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.PatchVO;
import nc.cloudinspect.ui.controller.setting.PatchDetailController;
import nc.cloudinspect.ui.controller.setting.PatchInstallController;
import nc.cloudinspect.ui.enter.setting.PatchDetail;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.patch.action.PatchDownload;
import nc.cloudinspect.ui.patch.action.PatchInstall;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.DetectResultVO;
import nc.cloudinspect.ui.vo.PatchRecordTableVO;
import nc.cloudinspect.ui.vo.SearchPatchTableVO;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class PatchManageController {

	private Logger logger = LogManager.getLogger(this.getClass());

	@FXML
	private TabPane tabroot;

	@FXML
	private TableView<PatchRecordTableVO> patchRecordTv;

	@FXML
	private TableView<SearchPatchTableVO> searchPatchTv;

	private int currPage3 = 1;

	private int eachPageNum3 = 10;

	private int lastSelected = -1;

	/**
	 * Ctrl+D exports the production code-consistency detection results to an .xlsx file. Nothing
	 * happens when the dataset is null or empty, or when the save dialog is cancelled.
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
					// A file already at the chosen path is deleted before the workbook is built
					// from that path.
					if (file.exists()) {
						file.delete();
					}
					// The export runs off the JavaFX thread, so the window stays responsive while
					// large result sets are written.
					new Thread(() -> {
						String filePath = file.getAbsolutePath();
						// 结果按每 100000 条一批写入
						int size = dataset.size();
						// Batch count is the ceiling of size / 100000. For example, 250000 rows
						// give pages = 2 with left = 50000, which rounds up to 3 batches.
						int left = size % 100000;
						int pages = size / 100000;
						if (left > 0) {
							pages = pages + 1;
						}
						try {
							WaitingStage ws = InterfaceUtils.showNewWaiting("生产环境代码一致性检测结果导出中……");
							// The streaming workbook keeps at most 1000 rows per sheet in memory
							// and flushes older rows to temporary storage, so very large exports
							// do not hold every row on the heap.
							SXSSFWorkbook wb = new SXSSFWorkbook(ExcelUtils.getXSSFWorkbook(filePath), 1000);
							if (pages == 0) {
								resultToExcel(true, wb, filePath, dataset, 0);
							} else {
								for (int i = 0; i < pages; i++) {
									List<DetectResultVO> subList = new ArrayList<DetectResultVO>();
									// Batch i covers rows [i*100000, min((i+1)*100000, size)).
									// With 250000 rows, the batches are [0,100000),
									// [100000,200000) and [200000,250000).
									int fromIndex = i * 100000;
									int endIndex = (i + 1) * 100000;
									if (endIndex > size) {
										endIndex = size;
									}
									for (int n = fromIndex; n < endIndex; n++) {
										subList.add(dataset.get(n));
									}
									// The batch index is passed along with each sublist, and every
									// batch writes into the same workbook.
									resultToExcel(true, wb, filePath, subList, i);
								}
							}
							// The workbook is written to disk once, after all batches are added.
							// The waiting dialog closes only on success.
							ExcelUtils.writeWorkbook(wb, filePath);
							InterfaceUtils.closeWaiting(ws, "生产环境代码一致性检测结果导出完成！\n" + filePath);
						} catch (Exception ex) {
							logger.error(ex.getMessage(), ex);
							AlertUtils.displayErrorBack(ex.getMessage());
						}
					}).start();
				}
			}
		}
	}

	/**
	 * Search-table rows open the patch detail dialog on double-click.
	 */
	private static TableRow createSearchPatchRow(TableView tv) {
		TableRow<SearchPatchTableVO> row = new TableRow<SearchPatchTableVO>();
		row.setOnMouseClicked(event -> openSearchPatchDetail(row, event));
		return row;
	}

	private static void openSearchPatchDetail(TableRow row, MouseEvent event) {
		// Single clicks are ignored. Rows without an item or without a PatchVO open nothing.
		if (event.getClickCount() == 2) {
			SearchPatchTableVO spvo = (SearchPatchTableVO) row.getItem();
			if (spvo != null) {
				PatchVO pvo = spvo.getPvo();
				if (pvo != null) {
					Stage stage = new Stage();
					stage.initModality(Modality.APPLICATION_MODAL);
					// The detail view is opened with installFlag cleared. The patch is handed over
					// through a static field, which must be set before PatchDetail.start.
					pvo.setInstallFlag(false);
					PatchDetailController.patchVO = pvo;
					PatchDetail.start(stage, false);
				}
			}
		}
	}

	/**
	 * Text cells have a fixed 35.5 height and no wrapping, so long values stay on one line and
	 * keep every row the same height. The full text is available through the tooltip.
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
	 * "是" gets the high-level label style, "否" gets the low-level style, and any other value gets
	 * a plain label. Empty cells get a blank label, so a reused cell does not keep a previous
	 * row's graphic.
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
	 * Uninstalled and rolled-back patches use the high style, ignored and manually installed use
	 * the middle style, and scheme-resolved and installed use the low style. The two longer status
	 * names get a width of 70 instead of 50.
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

	private TableCell createSearchPriorityCell(TableColumn col) {
		TableCell<SearchPatchTableVO, String> cell = new TableCell<SearchPatchTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				Label lb;
				if (!empty) {
					// CRITICAL shares the high style with HIGH but gets a fixed width of 60.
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
	 * pmctr is handed to the install dialog as its owning controller.
	 */
	private TableCell createSearchOperationCell(PatchManageController pmctr, TableColumn col) {
		TableCell<SearchPatchTableVO, String> cell = new TableCell<SearchPatchTableVO, String>() {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				// Text and graphic are cleared first because cells are reused across rows. A
				// recycled cell would otherwise keep another row's buttons.
				this.setText(null);
				this.setGraphic(null);
				if (!empty) {
					SearchPatchTableVO vo = this.getTableView().getItems().get(this.getIndex());
					String id = vo.getId();
					// Rows with an empty id get no buttons.
					if (!StringUtils.isEmpty(id)) {
						PatchVO pvo = vo.getPvo();
						String patchcode = vo.getCode();
						boolean flag = false;
						// Only patches flagged with isPatchFlag are checked for a local download.
						// Every other patch is offered a download.
						if (pvo.isPatchFlag()) {
							flag = FileUtils.findDownloadPatch(patchcode, pvo.isEncodeFlag());
						}
						// When the patch is already downloaded, it offers Install plus
						// Re-download. Otherwise it offers Download only.
						if (flag) {
							JFXButton isButton = new JFXButton("安装");
							isButton.setId("optBtn");
							isButton.setOnAction(event -> {
								InterfaceUtils.setFocused(tabroot);
								// PatchInstallController reads these static fields, so they must
								// be set before installPatch. searchFlag marks the install as
								// started from the search tab, and dpCtr is cleared so no other
								// controller's value is left over.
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
								// The second argument is true for a re-download and false for a
								// first download. The search table is passed in with the request.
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
						// Converts the page-relative index into an absolute 1-based row number.
						// For example, on page 3 with 10 rows per page, the first row shows 0 + 1
						// + 10*2 = 21.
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
	 * Record rows open the detail dialog on double-click and change their background color when
	 * selected.
	 */
	private TableRow createRecordRow(TableView tv) {
		TableRow<PatchRecordTableVO> row = new TableRow<PatchRecordTableVO>();
		row.setOnMouseClicked(event -> openRecordDetail(row, event));
		row.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				PatchRecordTableVO vo = row.getItem();
				// Rows with no item or an empty id are reset to transparent, so a reused empty row
				// loses any previous highlight.
				String id = vo == null ? null : vo.getId();
				if (!StringUtils.isEmpty(id)) {
					if (row.isSelected()) {
						// lastSelected is updated whenever a row with data becomes selected.
						lastSelected = patchRecordTv.getSelectionModel().getSelectedIndex();
						row.setStyle("-fx-background-color: #E8F0FA;");
					} else {
						// 取消选中后按补丁状态恢复行背景色
						String status = vo.getStatus();
						// Rolled-back and mark-installed records go back to transparent, and
						// installed records go back to the light blue background.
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

	private TableCell createRecordSourceCell(TableColumn col) {
		TableCell<PatchRecordTableVO, String> cell = new TableCell<PatchRecordTableVO, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				String text = "";
				// "dev" and "support" are both shown as ISM issue patches. The other known sources
				// get readable names, and unknown values are shown as they are.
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

}
