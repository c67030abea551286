/*
 * Drives the window that installs one patch. initialize builds thirteen step objects in a fixed
 * order and starts excuteStep(0), which runs each step's processRequest against the shared static
 * patchInstallVO on a background thread and pushes each result to the UI thread with
 * Platform.runLater. Each step row is found by fx:id built from the step's getIndex(), so row
 * numbers in the FXML must match those indices. Callers must fill the static fields, above all
 * patchInstallVO, serverVO, serviceNum and prVO, before the view loads, because initialize and
 * onClose read them directly. runFlag stops closing and redo while a run is in progress.
 */
package nc.cloudinspect.ui.controller.setting;

import java.io.File;
import java.text.DecimalFormat;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.enums.InstallStepStatus;
import nc.cloudinspect.service.utils.CacheUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.vo.PatchVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.PatchManageController;
import nc.cloudinspect.ui.enter.setting.AfterInstallTip;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.patch.install.step.CloudSyncStep;
import nc.cloudinspect.ui.patch.install.step.ClusterAllStartStep;
import nc.cloudinspect.ui.patch.install.step.ClusterConflictDetectStep;
import nc.cloudinspect.ui.patch.install.step.ConflictStep;
import nc.cloudinspect.ui.patch.install.step.DefaultStep;
import nc.cloudinspect.ui.patch.install.step.EncryptCheckStep;
import nc.cloudinspect.ui.patch.install.step.IslegalStep;
import nc.cloudinspect.ui.patch.install.step.MetaDataStep;
import nc.cloudinspect.ui.patch.install.step.MouduleVersionStep;
import nc.cloudinspect.ui.patch.install.step.NeedDeployStep;
import nc.cloudinspect.ui.patch.install.step.PatchBackupStep;
import nc.cloudinspect.ui.patch.install.step.PatchInstallStep;
import nc.cloudinspect.ui.patch.install.step.ServerStartStep;
import nc.cloudinspect.ui.patch.install.step.SummaryMsgStep;
import nc.cloudinspect.ui.patch.utils.FileCompressUtils;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.Patch;
import nc.cloudinspect.ui.vo.PatchInfoVO;
import nc.cloudinspect.ui.vo.PatchInstallVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ehcache.Cache;

public class PatchInstallController {
	private Logger logger = LogManager.getLogger(this.getClass());

	public static String serviceNum;// 服务器证书号

	public static int installStrategy = 0; // 安装策略
	public static boolean isThreePatch = false; // 三包补丁标记
	public static boolean isNoStop = false;// 不停服补丁标记
	public static PatchInstallVO patchInstallVO;// 安装VO
	public static ServerVO serverVO;// 当前服务器
	public static Patch patch; // 当前补丁
	public static PatchInfoVO piVO;// 当前补丁的安装信息
	public static PatchVO pVO; // 当前补丁的云端信息
	public static PatchRecordVO prVO; // 当前补丁的缓存记录信息

	public static PatchManageController pmCtr;// 当前的补丁安装列表
	public static DependPatchInfoController dpCtr;// 由依赖补丁信息之后来的补丁安装
	/**
	 * Chooses how onConfirm refreshes pmCtr: true re-runs the advanced search, false uses the
	 * plain install refresh.
	 */
	public static boolean searchFlag = false;
	/**
	 * Appended to each step's conflict export directory to form the folder used by the force-redo
	 * copy and the conflict package export.
	 */
	public static String unZipDir = ""; // 解压目录
	public static String hashval = null; // 补丁安装的hash值

	@FXML
	private GridPane root;
	@FXML
	private Button closeBtn;// 关闭
	@FXML
	private ImageView statusImg;
	@FXML
	private ProgressBar progressPb;
	@FXML
	private Label percentLb;
	@FXML
	private Label pnameLb;// 补丁名称

	@FXML
	private VBox stepVb;
	@FXML
	private ImageView step1Img;
	@FXML
	private Label step1Lb;
	@FXML
	private Hyperlink detail1Hl;
	@FXML
	private Hyperlink redo1Hl;

	@FXML
	private ImageView step2Img;
	@FXML
	private Label step2Lb;
	@FXML
	private Hyperlink detail2Hl;
	@FXML
	private Hyperlink redo2Hl;

	@FXML
	private ImageView step3Img;
	@FXML
	private Label step3Lb;
	@FXML
	private Hyperlink detail3Hl;
	@FXML
	private Hyperlink redo3Hl;

