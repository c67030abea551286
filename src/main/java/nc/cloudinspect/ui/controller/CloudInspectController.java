/*
 * Drives the main window of the inspection client. On FXML initialisation it refuses to run beside
 * another CloudInspect.jar process and, on Windows, requires admin rights; it then handles
 * leftover upgrade scripts and fills the home page from the version service, the stored products
 * and the last completed inspection record. Feature actions swap root's children for those of
 * another FXML page, saving the old children in mainCNodeList or hisCNodeList and recording in
 * returntype which list onReturnMain restores. Data for the next page goes through static fields
 * of its controller, set before FXMLLoader.load. Service calls run on worker threads and hand UI
 * work back through Platform.runLater, while two java.util.Timer fields poll unread messages
 * hourly and check for client updates daily once setConnect sees online mode.
 */
package nc.cloudinspect.ui.controller;

import com.alibaba.fastjson.JSONObject;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.galnovex.sop.patch.domain.PatchPushClientMessage;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import nc.cloudinspect.service.AuthorizeService;
import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.InspectService;
import nc.cloudinspect.service.VersionService;
import nc.cloudinspect.service.baseinfo.AuthorizedServerService;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.InspectType;
import nc.cloudinspect.service.enums.Version;
import nc.cloudinspect.service.thread.InspectThread;
import nc.cloudinspect.service.thread.PatchScanThread;
import nc.cloudinspect.service.update.VersionUpdate;
import nc.cloudinspect.service.utils.CMDUtils;
import nc.cloudinspect.service.utils.CacheUtils;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.OsTypeCheck;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.setting.ServerChangeController;
import nc.cloudinspect.ui.enter.setting.CheckServer;
import nc.cloudinspect.ui.enter.setting.EnterpriseAuthorize;
import nc.cloudinspect.ui.enter.setting.HelpDocs;
import nc.cloudinspect.ui.enter.setting.LinkUs;
import nc.cloudinspect.ui.enter.setting.ProductAdd;
import nc.cloudinspect.ui.enter.setting.ProductDelete;
import nc.cloudinspect.ui.enter.setting.ProductSwitch;
import nc.cloudinspect.ui.enter.setting.ProductUpdate;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.patch.utils.PropertiesOptUtils;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.utils.UpgadeUtils;
import nc.cloudinspect.ui.vo.UIConstantVO;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.pomo.toasterfx.ToastBarToasterService;
import org.pomo.toasterfx.model.ToastParameter;
import org.pomo.toasterfx.model.impl.SingleToast;
import org.pomo.toasterfx.model.impl.ToastTypes;

/**
 * @Description 云巡检客户端主页面
 */
public class CloudInspectController {

    //======================================主页===========================================

    @FXML
    public VBox root;

    //======================================主页开始============================================
    @FXML
    public VBox topBG;
    /**
     * circle, safeimg, scorenum and scoretag form the score badge. initPage hides the number and
     * tag first, and shows the number only when the last completed record has a numeric score and
     * DateUtils reports an age of 0 or 1 days.
     */
    @FXML
    public ImageView circle;
    @FXML
    public ImageView safeimg;
    @FXML
    public Label scorenum;
    @FXML
    public Label scoretag;
    @FXML
    public VBox scorevbox;
    @FXML
    public Label tip;
    @FXML
    public Label tip_remark;

    @FXML
    public JFXButton startbtn;
    @FXML
    public JFXButton techbtn;
    @FXML
    public Label techlb;
    @FXML
    public JFXButton appbtn;
    @FXML
    public Label applb;
    @FXML
    public JFXButton spbtn;
    @FXML
    public Label splb;
    @FXML
    public JFXButton pmbtn;
    @FXML
    public Label pmlb;
    @FXML
    public JFXButton historybtn;
    @FXML
    public Label historylb;

    @FXML
    public Button minibtn;
    @FXML
    public Button closebtn;
    @FXML public Button changeBtn;
    @FXML public GridPane title;

    //帮助按钮
    @FXML
    private Button helpBtn;

    //===============================设置=========

    @FXML
    public MenuButton setting;
    @FXML
    public MenuItem productmenu;
    @FXML
    public MenuItem serveridmenu;
    @FXML public MenuItem enterpriseAuth;
    @FXML
    public MenuItem servermenu;
    @FXML
    public MenuItem standardmenu;
    @FXML
    public MenuItem changeservmenu;
    @FXML
    public MenuItem modelmenu;
    @FXML
    public MenuItem changemodelmenu;
    @FXML
    public MenuItem updatemenu;
    @FXML
    public MenuItem checkmenu;
    @FXML
    public MenuItem aboutmenu;
    @FXML
    public MenuItem exsitmenu;

    @FXML
    private ImageView connImg;
    @FXML
    private Label connLb;
    @FXML
    private JFXCheckBox autoJCB;
    @FXML
    private Label versionLb;
    @FXML
    private Hyperlink upgradeHl;
    @FXML
    private Label productLb;
    @FXML
    private Button switchProdBtn;
    @FXML
    private Button addProdBtn;
    @FXML
    private Button delProdBtn;
    @FXML
    private ImageView hasnewsImg;
    @FXML
    private VBox newsbVb;
    @FXML
    private VBox newsVb;
    @FXML
    private Hyperlink ignoreHl;
    @FXML
    private Button backBtn;
    @FXML
    private VBox newsShowVb;

    //=================================自定义对象============================

    private ProductInfoVO currProductInfo;

    /**
     * Upgrade description from the last version check. initPage reads its needShow and
     * remoteFVersion keys to show the upgrade link, and checkClientUpdate replaces it through
     * CloudInspect.cloudInspectController.
     */
    private JSONObject upgradeJson;

    //巡检接口
    private InspectService service;

    /**
     * This and the next three stages are created by their menu handlers and kept, so a second
     * click on a window that is still showing de-iconifies it instead of opening another one.
     */
    private Stage bindServerIdStage;

    private Stage enterpriseAuthorizeStage;

    private Stage checkServerStage;

    private Stage aboutStage;

    /**
     * Top-bar controls switched on and off as a group by enableTopButtons and disableTopButtons.
     * initPage rebuilds the array on each run, so it stays null until initPage has run once.
     */
    private Node[] nodes;

    /**
     * Children of root saved just before a feature page replaces them; onReturnMain puts them back
     * while returntype is 0.
     */
    private ObservableList<Node> mainCNodeList = FXCollections.observableArrayList();

    /**
     * Children of root saved before a detail or target-select page opens over another page;
     * onReturnMain restores them when returntype is 1 and then drops returntype to 0, so the next
     * return goes to mainCNodeList.
     */
    private ObservableList<Node> hisCNodeList = FXCollections.observableArrayList();

    private String versionMark;

    //客户端版本
    private String clientVersion;

    //安全补丁版本
    private String spVersion;

    //0:index 1：finish
    private int returntype = 0;

    /**
     * Unread-message poller. A null value means polling is paused, and onHideNews relies on that
     * to start a new one.
     */
    private Timer timer;

    /**
     * Daily update-check timer; getCheckUpdateDaemon assigns it each time setConnect runs in
     * online mode.
     */
    private Timer checkUpdateTimer;

    /**
     * Count from the latest unread-message fetch; it is set to 0 when the fetch yields an empty or
     * null list.
     */
    private int msgNum = 0;

    /**
     * Record service shared by initPage, for the last completed record, and by checkRecord; the
     * history methods create their own instance.
     */
    private InspectRecordService recordservice = new InspectRecordService();

    /**
     * Hour of day (0–23) with two uses: it is the daily time of the update timer, and setConnect
     * runs an immediate check when the client starts before this hour.
     */
    private int fixHour = 5;

    /**
     * Message from the last failed history load, read through getErrMsg; a later success leaves
     * the old text in place.
     */
    private String errMsg = null;

    //YonBIP类型
    private boolean isUltimate = false;

    private Logger logger = LogManager.getLogger(this.getClass());

    public int getMsgNum() {
        return msgNum;
    }

    public void setMsgNum(int msgNum) {
        this.msgNum = msgNum;
    }

    public ProductInfoVO getCurrProductInfo() {
        return currProductInfo;
    }

    /**
     * Changing the product first resets the message icon and clears the listed messages. Unread
     * messages are fetched again only when a product was already set, so the first assignment from
     * initPage starts no fetch; setConnect fetches later once the mode is known. isUltimate is
     * copied from the new product, which therefore must not be null.
     */
    public void setCurrProductInfo(ProductInfoVO currProductInfo) {
        //切换产品，隐藏消息图片
        showImg(false);
        //切换产品，消息显示区域清除
        newsShowVb.getChildren().clear();
        if (this.currProductInfo != null) {
            this.currProductInfo = currProductInfo;
            getMsgDatas();

        } else {
            this.currProductInfo = currProductInfo;
        }
        //是否是YonBIP产品
        isUltimate = currProductInfo.isUltimate();
    }

    public JSONObject getUpgradeJson() {
        return upgradeJson;
    }

    public void setUpgradeJson(JSONObject upgradeJson) {
        this.upgradeJson = upgradeJson;
    }

    public boolean getIsUltimate() {
        return isUltimate;
    }

    public int getReturntype() {
        return returntype;
    }

    public void setReturntype(int returntype) {
        this.returntype = returntype;
    }

    /**
     * Created on first use and then reused, so every inspection action shares one InspectService.
     */
    public InspectService getService() {
        if (service == null) {
            service = new InspectService();
        }
        return service;
    }

    public String getErrMsg() {
        return errMsg;
    }

