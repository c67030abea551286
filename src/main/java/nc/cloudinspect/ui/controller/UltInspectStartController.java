/*
 * Drives the progress screen of a running inspection. After FXML injection, initialize shows the
 * blue header and calls done, which reads the inspection thread, record and step list from the
 * static json map, starts an UltInspectStartThread with this controller, and spins the loading
 * ring. The public callbacks beforeStep, loadData and finish post their UI work with
 * Platform.runLater, so they can be called from a worker thread. Step codes ULTTECH01 to ULTTECH04
 * each map to one fixed icon, label and status row. A normal finish opens the detail view for the
 * record, while a cancelled one waits for both threads to end and then returns to the main window.
 */
package nc.cloudinspect.ui.controller;

import com.alibaba.fastjson.JSONObject;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.Interpolator;
import javafx.animation.PauseTransition;
import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.StepStatus;
import nc.cloudinspect.service.thread.UltInspectStartThread;
import nc.cloudinspect.service.thread.UltInspectThread;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectStepVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.AlertUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 云巡检启动界面
 *
 */
public class UltInspectStartController implements Initializable {
	
    private Logger logger = LogManager.getLogger(this.getClass());

	@FXML
	private VBox root;
	@FXML
	public GridPane title;
	@FXML
	private VBox topBG;
	@FXML
	private Button minibtn;
	@FXML
	private Button closebtn;
	@FXML
	private ImageView circle;
	@FXML
	private ImageView circleGif;
	@FXML
	private Label lbfz1;
	@FXML
	private Label lbfz2;
	@FXML
	private Label lb111;
	@FXML
	private Label lb112;
	@FXML
	public JFXButton cancelbtn;
	
	@FXML
	private ScrollPane startScrop;
	
	@FXML
	private Label techlb;
	
    @FXML
    private ImageView yymg_icon;
    @FXML
    private Label yymg_lb;
    @FXML
    private ImageView yymg;

    @FXML
    private ImageView dbmg_icon;
    @FXML
    private Label dbmg_lb;
    @FXML
    private ImageView dbmg;

    @FXML
    private ImageView mwmg_icon;
    @FXML
    private Label mwmg_lb;
    @FXML
    private ImageView mwmg;

    @FXML
    private ImageView k8smg_icon;
    @FXML
    private Label k8smg_lb;
    @FXML
    private ImageView k8smg;
	
	/**
	 * Static and shared by every instance; done overwrites thread and record from this map each
	 * time it runs.
	 */
	public static JSONObject json;
	/**
	 * Set in done and read by onCancel and by the cancel branch of finish, so those paths need
	 * done to have succeeded.
	 */
	public static UltInspectThread thread;
	public static InspectRecordVO record;
	/**
	 * Worker created in done; finish later interrupts it or polls its state.
	 */
	private UltInspectStartThread startthread;
	/**
	 * Becomes true once the user asks to cancel; finish reads it to choose between opening the
	 * detail view and returning to the main window.
	 */
	private boolean ir = false;
	/**
	 * Guards onCancel so that a second click only warns instead of sending the cancel request
	 * again.
	 */
	private boolean choice = false;

	public UltInspectStartController() {
	}

	@FXML
	private void setButtonRaised(MouseEvent event) {
		// Hover handler; the event source must be a JFXButton or this cast throws.
		JFXButton bt = (JFXButton) event.getSource();
		bt.setButtonType(JFXButton.ButtonType.RAISED);
	}

	@FXML
	private void setButtonFlat(MouseEvent event) {
		JFXButton bt = (JFXButton) event.getSource();
		bt.setButtonType(JFXButton.ButtonType.FLAT);
	}
	
	@FXML
	void onCancel(ActionEvent event) {
		// The first click flags the inspection thread as cancelled and hides the step name; later
		// clicks only show a warning.
		if (!choice) {
			ir = true;
			cancelbtn.setText("正在取消");
			lb111.setText("取消中，请耐心等待！");
			lb112.setVisible(false);
			choice = true;
			UltInspectStartController.thread.setCanceled(true);
		} else {
			AlertUtils.displayWarning("正在取消，请勿重复操作！");
		}
	}

	@FXML
	void onClose() {
		// Always refuses, so this button never closes the window while the screen is shown.
		AlertUtils.displayWarning("正在体检中，不允许关闭窗口！");
	}

