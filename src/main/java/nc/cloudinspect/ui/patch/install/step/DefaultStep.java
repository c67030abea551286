/*
 * Base for patch install steps. It holds each step's displayed state (status, messages, flags) and
 * the directories that steps read from and write to, and Lombok @Data generates the accessors that
 * subclasses use. processRequest is the entry point: it cancels the step when an earlier step
 * cleared patchInstallVO's pass flag. Otherwise it runs the subclass's processStep, turns any
 * thrown exception into an ERROR result and logs the outcome.
 */
package nc.cloudinspect.ui.patch.install.step;

import java.lang.reflect.UndeclaredThrowableException;

import lombok.Data;

import nc.cloudinspect.service.enums.InstallStepStatus;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.controller.setting.PatchInstallController;
import nc.cloudinspect.ui.vo.PatchInstallVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
public abstract class DefaultStep {

    /**
     * The logger is named after the concrete subclass, since getClass is evaluated on the
     * instance.
     */
    private Logger logger = LogManager.getLogger(this.getClass());
    /**
     * 冲突导出文件路径
     */
    private String conflictsExportDir = FileUtils.getExportPath();
    /**
     * 补丁文件路径
     */
    private String zipFilesDir = FileUtils.getUnzipPath();
    /**
     * 节点状态
     */
    private int status = InstallStepStatus.WAIT.ordinal();
    /**
     * 节点序号
     */
    private int index = 0;
    /**
     * 节点名称
     */
    private String stepName = "DefaultStep";
    /**
     * 节点简要信息
     */
    private String message;
    /**
     * 节点详细信息
     */
    private String detail;
    /**
     * 批量安装日志信息
     */
    private String batchMessage;
    /**
     * 是否显示详细信息
     */
    private boolean showDetail = false;
    /**
     * 是否可重做
     */
    private boolean canRedo = false;
    /**
     * 是否强制重做
     */
    private boolean forceRedo = false;
    /**
     * 是否需要导出
     */
    private boolean needExport = false;
    /**
     * 是否有后置操作
     */
    private boolean hasAfterOp = false;
    /**
     * 是否批量安装
     */
    private boolean isBatchInstall = false;

    /**
     * Re-applies the defaults already given by the field initialisers and records the batch flag.
     * Lombok names that setter setBatchInstall because the boolean field starts with "is".
     */
    public DefaultStep(boolean isBatchInstall) {
        this.setShowDetail(false);
        this.setCanRedo(false);
        this.setForceRedo(false);
        this.setNeedExport(false);
        this.setMessage(null);
        this.setDetail(null);
        this.setBatchMessage(null);
        this.setBatchInstall(isBatchInstall);
    }

    /**
     * 重置
     */
    public void clearSet() {
        // Resets only the messages and these flags. Status, index, name, directories, hasAfterOp
        // and the batch flag keep their values.
        this.setShowDetail(false);
        this.setCanRedo(false);
        this.setForceRedo(false);
        this.setNeedExport(false);
        this.setMessage(null);
        this.setDetail(null);
        this.setBatchMessage(null);
    }

    public void processRequest(PatchInstallVO patchInstallVO) {
        // 没通过测试，直接取消任务
        if (!patchInstallVO.isPass()) {
            // A cancelled step keeps its earlier detail and batch message, and it returns before
            // the log lines below.
            this.setStatus(InstallStepStatus.CANCEL.ordinal());
            this.setMessage(this.getStepName() + "：取消执行。");
            return;
        }
        try {
            //处理：执行任务、根据结果设置提示
            this.processStep(patchInstallVO);
        } catch (Exception e) {
            Exception e1 = e;
            // 解包代理抛出的异常
            if (e1 instanceof UndeclaredThrowableException) {
                UndeclaredThrowableException ue = (UndeclaredThrowableException) e1;
                e1 = (Exception) ue.getUndeclaredThrowable();
            }
            String msg = e1.getMessage();
            this.logger.error(msg, e1);
            this.setShowDetail(true);
            this.setDetail(msg);
            this.setMessage(this.getStepName() + "：安装执行异常！");
            this.setBatchMessage("安装步骤【" + this.getStepName() + "】执行异常！" + msg);
            this.setStatus(InstallStepStatus.ERROR.ordinal());
            // 中断
            patchInstallVO.setPass(false);
        }
        // 日志
        ServerVO envVO = PatchInstallController.serverVO;
        this.logger.debug("环境【" + envVO.getServercode() + " " + envVO.getServerip() + " " + envVO.getServiceport() + "】，补丁【" + patchInstallVO.getPatchID() + " " + patchInstallVO.getPatchName() + "】，" + this.getIndex() + "-" + this.getMessage());
        if (this.isShowDetail()) {
            this.logger.debug(this.getDetail());
        }
    }

    /**
     * 处理安装步骤
     *
     * @param patchInstallVO 补丁对象
     * @throws Exception
     */
    public abstract void processStep(PatchInstallVO patchInstallVO) throws Exception;
}
