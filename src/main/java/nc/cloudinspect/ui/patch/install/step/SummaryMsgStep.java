/*
 * Links the installed patch to each merged baseline patch listed in the patch's
 * DownLoadFileSummary.xml. dealSummary walks every detail entry and its baseline entries. For each
 * merged baseline not yet handled, it adds a relation record and, in a production environment,
 * fetches the baseline's patch record from the agent and syncs it into the per-server cache. Any
 * failure throws an exception, which processStep turns into an error status; in a batch install
 * the pass flag is still set to true.
 */
package nc.cloudinspect.ui.patch.install.step;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.enums.InstallStepStatus;
import nc.cloudinspect.service.task.AddRenationTask;
import nc.cloudinspect.service.umpvo.RenationVO;
import nc.cloudinspect.service.utils.CacheUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.patch.utils.BaseInfoOprerator;
import nc.cloudinspect.ui.patch.utils.DownLoadFileSumary;
import nc.cloudinspect.ui.vo.BaselineFileInfoVO;
import nc.cloudinspect.ui.vo.DetailFileInfoVO;
import nc.cloudinspect.ui.vo.PatchInstallVO;
import nc.cloudinspect.ui.vo.SummaryVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ehcache.Cache;

/**
 * 处理合并补丁基线信息
 * 1:查询基线补丁安装信息
 * 2：合并补丁-处理关联关系
 */
public class SummaryMsgStep extends DefaultStep {
    private Logger logger = LogManager.getLogger(this.getClass());

    public SummaryMsgStep(boolean isBatchInstall) {
        super(isBatchInstall);
        this.setStepName("处理基线信息");
        this.setIndex(13);
    }


    @Override
    public void processStep(PatchInstallVO patchInstallVO) throws Exception {
        // Redo is enabled before the work starts and cleared only on success, so any exception
        // leaves it enabled.
        this.setCanRedo(true);
        try {
            dealSummary(patchInstallVO);
            this.setCanRedo(false);
            this.setStatus(InstallStepStatus.PASS.ordinal());
            this.setMessage("处理基线信息：成功。");
            patchInstallVO.setPass(true);
        } catch (Exception e) {
            String result = "补丁安装异常：" + e.getMessage();
            logger.error(e.getMessage(), e);
            this.setStatus(InstallStepStatus.ERROR.ordinal());
            this.setMessage("处理基线信息：失败！");
            this.setShowDetail(true);
            this.setDetail(result);
            // In a batch install the error is recorded but the pass flag stays true; in a single
            // install it is false.
            if (this.isBatchInstall()) {
                patchInstallVO.setPass(true);
            } else {
                patchInstallVO.setPass(false);
            }
        }
    }


    /**
     * 处理合并补丁基线信息
     * 1:查询基线补丁安装信息
     * 2：合并补丁-处理关联关系
     */
    private void dealSummary(PatchInstallVO patchInstallVO) throws Exception {
        //没有基线汇总文件时不处理
        if (!DownLoadFileSumary.isExit(patchInstallVO.getPatchName())) {
            // Without a summary file the method returns normally and the step is marked PASS.
            return;
        } else {
            // The path is the unzip root, then the patch name as a folder, then the summary file
            // name.
            String xmlPath = FileUtils.getUnzipPath() + patchInstallVO.getPatchName() + File.separator + "DownLoadFileSummary.xml";
            // Keyed by baseline patch pk, this map makes sure a baseline listed under several
            // detail entries is processed once.
            HashMap<String, BaselineFileInfoVO> fileterMap = new HashMap<>();
            BaseInfoOprerator operater = new BaseInfoOprerator(xmlPath);
            SummaryVO vo = operater.getBaseinfos();
            List<DetailFileInfoVO> detailList = vo.getDetailFileInfo();
            if (null != detailList && detailList.size() > 0) {
                for (DetailFileInfoVO detail : detailList) {
                    List<BaselineFileInfoVO> baselines = detail.getBaselineFileInfo();
                    if (baselines != null && baselines.size() > 0) {
                        for (BaselineFileInfoVO baseline : baselines) {
                            // Baselines not flagged as merged are skipped entirely.
                            if (baseline.isIsmerge()) {
                                String basePatchPk = baseline.getPatchpk();
                                // The duplicate check runs before the empty-pk test; a null pk is
                                // never put into the map, because it throws just below.
                                if (fileterMap.get(basePatchPk) != null) {
                                    continue;
                                }
                                if (basePatchPk == null || "".equals(basePatchPk)) {
                                    throw new Exception("处理合并补丁错误  合并补丁主键缺失");
                                }
                                ServerVO server = patchInstallVO.getInfo();
                                //处理基线补丁关联关系
                                RenationVO renation = new RenationVO();
                                // The relation records the installed patch as self and the merged
                                // baseline as other.
                                renation.setSelfpk(patchInstallVO.getPatchID());
                                renation.setOtherpk(basePatchPk);
                                AddRenationTask addRenation = new AddRenationTask(server, renation);
                                ReturnMsgVO rmv = addRenation.excuteTask();
                                // Only status 1 counts as failure for the relation task, whereas
                                // the agent calls below fail on any non-zero status.
                                if (rmv.getStatus() == 1) {
                                    throw new Exception(rmv.getMessage());
                                }
                                // Syncing the baseline's patch record happens only in a production
                                // environment; otherwise only the relation is added.
                                if (patchInstallVO.isProdEnv()) {
                                    String serviceNum = server.getServicenum();
                                    // The cache name has the same "service-servercode-PR" form
                                    // that PatchInstallStep uses.
                                    String cachename = serviceNum + "-" + server.getServercode() + "-PR";
                                    Cache<String, PatchRecordVO> cache = (Cache<String, PatchRecordVO>) CacheUtils.getCache(cachename, String.class, PatchRecordVO.class);
                                    String ip = server.getServerip();
                                    String port = server.getAgentport();
                                    String nchome = server.getNchome();
                                    AgentService agentService = new AgentService(ip, port);
                                    rmv = agentService.isConnected(nchome);
                                    if (rmv.getStatus() != 0) {
                                        throw new Exception(rmv.getMessage());
                                    }
                                    String agentPubKey = (String) rmv.getObject();
                                    // The lookup uses the baseline's pk, not the pk of the patch
                                    // just installed.
                                    rmv = agentService.getPatchRecordByPK(agentPubKey, nchome, serviceNum, basePatchPk);
                                    if (rmv.getStatus() != 0) {
                                        throw new Exception(rmv.getMessage());
                                    }
                                    PatchRecordVO prvo = (PatchRecordVO) rmv.getObject();
                                    // A null record fails the step even when the agent call
                                    // returned status 0.
                                    if (prvo == null) {
                                        throw new Exception("未查询到基线补丁【" + basePatchPk + "】安装记录信息！");
                                    }
                                    rmv = agentService.syncPatchRecord(cache, server, prvo);
                                    if (rmv.getStatus() == 1) {
                                        throw new Exception(rmv.getMessage());
                                    }
                                }
                                // A baseline is marked as handled only after every call for it has
                                // succeeded; any failure throws first and aborts the whole loop.
                                fileterMap.put(basePatchPk, baseline);
                            }
                        }
                    }
                }
            }
        }
    }
}
