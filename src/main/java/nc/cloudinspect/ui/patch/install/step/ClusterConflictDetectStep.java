/*
 * Checks, before a patch is installed, whether the servers of a horizontal cluster hold the same
 * code for the modules the patch touches. processStep makes a chain of agent calls in order: a
 * connection test, a cluster check and a fetch of the master settings. It stops at the first call
 * with a non-zero status, marking the step ERROR and allowing a redo. Only for a cluster whose
 * settings do not opt out does detect list the patch's module folders and hand them to a conflict
 * task. DealRs then turns any conflicts into a spreadsheet and a verdict. Every branch sets
 * patchInstallVO's pass flag, which DefaultStep.processRequest checks before it runs a step.
 */
package nc.cloudinspect.ui.patch.install.step;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.enums.InstallStepStatus;
import nc.cloudinspect.service.task.SpecifiedPathConflictDetecteTask;
import nc.cloudinspect.service.umpvo.MasterSettingProp;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.patch.utils.PatchFileSearch;
import nc.cloudinspect.ui.patch.utils.PatchModuleFilter;
import nc.cloudinspect.ui.utils.Builder;
import nc.cloudinspect.ui.utils.Director;
import nc.cloudinspect.ui.utils.ExcelBiulder;
import nc.cloudinspect.ui.vo.DetectResultVO;
import nc.cloudinspect.ui.vo.PatchInstallVO;

public class ClusterConflictDetectStep extends DefaultStep {

    /**
     * Sets this step's display name and its index 6, which processRequest writes into its log
     * line.
     */
    public ClusterConflictDetectStep(boolean isBatchInstall) {
        super(isBatchInstall);
        this.setStepName("集群代码一致性检测");
        // 序号
        this.setIndex(6);
    }

    @Override
    public void processStep(PatchInstallVO patchInstallVO) throws Exception {
        // 初始化
        ServerVO server = patchInstallVO.getInfo();
        String ip = server.getServerip();
        String port = server.getAgentport();
        String nchome = server.getNchome();
        String serverip = server.getServerip();
        String isIPMap = server.getIsipmap();
        String lanip = server.getLanip();
        AgentService service = new AgentService(ip, port);
        // 测试连接
        ReturnMsgVO rmv = service.isConnected(nchome);
        // Status 0 means success for every agent call here. A successful connection test returns
        // the agent's public key, which each later agent call is given.
        if (rmv.getStatus() == 0) {
            String agentPubKey = (String) rmv.getObject();
            // 是否集群服务器
            rmv = service.checkIsCLuster(agentPubKey, nchome, serverip, isIPMap, lanip);
            if (rmv.getStatus() == 0) {
                // A non-cluster answer, meaning a single machine or a vertical cluster, counts as
                // a pass and no comparison is run.
                boolean isCluster = (Boolean) rmv.getObject();
                if (isCluster) {
                    // 获得服务端主服务配置
                    rmv = service.getMasterSettingProp(agentPubKey, nchome);
                    if (rmv.getStatus() == 0) {
                        MasterSettingProp masterSettingProp = (MasterSettingProp) rmv.getObject();
                        // Stored on the VO before the skip check, so it is kept even when it is
                        // null or when detection goes ahead.
                        patchInstallVO.setMasterSettingProp(masterSettingProp);
                        // 主服务配置要求跳过冲突检测
                        if (masterSettingProp != null && masterSettingProp.getPropSource() != null && StringUtils.equals("1", masterSettingProp.getPropSource().trim())
                                && masterSettingProp.getNeedConflictDetect() != null && StringUtils.equals("N", masterSettingProp.getNeedConflictDetect().trim())) {
                            // The step is skipped only when both fields are non-null and, after
                            // trimming, propSource equals "1" and needConflictDetect equals "N".
                            // For example, " 1 " with "N" skips, while "1" with "n" still runs
                            // detection. The step is marked WARN, yet pass stays true.
                            this.setStatus(InstallStepStatus.WARN.ordinal());
                            this.setMessage("集群代码一致性检测: 根据服务端主服务配置，跳过该项检测。");
                            patchInstallVO.setPass(true);
                        } else {
                            // The unpacked patch is at zipFilesDir plus the patch name, joined
                            // without adding a separator. This is the same path that
                            // EncryptCheckStep tests for existence.
                            File file = new File(this.getZipFilesDir() + patchInstallVO.getPatchName());
                            // 检测
                            rmv = this.detect(patchInstallVO, file);
                            if (rmv.getStatus() == 0) {
                                // 检测结果
                                @SuppressWarnings("unchecked")
                                List<DetectResultVO> conflicts = (List<DetectResultVO>) rmv.getObject();
                                // A null list is taken as no conflicts. An empty list reaches
                                // DealRs and also ends as a pass.
                                if (conflicts != null) {
                                    // 处理
                                    this.DealRs(patchInstallVO, conflicts);
                                } else {
                                    this.setStatus(InstallStepStatus.PASS.ordinal());
                                    this.setMessage("集群代码一致性检测：集群代码一致。");
                                    patchInstallVO.setPass(true);
                                }
                            } else {
                                // Every agent or task failure in this method follows one pattern:
                                // ERROR status, the returned message appended to the detail and
                                // batch message, redo allowed, and pass cleared so that later
                                // steps are cancelled.
                                this.setStatus(InstallStepStatus.ERROR.ordinal());
                                this.setMessage("集群代码一致性检测异常！");
                                this.setShowDetail(true);
                                this.setDetail("集群代码一致性检测异常！" + rmv.getMessage());
                                this.setBatchMessage("集群代码一致性检测异常！\n" + rmv.getMessage());
                                this.setCanRedo(true);
                                patchInstallVO.setPass(false);
                            }
                        }
                    } else {
                        this.setStatus(InstallStepStatus.ERROR.ordinal());
                        this.setMessage("服务端获取配置信息失败！");
                        this.setShowDetail(true);
                        this.setDetail("服务端获取配置信息失败！" + rmv.getMessage());
                        this.setBatchMessage("服务端获取配置信息失败！\n" + rmv.getMessage());
                        this.setCanRedo(true);
                        patchInstallVO.setPass(false);
                    }
                } else {
                    this.setStatus(InstallStepStatus.PASS.ordinal());
                    this.setMessage("集群代码一致性检测: 单机环境或垂直集群环境无需检测。");
                    patchInstallVO.setPass(true);
                }
            } else {
                this.setStatus(InstallStepStatus.ERROR.ordinal());
                this.setMessage("服务端检查是否水平集群失败！");
                this.setShowDetail(true);
                this.setDetail("服务端检查是否水平集群失败！" + rmv.getMessage());
                this.setBatchMessage("服务端检查是否水平集群失败！\n" + rmv.getMessage());
                this.setCanRedo(true);
                patchInstallVO.setPass(false);
            }
        } else {
            this.setStatus(InstallStepStatus.ERROR.ordinal());
            this.setMessage("服务端连接失败！");
            this.setShowDetail(true);
            this.setDetail("服务端连接失败！" + rmv.getMessage());
            this.setBatchMessage("服务端连接失败！\n" + rmv.getMessage());
            this.setCanRedo(true);
            patchInstallVO.setPass(false);
        }
    }

