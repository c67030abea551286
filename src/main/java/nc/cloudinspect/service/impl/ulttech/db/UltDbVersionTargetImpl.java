/*
 * Checks that every server's MySQL version is at least the minimum held in the result's target
 * value. It fails early on a null map, on "errMsg" entries, or on an empty target list, and it
 * does not consult the node count. Each entry "IP,version" is compared with compareVersion. Any
 * version below the minimum marks the item LOW with iserror "Y", and lower versions are listed
 * first.
 */
package nc.cloudinspect.service.impl.ulttech.db;

import java.math.BigInteger;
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
 * 巡检项目实现类
 *
 */
public class UltDbVersionTargetImpl extends BaseInspectTargetImpl {

	/**
	 * 执行方法
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		// 空map，异常，直接返回
		if (resultMap == null) {
			return generateErrReturnVO(result, failStr);
		}
		// 获取远程命令执行不成功的字段
		List<String> errMsgList = (List<String>) resultMap.get("errMsg");
		if (CollectionUtils.isNotEmpty(errMsgList)) {
			return generateErrReturnVO(result, StringUtils.join(errMsgList, "；"));
		}
		// 获取目标值
		String targetNode = target.getTargetnode();
		List<String> resultList = (List<String>) resultMap.get(targetNode);
		if (CollectionUtils.isEmpty(resultList)) {
			return generateErrReturnVO(result, failStr);
		}
		// The minimum version is not validated up front; compareVersion copes with non-numeric
		// forms by comparing them as text.
		String sValue = result.getTargetvalue();
		List<String> errorList = new ArrayList<String>();
		// 记录正常的值
		List<String> normalList = new ArrayList<String>();
		// MySQL版本：
		// 大于等于目标值：正常
		// 小于目标值：异常
		boolean flagS = false;
		for (String resultStr : resultList) {
			// IP,MySQL版本
			String[] resultArr = StringUtils.split(resultStr, ",");
			String checkIP = resultArr[0];
			String checkValue = resultArr[1];
			// Only strictly lower versions fail; e.g. against "5.7", the version "5.7.30" compares
			// 5=5, 7=7, then 30 against a padded 0, so it is positive and normal.
			if (compareVersion(checkValue, sValue) < 0) {
				flagS = true;
				errorList.add("服务器（" + checkIP + "）：" + checkValue);
			} else {
				normalList.add("服务器（" + checkIP + "）：" + checkValue);
			}
		}
		// 合并正常和异常的结果
		errorList.addAll(normalList);
		if (CollectionUtils.isEmpty(errorList)) {
			return generateErrReturnVO(result, failStr);
		}
		// 设置检测结果的默认值
		result.setResultvalue(StringUtils.join(errorList, "；"));
		result.setFailmessage(succStr);
		if (flagS) {
			// 设置默认的比较结果为“低于”
			result.setCompareresult(CompareResult.LOW.getDesc());
			// 有异常则标记为是异常项
			result.setIserror("Y");
		} else {
			// 设置默认的比较结果为“正常”
			result.setCompareresult(CompareResult.NORMAL.getDesc());
			result.setIserror("N");
		}
		return new ReturnMsgVO(0, finiStr, result);
	}

	/**
	 * 按数字逐段比较版本号，无法按数字比较时按文本比较
	 */
	private static int compareVersion(String v1, String v2) {
		// A null on either side skips segment parsing and leaves the ordering to
		// StringUtils.compare.
		if (v1 == null || v2 == null) {
			return StringUtils.compare(v1, v2);
		}
		// Dots split the segments, so "5.7.30" becomes three parts to compare left to right.
		String[] a = v1.trim().split("\\.");
		String[] b = v2.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// Only leading digits of a segment are kept, so "30-log" becomes "30". A missing
			// trailing segment counts as "0", so "8.0" equals "8.0.0".
			String x = i < a.length ? a[i].trim().replaceAll("^(\\d*).*$", "$1") : "0";
			String y = i < b.length ? b[i].trim().replaceAll("^(\\d*).*$", "$1") : "0";
			// A segment with no leading digit, such as "x", abandons the numeric comparison and
			// compares the whole original strings as text.
			if (x.isEmpty() || y.isEmpty()) {
				return StringUtils.compare(v1, v2);
			}
			// BigInteger lets a long digit run compare without the overflow that int parsing would
			// hit.
			int c = new BigInteger(x).compareTo(new BigInteger(y));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

}
