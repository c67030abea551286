/*
 * Makes sure the safe-patch zip for spVersion exists locally, then sends its bytes to every
 * distinct agent in parallel and merges the per-agent failures into one result. If the zip is
 * missing, it first checks the DSP connection, fetches the upgrade pack for the matching tool type
 * and writes it to disk. Ultimate mode changes the download directory and the tool type, and it
 * skips the patch MD5 refresh. Each agent is handled by an SPUpdateSingleTask. Status 1 means
 * failure and 0 means success throughout.
 */
package nc.cloudinspect.service.task;

import com.galnovex.sop.patch.client.dto.LatestVersionForClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.Data;

import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.enums.ToolType;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.utils.ThreadUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.UpgadeUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 安全补丁库更新服务接口
 */
@Data
public class SPUpdateTask {

    /**
     * Instance logger named after the runtime class. It is used for download failures and pool
     * errors.
     */
    private Logger logger = LogManager.getLogger(this.getClass());

    /**
     * 安全更新文件版本号
     **/
    private String spVersion;

    /**
     * 服务器列表
     **/
    private List<ServerVO> serverList;


    /**
     * Both values are kept as given. serverList may list the same agent more than once, because
     * excuteTask drops duplicates itself.
     */
    public SPUpdateTask(String spVersion, List<ServerVO> serverList) {
        this.spVersion = spVersion;
        this.serverList = serverList;
    }

    /**
     * 执行任务
     */
    public ReturnMsgVO excuteTask() {
        ReturnMsgVO rmv = null;
        // Read once and reused for the path, the tool type, the MD5 step and each per-agent task,
        // so all steps agree on one mode.
        boolean isUltimate = CloudInspect.cloudInspectController.getIsUltimate();
        // The path is relative and keyed by version, for example version 2.1 gives
        // download/safePatch/2.1.zip, or download/safePatchUlt/2.1.zip in ultimate mode.
        String updateFilePath = "download" + File.separator + "safePatch" + File.separator + spVersion + ".zip";
        if (isUltimate){
            updateFilePath = "download" + File.separator + "safePatchUlt" + File.separator + spVersion + ".zip";
        }
        File updateFile = FileUtils.createFile(updateFilePath);
        // A zip already on disk for this version is reused as it is, so download, write and MD5
        // refresh happen only on the first run for a version.
        if (!updateFile.exists()) {
            //重新创建目录
            try {
                // A failure to rebuild the parent directory is only logged. The write below then
                // fails and reports the error.
                FileUtils.rebuildDir(updateFile.getParent());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            //webclient和指定dsp连接
            DSPService dsp = new DSPService();
            rmv = dsp.isInspectConnected();
            // Status 1 from the connection check stops the run before any file is written.
            if (rmv.getStatus() == 1) {
                return new ReturnMsgVO(1, "下载安全补丁库文件更新包时异常：" + rmv.getMessage());
            } else {
                ToolType toolType = ToolType.inspectPatchTool;
                if (isUltimate){
                    toolType = ToolType.inspectPatchUltTool;
                }
                rmv = dsp.getToolUpgradePack(toolType);
                if (rmv.getStatus() == 1) {
                    return new ReturnMsgVO(1, "下载安全补丁库文件更新包时异常：" + rmv.getMessage());
                }
                // The pack's payload is the upgrade bytes that become the local zip.
                LatestVersionForClient lvc = (LatestVersionForClient) rmv.getObject();
                //将获取到的数据写入文件
                byte[] data = lvc.getUpgradeData();
                FileOutputStream fos = null;
                try {
                    updateFile.createNewFile();
                    fos = new FileOutputStream(updateFile);
                    InputStream sbs = new ByteArrayInputStream(data);
                    byte[] buffer = new byte[2048];
                    int len = -1;
                    // Copies the in-memory bytes to the file in 2048-byte chunks until read
                    // returns -1.
                    while ((len = sbs.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                } catch (Exception e) {
                    String msg = "下载安全补丁库文件更新包时异常：" + e.getMessage();
                    logger.error(msg, e);
                    // The stream is closed before the partial file is deleted and a failure
                    // returned. The finally block closes it again.
                    FileUtils.closeOutputStream(fos);
                    updateFile.delete();
                    return new ReturnMsgVO(1, msg);
                } finally {
                    FileUtils.closeOutputStream(fos);
                }

                // Only the non-ultimate patch library has its MD5 refreshed, and only right after
                // a fresh download.
                if (!isUltimate){
                    //更新补丁库md5
                    UpgadeUtils.updatePatchMD5();
                }
            }
        }

        // Reads back the whole zip, whether just downloaded or cached, so every agent gets the
        // same byte array.
        PatchFileVO pfvo = new PatchFileVO(updateFilePath);
        byte[] data = pfvo.getFileBuff();
        List<SPUpdateSingleTask> taskList = new ArrayList<>();
        List<String> ipportList= new ArrayList<>();
        for (ServerVO vo : serverList) {
            String ip = vo.getServerip();
            String port = vo.getAgentport();
            String ipport = ip + ":" + port;
            //agent去重
            if (ipportList.contains(ipport)) {
                continue;
            }
            ipportList.add(ipport);
            SPUpdateSingleTask task = new SPUpdateSingleTask(vo, isUltimate, data);
            taskList.add(task);
        }
        ExecutorService pool = null;
        try {
            // The pool is sized to the number of distinct agents, so each task gets its own
            // thread.
            pool = ThreadUtils.getFixedThreadPool(taskList.size(), "SPUpdateSingleTask");
            // invokeAll blocks until every task has finished, so the loop below never waits on a
            // running task.
            List<Future<ReturnMsgVO>> futureList = pool.invokeAll(taskList);
            pool.shutdown();
            StringBuffer sb = new StringBuffer();
            for (Future future : futureList) {
                ReturnMsgVO frmv = (ReturnMsgVO) future.get();
                if (frmv.getStatus() == 1) {
                    sb.append(frmv.getMessage());
                    sb.append("\n");
                }
            }
            String errMsg = sb.toString();
            // Success is returned only when no agent reported status 1. Otherwise the failure
            // messages are joined one per line.
            if (StringUtils.isEmpty(errMsg)) {
                rmv = new ReturnMsgVO(0);
            } else {
                rmv = new ReturnMsgVO(1, errMsg);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Any exception from the pool or from a task's future fails the whole run with that
            // exception's message.
            rmv = new ReturnMsgVO(1, e.getMessage());
        } finally {
            ThreadUtils.shutdown(pool);
        }
        return rmv;
    }

}
