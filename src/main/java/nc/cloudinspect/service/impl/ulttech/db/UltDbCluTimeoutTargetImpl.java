/*
 * Compares master-slave replication delay for each node pair against the integer threshold held in
 * the result's target value. It uses the same gating as the status check: a null map, "errMsg"
 * entries, or a missing node count or target list each give an error result. A node count of "1"
 * ends early as standalone and normal. Each entry "masterIP,slaveIP,delay" is parsed as an
 * integer. A delay strictly above the threshold marks the item HIGH with iserror "Y". The
 * threshold and each delay are reported with an "s" suffix.
 */
package nc.cloudinspect.service.impl.ulttech.db;

import java.text.NumberFormat;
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
public class UltDbCluTimeoutTargetImpl extends BaseInspectTargetImpl {

	/**
	 * 执行方法
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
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
		List<String> resultList = (List<String>) resultMap.get(targetNode);
		if (CollectionUtils.isEmpty(resultList)) {
			return generateErrReturnVO(result, failStr);
		}
		String sValue = result.getTargetvalue();
		int s = 0;
		// An integer-only NumberFormat parses from the start and stops at a fraction, so "30.5"
		// yields 30.
		NumberFormat nf = NumberFormat.getIntegerInstance();
		try {
			s = nf.parse(sValue).intValue();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// An unparseable threshold ends the check with a message built from key "10" and the
			// raw value.
			return generateErrReturnVO(result, getStandardString("10", sValue));
		}
		List<String> errorList = new ArrayList<String>();
		// 记录正常的值
		List<String> normalList = new ArrayList<String>();
		int f;
		boolean flagS = false;
		// Appended to each reported delay and to the stored threshold.
		String unit = "s";
		try {
			for (String resultStr : resultList) {
				// 主节点IP,从节点IP,主从同步时延
				String[] resultArr = StringUtils.split(resultStr, ",");
				String masterIP = resultArr[0];
				String slaveIP = resultArr[1];
				String checkValue = resultArr[2];
				// If a delay fails to parse or an entry lacks fields, the whole check fails
				// through the catch below; no partial result is kept.
				f = nf.parse(checkValue).intValue();
				// The comparison is strictly greater: with s = 30, a delay of 30 is normal and 31
				// is high.
				if (f > s) {
					flagS = true;
					errorList.add("主节点（" + masterIP + "） 从节点（" + slaveIP + "）：" + checkValue + unit);
				} else {
					normalList.add("主节点（" + masterIP + "） 从节点（" + slaveIP + "）：" + checkValue + unit);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return generateErrReturnVO(result, e.getMessage());
		}
		// 合并正常和异常的结果
		errorList.addAll(normalList);
		if (CollectionUtils.isEmpty(errorList)) {
			return generateErrReturnVO(result, failStr);
		}
		// 设置检测结果的默认值
		result.setResultvalue(StringUtils.join(errorList, "；"));
		// A threshold of "30" is stored as "30s" for display; the raw sValue is kept for the
		// concatenation.
		result.setTargetvalue(sValue + unit);
		result.setFailmessage(succStr);
		if (flagS) {
			// 设置默认的比较结果为“过高”
			result.setCompareresult(CompareResult.HIGH.getDesc());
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
