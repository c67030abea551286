/*
 * Decides whether the patch may go in, based on whether the application server is running. Batch
 * installs pass at once. Otherwise the step passes without any remote check when ClientCodeCheck
 * reports no stop is needed, or when the controller's static isNoStop flag is set; in that forced
 * case it passes with a warning. Only after that does it connect to the agent and ask whether NC
 * is running, and it fails with redo allowed if the connection fails, the check fails, or the
 * server is still up.
 */
package nc.cloudinspect.ui.patch.install.step;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.enums.InstallStepStatus;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.controller.setting.PatchInstallController;
import nc.cloudinspect.ui.patch.utils.ClientCodeCheck;
import nc.cloudinspect.ui.vo.PatchInstallVO;

/**
 * 环境启动检测
 */
public class ServerStartStep extends DefaultStep {
    public ServerStartStep(boolean isBatchInstall) {
        super(isBatchInstall);
        this.setStepName("环境是否启动检测");
        this.setIndex(3);
    }

    @Override
    public void processStep(PatchInstallVO patchInstallVO) throws Exception {
        //批量安装直接过
        if (this.isBatchInstall()) {
            this.setStatus(InstallStepStatus.PASS.ordinal());
            patchInstallVO.setPass(true);
            return;
        }
        // A true result means the patch code needs the server stopped, so only then is the remote
        // check done.
        boolean isNeed = new ClientCodeCheck().check();
        boolean isforce = PatchInstallController.isNoStop;
        // Forcing wins over the check: when isNoStop is set the status is WARN even if no stop was
        // needed.
        if (!isNeed || isforce) {
            if (isforce) {
                this.setStatus(InstallStepStatus.WARN.ordinal());
                this.setMessage("环境选择确认界面选择了不停机安装补丁，强制打补丁。");
                patchInstallVO.setPass(true);
            } else {
                this.setStatus(InstallStepStatus.PASS.ordinal());
                this.setMessage("补丁代码无需应用服务器环境停机，可以打入补丁。");
                patchInstallVO.setPass(true);
            }
            return;
        }
        ServerVO server = patchInstallVO.getInfo();
        String ip = server.getServerip();
        String port = server.getAgentport();
        String nchome = server.getNchome();
        // The check address defaults to the address used to reach the agent.
        String checkip = ip;
        AgentService as = new AgentService(ip, port);
        ReturnMsgVO rmv = as.isConnected(nchome);
        int status = rmv.getStatus();
        if (status == 0) {
            String agentPubKey = (String) rmv.getObject();
            //做了ip映射时，用内网地址检测NC启动状态
            if (StringUtils.equals("Y", server.getIsipmap())) {
                // With an IP map, only the NC start check uses the LAN address; the agent is still
                // contacted at serverip.
                checkip = server.getLanip();
            }
            rmv = as.checkNCIsStart(agentPubKey, nchome, checkip);
            status = rmv.getStatus();
            if (status == 0) {
                String result = (String) rmv.getObject();
                // A non-empty result means the server is still running, and its text is shown as
                // the detail; a null or empty result passes.
                if (!StringUtils.isEmpty(result)) {
                    this.setStatus(InstallStepStatus.ERROR.ordinal());
                    this.setMessage("应用服务器环境未停机，不能打入补丁！");
                    this.setShowDetail(true);
                    this.setDetail(result);
                    // Each error branch in this step allows redo, so the user can stop the server
                    // or restore the connection and run the check again.
                    this.setCanRedo(true);
                    patchInstallVO.setPass(false);
                } else {
                    this.setStatus(InstallStepStatus.PASS.ordinal());
                    this.setMessage("应用服务器环境已停机，可以打入补丁。");
                    patchInstallVO.setPass(true);
                }
            } else {
                this.setStatus(InstallStepStatus.ERROR.ordinal());
                this.setMessage("检查应用服务器环境启动情况失败！");
                this.setShowDetail(true);
                this.setDetail("检查应用服务器环境启动情况失败！" + rmv.getMessage());
                this.setCanRedo(true);
                patchInstallVO.setPass(false);
            }
        } else {
            this.setStatus(InstallStepStatus.ERROR.ordinal());
            this.setMessage("服务端连接失败！");
            this.setShowDetail(true);
            this.setDetail("服务端连接失败！" + rmv.getMessage());
            this.setCanRedo(true);
            patchInstallVO.setPass(false);
        }

    }
}
