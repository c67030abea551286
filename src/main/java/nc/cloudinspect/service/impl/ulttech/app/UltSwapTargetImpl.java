/*
 * Reports swap usage per server from the "ip,value" lines found under the target's node, and
 * treats any value above zero as abnormal. Abnormal entries come before normal ones in the joined
 * result value. If any entry is above zero, the whole check is marked ERROR with iserror "Y";
 * otherwise it is NORMAL. Missing data returns an error built from failStr, and an unparseable
 * value returns the exception message.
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
 * 检查项执行接口实现类-交换空间大小
 */
public class UltSwapTargetImpl extends BaseInspectTargetImpl {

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

		List<String> errorList = new ArrayList<>();
		List<String> normalList = new ArrayList<>();
		boolean flagS = false;

		// The integer instance parses only the leading integer part, so "512.6" yields 512 and "0
		// KB" yields 0. A value with no leading digits throws ParseException, which the catch
		// below handles.
		NumberFormat nf = NumberFormat.getIntegerInstance();

		try {
			for (String resultStr : resultList) {
				String[] resultArr = StringUtils.split(resultStr, ",");
				String checkIP = resultArr[0];
				String checkValue = resultArr[1];
				// 大于0视为异常
				int f = nf.parse(checkValue).intValue();
				
				if (f > 0) {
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

		// Appending the normal entries after the abnormal ones puts the problem servers first in
		// the reported string.
		errorList.addAll(normalList);

		if (CollectionUtils.isEmpty(errorList)) {
			return generateErrReturnVO(result, failStr);
		}

		result.setResultvalue(StringUtils.join(errorList, "；"));
		result.setFailmessage(succStr);

		if (flagS) {
			// 对比结果
			result.setCompareresult(CompareResult.ERROR.getDesc());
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
