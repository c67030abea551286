/*
 * Shows the live progress screen of an inspection run and keeps it in step with a background run.
 * initialize hides or shows the application-layer sections by version mark, then calls done. done
 * reads the run thread, record and selected steps from the static json, greys out every unselected
 * step, starts an InspectStartThread with this controller, and starts the spinner. beforeStep,
 * loadData and finish post their UI work through Platform.runLater, so a caller off the FX thread
 * can use them; each step's look is set by changStepImg. Cancel only flags the shared
 * InspectThread, and finish reads the ir flag to choose between the result detail and the main
 * window.
 */
package nc.cloudinspect.ui.controller;

import com.alibaba.fastjson.JSONObject;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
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
import javafx.scene.paint.Color;
import javafx.util.Duration;

import nc.cloudinspect.service.baseinfo.InspectModelService;
import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.StepStatus;
import nc.cloudinspect.service.enums.Version;
import nc.cloudinspect.service.thread.InspectStartThread;
import nc.cloudinspect.service.thread.InspectThread;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectStepVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InspectStartController implements Initializable{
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
	private Label lb111;// 正在检测,请耐心等待
	@FXML
	private Label lb112;// 当前步骤名称
	@FXML
	public JFXButton cancelbtn;
	@FXML
	private ScrollPane startScrop;
	// 技术层
	@FXML
	private Label techlb;
	@FXML
	private ImageView dbmg_icon;
	@FXML
	private Label dbmg_lb;
	@FXML
	private ImageView dbmg;
	@FXML
	private ImageView wlmg_icon;
	@FXML
	private Label wlmg_lb;
	@FXML
	private ImageView wlmg;
	@FXML
	private ImageView xtmg_icon;
	@FXML
	private Label xtmg_lb;
	@FXML
	private ImageView xtmg;
	@FXML
	private ImageView yymg_icon;
	@FXML
	private Label yymg_lb;
	@FXML
	private ImageView yymg;
	// 应用层
	@FXML
	private Label applb;
	// 应用层基础配置与数据
	@FXML
	private HBox appHB01;
	@FXML
	private ImageView xtptmg_icon;
	@FXML
	private Label xtptmg_lb;
	@FXML
	private ImageView xtptmg;
	@FXML
	private ImageView jcxxmg_icon;
	@FXML
	private Label jcxxmg_lb;
	@FXML
	private ImageView jcxxmg;
	// 应用层财务
	@FXML
	private HBox appHB02;
	@FXML
	private ImageView cwzzmg_icon;
	@FXML
	private Label cwzzmg_lb;
	@FXML
	private ImageView cwzzmg;
	@FXML
	private ImageView cwysmg_icon;
	@FXML
	private Label cwysmg_lb;
	@FXML
	private ImageView cwysmg;
	@FXML
	private ImageView cwyfmg_icon;
	@FXML
	private Label cwyfmg_lb;
	@FXML
	private ImageView cwyfmg;
	@FXML
	private ImageView cwzcmg_icon;
	@FXML
	private Label cwzcmg_lb;
	@FXML
	private ImageView cwzcmg;
	@FXML
	private ImageView cwchmg_icon;
	@FXML
	private Label cwchmg_lb;
	@FXML
	private ImageView cwchmg;
	// 应用层供应链
	@FXML
	private HBox appHB03;
	@FXML
	private ImageView gycgmg_icon;
	@FXML
	private Label gycgmg_lb;
	@FXML
	private ImageView gycgmg;
	@FXML
	private ImageView gyxsmg_icon;
	@FXML
	private Label gyxsmg_lb;
	@FXML
	private ImageView gyxsmg;
	@FXML
	private ImageView gykcmg_icon;
	@FXML
	private Label gykcmg_lb;
	@FXML
	private ImageView gykcmg;
	// 子公司应用层
	@FXML
	private Label sapplb;
	// 子公司应用层财务
	@FXML
	private HBox sappHB01;
	@FXML
	private ImageView scwzzmg_icon;
	@FXML
	private Label scwzzmg_lb;
	@FXML
	private ImageView scwzzmg;
	@FXML
	private ImageView scwysmg_icon;
	@FXML
	private Label scwysmg_lb;
	@FXML
	private ImageView scwysmg;
	@FXML
	private ImageView scwyfmg_icon;
	@FXML
	private Label scwyfmg_lb;
	@FXML
	private ImageView scwyfmg;
	@FXML
	private ImageView scwzcmg_icon;
	@FXML
	private Label scwzcmg_lb;
	@FXML
	private ImageView scwzcmg;
	@FXML
	private ImageView scwfymg_icon;
	@FXML
	private Label scwfymg_lb;
	@FXML
	private ImageView scwfymg;
	@FXML
	private ImageView scwchmg_icon;
	@FXML
	private Label scwchmg_lb;
	@FXML
	private ImageView scwchmg;
	// 子公司应用层供应链
	@FXML
	private HBox sappHB02;
	@FXML
	private ImageView sgycgmg_icon;
	@FXML
	private Label sgycgmg_lb;
	@FXML
	private ImageView sgycgmg;
	@FXML
	private ImageView sgyxsmg_icon;
	@FXML
	private Label sgyxsmg_lb;
	@FXML
	private ImageView sgyxsmg;
	@FXML
	private ImageView sgykcmg_icon;
	@FXML
	private Label sgykcmg_lb;
	@FXML
	private ImageView sgykcmg;
	// ---------------------------------------------------------------
	// 补丁层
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
	// ---------------------------------------------------------------
	
	public static JSONObject json;
	/**
	 * Shared run thread taken from json in done; onCancel asks it to cancel, and the cancel path
	 * of finish waits for it to terminate.
	 */
	public static InspectThread thread;
	/**
	 * Filled by done from json and passed on to InspectStartThread; loadData reads the record it
	 * is given, not this field.
	 */
	public static InspectRecordVO record;
	/**
	 * Created and started in done; finish later interrupts it and, on cancel, waits for it to
	 * reach TERMINATED.
	 */
	private InspectStartThread startthread;
	/**
	 * Groups the selected steps under a type key; the empty map is replaced by the json value in
	 * done and is only read there.
	 */
	private Map<String, List<InspectStepVO>> stepMap = new HashMap<>();
	
	/**
	 * Read by finish to pick its path; onCancel sets it together with choice on the first click
	 * only.
	 */
	private boolean ir=false;// 是否已点击取消
	private boolean choice=false;// 保证单击取消时,只能点击一次
	
	/**
	 * Used once in done to load the full step list, so unselected steps can be drawn as unchecked.
	 */
	private InspectModelService modelservice = new InspectModelService();
	
	/**
	 * Mouse handler that raises the button under the pointer; the cast assumes the event source is
	 * a JFXButton.
	 */
	@FXML
	private void setButtonRaised(MouseEvent event) {
		JFXButton bt = (JFXButton) event.getSource();
		bt.setButtonType(JFXButton.ButtonType.RAISED);
	}

	/**
	 * Counterpart of setButtonRaised that returns the button to flat style.
	 */
	@FXML
	private void setButtonFlat(MouseEvent event) {
		JFXButton bt = (JFXButton) event.getSource();
		bt.setButtonType(JFXButton.ButtonType.FLAT);
	}

	/**
	 * The first click changes the texts, hides the step name and only sets a cancel flag on the
	 * shared thread; stopping is left to that thread, and finish later returns to the main window.
	 * Any later click shows a warning instead.
	 */
	@FXML
	void onCancel(ActionEvent event) {
		if (!choice){
			ir=true;
			cancelbtn.setText("正在取消");
			lb111.setText("取消中，请耐心等待！");
			lb112.setVisible(false);
			choice=true;
			thread.setCanceled(true);
		}else {
			AlertUtils.displayWarning("正在取消，请勿重复操作！");
		}
	}

	/**
	 * The close button never closes the window during a run; it only warns.
	 */
	@FXML
	void onClose() {
		AlertUtils.displayWarning("正在体检中，不允许关闭窗口！");
	}

	/**
	 * Minimizing goes through the main controller, which owns the window.
	 */
	@FXML
	void onMini() {
		CloudInspect.cloudInspectController.minimizeWin();
	}

	/**
	 * Cancel stays disabled until done has read the run thread, so onCancel cannot act before that
	 * field is set.
	 */
	public void initialize(URL location, ResourceBundle resources) {
		cancelbtn.setDisable(true);
		BackgroundImage myBI = new BackgroundImage(
				new Image(CloudInspect.class.getResourceAsStream("img/bg_100_blue.png")), BackgroundRepeat.ROUND,
				BackgroundRepeat.NO_REPEAT, BackgroundPosition.DEFAULT, BackgroundSize.DEFAULT);
		topBG.setBackground(new Background(new BackgroundImage[] { myBI }));
		circle.setImage(new Image(CloudInspect.class.getResourceAsStream("img/icon_100_blue_loading.png")));
		
		// The application and subsidiary application labels and rows that depend on the version
		// mark.
		Node[] nodes={applb,sapplb,appHB01,appHB02,appHB03,sappHB01,sappHB02};
		// The vulnerability box is always hidden here, so PATCH02 images are still updated but
		// stay out of view.
		InterfaceUtils.showOrHide(new Node[] { vulVB }, false);
		// Standard hides these nodes and enterprise shows them; any other mark leaves them as the
		// FXML defines them.
		if (StringUtils.equals(CloudInspect.cloudInspectController.getVersionMark(), Version.STANDARD.getDesc())) {
			//标准版,屏蔽应用层与子公司应用层
			InterfaceUtils.showOrHide(nodes, false);
		} else if (StringUtils.equals(CloudInspect.cloudInspectController.getVersionMark(), Version.ENTERPRISE.getDesc())) {
			InterfaceUtils.showOrHide(nodes, true);
		}
		
		// done runs as the last step of initialize, once every injected node and the background
		// are set.
		done();
	}

	/**
	 * Precondition: the static json must already hold "inspectthread", "record" and "stepmap" when
	 * the FXML loader creates this controller, because initialize calls this method at once. Any
	 * exception here is logged and the screen returns to the main window.
	 */
	public void done() {
		try {
			// 接收参数
			cancelbtn.setDisable(false);
			// A missing key or an object of the wrong type throws here, and the catch sends the
			// user back to the main window.
			thread = (InspectThread) json.get("inspectthread");
			record = (InspectRecordVO) json.get("record");
			stepMap = (Map<String, List<InspectStepVO>>) json.get("stepmap");

			// Flattens every type's list into one list in the key order of the map; stepids holds
			// the same ids for the lookup below.
			List<InspectStepVO> steps = new ArrayList<>();
			List<Long> stepids = new ArrayList<>();
			for (String type : stepMap.keySet()) {
				for (InspectStepVO vo : stepMap.get(type)) {
					steps.add(vo);
					stepids.add(vo.getStepid());
				}
			}
			//未选中的步骤显示为未检查
			List<InspectStepVO> allsteps=(List<InspectStepVO>) modelservice.getAllInspectStep().getObject();
			// Each step not chosen for this run is drawn unselected: grey icon, dimmed label and
			// the unchecked mark. For example, with steps 1 to 5 and selected ids {1, 2}, steps 3,
			// 4 and 5 turn grey.
			for (InspectStepVO st : allsteps) {
				// List.contains compares Long values with equals, so ids match by value, not by
				// identity.
				if(!stepids.contains(st.getStepid())) {
					changStepImg(st, StepStatus.INIT.ordinal(), false);
				}
			}
			
			startthread = new InspectStartThread(this, record, steps);
			// Set before start() so the value is in place when the new thread begins to run.
			InspectStartThread.thread=thread;
			startthread.start();
			
			// Reached only when the thread started without an exception, so the spinner never
			// turns on a failed start.
			circleRotate();
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			cancelbtn.setDisable(true);
			CloudInspect.cloudInspectController.onReturnMain();
		}
	}
	
	// 设置循环动画
	private void circleRotate() {
		// Posts the animation to the FX thread; it is never stopped here and keeps running until
		// the screen is replaced.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// 创建一个旋转动画
				RotateTransition rt = new RotateTransition(Duration.seconds(1), circleGif);
				// 设置旋转的幅度
				rt.setByAngle(360);
				// 动画的播放次数,这里我们设置为连续播放
				rt.setCycleCount(Animation.INDEFINITE);
				// 插值器,控制动画变化速度
				rt.setInterpolator(Interpolator.LINEAR);
				rt.play();
			}

		});

	}

	/**
	 * Shows the current step's name and marks it running, which also scrolls the list to that
	 * step's section.
	 */
	public void beforeStep(InspectStepVO st){
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				lb112.setText("："+st.getStepname());
				changStepImg(st, StepStatus.RUN.ordinal(),true);
			}
		});
		
	}
	
	/**
	 * Touches nodes directly, so it must run on the FX thread; done calls it there, while
	 * beforeStep and loadData wrap it in runLater. The step code picks the icon, label, status
	 * image and scroll position. An unknown code returns with no change, and the code must not be
	 * null.
	 */
	public void changStepImg(InspectStepVO st,int status,boolean selected){
		ImageView iv_icon=null;
		String iconpath=null;
		Label iv_lb=null;
		ImageView iv=null;
		// Scroll targets run from top to bottom: technical 0.00, base 0.17, finance 0.33, supply
		// chain 0.50, subsidiary finance 0.67, subsidiary supply chain 0.83, patch 0.99.
		double vvalue=0.00;
		double vvalue1=0.17;
		double vvalue2=0.33;
		double vvalue3=0.50;
		double vvalue4=0.67;
		double vvalue5=0.83;
		double vvalue6=0.99;
		if (st.getStepcode().equals("TECH01")) {// 技术层数据层
			iv_icon=dbmg_icon;
			iconpath="img/icon_data_gray.png";
			iv_lb=dbmg_lb;
			iv=dbmg;
		} else if (st.getStepcode().equals("TECH02")) {// 技术层网络层
			iv_icon=wlmg_icon;
			iconpath="img/icon_network_gray.png";
			iv_lb=wlmg_lb;
			iv=wlmg;
		} else if (st.getStepcode().equals("TECH03")) {// 技术层系统层
			iv_icon=xtmg_icon;
			iconpath="img/icon_system_gray.png";
			iv_lb=xtmg_lb;
			iv=xtmg;
		} else if (st.getStepcode().equals("TECH04")) {// 技术层应用服务
			iv_icon=yymg_icon;
			iconpath="img/icon_yingyong_gray.png";
			iv_lb=yymg_lb;
			iv=yymg;
		} else if (st.getStepcode().equals("APP01")) {// 应用层系统平台
			iv_icon=xtptmg_icon;
			iconpath="img/icon_platform_gray.png";
			iv_lb=xtptmg_lb;
			iv=xtptmg;
			// For example, a running APP01 scrolls to 0.17, the row of the application layer's
			// base settings.
			vvalue=vvalue1;
		} else if (st.getStepcode().equals("APP02")) {// 应用层基础数据
			iv_icon=jcxxmg_icon;
			iconpath="img/icon_baseinfo_gray.png";
			iv_lb=jcxxmg_lb;
			iv=jcxxmg;
			vvalue=vvalue1;
		} else if (st.getStepcode().equals("APP03")) {// 应用层财务总账
			iv_icon=cwzzmg_icon;
			iconpath="img/icon_fi_gray.png";
			iv_lb=cwzzmg_lb;
			iv=cwzzmg;
			vvalue=vvalue2;
		} else if (st.getStepcode().equals("APP04")) {// 应用层财务应收
			iv_icon=cwysmg_icon;
			iconpath="img/icon_fi_gray.png";
			iv_lb=cwysmg_lb;
			iv=cwysmg;
			vvalue=vvalue2;
		} else if (st.getStepcode().equals("APP05")) {// 应用层财务应付
			iv_icon=cwyfmg_icon;
			iconpath="img/icon_fi_gray.png";
			iv_lb=cwyfmg_lb;
			iv=cwyfmg;
			vvalue=vvalue2;
		} else if (st.getStepcode().equals("APP06")) {// 应用层财务资产
			iv_icon=cwzcmg_icon;
			iconpath="img/icon_fi_gray.png";
			iv_lb=cwzcmg_lb;
			iv=cwzcmg;
			vvalue=vvalue2;
		} else if (st.getStepcode().equals("APP07")) {// 应用层财务出纳
			iv_icon=cwchmg_icon;
			iconpath="img/icon_fi_gray.png";
			iv_lb=cwchmg_lb;
			iv=cwchmg;
			vvalue=vvalue2;
		} else if (st.getStepcode().equals("APP08")) {// 应用层供应链采购
			iv_icon=gycgmg_icon;
			iconpath="img/icon_scm_gray.png";
			iv_lb=gycgmg_lb;
			iv=gycgmg;
			vvalue=vvalue3;
		} else if (st.getStepcode().equals("APP09")) {// 应用层供应链销售
			iv_icon=gyxsmg_icon;
			iconpath="img/icon_scm_gray.png";
			iv_lb=gyxsmg_lb;
			iv=gyxsmg;
			vvalue=vvalue3;
		} else if (st.getStepcode().equals("APP10")) {// 应用层供应链库存
			iv_icon=gykcmg_icon;
			iconpath="img/icon_scm_gray.png";
			iv_lb=gykcmg_lb;
			iv=gykcmg;
			vvalue=vvalue3;
		} else if (st.getStepcode().equals("SAPP01")) {// 子公司应用层财务总账
			iv_icon=scwzzmg_icon;
			iconpath="img/icon_fi_gray.png";
			iv_lb=scwzzmg_lb;
			iv=scwzzmg;
			vvalue=vvalue4;
		} else if (st.getStepcode().equals("SAPP02")) {// 子公司应用层财务应收
			iv_icon=scwysmg_icon;
			iconpath="img/icon_fi_gray.png";
			iv_lb=scwysmg_lb;
			iv=scwysmg;
			vvalue=vvalue4;
		} else if (st.getStepcode().equals("SAPP03")) {// 子公司应用层财务应付
			iv_icon=scwyfmg_icon;
			iconpath="img/icon_fi_gray.png";
			iv_lb=scwyfmg_lb;
			iv=scwyfmg;
			vvalue=vvalue4;
		} else if (st.getStepcode().equals("SAPP04")) {// 子公司应用层财务资产
			iv_icon=scwzcmg_icon;
			iconpath="img/icon_fi_gray.png";
			iv_lb=scwzcmg_lb;
			iv=scwzcmg;
			vvalue=vvalue4;
		} else if (st.getStepcode().equals("SAPP05")) {// 子公司应用层财务费用
			iv_icon=scwfymg_icon;
			iconpath="img/icon_fi_gray.png";
			iv_lb=scwfymg_lb;
			iv=scwfymg;
			vvalue=vvalue4;
		} else if (st.getStepcode().equals("SAPP06")) {// 子公司应用层财务出纳
			iv_icon=scwchmg_icon;
			iconpath="img/icon_fi_gray.png";
			iv_lb=scwchmg_lb;
			iv=scwchmg;
			vvalue=vvalue4;
		} else if (st.getStepcode().equals("SAPP07")) {// 子公司应用层供应链采购
			iv_icon=sgycgmg_icon;
			iconpath="img/icon_scm_gray.png";
			iv_lb=sgycgmg_lb;
			iv=sgycgmg;
			vvalue=vvalue5;
		} else if (st.getStepcode().equals("SAPP08")) {// 子公司应用层供应链销售
			iv_icon=sgyxsmg_icon;
			iconpath="img/icon_scm_gray.png";
			iv_lb=sgyxsmg_lb;
			iv=sgyxsmg;
			vvalue=vvalue5;
		} else if (st.getStepcode().equals("SAPP09")) {// 子公司应用层供应链库存
			iv_icon=sgykcmg_icon;
			iconpath="img/icon_scm_gray.png";
			iv_lb=sgykcmg_lb;
			iv=sgykcmg;
			vvalue=vvalue5;
		} else if (st.getStepcode().equals("PATCH01")) {// 补丁层补丁
			iv_icon=pssp_icon;
			iconpath="img/icon_pssp_gray.png";
			iv_lb=pssp_lb;
			iv=pssp;
			vvalue=vvalue6;
		} else if (st.getStepcode().equals("PATCH02")) {// 补丁层漏洞
			iv_icon=psvul_icon;
			iconpath="img/icon_psvul_gray.png";
			iv_lb=psvul_lb;
			iv=psvul;
			vvalue=vvalue6;
		} else{
			return;
		}
		
		// Only a running step moves the scroll pane, so a finished or pending step never jumps the
		// view.
		boolean needFocus=false;
		String imgPath = "";
		if(selected){
			// Selected steps get a status image: running shows the loading gif, done shows a
			// warning or a pass mark, and any other status shows waiting.
			if (status == StepStatus.RUN.ordinal()) {
				imgPath = "img/loading_waiting.gif";
				needFocus=true;
			}else if (status == StepStatus.DONE.ordinal()) {
				// A done step with errornum 0 or lower gets the pass mark; 1 or more gets the
				// warning.
				if (st.getErrornum() > 0) {// 完成,有错误
					imgPath = "img/icon_tanchuang_warning.png";
				}else{
					imgPath = "img/icon_xiangqing_pass.png";
				}
			}else{
				imgPath = "img/icon_waiting.png";
			}
		}else{
			// Unselected steps also get a grey category icon and label text at 65% black, whatever
			// the status passed in.
			imgPath = "img/icon_uncheck.png";
			iv_lb.setTextFill(new Color(0, 0, 0, 0.65));
			Image img_icon = new Image(CloudInspect.class.getResourceAsStream(iconpath));
			iv_icon.setImage(img_icon);
		}
		Image img = new Image(CloudInspect.class.getResourceAsStream(imgPath));
		iv.setImage(img);
		if(needFocus)
			startScrop.setVvalue(vvalue);
	}

	/**
	 * Shows the record's score, tints the header by score band and marks the step done, all in one
	 * runLater task so they appear together.
	 */
	public void loadData(InspectRecordVO record,InspectStepVO st,int numb) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				String score = record.getScore();
				// A score equal to the NULL description is shown as-is and leaves the header
				// colour unchanged.
				if(score.equals(CompareResult.NULL.getDesc())) {
					lbfz1.setText(score);
				}else {
					double dscore = Double.valueOf(score);
					// The label shows the rounded value, but the band uses the unrounded one. For
					// example, "79.6" shows 80 yet still falls in the yellow band [60, 80).
					lbfz1.setText(String.valueOf(Math.round(dscore)));
					if (dscore < 80 && dscore >= 60) {
						BackgroundImage myBIM = new BackgroundImage(
								new Image(CloudInspect.class.getResourceAsStream("img/bg_80_yellow.png")),
								BackgroundRepeat.ROUND, BackgroundRepeat.NO_REPEAT, BackgroundPosition.DEFAULT,
								BackgroundSize.DEFAULT);
						topBG.setBackground(new Background(new BackgroundImage[] { myBIM }));
						circle.setImage(
								new Image(CloudInspect.class.getResourceAsStream("img/icon_80_yellow_loading.png")));
					} else if (dscore < 60) {
						BackgroundImage myBIE = new BackgroundImage(
								new Image(CloudInspect.class.getResourceAsStream("img/bg_60_red.png")),
								BackgroundRepeat.ROUND, BackgroundRepeat.NO_REPEAT, BackgroundPosition.DEFAULT,
								BackgroundSize.DEFAULT);
						topBG.setBackground(new Background(new BackgroundImage[] { myBIE }));
						circle.setImage(
								new Image(CloudInspect.class.getResourceAsStream("img/icon_60_red_loading.png")));
					} else {
						BackgroundImage myBI = new BackgroundImage(
								new Image(CloudInspect.class.getResourceAsStream("img/bg_100_blue.png")),
								BackgroundRepeat.ROUND, BackgroundRepeat.NO_REPEAT, BackgroundPosition.DEFAULT,
								BackgroundSize.DEFAULT);
						topBG.setBackground(new Background(new BackgroundImage[] { myBI }));
						circle.setImage(
								new Image(CloudInspect.class.getResourceAsStream("img/icon_100_blue_loading.png")));
					}
				}
				// Runs after the score update, so the step's done mark appears with its score.
				changStepImg(st, StepStatus.DONE.ordinal(),true);
			}
		});
	}

	/**
	 * The step name is hidden on both paths. Thread.sleep is static, so each sleep below pauses
	 * whichever thread calls finish, not startthread.
	 */
	public void finish(long recordid) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				lb112.setVisible(false);
			}
		});
		// Normal end: after 2 s the text changes to the finished message, and 1 s later the detail
		// screen opens for recordid.
		if (!ir){
			try {
				startthread.sleep(2000);
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						lb111.setText("体检结束");
					}
				});
				try {
					startthread.sleep(1000);
				} catch (InterruptedException e) {
					logger.error(e.getMessage(), e);
				}
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						// Interrupted before the screen switch, so startthread is not left
						// sleeping or waiting while the detail view loads.
						startthread.interrupt();
						CloudInspect.cloudInspectController.finishDetail(recordid);
					}

				});
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}
		}else{
			// Cancel path: after 2 s the FX thread waits here until both the run thread and
			// startthread report TERMINATED, and only then returns to the main window.
			try {
				startthread.sleep(2000);
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// 等待体检线程结束后返回主界面
					while(thread.getState() != Thread.State.TERMINATED ||startthread.getState() != Thread.State.TERMINATED);
					CloudInspect.cloudInspectController.onReturnMain();
				}
			});
		}
	}
}
