/*
 * Runs a target check on a node through the server's agent and turns the returned status lines
 * into one inspection result. The connection test must succeed first, because it returns the
 * public key used to request the node's info. Lines containing "服务:" are split into a service name
 * and a code, where "0" is normal. Other lines are kept verbatim and make the whole result an
 * error.
 */
package nc.cloudinspect.service.impl.ulttech.k8s;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.commons.collections4.CollectionUtils;

public class UltKubeCmTargetImpl extends BaseInspectTargetImpl {
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir,
                                  ServerVO server, Long stepid, InspectTargetVO target,Map<String,Object> resultMap) {
        ReturnMsgVO rmv = null;
        InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);

        String ip = server.getServerip();
        String port = server.getAgentport();
        AgentService service = new AgentService(ip, port);
        rmv = service.isConnectedUltimate();
        if (rmv.getStatus() == 1) {
            return generateErrReturnVO(result,rmv.getMessage());
        }
        String agentPubKey = (String) rmv.getObject();

        String targetNode = target.getTargetnode();
        rmv = service.getUltimateServerInfo(agentPubKey,targetNode);
        // A failure status from the info call stops the run here, with the agent's message as the
        // error text.
        if (rmv.getStatus() == 1) {
            return generateErrReturnVO(result,rmv.getMessage());
        }

        String data = (String)rmv.getObject();

        List<String> resultList = JSONObject.parseObject(data,List.class);
        List<String> errorList = new ArrayList<>();
        List<String> normalList = new ArrayList<>();
        List<String> failList = new ArrayList<>();

        boolean flagS = false;
        for(String resultStr : resultList){
            // "X服务:0" splits into type "X服务" and value "0", producing "X服务正常". Any other value,
            // such as "X服务:2", produces "X服务异常（2）" and marks the check failed.
            if(StringUtils.contains(resultStr,"服务:")){
                String[] resultArr = StringUtils.split(resultStr,":");
                String checkType = resultArr[0];
                String checkValue = resultArr[1];
                if(StringUtils.equals("0",checkValue)){
                    normalList.add(checkType+"正常");
                }else{
                    flagS = true;
                    errorList.add(checkType+"异常（"+checkValue+"）");
                }
            }else{
                flagS = true;
                failList.add(resultStr);
            }
        }

        // Unparsed lines come first, then abnormal entries, then normal ones. An empty list means
        // the agent returned an empty array, which is reported with failStr.
        failList.addAll(errorList);
        failList.addAll(normalList);

        if(CollectionUtils.isEmpty(failList)){
            return generateErrReturnVO(result,failStr);
        }
        // Entries are joined with a full-width semicolon. The compare result is ERROR whenever
        // flagS was set, and NORMAL otherwise.
        result.setResultvalue(StringUtils.join(failList,"；"));
        result.setFailmessage(succStr);
        if(flagS){
            result.setCompareresult(CompareResult.ERROR.getDesc());
            result.setIserror("Y");
        }else{
            result.setCompareresult(CompareResult.NORMAL.getDesc());
            result.setIserror("N");
        }
        return new ReturnMsgVO(0, finiStr, result);
    }
}
