/*
 * Checks each server's packet loss percentage against a configured threshold and records one
 * inspection result for the batch. The "IP,value" entries come from the map under the target's
 * node. Values and threshold are both parsed with the percent format, and servers above the
 * threshold are listed ahead of the others, joined by '；'. A single server over the threshold
 * makes the whole result HIGH with iserror Y; otherwise it is NORMAL with N.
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
 * 超级终端-应用巡检目标->丢包率
 *
 */
public class UltNetLoseTargetImpl extends BaseInspectTargetImpl {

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
		
		// The threshold comes from the initial result's target value, parsed as a percentage, so
		// "0%" gives 0.0.
		String sValue = result.getTargetvalue();
		float s = 0.0f;
		NumberFormat nf = NumberFormat.getPercentInstance();
		try {
			s = nf.parse(sValue).floatValue();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// When the threshold cannot be parsed, the message pairs the sample "0%" with the
			// configured text and no server is checked.
			return generateErrReturnVO(result, getStandardString("0%", sValue));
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
				float f = nf.parse(checkValue).floatValue();
				// The comparison is strictly greater. With threshold "0%", a server reporting
				// "0.5%" (0.005) is flagged and one reporting "0%" stays normal.
				if(f > s) {
					flagS = true;
					errorList.add("服务器（" + checkIP + "）：" + checkValue);
					continue;
				}
				normalList.add("服务器（" + checkIP + "）：" + checkValue);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// A malformed or unparsable entry anywhere aborts the whole batch with the exception's
			// message.
			return generateErrReturnVO(result, e.getMessage());
		}
		errorList.addAll(normalList);
		
		if(CollectionUtils.isEmpty(errorList)) {
			return generateErrReturnVO(result, failStr);
		}
		
		result.setResultvalue(StringUtils.join(errorList, "；"));
		result.setFailmessage(succStr);
		// One flagged server is enough to mark the entire result HIGH.
		if(flagS) {
			result.setCompareresult(CompareResult.HIGH.getDesc());
			result.setIserror("Y");
		}else {
			result.setCompareresult(CompareResult.NORMAL.getDesc());
			result.setIserror("N");
		}
		
		return new ReturnMsgVO(0, finiStr, result);
	}

	
}
