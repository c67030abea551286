/*
 * Runs one inspection record step by step. It marks the record running, then sorts each step's
 * targets and splits them by scope. DB-side targets run once per step against dbServer with one
 * base-info map, collected on first need and kept for later steps. App-scope targets run on each
 * app server with agent data cached per server id in appInfoMap. Each target's implementation
 * class is loaded by name and its execTarget method called by reflection, and the outcome is saved
 * through inherited helpers as a normal, failed or cancelled result. The DB connection held in the
 * base info is closed after all steps, and only then is the record marked done.
 */
package nc.cloudinspect.service.thread;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.baseinfo.InspectModelService;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.enums.RecordStatus;
import nc.cloudinspect.service.impl.sapp.fi.SAppParamImpl;
import nc.cloudinspect.service.impl.tech.dbserver.DBServerInfoImpl;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectStepVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.SAppParamVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 系统巡检线程类（标准版/企业版）
 * Targets scoped to app servers (应用服务器, 网络参数, 安全补丁) run on every app server with the
 * data its agent collects; all other targets (tech DB, app, sapp) run once on the DB server with
 * the DB base info, plus the model params ("paramvo") for sapp targets.
 */
public class InspectThread extends BaseThread {
	private Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * Server that runs every target not matched by isAppScope.
	 */
	private ServerVO dbServer;
	// 各应用服务器采集的体检数据，按服务器ID缓存
	private Map<Long, ReturnMsgVO> appInfoMap = new HashMap<Long, ReturnMsgVO>();

	/**
	 * Stores collaborators and the plan in inherited fields. stepidList fixes the step order, and
	 * stepTargetMap needs a list for every id in it, because that list is sorted without a null
	 * check.
	 */
	public InspectThread(InspectModelService inspectModelService, InspectRecordService inspectRecordService,
			InspectRecordVO record, ServerVO dbServer, List<ServerVO> appServerList, List<Long> stepidList,
			Map<Long, List<InspectTargetVO>> stepTargetMap, float perScore) {
		this.threadName = "系统巡检";
		this.inspectModelService = inspectModelService;
		this.inspectRecordService = inspectRecordService;
		this.record = record;
		this.dbServer = dbServer;
		this.appServerList = appServerList;
		this.stepidList = stepidList;
		this.stepTargetMap = stepTargetMap;
		this.perScore = perScore;
	}

	@Override
	protected void excute() {
		//更新record状态为执行中
		record.setStatus(RecordStatus.RUN.ordinal());
		// A failed save of the running status is only logged; the inspection carries on.
		ReturnMsgVO rmv = inspectRecordService.saveInspectRecord(record);
		if(rmv.getStatus() == 1) {
			logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
		}
		// The DB info (with its open connection) is collected only when a step has a DB-side target.
		ReturnMsgVO dbInfo = null;
		//循环步骤
		for(Long stepid : stepidList) {
			//获取该步骤下的目标集合
			List<InspectTargetVO> targetList = stepTargetMap.get(stepid);
			//对targetList进行排序
			Collections.sort(targetList);
			// The split keeps the sorted order within each group. Sorting works on the map's own
			// list, so the caller sees it reordered.
			List<InspectTargetVO> appTargets = new ArrayList<InspectTargetVO>();
			List<InspectTargetVO> dbTargets = new ArrayList<InspectTargetVO>();
			for(InspectTargetVO target : targetList) {
				if(isAppScope(target)) {
					appTargets.add(target);
				}else {
					dbTargets.add(target);
				}
			}
			//更新步骤状态为执行中，并插入步骤执行时间
			rmv = runStep(stepid);
			// If the step can't be started or no step VO comes back, the step is closed at once
			// and none of its targets get a result.
			if(rmv.getStatus() == 1 || rmv.getObject() == null) {
				logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
				doneStep(stepid);
				continue;
			}
			InspectStepVO step = (InspectStepVO) rmv.getObject();
			//数据库服务器体检项（技术、应用、高级应用指标）
			if(!dbTargets.isEmpty()) {
				// Collected at most once per thread, and a failed result is kept too, so later
				// steps reuse the failure instead of retrying. If the run is already cancelled,
				// dbInfo stays null, and execTargets then only saves cancelled results.
				if(dbInfo == null && !isCanceled()) {
					dbInfo = getDBInfo();
				}
				// DB-side targets of a step always run before its app-scope targets.
				execTargets(step, stepid, dbServer, dbTargets, dbInfo);
			}
			//应用服务器体检项，循环服务器
			if(!appTargets.isEmpty()) {
				// The same app-scope targets are repeated for every server, in appServerList
				// order.
				for(ServerVO server : appServerList) {
					ReturnMsgVO appInfo = null;
					if(!isCanceled()) {
						appInfo = getAppInfo(server);
					}
					execTargets(step, stepid, server, appTargets, appInfo);
				}
			}
			//结束步骤，更新步骤状态为执行完毕，并更新步骤结束时间
			doneStep(stepid);
		}
		// The connection is closed only when collection succeeded; the base-info map holds it
		// under the key "connection".
		if(dbInfo != null && dbInfo.getStatus() == 0) {
			DBUtils.closeConnection((Connection) ((Map<String, Object>) dbInfo.getObject()).get("connection"));
		}
		//所有步骤执行完毕，将record状态改为完成（执行完毕），并插入结束时间
		done();
	}

	private boolean isAppScope(InspectTargetVO target) {
		String scope = target.getTargetscope();
		// The scope must match one of the three Chinese scope names exactly; any other scope runs
		// on the DB server.
		return StringUtils.equals(scope, "应用服务器") || StringUtils.equals(scope, "网络参数") || StringUtils.equals(scope, "安全补丁");
	}

