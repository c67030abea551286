/*
 * Shared base for inspection targets. Each subclass implements execTarget to fill an
 * InspectResultVO and wrap it in a ReturnMsgVO. To do this it draws on common message strings, a
 * per-instance logger, and helpers that build the initial result, formatted validation messages
 * and a standard error result.
 */
package nc.cloudinspect.service.impl;

import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseInspectTargetImpl {
	
	/**
	 * Created with the runtime subclass, so log entries carry the concrete target class name.
	 */
	public Logger logger = LogManager.getLogger(this.getClass());
	
	public String succStr = "体检指标执行成功！";
	public String failStr = "体检指标数据未能成功获取！";
	public String standardStr = "体检指标标准值设置错误！";
	public String resultStr = "体检指标结果值格式错误！";
	public String toduStr = "体检指标数据获取暂未实现！";
	public String finiStr = "体检指标处理完成！";
	public String appSysStr = "当前应用服务器操作系统不支持此项体检指标！";
	public String appMwStr = "当前应用服务器中间件类型不支持此项体检指标！";
	public String dbTypeStr = "当前数据库类型不支持此项体检指标！";
	public String dbTypeErrStr = "获取数据库类型失败！";
	public String dbVersionStr = "当前数据库版本不支持此项体检指标！";
	public String dbVersionErrStr = "获取数据库版本失败！";
	public String dbMemStr = "未设置数据库服务器物理内存大小信息！";
	public String ncVersionStr = "当前NC版本不支持此项体检指标！";
	public String ncVersionErrStr = "获取NC版本失败！";
	public String countErrStr = "获取总数量失败！";
	
	/**
	 * resultMap carries values gathered before this target runs; the subclasses shown read the
	 * keys dbtype, productversion and connection from it.
	 */
	public abstract ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap);
	
	/**
	 * 
	 * @Description: 初始化体检结果信息
	 */
	public InspectResultVO getInitInspectResult(Long recordid, ServerVO server, Long stepid, InspectTargetVO target) {
		return new InspectResultVO(recordid, server, stepid, target);
	}
	
	/**
	 * Builds a message such as standardStr followed by the current and example values, each
	 * wrapped in 【】.
	 */
	public String getStandardString(String exampleStr, String currentStr) {
		return standardStr + "当前标准值为：【" + currentStr + "】; 正确取值示例：【" + exampleStr + "】。";
	}
	
	public String getResultString(String currentStr) {
		return resultStr + "当前结果值为：【" + currentStr + "】。";
	}

	/**
	 * 
	 * @Description: 设置异常结果信息，并返回处理结果信息
	 */
	public ReturnMsgVO generateErrReturnVO(InspectResultVO result, String failMsg) {
		// Marks the result as both an error and a failure, with NULL's description as its value.
		// The returned status is still 0 with finiStr, the same as on a success path.
		result.setResultvalue(CompareResult.NULL.getDesc());
		result.setCompareresult(CompareResult.ERROR.getDesc());
		result.setIserror("Y");
		result.setIsfailed("Y");
		result.setFailmessage(failMsg);
		return new ReturnMsgVO(0, finiStr, result);
	}

}
