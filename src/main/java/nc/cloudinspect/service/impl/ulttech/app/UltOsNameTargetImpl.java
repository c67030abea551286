/*
 * Lists the operating system name reported for each server as "服务器（IP）：name", joined by '；'. When
 * entries exist it always records NORMAL with iserror N, since no value is compared.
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
 * 超级终端巡检目标->系统名称
 *
 */
public class UltOsNameTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(final Long recordid, final String reportdir, final ServerVO server, final Long stepid,
			final InspectTargetVO target, final Map<String, Object> resultMap) {

		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);

		if(resultMap == null) {
			return generateErrReturnVO(result, failStr);
		}
		
		String targetNode = target.getTargetnode();
		// The list holds "IP,value" strings grouped under the target's node. A missing or empty
		// list fails with failStr.
		List<String> resultList = (List<String>)resultMap.get(targetNode);
		if(CollectionUtils.isEmpty(resultList)) {
			return generateErrReturnVO(result, failStr);
		}
		String resultStr, checkIP,checkValue;
		String[] resultArr;
		List<String> normalList = new ArrayList<String>();
		for (Iterator<String> iterator = resultList.iterator(); iterator.hasNext();) {
			resultStr = iterator.next();
			resultArr = StringUtils.split(resultStr, ",");
			checkIP = resultArr[0];
			checkValue = resultArr[1];
			// The value is taken as is. An entry with no second part throws, because there is no
			// try block here.
			normalList.add("服务器（" + checkIP + "）：" + checkValue);
		}
		
		if(CollectionUtils.isEmpty(normalList)) {
			return generateErrReturnVO(result, failStr);
		}
		result.setResultvalue(StringUtils.join(normalList, "；"));
		result.setFailmessage(succStr);
		// Name differences between servers never raise an error.
		result.setCompareresult(CompareResult.NORMAL.getDesc());
		result.setIserror("N");
		
		return new ReturnMsgVO(0, finiStr, result);
	}

	
}
