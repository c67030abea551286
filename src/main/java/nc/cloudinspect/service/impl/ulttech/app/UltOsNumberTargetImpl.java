/*
 * Reports each server's OS word size, classifying every value as 64 or 32. Entries come as
 * "IP,value" under the target's node. Non-64 servers are listed first, then the rest, joined by
 * '；'. Any 32 classification makes the result ERROR with iserror Y; otherwise it is NORMAL with N.
 */
package nc.cloudinspect.service.impl.ulttech.app;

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
 * 超级终端巡检目标->系统位数
 *
 */
public class UltOsNumberTargetImpl extends BaseInspectTargetImpl {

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
		
		String resultStr, checkIP,checkValue;
		String[] resultArr;
		List<String> errorList = new ArrayList<String>();
		List<String> normalList = new ArrayList<String>();
		boolean flagS = false;
		for (Iterator<String> iterator = resultList.iterator(); iterator.hasNext();) {
			resultStr = iterator.next();
			resultArr = StringUtils.split(resultStr, ",");
			checkIP = resultArr[0];
			checkValue = resultArr[1];
			// This is a substring test. "x86_64" becomes 64, while "i686" becomes 32.
			if(StringUtils.contains(checkValue, "64")) {
				checkValue = "64";
				normalList.add("服务器（" + checkIP + "）：" + checkValue);
			}else {
				flagS = true;
				// Any value lacking "64" is shown as 32, whatever it actually says.
				checkValue = "32";
				errorList.add("服务器（" + checkIP + "）：" + checkValue);
			}
		}
		// Putting the flagged entries first makes servers classed as 32 appear at the front of the
		// text.
		errorList.addAll(normalList);
		
		if(CollectionUtils.isEmpty(errorList)) {
			return generateErrReturnVO(result, failStr);
		}
		result.setResultvalue(StringUtils.join(errorList, "；"));
		result.setFailmessage(succStr);
		if(flagS) {
			// ERROR, not LOW or HIGH, is used for a 32 classification.
			result.setCompareresult(CompareResult.ERROR.getDesc());
			result.setIserror("Y");
		}else {
			result.setCompareresult(CompareResult.NORMAL.getDesc());
			result.setIserror("N");
		}
		
		return new ReturnMsgVO(0, finiStr, result);
	}

	
}
