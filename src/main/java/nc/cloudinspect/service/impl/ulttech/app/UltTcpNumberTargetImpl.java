/*
 * Compares each server's TCP connection count, taken from the "ip,count" lines under the target's
 * node, against the threshold held in the result's target value. Counts above the threshold are
 * listed first and mark the check HIGH with iserror "Y"; otherwise the check is NORMAL. An
 * unparseable threshold returns an error built by getStandardString. An unparseable count returns
 * the exception message.
 */
package nc.cloudinspect.service.impl.ulttech.app;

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
 * 检查项执行接口实现类-TCP连接数
 */
public class UltTcpNumberTargetImpl extends BaseInspectTargetImpl {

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

		// The threshold is read from result rather than from target, so it is whatever
		// getInitInspectResult placed there.
		String sValue = result.getTargetvalue();
		// 阈值s
		int s = 0;

		NumberFormat nf = NumberFormat.getIntegerInstance();

		try {
			// The integer-only format turns "100.5" into 100. An empty or non-numeric threshold
			// throws and is reported through getStandardString, given "3000" and the raw value.
			s = nf.parse(sValue).intValue();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return generateErrReturnVO(result, getStandardString("3000", sValue));
		}

		List<String> errorList = new ArrayList<>();
		List<String> normalList = new ArrayList<>();
		boolean flagS = false;

		try {
			for (String resultStr : resultList) {
				String[] resultArr = StringUtils.split(resultStr, ",");
				String checkIP = resultArr[0];
				String checkValue = resultArr[1];
				int f = nf.parse(checkValue).intValue();
				// The comparison is strictly greater than: with s = 100, a count of 100 stays
				// normal and 101 is high. The same NumberFormat parses both the threshold and the
				// counts, so both are truncated the same way.
				if (f > s) {
					flagS = true;
					errorList.add("服务器（" + checkIP + "）：" + checkValue);
				} else {
					normalList.add("服务器（" + checkIP + "）：" + checkValue);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return generateErrReturnVO(result, e.getMessage());
		}

		// Over-threshold servers come first, followed by the normal ones, before joining with the
		// full-width semicolon.
		errorList.addAll(normalList);

		if (CollectionUtils.isEmpty(errorList)) {
			return generateErrReturnVO(result, failStr);
		}

		result.setResultvalue(StringUtils.join(errorList, "；"));
		result.setFailmessage(succStr);

		if (flagS) {
			// 对比结果
			result.setCompareresult(CompareResult.HIGH.getDesc());
			// 是否异常
			result.setIserror("Y");
		} else {
			// 对比结果
			result.setCompareresult(CompareResult.NORMAL.getDesc());
			// 是否异常
			result.setIserror("N");
		}

		return new ReturnMsgVO(0, finiStr, result);

	}

}
