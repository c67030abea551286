/*
 * Asks one server's agent to run conflict detection on the given paths, sent as a JSON array
 * string, together with the server's nchome and ip. On success it returns a JSON object with the
 * per-file results map, the server itself and whether it is the main server, which the aggregator
 * needs to pick the baseline. A failed connection or detection keeps the agent's status and adds a
 * prefix naming the server and its product directory.
 */
package nc.cloudinspect.service.task;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class SpecifiedPathConflictDetecteSingleTask extends BaseSingleTask {

    private List<String> paths;

    public SpecifiedPathConflictDetecteSingleTask(ServerVO server, List<String> paths) {
        super();
        this.server = server;
        this.paths = paths;
    }


    @Override
    public ReturnMsgVO run() throws Exception {
        ReturnMsgVO rmv = null;

        String ip = server.getServerip();
        String port = server.getAgentport();
        String nchome = server.getNchome();
        String prefix = "服务端【" + server.toString() + "-产品目录(" + nchome + ")】-";

        AgentService agentService = new AgentService(ip, port);
        rmv = agentService.isConnected(nchome);
        // Status 0 means connected, and the object returned is the agent public key needed by
        // conflictDetecte.
        if (rmv.getStatus() == 0) {
            //调用agent接口：冲突检测
            String agentPubKey = (String) rmv.getObject();
            rmv = agentService.conflictDetecte(agentPubKey,nchome,ip, JSONObject.toJSONString(paths));
            if (rmv.getStatus() == 0) {
                Map<String, JSONObject> map = (Map<String, JSONObject>) rmv.getObject();
                //返回server、map
                boolean ismaster = StringUtils.equals("Y", server.getIsmainserver());
                JSONObject json = new JSONObject();
                json.put("ismaster", ismaster);
                json.put("server", server);
                json.put("results", map);
                rmv = new ReturnMsgVO(0, json);
            } else {
                rmv.setMessage(prefix + rmv.getMessage());
            }
        } else {
            rmv.setMessage(prefix + rmv.getMessage());
        }
        return rmv;
    }
}
