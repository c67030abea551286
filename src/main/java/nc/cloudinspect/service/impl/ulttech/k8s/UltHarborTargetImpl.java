/*
 * Checks Harbor on a target node through the server's agent and folds the reported lines into one
 * inspection result. The agent connection call must come first, since the key it returns is
 * required for the server-info request. Lines that begin with "Harbor" carry a name and a status
 * code separated by a comma. Any other line is treated as a failure message and copied into the
 * result unchanged.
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

public class UltHarborTargetImpl extends BaseInspectTargetImpl {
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
        if (rmv.getStatus() == 1) {
            return generateErrReturnVO(result,rmv.getMessage());
        }

        String data = (String)rmv.getObject();

        // The agent object is a JSON string that is parsed as a list of lines. With no lines, the
        // run ends with the failStr error below.
        List<String> resultList = JSONObject.parseObject(data,List.class);
        List<String> errorList = new ArrayList<>();
        List<String> normalList = new ArrayList<>();
        List<String> failList = new ArrayList<>();

        boolean flagS = false;
        for(String resultStr : resultList){
            // Only the start of the line is tested, and a single comma split is made. "HarborX,3"
            // gives type "HarborX" and value "3", which produces "HarborX异常（3）". "HarborX,0"
            // produces "HarborX正常".
            if(StringUtils.startsWith(resultStr,"Harbor")){
                String[] resultArr = StringUtils.split(resultStr,",");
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

        // The order is unparsed lines, then abnormal entries, then normal entries. This list is
        // empty only if the agent sent no lines.
        failList.addAll(errorList);
        failList.addAll(normalList);

        if(CollectionUtils.isEmpty(failList)){
            return generateErrReturnVO(result,failStr);
        }
        result.setResultvalue(StringUtils.join(failList,"；"));
        result.setFailmessage(succStr);
        // One failing or unrecognised line is enough to mark the whole result ERROR with iserror
        // "Y".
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
