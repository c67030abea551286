/*
 * Runs the FastDFS middleware check on one server through its agent and condenses the reply into
 * one inspection result. execTarget checks that the agent is reachable and passes the string it
 * returns into a request for the target node's data. It reads that data as a JSON list of check
 * lines and files each line under its IP as a normal or error label, or keeps it as an
 * unrecognised line. The labels are joined into a summary. Any error or unrecognised line makes
 * the result an error, and an entry equal to "无" reports the middleware as not deployed.
 */
package nc.cloudinspect.service.impl.ulttech.mw;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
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

public class UltFastDFSTargetImpl extends BaseInspectTargetImpl {

    /**
     * Returns status 0 with the filled result on a completed check, or the base class's error
     * result when the agent fails or reports nothing.
     */
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server,
                                  Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
        ReturnMsgVO rmv = null;
        // 初始化检测结果VO对象
        InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
        //检测中间件
        String ip = server.getServerip();
        String port = server.getAgentport();
        AgentService service = new AgentService(ip, port);
        //检测是否联通agent
        rmv = service.isConnectedUltimate();
        // Status 1 means the agent is unreachable; otherwise the returned object is the string
        // needed by the next agent call.
        if (rmv.getStatus() == 1) {
            return generateErrReturnVO(result, rmv.getMessage());
        }
        String agentPubKey = (String) rmv.getObject();
        String targetNode = target.getTargetnode();
        rmv = service.getUltimateServerInfo(agentPubKey,targetNode);
        if (rmv.getStatus() == 1) {
            return generateErrReturnVO(result, rmv.getMessage());
        }
        String data = (String) rmv.getObject();
        // Each array element is expected to be one check line, either a service line with "服务:" or
        // a port line with "端口连通性:".
        List<String> resultList = (List<String>) JSONObject.parseObject(data,List.class);
        List<String> ipList = new ArrayList<>();
        List<String> eipList = new ArrayList<>();
        // Every IP gets both lists as soon as it is first seen, so the later get calls for it
        // always find a list.
        Map<String,List<String>> errorMap = new HashMap<>();
        Map<String,List<String>> normalMap = new HashMap<>();
        List<String> failList = new ArrayList<>();
        boolean hasMw = true;
        // Turns true on any failed check or unrecognised line and selects ERROR or NORMAL at the
        // end.
        boolean flagS = false;
        for (String resultStr : resultList) {
            // Hitting "无" abandons the loop, and earlier entries are ignored because the
            // not-deployed branch returns first.
            if(StringUtils.equals("无",resultStr)){
                hasMw = false;
                break;
            }
            // The name before ':' is used unchanged; from "X服务:A,0" the IP is A, the value is 0,
            // and the label is "X服务正常".
            if(StringUtils.contains(resultStr,"服务:")){
                String[] subArr = StringUtils.split(resultStr,":");
                String checkType = subArr[0];
                String checkStr = subArr[1];
                String[] resultArr = StringUtils.split(checkStr,",");
                String checkIP = resultArr[0];
                String checkValue = resultArr[1];
                // IPs keep first-seen order, which fixes their order in the summary.
                if(!ipList.contains(checkIP)){
                    ipList.add(checkIP);
                    List<String> normalList = new ArrayList<>();
                    normalMap.put(checkIP,normalList);
                    List<String> errorList = new ArrayList<>();
                    errorMap.put(checkIP,errorList);
                }
                // Any value other than exactly "0" counts as a failure and records the IP in
                // eipList.
                if(StringUtils.equals("0",checkValue)){
                    List<String> normalList = normalMap.get(checkIP);
                    normalList.add(checkType + "正常");
                    continue;
                }
                flagS = true;
                if(!eipList.contains(checkIP)){
                    eipList.add(checkIP);
                }
                List<String> errorList = errorMap.get(checkIP);
                errorList.add(checkType + "异常");
            }else if (StringUtils.contains(resultStr,"端口连通性:")){
                // The port is the name with "端口连通性" removed, so "22122端口连通性:A,0" adds "端口22122连通"
                // to A's normal labels.
                String[] subArr = StringUtils.split(resultStr,":");
                String checkType = subArr[0];
                String checkPort = StringUtils.replace(checkType,"端口连通性","");
                String checkStr = subArr[1];
                String[] resultArr = StringUtils.split(checkStr,",");
                String checkIP = resultArr[0];
                String checkValue = resultArr[1];
                if(!ipList.contains(checkIP)){
                    ipList.add(checkIP);
                    List<String> normalList = new ArrayList<>();
                    normalMap.put(checkIP,normalList);
                    List<String> errorList = new ArrayList<>();
                    errorMap.put(checkIP,errorList);
                }
                if(StringUtils.equals("0",checkValue)){
                    List<String> normalList = normalMap.get(checkIP);
                    normalList.add("端口" + checkPort + "连通");
                    continue;
                }
                flagS = true;
                if(!eipList.contains(checkIP)){
                    eipList.add(checkIP);
                }
                List<String> errorList = errorMap.get(checkIP);
                errorList.add("端口" + checkPort + "未连通");
            }else {
                // Unrecognised lines are reported word for word and count as failures.
                flagS = true;
                failList.add(resultStr);
            }
        }
        // Not deployed counts as a normal, error-free result.
        if(!hasMw){
            result.setResultvalue("未部署该中间件，无需检测。");
            result.setFailmessage(succStr);
            result.setCompareresult(CompareResult.NORMAL.getDesc());
            result.setIserror("N");
            return new ReturnMsgVO(0,finiStr,result);
        }

        StringBuffer sb = new StringBuffer();
        // Unrecognised lines lead the summary, each ended by "；".
        if(CollectionUtils.isNotEmpty(failList)){
            sb.append(StringUtils.join(failList,"；")+"；");
        }
        if(CollectionUtils.isNotEmpty(eipList)){
            for (String checkIP : eipList) {
                // The IP is removed so the normal-only loop does not print it again; its error
                // labels are listed before its normal ones.
                ipList.remove(checkIP);
                List<String> valueList = new ArrayList<>();
                valueList.addAll(errorMap.get(checkIP));
                valueList.addAll(normalMap.get(checkIP));
                sb.append("服务器（" + checkIP +"）：" + StringUtils.join(valueList,"，") + "；");
            }
        }
        if(CollectionUtils.isNotEmpty(ipList)){
            for (String checkIP : ipList) {
                List<String> valueList = new ArrayList<>();
                valueList.addAll(normalMap.get(checkIP));
                sb.append("服务器（" + checkIP +"）：" + StringUtils.join(valueList,"，") + "；");
            }
        }
        // For error IP A and healthy IP B the text is "服务器（A）：…；服务器（B）：…；", and the final "；" is
        // removed before it is stored.
        String checkVlaues = sb.toString();
        // This is reached only with an empty agent list, since every entry contributes at least a
        // "；".
        if(StringUtils.isEmpty(checkVlaues)){
            return generateErrReturnVO(result,failStr);
        }
        //将检测结果放入结果集
        checkVlaues = StringUtils.substring(checkVlaues,0,checkVlaues.length()-1);
        result.setResultvalue(checkVlaues);
        //设置是否存在异常
        if(flagS){
            result.setCompareresult(CompareResult.ERROR.getDesc());
            result.setIserror("Y");
        }else {
            result.setCompareresult(CompareResult.NORMAL.getDesc());
            result.setIserror("N");
        }
        return new ReturnMsgVO(0,finiStr,result);
    }
}
