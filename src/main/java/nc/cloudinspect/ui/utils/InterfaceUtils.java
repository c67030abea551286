/*
 * Static JavaFX helpers used across the UI: window dragging, focus, visibility and enable toggles,
 * combo box and table cell setup, tooltips, coloured priority labels, a report download flow and
 * copying a table to the clipboard. Most methods act only on the controls passed in, but several
 * reach the main window through CloudInspect.cloudInspectController. Waiting dialogs come in two
 * forms. The overloads without a WaitingStage argument share the static ws field, so showWaiting
 * must run before setWaitingMsg, closeWaiting or closeWaitingErr. The showNewWaiting overloads
 * instead return their own WaitingStage, which the caller passes back. Dialog changes are queued
 * with Platform.runLater so that worker threads can call these methods.
 */
package nc.cloudinspect.ui.utils;

import com.jfoenix.controls.JFXComboBox;
import com.sun.security.auth.module.NTSystem;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.Duration;

import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.enums.PatchPriority;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.WaitingStage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 界面辅助工具类
 *
 */
public class InterfaceUtils {

	private static Logger logger = LogManager.getLogger(InterfaceUtils.class);

	/**
	 * Scene coordinates of the last mouse press on a drag pane. They are shared by every pane set
	 * up through setTitleDrage, so each drag relies on its own press having just written them.
	 */
	private static double xOffset = 0;
	private static double yOffset = 0;

	/**
	 * Waiting dialog shared by showWaiting and by the message and closing methods that take no
	 * WaitingStage argument; it is assigned only inside showWaiting's queued task.
	 */
	private static WaitingStage ws;

	/**
	 * Milliseconds a tooltip stays visible, so 60000 is one minute; setTooltip passes it to
	 * setTipTime.
	 */
	private static int tooltipTime = 60000;	//提示语显示时间

