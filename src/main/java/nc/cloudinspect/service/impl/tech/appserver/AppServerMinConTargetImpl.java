/*
 * Checks a connection count from the application server against a configured ceiling and records
 * the verdict on an InspectResultVO. Every server is checked, with no OS or middleware gate. The
 * value is read from resultMap under the target's node key, and it and the threshold are both
 * parsed as int. A missing value is a failure, a value above the threshold is HIGH, and any parse
 * error is ERROR. The result always returns inside a ReturnMsgVO with code 0.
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

public class AppServerMinConTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
		String resultValue = (String) resultMap.get(result.getTargetnode());
		// An empty value sets both flags to "Y", because there is no gate that could explain its
		// absence.
		if (StringUtils.isEmpty(resultValue)) {
			result.setResultvalue(CompareResult.NULL.getDesc());
			result.setCompareresult(CompareResult.NULL.getDesc());
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(failStr);
		} else {
			result.setResultvalue(resultValue);
			String errMsg = null;
			try {
				// A non-integer or out-of-range value throws here and is handled by the outer
				// catch.
				int r = Integer.parseInt(resultValue);
				String sValue = result.getTargetvalue();
				try {
					int s = Integer.parseInt(sValue);
					result.setIsfailed("N");
					result.setFailmessage(succStr);
					// Here a value above the threshold is flagged: 12 against 8 gives HIGH with
					// iserror "Y", and 8 against 8 gives NORMAL.
					if (r > s) {
						result.setCompareresult(CompareResult.HIGH.getDesc());
						result.setIserror("Y");
					} else {
						result.setCompareresult(CompareResult.NORMAL.getDesc());
						result.setIserror("N");
					}
				} catch (Exception e) {
					// The threshold did not parse, so the literal "10" and the configured text
					// build the failure message.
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
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}

}
