package nc.cloudinspect.ui.controller;

import com.jfoenix.controls.JFXCheckBox;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.stage.DirectoryChooser;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.baseinfo.DMService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.PatchStatus;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.utils.CacheUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.DomainVO;
import nc.cloudinspect.service.vo.ModuleVO;
import nc.cloudinspect.service.vo.PatchStyle;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.setting.PatchInstallController;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.utils.ServerCheckUtils;
import org.ehcache.Cache;

/**
 * Patch management page: filters, uninstall and export of patch records for the selected server.
 */
public class PatchManageController {

    @FXML
    private ComboBox<ServerVO> server2Cb;
    @FXML
    private ComboBox<DomainVO> realm3Cb;
    @FXML
    private ComboBox<ModuleVO> module3Cb;
    @FXML
    private ComboBox<String> instState3Cb;
    @FXML
    private JFXCheckBox spJCB;
    @FXML
    private JFXCheckBox mpJCB;

    /**
     * Passed to the agent service when uninstalling.
     */
    private boolean needSync = false;
    // 为true时，下拉框选择变化会触发补丁查询
    private boolean searchflag;

    private void uninstallPatch(String patchpk) {
        ServerVO currEcVO = server2Cb.getSelectionModel().getSelectedItem();
        // Shares the selected server with PatchInstallController through its static field before
        // uninstalling.
        PatchInstallController.serverVO = currEcVO;
        String serviceNum = currEcVO.getServicenum();
        // Cache name is servicenum-servercode-PR, e.g. servicenum "A1" and servercode "S2" give
        // "A1-S2-PR". Entries are keyed by patch pk.
        String cachename = serviceNum + "-" + currEcVO.getServercode() + "-PR";
        Cache<String, PatchRecordVO> cache = CacheUtils.getCache(cachename, String.class, PatchRecordVO.class);
        PatchRecordVO recordVO = cache.get(patchpk);
        // Checks run in order: history records, then non-installed status, then hand-imported or
        // CQ-imported sources are refused. The first match shows a warning and returns.
        if (recordVO.getIsHistory() == 1) {
            AlertUtils.displayWarning("您选择卸载的补丁是历史数据，不能卸载！");
            return;
        }
        if (recordVO.getPatchstatus() != 1) {
            AlertUtils.displayWarning("当前选择的补丁不是已安装状态，不能卸载！");
            return;
        }
        if (recordVO.getPatchstatus() == 2) {
            AlertUtils.displayWarning("当前选择的补丁是已卸载状态，不能卸载！");
            return;
        }
        if (StringUtils.equals(PatchStyle.HANDWORK, recordVO.getPatchSource())) {
            AlertUtils.displayWarning("当前选择的补丁来源是手工导入，不能卸载！");
            return;
        }
        if (StringUtils.equals(PatchStyle.CQ_IMPORT, recordVO.getPatchSource())) {
            AlertUtils.displayWarning("当前选择的补丁来源是CQ导入，不能卸载！");
            return;
        }

        String patchVersion = recordVO.getPatchVersion();
        ProductInfoVO pivo = CloudInspect.cloudInspectController.getCurrProductInfo();
        // Spaces are removed before comparing, so "YonBIP 高级版 2305(2207SP)" also matches the
        // literal below.
        String prodVersion = StringUtils.replace(pivo.getProductname(), " ", "");
        // For this one version pair, the user must confirm before uninstalling. Cancelling stops
        // here.
        if (StringUtils.equals("YonBIP高级版2305(2207SP)", prodVersion) && StringUtils.equals("YonBIP高级版2207", patchVersion)) {
            boolean flag = AlertUtils.displayConfirmation("当前服务识别码版本为【YonBIP高级版2305(2207SP)】，要卸载的补丁版本为【YonBIP高级版2207】，" +
                    "需要找研发老师确认下该补丁中的文件是否有被2305补丁盘覆盖。\n如果有，不建议进行补丁卸载操作，卸载后可能会影响产品使用。" +
                    "\n如果没有，点击'确定'执行补丁卸载。");
            if (!flag) {
                return;
            }
        }
        String ip = currEcVO.getServerip();
        String port = currEcVO.getAgentport();
        String nchome = currEcVO.getNchome();
        // Agent calls run off the FX thread. From here, dialogs use the *Back variants, and table
        // refreshes go through Platform.runLater.
        new Thread(() -> {
            // No waiting stage is open yet, so null is passed.
            String agentPubKey = ServerCheckUtils.checkEnv(null, currEcVO);
            if (StringUtils.isEmpty(agentPubKey)) {
                return;
            }
            AgentService service = new AgentService(ip, port);
            // 先请求服务端查询当前补丁的真实状态
            ReturnMsgVO rmv = service.getPatchRecordByPK(agentPubKey, nchome, serviceNum, patchpk);
            if (rmv.getStatus() == 1) {
                AlertUtils.displayErrorBack(rmv.getMessage());
                return;
            }
            PatchRecordVO prvo = (PatchRecordVO) rmv.getObject();
            if (null == prvo) {
                AlertUtils.displayErrorBack("服务端未获取到补丁信息，无法卸载！");
                return;
            }
            if (prvo.getPatchstatus() != 1) {
                // Drop the stale entry before refreshing, so the list is rebuilt without it.
                cache.remove(patchpk);
                Platform.runLater(() -> {
                    AlertUtils.displayError("服务端补丁记录状态不是已安装，补丁可能已经被其它客户端卸载！");
                    // Reload the data first, then rerun the record search so the view shows the
                    // reloaded data.
                    getDatas();
                    onSearchRecordBtn();
                });
                return;
            }

            String serverip = currEcVO.getServerip();
            String isIPMap = currEcVO.getIsipmap();
            String lanip = currEcVO.getLanip();
            // The cluster answer decides which application servers are queried and uninstalled
            // together.
            rmv = service.checkIsCLuster(agentPubKey, nchome, serverip, isIPMap, lanip);
            // Status 0 means success and 1 means failure, as everywhere in this class.
            if (rmv.getStatus() == 0) {
                boolean isCluster = (Boolean) rmv.getObject();
                // 是否集群，查询所有于此IP匹配的应用服务器，以便查询补丁关联、和执行卸载
                Long serverid = currEcVO.getServerid();
                ServerService serverService = new ServerService();
                // Cluster: the main server row with this id plus every non-main row whose
                // MAINSERVERID is this id. Single: only the main server row itself.
                String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "'";
                if (isCluster) {
                    where += " and ( (" + ServerVO.SERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='Y') or ("
                            + ServerVO.MAINSERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='N'))";
                } else {
                    where += " and " + ServerVO.SERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='Y'";
                }
                rmv = serverService.getServerListByCondition(where);
                if (rmv.getStatus() == 0) {
                    List<ServerVO> serverList = (List<ServerVO>) rmv.getObject();
                    if (serverList != null && serverList.size() > 0) {
                        // 查询关联补丁
                        WaitingStage ws = InterfaceUtils.showNewWaiting("获取关联补丁中……");
                        rmv = service.getReferencePatchs(currEcVO, serverList, agentPubKey, nchome, recordVO, isCluster, cache);
                        InterfaceUtils.closeWaiting(ws);
                        if (rmv.getStatus() == 1) {
                            AlertUtils.displayErrorBack(rmv.getMessage());
                        } else {
                            // Positional result: [0] patches to uninstall, [1] whether to show the
                            // service-built message, [2] that message, [3] other related patches.
                            Object[] objs = (Object[]) rmv.getObject();
                            List<PatchRecordVO> patchs = (List<PatchRecordVO>) objs[0];
                            boolean showoveride = (boolean) objs[1];
                            StringBuffer message = (StringBuffer) objs[2];
                            List<PatchRecordVO> otherPatchs = (List<PatchRecordVO>) objs[3];
                            String tipmsg = "您当前选择了卸载补丁【" + recordVO.getPatchname() + "】\n是否继续执行？";
                            // When set, the service's message replaces the default prompt and
                            // names the related patches.
                            if (showoveride) {
                                tipmsg = message.toString() + "是否继续执行？";
                            }
                            boolean flag = AlertUtils.displayConfirmationBack(tipmsg);
                            if (flag) {
                                ws = InterfaceUtils.showNewWaiting("补丁卸载中……");
                                // needSync is passed through unchanged to the agent service.
                                rmv = service.uninstallPatchs(currEcVO, serverList, agentPubKey, nchome, isCluster, patchs, otherPatchs, cache, needSync);
                                if (rmv.getStatus() == 1) {
                                    InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
                                } else {
                                    InterfaceUtils.closeWaiting(ws);
                                    Platform.runLater(() -> {
                                        AlertUtils.displayInformation("补丁【" + recordVO.getPatchname() + "】卸载成功！");
                                        getDatas();
                                        // 调用刷新页面
                                        onSearchRecordBtn();
                                    });
                                }
                            }
                        }
                    } else {
                        AlertUtils.displayErrorBack("未获取到应用服务器信息！");
                    }
                } else {
                    AlertUtils.displayErrorBack(rmv.getMessage());
                }
            } else {
                AlertUtils.displayErrorBack(rmv.getMessage());
            }

        }).start();
    }

    private void exportPatch(String patchpk) {
        ServerVO currEcVO = server2Cb.getSelectionModel().getSelectedItem();
        String cachename = currEcVO.getServicenum() + "-" + currEcVO.getServercode() + "-PR";
        Cache<String, PatchRecordVO> cache = CacheUtils.getCache(cachename, String.class, PatchRecordVO.class);
        PatchRecordVO recordVO = cache.get(patchpk);
        String ip = currEcVO.getServerip();
        String port = currEcVO.getAgentport();
        String filename = null;
        String patchname = recordVO.getPatchname();
        String patchpath = recordVO.getPatchPath();
        String patchnamesuffix = recordVO.getDummy1();
        // dummy1 holds the stored suffix. Without it, the suffix comes from the patch source, then
        // the name, then the path, and finally defaults to "patch".
        if (patchnamesuffix == null) {
            String patchsource = recordVO.getPatchSource();
            if (PatchStyle.COMMONISNTALL.equals(patchsource)) {
                patchnamesuffix = "zip";
            } else if (patchname.endsWith(".patch") || patchname.endsWith(".zip")) {
                patchnamesuffix = patchname.substring(patchname.lastIndexOf("."), patchname.length());
            } else if (patchpath.endsWith(".patch") || patchpath.endsWith(".zip")) {
                patchnamesuffix = patchpath.substring(patchpath.lastIndexOf("."), patchpath.length());
            } else {
                patchnamesuffix = "patch";
            }
        }
        // Only zip and jar suffixes ask the agent to decrypt on export.
        boolean needDecrypt;
        if ((null != patchnamesuffix && patchnamesuffix.equalsIgnoreCase("zip")) || patchnamesuffix.equalsIgnoreCase("jar")) {
            needDecrypt = true;
        } else {
            needDecrypt = false;
        }
        // Strip a .zip or .patch ending, then add the extension chosen by the suffix. For example,
        // "abc.patch" with suffix "zip" gives "abc.zip". A name with neither ending is kept whole.
        if (StringUtils.endsWith(patchname, ".zip")) {
            filename = patchname.substring(0, patchname.lastIndexOf(".zip"));
        }
        if (StringUtils.endsWith(patchname, ".patch")) {
            filename = patchname.substring(0, patchname.lastIndexOf(".patch"));
        }
        if (StringUtils.isEmpty(filename)) {
            filename = patchname;
        }

        if (patchnamesuffix.equalsIgnoreCase("zip")) {
            filename += ".zip";
        } else if (patchnamesuffix.equalsIgnoreCase("jar")) {
            filename += ".jar";
        } else {
            filename += ".patch";
        }

        String chooserTitle = "请选择保存目录";
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle(chooserTitle);

        File file = dirChooser.showDialog(InterfaceUtils.getWindow());
        if (file != null) {
            String strFullName = file.getAbsolutePath();
            // Root directories such as "C:\" already end with a separator. Others need one before
            // the file name.
            if (!strFullName.endsWith(System.getProperty("file.separator"))) {
                strFullName += System.getProperty("file.separator");
            }
            strFullName += filename;
            String filePath = strFullName;
            // The overwrite question and the export both run off the FX thread. Cancelling the
            // overwrite ends without opening a waiting stage.
            new Thread(() -> {
                File dFile = new File(filePath);
                if (dFile.exists()) {
                    if (!AlertUtils.displayConfirmationBack("将要生成的文件（" + dFile.getName() + "）已经存在，是否覆盖？")) {
                        return;
                    }
                }
                WaitingStage ws = InterfaceUtils.showNewWaiting("补丁文件导出中……");
                String agentPubKey = ServerCheckUtils.checkEnv(ws, currEcVO);
                if (StringUtils.isEmpty(agentPubKey)) {
                    return;
                }
                AgentService service = new AgentService(ip, port);
                ReturnMsgVO rmv = service.exportPatch(agentPubKey, currEcVO.getNchome(), recordVO.getPatchpk(), false, needDecrypt, filePath);
                String msg = "导出补丁文件异常：" + rmv.getMessage();
                if (rmv.getStatus() == 1) {
                    InterfaceUtils.closeWaitingErr(ws, msg);
                } else {
                    InterfaceUtils.closeWaiting(ws, "补丁文件已导出，文件路径：" + filePath);
                }
            }).start();

        }
    }

    /**
     * Fills the domain, module and install-state filters. Each list starts with a "全部" entry at
     * index 0, which is preselected.
     */
    private void setSearchPatchCb() {
        ProductInfoVO product = CloudInspect.cloudInspectController.getCurrProductInfo();
        String vname = product.getProductname();

        DMService service = new DMService();
        // 查询领域
        ReturnMsgVO rmv = service.getDomains(vname, true);
        if (rmv.getStatus() == 1) {
            AlertUtils.displayError(rmv.getMessage());
            return;
        }
        List<DomainVO> realms = (List<DomainVO>) rmv.getObject();
        ObservableList<DomainVO> realmList = FXCollections.observableArrayList();
        // The "全部" placeholder carries only a name.
        DomainVO domain = new DomainVO();
        domain.setName("全部");
        realmList.add(domain);
        if (realms.size() > 0) {
            realmList.addAll(realms);
        }
        InterfaceUtils.setItems(realm3Cb, realmList);
        InterfaceUtils.select(realm3Cb, 0);

        // A domain change reloads its modules and selects index 0. That selection fires the module
        // listener below, which searches once searchflag is set.
        realm3Cb.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<DomainVO>() {
            @Override
            public void changed(ObservableValue<? extends DomainVO> observable, DomainVO oldValue, DomainVO newValue) {
                if (newValue == null) {
                    return;
                }
                DomainVO realm = realm3Cb.getValue();
                String pk = realm.getPk();
                ReturnMsgVO rmv = service.getModules(vname, pk, true);
                if (rmv.getStatus() == 1) {
                    AlertUtils.displayError(rmv.getMessage());
                    return;
                }
                List<ModuleVO> modules = (List<ModuleVO>) rmv.getObject();
                ObservableList<ModuleVO> moduleList = FXCollections.observableArrayList();
                ModuleVO module = new ModuleVO();
                module.setName("全部");
                moduleList.add(module);
                if (modules.size() > 0) {
                    moduleList.addAll(modules);
                }
                InterfaceUtils.setItems(module3Cb, moduleList);
                InterfaceUtils.select(module3Cb, 0);
            }
        });

        module3Cb.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ModuleVO>() {
            @Override
            public void changed(ObservableValue<? extends ModuleVO> observable, ModuleVO oldValue, ModuleVO newValue) {
                // Ignore cleared selections and changes made before setup finishes.
                if (newValue != null && searchflag) {
                    onSearchPatchBtn();
                }
            }
        });

        ObservableList<String> insList = FXCollections.observableArrayList();
        insList.add("全部");
        insList.add(PatchStatus.UNINSTALL.getName());
        insList.add(PatchStatus.INSTALLED.getName());
        InterfaceUtils.setItems(instState3Cb, insList);
        InterfaceUtils.select(instState3Cb, 0);

        //单个，集群补丁
        spJCB.setSelected(false);
        mpJCB.setSelected(false);

        instState3Cb.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue != null && searchflag) {
                    onSearchPatchBtn();
                }
            }
        });
        // Set only after the defaults above are selected, so filling and preselecting the combo
        // boxes during setup never fires a patch search.
        searchflag = true;
    }

}
