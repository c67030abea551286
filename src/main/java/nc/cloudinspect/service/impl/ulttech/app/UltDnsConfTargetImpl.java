/*
 * Checks each server's DNS configuration by querying the inspection agent directly rather than
 * reading resultMap. execTarget first checks the agent at the server's IP and agent port, then
 * passes the key it returns along with the target's node to fetch a JSON list of strings. Only
 * entries starting with "dns:" are used; each is "ip,code", where "0" means correct and anything
 * else incorrect. Incorrect servers are listed first, and any one makes the item ERROR with "Y".
 */
package nc.cloudinspect.service.impl.ulttech.app;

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

/**
 * 主机DNS配置
 *
 */
@SuppressWarnings("unchecked")
public class UltDnsConfTargetImpl extends BaseInspectTargetImpl {

    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
        // 执行结果
        ReturnMsgVO rmv = null;
        // The result record is prepared before contacting the agent so every early return can
        // carry it.
        InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
        String ip = server.getServerip();
        String port = server.getAgentport();
        AgentService service = new AgentService(ip, port);
        // 首先判断智能巡检Agent的连通性
        rmv = service.isConnectedUltimate();
        // Status 1 from the agent call means failure and its message becomes the item's error.
        if (rmv.getStatus() == 1) {
            return this.generateErrReturnVO(result, rmv.getMessage());
        }

        // The object returned by the connectivity check is the agent's key, which the data request
        // needs.
        String agentPubKey = (String)rmv.getObject();
        String targetNode = target.getTargetnode();
        rmv = service.getUltimateServerInfo(agentPubKey, targetNode);
        // Same status rule as the connectivity check: 1 is a failure.
        if (rmv.getStatus() == 1) {
            return this.generateErrReturnVO(result, rmv.getMessage());
        }
        String data = (String)rmv.getObject();

        // 返回的是List<String>，String = 检查项 + ： + 检查结果
        List<String> resultList = (List<String>)JSONObject.parseObject(data, List.class);

        // 异常
        List<String> errorList = new ArrayList<String>();
        // 正常
        List<String> normalList = new ArrayList<String>();
        boolean flagS = false;
        for (String resultStr : resultList) {
            // Entries for other check items share this list and are skipped.
            if (!StringUtils.startsWith(resultStr, "dns:")) {
                continue;
            }

            // Removes the prefix so the rest splits into the server and the result code.
            resultStr = StringUtils.replace(resultStr, "dns:", "");
            String[] resultArr = StringUtils.split(resultStr, ",");
            String checkIP = resultArr[0];
            String checkValue = resultArr[1];
            // 配置正确
            if (StringUtils.equals("0", checkValue)) {
                normalList.add("服务器（" + checkIP + "）：" + "配置正确");
            }
            // 配置错误
            else {
                flagS = true;
                errorList.add("服务器（" + checkIP + "）：" + "配置不正确");
            }
        }

        errorList.addAll(normalList);
        // 没有检测到有效信息
        if (CollectionUtils.isEmpty(errorList)) {
            // Reached when the list held no "dns:" entries, so no server could be judged.
            return this.generateErrReturnVO(result, failStr);
        }

        // E.g. "dns:A,1" and "dns:B,0" give "服务器（A）：配置不正确；服务器（B）：配置正确".
        String checkValues = StringUtils.join(errorList, "；");
        result.setResultvalue(checkValues);
        result.setFailmessage(succStr);

        if (flagS) {
            // ERROR is used because this check is pass or fail rather than a high or low value.
            result.setCompareresult(CompareResult.ERROR.getDesc());
            result.setIserror("Y");
        }
        else {
            result.setCompareresult(CompareResult.NORMAL.getDesc());
            result.setIserror("N");
        }

        return new ReturnMsgVO(0, finiStr, result);
    }
}