	@FXML
	private ImageView step4Img;
	@FXML
	private Label step4Lb;
	@FXML
	private Hyperlink detail4Hl;
	@FXML
	private Hyperlink redo4Hl;

	@FXML
	private ImageView step5Img;
	@FXML
	private Label step5Lb;
	@FXML
	private Hyperlink detail5Hl;
	@FXML
	private Hyperlink redo5Hl;

	@FXML
	private ImageView step6Img;
	@FXML
	private Label step6Lb;
	@FXML
	private Hyperlink detail6Hl;
	@FXML
	private Hyperlink redo6Hl;

	@FXML
	private ImageView step7Img;
	@FXML
	private Label step7Lb;
	@FXML
	private Hyperlink detail7Hl;
	@FXML
	private Hyperlink redo7Hl;

	@FXML
	private ImageView step8Img;
	@FXML
	private Label step8Lb;
	@FXML
	private Hyperlink detail8Hl;
	@FXML
	private Hyperlink redo8Hl;

	@FXML
	private ImageView step9Img;
	@FXML
	private Label step9Lb;
	@FXML
	private Hyperlink detail9Hl;
	@FXML
	private Hyperlink redo9Hl;
	@FXML
	private Hyperlink export9Hl;

	@FXML
	private ImageView step10Img;
	@FXML
	private Label step10Lb;
	@FXML
	private Hyperlink detail10Hl;
	@FXML
	private Hyperlink redo10Hl;

	@FXML
	private ImageView step11Img;
	@FXML
	private Label step11Lb;
	@FXML
	private Hyperlink detail11Hl;
	@FXML
	private Hyperlink redo11Hl;
	@FXML
	private Hyperlink after11Hl;

	@FXML
	private ImageView step12Img;
	@FXML
	private Label step12Lb;
	@FXML
	private Hyperlink detail12Hl;
	@FXML
	private Hyperlink redo12Hl;

	@FXML
	private ImageView step13Img;
	@FXML
	private Label step13Lb;
	@FXML
	private Hyperlink detail13Hl;
	@FXML
	private Hyperlink redo13Hl;
	@FXML
	private Button installSuccessBtn; // 确认安装成功
	@FXML
	private Button installFailBtn; // 确认安装失败

	/**
	 * True from the start of excuteStep until the final runLater block, so onClose and every redo
	 * link ignore clicks while steps are running.
	 */
	private boolean runFlag = false;
	/**
	 * Progress share of one step. After the last of the 13 steps the bar reads 0.075 × 13 = 0.975,
	 * and the final block then sets it to 1.00.
	 */
	private double percent = 0.075;// 步骤进度条
	private int stepSize = 13;// 步骤数量
	/**
	 * Filled only in initialize, in run order. excuteStep and initSteps walk it from a start slot
	 * up to stepSize.
	 */
	private DefaultStep[] steps = new DefaultStep[stepSize];// 步骤
	private String stepWait = "img/step_wait.png";// 等待图标
	private String stepRun = "img/step_run.gif";// 运行图标
	private String stepCancel = "img/step_cancel.png";// 取消图标
	private String stepPass = "img/step_pass.png";// 通过图标
	private String stepWarn = "img/step_warn.png";// 警告图标
	private String stepError = "img/step_error.png";// 错误图标

	/**
	 * Refuses to close while runFlag is set. After a passed install it also rewrites this patch's
	 * record in the cache named "<serviceNum>-<servercode>-PR", keyed by patch pk. The record is
	 * removed and then put again, so the stored value is the current prVO. A cache failure is only
	 * logged, and the window is already closed by then.
	 */
	@FXML
	/**
	 * 关闭
	 */
	public void onClose() {
		if (runFlag) {
			AlertUtils.displayError("补丁安装执行中，不允许关闭窗口！");
			return;
		}
		Stage stage = (Stage) root.getScene().getWindow();
		stage.close();
		// 安装完成,删除文件，保留安装记录
		if (patchInstallVO != null && patchInstallVO.isPass()) {
			FileUtils.delete();
			try {
				// 缓存处理
				String cachename = serviceNum + "-" + serverVO.getServercode() + "-PR";
				Cache<String, PatchRecordVO> cache = (Cache<String, PatchRecordVO>) CacheUtils.getCache(cachename,
						String.class, PatchRecordVO.class);
				String patchpk = prVO.getPatchpk();
				cache.remove(patchpk);
				cache.put(patchpk, prVO);
			} catch (Exception e) {
				logger.error("补丁记录缓存处理异常：" + e.getMessage(), e);
			}
		}
	}

