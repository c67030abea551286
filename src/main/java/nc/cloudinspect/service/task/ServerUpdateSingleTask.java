/*
 * Updates one server's agent to the version that infoMap lists for the agent's JRE, then checks
 * the result after the agent reconnects. It connects, reads the agent's JRE and versions, and
 * stops early when the agent is too old or already current. Otherwise it sends the package from
 * the mapped file path, sleeps, and polls the connection until it returns. It succeeds only if the
 * reported version then equals the target. Every failure message starts with a prefix of server
 * code, ip and port.
 */
package nc.cloudinspect.service.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;

public class ServerUpdateSingleTask extends BaseSingleTask {

    /**
     * Keyed by the JRE version string the agent reports. Each value supplies updateVersion and
     * serverFilePath.
     */
    private Map<String, JSONObject> infoMap;

    public ServerUpdateSingleTask(ServerVO server, Map<String, JSONObject> infoMap) {
        super();
        this.server = server;
        this.infoMap = infoMap;
    }


    @Override
    public ReturnMsgVO run() throws Exception {
        ReturnMsgVO rmv = null;

        String ip = server.getServerip();
        String port = server.getAgentport();
        String nchome = server.getNchome();
        String prefix = "【" + server.getServercode() + "(" + ip + ":" + port + ")】";

        boolean isUltimate = CloudInspect.cloudInspectController.getIsUltimate();

        AgentService agentService = new AgentService(ip, port);
        // The connection check depends on ultimate mode, and the same choice is repeated in each
        // later reconnection.
        if (isUltimate) {
            rmv = agentService.isConnectedUltimate();
        } else {
            rmv = agentService.isConnected(nchome);
        }

        if (rmv.getStatus() == 1) {
            rmv.setMessage(prefix + rmv.getMessage());
            return rmv;
        }
        //调用agent接口：获取服务端信息
        String agentPubKey = (String) rmv.getObject();
        rmv = agentService.getServerVersionOnly(agentPubKey);
        if (rmv.getStatus() == 1) {
            rmv.setMessage(prefix + rmv.getMessage());
            return rmv;
        }
        JSONObject json = (JSONObject) rmv.getObject();
        // The key spelled "jreVesion" must match the agent's JSON field. A JRE with no entry in
        // infoMap is reported as unsupported.
        String jreVersion = json.getString("jreVesion");

        JSONObject versionJson = infoMap.get(jreVersion);
        if (versionJson == null) {
            return new ReturnMsgVO(1, prefix + "未适配jre版本【" + jreVersion + "】");
        }
        String version = versionJson.getString("updateVersion");
        String agentVersion = json.getString("agentVersion");
        // When StringUtils.compare ranks "V3.4" at or above the agent's version, a failure is
        // returned with only the prefix and no update is sent.
        if (StringUtils.compare("V3.4", agentVersion) >= 0) {
            return new ReturnMsgVO(1, prefix);
        }
        String agentFVersion = json.getString("agentFVersion");

        // A target version that is equal to or older than the installed agentFVersion counts as
        // success without sending anything.
        int compare = StringUtils.compare(version, agentFVersion);
        if (compare == 0) {
            return new ReturnMsgVO(0, prefix);
        } else if (compare < 0) {
            return new ReturnMsgVO(0, prefix);
        }
        String serverFilePath = versionJson.getString("serverFilePath");
        PatchFileVO pfvo = new PatchFileVO(serverFilePath);
        byte[] data = pfvo.getFileBuff();
        rmv = agentService.serverUpdate(data);
        if (rmv.getStatus() == 1) {
            rmv.setMessage(prefix + rmv.getMessage());
            return rmv;
        }
        //暂停10s后再检查连接
        try {
            // First 10-second wait before checking whether the agent is reachable again after the
            // update is sent.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
        }
        int waitCount = 0;
        if (isUltimate) {
            rmv = agentService.isConnectedUltimate();
        } else {
            rmv = agentService.isConnected(nchome);
        }
        // Polls every 10 seconds up to 50 more times, about 510 seconds in total with the first
        // wait. An interrupted sleep still uses up one attempt without re-checking.
        while (rmv.getStatus() == 1 && waitCount < 50) {
            waitCount++;
            try {
                //如果连接失败，暂停10s再进行尝试，最多重试50次
                Thread.sleep(10000);
                if (isUltimate) {
                    rmv = agentService.isConnectedUltimate();
                } else {
                    rmv = agentService.isConnected(nchome);
                }
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
            }
        }
        if (rmv.getStatus() == 1) {
            return new ReturnMsgVO(1, prefix);
        }
        //调用agent接口：获取服务端信息
        String agentNPubKey = (String) rmv.getObject();
        rmv = agentService.getServerVersionOnly(agentNPubKey);
        if (rmv.getStatus() == 1) {
            rmv.setMessage(prefix);
            return rmv;
        }
        JSONObject jsonNew = (JSONObject) rmv.getObject();
        String agentFVersionNew = jsonNew.getString("agentFVersion");
        // Any agentFVersion other than the exact target after reconnecting is a failure.
        if (StringUtils.equals(version, agentFVersionNew) == true) {
            return new ReturnMsgVO(0, prefix);
        } else {
            return new ReturnMsgVO(1, prefix);
        }
    }
}
