/*
 * Produces the Elasticsearch cluster inspection result for one server from its agent's report.
 * isConnectedUltimate supplies the public key that getUltimateServerInfo needs along with the
 * target node. Each returned cluster line is then graded healthy, warning or abnormal, and the
 * grades are joined into one result text that is an error if anything was not healthy.
 */
package nc.cloudinspect.service.impl.ulttech.mw;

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

@SuppressWarnings("restriction")
public class UltElasticsearchClusterTargetImpl extends BaseInspectTargetImpl {

  /**
   * Agent failures (status 1) end the run through generateErrReturnVO with the agent's message.
   */
  @Override
  public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
      InspectTargetVO target, Map<String, Object> resultMap) {
    ReturnMsgVO rmv = null;
    InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
    String ip = server.getServerip();
    String port = server.getAgentport();
    AgentService service = new AgentService(ip, port);
    rmv = service.isConnectedUltimate();
    if (rmv.getStatus() == 1) {
      return generateErrReturnVO(result, rmv.getMessage());
    }
    String agentPubKey = (String) rmv.getObject();

    String targetNode = target.getTargetnode();
    rmv = service.getUltimateServerInfo(agentPubKey, targetNode);
    if (rmv.getStatus() == 1) {
      return generateErrReturnVO(result, rmv.getMessage());
    }
    String data = (String) rmv.getObject();
    List<String> resultList = JSONObject.parseObject(data, List.class);
    List<String> errorList = new ArrayList<>();
    List<String> normalList = new ArrayList<>();
    List<String> failList = new ArrayList<>();
    boolean hasMw = true;
    boolean flagS = false;
    for (String resultStr : resultList) {
      String checkType;
      // A "无" entry is treated as a standalone environment: parsing stops and earlier entries are
      // dropped.
      if (StringUtils.equals("无", resultStr)) {
        hasMw = false;
        break;
      } else if (StringUtils.contains(resultStr, "集群:")) {
        // Example: a line "集群:es1,1" gives checkType "集群:es1" and code "1", recorded as
        // "集群:es1警告"; code "0" gives "健康" and any other code gives "异常".
        String[] resultArr = StringUtils.split(resultStr, ",");
        checkType = resultArr[0];
        String checkValue = resultArr[1];
        if (StringUtils.equals("0", checkValue)) {
          normalList.add(checkType + "健康");
        } else if (StringUtils.equals("1", checkValue)) {
          flagS = true;
          errorList.add(checkType + "警告");
        } else {
          flagS = true;
          errorList.add(checkType + "异常");
        }
      } else {
        // Lines without "集群:" are kept verbatim and mark the result as an error.
        flagS = true;
        failList.add(resultStr);
      }
    }

    // 无安装，更改成功提示
    if (!hasMw) {
      result.setResultvalue("单机环境，无需检测。");
      result.setFailmessage(succStr);
      result.setCompareresult(CompareResult.NORMAL.getDesc());
      result.setIserror("N");
      return new ReturnMsgVO(0, finiStr, result);
    }

    // failList is reused as the output list: unrecognized lines first, then warning and abnormal
    // grades, then healthy ones, joined by "；" with no trailing separator.
    failList.addAll(errorList);
    failList.addAll(normalList);
    // This is empty only when the agent returned an empty array, which is reported as an error
    // with failStr.
    if (CollectionUtils.isEmpty(failList)) {
      return generateErrReturnVO(result, failStr);
    }
    String checkValues = StringUtils.join(failList, "；");
    result.setResultvalue(checkValues);
    result.setFailmessage(succStr);
    if (flagS) {
      result.setCompareresult(CompareResult.ERROR.getDesc());
      result.setIserror("Y");
    } else {
      result.setCompareresult(CompareResult.NORMAL.getDesc());
      result.setIserror("N");
    }
    return new ReturnMsgVO(0, finiStr, result);
  }
}
