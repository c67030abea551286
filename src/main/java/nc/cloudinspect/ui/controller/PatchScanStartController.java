/*
 * Runs the patch-scan progress screen: on load it reads the shared static json for the scan
 * thread, record, steps, target map and app servers, and hands them to a PatchScanStartThread
 * together with this controller. That worker calls back into setServerInfo, beforeStep, loadData
 * and finish, and each of these queues its UI changes with Platform.runLater. The static thread
 * field is shared with onCancel, which flags it as cancelled, and finish reads the cancelled flag
 * to choose between the result screen and the main window.
 */
package nc.cloudinspect.ui.controller;

import com.alibaba.fastjson.JSONObject;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.StepStatus;
import nc.cloudinspect.service.enums.Version;
import nc.cloudinspect.service.thread.PatchScanStartThread;
import nc.cloudinspect.service.thread.PatchScanThread;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectStepVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PatchScanStartController implements Initializable {

    private Logger logger = LogManager.getLogger(getClass());
    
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
	private Label patchlb;
	@FXML
	private HBox patchHB001;
	@FXML
	private ImageView pssp_icon;
	@FXML
	private Label pssp_lb;
	@FXML
	private ImageView pssp;
	@FXML
	private VBox vulVB;
	@FXML
	private ImageView psvul_icon;
	@FXML
	private Label psvul_lb;
	@FXML
	private ImageView psvul;
	
	/**
	 * Must be filled before the FXML loads, because initialize calls done, which reads it at once;
	 * if it is null, done fails, logs the error and returns to the main window.
	 */
	public static JSONObject json=null;  //传入检测所需的数据
	public static PatchScanThread thread;
	public static InspectRecordVO record;

	private PatchScanStartThread startthread;
	private boolean cancelled = false; //是否已取消
	/**
	 * Becomes true on the first cancel click, so later clicks only show a warning instead of
	 * cancelling again.
	 */
	private boolean choice = false;

    @FXML
    private void setButtonRaised(MouseEvent event) {
        JFXButton bt = (JFXButton) event.getSource();
        bt.setButtonType(JFXButton.ButtonType.RAISED);
    }

    @FXML
    private void setButtonFlat(MouseEvent event) {
        JFXButton bt = (JFXButton) event.getSource();
        bt.setButtonType(JFXButton.ButtonType.FLAT);
    }
	
	/**
	 * 取消按钮单击事件
	 * 
	 * @param event
	 */
	@FXML
	void onCancel(ActionEvent event) {
		// The first click disables the button, switches the status text to cancelling and flags
		// the shared scan thread; finish then takes the cancelled branch.
		if (!choice) {
				cancelled=true;
				cancelbtn.setText("正在取消");
				cancelbtn.setDisable(true);
				lb111.setText("取消中，请耐心等待！");
				lb112.setVisible(false);
				choice = true;
				thread.setCanceled(true);
		} else {
			AlertUtils.displayWarning("正在取消，请勿重复操作！");
		}	
	}
	
	@FXML
	void onClose() {
		// Closing is always refused while this screen is shown; the user must cancel or wait for
		// the scan to finish.
		AlertUtils.displayWarning("正在检测中，不允许关闭窗口！");
	}
	
	/**
	 * 最小化按钮
	 */
	@FXML
	void onMini() 
    {
		CloudInspect.cloudInspectController.minimizeWin();
    }


	@Override
	public void initialize(URL location, ResourceBundle resources) {
		lbfz2.setText("%");
		
		cancelbtn.setDisable(true);
		
		BackgroundImage myBI= new BackgroundImage(new Image(CloudInspect.class.getResourceAsStream("img/bg_100_blue.png")),
		        BackgroundRepeat.ROUND, BackgroundRepeat.NO_REPEAT, BackgroundPosition.DEFAULT,
		          BackgroundSize.DEFAULT);
		topBG.setBackground(new Background(myBI));
		circle.setImage(new Image(CloudInspect.class.getResourceAsStream("img/icon_100_blue_loading.png")));
		
		Node[] nodes= {vulVB}; 
		// The standard and enterprise version marks both hide the vulnerability box; any other
		// mark leaves it visible.
		if(StringUtils.equals(CloudInspect.cloudInspectController.getVersionMark(), Version.STANDARD.getDesc()))
		{
			//标准版隐藏漏洞检测
			InterfaceUtils.showOrHide(nodes, false);
		}
		else if(StringUtils.equals(CloudInspect.cloudInspectController.getVersionMark(), Version.ENTERPRISE.getDesc()))
		{
			//企业版隐藏漏洞检测
			InterfaceUtils.showOrHide(nodes, false);
		}
		// Starts the scan as soon as the view is built.
		done();
	}
	
	/**
	 * Starts the worker with this controller and the json data, then starts the spinner. Any
	 * exception is logged and the screen returns to the main window.
	 */
	public void done() {
		try {
			cancelbtn.setDisable(false);
			// Keys must match those the caller put in json; a missing key gives null, and a wrong
			// type throws ClassCastException, which the catch below handles.
			thread=(PatchScanThread) json.get("patchscanthread");
			record = (InspectRecordVO) json.get("record"); 
			List<InspectStepVO> stepList = (List<InspectStepVO>) json.get("steplist"); 
			Map<Long, List<Long>> stepTargetidMap = (Map<Long, List<Long>>) json.get("steptargeidtmap");
			List<ServerVO> appServerList=(List<ServerVO>) json.get("appserverlist"); 
			startthread = new PatchScanStartThread(this,record,stepList,stepTargetidMap,appServerList);
			// The worker receives the same PatchScanThread that onCancel flags.
			startthread.thread=thread;
			startthread.start();
			circleRotate();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			cancelbtn.setDisable(true);
			CloudInspect.cloudInspectController.onReturnMain();
		} 
	}
	
	private void circleRotate() {
		Platform.runLater(() -> {
			RotateTransition rt = new RotateTransition(Duration.seconds(1), circleGif);
			// One full turn per second, repeated forever with linear speed, so the spinner turns
			// at an even rate until the window is replaced.
			rt.setByAngle(360);
			rt.setCycleCount(Timeline.INDEFINITE);
			rt.setInterpolator(Interpolator.LINEAR);
			rt.play();
		});
	}
	
	public void beforeStep(InspectStepVO st) {
		Platform.runLater(() -> {
			lb112.setText("："+st.getStepname());
			changStepImg(st, StepStatus.RUN.ordinal());
		});
	}
	
	/**
	 * Touches UI nodes directly, so callers must already be on the FX thread, as beforeStep and
	 * loadData are through runLater.
	 */
	public void changStepImg(InspectStepVO st,int status) {
		boolean needFocus = false;
		String imgPath = "";
		
		// Status is compared by enum ordinal: RUN shows the loading gif and scrolls to the top,
		// DONE shows a warning icon if the step has errors and a pass icon otherwise, and any
		// other value shows the waiting icon.
		if (status==StepStatus.RUN.ordinal()) {
			imgPath = "img/loading_waiting.gif";
			needFocus = true;
		}
		else if(status==StepStatus.DONE.ordinal())
			{
			if (st.getErrornum() > 0)
				imgPath = "img/icon_tanchuang_warning.png";
				else
					imgPath = "img/icon_xiangqing_pass.png";
			}
		else
			imgPath = "img/icon_waiting.png";

		Image img = new Image(CloudInspect.class.getResourceAsStream(imgPath));
		
		// Step id 24 updates pssp and 25 updates psvul; other ids change no icon but still scroll
		// when running.
		if (st.getStepid() == 24) {
			pssp.setImage(img);
		}
		else if(st.getStepid() == 25)
		{
			psvul.setImage(img);
		}
		if (needFocus) 
			startScrop.setVvalue(0.0F);

	}
	
	public void setServerInfo(String serverInfo) {
		Platform.runLater(() -> {
			lb111.setText("正在检测服务器：");
			lb112.setText(serverInfo);
		});
	}
	
	public void loadData(InspectRecordVO record,InspectStepVO step,int numb,int sum) {
		
			//加背景
			Platform.runLater(() -> {
				// Score is a string; when it equals CompareResult.NULL's text, the header colours
				// stay as they were.
				String score=(String) record.getScore();
			  	if (!score.equals(CompareResult.NULL.getDesc()))
					{
						double dscore=Double.valueOf(score);
						// Bands: below 60 is red, 60 up to but not including 80 is yellow, and 80
						// or more is blue; for example 75 gives yellow.
						if(dscore<80 && dscore>=60)
						{
							BackgroundImage myBIM = new BackgroundImage(new Image(CloudInspect.class.getResourceAsStream("img/bg_80_yellow.png")),
									BackgroundRepeat.ROUND, BackgroundRepeat.NO_REPEAT, BackgroundPosition.DEFAULT,
									BackgroundSize.DEFAULT);
							topBG.setBackground(new Background(myBIM));
							circle.setImage(new Image(CloudInspect.class.getResourceAsStream("img/icon_80_yellow_loading.png")));
						}
						else if(dscore<60)
						{
							BackgroundImage myBIE = new BackgroundImage(new Image(CloudInspect.class.getResourceAsStream("img/bg_60_red.png")),
									BackgroundRepeat.ROUND, BackgroundRepeat.NO_REPEAT, BackgroundPosition.DEFAULT,
									BackgroundSize.DEFAULT);
							topBG.setBackground(new Background(myBIE));
							circle.setImage(new Image(CloudInspect.class.getResourceAsStream("img/icon_60_red_loading.png")));
						}
						else
						{
							BackgroundImage myBI= new BackgroundImage(new Image(CloudInspect.class.getResourceAsStream("img/bg_100_blue.png")),
									BackgroundRepeat.ROUND, BackgroundRepeat.NO_REPEAT, BackgroundPosition.DEFAULT,
									BackgroundSize.DEFAULT);
							topBG.setBackground(new Background(myBI));
							circle.setImage(new Image(CloudInspect.class.getResourceAsStream("img/icon_100_blue_loading.png")));
						}
						
						
					}
				  	
				// Integer division happens before rounding, so numb 3 of sum 8 gives 300/8 = 37; a
				// sum of zero throws ArithmeticException inside this runnable.
				lbfz1.setText(String.valueOf(Math.round(numb * 100 / sum)));
				
				// A cancelled step shows the same finished icon as a done step.
				if (step.getStatus()==StepStatus.DONE.ordinal() || step.getStatus()==StepStatus.CANCEL.ordinal()) 
				{
					changStepImg(step,StepStatus.DONE.ordinal()); 
				}
			});	
			
	}

	public void finish(long recordid) {
		Platform.runLater(() -> lb112.setVisible(false));
		if(!cancelled) {
			try {
				// sleep is a static Thread method, so this pauses the thread that called finish,
				// not necessarily startthread.
				startthread.sleep(2000);
				Platform.runLater(() -> lb111.setText("安全检测结束"));
				try {
					startthread.sleep(1000);
				} catch (InterruptedException e1) {
					logger.error(e1.getMessage(), e1);
				}
				// The worker is interrupted and the detail view for recordid is opened on the FX
				// thread after a three-second pause in total.
				Platform.runLater(() -> {
					startthread.interrupt();
					CloudInspect.cloudInspectController.finishDetail(recordid);
				});	
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}
		}
		else
		{
			try {
				startthread.sleep(2000);
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}
			Platform.runLater(() -> {
			while (thread.getState()!=Thread.State.TERMINATED || startthread.getState()!=Thread.State.TERMINATED);
			CloudInspect.cloudInspectController.onReturnMain();
			});	
		}
	}
	
}