	@FXML
	void onMini() {
		CloudInspect.cloudInspectController.minimizeWin();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Stays disabled until done has read the thread, so cancel can't reach a null thread; done
		// disables it again if setup fails.
		cancelbtn.setDisable(true);
		// 设置背景色
		BackgroundImage myBI = new BackgroundImage(
				new Image(CloudInspect.class
						.getResourceAsStream("img/bg_100_blue.png")),
				BackgroundRepeat.ROUND, BackgroundRepeat.NO_REPEAT,
				BackgroundPosition.DEFAULT, BackgroundSize.DEFAULT);
		topBG.setBackground(new Background(myBI));
		circle.setImage(new Image(CloudInspect.class
				.getResourceAsStream("img/icon_100_blue_loading.png")));
		// Called from initialize, so the inspection starts as soon as the FXML is loaded.
		done();
	}

	public void done() {
		try {
			cancelbtn.setDisable(false);
			// json must be filled with the keys inspectthread, record and steplist before this
			// controller is loaded. A missing or mistyped entry is logged and the screen returns to
			// the main window.
			thread = (UltInspectThread) json.get("inspectthread");
			record = (InspectRecordVO) json.get("record");
			@SuppressWarnings("unchecked")
			List<InspectStepVO> stepList = (List<InspectStepVO>) json.get("steplist");
			startthread = new UltInspectStartThread(this, record, stepList);
			// Assigned before start, so the worker sees the field from its first instruction.
			startthread.thread = thread;				
			startthread.start();
			circleRotate();
		} catch (Exception e) {
			// Any failure, including a ClassCastException or NullPointerException from a missing
			// json entry, lands here.
			logger.error(e.getMessage(),e);
			cancelbtn.setDisable(true);
			CloudInspect.cloudInspectController.onReturnMain();
		}
	}

	private void circleRotate() {
		Platform.runLater(new Runnable() {
			public void run() {
				RotateTransition rt = new RotateTransition(Duration.seconds(1),
						circleGif);
				rt.setByAngle(360);
				// -1 is Animation.INDEFINITE: with the linear interpolator the ring makes one
				// smooth turn per second, without easing between turns.
				rt.setCycleCount(-1);
				rt.setInterpolator(Interpolator.LINEAR);
				rt.play();
			}
		});
	}

	public void beforeStep(InspectStepVO st) {
		Platform.runLater(new Runnable() {
			public void run() {
				// Appends the step name after the text of lb111, prefixed with a colon.
				lb112.setText("：" + st.getStepname());
				changStepImg(st, StepStatus.RUN.ordinal(), true);
			}
		});
	}

	public void changStepImg(InspectStepVO st, int status, boolean selected) {
		ImageView iv_icon = null;
		String iconpath = null;
		Label iv_lb = null;
		ImageView iv = null;
		double vvalue = 0;
		// Chooses the row for the step; for an unknown code the method returns before any UI
		// change.
		if (st.getStepcode().equals("ULTTECH01")) {
			iv_icon = yymg_icon;
			iconpath = "img/icon_yingyong_gray.png";
			iv_lb = yymg_lb;
			iv = yymg;
		} else if (st.getStepcode().equals("ULTTECH02")) {
			iv_icon = dbmg_icon;
			iconpath = "img/icon_data_gray.png";
			iv_lb = dbmg_lb;
			iv = dbmg;
		} else if (st.getStepcode().equals("ULTTECH03")) {
			iv_icon = mwmg_icon;
			iconpath = "img/icon_network_gray.png";
			iv_lb = mwmg_lb;
			iv = mwmg;
		} else if (st.getStepcode().equals("ULTTECH04")) {
			iv_icon = k8smg_icon;
			iconpath = "img/icon_system_gray.png";
			iv_lb = k8smg_lb;
			iv = k8smg;
		} else {
			return;
		}
		boolean needFocus = false;
		String imgPath = "";
		// Example: a selected step with the DONE status and errornum 2 shows the warning icon,
		// with errornum 0 the pass icon, and a status that is neither RUN nor DONE shows the
		// waiting icon.
		if (selected) {
			if (status == StepStatus.RUN.ordinal()) {
				imgPath = "img/loading_waiting.gif";
				needFocus = true;
			} else if (status == StepStatus.DONE.ordinal()) {
				if (st.getErrornum() > 0) {
					imgPath = "img/icon_tanchuang_warning.png";
				} else {
					imgPath = "img/icon_xiangqing_pass.png";
				}
			}else{
				imgPath = "img/icon_waiting.png";
			}
		} else {
				// For an unselected step, the row is reset to the unchecked status icon, its gray
				// category icon and a label in 65% opaque black.
				imgPath = "img/icon_uncheck.png";
				iv_lb.setTextFill(new Color(0, 0, 0, 0.65));
				Image img_icon = new Image(CloudInspect.class.getResourceAsStream(iconpath));
				iv_icon.setImage(img_icon);
		}
		Image img = new Image(CloudInspect.class.getResourceAsStream(imgPath));
		iv.setImage(img);
		if (needFocus) {
			// vvalue is always 0, so starting a step scrolls the pane back to its top.
			startScrop.setVvalue(vvalue);
		}
	}