    @FXML
    private void initialize() {
        try {
            /**
             * 验证巡检管理员身份并校验重复启动
             */
            String name = ManagementFactory.getRuntimeMXBean().getName();
            // RuntimeMXBean names on the usual JVMs have the form pid@host, so the part before '@'
            // is taken as this process's id.
            String pid = name.split("@")[0];
            // Windows lists java.exe command lines through wmic. Other systems use ps and skip the
            // admin check by treating the user as admin.
            String cmd = "wmic process where name=\"java.exe\" get commandline,processid";
            boolean isWin = OsTypeCheck.isWindows();
            boolean isAdmin = false;
            if (isWin) {
                isAdmin = InterfaceUtils.isAdmin();
            } else {
                cmd = "ps -ef|grep java";
                isAdmin = true;
            }
            //获取进程列表
            List<String> results = CMDUtils.runcmd(cmd, isWin);
            if (CollectionUtils.isNotEmpty(results)) {
                // A process line that names CloudInspect.jar but does not contain this pid is
                // taken to be a second running client.
                for (String result : results) {
                    if (StringUtils.isNotEmpty(result) && StringUtils.contains(result, "CloudInspect.jar") &&
                            !StringUtils.contains(result, pid)) {
                        logger.error("当前进程号：" + pid + "；冲突进程信息：" + result);
                        throw new Exception("已启动云巡检客户端，不允许重复启动！");
                    }
                }
            }
            // Upgrade-script handling, page setup and the cloud check run only for an
            // administrator; otherwise a warning is shown and the process exits.
            if (isAdmin) {
                VersionUpdate vu = new VersionUpdate();
                //旧的升级包需要处理
                boolean flag = vu.dealUpdateScript();

                initPage();
                //检测连接云端
                checkConnect();

                // When an old upgrade script was processed and a product is loaded, the
                // server-side check window opens. The thread only posts to the FX queue, so the
                // alert appears after initialize has returned.
                if (flag && null != currProductInfo) {
                    new Thread(() -> Platform.runLater(() -> {
                        AlertUtils.displayInformation("云巡检客户端升级处理完成，请到【设置-服务端环境检测】处理云巡检服务端升级！");
                        checkServer();
                    })).start();
                }
            } else {
                AlertUtils.displayWarning("请以管理员身份运行云巡检客户端！");
                exit();
            }

            //隐藏消息面板
            onHideNews();
            //隐藏消息图片
            showImg(false);

        } catch (Exception e) {
            // The user sees only the message text; the stack trace goes to the log.
            logger.error(e.getMessage(), e);
            AlertUtils.displayError(e.getMessage());
            this.exit();
        }
    }

    /**
     * One-shot unread-message fetch behind a waiting dialog. It returns at once in offline mode or
     * when the current product has no service number. The worker checks the patch service
     * connection and then asks for unread messages; either failure closes the waiting stage with
     * the service's message. On the FX thread, a non-empty list sets msgNum and shows a toast
     * whose click opens the list; an empty or null list sets 0 and shows the empty icon.
     */
    private void getMsgDatas() {

        // connectcloud is the mode the user accepted in setConnect, not a live test, so offline
        // mode skips the fetch even when the network works.
        if (!CloudInspect.connectcloud) {
            return;
        }

        ProductInfoVO pivo = getCurrProductInfo();
        if (pivo == null || StringUtils.isEmpty(pivo.getServicenum())) {
            return;
        }
        DSPService service = new DSPService();

        new Thread(() -> {
            WaitingStage ws = InterfaceUtils.showNewWaiting("云端获取首页数据中……");
            //检测连接云端
            ReturnMsgVO rmv = service.isPatchConnected();
            // A status of 1 in ReturnMsgVO is treated as failure throughout this class.
            if (rmv.getStatus() == 1) {
                InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                return;
            }
            //获取未读消息
            rmv = service.getUnreadMessages(pivo.getServicenum());
            if (rmv.getStatus() == 1) {
                InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                return;
            }
            InterfaceUtils.closeWaiting(ws);

            List<PatchPushClientMessage> msgList = (List<PatchPushClientMessage>) rmv.getObject();
            Platform.runLater(() -> {
                if (CollectionUtils.isNotEmpty(msgList)) {
                    setMsgNum(msgList.size());
                    showHasNews(getMsgNum(), false);
                } else {
                    setMsgNum(0);
                    showImg(false);
                }
            });

        }).start();
    }

    /**
     * Background version of getMsgDatas, with no waiting dialog and no connection pre-check;
     * failed fetches are dropped without a message. Its toast passes deamon=true, so clicking it
     * does not open the list.
     */
    private void getMsgDatasDaemon() {

        // Each call cancels any previous Timer and replaces the field with a new one. The first poll comes after 120000 ms,
        // then every 3600000 ms counted from the end of the previous run. onShowNews cancels it
        // and sets the field to null, and onHideNews restarts it only while the field is null.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        //60*2*1000 =2分钟
        //60*60*1000 =1小时
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!CloudInspect.connectcloud) {
                    return;
                }

                ProductInfoVO pivo = getCurrProductInfo();
                if (pivo == null || StringUtils.isEmpty(pivo.getServicenum())) {
                    return;
                }

