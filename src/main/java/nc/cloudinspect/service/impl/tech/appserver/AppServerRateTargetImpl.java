/*
 * Checks a percentage rate reported by the application server against a configured percentage
 * ceiling and records the verdict on an InspectResultVO. Every server is checked, with no OS or
 * middleware gate. The value read from resultMap under the target's node key and the threshold are
 * both parsed with a percent NumberFormat into fractions and compared as floats. A missing value
 * is a failure, a rate above the threshold is HIGH, and any parse error is ERROR. The result
 * always returns in a ReturnMsgVO with code 0.
 */
package nc.cloudinspect.service.impl.tech.appserver;

import java.text.NumberFormat;
import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class AppServerRateTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
		String resultValue = (String) resultMap.get(result.getTargetnode());
		// An empty value is a collection failure with both flags "Y".
		if (StringUtils.isEmpty(resultValue)) {
			result.setResultvalue(CompareResult.NULL.getDesc());
			result.setCompareresult(CompareResult.NULL.getDesc());
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(failStr);
		} else {
			String errMsg = null;
			// The percent format uses the default locale and divides by 100, so "85%" parses to
			// 0.85. Both values need the percent suffix, because text without it fails to parse.
			NumberFormat nf = NumberFormat.getPercentInstance();
			result.setResultvalue(resultValue);
			try {
				float r = nf.parse(resultValue).floatValue();
				String sValue = result.getTargetvalue();
				try {
					float s = nf.parse(sValue).floatValue();
					result.setIsfailed("N");
					result.setFailmessage(succStr);
					// Parsing "90%" against a "70%" threshold gives 0.9 > 0.7, which is HIGH with
					// iserror "Y". An equal or lower rate gives NORMAL.
					if (r > s) {
						result.setCompareresult(CompareResult.HIGH.getDesc());
						result.setIserror("Y");
					} else {
						result.setCompareresult(CompareResult.NORMAL.getDesc());
						result.setIserror("N");
					}
				} catch (Exception e) {
					// The threshold is not a valid percentage, so the literal "80%" and the
					// configured text are used for the message.
					errMsg = this.getStandardString("80%", sValue);
					logger.error(e.getMessage(), e);
					result.setCompareresult(CompareResult.ERROR.getDesc());
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(errMsg);
				}
			} catch (Exception e) {
				// The collected rate did not parse, so both flags are "Y" and the message is built
				// from the raw value.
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
