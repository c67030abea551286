/*
 * Inspects an ingress-related target by asking the server's agent for the target node's status
 * lines and summarising them into one inspection result. The connection call comes first, and the
 * public key it returns is handed to the info call. Lines with "服务:" carry a service name and a
 * status code, and "0" means normal. Any other line is copied through as a failure. Entries are
 * ordered failures first, then joined.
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

public class UltIngressTargetImpl extends BaseInspectTargetImpl {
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
        // Besides the key, the agent needs the target node so it knows which checks to run and
        // return.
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
            // Here a line is split only on ':'. For example, "X服务:0" becomes type "X服务" with value
            // "0", giving "X服务正常". "X服务:5" gives "X服务异常（5）" and sets flagS.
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

        // Appending after the loop puts unrecognised lines first, then abnormal entries, then
        // normal entries. This list is only empty when the agent returned no lines at all.
        failList.addAll(errorList);
        failList.addAll(normalList);

        if(CollectionUtils.isEmpty(failList)){
            return generateErrReturnVO(result,failStr);
        }
        result.setResultvalue(StringUtils.join(failList,"；"));
        result.setFailmessage(succStr);
        // flagS drives the outcome: true gives ERROR with iserror "Y", and false gives NORMAL with
        // "N".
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
