/*
 * Shows the patches that one inspected patch depends on, and lets the user download or install
 * each of them. After the FXML load, `dealdata` receives the inspected patch and the parent table,
 * looks up the main application server, and calls `getDependPatchInfo`. That method builds one row
 * per dependency code on a background thread, taking names from the cloud patch service and
 * statuses from the server's agent. The operation column turns each row into a download button
 * and, for downloaded uninstalled or rolled-back patches, an install button. The install button
 * unpacks and checks the patch, fills the static fields of `PatchInstallController`, and opens the
 * environment-confirmation window.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXButton;
import com.galnovex.sop.patch.client.dto.PatchDisplayForClient;
import com.galnovex.sop.patch.client.dto.PatchPageForClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.PatchStatus;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.utils.CacheUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultPatchVO;
import nc.cloudinspect.service.vo.PatchStyle;
import nc.cloudinspect.service.vo.PatchVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.EnvConfigConfirm;
import nc.cloudinspect.ui.enter.setting.PatchDetail;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.patch.action.PatchDownload;
import nc.cloudinspect.ui.patch.utils.FileCompressUtils;
import nc.cloudinspect.ui.patch.utils.PatchFileUtils;
import nc.cloudinspect.ui.patch.utils.PatchVOFromXml;
import nc.cloudinspect.ui.patch.validjudge.PatchValidJudge;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.utils.MessageUtils;
import nc.cloudinspect.ui.utils.ServerCheckUtils;
import nc.cloudinspect.ui.vo.DPatchVO;
import nc.cloudinspect.ui.vo.NoXMLVO;
import nc.cloudinspect.ui.vo.Patch;
import nc.cloudinspect.ui.vo.PatchInfoVO;
import nc.cloudinspect.ui.vo.PatchInstallVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ehcache.Cache;

/**
 * Window controller for the dependent-patch table; `dealdata` must run before any row's install
 * button is used, because the install action reads `patchinfo`.
 */
public class DependPatchInfoController {
  /**
   * Per-class logger; the install thread writes every failure here before showing it to the user.
   */
  private Logger logger = LogManager.getLogger(this.getClass());

  /**
   * Root node of the window, used to reach the owning `Stage` for closing, for download dialogs
   * and for waiting dialogs.
   */
  @FXML
  private VBox root;

  @FXML
  private GridPane title;

  @FXML
  private Label desclb;

  /**
   * Dependency rows; handed to `PatchDownload` together with `parenttv` when a patch is
   * downloaded.
   */
  @FXML
  private TableView<DPatchVO> dpatchtv;

  /**
   * Has no cell value factory; its cells build buttons from the row's `DPatchVO` instead of from a
   * cell value.
   */
  @FXML
  private TableColumn<DPatchVO, String> operatetc;

  @FXML
  private TableColumn<DPatchVO, String> codetc;

  @FXML
  private TableColumn<DPatchVO, String> nametc;

  /**
   * Shows the status text chosen in `getDependPatchInfo`; the operation column reads the same text
   * to decide whether to offer installation.
   */
  @FXML
  private TableColumn<DPatchVO, String> statustc;

  // 主服务器信息
  private ServerVO mainServer;

  // 主补丁信息
  private InspectResultPatchVO patchinfo;

  // 父面板信息
  private TableView<InspectResultPatchVO> parenttv;

  /**
   * 用于关闭当前窗口
   */
  @FXML
  public void onClose() {
    // The window is always a `Stage` here, so the cast holds; `root` must already be in a scene.
    Stage stage = (Stage) this.root.getScene().getWindow();
    stage.close();
  }

