/*
 * Checks each server's open file descriptor limit against a configured minimum and records one
 * inspection result. The threshold and each value are parsed as integers from the "IP,value"
 * entries under the target's node. Servers below the minimum are listed first, then the rest,
 * joined by '；'. Any server below the minimum makes the result LOW with iserror Y; otherwise it is
 * NORMAL with N.
 */
package nc.cloudinspect.service.impl.ulttech.app;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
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
 * 超级终端应用巡检目标->打开文件描述符
 *
 */
public class UltOpenFileTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(final Long recordid, final String reportdir, final ServerVO server, final Long stepid,
			final InspectTargetVO target, final Map<String, Object> resultMap) {

		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);

		if(resultMap == null) {
			return generateErrReturnVO(result, failStr);
		}
		
		String targetNode = target.getTargetnode();
		List<String> resultList = (List<String>)resultMap.get(targetNode);
		if(CollectionUtils.isEmpty(resultList)) {
			return generateErrReturnVO(result, failStr);
		}
		
		// The minimum is the initial result's target value, parsed with the integer format.
		String sValue = result.getTargetvalue();
		int s = 0;
		NumberFormat nf = NumberFormat.getIntegerInstance();
		try {
			s = nf.parse(sValue).intValue();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// An unparsable minimum fails the check with a message built from the sample "65535"
			// and the configured text.
			return generateErrReturnVO(result, getStandardString("65535", sValue));
		}
		
		String resultStr, checkIP,checkValue;
		String[] resultArr;
		List<String> errorList = new ArrayList<String>();
		List<String> normalList = new ArrayList<String>();
		boolean flagS = false;
		try {
			for (Iterator<String> iterator = resultList.iterator(); iterator.hasNext();) {
				resultStr = iterator.next();
				resultArr = StringUtils.split(resultStr, ",");
				checkIP = resultArr[0];
				checkValue = resultArr[1];
				int f = nf.parse(checkValue).intValue();
				// Here, unlike the percentage checks, a smaller value is the problem. With a
				// minimum of 65535, a server reporting 1024 is flagged and one reporting exactly
				// 65535 is normal.
				if(f < s) {
					flagS = true;
					errorList.add("服务器（" + checkIP + "）：" + checkValue);
					continue;
				}
				normalList.add("服务器（" + checkIP + "）：" + checkValue);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// A malformed entry aborts the batch with the exception's message.
			return generateErrReturnVO(result, e.getMessage());
		}
		errorList.addAll(normalList);
		
		if(CollectionUtils.isEmpty(errorList)) {
			return generateErrReturnVO(result, failStr);
		}
		
		
		result.setResultvalue(StringUtils.join(errorList, "；"));
		result.setFailmessage(succStr);
		if(flagS) {
			// LOW rather than HIGH reports that a server is under the required count.
			result.setCompareresult(CompareResult.LOW.getDesc());
			result.setIserror("Y");
		}else {
			result.setCompareresult(CompareResult.NORMAL.getDesc());
			result.setIserror("N");
		}
		
		return new ReturnMsgVO(0, finiStr, result);
	}

	
}