                DSPService service = new DSPService();
                new Thread(() -> {
                    //获取未读消息
                    ReturnMsgVO rmv = service.getUnreadMessages(pivo.getServicenum());
                    if (rmv.getStatus() == 1) {
                        return;
                    }
                    List<PatchPushClientMessage> msgList = (List<PatchPushClientMessage>) rmv.getObject();
                    Platform.runLater(() -> {
                        if (CollectionUtils.isNotEmpty(msgList)) {
                            setMsgNum(msgList.size());
                            showHasNews(getMsgNum(), true);
                        } else {
                            setMsgNum(0);
                            showImg(false);
                        }
                    });
                }).start();
            }

        }, 60 * 2 * 1000, 60 * 60 * 1000);
    }

    /**
     * Schedules checkClientUpdate(false) every 86400000 ms (24 h), starting at fixHour:00:00
     * today. If that time has already passed, Timer.scheduleAtFixedRate runs the missed execution
     * at once and then keeps the daily rhythm. For example, a start at 14:20 checks immediately
     * and then again at 05:00 each following day.
     */
    private void getCheckUpdateDaemon() {

        // Calendar keeps today's date; only hour, minute and second are overwritten, so the
        // milliseconds of the current moment remain.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, fixHour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date time = calendar.getTime();

        checkUpdateTimer = new Timer();
        //指定时间 循环执行,间隔一天
        checkUpdateTimer.scheduleAtFixedRate(new TimerTask() {

            // Runs on the Timer thread and does nothing while offline; checkClientUpdate starts
            // its own worker for the network call.
            public void run() {
                logger.debug("【版本升级检测定时任务】-执行时间：" + DateUtils.getDateString());
                if (!CloudInspect.connectcloud) {
                    return;
                }
                checkClientUpdate(false);
            }

        }, time, 86400000);
        /*
         * 指定时间 循环执行
         * 1、开始时间; 2、间隔时间;(毫秒) 1天=24*60*60*1000;
         */
    }

    /**
     * Renewal reminder, run on a worker thread, which is why the displayErrorBack and
     * displayConfirmationBack alert variants are used. In the expiry JSON, status 1 means expired:
     * an expiry date of '~' marks a permanent product and ends without a prompt. Any other status
     * prompts only when leftdays is at most 30, so 31 returns and 30 prompts. Confirming opens the
     * product-update window on the FX thread.
     */
    public void checkProductInfo() {

        new Thread(() -> {
            try {
                //续费提醒
                AuthorizeService authorizeService = new AuthorizeService();
                ReturnMsgVO rmvCheckExpire = authorizeService.checkExpired(false);
                if (rmvCheckExpire.getStatus() == 1) {
                    AlertUtils.displayErrorBack(rmvCheckExpire.getMessage());
                    return;
                }
                JSONObject jsonCheckExpire = (JSONObject) rmvCheckExpire.getObject();
                int expireStatus = jsonCheckExpire.getIntValue("status");
                String expiredate = jsonCheckExpire.getString("expiredate");
                // '已' and '将' switch the sentence between "has ended" and "will end".
                String tipTypeStr = "已";
                String tipStr = "如果未续费，云巡检只能使用【安全检测】和【补丁管理】功能，其它功能不可使用；";

                //YonBIP产品，到期仅有安全检测
                if (getIsUltimate()) {
                    tipStr = "如果未续费，云巡检只能使用【安全检测】功能，其它功能不可使用；";
                }

                if (expireStatus == 1) {//已到期
                    //“~”表示永久产品，不作提醒
                    if (StringUtils.equals("~", expiredate)) {
                        return;
                    }
                } else {
                    // A service that has not yet expired drops the restriction sentence from the
                    // prompt.
                    tipTypeStr = "将";
                    tipStr = "";
                    //未到期,剩余天数大于30天，不作提醒
                    int leftDays = jsonCheckExpire.getIntValue("leftdays");
                    if (leftDays > 30) {
                        return;
                    }
                }
                boolean flag = AlertUtils.displayConfirmationBack("云巡检服务" + tipTypeStr + "于【" + expiredate + "】截止，" +
                        tipStr + "如果已续费，是否立即更新客户产品信息？");
                if (flag) {
                    Platform.runLater(() -> {
                        onProductUpdate();
                    });
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                AlertUtils.displayErrorBack(StringUtils.getExceptionMsg(e));
            }
        }).start();
    }

    /**
     * Enterprise licence reminder that reads the same expiry JSON as checkProductInfo. Any status
     * other than 0 prompts, with no exception for a permanent date. A valid licence prompts only
     * inside its window: 30 days normally and 3 when isTest is true. For example, leftdays 5
     * prompts for a regular licence but returns for a trial. Confirming opens the licence-import
     * window on the FX thread.
     */
    public void checkEnterpriseAuth() {
        new Thread(() -> {
            try {
                AuthorizeService authorizeService = new AuthorizeService();
                ReturnMsgVO rmvCheckExpire = authorizeService.checkExpired(false);
                if (rmvCheckExpire.getStatus() == 1) {
                    AlertUtils.displayErrorBack(rmvCheckExpire.getMessage());
                    return;
                }

                JSONObject jsonCheckExpire = (JSONObject) rmvCheckExpire.getObject();
                int expireStatus = jsonCheckExpire.getIntValue("status");
                String expiredate = jsonCheckExpire.getString("expiredate");
                String tipTypeStr = "已";

                if (expireStatus == 0) {
                    //到期前30天提醒，试用授权到期前3天提醒
                    tipTypeStr = "将";
                    int leftDays = jsonCheckExpire.getIntValue("leftdays");
                    boolean testFlag = jsonCheckExpire.getBooleanValue("isTest");
                    int alertDays = 30;
                    if (testFlag) {
                        alertDays = 3;
                    }
                    if (leftDays > alertDays) {
                        return;
                    }
                }

                boolean flag = AlertUtils.displayConfirmationBack("您的云巡检授权" + tipTypeStr +
                        "于【" + expiredate + "】截止，如果已经续费，是否重新导入云巡检授权？");
                if (!flag) {
                    return;
                }
                Platform.runLater(() -> {
                    enterpriseAuthorize();
                });
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                AlertUtils.displayErrorBack(StringUtils.getExceptionMsg(e));
            }
        }).start();
    }

    /**
     * Builds the home page state; reInitPage and the error path of finishDetail run it again. It
     * sets controls directly, so those callers go through runLater. The version mark is read
     * before the product-based restrictions and reminders that depend on it, and the product is
     * set before the patch-library version, which depends on isUltimate. A product-service failure
     * shows an error and returns before the score area is filled.
     */
    public void initPage() {

        // The server-id menu entry is hidden here; nothing in this class shows it again.
        InterfaceUtils.showOrHide(new MenuItem[]{serveridmenu}, false);
        //隐藏升级链接信息
        InterfaceUtils.showOrHide(new Node[]{upgradeHl}, false);

        //Tooltip
        InterfaceUtils.setTooltip(helpBtn, "帮助文档");
        InterfaceUtils.setTooltip(setting, "设置");
        InterfaceUtils.setTooltip(switchProdBtn, "切换产品");
        InterfaceUtils.setTooltip(addProdBtn, "添加产品");
        InterfaceUtils.setTooltip(delProdBtn, "删除产品");

        // Every run rebuilds the array, and the disableTopButtons call in reInitPage relies on an
        // earlier run having filled it.
        this.nodes = new Node[]{setting, startbtn, techbtn, appbtn, spbtn, pmbtn, historybtn, techlb, applb, splb,
                pmlb, historylb, autoJCB, switchProdBtn, delProdBtn};
        this.scorenum.setVisible(false);
        this.scoretag.setVisible(false);
        // Blue background and icon are the defaults; the score branches below switch to yellow or
        // red only for scores under 80.
        BackgroundImage myBI = new BackgroundImage(new Image(CloudInspect.class.
                getResourceAsStream("img/bg_100_blue.png")), BackgroundRepeat.ROUND, BackgroundRepeat.NO_REPEAT,
                BackgroundPosition.DEFAULT, BackgroundSize.DEFAULT);
        this.topBG.setBackground(new Background(myBI));
        this.circle.setImage(new Image(CloudInspect.class.
                getResourceAsStream("img/icon_100_blue.png")));
        this.circle.setVisible(false);

        // Default tick, replaced by the product's own autoupload flag in setProductLbText.
        autoJCB.setSelected(true);

        ReturnMsgVO rmv = null;
        JSONObject upgradeJSON = getUpgradeJson();
        // checkClientUpdate stores its result on the shared controller, so a rerun of this method
        // shows a pending upgrade link again.
        if (upgradeJSON != null && upgradeJSON.getBooleanValue("needShow")) {
            //检测是否有版本升级
            setUpgradeInfo(upgradeJSON.getString("remoteFVersion"));
        }

        VersionService versionService = new VersionService();
        try {
            //获取版本
            rmv = versionService.getVersion();
            if (rmv.getStatus() == 0) {
                JSONObject json = (JSONObject) rmv.getObject();
                versionLb.setText("版本：" + json.getString("version") + " （" + json.getString("mark") + "）");

                this.setClientVersion(json.getString("version") + " " + json.getString("versionDate"));
                this.setVersionMark(json.getString("mark"));

                //标准版隐藏模型菜单，企业版显示
                MenuItem[] menuItems = new MenuItem[]{modelmenu, changemodelmenu};
                // An unknown edition mark only reports an error and leaves menus and buttons as
                // they were; getVersionMark already maps an empty mark to the standard edition.
                if (StringUtils.equals(this.getVersionMark(), Version.STANDARD.getDesc())) {
                    InterfaceUtils.showOrHide(menuItems, false);
                    //应用指标体检不可用
                    InterfaceUtils.disableItems(new Node[]{appbtn, applb}, true);
                } else if (StringUtils.equals(this.getVersionMark(), Version.ENTERPRISE.getDesc())) {
                    InterfaceUtils.showOrHide(menuItems, true);
                    InterfaceUtils.disableItems(new Node[]{appbtn, applb}, false);
                } else {
                    AlertUtils.displayError("版本：ERROR " + json.getString("version") + " （" + json.getString("mark") + "）");
                }
            } else {
                versionLb.setText("版本：ERROR");
                versionLb.setTextFill(Color.rgb(241, 43, 50, 1));
                AlertUtils.displayError(rmv.getMessage());
            }

            //获取项目信息
            ProductInfoService piService = new ProductInfoService();
            rmv = piService.getAllProducts();
            if (rmv.getStatus() == 1) {
                AlertUtils.displayError(rmv.getMessage());
                return;
            }
            List<ProductInfoVO> piList = (List<ProductInfoVO>) rmv.getObject();
            // With no products the method returns before any product is current, so the steps
            // below that use it are skipped. The add dialog is queued with runLater, so it opens
            // after the current event finishes.
            if (CollectionUtils.isEmpty(piList)) {
                Platform.runLater(() -> {
                    disableTopButtons();
                    //弹出添加对话框
                    onAddProduct();
                });
                return;
            }
            //查询上次访问的产品
            rmv = piService.getLastVisitedProduct();
            if (rmv.getStatus() == 1) {
                AlertUtils.displayError(rmv.getMessage());
                return;
            }
            ProductInfoVO vo = (ProductInfoVO) rmv.getObject();
            // When no product was remembered, the first one in the list is used and stored as last
            // visited.
            if (vo == null) {
                vo = piList.get(0);
                piService.updateLastVisited(vo);
            }
            this.setCurrProductInfo(vo);
            //控件状态
            this.disableFuncByCurrProduct();
            //设置Label
            this.setProductLbText();

            //获取安全补丁库版本
            InspectService inspectService = new InspectService();
            // The patch-library version depends on isUltimate, which setCurrProductInfo set just
            // above.
            this.setSpVersion(inspectService.getLocalSPUpdateInfo(getIsUltimate()));
            this.setVersionTip();

            //获取最新巡检信息
            rmv = recordservice.getLastCompletedInspectRecord(vo.getServicenum());
            if (rmv.getStatus() == 0) {
                JSONObject lastRecordJson = (JSONObject) rmv.getObject();
                // The value "Y" for isExisted means a completed record exists; any other value
                // leads to the welcome text in the else branch.
                if ("Y".equals(lastRecordJson.get("isExisted"))) {
                    InspectRecordVO lastRecord = (InspectRecordVO) lastRecordJson.
                            getObject("InspectRecord", InspectRecordVO.class);
                    String score = lastRecord.getScore();

                    String inspecttime = lastRecord.getInspecttime();
                    int day = DateUtils.getDayBetweenNowFromDate(inspecttime);
                    // A null score leaves the badge as set up above, and the CompareResult.NULL
                    // text is shown as it is, with no gauge.
                    if (score != null) {
                        if (score.equals(CompareResult.NULL.getDesc())) {
                            this.scorenum.setText(score);
                        } else {
                            // The score is parsed as a double and rounded only for display. For
                            // example, "79.6" shows 80 but still falls in the 60–80 band, because
                            // the bands test the unrounded value.
                            double dscore = Double.valueOf(score);
                            String dscoerstr = String.valueOf(Math.round(dscore));
                            this.scoretag.setVisible(true);
                            this.circle.setVisible(true);
                            // When the last inspection is more than one day old, the gauge is
                            // hidden and only its age and score appear, as a prompt to inspect
                            // again.
                            if (day > 1) {
                                this.safeimg.setVisible(true);
                                this.scoretag.setVisible(false);
                                this.circle.setVisible(false);
                                this.tip.setText("已 " + day + " 天没有体检，建议立即体检！");
                                this.tip_remark.setText("上次体检时间：" + inspecttime + " ，体检分数：" + dscoerstr);
                                InterfaceUtils.showOrHide(new Node[]{tip_remark}, true);
                            } else {
                                // Bands on the raw score: exactly 100 is good, [80,100) is at
                                // risk, [60,80) is a larger risk with the yellow theme, and
                                // anything below 60 or above 100 falls to the severe red branch.
                                if (dscore == 100) {
                                    this.tip.setText("系统状况良好，请继续保持。");
                                    InterfaceUtils.showOrHide(new Node[]{tip_remark}, false);
                                    this.scorenum.setVisible(true);
                                    this.scorenum.setText(dscoerstr);
                                    this.safeimg.setVisible(false);
                                } else if (dscore < 100 && dscore >= 80) {
                                    this.tip.setText("系统存在风险，建议尽快修复！");
                                    InterfaceUtils.showOrHide(new Node[]{tip_remark}, false);
                                    this.scorenum.setVisible(true);
                                    this.scorenum.setText(dscoerstr);
                                    this.safeimg.setVisible(false);
                                } else if (dscore < 80 && dscore >= 60) {
                                    this.tip.setText("系统存在较大风险，建议尽快修复！");
                                    InterfaceUtils.showOrHide(new Node[]{tip_remark}, false);
                                    this.scorenum.setVisible(true);
                                    this.scorenum.setText(dscoerstr);
                                    this.safeimg.setVisible(false);
                                    BackgroundImage myBIM = new BackgroundImage(new Image(CloudInspect.class.
                                            getResourceAsStream("img/bg_80_yellow.png")), BackgroundRepeat.ROUND, BackgroundRepeat.NO_REPEAT,
                                            BackgroundPosition.DEFAULT, BackgroundSize.DEFAULT);
                                    this.topBG.setBackground(new Background(myBIM));
                                    this.circle.setImage(new Image(CloudInspect.class.
                                            getResourceAsStream("img/icon_80_yellow.png")));
                                } else {
                                    this.tip.setText("系统存在严重风险，建议尽快修复！");
                                    InterfaceUtils.showOrHide(new Node[]{tip_remark}, false);
                                    this.scorenum.setVisible(true);
                                    this.scorenum.setText(dscoerstr);
                                    this.safeimg.setVisible(false);
                                    BackgroundImage myBIE = new BackgroundImage(new Image(CloudInspect.class.
                                            getResourceAsStream("img/bg_60_red.png")), BackgroundRepeat.ROUND, BackgroundRepeat.NO_REPEAT,
                                            BackgroundPosition.DEFAULT, BackgroundSize.DEFAULT);
                                    this.topBG.setBackground(new Background(myBIE));
                                    this.circle.setImage(new Image(CloudInspect.class.
                                            getResourceAsStream("img/icon_60_red.png")));
                                }
                            }
                        }
                    }
                } else {
                    this.safeimg.setVisible(true);
                    this.scoretag.setVisible(false);
                    this.circle.setVisible(false);
                    this.scorenum.setVisible(false);
                    this.tip.setText("欢迎使用Acme云巡检");
                    this.tip_remark.setText("为了保障您的系统安全稳定运行，请尽快进行体检服务器设置并执行体检");
                    InterfaceUtils.showOrHide(new Node[]{tip_remark}, true);
                }

                // Expiry reminders start only after a successful record lookup. In the standard
                // edition they start only for products that have a service number.
                if (StringUtils.equals(this.getVersionMark(), Version.STANDARD.getDesc())) {
                    if (this.getCurrProductInfo().hasServiceNum()) {
                        checkProductInfo();
                    }
                } else if (StringUtils.equals(this.getVersionMark(), Version.ENTERPRISE.getDesc())) {
                    checkEnterpriseAuth();
                }
            } else {
                AlertUtils.displayError(rmv.getMessage());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AlertUtils.displayError(StringUtils.getExceptionMsg(e));
        }
    }

    /**
     * Tooltip lines for the version label: the client version, the patch-library version only when
     * it is known, then a fixed JRE line.
     */
    public void setVersionTip() {
        StringBuffer versionSB = new StringBuffer();
        versionSB.append("客户端版本：");
        versionSB.append(this.getClientVersion());
        if (StringUtils.isNotEmpty(this.getSpVersion())) {
            versionSB.append("\n");
            versionSB.append("安全补丁库版本：");
            versionSB.append(this.getSpVersion());
        }
        versionSB.append("\n");
        versionSB.append("JRE版本：17");
        InterfaceUtils.setTooltip(versionLb, versionSB.toString());
    }

    /**
     * Adds Ctrl+U as an accelerator on the given scene; it opens the product-update window.
     */
    public void setQuickWay(Scene scene) {
        //添加system级快捷键
        //添加快捷键 set Ctrl+U
        KeyCodeCombination combination1 = new KeyCodeCombination(
                KeyCode.U,
                KeyCombination.CONTROL_DOWN);
        scene.getAccelerators().put(combination1,
                (Runnable) () -> {
                    //弹出修改对话框
                    onProductUpdate();
                });
    }

    /**
     * Full inspection. On a worker thread the service runs the pre-checks and returns either an
     * error map, which preCheckError handles, or a JSON with an unstarted thread under
     * "inspectthread". That thread starts before the page switch. The JSON is placed in the start
     * controller's static field before FXMLLoader.load creates that controller. Ultimate products
     * use their own service method and page.
     */
    @FXML
    private void inspectBeginJob() {
        new Thread(() -> {
            InterfaceUtils.showWaiting("体检配置检查中……");
            ReturnMsgVO rvo = null;
            if (isUltimate) {
                rvo = this.getService().systemUltInspect(InspectType.ALL.ordinal());
            } else {
                rvo = this.getService().systemInspect(InspectType.ALL.ordinal());
            }

            if (rvo.getStatus() == 1) {
                //关闭等待
                preCheckError(rvo);
                return;
            }
            //关闭等待
            InterfaceUtils.closeWaiting();
            JSONObject json = (JSONObject) rvo.getObject();
            Thread thread = (Thread) json.get("inspectthread");
            //启动线程
            thread.start();
            //进程控制
            Platform.runLater(() -> {
                try {
                    // Saving the home children and setting returntype to 0 is what lets
                    // onReturnMain come back to this page.
                    this.returntype = 0;
                    this.mainCNodeList.clear();
                    this.mainCNodeList.addAll(root.getChildren());

                    VBox his;
                    if (isUltimate) {
                        //设置对象
                        UltInspectStartController.json = json;
                        his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                                "fxml/UltInspectStart.fxml"));

                    } else {
                        //设置对象
                        InspectStartController.json = json;
                        his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                                "fxml/InspectStart.fxml"));
                    }

                    // Only the children of the loaded VBox move into root, and the page's own
                    // title GridPane is wired to drag the main stage.
                    Stage stage = (Stage) root.getScene().getWindow();
                    InterfaceUtils.setTitleDrage(stage, (GridPane) his.lookup("#title"));
                    root.getChildren().clear();
                    root.getChildren().addAll(his.getChildren());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    AlertUtils.displayError(StringUtils.getExceptionMsg(e));
                }
            });
        }).start();
    }

    @FXML
    private void showMenu(MouseEvent event) {
        MenuButton mb = (MenuButton) event.getSource();
        mb.show();
    }

    @FXML
    private void hideMenu(MouseEvent event) {
        MenuButton mb = (MenuButton) event.getSource();
        mb.hide();
    }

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
     * Same flow as inspectBeginJob, but the service receives the TECH ordinal.
     */
    @FXML
    private void techInspectJob() {
        new Thread(() -> {
            InterfaceUtils.showWaiting("体检配置检查中……");
            ReturnMsgVO rvo = null;
            if (isUltimate) {
                rvo = this.getService().systemUltInspect(InspectType.TECH.ordinal());
            } else {
                rvo = this.getService().systemInspect(InspectType.TECH.ordinal());
            }

            if (rvo.getStatus() == 1) {
                //关闭等待
                preCheckError(rvo);
                return;
            }
            //关闭等待
            InterfaceUtils.closeWaiting();
            JSONObject json = (JSONObject) rvo.getObject();
            Thread thread = (Thread) json.get("inspectthread");
            //启动线程
            thread.start();
            //进程控制
            Platform.runLater(() -> {
                try {
                    this.returntype = 0;
                    this.mainCNodeList.clear();
                    this.mainCNodeList.addAll(root.getChildren());
                    VBox his;
                    if (isUltimate) {
                        //设置对象
                        UltInspectStartController.json = json;
                        his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                                "fxml/UltInspectStart.fxml"));

                    } else {
                        //设置对象
                        InspectStartController.json = json;
                        his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                                "fxml/InspectStart.fxml"));
                    }
                    Stage stage = (Stage) root.getScene().getWindow();
                    InterfaceUtils.setTitleDrage(stage, (GridPane) his.lookup("#title"));
                    root.getChildren().clear();
                    root.getChildren().addAll(his.getChildren());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    AlertUtils.displayError(StringUtils.getExceptionMsg(e));
                }
            });
        }).start();
    }

    /**
     * Application-indicator inspection. It is refused before any thread starts for ultimate
     * products and for the standard edition. It always uses the regular systemInspect and the
     * InspectStart page, and casts the returned thread to InspectThread.
     */
    @FXML
    private void appInspectJob() {
        //YonBIP没有


        if (isUltimate) {
            AlertUtils.displayWarning("YonBIP旗舰版产品不支持应用指标体检！");
            return;
        }

        if (StringUtils.equals(this.getVersionMark(), Version.STANDARD.getDesc())) {
            AlertUtils.displayWarning("标准版不支持应用指标体检！");
            return;
        }

        new Thread(() -> {
            InterfaceUtils.showWaiting("体检配置检查中……");

            ReturnMsgVO rvo = this.getService().systemInspect(InspectType.APP.ordinal());
            if (rvo.getStatus() == 1) {
                //关闭等待
                preCheckError(rvo);
                return;
            }
            //关闭等待
            InterfaceUtils.closeWaiting();
            JSONObject json = (JSONObject) rvo.getObject();
            InspectThread thread = (InspectThread) json.get("inspectthread");
            //启动线程
            thread.start();
            //进程控制
            Platform.runLater(() -> {
                try {
                    this.returntype = 0;
                    this.mainCNodeList.clear();
                    this.mainCNodeList.addAll(root.getChildren());
                    //设置对象
                    InspectStartController.json = json;
                    VBox his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                            "fxml/InspectStart.fxml"));
                    Stage stage = (Stage) root.getScene().getWindow();
                    InterfaceUtils.setTitleDrage(stage, (GridPane) his.lookup("#title"));
                    root.getChildren().clear();
                    root.getChildren().addAll(his.getChildren());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    AlertUtils.displayError(StringUtils.getExceptionMsg(e));
                }
            });
        }).start();
    }

    /**
     * Security scan. Same pattern with patchScan, the "patchscanthread" key and the PatchScanStart
     * page.
     */
    @FXML
    private void safePatchJob() {
        new Thread(() -> {
            InterfaceUtils.showWaiting("安全检测配置检查中……");

            ReturnMsgVO rvo = this.getService().patchScan(InspectType.SP.ordinal());
            if (rvo.getStatus() == 1) {
                //关闭等待
                preCheckError(rvo);
                return;
            }
            //关闭等待
            InterfaceUtils.closeWaiting();
            JSONObject json = (JSONObject) rvo.getObject();
            PatchScanThread thread = (PatchScanThread) json.get("patchscanthread");
            //启动线程
            thread.start();
            //进程控制
            Platform.runLater(() -> {
                try {
                    this.returntype = 0;
                    this.mainCNodeList.clear();
                    this.mainCNodeList.addAll(root.getChildren());
                    //设置对象
                    PatchScanStartController.json = json;
                    VBox his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                            "fxml/PatchScanStart.fxml"));
                    Stage stage = (Stage) root.getScene().getWindow();
                    InterfaceUtils.setTitleDrage(stage, (GridPane) his.lookup("#title"));
                    root.getChildren().clear();
                    root.getChildren().addAll(his.getChildren());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    AlertUtils.displayError(StringUtils.getExceptionMsg(e));
                }
            });
        }).start();
    }

    /**
     * Unlike safePatchJob, this leaves mainCNodeList as it was, so onReturnMain still restores
     * whatever was saved before.
     */
    public void safePatchReScan() {
        new Thread(() -> {
            InterfaceUtils.showWaiting("安全检测配置检查中……");

            ReturnMsgVO rvo = this.getService().patchScan(InspectType.SP.ordinal());
            if (rvo.getStatus() == 1) {
                //关闭等待
                preCheckError(rvo);
                return;
            }
            //关闭等待
            InterfaceUtils.closeWaiting();
            JSONObject json = (JSONObject) rvo.getObject();
            PatchScanThread thread = (PatchScanThread) json.get("patchscanthread");
            //启动线程
            thread.start();
            //进程控制
            Platform.runLater(() -> {
                try {
                    this.returntype = 0;
                    //设置对象
                    PatchScanStartController.json = json;
                    VBox his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                            "fxml/PatchScanStart.fxml"));
                    Stage stage = (Stage) root.getScene().getWindow();
                    InterfaceUtils.setTitleDrage(stage, (GridPane) his.lookup("#title"));
                    root.getChildren().clear();
                    root.getChildren().addAll(his.getChildren());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    AlertUtils.displayError(StringUtils.getExceptionMsg(e));
                }
            });
        }).start();
    }

    /**
     * Patch management opens on the FX thread with no service pre-check. The loaded page must
     * contain a TabPane with id tabroot, whose tabs are fixed at 30 by 100.
     */
    @FXML
    public void patchManageJob() {
        Platform.runLater(() -> {
            try {
                this.returntype = 0;
                this.mainCNodeList.clear();
                this.mainCNodeList.addAll(root.getChildren());
                VBox his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                        "fxml/PatchManage.fxml"));
                Stage stage = (Stage) root.getScene().getWindow();
                InterfaceUtils.setTitleDrage(stage, (GridPane) his.lookup("#title"));
                TabPane tab = (TabPane) his.lookup("#tabroot");
                tab.setStyle("-fx-tab-min-height: 30.0; -fx-tab-max-height: 30.0; -fx-tab-max-width: 100.0; -fx-tab-min-width: 100.0;");
                root.getChildren().clear();
                root.getChildren().addAll(his.getChildren());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                AlertUtils.displayError(StringUtils.getExceptionMsg(e));
            }
        });
    }

    /**
     * Opens the inspection history. Expired failed reports are deleted first; if that fails, the
     * message goes into errMsg with no alert and the page stays as it is. The record list reaches
     * InspectHistoryController through a static field before the page loads, and an empty list
     * only warns.
     */
    @FXML
    public void historyInspect() {
        Platform.runLater(() -> {
            try {
                ReturnMsgVO rmv = null;
                InspectRecordService serviceR = new InspectRecordService();
                try {
                    /**
                     * 体检失败履历删除
                     */
                    rmv = serviceR.dropExpiredReports();
                    if (rmv.getStatus() == 1) {
                        this.errMsg = rmv.getMessage();
                        return;
                    }

                    rmv = serviceR.getInspectRecordList(false);
                    // Any status other than 0 counts as failure here, which is stricter than the
                    // status == 1 checks elsewhere.
                    if (0 != rmv.getStatus()) {
                        this.errMsg = rmv.getMessage();
                        logger.error(this.errMsg);
                        AlertUtils.displayError(this.errMsg);
                        return;
                    } else {
                        List<InspectRecordVO> inspectRecordList = (List<InspectRecordVO>) rmv.getObject();
                        if (!CollectionUtils.isEmpty(inspectRecordList)) {
                            InspectHistoryController.inspectRecordList = inspectRecordList;
                        } else {
                            AlertUtils.displayWarning("无体检历史记录信息，请执行体检后再查看！");
                            return;
                        }
                    }
                    this.returntype = 0;
                    this.mainCNodeList.clear();
                    this.mainCNodeList.addAll(root.getChildren());
                    VBox his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                            "fxml/InspectHistory.fxml"));
                    Stage stage = (Stage) root.getScene().getWindow();
                    InterfaceUtils.setTitleDrage(stage, (GridPane) his.lookup("#title"));
                    root.getChildren().clear();
                    root.getChildren().addAll(his.getChildren());
                } catch (Exception e) {
                    AlertUtils.displayError("初始化体检历史数据发生异常！" + e.getMessage());
                    logger.error(e.getMessage(), e);
                    return;
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                AlertUtils.displayError(StringUtils.getExceptionMsg(e));
            }
        });
    }

    /**
     * Reloads the history page in place. There is no expired-report cleanup, and mainCNodeList is
     * not replaced, so return still leads to the page saved when history was first opened.
     */
    public void historyInspectRefresh() {
        Platform.runLater(() -> {
            try {
                ReturnMsgVO rmv = null;
                InspectRecordService serviceR = new InspectRecordService();
                try {
                    rmv = serviceR.getInspectRecordList(false);
                    if (0 != rmv.getStatus()) {
                        this.errMsg = rmv.getMessage();
                        logger.error(this.errMsg);
                        AlertUtils.displayError(this.errMsg);
                        return;
                    } else {
                        List<InspectRecordVO> inspectRecordList = (List<InspectRecordVO>) rmv.getObject();
                        if (!CollectionUtils.isEmpty(inspectRecordList)) {
                            InspectHistoryController.inspectRecordList = inspectRecordList;
                        } else {
                            AlertUtils.displayWarning("无体检历史记录信息，请执行体检后再查看！");
                            return;
                        }
                    }
                    this.returntype = 0;
                    VBox his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                            "fxml/InspectHistory.fxml"));
                    Stage stage = (Stage) root.getScene().getWindow();
                    InterfaceUtils.setTitleDrage(stage, (GridPane) his.lookup("#title"));
                    root.getChildren().clear();
                    root.getChildren().addAll(his.getChildren());
                } catch (Exception e) {
                    AlertUtils.displayError("初始化体检历史数据发生异常！" + e.getMessage());
                    logger.error(e.getMessage(), e);
                    return;
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                AlertUtils.displayError(StringUtils.getExceptionMsg(e));
            }
        });
    }

    /**
     * Opens one record's result page from the current page. The current children go into
     * hisCNodeList and returntype becomes 1, so onReturnMain comes back here rather than to the
     * home page.
     */
    public void historyDetail(Long recordid) {
        Platform.runLater(() -> {
            try {
                this.hisCNodeList.clear();
                this.hisCNodeList.addAll(root.getChildren());
                // The record id and flag reach InspectFinishController through its static fields;
                // this path passes false, while finishDetail passes true.
                InspectFinishController.recordid = recordid;
                InspectFinishController.flag = false;
                VBox his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                        "fxml/InspectFinish.fxml"));
                Stage stage = (Stage) root.getScene().getWindow();
                InterfaceUtils.setTitleDrage(stage, (GridPane) his.lookup("#title"));
                this.returntype = 1;
                root.getChildren().clear();
                root.getChildren().addAll(his.getChildren());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                AlertUtils.displayError(StringUtils.getExceptionMsg(e));
            }
        });
    }

    /**
     * Opens the result page with flag true; it neither saves the current children nor changes
     * returntype. If loading fails, it returns to the saved page and rebuilds the home page.
     */
    public void finishDetail(Long recordid) {
        Platform.runLater(() -> {
            try {
                InspectFinishController.recordid = recordid;
                InspectFinishController.flag = true;
                VBox his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                        "fxml/InspectFinish.fxml"));
                Stage stage = (Stage) root.getScene().getWindow();
                InterfaceUtils.setTitleDrage(stage, (GridPane) his.lookup("#title"));
                root.getChildren().clear();
                root.getChildren().addAll(his.getChildren());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                AlertUtils.displayError(StringUtils.getExceptionMsg(e));
                this.onReturnMain();
                this.initPage();
            }
        });
    }

    //打开体检结果下载的目标选择页面
    public void inspectTargetSelectForDownload(Long recordid, boolean isSP) {

        // The record and its uploadable results are checked on the calling thread before anything
        // is queued; a failure shows the service message and opens nothing.
        ReturnMsgVO rmv = checkRecord(recordid);
        if (rmv.getStatus() == 1) {
            AlertUtils.displayError(rmv.getMessage());
            return;
        }
        Object objs[] = (Object[]) rmv.getObject();
        InspectRecordVO inspectRecord = (InspectRecordVO) objs[0];
        List<InspectResultVO> results = (List<InspectResultVO>) objs[1];

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    hisCNodeList.clear();
                    hisCNodeList.addAll(root.getChildren());
                    InspectTargetSelectController.recordid = recordid;
                    InspectTargetSelectController.lastrc = inspectRecord;
                    InspectTargetSelectController.results = results;

                    // Operation type 1 here and 2 in the upload variant tell
                    // InspectTargetSelectController which task the page serves.
                    InspectTargetSelectController.operationtype = 1L;
                    VBox his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                            "fxml/InspectTargetSelect.fxml"));
                    Stage stage = (Stage) root.getScene().getWindow();
                    InterfaceUtils.setTitleDrage(stage, (GridPane) his.lookup("#title"));
                    // A returntype of 1 makes onReturnMain restore hisCNodeList, which was saved
                    // just above.
                    returntype = 1;
                    root.getChildren().clear();
                    root.getChildren().addAll(his.getChildren());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    AlertUtils.displayError(StringUtils.getExceptionMsg(e));
                }
            }
        });
    }

    /**
     * Upload variant: the same checks and hand-over with operation type 2, plus the refresh flag
     * passed on to the page.
     */
    public void inspectTargetSelectForUploadyy(Long recordid, boolean refresh) {

        ReturnMsgVO rmv = checkRecord(recordid);
        if (rmv.getStatus() == 1) {
            AlertUtils.displayError(rmv.getMessage());
            return;
        }
        Object objs[] = (Object[]) rmv.getObject();
        InspectRecordVO inspectRecord = (InspectRecordVO) objs[0];
        List<InspectResultVO> results = (List<InspectResultVO>) objs[1];

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    hisCNodeList.clear();
                    hisCNodeList.addAll(root.getChildren());

                    InspectTargetSelectController.recordid = recordid;
                    InspectTargetSelectController.lastrc = inspectRecord;
                    InspectTargetSelectController.results = results;

                    InspectTargetSelectController.operationtype = 2L;

                    //结果更新标识
                    InspectTargetSelectController.refresh = refresh;

                    VBox his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                            "fxml/InspectTargetSelect.fxml"));
                    Stage stage = (Stage) root.getScene().getWindow();
                    InterfaceUtils.setTitleDrage(stage, (GridPane) his.lookup("#title"));
                    returntype = 1;
                    root.getChildren().clear();
                    root.getChildren().addAll(his.getChildren());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    AlertUtils.displayError(StringUtils.getExceptionMsg(e));
                }
            }
        });
    }

    /**
     * Restores the children saved before the last page switch: returntype 0 gives mainCNodeList,
     * while 1 gives hisCNodeList and resets to 0; any other value changes nothing. For example,
     * two returns from a record detail opened over history lead first to history and then to home.
     */
    public void onReturnMain() {
        Platform.runLater(() -> {
            try {
                if (this.returntype == 0) {
                    root.getChildren().clear();
                    root.getChildren().addAll(this.mainCNodeList);
                }
                if (this.returntype == 1) {
                    this.returntype = 0;
                    root.getChildren().clear();
                    root.getChildren().addAll(this.hisCNodeList);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                AlertUtils.displayError(StringUtils.getExceptionMsg(e));
            }
        });
    }

    /**
     * Server settings page: the same save-and-swap pattern, with its tabroot tabs fixed at 40 by
     * 108.
     */
    @FXML
    private void serverSet() {
        Platform.runLater(() -> {
            try {
                this.returntype = 0;
                this.mainCNodeList.clear();
                this.mainCNodeList.addAll(root.getChildren());
                VBox his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                        "fxml/setting/ServerSet.fxml"));
                Stage stage = (Stage) root.getScene().getWindow();
                InterfaceUtils.setTitleDrage(stage, (GridPane) his.lookup("#title"));
                TabPane tab = (TabPane) his.lookup("#tabroot");
                tab.setStyle("-fx-tab-min-height: 40.0; -fx-tab-max-height: 40.0; -fx-tab-max-width: 108.0; -fx-tab-min-width: 108.0;");
                root.getChildren().clear();
                root.getChildren().addAll(his.getChildren());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                AlertUtils.displayError(StringUtils.getExceptionMsg(e));
            }
        });
    }

    /**
     * Standard-value settings page, laid out the same way as serverSet.
     */
    @FXML
    private void standardSet() {
        Platform.runLater(() -> {
            try {
                this.returntype = 0;
                this.mainCNodeList.clear();
                this.mainCNodeList.addAll(root.getChildren());
                VBox his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                        "fxml/setting/StandardValue.fxml"));
                Stage stage = (Stage) root.getScene().getWindow();
                InterfaceUtils.setTitleDrage(stage, (GridPane) his.lookup("#title"));
                TabPane tab = (TabPane) his.lookup("#tabroot");
                tab.setStyle("-fx-tab-min-height: 40.0; -fx-tab-max-height: 40.0; -fx-tab-max-width: 108.0; -fx-tab-min-width: 108.0;");
                root.getChildren().clear();
                root.getChildren().addAll(his.getChildren());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                AlertUtils.displayError(StringUtils.getExceptionMsg(e));
            }
        });
    }

    /**
     * Checks the authorised-server count first; on failure the page is not opened. The result JSON
     * is stored in ServerChangeController's static field before loading.
     */
    @FXML
    private void changeServer() {
        Platform.runLater(() -> {
            try {
                AuthorizedServerService authserver = new AuthorizedServerService();
                ReturnMsgVO rauth = authserver.checkAuthorizedServerNum();
                if (rauth.getStatus() == 1) {
                    AlertUtils.displayError(rauth.getMessage());
                    return;
                }
                ServerChangeController.json = (JSONObject) rauth.getObject();
                this.returntype = 0;
                this.mainCNodeList.clear();
                this.mainCNodeList.addAll(root.getChildren());
                VBox his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                        "fxml/setting/ServerChange.fxml"));
                Stage stage = (Stage) root.getScene().getWindow();
                InterfaceUtils.setTitleDrage(stage, (GridPane) his.lookup("#title"));
                root.getChildren().clear();
                root.getChildren().addAll(his.getChildren());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                AlertUtils.displayError(StringUtils.getExceptionMsg(e));
            }
        });
    }

    /**
     * Model settings page; the plain save-and-swap pattern with no pre-check.
     */
    @FXML
    private void modelSet() {
        Platform.runLater(() -> {
            try {
                this.returntype = 0;
                this.mainCNodeList.clear();
                this.mainCNodeList.addAll(root.getChildren());
                VBox his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                        "fxml/setting/ModelSet.fxml"));
                Stage stage = (Stage) root.getScene().getWindow();
                InterfaceUtils.setTitleDrage(stage, (GridPane) his.lookup("#title"));
                root.getChildren().clear();
                root.getChildren().addAll(his.getChildren());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                AlertUtils.displayError(StringUtils.getExceptionMsg(e));
            }
        });
    }

    /**
     * Model change page; same pattern as modelSet.
     */
    @FXML
    private void changeModel() {
        Platform.runLater(() -> {
            try {
                this.returntype = 0;
                this.mainCNodeList.clear();
                this.mainCNodeList.addAll(root.getChildren());
                VBox his = (VBox) FXMLLoader.load(CloudInspect.class.getResource(
                        "fxml/setting/ModelChange.fxml"));
                Stage stage = (Stage) root.getScene().getWindow();
                InterfaceUtils.setTitleDrage(stage, (GridPane) his.lookup("#title"));
                root.getChildren().clear();
                root.getChildren().addAll(his.getChildren());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                AlertUtils.displayError(StringUtils.getExceptionMsg(e));
            }
        });
    }

    @FXML
    public void onCloseWin() {
        // Only a confirmed answer ends the process.
        boolean flag = AlertUtils.displayConfirmation("确定要退出？");
        if (flag) {
            this.exit();
        }
    }

    /**
     * Closes the cache, then shuts down the FX toolkit and the JVM. System.exit also stops the two
     * Timer threads, which are non-daemon by default and would otherwise keep the JVM running.
     */
    public void exit() {
        //客户端关闭时关闭缓存：客户端更新使用
        CacheUtils.closeCache();

        Platform.exit();
        System.exit(0);
    }

    @FXML
    public void minimizeWin() {
        Stage stage = (Stage) root.getScene().getWindow();
        stage.setIconified(true);
    }

    /**
     * If the stage is showing it is de-iconified; otherwise the field is replaced with a new
     * application-modal stage.
     */
    @FXML
    public void bindServerId() {
        if (this.bindServerIdStage != null && this.bindServerIdStage.isShowing()) {
            this.bindServerIdStage.setIconified(false);
        } else {
            this.bindServerIdStage = new Stage();
            this.bindServerIdStage.initModality(Modality.APPLICATION_MODAL);
        }
    }

    /**
     * Reopen-or-create: a showing window is restored, otherwise a new application-modal stage is
     * handed to EnterpriseAuthorize.start.
     */
    @FXML
    public void enterpriseAuthorize() {
        if (this.enterpriseAuthorizeStage != null && this.enterpriseAuthorizeStage.isShowing()) {
            this.enterpriseAuthorizeStage.setIconified(false);
        } else {
            this.enterpriseAuthorizeStage = new Stage();
            this.enterpriseAuthorizeStage.initModality(Modality.APPLICATION_MODAL);
            EnterpriseAuthorize.start(this.enterpriseAuthorizeStage);
        }
    }

    /**
     * Same reopen-or-create pattern for the server environment check window.
     */
    @FXML
    public void checkServer() {
        if (this.checkServerStage != null && this.checkServerStage.isShowing()) {
            this.checkServerStage.setIconified(false);
        } else {
            this.checkServerStage = new Stage();
            this.checkServerStage.initModality(Modality.APPLICATION_MODAL);
            CheckServer.start(this.checkServerStage);
        }
    }

    /**
     * A menu-triggered check, so the waiting dialog and any error are shown.
     */
    @FXML
    private void checkUpdate() {
        this.checkClientUpdate(true);
    }

    /**
     * checkDate true is the interactive path, which shows a waiting dialog and errors. False is
     * the silent path used at start-up and by the daily timer, where errors are dropped. The flag
     * is also passed to checkVersoinUpdate. On success the JSON is stored through
     * CloudInspect.cloudInspectController and then handed to UpgadeUtils.clientUpgrade.
     */
    private void checkClientUpdate(boolean checkDate) {
        new Thread(() -> {
            VersionUpdate vu = new VersionUpdate();
            if (checkDate) {
                InterfaceUtils.showWaiting("新版本检测中……");
            }
            //更新类
            ReturnMsgVO rmv = vu.checkVersoinUpdate(checkDate);
            if (checkDate) {
                InterfaceUtils.closeWaiting();
            }
            if (rmv.getStatus() == 1) {
                if (checkDate) {
                    AlertUtils.displayErrorBack(rmv.getMessage());
                }
            } else {
                JSONObject json = (JSONObject) rmv.getObject();
                CloudInspect.cloudInspectController.setUpgradeJson(json);
                UpgadeUtils.clientUpgrade(json);
            }
        }).start();
    }

    /**
     * Same reopen-or-create pattern for the about window.
     */
    @FXML
    private void aboutUs() {
        if (this.aboutStage != null && this.aboutStage.isShowing()) {
            this.aboutStage.setIconified(false);
        } else {
            this.aboutStage = new Stage();
            this.aboutStage.initModality(Modality.APPLICATION_MODAL);
            LinkUs.start(this.aboutStage);
        }
    }

    /**
     * Screen x of the window centre: the stage position plus half of UIConstantVO.WIDTH. For
     * example, a stage x of 100 with a width of 800 gives 500.
     */
    public double getScrennX() {
        Stage stage = (Stage) root.getScene().getWindow();
        return stage.getX() + UIConstantVO.WIDTH / 2.0;
    }

    /**
     * Screen y of the window centre, computed the same way from the stage y and
     * UIConstantVO.HEIGHT.
     */
    public double getScrennY() {
        Stage stage = (Stage) root.getScene().getWindow();
        return stage.getY() + UIConstantVO.HEIGHT / 2.0;
    }

    /**
     * A null or blank mark reads as the standard edition and is stored back, so every edition
     * check treats an unset mark as standard.
     */
    public String getVersionMark() {
        if (this.versionMark == null || this.versionMark.trim().length() < 1) {
            this.versionMark = Version.STANDARD.getDesc();
        }
        return this.versionMark;
    }

    public void setVersionMark(String versionMark) {
        this.versionMark = versionMark;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getSpVersion() {
        return spVersion;
    }

    public void setSpVersion(String spVersion) {
        this.spVersion = spVersion;
    }

    /**
     * Loads the record and its uploadable results. Service failures return the service's own
     * message, and a null or empty result list returns status 1. On success the object is a
     * two-element array of the InspectRecordVO and the result list, which both target-select
     * methods unpack by position.
     */
    private ReturnMsgVO checkRecord(Long recordid) {
        ReturnMsgVO rmv = recordservice.getInspectRecord(recordid);
        if (rmv.getStatus() == 1) {
            return rmv;
        }
        InspectRecordVO inspectRecord = (InspectRecordVO) rmv.getObject();

        rmv = recordservice.getCanUploadInspectResultList(recordid);
        if (rmv.getStatus() == 1) {
            return rmv;
        }
        List<InspectResultVO> results = (List<InspectResultVO>) rmv.getObject();
        if (results == null || results.size() < 1) {
            return new ReturnMsgVO(1, "未获取到体检结果数据！");
        }
        return new ReturnMsgVO(0, "检查通过！", new Object[]{inspectRecord, results});
    }

    @FXML
    private void onAutoUpdate() {
        // Writes "Y" or "N" to the current product and saves it; unticking also warns that results
        // must then be uploaded by hand. A current product is required.
        boolean autoFlag = autoJCB.isSelected();
        if (autoFlag) {
            currProductInfo.setAutoupload("Y");
        } else {
            currProductInfo.setAutoupload("N");
            AlertUtils.displayWarning("取消自动上传，需要体检后手工上传Acme云巡检中心，" +
                    "否则Acme专家无法对体检数据进行分析并提供优化建议。");
        }
        ProductInfoService piService = new ProductInfoService();
        piService.updateAutoUpload(currProductInfo);

        InterfaceUtils.setFocused(versionLb);
    }

    /**
     * Each click opens a new application-modal help stage; unlike the settings windows, no stage
     * is kept for reuse.
     */
    @FXML
    public void onHelp() {
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        HelpDocs.start(stage);
    }

    /**
     * Also reached through Ctrl+U from setQuickWay and from a confirmed renewal reminder.
     */
    @FXML
    public void onProductUpdate() {
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        ProductUpdate.start(stage);
    }

    @FXML
    private void onSwitchProduct() {
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        ProductSwitch.start(stage);
    }

    @FXML
    private void onAddProduct() {
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        ProductAdd.start(stage);
    }

    @FXML
    private void onDeleteProduct() {
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        ProductDelete.start(stage);
    }

    /**
     * Shows the product's toString as the label text and tooltip, and ticks the auto-upload box
     * only when autoupload is exactly "Y". With no product, the label is blank and the box ticked.
     */
    public void setProductLbText() {
        if (currProductInfo != null) {
            String txt = currProductInfo.toString();
            productLb.setText(txt);
            InterfaceUtils.setTooltip(productLb);
            autoJCB.setSelected(StringUtils.equals("Y", currProductInfo.getAutoupload()));
        } else {
            productLb.setText("");
            autoJCB.setSelected(true);
        }
    }

    //复杂，用初始化页面方法
    private void enableTopButtons() {
        // Enables the whole group, then applies the edition and product restrictions again so
        // anything the current product may not use is disabled once more.
        InterfaceUtils.disableItems(this.nodes, false);
        //标准版不可用,企业版可用
        if (StringUtils.equals(this.getVersionMark(), Version.STANDARD.getDesc())) {
            InterfaceUtils.disableItems(new Node[]{appbtn, applb}, true);
        } else if (StringUtils.equals(this.getVersionMark(), Version.ENTERPRISE.getDesc())) {
            InterfaceUtils.disableItems(new Node[]{appbtn, applb}, false);
        }
        //定制
        this.disableFuncByCurrProduct();
    }

    /**
     * Disables every control in nodes; initPage must have filled the array first.
     */
    private void disableTopButtons() {
        InterfaceUtils.disableItems(this.nodes, true);
    }

    /**
     * Starts from all listed menu items visible, then narrows by edition, service number and
     * product type. A current product is required, since hasServiceNum is called on it.
     */
    private void disableFuncByCurrProduct() {
        //先显示全部菜单
        InterfaceUtils.showOrHide(new MenuItem[]{productmenu, this.enterpriseAuth, standardmenu, modelmenu,
                changemodelmenu}, true);
        //标准版标准模型和自定义模型不可用,企业版可用
        MenuItem[] menuItems = new MenuItem[]{modelmenu, changemodelmenu};
        if (StringUtils.equals(this.getVersionMark(), Version.STANDARD.getDesc())) {
            InterfaceUtils.showOrHide(menuItems, false);
            //应用指标体检不可用
            InterfaceUtils.disableItems(new Node[]{appbtn, applb}, true);

            // A standard-edition product with no service number keeps only the security scan and
            // history buttons, and loses the product, licence, standard and model menus.
            if (!this.getCurrProductInfo().hasServiceNum()) {
                //离线不可用
                InterfaceUtils.disableItems(new Node[]{this.startbtn, this.techbtn, appbtn, pmbtn, techlb, applb, pmlb}, true);
                //离线隐藏
                InterfaceUtils.showOrHide(new MenuItem[]{this.productmenu, this.enterpriseAuth, standardmenu, modelmenu,
                        changemodelmenu}, false);
            }
        } else if (StringUtils.equals(this.getVersionMark(), Version.ENTERPRISE.getDesc())) {
            //显示模型菜单
            InterfaceUtils.showOrHide(menuItems, true);
            //应用指标体检可用
            InterfaceUtils.disableItems(new Node[]{appbtn, applb}, false);
            // An enterprise product with no service number loses patch management and the product
            // menu only.
            if (!this.getCurrProductInfo().hasServiceNum()) {
                //补丁离线不可用
                InterfaceUtils.disableItems(new Node[]{pmbtn, pmlb}, true);
                //离线隐藏
                InterfaceUtils.showOrHide(new MenuItem[]{this.productmenu}, false);
            }
        }
        // Ultimate products also lose the application inspection, patch management, licence and
        // model entries, whatever the edition.
        if (isUltimate) {
            //应用指标和补丁app管理不可用
            InterfaceUtils.disableItems(new Node[]{appbtn, pmbtn, applb, pmlb}, true);

            //隐藏企业授权和模型菜单
            InterfaceUtils.showOrHide(new MenuItem[]{enterpriseAuth, modelmenu, changemodelmenu}, false);
        }
    }

    /**
     * Queues on the FX thread, through the shared controller: disable the group, rebuild the page,
     * then enable it again with the restrictions reapplied.
     */
    public void reInitPage() {
        Platform.runLater(() -> {
            //反初始化
            CloudInspect.cloudInspectController.disableTopButtons();
            //再初始化
            CloudInspect.cloudInspectController.initPage();
            //启用按钮
            CloudInspect.cloudInspectController.enableTopButtons();
        });
    }

    /**
     * isConnected is a fresh reachability result, compared with the stored
     * CloudInspect.connectcloud mode. The icon and label always follow the result. The mode itself
     * changes only after the user confirms, and the new value is written to
     * config/config.properties.
     */
    public void setConnect(boolean isConnected) {
        String connImgPath;
        String connLbtext;
        Color c;
        if (isConnected) {
            connImgPath = "img/connect.png";
            connLbtext = "已连接至云端";
            c = Color.web("#000000", 0.85D);
        } else {
            connImgPath = "img/disconnet.png";
            connLbtext = "未连接至云端";
            c = Color.web("#fb3d3d");
        }

        //设置连接状态
        connImg.setImage(new Image(CloudInspect.class.getResourceAsStream(connImgPath)));
        connLb.setText(connLbtext);
        connLb.setTextFill(c);
        InterfaceUtils.setTooltip(connLb, null);

        // Four cases: online mode while unreachable offers offline; offline mode while reachable
        // offers online; the two matching cases leave msg empty and ask nothing.
        String msg = "";
        if (CloudInspect.connectcloud) {
            if (!isConnected) {
                msg = "检测到当前客户端无法访问云端（https://dsp.example/），是否设置为离线模式？离线模式下，打开功能节点将不再主动获取云端数据。";
            }
        } else {
            if (isConnected) {
                msg = "检测到当前客户端正常访问云端（https://dsp.example/），是否设置为在线模式？在线模式下，打开功能节点会主动获取云端数据。";
            }
        }
        if (StringUtils.isNotEmpty(msg)) {
            boolean flag = AlertUtils.displayConfirmation(msg);
            if (flag) {
                // A refusal keeps the stored mode, even though the icon already shows the real
                // state.
                CloudInspect.connectcloud = isConnected;

                //配置文件写入
                PropertiesOptUtils.writeProperties("config/config.properties", "connectcloud", String.valueOf(CloudInspect.connectcloud));
            }
        }

        if (CloudInspect.connectcloud) {
            //每日客户端版本升级检测
            //触发1： 凌晨(早上5点前)时，直接检测版本
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // At 03:40 the hour is 3 < 5, so a check runs now and the timer fires again at 05:00.
            // At 09:00 there is no direct check, but the timer's 05:00 start has passed, so it
            // runs once straight away.
            if (hour < fixHour) {
                this.checkClientUpdate(false);
            }

            //在线时，获取未读消息;
            this.getMsgDatas();
            //获取未读消息
            this.getMsgDatasDaemon();

            //可能会跨天
            //触发2：每日凌晨起，每日定时自动检测版本升级
            this.getCheckUpdateDaemon();

        } else {
            String tip = "离线模式不支持在线升级，请到DSP或iSM Cloud首页右侧下载云巡检升级包，根据升级说明升级。\n" +
                    "a）机构顾问请登录DSP（https://dsp.example）首页右侧《云巡检下载》\n" +
                    "b）伙伴及客户请登录iSM Cloud（https://ismcloud.example）首页右侧《云巡检下载》";
            //鼠标放置
            InterfaceUtils.setTooltip(connLb, tip);
            //弹出提示框
            AlertUtils.displayWarning(tip);
        }
    }

    /**
     * Shows the upgrade link with the new version and moves focus to the connection label.
     */
    public void setUpgradeInfo(String newVersion) {
        upgradeHl.setText("升级：" + newVersion);
        InterfaceUtils.showOrHide(new Node[]{upgradeHl}, true);
        InterfaceUtils.setFocused(connLb);
    }

    /**
     * Runs DSPService.isConnected on a worker thread so initialize is not held up by the network.
     */
    private void checkConnect() {
        new Thread(() -> {
            //检测连接云端
            DSPService dspService = new DSPService();
            dspService.isConnected();
        }).start();
    }


    //通知预加载检查未通过异常处理
    private void preCheckError(ReturnMsgVO rvo) {
        Map<String, List<String>> errMap = (Map<String, List<String>>) rvo.getObject();
        if (MapUtils.isEmpty(errMap)) {
            InterfaceUtils.closeWaitingErr(rvo.getMessage());
            return;
        }
        //关闭等待框
        InterfaceUtils.closeWaiting();

        //服务连接错误处理
        List<String> errList = errMap.get("connError");
        if (CollectionUtils.isNotEmpty(errList)) {
            String msg = "以下服务器云巡检服务端未连通：\n" + String.join(",", errList);
            AlertUtils.displayErrorBack(msg);
        }

        //检查版本信息失败处理
        errList = errMap.get("verError");
        if (CollectionUtils.isNotEmpty(errList)) {
            String msg = "以下服务器云巡检服务端检查版本信息失败：\n" + String.join("；", errList);
            AlertUtils.displayErrorBack(msg);
        }

        //服务端版本错误
        errList = errMap.get("versionError");
        if (CollectionUtils.isNotEmpty(errList)) {
            String msg = "以下服务器云巡检服务端版本与客户端不一致，请根据需要升级客户端和服务端：\n" + String.join("\n", errList);
            AlertUtils.displayErrorBack(msg);
        }

        //产品版本错误
        errList = errMap.get("ncVersionError");
        if (CollectionUtils.isNotEmpty(errList)) {
            String msg = "以下服务器产品版本不一致：\n" + String.join("\n", errList);
            AlertUtils.displayErrorBack(msg);
        }
    }

    /**
     * Opens the message panel. The worker checks the connection and fetches unread messages. On
     * the FX thread each message becomes a MessageModule row whose controller receives this
     * controller and an unmarked state. The ignore link is enabled only when there are messages,
     * and the panel opens even after a failed fetch. The poller is stopped right away, without
     * waiting for the worker. A current product is required.
     */
    @FXML
    private void onShowNews() {
        InterfaceUtils.setFocused(productLb);

        ProductInfoVO pivo = getCurrProductInfo();
        if (pivo == null) {
            AlertUtils.displayError("请先注册产品！");
            return;
        }
        String serviceNum = pivo.getServicenum();

        DSPService service = new DSPService();

        new Thread(() -> {
            WaitingStage ws = InterfaceUtils.showNewWaiting("云端未读消息获取中……");
            ReturnMsgVO rmv = service.isPatchConnected();
            List<PatchPushClientMessage> msgList = null;

            if (rmv.getStatus() == 1) {
                InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
            } else {
                rmv = service.getUnreadMessages(serviceNum);
                if (rmv.getStatus() == 1) {
                    InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                } else {
                    InterfaceUtils.closeWaiting(ws);
                    msgList = (List<PatchPushClientMessage>) rmv.getObject();
                }
            }

            // Copied into an effectively final local so the runLater lambda can capture it.
            List<PatchPushClientMessage> finalMsgList = msgList;
            Platform.runLater(() -> {
                //处理数据
                if (CollectionUtils.isNotEmpty(finalMsgList)) {
                    InterfaceUtils.disableItems(new Node[]{ignoreHl}, false);
                    setMsgNum(finalMsgList.size());
                    try {
                        newsShowVb.getChildren().clear();
                        FXMLLoader loader;
                        Parent root;
                        VBox hisvbox;
                        MessageModuleController mm;
                        List<Node> children = new ArrayList<>();
                        for (PatchPushClientMessage msg : finalMsgList) {
                            // A new FXMLLoader per message, because each row needs its own
                            // controller instance.
                            loader = new FXMLLoader();
                            loader.setLocation(CloudInspect.class.getResource("fxml/MessageModule.fxml"));
                            root = loader.load();

                            //UI处理
                            mm = loader.getController();
                            mm.setHm(this);
                            mm.setMarked(false);
                            // Only the mVb subtree of each loaded row is kept, and the labels
                            // idLb, tLb and aLb must exist inside it.
                            hisvbox = (VBox) root.lookup("#mVb");
                            ((Label) hisvbox.lookup("#idLb")).setText(msg.getId());
                            Label title = (Label) hisvbox.lookup("#tLb");
                            title.setText(msg.getTitle());
                            InterfaceUtils.setTooltip(title);
                            ((Label) hisvbox.lookup("#aLb")).setText(msg.getMessage());
                            children.add(hisvbox);
                        }
                        newsShowVb.getChildren().addAll(children);
                    } catch (Exception e) {
                        String msg = "消息页面数据初始化异常：" + e.getMessage();
                        logger.error(msg, e);
                        AlertUtils.displayError(msg);
                    }
                } else {
                    InterfaceUtils.disableItems(new Node[]{ignoreHl}, true);
                }
                //显示未读消息框
                InterfaceUtils.showOrHide(new Node[]{newsVb}, true);
                //隐藏未读消息按钮
                InterfaceUtils.showOrHide(new Node[]{newsbVb}, false);
                //焦点
                InterfaceUtils.setFocused(productLb);
            });
        }).start();

        //暂停定时器
        this.timer.cancel();
        this.timer = null;
    }

    /**
     * Lights the message icon and shows a two-second toast with the count, using a new
     * ToastBarToasterService initialised on each call. Clicking the toast opens the message list
     * only when deamon is false, so toasts from the hourly poll do not open it.
     */
    private void showHasNews(int msgNum, boolean deamon) {
        //显示消息图片
        showImg(true);

        ToastBarToasterService service = new ToastBarToasterService();
        service.initialize();

        ToastParameter toastParameter = ToastParameter.builder()
                //两秒收起消息
                .timeout(Duration.seconds(2))
                .build();
        service.bomb("Acme云巡检", "您有" + msgNum + "条未读消息，请查看！", ToastTypes.INFO, toastParameter,
                (Event event1, SingleToast toast, Node node) -> {
                    if (!deamon) {
                        //展开详细消息列表
                        onShowNews();
                    }
                    return true;
                });
    }

    /**
     * true shows the icon for unread messages and false the empty one; the image is loaded from
     * resources on every call.
     */
    public void showImg(boolean flag) {
        if (flag) {
            hasnewsImg.setImage(new Image(CloudInspect.class.getResourceAsStream("img/icon_msgn.png")));
        } else {
            hasnewsImg.setImage(new Image(CloudInspect.class.getResourceAsStream("img/icon_msg0.png")));
        }
    }

    /**
     * Called by initialize and by the panel's close action; either path starts a poller when none
     * is running. In offline mode that poller's ticks do nothing.
     */
    @FXML
    private void onHideNews() {
        //隐藏未读消息框
        InterfaceUtils.showOrHide(new Node[]{newsVb}, false);
        //显示未读消息按钮
        InterfaceUtils.showOrHide(new Node[]{newsbVb}, true);

        InterfaceUtils.setFocused(productLb);

        //定时器重启
        if (this.timer == null) {
            this.getMsgDatasDaemon();
        }
    }

    /**
     * After confirmation, marks all messages read, then fetches the unread list again even if
     * marking failed, so the panel shows what the server still holds. On the FX thread the list
     * and icon are cleared first and rebuilt only if messages remain. The current product is read
     * before the thread starts and must not be null.
     */
    @FXML
    private void onIgnoreNews() {
        InterfaceUtils.setFocused(productLb);
        //避免误点操作
        boolean flag = AlertUtils.displayConfirmation("忽略全部通知信息？");
        if (!flag) {
            return;
        }

        DSPService service = new DSPService();
        ProductInfoVO pivo = getCurrProductInfo();
        String serviceNum = pivo.getServicenum();

        new Thread(() -> {

            WaitingStage ws = InterfaceUtils.showNewWaiting("云端消息全部标记已读中……");
            //检测连接云端
            ReturnMsgVO rmv = service.isPatchConnected();
            // An unreachable service stops here, before anything is marked or fetched.
            if (rmv.getStatus() == 1) {
                InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                return;
            }
            rmv = service.markAllMessagesRead(serviceNum);
            if (rmv.getStatus() == 1) {
                InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
            } else {
                InterfaceUtils.closeWaiting(ws);
            }

            ws = InterfaceUtils.showNewWaiting("云端未读消息获取中……");
            rmv = service.getUnreadMessages(serviceNum);
            List<PatchPushClientMessage> msgList = null;
            if (rmv.getStatus() == 1) {
                InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
            } else {
                InterfaceUtils.closeWaiting(ws);
                msgList = (List<PatchPushClientMessage>) rmv.getObject();
            }

            List<PatchPushClientMessage> finalMsgList = msgList;
            Platform.runLater(() -> {
                //清除顶部灯
                showImg(false);
                //忽略全部，清除消息列表
                newsShowVb.getChildren().clear();

                if (CollectionUtils.isNotEmpty(finalMsgList)) {
                    setMsgNum(finalMsgList.size());
                    //显示消息图片
                    showImg(true);
                    try {
                        FXMLLoader loader;
                        Parent root;
                        VBox hisvbox;
                        MessageModuleController mm;
                        List<Node> children = new ArrayList<>();
                        for (PatchPushClientMessage msg : finalMsgList) {
                            loader = new FXMLLoader();
                            loader.setLocation(CloudInspect.class.getResource("fxml/MessageModule.fxml"));
                            root = loader.load();
                            //UI处理
                            mm = loader.getController();
                            mm.setHm(this);
                            mm.setMarked(false);

                            hisvbox = (VBox) root.lookup("#mVb");
                            ((Label) hisvbox.lookup("#idLb")).setText(msg.getId());
                            Label title = (Label) hisvbox.lookup("#tLb");
                            title.setText(msg.getTitle());
                            InterfaceUtils.setTooltip(title);
                            ((Label) hisvbox.lookup("#aLb")).setText(msg.getMessage());
                            children.add(hisvbox);
                        }
                        newsShowVb.getChildren().addAll(children);
                    } catch (Exception e) {
                        String msg = "消息页面数据初始化异常：" + e.getMessage();
                        logger.error(msg, e);
                        AlertUtils.displayError(msg);
                    }
                }
                //焦点
                InterfaceUtils.setFocused(productLb);
            });

        }).start();
    }

    /**
     * Hover state of the back button: a highlighted 20-pixel arrow, which changToOff replaces with
     * the normal 18-pixel one.
     */
    @FXML
    private void changToOn() {
        ImageView imageView = new ImageView(new Image(CloudInspect.class.getResourceAsStream("img/icon_r_arrow_on.png")));
        imageView.setFitHeight(20);
        imageView.setFitWidth(20);
        backBtn.setGraphic(imageView);
    }

    @FXML
    private void changToOff() {
        ImageView imageView = new ImageView(new Image(CloudInspect.class.getResourceAsStream("img/icon_r_arrow.png")));
        imageView.setFitHeight(18);
        imageView.setFitWidth(18);
        backBtn.setGraphic(imageView);
    }
}
