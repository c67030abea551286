/*
 * Checks Grafana health on a target node through the server's agent and records the outcome as one
 * inspection result. It first verifies the agent connection, which returns the public key, then
 * passes that key with the target node to fetch the check lines. Lines carrying "Grafana:" become
 * per-domain normal or abnormal entries; any other line is kept as is and counts as a failure.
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

public class UltGrafanaTargetImpl extends BaseInspectTargetImpl {
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir,
                                  ServerVO server, Long stepid, InspectTargetVO target,Map<String,Object> resultMap) {
        ReturnMsgVO rmv = null;
        InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);

        String ip = server.getServerip();
        String port = server.getAgentport();
        AgentService service = new AgentService(ip, port);
        rmv = service.isConnectedUltimate();
        // Status 1 means the agent call failed. The run then stops with an error result holding
        // the agent's message, and no parsing is attempted.
        if (rmv.getStatus() == 1) {
            return generateErrReturnVO(result,rmv.getMessage());
        }
        String agentPubKey = (String) rmv.getObject();

        String targetNode = target.getTargetnode();
        rmv = service.getUltimateServerInfo(agentPubKey,targetNode);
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
            // A line such as "Grafana:host1,2" splits on ':' into type "Grafana" and "host1,2".
            // The second part then splits on ',' into host "host1" and value "2". Only "0" counts
            // as normal, so this line yields 域名（host1）：Grafana异常（2）.
            if(StringUtils.contains(resultStr,"Grafana:")){
                String[] subArr = StringUtils.split(resultStr,":");
                String checkType = subArr[0];
                String checkStr = subArr[1];
                String[] resultArr = StringUtils.split(checkStr,",");
                String checkIP = resultArr[0];
                String checkValue = resultArr[1];
                if(StringUtils.equals("0",checkValue)){
                    normalList.add("域名（"+checkIP+"）："+checkType+"正常");
                }else{
                    flagS = true;
                    errorList.add("域名（"+checkIP+"）："+checkType+"异常（"+checkValue+"）");
                }
            }else{
                flagS = true;
                failList.add(resultStr);
            }
        }

        // Unrecognised lines stay at the front, followed by abnormal and then normal entries. They
        // are joined with a full-width semicolon.
        failList.addAll(errorList);
        failList.addAll(normalList);

        if(CollectionUtils.isEmpty(failList)){
            return generateErrReturnVO(result,failStr);
        }
        result.setResultvalue(StringUtils.join(failList,"；"));
        result.setFailmessage(succStr);
        // flagS alone picks the outcome: any unrecognised line or non-zero value makes the result
        // ERROR with iserror "Y".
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