	/**
	 * Runs once when the FXML loads. The result buttons stay hidden until a run ends. Step order
	 * here is the run order: slot 0 is the first step and slot 12 the summary.
	 */
	@FXML
	private void initialize() {
		// 默认不显示
		InterfaceUtils.showOrHide(new Node[] { installSuccessBtn, installFailBtn }, false);
		pnameLb.setText(patchInstallVO.getPatchName());
		InterfaceUtils.setTooltip(pnameLb);

		EncryptCheckStep step1 = new EncryptCheckStep(false);
		steps[0] = step1;
		IslegalStep step2 = new IslegalStep(false);
		steps[1] = step2;
		ServerStartStep step3 = new ServerStartStep(false);
		steps[2] = step3;
		MouduleVersionStep step4 = new MouduleVersionStep(false);
		steps[3] = step4;
		ClusterAllStartStep step5 = new ClusterAllStartStep(false);
		steps[4] = step5;
		ClusterConflictDetectStep step6 = new ClusterConflictDetectStep(false);
		steps[5] = step6;
		NeedDeployStep step7 = new NeedDeployStep(false);
		steps[6] = step7;
		MetaDataStep step8 = new MetaDataStep(false);
		steps[7] = step8;
		ConflictStep step9 = new ConflictStep(false);
		steps[8] = step9;
		PatchBackupStep step10 = new PatchBackupStep(false);
		steps[9] = step10;
		PatchInstallStep step11 = new PatchInstallStep(false);
		steps[10] = step11;
		CloudSyncStep step12 = new CloudSyncStep(false);
		steps[11] = step12;
		SummaryMsgStep step13 = new SummaryMsgStep(false);
		steps[12] = step13;

		// 执行所有步骤
		excuteStep(0);
	}

	/**
	 * Closes the window first; if a run is still going, onClose only shows an error, and the
	 * refresh below still runs. The patch list is refreshed only for a passed, non three-package
	 * install in a production environment. A dependency view, if one opened this window, is
	 * refreshed in every case.
	 */
	@FXML
	/**
	 * 确认
	 */
	public void onConfirm() {
		// 关闭窗口刷新当前界面
		this.onClose();
		// 安装成功,刷新当前补丁安装列表
		if (patchInstallVO.isPass() && !isThreePatch && patchInstallVO.isProdEnv()) {
			// 更新补丁安装列表界面数据
			if (pmCtr != null) {
				pmCtr.onRefreshInfo();
				if (searchFlag)
					pmCtr.onSearchPatchBtn();// 高级查询方式刷新
				else
					pmCtr.onInstallRefresh();
			}
		}
		if(dpCtr!=null) {
			dpCtr.getDependPatchInfo();
		}
	}

