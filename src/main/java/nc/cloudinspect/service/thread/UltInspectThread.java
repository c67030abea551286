/*
 * Runs a system inspection as a worker thread with the same step, server and target loops as the
 * patch scan, plus two collection stages. Before any step, excute generates server info for each
 * application server. Inside the step loop, steps 26 and 27 first gather an OS info map or a
 * database info map for each server. That map is passed as the last argument to every target's
 * execTarget call for that server, and other steps pass null. Successful results go to
 * saveNormalResult, failures and exceptions become failed results, and cancellation turns the
 * remaining pairs into cancelled results.
 */
package nc.cloudinspect.service.thread;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.baseinfo.InspectModelService;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.enums.RecordStatus;
import nc.cloudinspect.service.impl.ulttech.app.UltOSInfoTargetImpl;
import nc.cloudinspect.service.impl.ulttech.db.UltDBInfoTargetImpl;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectStepVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 系统巡检线程类
 *
 */
public class UltInspectThread extends BaseThread {
	private org.apache.logging.log4j.Logger logger = LogManager.getLogger(this.getClass());
	
	/**
	 * Stores the same references as the other workers, plus perScore in an inherited field;
	 * nothing in this class reads it.
	 */
	public UltInspectThread(InspectModelService inspectModelService, InspectRecordService inspectRecordService,
			InspectRecordVO record, List<ServerVO> appServerList, List<Long> stepidList,
			Map<Long, List<InspectTargetVO>> stepTargetMap, float perScore) {
		this.threadName = "系统巡检";
		this.inspectModelService = inspectModelService;
		this.inspectRecordService = inspectRecordService;
		this.record = record;
		this.appServerList = appServerList;
		this.stepidList = stepidList;
		this.stepTargetMap = stepTargetMap;
		this.perScore = perScore;
	}

	@Override
	protected void excute() {
		//更新record状态为执行中
		record.setStatus(RecordStatus.RUN.ordinal());
		ReturnMsgVO rmv = inspectRecordService.saveInspectRecord(record);
		if(rmv.getStatus() == 1) {
			logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());			
		}
		//1.先进行系统采集
		for(ServerVO server : appServerList) {
			// A failure to generate one server's info is only logged, and the step loop still runs
			// for that server.
			UltOSInfoTargetImpl osinfo = new UltOSInfoTargetImpl();
			rmv = osinfo.generateServerInfo(server);
			if(rmv.getStatus() == 1) {
				logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());			
			}
		}
		//获取recordid
		Long recordid = record.getRecordid();
		//循环步骤
		for(Long stepid : stepidList) {
			//获取该步骤下的目标集合
			List<InspectTargetVO> targetList = stepTargetMap.get(stepid);
			//对targetList进行排序
			Collections.sort(targetList);
			//更新步骤状态为执行中，并插入步骤执行时间
			rmv = runStep(stepid);
			// A step that cannot be marked running is closed with doneStep and skipped, so later
			// steps still run.
			if(rmv.getStatus() == 1 || rmv.getObject() == null) {
				logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
				doneStep(stepid);
				continue;
			}
			InspectStepVO step = (InspectStepVO) rmv.getObject();
			//检查线程是否停止执行
			if(isCanceled()) {
				//为该步骤所有服务器和目标保存取消结果
				for(ServerVO server : appServerList) {
					for(InspectTargetVO target : targetList) {
						//保存取消结果
						saveCancledResult(server, stepid, target);
					}
				}
			}else {
				//循环服务器
				for(ServerVO server : appServerList) {
					if(isCanceled()) {
						for(InspectTargetVO target : targetList) {
							//保存取消结果
							saveCancledResult(server, stepid, target);
						}
						continue;
					}
					Map<String, Object> resultMap = null;
					// stepid is a Long compared with an int literal, so it is unboxed and compared
					// by value. If collection fails, resultMap stays null and the targets still
					// run with a null map.
					if(stepid == 26) {
						//2.操作系统信息采集
						UltOSInfoTargetImpl osinfo = new UltOSInfoTargetImpl();
						//2.1 生成采集的系统信息到map中
						rmv = osinfo.getAllOSInfoMap(server);
						//2.2 获取到systeminfoMap，用于后续判断
						if(rmv.getStatus() == 0)
							resultMap = (Map<String, Object>) rmv.getObject();
					}
					if(stepid == 27) {
						//3.数据库性能采集
						UltDBInfoTargetImpl dbinfo = new UltDBInfoTargetImpl();
						rmv = dbinfo.getAllDBInfoMap(server);
						//3.1 获取到dbinfoMap，用于后续巡检
						if(rmv.getStatus() == 0)
							resultMap = (Map<String, Object>) rmv.getObject();
					}
					
					rmv = null;
					for(InspectTargetVO target : targetList) {

						if(isCanceled()) {
							//保存取消结果
							saveCancledResult(server, stepid, target);
							continue;
						}
						//获取实现类（包名+类名）
						String implClassName = target.getTargetimplclass();
						//获取反射方法名
						String methodName = "execTarget";
						// An empty errMsg means success; an error status or a caught exception
						// fills it, and the check after the try then saves a failed result.
						String errMsg = "";
						try {
							// Each target's class is loaded by name and must declare execTarget
							// with these six parameter types and a no-argument constructor; a new
							// instance is created for every target on every server.
							Class<?> c = Class.forName(implClassName);
							Method m = c.getDeclaredMethod(methodName, 
																	new Class[] {Long.class,	//recordid
																				 String.class,	//userid	
													 							 ServerVO.class,	//server
																				 Long.class,	//stepid
																				 InspectTargetVO.class,	//target
																				 Map.class	//baseInfoMap	
																				});
							//调用反射方法
							rmv = (ReturnMsgVO) m.invoke(c.getDeclaredConstructor().newInstance(), recordid, null, server, stepid, target, resultMap);
							//判断该步骤执行是否存在错误
							if(rmv.getStatus() == 1) {
								//线程执行存在错误，更新到执行结果表中，错误信息：rmv.getMessage()
								errMsg = implClassName + "类方法" + methodName + "执行存在错误：" + rmv.getMessage();
								logger.error("[" + threadName + "线程执行错误]-" + errMsg);
							}else {
								//获取执行结果
								InspectResultVO result = (InspectResultVO) rmv.getObject();
								//更新结果表信息
								saveNormalResult(step, result);
							}
						} catch (Exception e) {
							//线程执行存在异常，更新到执行结果表中，错误信息：e.getMessage()
							errMsg = implClassName + "类方法" + methodName + "调用存在异常：" + e.getMessage();
							// Missing classes, wrong signatures, bad casts and exceptions thrown
							// inside execTarget all end up here, and the message becomes errMsg.
							logger.error("[" + threadName + "线程执行错误]-" + errMsg,e);
						}
						if(!StringUtils.isEmpty(errMsg)) {
							//有错误信息则保存错误信息，isError=Y，errorMsg=errorMsg
							saveFailedResult(step, server, target, errMsg);
						}
					}
				}
			}
			//结束步骤，更新步骤状态为执行完毕，并更新步骤结束时间
			doneStep(stepid);
		}
		//所有步骤执行完毕，将record状态改为完成（执行完毕），并插入结束时间
		done();
	}
}