	public void loadData(final InspectRecordVO record, final InspectStepVO st, int numb) {
		Platform.runLater(new Runnable() {
			public void run() {
				String score = record.getScore();
				// The placeholder text is compared first, so that Double.valueOf only ever sees a
				// score that is not the placeholder.
				if (score.equals(CompareResult.NULL.getDesc())) {
					lbfz1.setText(score);
				} else {
					// 设置评分值
					double dscore = Double.valueOf(score);
					// Example: the score 72.6 is shown as 73 and falls in the yellow band; 59.5 is
					// shown as 60 but is still below 60, so the header turns red.
					lbfz1.setText(String.valueOf(Math.round(dscore)));
					// 按评分切换背景
					if (dscore < 80 && dscore >= 60) {
						BackgroundImage myBIM = new BackgroundImage(
								new Image(CloudInspect.class
										.getResourceAsStream("img/bg_80_yellow.png")),
								BackgroundRepeat.ROUND,
								BackgroundRepeat.NO_REPEAT,
								BackgroundPosition.DEFAULT,
								BackgroundSize.DEFAULT);
						topBG.setBackground(new Background(myBIM));
						circle.setImage(new Image(CloudInspect.class
								.getResourceAsStream("img/icon_80_yellow_loading.png")));
					} else if (dscore < 60) {
						BackgroundImage myBIE = new BackgroundImage(
								new Image(CloudInspect.class
										.getResourceAsStream("img/bg_60_red.png")),
								BackgroundRepeat.ROUND,
								BackgroundRepeat.NO_REPEAT,
								BackgroundPosition.DEFAULT,
								BackgroundSize.DEFAULT);
						topBG.setBackground(new Background(myBIE));
						circle.setImage(new Image(CloudInspect.class
								.getResourceAsStream("img/icon_60_red_loading.png")));
					} else {
						BackgroundImage myBI = new BackgroundImage(
								new Image(CloudInspect.class
										.getResourceAsStream("img/bg_100_blue.png")),
								BackgroundRepeat.ROUND,
								BackgroundRepeat.NO_REPEAT,
								BackgroundPosition.DEFAULT,
								BackgroundSize.DEFAULT);
						topBG.setBackground(new Background(myBI));
						circle.setImage(new Image(CloudInspect.class
								.getResourceAsStream("img/icon_100_blue_loading.png")));
					}
				}
				// Runs after the header update, and marks the step done using its error count.
				changStepImg(st, StepStatus.DONE.ordinal(), true);
			}
		});
	}

	public void finish(final long recordid) {
		Platform.runLater(new Runnable() {
			public void run() {
				// Hides the step name on both paths before the closing delay.
				lb112.setVisible(false);
			}
		});
		if (!ir) {
			try {
				// Thread.sleep is static, so this pauses the calling thread for 2 seconds,
				// whichever thread that is.
				startthread.sleep(2000);
				Platform.runLater(new Runnable() {
					public void run() {
						lb111.setText("体检结束");
						// The extra second keeps "体检结束" visible; the worker is then interrupted
						// and the detail view opens for recordid.
						PauseTransition pause = new PauseTransition(Duration.seconds(1));
						pause.setOnFinished(e -> {
							startthread.interrupt();
							CloudInspect.cloudInspectController
									.finishDetail(recordid);
						});
						pause.play();
					}
				});
			} catch (InterruptedException e) {
				logger.error(e.getMessage(),e);
			}
		} else {
			try {
				// Same 2-second pause on the cancel path, but no finished message is shown.
				startthread.sleep(2000);
			} catch (InterruptedException e) {
				logger.error(e.getMessage(),e);
			}
			Platform.runLater(new Runnable() {
				public void run() {
					// 等待体检线程和启动线程都结束
					while (true) {
						// Polls both thread states on the FX application thread and exits only
						// when both are TERMINATED; only then does the main window return.
						if (thread.getState() == Thread.State.TERMINATED
								&& startthread.getState() == Thread.State.TERMINATED)
							break;
					}
					CloudInspect.cloudInspectController.onReturnMain();
				}
			});
		}
	}
}