	/**
	 * 从指定步骤开始执行后续步骤
	 */
	private void excuteStep(int from) {
		// Set on the calling thread before the worker starts, so a second redo click is rejected
		// at once. initSteps resets only the steps from `from` onward; earlier rows keep their
		// last result.
		runFlag = true;
		initSteps(from);// 初始化步骤按钮
		// Worker thread: processRequest runs here, off the UI thread. Every control change goes
		// through Platform.runLater, so row updates are queued in step order.
		new Thread(() -> {
			boolean hasError = false;
			for (int i = from; i < stepSize; i++) {
				DefaultStep step = steps[i];
				int index = step.getIndex();
				// 运行中
				step.setStatus(InstallStepStatus.RUN.ordinal());
				Platform.runLater(() -> {
					ImageView stepImg = (ImageView) stepVb.lookup("#step" + index + "Img");
					Label stepLb = (Label) stepVb.lookup("#step" + index + "Lb");
					stepImg.setImage(new Image(CloudInspect.class.getResourceAsStream(stepRun)));
					stepLb.setText(step.getStepName() + "：运行中");
				});
				step.processRequest(patchInstallVO);
				int stepStatus = step.getStatus();
				// Maps the status the step left behind to an icon. ERROR and any value outside the
				// four known states both mark hasError. The unknown case also writes its own
				// message and forces the install to fail, because no step set one.
				String stepImgPath;
				if (stepStatus == InstallStepStatus.CANCEL.ordinal()) {// 取消
					stepImgPath = stepCancel;
				} else if (stepStatus == InstallStepStatus.PASS.ordinal()) {// 通过
					stepImgPath = stepPass;
				} else if (stepStatus == InstallStepStatus.WARN.ordinal()) {// 警告
					stepImgPath = stepWarn;
				} else if (stepStatus == InstallStepStatus.ERROR.ordinal()) {
					stepImgPath = stepError;
					hasError = true;
				} else {// 异常
					stepImgPath = stepError;
					hasError = true;
					step.setMessage("补丁安装步骤状态异常：步骤【" + step.getStepName() + "】，状态【" + stepStatus + "】");
					patchInstallVO.setPass(false);
				}
				// Uses the loop slot, not the step index. For example, slot i = 3 gives 0.075 × 4
				// = 0.30, shown as "30.00%".
				double perc = percent * (i + 1);
				DecimalFormat df = new DecimalFormat("#.00");
				// Captures the step and its computed icon path. The lambda reads the step's
				// message, detail and flags when it runs on the UI thread.
				Platform.runLater(() -> {
					ImageView stepImg = (ImageView) stepVb.lookup("#step" + index + "Img");
					Label stepLb = (Label) stepVb.lookup("#step" + index + "Lb");
					Hyperlink detailHl = (Hyperlink) stepVb.lookup("#detail" + index + "Hl");
					Hyperlink redoHl = (Hyperlink) stepVb.lookup("#redo" + index + "Hl");

					stepImg.setImage(new Image(CloudInspect.class.getResourceAsStream(stepImgPath)));
					stepLb.setText(step.getMessage());
					if (step.isShowDetail()) {
						InterfaceUtils.showOrHide(new Node[] { detailHl }, true);
						detailHl.setOnAction(new EventHandler<ActionEvent>() {
							@Override
							public void handle(ActionEvent event) {
								Platform.runLater(() -> {
									InterfaceUtils.setFocused(pnameLb);
									AlertUtils.displayError(step.getDetail());
								});
							}
						});
					}
					if (step.isCanRedo()) {
						InterfaceUtils.showOrHide(new Node[] { redoHl }, true);
						if (step.isForceRedo()) { // 强制执行
							redoHl.setText("强制执行");
						} else { // 重新执行
							redoHl.setText("重新执行");
						}
						redoHl.setOnAction(new EventHandler<ActionEvent>() {
							@Override
							public void handle(ActionEvent event) {
								Platform.runLater(() -> {
									InterfaceUtils.setFocused(pnameLb);
								});
								if (runFlag) {
									return;
								}
								// A forced redo first needs explicit confirmation. It then copies
								// DownLoadFileSummary.xml from the step's export folder into a
								// folder named after that folder's last path segment under the
								// force-install path. A copy failure is only logged, and the redo
								// still runs.
								if (step.isForceRedo()) {
									boolean flag = AlertUtils.displayConfirmation(
											"强制安装将忽略补丁文件冲突，请务必确认补丁冲突是否可以忽略\n请谨慎处理！\n是否继续执行？");
									// 取消执行
									if (!flag) {
										return;
									} else {// 拷贝DownLoadFileSummary.xml文件到强制安装固定目录下以补丁名称命名的文件夹下面
										// 名称
										String path = step.getConflictsExportDir() + unZipDir;
										String name = path.substring(path.lastIndexOf(File.separator) + 1, path.length());
										String distFile = FileUtils.getForceInstallPath() + name + File.separator
												+ "DownLoadFileSummary.xml";
										String sorceXmlFile = path + File.separator + "DownLoadFileSummary.xml";
										try {
											FileCompressUtils util = new FileCompressUtils();
											util.copyFile(sorceXmlFile, distFile);
										} catch (Exception e) { // 日志处理
											logger.error("拷贝文件【DownLoadFileSummary.xml】异常：" + e.getMessage(), e);
										}
									}
								}
								// getIndex() is one more than the array slot used for fx:id
								// lookups, so subtracting one restarts the run from this step's
								// own slot.
								excuteStep(step.getIndex() - 1);
							}
						});
					}
					// The export link exists only on the conflict row (fx:id "export9Hl"). A step
					// that asks for export must sit at that index, or the lookup returns null.
					if (step.isNeedExport()) {
						Hyperlink exportHl = (Hyperlink) stepVb.lookup("#export" + index + "Hl");
						InterfaceUtils.showOrHide(new Node[] { exportHl }, true);
						exportHl.setOnAction(new EventHandler<ActionEvent>() {
							@Override
							public void handle(ActionEvent event) {
								Platform.runLater(() -> {
									InterfaceUtils.setFocused(pnameLb);
								});
								String path = step.getConflictsExportDir() + unZipDir;
								String dirTitle = "请选择保存目录";
								DirectoryChooser dirChooser = new DirectoryChooser();
								dirChooser.setTitle(dirTitle);
								File file = dirChooser.showDialog(root.getScene().getWindow());
								if (file != null) {
									String strFullName = file.getAbsolutePath();
									if (!strFullName.endsWith(System.getProperty("file.separator"))) {
										strFullName = strFullName + System.getProperty("file.separator");
									}
									// The zip is named after the last segment of the step's export
									// path. For example, ".../conflicts/P123" gives
									// "P123_galnovex_冲突包.zip" inside the chosen directory.
									String name = path.substring(path.lastIndexOf(File.separator) + 1, path.length());
									String filename = name + "_galnovex_冲突包.zip";
									strFullName = strFullName + filename;
									file = new File(strFullName);
									if (file.exists()) {
										boolean flag = AlertUtils.displayConfirmation(
												"将要生成的文件（" + filename + "）已经存在，是否覆盖？");
										if (!flag)
											return;
										else
											file.delete();
									}
									String targetName = strFullName;
									// Compression runs on its own thread behind a waiting dialog,
									// so the window stays responsive. Success or failure is shown
									// by closing that dialog with a message.
									new Thread(() -> {
										WaitingStage ws = InterfaceUtils.showNewWaiting(getStage(),
												"补丁冲突包文件导出中……");
										try {
											String jsonPath = path + File.separator + "conflictFile.json";
											File jsonFile = FileUtils.createFile(jsonPath);
											// When conflictFile.json exists, the cloud connection
											// is checked. Status 1 only shows a warning that
											// source cannot be added, and the package is still
											// compressed.
											if (jsonFile.exists()) { // 判断是否连接上云端
												DSPService dsp = new DSPService();
												ReturnMsgVO rmv = dsp.isPatchConnected();
												if (rmv.getStatus() == 1) {
													AlertUtils.displayWarningBack("当前云巡检客户端连不上云端，" + "无法给冲突包添加源码；"
															+ "请通过DSP【补丁管理-补丁源码申请-冲突文件源码获取】功能，" + "添加源码后将冲突包提交给研发老师分析是否需要合并补丁。"
															+ "如果没有DSP补丁管理权限，请联系对应管理员分配权限。");
												}
											}
											FileCompressUtils util = new FileCompressUtils();
											util.compressFile(path, targetName);
											InterfaceUtils.closeWaiting(ws,
													"已成功导出冲突包文件：" + targetName);
										} catch (Exception e) {
											String msg = "导出冲突包异常：" + e.getMessage();
											logger.error(msg, e);
											InterfaceUtils.closeWaitingErr(ws, msg);
										}
										
									}).start();
								}
							}
						});
					}
					// The after-install link exists only on row 11, as the hyperlink "after11Hl";
					// it reopens the same tip dialog that the end of the run may show on its own.
					if (step.isHasAfterOp()) {
						Hyperlink afterHl = (Hyperlink) stepVb.lookup("#after" + index + "Hl");
						InterfaceUtils.showOrHide(new Node[] { afterHl }, true);
						afterHl.setOnAction(new EventHandler<ActionEvent>() {
							@Override
							public void handle(ActionEvent event) {
								Platform.runLater(() -> {
									showAfterInstallTips();
								});
							}
						});
					}
					progressPb.setProgress(perc);
					percentLb.setText(df.format(perc * 100) + "%");
					// Opens the detail at once, without a click, for a failed conflict-type step
					// that is not in forced mode.
					if (step.isNeedExport() && (!step.isForceRedo()) && step.isShowDetail() && !patchInstallVO.isPass()) {
						InterfaceUtils.setFocused(pnameLb);
						AlertUtils.displayError(step.getDetail());
					}
				});

			}
			// Chosen after all steps: any ERROR or unknown status shows the error icon for the
			// whole install, even if later steps passed.
			String statusImgPath;
			if (hasError) {
				statusImgPath = stepError;
			} else {
				statusImgPath = stepPass;
			}
			// Computed on the worker thread from the final result. The tip opens by itself only
			// when the patch carries an install tip and no step failed.
			boolean showAfterInstallTips = patchInstallVO.isHasInstallTip() && !hasError;
			// 更新步骤提示
			Platform.runLater(() -> {
				statusImg.setImage(new Image(CloudInspect.class.getResourceAsStream(statusImgPath)));
				progressPb.setProgress(1.00);
				percentLb.setText(100 + "%");
				// 安装补丁 行为控制
				// 安装成功则更新为确认安装成功
				if (patchInstallVO.isPass()) {
					InterfaceUtils.showAndHide(new Node[] { installSuccessBtn }, new Node[] { installFailBtn });
				} else {// 安装失败则更新为确认安装失败
					InterfaceUtils.showAndHide(new Node[] { installFailBtn }, new Node[] { installSuccessBtn });
				}
				// Cleared on the UI thread together with the final UI update, which re-enables
				// closing the window.
				runFlag = false;
				if (showAfterInstallTips) {
					showAfterInstallTips();
				}
			});
		}).start();
	}

