/*
 * Inspects one target by asking the agent on the server for the target node's check output and
 * turning that output into one inspection result. The connection check has to run first, because
 * its success object is the public key the info call needs. Each returned line either becomes a
 * per-server normal or abnormal entry, or is kept word for word as a failure. All entries are
 * joined into the result value.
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

public class UltETCDTargetImpl extends BaseInspectTargetImpl {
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

        // The agent payload is read as a JSON array of strings. An empty array leaves all three
        // lists empty, which leads to the failStr error below.
        List<String> resultList = JSONObject.parseObject(data,List.class);
        List<String> errorList = new ArrayList<>();
        List<String> normalList = new ArrayList<>();
        List<String> failList = new ArrayList<>();

        boolean flagS = false;
        for(String resultStr : resultList){
            // A matching line splits as type:ip,value. For example, "ETCD服务:node1,1" gives type
            // "ETCD服务", server "node1" and value "1". Any value other than "0" is reported as
            // 服务器（node1）：ETCD服务异常（1） and sets flagS.
            if(StringUtils.contains(resultStr,"服务:")){
                String[] subArr = StringUtils.split(resultStr,":");
                String checkType = subArr[0];
                String checkStr = subArr[1];
                String[] resultArr = StringUtils.split(checkStr,",");
                String checkIP = resultArr[0];
                String checkValue = resultArr[1];
                if(StringUtils.equals("0",checkValue)){
                    normalList.add("服务器（"+checkIP+"）："+checkType+"正常");
                }else{
                    flagS = true;
                    errorList.add("服务器（"+checkIP+"）："+checkType+"异常（"+checkValue+"）");
                }
            }else{
                flagS = true;
                failList.add(resultStr);
            }
        }

        // Appending after the loop puts unparsed lines first, then abnormal entries, then normal
        // ones, so problems lead the joined text.
        failList.addAll(errorList);
        failList.addAll(normalList);

        // This list can only be empty when the agent returned no lines, since every line lands in
        // exactly one of the three lists.
        if(CollectionUtils.isEmpty(failList)){
            return generateErrReturnVO(result,failStr);
        }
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