  @FXML
  public void initialize() {

    // Inside the anonymous `TableCell` below, `this` means the cell, so the controller is kept
    // here to hand to `PatchInstallController.dpCtr`.
    DependPatchInfoController dpctr = this;

    // Each non-empty row with a code gets a download button, plus an install button when the patch
    // is already downloaded and not installed.
    operatetc.setCellFactory(col -> new TableCell<DPatchVO, String>() {
      @Override
      public void updateItem(String item, final boolean empty) {
        super.updateItem(item, empty);
        // Text and graphic are cleared first so that a reused cell that now shows an empty row
        // does not keep the buttons of an earlier row.
        this.setText(null);
        this.setGraphic(null);
        if (!empty) {
          DPatchVO vo = this.getTableView().getItems().get(this.getIndex());
          String patchCode = vo.getCode();
          // The placeholder row added when there are no dependency codes has an empty code, so it
          // gets no buttons.
          if (StringUtils.isNotEmpty(patchCode)) {
            // The current product's service number is both the `identifyNO` filter for the cloud
            // search and the `serviceNum` handed to the install controller.
            ProductInfoVO pdvo = CloudInspect.cloudInspectController.getCurrProductInfo();
            String serviceNum = pdvo.getServicenum();
            List<Node> nodeList = new ArrayList<>();
            // Checked each time the cell renders, so the button label and the install button
            // reflect the disk state at the last refresh, not at the moment of the click.
            boolean downloadFlag = FileUtils.findDownloadPatch(patchCode, false);
            String dlName = "下载";
            if (downloadFlag) {
              dlName = "重新下载";
            }
            JFXButton downloadPatch = new JFXButton(dlName);
            downloadPatch.setId("optBtn");
            // Download action: confirms the cloud patch service is reachable, searches it by code
            // and hands the first hit to `PatchDownload`.
            downloadPatch.setOnAction(event -> {
              DSPService dsp = new DSPService();
              ReturnMsgVO rmv = dsp.isPatchConnected();
              // Status 0 means success for every `ReturnMsgVO` checked in this class; any other
              // value shows the message from the service.
              if (rmv.getStatus() == 0) {
                // 根据补丁编码获取补丁信息
                PatchVO pvo = null;
                Map<String, Object> params = new HashMap<>();
                params.put("keywords", patchCode);
                params.put("identifyNO", serviceNum);
                // With page 1 and size 1 only the first result of the keyword search is used; if
                // the code matches several patches, the first one returned is taken.
                params.put("pageIndex", "1");
                params.put("pageSize", "1");
                rmv = dsp.getCommonPatches(params);
                if (rmv.getStatus() != 0) {
                  AlertUtils.displayError(rmv.getMessage());
                  return;
                }
                // 获取到补丁信息
                PatchPageForClient<PatchDisplayForClient> cpPageVO = (PatchPageForClient<PatchDisplayForClient>) rmv.getObject();
                List<PatchDisplayForClient> pdList = cpPageVO.getContent();
                if (pdList != null && pdList.size() > 0) {
                  PatchDisplayForClient pd = pdList.get(0);
                  pvo = new PatchVO(pd);
                }
                if (pvo == null) {
                  AlertUtils.displayError("云端未获取到补丁信息！");
                } else {
                  PatchDownload download = new PatchDownload();
                  // `downloadFlag` tells `PatchDownload` whether this is a re-download; both
                  // tables and the current window go with it.
                  download.downloadPatch(pvo, downloadFlag, new TableView[] { dpatchtv, parenttv }, (Stage) root.getScene().getWindow());
                }
              } else {
                AlertUtils.displayError(rmv.getMessage());
              }
            });
            nodeList.add(downloadPatch);
            // 安装按钮
            String status = vo.getStatus();
            // 只有已下载且待安装的补丁才显示安装按钮
            if (downloadFlag && (StringUtils.equals(PatchStatus.UNINSTALL.getName(), status) || StringUtils.equals(PatchStatus.ROLLBACK.getName(), status))) {
              JFXButton installPatch = new JFXButton("安装");
              installPatch.setId("optBtn");
              // Install runs in two stages: the main-server lookup on the FX thread, then
              // unpacking, validation and checks on a worker thread that ends in the confirmation
              // window.
              installPatch.setOnAction(event -> {
                /**
                 * 开始安装
                 */
                // 1.查询主服务器信息
                Long serverid = patchinfo.getServerid();
                ServerService serverService = new ServerService();
                // Selects application servers flagged as main whose id is either `serverid` itself
                // or the main-server id stored on `serverid`'s row. For example, child 12 with
                // main id 5 yields server 5, and a main server 12 yields itself. This is the same
                // condition that `dealdata` uses.
                String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and " + ServerVO.ISMAINSERVER + "='Y' and (" + ServerVO.SERVERID
                    + "=" + serverid + " or " + ServerVO.SERVERID + "=(select " + ServerVO.MAINSERVERID + " from " + ServerVO.TABLENAME + " where "
                    + ServerVO.SERVERID + "=" + serverid + "))";
                ReturnMsgVO rmv = serverService.getServerListByCondition(where);
                if (rmv.getStatus() == 0) {
                  List<ServerVO> serverList = (List<ServerVO>) rmv.getObject();
                  if (serverList != null && serverList.size() > 0) {
                    // This local variable hides the `mainServer` field, so the install uses a
                    // fresh lookup rather than the one made in `dealdata`.
                    ServerVO mainServer = serverList.get(0);
                    // 2.获取补丁全路径，用于补丁解析
                    String fileDir = FileUtils.getDownloadPath() + File.separator + patchCode + ".zip";
                    File file = new File(fileDir);
                    // 3.开始补丁安装准备工作
                    PatchInstallController.pmCtr = null;
                    PatchInstallController.dpCtr = dpctr;
                    PatchInstallController.serviceNum = serviceNum;
                    PatchInstallController.installStrategy = 1;
                    // The stage is read here on the FX thread and captured, so the worker only
                    // uses it as an owner for its waiting dialogs.
                    Stage stage = (Stage) root.getScene().getWindow();
                    new Thread(() -> {
                      if (file != null) {
                        boolean encoded = false;
                        // Empties the map held by the shared `PatchVOFromXml` instance before this
                        // patch is parsed.
                        PatchVOFromXml.getInstance().getCnivoMap().clear();
                        FileUtils.delete();
                        String zipPath = file.getAbsolutePath();
                        String spec = File.separator;
                        if (StringUtils.isEmpty(zipPath)) {
                          return;
                        } else {
                          PatchInstallController.patchInstallVO = new PatchInstallVO();
                          // 设置全局变量unZipDir及hashval
                          WaitingStage ws = InterfaceUtils.showNewWaiting(stage, "补丁文件解析检测中……");
                          // The file name after the last separator is appended to the download
                          // directory; the result is later recorded as the patch's path.
                          String downloadPath = FileUtils.getDownloadPath() + zipPath.substring(zipPath.lastIndexOf(spec) + 1, zipPath.length());
                          // 计算目录名称
                          String zipname = file.getName();
                          String hashval = FileUtils.getHashval(zipPath);
                          // `getName` contains no `/`, so `lastIndexOf("/")` is -1 and the
                          // substring starts at 0; for example, "P001.zip" becomes "P001".
                          PatchInstallController.unZipDir = zipname.substring(zipname.lastIndexOf("/") + 1, zipname.lastIndexOf("."));
                          PatchInstallController.hashval = hashval;
                          try {
                            // The format is checked on the downloaded file before anything is
                            // copied; a failure closes the waiting dialog with the reason and ends
                            // the thread.
                            PatchFileUtils.checkPatchFormat(zipPath);
                            logger.debug("补丁格式校验通过");
                          } catch (Exception e) {
                            logger.error("补丁包格式校验失败:" + e.getMessage(), e);
                            InterfaceUtils.closeWaitingErr(ws, "补丁包格式校验失败：" + e.getMessage());
                            return;
                          }
                          // 该补丁在解压目录下的路径
                          String unzipPatchPath = FileUtils.getUnzipPath() + zipPath.substring(zipPath.lastIndexOf(spec) + 1, zipPath.length());
                          // Common install is the default style; it is replaced by the
                          // product-group style when a `PatchDesc.xml` is found.
                          PatchInstallController.patchInstallVO.setPatchstyle(PatchStyle.COMMONISNTALL);
                          PatchInstallController.patchInstallVO.setZipPath(unzipPatchPath);
                          // 将下载的补丁拷贝到解压目录下
                          FileCompressUtils util = new FileCompressUtils();
                          try {
                            util.copyFile(zipPath, unzipPatchPath);
                          } catch (Exception e) {
                            logger.error("拷贝补丁时出错:" + e.getMessage(), e);
                            InterfaceUtils.closeWaitingErr(ws, "拷贝补丁时出错:" + e.getMessage());
                            return;
                          }
                          if (!unzipPatchPath.equals("")) {
                            // 使用变量name统一记录补丁名称
                            String name = unzipPatchPath.substring(unzipPatchPath.lastIndexOf(spec) + 1, unzipPatchPath.length());
                            if (name.endsWith(".patch") || name.endsWith(".zip")) {
                              name = name.substring(0, name.lastIndexOf("."));
                            }
                            // A name with surrounding spaces differs from its trimmed form; for
                            // example, " P001" versus "P001" stops the install with a message.
                            if (!StringUtils.equals(name, StringUtils.trim(name))) {
                              String msg = "补丁解压异常：【" + name + "】补丁包文件名前后不能有空格，请调整后重新安装！";
                              logger.error(msg);
                              InterfaceUtils.closeWaitingErr(ws, msg);
                              return;
                            }
                            try {
                              // 解密并解压补丁
                              PatchVOFromXml.getInstance().decrypAndUnzip(unzipPatchPath, name);
                            } catch (Exception e) {
                              String msg = "补丁解压异常：" + e.getMessage();
                              logger.error(msg, e);
                              InterfaceUtils.closeWaitingErr(ws, msg);
                              return;
                            }
                            // 记录所有不在更新脚本中但是需更新到系统中的文件信息
                            ArrayList<NoXMLVO> listNXVO = PatchVOFromXml.getInstance().getCNIVO().getListNoXML();
                            boolean valid = false;
                            String sourceCheckResult = "";
                            try {
                              // 校验补丁有效性
                              valid = PatchValidJudge.getInstance().validJudge(name, listNXVO);
                            } catch (Exception e) {
                              sourceCheckResult = e.getMessage();
                            }
                            if (valid) {
                              // The presence of `PatchDesc.xml` in the extracted folder selects
                              // product-group handling; its absence selects third-party handling.
                              String patchDescFile = FileUtils.getUnzipPath() + name + File.separator + "PatchDesc.xml";
                              File patchdesc = new File(patchDescFile);
                              String pk_patch = null;
                              if (patchdesc.exists()) {
                                // 存在PatchDesc.xml时按产品组补丁处理
                                PatchInstallController.patchInstallVO.setPatchstyle(PatchStyle.UMP);
                                PatchInstallController.searchFlag = false;
                                PatchInstallController.isThreePatch = false;
                                Patch patch = null;
                                try {
                                  // The first parse reads from the folder named after the
                                  // downloaded file; its main use is to learn the patch's own
                                  // name.
                                  patch = PatchVOFromXml.getInstance().fetchCloudPatchInfoFromXML(unzipPatchPath, name, encoded);
                                } catch (Exception e) {
                                  logger.error("补丁信息解析错误：" + e.getMessage(), e);
                                  InterfaceUtils.closeWaitingErr(ws, "补丁信息解析错误：" + e.getMessage());
                                  return;
                                }
                                // 删除已解压的文件夹
                                File dir = new File(FileUtils.getUnzipPath() + name);
                                try {
                                  FileUtils.deleteAllFile(dir);
                                } catch (Exception e) {
                                  logger.error(e.getMessage(), e);
                                }
                                // The extension is stripped the same way as for the file name; for
                                // example, "X.patch" becomes "X".
                                String patchName = (String) patch.getAttribute("patchname");
                                // 去掉补丁名称的扩展名
                                if (patchName.endsWith(".patch") || patchName.endsWith(".zip")) {
                                  patchName = patchName.substring(0, patchName.lastIndexOf("."));
                                }
                                try {
                                  // 按补丁名称重新解压
                                  PatchVOFromXml.getInstance().decrypAndUnzip(unzipPatchPath, patchName);
                                } catch (Exception e) {
                                  String msg = "补丁解压异常：" + e.getMessage();
                                  logger.error(msg, e);
                                  InterfaceUtils.closeWaitingErr(ws, msg);
                                  return;
                                }
                                try {
                                  // Parsed again from the re-extracted folder so the `Patch` data
                                  // matches the folder now named after the patch.
                                  patch = PatchVOFromXml.getInstance().fetchCloudPatchInfoFromXML(unzipPatchPath, patchName, encoded);
                                } catch (Exception e) {
                                  logger.error("补丁信息解析错误：" + e.getMessage(), e);
                                  InterfaceUtils.closeWaitingErr(ws, "补丁信息解析错误：" + e.getMessage());
                                  return;
                                }
                                // 记录产品组补丁路径信息
                                patch.setAttribue("patchpath", StringUtils.pathFormat(downloadPath));
                                PatchInstallController.patch = patch;
                                // `unZipDir` now names the re-extracted folder, which is where the
                                // extension info below is read.
                                PatchInstallController.unZipDir = patchName;
                                // `pk_patch` is the key later used to ask the agent whether this
                                // patch is already installed.
                                pk_patch = (String) patch.getAttribute("patchpk");
                              } else {
                                // 三方补丁逻辑
                                PatchInfoVO pivo = new PatchInfoVO();
                                try {
                                  // Third-party info is read from the original downloaded zip, not
                                  // from the copy.
                                  pivo = PatchVOFromXml.getInstance().fetchPatchInfoFromXML(zipPath);
                                } catch (Exception e) {
                                  logger.error("获取补丁信息错误：" + e.getMessage(), e);
                                  InterfaceUtils.closeWaitingErr(ws, "获取补丁信息错误：" + e.getMessage());
                                  return;
                                }
                                PatchInstallController.isThreePatch = true;
                                pivo.setPatchPath(downloadPath);
                                PatchInstallController.piVO = pivo;
                                pk_patch = pivo.getPatchid();
                              }
                              // 对扩展信息进行设置
                              try {
                                // Runs for both kinds of patch and reads from `unZipDir`: the
                                // file-based name for third-party patches, the patch's own name
                                // for product-group ones.
                                PatchVOFromXml.getInstance().fetchExtendInfosFromXML(PatchInstallController.patchInstallVO, PatchInstallController.unZipDir);
                              } catch (Exception e) {
                                logger.error("获取补丁扩展信息错误：" + e.getMessage(), e);
                                InterfaceUtils.closeWaitingErr(ws, "获取补丁信息错误：" + e.getMessage());
                                return;
                              }
                              // The parse-stage waiting dialog is closed before any confirmation
                              // appears, and a new one opens for the install check.
                              InterfaceUtils.closeWaiting(ws);
                              PatchInstallController.pVO = null;
                              // 获取用户确认的补丁安装服务器信息
                              String serverClassify = mainServer.getServerclassify();
                              // Only the production classification triggers the extra
                              // confirmation; declining ends the install with nothing else
                              // changed.
                              boolean isProdEnv = StringUtils.equals(ServerClassify.PRODUCTSERVER.getDesc(), serverClassify);
                              // 正式服务器安装时给出提示
                              if (isProdEnv) {
                                boolean flag = AlertUtils.displayConfirmationBack("所选应用服务器为【正式服务器】，请确认应用服务器信息是否正确。确认要继续安装吗？");
                                if (!flag) {
                                  return;
                                }
                              }
                              PatchInstallController.patchInstallVO.setProdEnv(isProdEnv);
                              PatchInstallController.serverVO = mainServer;
                              String ip = mainServer.getServerip(), port = mainServer.getAgentport(), nchome = mainServer.getNchome();
                              // 安装前检测该补丁是否已经安装
                              ws = InterfaceUtils.showNewWaiting(stage, "补丁是否已安装检测中……");
                              // 进行安装前环境的检测
                              String agentPubKey = ServerCheckUtils.checkEnv(ws, mainServer);
                              if (StringUtils.isEmpty(agentPubKey)) {
                                return;
                              }
                              AgentService service = new AgentService(ip, port);
                              ReturnMsgVO rmva = service.getPatchRecordByPK(agentPubKey, nchome, serviceNum, pk_patch);
                              String msg = "补丁是否已安装检测异常：" + rmva.getMessage();
                              // Status 1 from the agent is treated as a failed check; other
                              // statuses go on to read the record.
                              if (rmva.getStatus() == 1) {
                                InterfaceUtils.closeWaitingErr(ws, msg);
                                return;
                              }
                              InterfaceUtils.closeWaiting(ws);
                              PatchRecordVO prvo = (PatchRecordVO) rmva.getObject();
                              // Patch status 1 is the value that `getDependPatchInfo` shows as
                              // installed, so such a patch is reported and not reinstalled.
                              if (prvo != null && prvo.getPatchstatus() == 1) {
                                AlertUtils.displayWarningBack(MessageUtils.getPatchInstalledTip(mainServer.toString() + "-产品目录(" + nchome + ")", prvo.getPatchcode()));
                                return;
                              }
                              // The next window must be created on the FX thread; every
                              // `PatchInstallController` field used by this flow has been set by
                              // this point.
                              Platform.runLater(() -> {
                                Stage ecstage = new Stage();
                                ecstage.initModality(Modality.APPLICATION_MODAL);
                                EnvConfigConfirm.start(ecstage);
                              });
                            } else {
                              // A validity exception whose message is exactly `PATCH_VALID_IGNORE`
                              // closes the waiting dialog without an error; any other failure
                              // shows the generic message plus the exception text.
                              if (StringUtils.equals("PATCH_VALID_IGNORE", sourceCheckResult)) {
                                InterfaceUtils.closeWaiting(ws);
                              } else {
                                String msg = "补丁格式校验失败，不是有效补丁；请联系提供补丁的研发老师，重新提供符合规范的补丁！";
                                if (!StringUtils.isEmpty(sourceCheckResult)) {
                                  msg += sourceCheckResult;
                                }
                                InterfaceUtils.closeWaitingErr(ws, msg);
                              }
                            }
                          } else {
                            InterfaceUtils.closeWaiting(ws);
                          }
                        }
                      }
                    }).start();
                  } else {
                    // The lookup succeeded but found no main application server for this server
                    // id.
                    AlertUtils.displayError("未获取到应用服务器主节点信息！");
                  }
                } else {
                  AlertUtils.displayError(rmv.getMessage());
                }
              });
              Separator separatorIns = new Separator();
              separatorIns.setOrientation(Orientation.VERTICAL);
              separatorIns.setMaxHeight(5);
              nodeList.add(separatorIns);
              nodeList.add(installPatch);
            }
            // The box holds either the download button alone, or download, separator and install,
            // centred in the cell.
            HBox pane = new HBox(nodeList.toArray(new Node[0]));
            pane.setAlignment(Pos.CENTER);
            this.setGraphic(pane);
          }
        }
      }
    });

    // Values come from the `DPatchVO` property named by `DPatchVO.CODE`; each update also sets a
    // tooltip on the cell.
    codetc.setCellValueFactory(new PropertyValueFactory<>(DPatchVO.CODE));
    codetc.setCellFactory(col -> new TableCell<DPatchVO, String>() {
      @Override
      protected void updateItem(final String item, final boolean empty) {
        super.updateItem(item, empty);
        this.setText(item);
        InterfaceUtils.setTooltip(this);
      }
    });

    // Same pattern as the code column, reading the name property.
    nametc.setCellValueFactory(new PropertyValueFactory<>(DPatchVO.NAME));
    nametc.setCellFactory(col -> new TableCell<DPatchVO, String>() {
      @Override
      protected void updateItem(final String item, final boolean empty) {
        super.updateItem(item, empty);
        this.setText(item);
        InterfaceUtils.setTooltip(this);
      }
    });

    // Uses the default cell, so the status text is shown as-is.
    statustc.setCellValueFactory(new PropertyValueFactory<>(DPatchVO.STATUS));

    //设置行双击监听事件
    this.dpatchtv.setRowFactory(tv -> {
      TableRow<DPatchVO> row = new TableRow<>();
      // Rows whose patch was not found in the cloud have no `PatchVO`, so a double click on them
      // does nothing.
      row.setOnMouseClicked(event -> {
        if (event.getClickCount() == 2) {
          //双击跳转到详情界面
          DPatchVO ipvo = row.getItem();
          if (ipvo != null) {
            PatchVO pvo = ipvo.getPvo();
            if (pvo != null) {
              Stage stage = new Stage();
              stage.initModality(Modality.APPLICATION_MODAL);
              // The detail window receives the patch through a static field and is opened with
              // install disabled.
              pvo.setInstallFlag(false);
              PatchDetailController.patchVO = pvo;
              PatchDetail.start(stage, false);
            }
          }
        }
      });
      return row;
    });

  }

  /**
   * Entry point after the window loads: stores the inspected patch and its parent table, resolves
   * the main server, then loads the rows.
   */
  public void dealdata(InspectResultPatchVO patchinfo, TableView<InspectResultPatchVO> parenttv) {
    this.patchinfo = patchinfo;
    this.parenttv = parenttv;
    // 设置描述
    Platform.runLater(() -> this.desclb.setText(patchinfo.getDpatchname()));
    // 查询主服务器信息
    Long serverid = patchinfo.getServerid();
    // 获取服务器信息
    ServerService serverService = new ServerService();
    // Same main-server condition as the install action; it runs on the calling thread, before the
    // rows are loaded.
    String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and " + ServerVO.ISMAINSERVER + "='Y' and (" + ServerVO.SERVERID + "=" + serverid + " or "
        + ServerVO.SERVERID + "=(select " + ServerVO.MAINSERVERID + " from " + ServerVO.TABLENAME + " where " + ServerVO.SERVERID + "=" + serverid + "))";
    ReturnMsgVO rmv = serverService.getServerListByCondition(where);
    // If the lookup fails or finds nothing, `mainServer` keeps its earlier value, null on first
    // use, and every row's status becomes "--".
    if (rmv.getStatus() == 0) {
      List<ServerVO> resultList = (List<ServerVO>) rmv.getObject();
      if (resultList != null && resultList.size() > 0) {
        this.mainServer = resultList.get(0);
      }
    }
    // 获取依赖补丁状态
    this.getDependPatchInfo();

  }

  /**
   * Rebuilds the whole table from the comma-separated dependency codes of `patchinfo`, on a
   * background thread.
   */
  public void getDependPatchInfo() {
    // Splitting happens on the calling thread; the null and length checks below cover a missing or
    // empty code string.
    String[] dpatchcodeArr = StringUtils.split(this.patchinfo.getDpatchcode(), ",");
    new Thread(() -> {
      // This waiting dialog has no owner stage, unlike those in the install action.
      WaitingStage ws = InterfaceUtils.showNewWaiting("依赖补丁数据获取中……");
      List<DPatchVO> voList = new ArrayList<DPatchVO>();
      if (dpatchcodeArr != null && dpatchcodeArr.length > 0) {
        // 获取当前产品信息
        String servicenum = CloudInspect.cloudInspectController.getCurrProductInfo().getServicenum();
        ReturnMsgVO rmv = null;
        AgentService mainAgent = null;
        String agentPubKey = null, mnchome = null;
        // An agent key is obtained only when the main server is known and its agent reports
        // connected; without a key every status is "--".
        if (this.mainServer != null) {
          // 获取主服务器agent连接密钥
          String mip = this.mainServer.getServerip();
          String mport = this.mainServer.getAgentport();
          mnchome = this.mainServer.getNchome();
          mainAgent = new AgentService(mip, mport);
          rmv = mainAgent.isConnected(mnchome);
          if (rmv.getStatus() == 0) {
            agentPubKey = (String) rmv.getObject();
          }
        }
        boolean flag = false;
        DSPService dsp = null;
        // The cloud is searched only when the global cloud switch is on and the patch service
        // answers; otherwise every name is "--".
        if (CloudInspect.connectcloud) {
          dsp = new DSPService();
          rmv = dsp.isPatchConnected();
          if (rmv.getStatus() == 0) {
            flag = true;
          }
        }
        // 补丁信息缓存
        String cachename = "Cache-DSP-PatchVO";
        // Each patch found in the cloud is stored in this shared cache under its code.
        Cache<String, PatchVO> cache = (Cache<String, PatchVO>) CacheUtils.getCache(cachename, String.class, PatchVO.class);
        // Codes are handled one after another, with up to one cloud search and one agent lookup
        // each, so three codes can mean six remote calls.
        for (String dpatchcode : dpatchcodeArr) {
          DPatchVO vo = new DPatchVO();
          vo.setCode(dpatchcode);
          if (flag) {
            Map<String, Object> params = new HashMap<>();
            params.put("keywords", dpatchcode);
            params.put("identifyNO", servicenum);
            params.put("pageIndex", "1");
            params.put("pageSize", "1");
            rmv = dsp.getCommonPatches(params);
            if (rmv.getStatus() == 0) {
              PatchPageForClient<PatchDisplayForClient> cpPageVO = (PatchPageForClient<PatchDisplayForClient>) rmv.getObject();
              List<PatchDisplayForClient> pdList = cpPageVO.getContent();
              if (pdList != null && pdList.size() > 0) {
                PatchDisplayForClient pd = pdList.get(0);
                vo.setName(pd.getPatch_name());
                PatchVO pvo = new PatchVO(pd);
                vo.setPvo(pvo);
                // Only hits are cached; a code that is not found leaves the cache unchanged.
                cache.put(dpatchcode, pvo);
              } else {
                vo.setName("--");
              }
            } else {
              vo.setName("--");
            }
          } else {
            vo.setName("--");
          }
          if (StringUtils.isEmpty(agentPubKey)) {
            vo.setStatus("--");
          } else {
            // Installed state is looked up by code here, while the install action looks it up by
            // patch key.
            rmv = mainAgent.getPatchRecordByCode(agentPubKey, mnchome, servicenum, dpatchcode);
            if (rmv.getStatus() == 0) {
              PatchRecordVO prvo = (PatchRecordVO) rmv.getObject();
              if (prvo != null) {
                // Agent codes 0 to 6 map to the status names below; for example, 2 shows as rolled
                // back, and any other value shows as "--".
                int status = prvo.getPatchstatus();
                if (status == 1) {
                  vo.setStatus(PatchStatus.INSTALLED.getName());
                } else if (status == 2) {
                  vo.setStatus(PatchStatus.ROLLBACK.getName());
                } else if (status == 0) {
                  vo.setStatus(PatchStatus.UNINSTALL.getName());
                } else if (status == 3) {
                  vo.setStatus(PatchStatus.IGNORED.getName());
                } else if (status == 4) {
                  vo.setStatus(PatchStatus.MANUALINSTALL.getName());
                } else if (status == 5) {
                  vo.setStatus(PatchStatus.SCHEMERESOLVED.getName());
                } else if (status == 6) {
                  vo.setStatus(PatchStatus.MARKINSTALL.getName());
                } else {
                  vo.setStatus("--");
                }
              } else {
                // 如果没有补丁安装记录就说明当前补丁没有安装
                vo.setStatus(PatchStatus.UNINSTALL.getName());
              }
            } else {
              vo.setStatus("--");
            }
          }
          voList.add(vo);
        }
      } else {
        // With no codes, one empty row is shown; its empty code means no buttons.
        DPatchVO vo = new DPatchVO();
        voList.add(vo);
      }
      // The waiting dialog is closed before the rows are handed to the FX thread.
      InterfaceUtils.closeWaiting(ws);
      Platform.runLater(() -> {
        ObservableList<DPatchVO> objlist = FXCollections.observableArrayList(voList);
        // Sorting uses the natural order of `DPatchVO`, so the table order follows its
        // `compareTo`, not the order of the codes.
        Collections.sort(objlist);
        // Replacing the items re-renders every cell, which also refreshes each row's downloaded
        // check.
        this.dpatchtv.setItems(objlist);
      });
    }).start();
  }
}
