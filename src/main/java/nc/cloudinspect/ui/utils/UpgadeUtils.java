/*
 * Runs the client upgrade and the cloud security patch library upgrade from a JSON result.
 * clientUpgrade either downloads a forced update at once or asks the user first. When no client
 * update is needed, it reports that and then checks the patch library. The patch check compares
 * the remote and local versions, asks the user, and writes the package as a zip under the download
 * folder, then refreshes the patch MD5 CSV for the standard edition. CloudInspect.showUpdate is
 * raised while a confirmation dialog or download is running, and clientUpgrade skips the patch
 * check while it is raised.
 */
package nc.cloudinspect.ui.utils;

import com.alibaba.fastjson.JSONObject;
import com.galnovex.sop.patch.client.dto.LatestVersionForClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javafx.application.Platform;

import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.InspectService;
import nc.cloudinspect.service.enums.ToolType;
import nc.cloudinspect.service.update.PatchMD5InfoUpdate;
import nc.cloudinspect.service.update.VersionUpdate;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.WaitingStage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpgadeUtils {

    private static Logger logger = LogManager.getLogger(UpgadeUtils.class);

    /**
     * 客户端升级
     */
    public static void clientUpgrade(JSONObject json) {
        // A null result does nothing at all, not even the patch library check.
        if (json == null) return;

        // fastjson getBooleanValue yields false for a missing key, so an absent checkDate or
        // needForceUpdate counts as false.
        boolean checkDate = json.getBooleanValue("checkDate");
        boolean needForceUpdate = json.getBooleanValue("needForceUpdate");

        //是否强制升级
        if (!checkDate && needForceUpdate && CloudInspect.checkVersion) {
            //非检查日期类型，服务端要求强制升级，并且检测版本类型
            downloadAndUpdate(json);
            // The forced path needs no confirmation and never sets showUpdate or runs the patch
            // check.
            return;
        }

        boolean needUpdate = json.getBooleanValue("needUpdate");
        String remoteFVersion = json.getString("remoteFVersion");
        // getIntValue yields 0 for a missing key, so without updateMode the messages use the mode
        // 0 wording about the current client rather than the offline package.
        int updateMode = json.getIntValue("updateMode");

        if (!needUpdate) {
            if (checkDate) {
                String msg = "离线模式下未发现新版本升级包，请检查离线升级包【" + remoteFVersion + "】是否已是最新版本！是，则无需更新；否，请更新离线升级包后重试！";
                // With checkDate set, the user always gets an information dialog. Mode 0 replaces
                // the default offline-package text with an up-to-date notice.
                if (updateMode == 0) {
                    msg = "当前客户端已是最新版本【" + remoteFVersion + "】，无需更新。";
                }
                AlertUtils.displayInformationBack(msg);
            } else {
                if (json.getBooleanValue("needShow")) {
                    // Controller updates go through Platform.runLater because JavaFX nodes may
                    // only be changed on the FX application thread.
                    Platform.runLater(() -> CloudInspect.cloudInspectController.setUpgradeInfo(remoteFVersion));
                }
            }

            // The patch check is skipped while another confirmation or download has showUpdate
            // raised.
            if (!CloudInspect.showUpdate) {
                checkSPUpdate();
            }
            return;
        }

        String localFVersion = json.getString("localFVersion");
        String upgradeDesc = json.getString("upgradeDesc");
        StringBuffer sb = new StringBuffer();
        if (updateMode == 0) {
            sb.append("客户端当前版本为【" + localFVersion + "】；\n最新版本为【" + remoteFVersion + "】。\n确定更新吗？");
            if (!StringUtils.isEmpty(upgradeDesc)) {
                sb.append("\n" + upgradeDesc);
            }

        } else {
            sb.append("客户端当前版本为【" + localFVersion + "】；\n离线升级包最新版本为【" + remoteFVersion + "】。\n确定更新吗？");
        }
        String msg = sb.toString();
        //是否显示确认弹出框
        CloudInspect.showUpdate = true;
        boolean flag = AlertUtils.displayConfirmationBack(msg);

        if (!flag) {
            CloudInspect.showUpdate = false;
            // On decline the remote version is still pushed to the controller as upgrade info.
            Platform.runLater(() -> CloudInspect.cloudInspectController.setUpgradeInfo(remoteFVersion));
            return;
        }
        downloadAndUpdate(json);
        CloudInspect.showUpdate = false;
    }

    /**
     * 下载升级包，进行升级
     */
    private static void downloadAndUpdate(JSONObject json) {
        VersionUpdate vu = new VersionUpdate();

        // The waiting dialog wraps only the blocking download and is closed before the result is
        // examined.
        WaitingStage ws = InterfaceUtils.showNewWaiting("新版本下载中……");
        ReturnMsgVO rmv = vu.downloadNewVersion(json);
        InterfaceUtils.closeWaiting(ws);

        // Status 1 marks failure. The error is shown, the VersionUpdate directory is rebuilt, and
        // the remote version is shown again. Any other status goes on to clientUpdate.
        if (rmv.getStatus() == 1) {
            AlertUtils.displayErrorBack(rmv.getMessage());
            vu.rebuidDir();
            Platform.runLater(() -> {
                if (json != null) {
                    CloudInspect.cloudInspectController.setUpgradeInfo(json.getString("remoteFVersion"));
                }
            });
        } else {
            vu.clientUpdate(json);
        }
    }

    /**
     * 检查更新云端安全补丁库
     */
    private static void checkSPUpdate() {
        boolean isUltimate = CloudInspect.cloudInspectController.getIsUltimate();
        // The same tool type picks both the version query and the package download, so editions
        // never mix.
        ToolType toolType = ToolType.inspectPatchTool;
        if (isUltimate) {
            toolType = ToolType.inspectPatchUltTool;
        }
        DSPService dsp = new DSPService();
        // Connection or version-query failures here return silently, without a dialog and without
        // touching showUpdate.
        ReturnMsgVO rmv = dsp.isPatchConnected();
        if (rmv.getStatus() == 1) {
            return;
        }

        rmv = dsp.getLatestVersion(toolType.getType());
        if (rmv.getStatus() == 1) {
            return;
        }

        LatestVersionForClient lvc = (LatestVersionForClient) rmv.getObject();
        String spVersion = lvc.getVersion();
        if (StringUtils.isEmpty(spVersion)) {
            return;
        }

        InspectService inspectService = new InspectService();
        String spVersionLocal = inspectService.getLocalSPUpdateInfo(isUltimate);

        // When StringUtils.compare gives zero or more for local against remote, the local library
        // is treated as current and nothing is offered.
        if (StringUtils.compare(spVersionLocal, spVersion) >= 0) {
            return;
        }

        String tip = "云端安全补丁库版本已更新至【" + spVersion + "】，是否立即升级？！";
        if (isUltimate) {
            tip = "云端安全补丁库（旗舰版）版本已更新至【" + spVersion + "】，是否立即升级？！";
        }
        // From here on, every exit path lowers showUpdate again. The finally block covers the
        // download itself.
        CloudInspect.showUpdate = true;
        boolean flag = AlertUtils.displayConfirmationBack(tip);
        if (!flag) {
            CloudInspect.showUpdate = false;
            return;
        }

        String updateDirPath = "download" + File.separator + "safePatch";
        if (isUltimate) {
            updateDirPath = "download" + File.separator + "safePatchUlt";
        }
        // For example, spVersion 1.2 on the standard edition gives download/safePatch/1.2.zip,
        // relative to the working directory.
        String updateFilePath = updateDirPath + File.separator + spVersion + ".zip";
        // A version such as ../x resolves to a parent of download rather than safePatch, so it is
        // rejected and nothing is written outside the folder.
        if (!isDirectChild(updateDirPath, updateFilePath)) {
            AlertUtils.displayErrorBack("下载安全补丁库文件更新包时异常：版本号【" + spVersion + "】无效");
            CloudInspect.showUpdate = false;
            return;
        }
        File updateFile = FileUtils.createFile(updateFilePath);
        // An existing zip means this version was already fetched, so nothing more happens,
        // including no MD5 refresh.
        if (updateFile.exists()) {
            CloudInspect.showUpdate = false;
            return;
        }

        try {
            // A failure here is only logged, and the download still proceeds.
            FileUtils.rebuildDir(updateFile.getParent());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        rmv = dsp.isInspectConnected();
        if (rmv.getStatus() == 1) {
            AlertUtils.displayErrorBack("下载安全补丁库文件更新包时异常：" + rmv.getMessage());
            CloudInspect.showUpdate = false;
            return;
        }

        rmv = dsp.getToolUpgradePack(toolType);
        if (rmv.getStatus() == 1) {
            AlertUtils.displayErrorBack("下载安全补丁库文件更新包时异常：" + rmv.getMessage());
            CloudInspect.showUpdate = false;
            return;
        }

        LatestVersionForClient lvcd = (LatestVersionForClient) rmv.getObject();
        byte[] data = lvcd.getUpgradeData();

        // The downloaded bytes are copied to the file in 2048-byte chunks.
        FileOutputStream fos = null;
        try {
            updateFile.createNewFile();
            fos = new FileOutputStream(updateFile);
            InputStream sbs = new ByteArrayInputStream(data);
            byte[] buffer = new byte[2048];
            int len = -1;
            while ((len = sbs.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();

            // The controller and the success message are updated only after the bytes are flushed.
            Platform.runLater(() -> {
                CloudInspect.cloudInspectController.setSpVersion(spVersion);
                CloudInspect.cloudInspectController.setVersionTip();
                AlertUtils.displayInformation("安全补丁库文件已升级至【" + spVersion + "】，请尽快对应用服务器执行【安全检测】，及时部署最新安全补丁！");
            });
        } catch (Exception e) {
            // The stream is closed before delete so the partial zip can be removed. The return
            // skips the MD5 refresh, while finally still lowers showUpdate.
            String msg = "下载安全补丁库文件更新包时异常：" + e.getMessage();
            logger.error(msg, e);
            FileUtils.closeOutputStream(fos);
            updateFile.delete();
            AlertUtils.displayErrorBack(msg);
            return;
        } finally {
            FileUtils.closeOutputStream(fos);
            CloudInspect.showUpdate = false;
        }

        // The MD5 CSV is refreshed only for the standard edition and only after a successful
        // write.
        if (!isUltimate) {
            updatePatchMD5();
        }
    }

    /**
     * 判断文件是否直接位于指定目录下
     */
    private static boolean isDirectChild(String dirPath, String filePath) {
        try {
            // Canonical files resolve .. segments and symbolic links, so the parent is compared by
            // its real location. An IOException counts as not a direct child.
            File dir = new File(dirPath).getCanonicalFile();
            File file = new File(filePath).getCanonicalFile();
            return dir.equals(file.getParentFile());
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * 更新补丁库文件md5值
     */
    public static void updatePatchMD5() {
        // Failures in this method are only logged or ignored, and no dialog is shown.
        DSPService dsp = new DSPService();
        ReturnMsgVO rmv = dsp.isInspectConnected();
        if (rmv.getStatus() == 1) {
            return;
        }

        rmv = dsp.getToolUpgradePack(ToolType.inspectPatchMD5);
        if (rmv.getStatus() == 1) {
            logger.error("下载安全补丁MD5值文件时异常：" + rmv.getMessage());
            return;
        }

        // The CSV path is relative to the working directory. Any old file is deleted before the
        // new bytes are written.
        String csvFilePath = "./resources/initData/patch_md5_info.csv";
        File csvFile = FileUtils.createFile(csvFilePath);
        if (csvFile.exists()) {
            //删除文件
            csvFile.delete();
        }

        LatestVersionForClient lvcd = (LatestVersionForClient) rmv.getObject();
        byte[] data = lvcd.getUpgradeData();

        FileOutputStream fos = null;
        try {
            csvFile.createNewFile();
            fos = new FileOutputStream(csvFile);
            InputStream sbs = new ByteArrayInputStream(data);
            byte[] buffer = new byte[2048];
            int len = -1;
            while ((len = sbs.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
        } catch (Exception e) {
            String msg = "下载安全补丁MD5值文件时异常：" + e.getMessage();
            logger.error(msg, e);
            // On a write failure the method returns before initData, so the data is not reloaded
            // from a partial file.
            return;
        } finally {
            FileUtils.closeOutputStream(fos);
        }

        if (csvFile.exists()) {
            //文件存在
            PatchMD5InfoUpdate md5Update = new PatchMD5InfoUpdate();
            md5Update.initData();
        }
    }

}
