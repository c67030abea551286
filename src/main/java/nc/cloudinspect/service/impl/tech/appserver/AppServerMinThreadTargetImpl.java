/*
 * Checks a WAS thread count against a configured minimum and records the verdict on an
 * InspectResultVO. It follows the same flow as the maximum-thread check but uses its own fallback
 * literal. Servers of any other middleware type are skipped. For WAS servers the value read from
 * resultMap under the target's node key is compared with the threshold as int. Every outcome sets
 * the value, compare result, both flags and message, and then comes back in a ReturnMsgVO with
 * code 0.
 */
package nc.cloudinspect.service.impl.tech.appserver;

import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.MiddleWareType;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class AppServerMinThreadTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
		String resultValue = (String) resultMap.get(result.getTargetnode());
		String mwType = server.getMiddlewaretype();
		// A null, empty or non-WAS middleware type means the check does not apply; both flags are
		// "N" and the message is appMwStr.
		if (StringUtils.isEmpty(mwType) || !StringUtils.equals(mwType, MiddleWareType.WAS.getDesc())) {
			result.setResultvalue(CompareResult.NULL.getDesc());
			result.setCompareresult(CompareResult.NULL.getDesc());
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(appMwStr);
		} else {
			// An empty reading is treated as not yet available rather than failed, so both flags
			// stay "N".
			if (StringUtils.isEmpty(resultValue)) {
				result.setResultvalue(CompareResult.NULL.getDesc());
				result.setCompareresult(CompareResult.NULL.getDesc());
				result.setIserror("N");
				result.setIsfailed("N");
				result.setFailmessage(toduStr);
			} else {
				result.setResultvalue(resultValue);
				String errMsg = null;
				try {
					// A value such as "7.5" or one beyond int range throws and is reported through
					// getResultString.
					int r = Integer.parseInt(resultValue);
					String sValue = result.getTargetvalue();
					try {
						int s = Integer.parseInt(sValue);
						result.setIsfailed("N");
						result.setFailmessage(succStr);
						// Equality passes: 10 against 10 gives NORMAL, while 7 against 10 gives
						// LOW with iserror "Y" and isfailed "N".
						if (r < s) {
							result.setCompareresult(CompareResult.LOW.getDesc());
							result.setIserror("Y");
						} else {
							result.setCompareresult(CompareResult.NORMAL.getDesc());
							result.setIserror("N");
						}
					} catch (Exception e) {
						// The threshold is unparsable, so the literal "10" and the configured text
						// go to getStandardString.
						errMsg = this.getStandardString("10", sValue);
						logger.error(e.getMessage(), e);
						result.setCompareresult(CompareResult.ERROR.getDesc());
						result.setIserror("Y");
						result.setIsfailed("Y");
						result.setFailmessage(errMsg);
					}
				} catch (Exception e) {
					errMsg = this.getResultString(resultValue);
					logger.error(e.getMessage(), e);
					result.setCompareresult(CompareResult.ERROR.getDesc());
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(errMsg);
				}
			}
		}
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}

}