	/**
	 * 安装后提示
	 */
	private void showAfterInstallTips() {
		// Hands the patch data to AfterInstallTipController through its static fields. These must
		// be set before AfterInstallTip.start, which builds that controller.
		InterfaceUtils.setFocused(pnameLb);
		AfterInstallTipController.needDownloadAttach = patchInstallVO.isNeedDownloadAttach();
		AfterInstallTipController.msg = patchInstallVO.getInstallTip();
		AfterInstallTipController.patchId = patchInstallVO.getPatchID();
		AfterInstallTipController.patchCode = patchInstallVO.getPatchcode();
		AfterInstallTipController.patchName = patchInstallVO.getPatchName();

		// 本界面属于模态窗口，父界面需设置为不可用
		Stage stage = new Stage();
		stage.initModality(Modality.APPLICATION_MODAL);
		AfterInstallTip.start(stage);
	}

	/**
	 * 初始化步骤
	 */
	private void initSteps(int from) {
		// 初始化为通过
		patchInstallVO.setPass(true);
		// Start position of the bar for a rerun. For example, from = 9 gives 0.075 × 9 = 0.675,
		// shown as "67.50%"; from = 0 shows "0.00%".
		double percStart = percent * from;// 起始位置
		Platform.runLater(() -> {
			statusImg.setImage(new Image(CloudInspect.class.getResourceAsStream(stepRun)));
			progressPb.setProgress(percStart);
			// This start value is printed with two decimals, like the per-step value.
			percentLb.setText(new DecimalFormat("0.00").format(percStart * 100) + "%");
			InterfaceUtils.showOrHide(new Node[] { installSuccessBtn, installFailBtn }, false);
		});
		// Only steps from `from` onward are set back to WAIT and cleared, with their links hidden.
		// The export and after links exist only on rows 9 and 11, so they are looked up only
		// there.
		for (int i = from; i < stepSize; i++) {
			DefaultStep step = steps[i];
			int index = step.getIndex();
			step.setStatus(InstallStepStatus.WAIT.ordinal());
			step.clearSet(); // 清除
			Platform.runLater(() -> {
				ImageView stepImg = (ImageView) stepVb.lookup("#step" + index + "Img");
				Label stepLb = (Label) stepVb.lookup("#step" + index + "Lb");
				Hyperlink detailHl = (Hyperlink) stepVb.lookup("#detail" + index + "Hl");
				Hyperlink redoHl = (Hyperlink) stepVb.lookup("#redo" + index + "Hl");

				stepImg.setImage(new Image(CloudInspect.class.getResourceAsStream(stepWait)));
				stepLb.setText(step.getStepName() + "：等待运行");
				InterfaceUtils.showOrHide(new Node[] { detailHl, redoHl }, false);
				if (index == 9) {// 冲突检测需要导出冲突包文件
					Hyperlink exportHl = (Hyperlink) stepVb.lookup("#export" + index + "Hl");
					InterfaceUtils.showOrHide(new Node[] { exportHl }, false);
				}
				if (index == 11) {// 补丁安装完提示处理
					Hyperlink afterHl = (Hyperlink) stepVb.lookup("#after" + index + "Hl");
					InterfaceUtils.showOrHide(new Node[] { afterHl }, false);
				}
			});
		}
	}

	/**
	 * Owner window for the export waiting dialog; it needs the scene to be attached.
	 */
	private Stage getStage() {
		return (Stage) root.getScene().getWindow();
	}
}