	/**
	 * 拖动窗口
	 * 
	 * @param root
	 * @param pane	窗口中某个面板区域
	 */
	public static void setTitleDrage(Stage root, Pane pane) {
		// Records where in the scene the press happened, so the window's top-left corner can later
		// be placed that far from the pointer.
		pane.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				xOffset = event.getSceneX();
				yOffset = event.getSceneY();
			}
		});
		pane.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Example: a press at scene x 40 followed by a drag to screen x 500 moves the
				// window's x to 460, which keeps the pointer on the same spot of the pane.
				root.setX(event.getScreenX() - xOffset);
				root.setY(event.getScreenY() - yOffset);
			}
		});
	}

	/**
	 * 设置焦点
	 * 
	 * @param control
	 */
	public static void setFocused(Control control) {
		// Queued on the FX application thread, so the request runs later and this method can be
		// called from any thread.
		Platform.runLater(() -> control.requestFocus());
	}

	/**
	 * 设置控件组的屏蔽或可用
	 * 
	 * @param nodes
	 *            控件组
	 * @param flag
	 *            true:屏蔽 false:可用
	 */
	public static void disableItems(Node[] nodes, boolean flag) {
		for (Node node : nodes) {
			node.setDisable(flag);
		}
	}

	/**
	 * 设置控件组显示或不显示
	 * 
	 * @param nodes
	 *            控件组
	 * @param flag
	 *            true:显示 false:隐藏
	 */
	public static void showOrHide(Node node, boolean flag) {
		showOrHide(new Node[] { node }, flag);
	}

	public static void showOrHide(Node[] nodes, boolean flag) {
		for (Node node : nodes) {
			// Unmanaged nodes are left out of layout, so a hidden node also gives up its space;
			// showing the node restores both.
			node.setManaged(flag);
			node.setVisible(flag);
		}
	}

	/**
	 * 设置右键控件组显示或不显示
	 *
	 * @param menuItems
	 *            控件组
	 * @param flag
	 *            true:显示 false:隐藏
	 */
	public static void showOrHide(MenuItem[] menuItems, boolean flag) {
		// MenuItem has no managed flag, so only visibility changes.
		for (MenuItem menuItem : menuItems) {
			menuItem.setVisible(flag);
		}
	}

	/**
	 * 设置显示控件组和不显示控件组
	 * 
	 * @param shows 要显示的控件组
	 * @param hides 要不显示的控件组
	 */
	public static void showAndHide(Node[] shows, Node[] hides) {
		// Shows are applied before hides, so a node that appears in both arrays ends up hidden.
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
	 * 判断是否是Windows的管理员
	 *
	 * @return
	 */
	public static boolean isAdmin() {
		// Reads the current user's Windows group SIDs through the JDK-internal NTSystem class and
		// returns true when any of them equals the fixed SID string.
		String[] groups = (new NTSystem()).getGroupIDs();
		for (String group : groups) {
			if (group.equals("S-1-5-32-544"))
				return true;
		}
		return false;
	}

	/**
	 * 判断是否是Linux的root用户
	 *
	 * @return
	 */
	public static boolean isRoot() {
		// 获取用户名
		String username = System.getenv().get("USER");
		// 如果是root用户，就是超级用户
		if ("root".equals(username)) {
			// Reached only when the USER environment variable is exactly root. An unset USER
			// yields null and falls through to false.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 产品版本下拉框内容初始化和样式设置
	 * 
	 * @param productCb
	 * @param piList
	 */
	public static void initProductInfoComboBox(JFXComboBox<ProductInfoVO> productCb, List<ProductInfoVO> piList) {
		// piList is copied into a new observable list, so later changes to piList do not reach the
		// combo box.
		ObservableList<ProductInfoVO> objList = FXCollections.observableArrayList();
		objList.addAll(piList);
		productCb.setItems(objList);
		// Cells are reused as the list scrolls, so updateItem rebuilds the icon-and-label graphic
		// for every item and clears it for empty cells.
		productCb.setCellFactory(new Callback<ListView<ProductInfoVO>, ListCell<ProductInfoVO>>() {
			@Override
			public ListCell<ProductInfoVO> call(ListView<ProductInfoVO> listView) {
				return new ListCell<ProductInfoVO>() {
					@Override
					protected void updateItem(ProductInfoVO item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null && !empty) {
							String imgPath = "img/icon_product.png";
	
							// Example: customer name A with service number 12 gives the text
							// A（12）. The tooltip puts the product name in 【】 in front of that
							// text.
							String itemText = item.getCustomername() + "（" + item.getServicenum() + "）";
							ImageView iv = new ImageView();
			                iv.setImage(new Image(CloudInspect.class.getResourceAsStream(imgPath)));
			                iv.setFitWidth(15);  
			                iv.setFitHeight(15);
			                Label lb = new Label();
			                lb.setText("  " + itemText);
			                lb.setStyle("-fx-text-fill:#000000A6;-fx-font: 14 'Microsoft YaHei';");
			                InterfaceUtils.setTooltip(lb, "【" + item.getProductname() + "】" + itemText);
			                HBox hb = new HBox();
			                hb.setAlignment(Pos.CENTER_LEFT);
			                hb.getChildren().addAll(iv, lb);
			                setGraphic(hb);
			                // The text turns white on hover and returns to grey on exit. Both
			                // handlers are set again on every update, which replaces the earlier
			                // ones.
			                setOnMouseEntered((event) -> {
			                	lb.setStyle("-fx-text-fill:#FFFFFF;-fx-font: 14 'Microsoft YaHei';");
			                });
			                setOnMouseExited((event) -> {
			                	lb.setStyle("-fx-text-fill:#000000A6;-fx-font: 14 'Microsoft YaHei';");
			                });
						} else {
							// Without clearing, a reused cell would keep showing the graphic of
							// its previous item.
							setGraphic(null);
						}
					}
				};
			}
		});
	}

	/**
	 * 表格列的图片设置
	 * 
	 * @param tc
	 * @param imgPath
	 */
	public static void setGraphic(TableColumn<?, ?> tc, String imgPath) {
		// The image is wrapped in a centred HBox so it sits in the middle of the column header;
		// imgPath is resolved relative to the CloudInspect class.
		HBox hb = new HBox();
		hb.setAlignment(Pos.CENTER);
		hb.getChildren().clear();
		hb.getChildren().add(new ImageView(new Image(CloudInspect.class.getResourceAsStream(imgPath))));
		tc.setGraphic(hb);		
	}

	/**
	 * 设置提示语
	 * 
	 * @param node
	 */
	public static void setTooltip(Labeled node) {
		setTooltip(node, node.getText());
	}

	/**
	 * 设置提示语
	 * 
	 * @param node
	 * @param textStr
	 */
	public static void setTooltip(Labeled node, String textStr) {
		// A width of -1 leaves the preferred width to be computed by JavaFX, up to the 300 maximum
		// set below.
		setTooltip(node, textStr, -1);
	}
	
	/**
	 * 设置提示语
	 * 
	 * @param node
	 * @param textStr
	 * @param width
	 */
	public static void setTooltip(Labeled node, String textStr, double width) {
		// Empty text removes any existing tooltip rather than showing an empty one.
		if (!StringUtils.isEmpty(textStr)) {
			Tooltip tt = new Tooltip();
			tt.setMaxWidth(300);
			tt.setPrefSize(width, -1);
			tt.setWrapText(true);
			tt.setText(textStr);
			setTipTime(tt, tooltipTime);
			node.setTooltip(tt);
		} else {
			node.setTooltip(null);
		}
	}

	/**
	 * 设置提示语显示时间
	 * 
	 * @param tooltip
	 * @param time
	 */
	public static void setTipTime(Tooltip tooltip, int time) {
		// Sets how long this one tooltip stays shown once it is visible.
		tooltip.setShowDuration(Duration.millis(time));
		try {
			// This reaches private JavaFX members and replaces the static behavior object that all
			// tooltips share. BEHAVIOR is looked up on the runtime class, so a Tooltip subclass
			// fails the lookup. Any failure is printed, and the shared behavior is left as it was.
			Class<? extends Tooltip> tipClass = tooltip.getClass();
			Field f = tipClass.getDeclaredField("BEHAVIOR");
			f.setAccessible(true);
			Class<?> behavior = Class.forName("javafx.scene.control.Tooltip$TooltipBehavior");
			Constructor<?> constructor = behavior.getDeclaredConstructor(
					boolean.class);
			constructor.setAccessible(true);
			// The constructor receives true as its boolean argument. BEHAVIOR is a static field,
			// so the object passed as the first argument to set is ignored.
			f.set(behavior, constructor.newInstance(true));
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * ComboBox选中
	 * 
	 * @param cb
	 * @param index
	 */
	public static void select(ComboBox<?> cb, int index) { 
		// Clearing first makes the selection change even when index equals the current one, so
		// listeners still see a change.
		cb.getSelectionModel().clearSelection();
		cb.getSelectionModel().select(index);
	}

	/**
	 * ListView选中
	 * 
	 * @param lv
	 * @param index
	 */
	public static void select(ListView<?> lv, int index) { 
		lv.getSelectionModel().clearSelection();
		lv.getSelectionModel().select(index);
	}

	/**
	 * ComboBox设置items
	 * 
	 * @param cb
	 * @param items
	 */
	public static void setItems(ComboBox cb, ObservableList items) {
		// The selection is cleared before the items are swapped, so no index from the old list
		// stays selected.
		cb.getSelectionModel().clearSelection();
		cb.setItems(items);
		int size = items.size();
		// The popup shows at most five rows: 3 items give 3 visible rows, 8 items give 5, and an
		// empty list gives 0.
		if (size < 5) {
			cb.setVisibleRowCount(size);
		} else {
			cb.setVisibleRowCount(5);
		}
	}

	/**
	 * 获取当前窗口
	 * 
	 * @return
	 */
	public static Window getWindow() {
		// Reaches the window through the main controller's root node. That node must already be in
		// a scene shown in a window.
		return CloudInspect.cloudInspectController.root.getScene().getWindow();
	}

	/**
	 * 获取当前窗口
	 * 
	 * @return
	 */
	public static Stage getStage() {
		// The cast assumes that the main window is a Stage.
		return (Stage) getWindow();
	}

	/**
	 * 显示等待界面
	 * 
	 * @param msg
	 */
	public static void showWaiting(String msg) {
		// Builds and shows the dialog on the FX thread and stores it in ws. A later call replaces
		// the reference, after which the earlier dialog can no longer be reached through the
		// shared methods.
		Platform.runLater(() -> {
			ws = new WaitingStage(InterfaceUtils.getStage(), msg);
			ws.showWaiting();
		});
	}

	/**
	 * 显示新的等待界面
	 * @param msg
	 * @return
	 */
	public static WaitingStage showNewWaiting(String msg) {
		// The FutureTask hands the dialog created on the FX thread back to the caller.
		FutureTask<WaitingStage> query = new FutureTask<>(new Callable<WaitingStage>() {
            @Override
            public WaitingStage call() throws Exception {
            	WaitingStage ws = new WaitingStage(InterfaceUtils.getStage(), msg);
            	ws.showWaiting();
                return ws;
            }
        });
        Platform.runLater(query);
		try {
			// get blocks until the FX thread has run the task, so this must be called from a
			// worker thread; on the FX thread it would wait on itself. Any failure is logged and
			// null is returned.
			WaitingStage ws = query.get();
			return ws;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * 显示新的指定窗口的等待界面
	 * @param stage
	 * @param msg
	 * @return
	 */
	public static WaitingStage showNewWaiting(Stage stage, String msg) {
		// Works like the one-argument form, but the dialog belongs to the given stage instead of
		// the main window.
		FutureTask<WaitingStage> query = new FutureTask<>(new Callable<WaitingStage>() {
            @Override
            public WaitingStage call() throws Exception {
            	WaitingStage ws = new WaitingStage(stage, msg);
            	ws.showWaiting();
                return ws;
            }
        });
        Platform.runLater(query);
		try {
			WaitingStage ws = query.get();
			return ws;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * 设置等待界面消息
	 * 
	 * @param msg
	 */
	public static void setWaitingMsg(String msg) {
		// Uses the shared ws, so showWaiting must have run first.
		Platform.runLater(() -> ws.setMsg(msg));		
	}

	/**
	 * 设置等待界面消息
	 * @param ws
	 * @param msg
	 */
	public static void setWaitingMsg(WaitingStage ws, String msg) {
		// A null dialog, such as the one a failed showNewWaiting returns, is ignored; the closing
		// overloads below use the same guard.
		if (null == ws) {
			return;
		}
		Platform.runLater(() -> ws.setMsg(msg));
	}

	/**
	 * 关闭等待界面
	 */
	public static void closeWaiting() {
		Platform.runLater(() -> ws.closeWaiting());
	}

	/**
	 * 关闭等待界面
	 * 
	 * @param msg
	 */
	public static void closeWaiting(String msg) {
		// Both steps run on the FX thread: the dialog is closed first, then the information alert
		// is shown.
		Platform.runLater(() -> {
			ws.closeWaiting();
			AlertUtils.displayInformation(msg);
		});
	}

	/**
	 * 关闭等待界面
	 * @param ws
	 */
	public static void closeWaiting(WaitingStage ws) {
		if (null == ws) {
			return;
		}
		Platform.runLater(() -> ws.closeWaiting());
	}

	/**
	 * 关闭等待界面
	 * @param ws
	 * @param msg
	 */
	public static void closeWaiting(WaitingStage ws, String msg) {
		if (null == ws) {
			return;
		}
		Platform.runLater(() -> {
			ws.closeWaiting();
			AlertUtils.displayInformation(msg);
		});
	}

	/**
	 * 关闭等待界面
	 * 
	 * @param msg
	 */
	public static void closeWaitingErr(String msg) {
		// Works like closeWaiting(String) but shows an error alert instead of an information
		// alert.
		Platform.runLater(() -> {
			ws.closeWaiting();
			AlertUtils.displayError(msg);
		});
	}

	/**
	 * 关闭等待界面
	 * @param ws
	 * @param msg
	 */
	public static void closeWaitingErr(WaitingStage ws, String msg) {
		if (null == ws) {
			return;
		}
		Platform.runLater(() -> {
			ws.closeWaiting();
			AlertUtils.displayError(msg);
		});
	}

	/**
	 * 生成高优先级Label
	 * 
	 * @return
	 */
	public static Label getHighLabel() {
		// Each priority label takes its text from PatchPriority and pairs a solid text colour with
		// a light background at 0.1 opacity.
		return getBackLabel(PatchPriority.HIGH.getName(), Color.rgb(241, 43, 50, 1), Color.rgb(238, 34, 51, 0.1));
	}

	/**
	 * 生成中优先级Label
	 * 
	 * @return
	 */
	public static Label getMiddleLabel() {
		return getBackLabel(PatchPriority.MIDDLE.getName(), Color.rgb(255, 166, 0, 1), Color.rgb(255, 164, 51, 0.1));
	}

	/**
	 * 生成低优先级Label
	 * 
	 * @return
	 */
	public static Label getLowLabel() {
		return getBackLabel(PatchPriority.LOW.getName(), Color.rgb(32, 178, 170, 1), Color.rgb(32, 178, 170, 0.1));
	}

	/**
	 * 生成优先级Label
	 * 
	 * @param text
	 * @param fillColor
	 * @param backColor
	 * @return
	 */
	public static Label getBackLabel(String text, Color fillColor, Color backColor){
		Label lb = new Label();
		// The 40 by 20 size and centred text give every priority label the same shape.
		lb.setPrefSize(40, 20);
	    lb.setFont(new Font("Microsoft YaHei", 12));
	    lb.setText(text);
	    lb.setTextFill(fillColor);
	    lb.setAlignment(Pos.CENTER);
	    lb.setBackground(new Background(new BackgroundFill(backColor, CornerRadii.EMPTY, Insets.EMPTY)));
		return lb;
	}

	/**
	 * 下载并保存本地报告文件
	 *
	 * @param recordid
	 * @param inspectTime
	 * @param isSP
	 *            true:安全 false:体检
	 */
	public static void downloadLocalReport(Long recordid, String inspectTime, boolean isSP) {
		// Builds a suggested file name from the current product, the report kind and the
		// inspection time, and asks the user where to save. The download then runs on a new
		// thread, so the service call does not block the FX thread.
		ProductInfoVO currProductInfo = CloudInspect.cloudInspectController.getCurrProductInfo();
		String currProductVersion = currProductInfo.getProductname();
		// A product name of ~ is dropped. After that, all spaces are removed from the product name
		// joined with the product's toString text.
		if (StringUtils.equals("~", currProductVersion)) {
			currProductVersion = "";
		}
		String prefix = StringUtils.replace(currProductVersion + currProductInfo.toString(), " ", "");
		String docName = "系统体检";
		if (isSP) {
			docName = "安全检测";
		}
		// Spaces become _ and colons become -, so the time can be part of a file name; for
		// example, 10:05:00 becomes 10-05-00.
		inspectTime = inspectTime.replaceAll(" ", "_");
		inspectTime = inspectTime.replaceAll(":", "-");
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("下载" + docName + "报告");
		//设置文档类型过滤器
	    FileChooser.ExtensionFilter extFilterHTML = 
	            new FileChooser.ExtensionFilter("ZIP", "*.zip");
	    fileChooser.getExtensionFilters().add(extFilterHTML);
		File defaultpath = new File(FileUtils.getReportBaseDir());
		fileChooser.setInitialDirectory(defaultpath);
		fileChooser.setInitialFileName(prefix + "_" + docName + "报告_" + inspectTime + ".zip");
		Stage stage = InterfaceUtils.getStage();
		File file = fileChooser.showSaveDialog(stage);
		// A null file means the user cancelled the dialog, and nothing is downloaded.
		if (file != null) {
			String filePath = file.getParent();
			String s = file.getName();
			int dot = s.lastIndexOf('.');
			// Only the last extension is stripped before the name goes to the service:
			// report.v2.zip gives report.v2, and a name without a dot is kept as it is.
			String fileName = dot < 0 ? s : s.substring(0, dot);
			new Thread(() -> {
				// showNewWaiting blocks this worker thread until the dialog is shown, which it
				// could not do on the FX thread.
				WaitingStage ws = InterfaceUtils.showNewWaiting("报告下载中，请稍候……");
				// 下载文档
				InspectRecordService recordservice = new InspectRecordService();
				ReturnMsgVO rmv = recordservice.createAndDownloadReport(recordid, filePath, fileName);
				// Status 1 closes the dialog with an error alert; any other status shows the
				// service message as information.
				if (rmv.getStatus() == 1) {
					//下载失败
					InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
				} else {
					//下载成功
					InterfaceUtils.closeWaiting(ws, rmv.getMessage());
				}		
			}).start();
		}
	}

	/**
	 * 复制TableView选择的内容
	 * @param table
	 */
	public static void copySelectionToClipboard(final TableView<?> table) {
		// The TreeSet drops duplicate rows and keeps them in ascending order, so a row with
		// several selected cells is copied once.
		final Set<Integer> rows = new TreeSet<>();
		for (final TablePosition tablePosition : table.getSelectionModel().getSelectedCells()) {
			rows.add(tablePosition.getRow());
		}
		final StringBuilder strb = new StringBuilder();
		boolean firstRow = true;
		for (final Integer row : rows) {
			if (!firstRow) {
				strb.append('\n');
			}
			firstRow = false;
			boolean firstCol = true;
			// Every column of a selected row is copied, not only the selected cells. For example,
			// cells (2,0), (0,1) and (2,1) yield rows 0 and 2 as two tab-separated lines with all
			// their columns. Null cell values become empty text.
			for (final TableColumn<?, ?> column : table.getColumns()) {
				if (!firstCol) {
					strb.append('\t');
				}
				firstCol = false;
				final Object cellData = column.getCellData(row);
				strb.append(cellData == null ? "" : cellData.toString());
			}
		}
		final ClipboardContent clipboardContent = new ClipboardContent();
		clipboardContent.putString(strb.toString());
		//将复制的内容放到系统剪切板上
		Clipboard.getSystemClipboard().setContent(clipboardContent);
		KeyCodeCombination keyCodeCopy = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_ANY);
		// Installs a Ctrl+C handler that repeats the copy. It replaces any earlier onKeyPressed
		// handler on the table and is installed again on every call.
		table.setOnKeyPressed(event -> {
			if (keyCodeCopy.match(event)) {
				copySelectionToClipboard(table);
			}
		});
	}

}
