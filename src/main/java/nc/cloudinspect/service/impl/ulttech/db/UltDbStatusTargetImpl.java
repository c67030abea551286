/*
 * Reports whether the MySQL service is up on each server listed under the target's node key. It
 * fails early on a null map, on any "errMsg" entries, or on an empty target list. Unlike the
 * replication checks, it does not consult the node count, so standalone servers are checked too.
 * Each entry is "IP,status", where only "0" counts as normal. Any other status marks the item
 * ERROR with iserror "Y".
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
public class UltDbStatusTargetImpl extends BaseInspectTargetImpl {

	/**
	 * 执行方法
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		// Each return path below fills and returns this same result object.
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
		// 获取目标值
		String targetNode = target.getTargetnode();
		// The key comes from the target definition, e.g. "ultdbstatus" as produced by the grouping
		// code.
		List<String> resultList = (List<String>) resultMap.get(targetNode);
		if (CollectionUtils.isEmpty(resultList)) {
			return generateErrReturnVO(result, failStr);
		}
		List<String> errorList = new ArrayList<String>();
		// 记录正常的值
		List<String> normalList = new ArrayList<String>();
		// MySQL服务：
		// 0：正常
		// 其它：异常
		boolean flagS = false;
		for (String resultStr : resultList) {
			// IP,MySQL服务是否正常
			String[] resultArr = StringUtils.split(resultStr, ",");
			String checkIP = resultArr[0];
			String checkValue = resultArr[1];
			if (StringUtils.equals("0", checkValue)) {
				normalList.add("服务器（" + checkIP + "）：正常");
				continue;
			}
			flagS = true;
			errorList.add("服务器（" + checkIP + "）：异常");
		}
		// 合并正常和异常的结果
		errorList.addAll(normalList);
		if (CollectionUtils.isEmpty(errorList)) {
			return generateErrReturnVO(result, failStr);
		}
		// 设置检测结果的默认值
		result.setResultvalue(StringUtils.join(errorList, "；"));
		// succStr means the check completed; the service state itself is carried by the compare
		// result and iserror.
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
