/*
 * Checks the open-file limit reported for an application server against the configured threshold
 * and records the verdict on an InspectResultVO. execTarget reads the collected value from
 * resultMap under the target's node key, and the OS name under "os_name". It then takes one of
 * three paths: skip when the OS is unknown or Windows, fail when nothing was collected, or compare
 * the numbers. Each path sets the result's value, compare result, error and failed flags and
 * message before it is wrapped for return.
 */
package nc.cloudinspect.service.impl.tech.appserver;

import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class AppServerMaxOpenFileTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
		String resultValue = (String) resultMap.get(result.getTargetnode());
		String os_name = (String) resultMap.get("os_name");
		// An empty OS name is handled like Windows: the target is skipped with both flags "N", so
		// it counts as neither an error nor a failure.
		if (StringUtils.isEmpty(os_name) || StringUtils.contains(os_name, "Windows")) {
			result.setResultvalue(CompareResult.NULL.getDesc());
			result.setCompareresult(CompareResult.NULL.getDesc());
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(appSysStr);
		} else {
			// On a non-Windows host, missing data counts as a collection failure, so both flags
			// are "Y".
			if (StringUtils.isEmpty(resultValue)) {
				result.setResultvalue(CompareResult.NULL.getDesc());
				result.setCompareresult(CompareResult.NULL.getDesc());
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(failStr);
			} else {
				// The raw text is stored before parsing, so it stays in the result even when
				// parsing fails.
				result.setResultvalue(resultValue);
				String errMsg = null;
				try {
					// A value with decimals or surrounding blanks makes parseLong throw, which
					// lands in the outer catch.
					long rLong = Long.parseLong(resultValue);
					String sValue = result.getTargetvalue();
					try {
						long sLong = Long.parseLong(sValue);
						result.setIsfailed("N");
						result.setFailmessage(succStr);
						// The comparison is strict: 4096 against a threshold of 8192 gives LOW
						// with iserror "Y" but isfailed "N", while 8192 against 8192 gives NORMAL.
						if (rLong < sLong) {
							result.setCompareresult(CompareResult.LOW.getDesc());
							result.setIserror("Y");
						} else {
							result.setCompareresult(CompareResult.NORMAL.getDesc());
							result.setIserror("N");
						}
					} catch (Exception e) {
						// The threshold itself did not parse, so its message comes from
						// getStandardString with the literal "65535" and the configured text.
						errMsg = this.getStandardString("65535", sValue);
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
		// Every branch reaches this line, and the code is always 0; the verdict lives only in the
		// result's fields.
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}

}
