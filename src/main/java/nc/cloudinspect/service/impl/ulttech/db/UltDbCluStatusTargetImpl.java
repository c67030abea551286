/*
 * Judges master-slave replication status for a database cluster from the grouped inspection map.
 * The checks run in order: a null map, any "errMsg" entries, a missing node count, then a missing
 * list under the target's node key; each of these ends with an error result. A node count of
 * exactly "1" ends early as a normal standalone result. Each remaining entry is
 * "masterIP,slaveIP,status", where only "0" counts as in sync. Any other status marks the whole
 * item ERROR with iserror "Y".
 */
package nc.cloudinspect.service.impl.ulttech.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 巡检项目实现类
 *
 */
public class UltDbCluStatusTargetImpl extends BaseInspectTargetImpl {

	/**
	 * 执行方法
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		// Every return path below fills and returns this same result object.
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		// 空map，异常，直接返回
		if (resultMap == null) {
			return generateErrReturnVO(result, failStr);
		}
		// 获取远程命令执行不成功的字段
		List<String> errMsgList = (List<String>) resultMap.get("errMsg");
		if (CollectionUtils.isNotEmpty(errMsgList)) {
			return generateErrReturnVO(result, StringUtils.join(errMsgList, "；"));
		}
		List<String> nodeNumList = (List<String>) resultMap.get("ultdbnodes");
		// 没有返回值，异常，直接返回
		if (CollectionUtils.isEmpty(nodeNumList)) {
			return generateErrReturnVO(result, failStr);
		}
		// Only the first node-count value is consulted; any later ones are ignored.
		String nodeNum = nodeNumList.get(0);
		if (StringUtils.equals("1", nodeNum)) {
			result.setResultvalue("单机环境，无需检测。");
			result.setFailmessage(succStr);
			result.setCompareresult(CompareResult.NORMAL.getDesc());
			result.setIserror("N");
			return new ReturnMsgVO(0, finiStr, result);
		}
		// 获取目标值
		String targetNode = target.getTargetnode();
		// The target's node name selects the list, so it must match the key the grouping code
		// used, e.g. "ultdbclustatus".
		List<String> resultList = (List<String>) resultMap.get(targetNode);
		if (CollectionUtils.isEmpty(resultList)) {
			return generateErrReturnVO(result, failStr);
		}
		List<String> errorList = new ArrayList<String>();
		// 记录正常的值
		List<String> normalList = new ArrayList<String>();
		// 主从同步状态：
		// 0：成功
		// 其它：失败
		boolean flagS = false;
		for (String resultStr : resultList) {
			// 主节点IP,从节点IP,主从同步状态
			String[] resultArr = StringUtils.split(resultStr, ",");
			String masterIP = resultArr[0];
			String slaveIP = resultArr[1];
			String checkValue = resultArr[2];
			if (StringUtils.equals("0", checkValue)) {
				normalList.add("主节点（" + masterIP + "） 从节点（" + slaveIP + "）：正常");
				continue;
			}
			flagS = true;
			errorList.add("主节点（" + masterIP + "） 从节点（" + slaveIP + "）：异常");
		}
		// 合并正常和异常的结果
		errorList.addAll(normalList);
		if (CollectionUtils.isEmpty(errorList)) {
			return generateErrReturnVO(result, failStr);
		}
		// 设置检测结果的默认值
		result.setResultvalue(StringUtils.join(errorList, "；"));
		// succStr records that the check itself ran; an abnormal pair is expressed through the
		// compare result and iserror, not this message.
		result.setFailmessage(succStr);
		if (flagS) {
			// 设置默认的比较结果为“异常”
			result.setCompareresult(CompareResult.ERROR.getDesc());
			// 有异常则标记为是异常项
			result.setIserror("Y");
		} else {
			// 设置默认的比较结果为“正常”
			result.setCompareresult(CompareResult.NORMAL.getDesc());
			result.setIserror("N");
		}
		return new ReturnMsgVO(0, finiStr, result);
	}

}