    /**
     * 集群一致性检测
     *
     * @param patchInstallVO
     * @param patchFile      补丁包
     */
    private ReturnMsgVO detect(PatchInstallVO patchInstallVO, File patchFile) {
        // 模块检测
        List<String> paths = new ArrayList<>();
        // 补丁包下的模块文件夹
        List<File> list = PatchFileSearch.listFiles(patchFile, new PatchModuleFilter());
        for (int i = 0; i < list.size(); i++) {
            // 获得文件
            File tempFile = list.get(i);
            String name = tempFile.getName();
            paths.add("modules" + "\\" + name);
        }
        // With no module folders the task is not run, and a bare status-0 result is returned, so
        // processStep takes its status-0 branch.
        if (paths == null || paths.size() < 1) {
            return new ReturnMsgVO(0);
        }
        // The task checks only these paths for the server in patchInstallVO. processStep reads its
        // result object as a list of DetectResultVO.
        SpecifiedPathConflictDetecteTask task = new SpecifiedPathConflictDetecteTask(patchInstallVO.getInfo(), paths);
        return task.excuteTask();
    }

    /**
     * 处理检测结果
     *
     * @param patchInstallVO
     * @param conflicts
     */
    private void DealRs(PatchInstallVO patchInstallVO, List<DetectResultVO> conflicts) {
        // Any non-empty list is a failure: conflicts block installation even when the export
        // succeeds.
        if (conflicts != null && conflicts.size() > 0) {
            try {
                Builder ex = new ExcelBiulder("检查信息导出");
                // 文件名称
                String xlsPath = this.getConflictsExportDir() + patchInstallVO.getPatchName() + "集群代码冲突.xls";
                FileOutputStream out = new FileOutputStream(xlsPath);
                try {
                    Director director = new Director(ex);
                    director.exportExcel("检查信息导出", DetectResultVO.class, conflicts, out, null);
                } finally {
                    // Closed in finally so the stream is released even if the export throws. Such
                    // an exception then reaches the catch below.
                    FileUtils.closeOutputStream(out);
                }
                // The status is set only after the export returns without throwing, so the detail
                // names a file whose export completed.
                this.setStatus(InstallStepStatus.ERROR.ordinal());
                this.setMessage("集群代码一致性检测: 集群代码不一致！");
                this.setShowDetail(true);
                this.setDetail("集群代码不一致不能继续安装，详情文件已输出到：" + xlsPath);
                this.setBatchMessage("集群代码不一致不能继续安装，详情文件已输出到：" + xlsPath);
                this.setCanRedo(true);
                // 中断流程
                patchInstallVO.setPass(false);
            } catch (Exception e) {
                // A failure to create or write the file is reported as a detection exception
                // rather than as a conflict, but it still blocks installation.
                this.setStatus(InstallStepStatus.ERROR.ordinal());
                this.setMessage("集群代码一致性检测异常！");
                this.setShowDetail(true);
                this.setDetail("集群代码一致性检测异常！" + e.getMessage());
                this.setBatchMessage("集群代码一致性检测异常！\n" + e.getMessage());
                this.setCanRedo(true);
                // 中断流程
                patchInstallVO.setPass(false);
            }
        } else {
            this.setStatus(InstallStepStatus.PASS.ordinal());
            this.setMessage("集群代码一致性检测：集群代码一致。");
            patchInstallVO.setPass(true);
        }
    }
}
