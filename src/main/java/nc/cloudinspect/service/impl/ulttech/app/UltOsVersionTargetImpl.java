/*
 * Turns the per-server operating system version lines found under the target's node in resultMap
 * into one report value. Each "ip,value" line becomes a labelled entry, and every entry is
 * reported as it is, with no comparison against a threshold. When any data is present the check is
 * marked NORMAL with iserror "N"; a missing map or an empty list returns an error result built
 * from failStr.
 */
package nc.cloudinspect.service.impl.ulttech.app;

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
 * 检查项执行接口实现类-操作系统版本
 */
public class UltOsVersionTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);

		if (resultMap == null) {
			return generateErrReturnVO(result, failStr);
		}

		String targetNode = target.getTargetnode();
		// Each element is expected in the form "ip,value", and only the first two comma-separated
		// fields are read.
		List<String> resultList = (List<String>) resultMap.get(targetNode);

		if (CollectionUtils.isEmpty(resultList)) {
			return generateErrReturnVO(result, failStr);
		}

		List<String> normalList = new ArrayList<>();

		for (String resultStr : resultList) {
			String[] resultArr = StringUtils.split(resultStr, ",");
			String checkIP = resultArr[0];
			String checkValue = resultArr[1];

			normalList.add("服务器（" + checkIP + "）：" + checkValue);
		}

		// normalList gets one entry per element of resultList, so it can only be empty here if
		// resultList was.
		if (CollectionUtils.isEmpty(normalList)) {
			return generateErrReturnVO(result, failStr);
		}

		result.setResultvalue(StringUtils.join(normalList, "；"));
		result.setFailmessage(succStr);
		// 对比结果
		result.setCompareresult(CompareResult.NORMAL.getDesc());
		// 是否异常
		result.setIserror("N");

		return new ReturnMsgVO(0, finiStr, result);
	}
	
}
