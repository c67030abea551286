/*
 * Runs the patch install task on the target server and, if it succeeds, fetches the stored patch
 * record from the server agent, updates the per-server ehcache with it and publishes it through a
 * static field on PatchInstallController. If it fails, it undoes the install: the node lists
 * returned under "succ" and "fail" are each passed to a rollback task, the snapshot backup is
 * deleted, and the step is marked as an error with detail text. The caller reads the outcome from
 * this step's status and message and from the pass flag set on PatchInstallVO.
 */
package nc.cloudinspect.ui.patch.install.step;

import java.util.List;
import java.util.Map;

import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.enums.InstallStepStatus;
import nc.cloudinspect.service.enums.PatchAction;
import nc.cloudinspect.service.task.DeleteSnapshotFileTask;
import nc.cloudinspect.service.task.PatchInstallTask;
import nc.cloudinspect.service.task.RollBackTask;
import nc.cloudinspect.service.umpvo.RPatchVO;
import nc.cloudinspect.service.utils.CacheUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.controller.setting.PatchInstallController;
import nc.cloudinspect.ui.vo.PatchInstallVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ehcache.Cache;

/**
 * 打补丁
 */
public class PatchInstallStep extends DefaultStep {
    private Logger logger = LogManager.getLogger(this.getClass());

    public PatchInstallStep(boolean isBatchInstall) {
        super(isBatchInstall);
        this.setStepName("补丁安装");
        this.setIndex(11);
    }

    @Override
    public void processStep(PatchInstallVO patchInstallVO) throws Exception {
        // The product number comes from a static field on the controller, so it must be set before
        // this step runs; it names the cache and labels the log lines below.
        String serviceNum = PatchInstallController.serviceNum;
        ReturnMsgVO rmv;
        ServerVO server = patchInstallVO.getInfo();
        String patchpk = patchInstallVO.getPatchID();
        PatchFileVO patchFile = new PatchFileVO(patchInstallVO.getCnivo().getZipDir());
        //构造待同步的补丁记录vo
        PatchRecordVO record = patchInstallVO.convert2PatchRecord();
        // The record built from the install VO goes to the task together with the list of files to
        // delete.
        PatchInstallTask patchInstall = new PatchInstallTask(server, patchpk, patchFile, record, patchInstallVO.getDelfiles());
        // Status 0 means success here; any other value takes the rollback branch.
        rmv = patchInstall.excuteTask();
        //安装成功才同步补丁记录
        if (rmv.getStatus() == 0) {
            //同步补丁记录
            String ip = server.getServerip();
            String port = server.getAgentport();
            String nchome = server.getNchome();
            AgentService agentService = new AgentService(ip, port);
            // On status 0, isConnected returns the agent's public key in getObject, and that key
            // is passed to the later agent calls.
            rmv = agentService.isConnected(nchome);
            if (rmv.getStatus() == 0) {
                String agentPubKey = (String) rmv.getObject();
                // The record is looked up on the agent by patch pk; on success it replaces the
                // locally built record.
                rmv = agentService.getPatchRecordByPK(agentPubKey, nchome, serviceNum, patchpk);
                if (rmv.getStatus() == 0) {
                    record = (PatchRecordVO) rmv.getObject();
                    try {
                        // For example, service number "X1" and server code "S01" give the cache
                        // name "X1-S01-PR".
                        String cachename = serviceNum + "-" + server.getServercode() + "-PR";
                        Cache<String, PatchRecordVO> cache = (Cache<String, PatchRecordVO>) CacheUtils.getCache(cachename, String.class, PatchRecordVO.class);
                        agentService.updatePatchRecord(cache, server, record, PatchAction.INSTALL);
                    } catch (Exception e) {
                        // A cache update failure is only logged, and the install still counts as
                        // successful.
                        logger.error(e.getMessage(), e);
                    }
                } else {
                    // In this branch and the next, record is still the one built by
                    // convert2PatchRecord.
                    logger.error("产品【" + serviceNum + "】安装补丁【" + record.getPatchpk() + "-" + record.getPatchname() + "】，补丁记录获取异常：" + rmv.getMessage());
                }
            } else {
                //提示补丁记录获取异常，不影响安装结果
                logger.error("产品【" + serviceNum + "】安装补丁【" + record.getPatchpk() + "-" + record.getPatchname() + "】，补丁记录获取异常：" + rmv.getMessage());
            }
            // The published record is the agent's copy when the fetch worked, and the locally
            // built one otherwise.
            PatchInstallController.prVO = record;
            this.setStatus(InstallStepStatus.PASS.ordinal());
            this.setMessage("补丁安装：成功。");
            // The after-operation flag is only ever set to true here; without an install tip it
            // keeps its existing value.
            if (patchInstallVO.isHasInstallTip()) {
                this.setHasAfterOp(true);
            }
            patchInstallVO.setPass(true);
        } else {
            String errMsg = rmv.getMessage();
            String result = "补丁安装异常：" + errMsg;
            logger.error(rmv.getMessage());
            // On failure the result object is cast to a map of node lists; if it is null, no
            // per-node rollback runs and only the snapshot deletion below happens.
            Map<String, List<ServerVO>> objmap = (Map<String, List<ServerVO>>) rmv.getObject();
            RPatchVO rpatchVO = new RPatchVO();
            rpatchVO.setIndexNum(patchInstallVO.getIndexnum());
            rpatchVO.setPatchName(patchInstallVO.getPatchName());
            rpatchVO.setPatchpk(patchInstallVO.getPatchID());
            rpatchVO.setServicenum(server.getServicenum());
            if (null != objmap) {
                List<ServerVO> succList = objmap.get("succ");//补丁安装成功的节点，需卸载补丁
                if (succList != null && succList.size() > 0) {
                    RollBackTask task = new RollBackTask(succList, rpatchVO);
                    rmv = task.excuteTask();
                    // A rollback failure is only logged and does not change the step's error
                    // result.
                    if (rmv.getStatus() == 1) {
                        String msg = "补丁安装失败后，卸载补丁异常：" + rmv.getMessage();
                        logger.error(msg);
                    }
                }

                List<ServerVO> failList = objmap.get("fail");//补丁安装失败的节点
                if (failList != null && failList.size() > 0) {
                    // The same rpatchVO is reused, and the fail flag marks these nodes as ones
                    // where the install itself failed.
                    RollBackTask task = new RollBackTask(failList, rpatchVO);
                    task.setFail(true);//设置为失败节点
                    rmv = task.excuteTask();
                    if (rmv.getStatus() == 1) {
                        String msg = "补丁安装失败后，卸载补丁异常：" + rmv.getMessage();
                        logger.error(msg);
                    }
                }

            }
            // Snapshot deletion runs whether or not any node lists were returned.
            DeleteSnapshotFileTask rollBack = new DeleteSnapshotFileTask(server, rpatchVO);
            rmv = rollBack.excuteTask();
            if (rmv.getStatus() == 1) {
                String msg = "补丁备份回滚，删除备份信息异常：" + rmv.getMessage();
                logger.error(msg);
            }
            this.setStatus(InstallStepStatus.ERROR.ordinal());
            this.setMessage("补丁安装：失败！");
            this.setShowDetail(true);
            this.setDetail(result);
            // The batch message joins a fixed header to the raw error text from the install task.
            this.setBatchMessage("补丁安装失败！\n" + errMsg);
            patchInstallVO.setPass(false);
        }

    }
}