	// 数据库服务器基础体检数据，含高级应用指标参数
	private ReturnMsgVO getDBInfo() {
		DBServerInfoImpl dbinfo = new DBServerInfoImpl();
		ReturnMsgVO rmv = dbinfo.getDBServerInfo(dbServer);
		// A failed collection is logged and returned as it is; execTargets turns it into a failed
		// result for each DB target.
		if(rmv.getStatus() == 1) {
			logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
		}else if(!StringUtils.isEmpty(record.getPk_orgs())) {
			Map<String, Object> resultMap = (Map<String, Object>) rmv.getObject();
			SAppParamVO paramvo = new SAppParamVO();
			// 组织主键以 in 条件使用：A,B -> 'A','B'
			paramvo.setPkOrgs("'" + record.getPk_orgs().replace(",", "','") + "'");
			paramvo.setCheckYear(record.getCheckyear());
			paramvo.setCheckMonth(record.getCheckmonth());
			paramvo.setCompareYear(record.getCompareyear());
			paramvo.setCompareMonth(record.getComparemonth());
			// The same map goes to getSAppParamVO and later to every DB target, so both work on
			// one shared map.
			resultMap.put("paramvo", paramvo);
			new SAppParamImpl().getSAppParamVO(resultMap);
		}
		return rmv;
	}

	// 应用服务器体检数据（服务端采集）
	private ReturnMsgVO getAppInfo(ServerVO server) {
		// The cache holds failures as well, so a server that could not be reached is not asked
		// again in later steps.
		ReturnMsgVO rmv = appInfoMap.get(server.getServerid());
		if(rmv != null) {
			return rmv;
		}
		AgentService agentService = new AgentService(server.getServerip(), server.getAgentport());
		rmv = agentService.isConnected(server.getNchome());
		if(rmv.getStatus() == 0) {
			// The connection check's object is passed on as a String, together with the server's
			// data source name and nchome.
			rmv = agentService.getServerInfo((String) rmv.getObject(), server.getDatasourcename(), server.getNchome());
			if(rmv.getStatus() == 0) {
				// The agent's Map<String,String> is copied into a HashMap<String,Object> so
				// targets get the map type that execTargets passes on.
				rmv = new ReturnMsgVO(0, rmv.getMessage(), new HashMap<String, Object>((Map<String, String>) rmv.getObject()));
			}
		}
		if(rmv.getStatus() == 1) {
			logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
		}
		appInfoMap.put(server.getServerid(), rmv);
		return rmv;
	}

	private void execTargets(InspectStepVO step, Long stepid, ServerVO server, List<InspectTargetVO> targetList, ReturnMsgVO info) {
		// A failed collection is recorded as a failed result for each target of this server.
		Map<String, Object> resultMap = null;
		// resultMap stays null when collection was skipped because of a cancel, or when it failed.
		if(info != null && info.getStatus() == 0) {
			resultMap = (Map<String, Object>) info.getObject();
		}
		for(InspectTargetVO target : targetList) {
			// Cancellation is checked before each target, so a cancel in the middle of a step
			// records every remaining target as cancelled.
			if(isCanceled()) {
				//保存取消结果
				saveCancledResult(server, stepid, target);
				continue;
			}
			//获取实现类（包名+类名）
			String implClassName = target.getTargetimplclass();
			//获取反射方法名
			String methodName = "execTarget";
			String errMsg = "";
			// Without collected data no target is invoked; the error reuses the collection
			// message.
			if(resultMap == null) {
				errMsg = implClassName + "类方法" + methodName + "执行存在错误：" + info.getMessage();
			}else {
				try {
					Class<?> c = Class.forName(implClassName);
					// The class must itself declare execTarget (getDeclaredMethod skips inherited
					// methods) with exactly these six parameter types, and it needs a no-arg
					// constructor; a new instance is made for every target.
					Method m = c.getDeclaredMethod(methodName, 
															new Class[] {Long.class,	//recordid
																		 String.class,	//reportdir
																		 ServerVO.class,	//server
																		 Long.class,	//stepid
																		 InspectTargetVO.class,	//target
																		 Map.class	//baseInfoMap
																		});
					//调用反射方法
					ReturnMsgVO rmv = (ReturnMsgVO) m.invoke(c.getDeclaredConstructor().newInstance(), record.getRecordid(), record.getReportdir(), server, stepid, target, resultMap);
					//判断该步骤执行是否存在错误
					if(rmv.getStatus() == 1) {
						// A status 1 from the target becomes a failed result that carries its
						// message.
						errMsg = implClassName + "类方法" + methodName + "执行存在错误：" + rmv.getMessage();
						logger.error("[" + threadName + "线程执行错误]-" + errMsg);
					}else {
						// The security patch target returns [result, counts].
						Object obj = rmv.getObject();
						// When the target returns an array, only its first element is saved as the
						// result.
						if(obj instanceof Object[]) {
							obj = ((Object[]) obj)[0];
						}
						//更新结果表信息
						saveNormalResult(step, (InspectResultVO) obj);
					}
				} catch (Exception e) {
					// Any exception from lookup, construction, invocation, the result cast or the
					// save becomes a failed result for this target.
					errMsg = implClassName + "类方法" + methodName + "调用存在异常：" + e.getMessage();
					logger.error("[" + threadName + "线程执行错误]-" + errMsg,e);
				}
			}
			// An empty errMsg means success, so each target gets at most one failed result here.
			if(!StringUtils.isEmpty(errMsg)) {
				//有错误信息则保存错误信息，isError=Y，errorMsg=errorMsg
				saveFailedResult(step, server, target, errMsg);
			}
		}
	}
}
