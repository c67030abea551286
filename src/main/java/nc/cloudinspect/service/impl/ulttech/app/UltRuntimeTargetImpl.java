/*
 * Reports each server's uptime from the "ip,seconds" lines found under the target's node in
 * resultMap. Each seconds value is converted to text by DateUtils.getDHMSStr and labelled with its
 * IP. On success the check is always marked NORMAL, since no threshold is applied. A missing map,
 * an empty list or any parse failure returns an error result instead.
 */
package nc.cloudinspect.service.impl.ulttech.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 检查项执行接口实现类-运行时间
 */
public class UltRuntimeTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);

		if (resultMap == null) {
			return generateErrReturnVO(result, failStr);
		}

		String targetNode = target.getTargetnode();
		List<String> resultList = (List<String>) resultMap.get(targetNode);

		if (CollectionUtils.isEmpty(resultList)) {
			return generateErrReturnVO(result, failStr);
		}

		List<String> normalList = new ArrayList<>();

		// A single malformed line aborts the whole check, for example a seconds field that
		// Long.parseLong rejects. Its exception message then becomes the error text, and no
		// partial list is reported.
		try {
			for (String resultStr : resultList) {
				String[] resultArr = StringUtils.split(resultStr, ",");
				String checkIP = resultArr[0];
				String checkValue = resultArr[1];
				long allSeconds = Long.parseLong(checkValue);
				checkValue = DateUtils.getDHMSStr(allSeconds);
	
				normalList.add("服务器（" + checkIP + "）：" + checkValue);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return generateErrReturnVO(result, e.getMessage());
		}

		if (CollectionUtils.isEmpty(normalList)) {
			return generateErrReturnVO(result, failStr);
		}

		// The converted entries are joined with the full-width semicolon, in the same order as the
		// incoming lines.
		result.setResultvalue(StringUtils.join(normalList, "；"));
		result.setFailmessage(succStr);
		// 对比结果
		result.setCompareresult(CompareResult.NORMAL.getDesc());
		// 是否异常
		result.setIserror("N");

		
		return new ReturnMsgVO(0, finiStr, result);
	}
	
}
