/*
 * Checks each server's memory usage percentage against a configured threshold and records one
 * inspection result for the whole batch. It reads the "IP,value" entries stored under the target's
 * node. It parses the threshold and every value as percentages and lists the servers above the
 * threshold first, then the rest, joined by '；'. If any server is above the threshold, the whole
 * result becomes HIGH with iserror Y; otherwise it is NORMAL with N.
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
 * 超级终端-应用巡检目标->内存使用率
 *
 */
public class UltMemRateTargetImpl extends BaseInspectTargetImpl {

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
		
		// The threshold is the initial result's target value. The percent format turns "80%" into
		// 0.8, so both sides of the later comparison are fractions.
		String sValue = result.getTargetvalue();
		float s = 0.0f;
		NumberFormat nf = NumberFormat.getPercentInstance();
		try {
			s = nf.parse(sValue).floatValue();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// A threshold that cannot be parsed ends the check, with a message built from the
			// sample "80%" and the configured text.
			return generateErrReturnVO(result, getStandardString("80%", sValue));
		}
		
		//服务器检测输出结果： 203.0.113.30,17.64% \n 203.0.113.54,16.15% \n 203.0.113.63,73.47%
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
				// The comparison is strictly greater. With a threshold of 0.8, "73.47%" (0.7347)
				// and exactly "80%" are normal, while "85.10%" (0.851) is flagged.
				if(f > s) {
					flagS = true;
					errorList.add("服务器（" + checkIP + "）：" + checkValue);
					continue;
				}
				normalList.add("服务器（" + checkIP + "）：" + checkValue);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any entry that cannot be split into two parts or parsed aborts the whole batch with
			// the exception's message, so no partial list is recorded.
			return generateErrReturnVO(result, e.getMessage());
		}
		// Appending the normal entries after the flagged ones puts servers over the threshold at
		// the front of the joined text.
		errorList.addAll(normalList);
		
		if(CollectionUtils.isEmpty(errorList)) {
			return generateErrReturnVO(result, failStr);
		}
		
		
		result.setResultvalue(StringUtils.join(errorList, "；"));
		result.setFailmessage(succStr);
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
