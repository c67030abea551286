/*
 * Runs a security patch scan as a worker thread. excute marks the record as running and then goes
 * through the step ids in order. For each step it sorts that step's targets and runs each target
 * against each application server: it loads the target's implementation class at runtime and calls
 * its execTarget method. A successful target returns a result plus six warning counts, and these
 * are summed into the counters below. After the last step those sums set the record's score before
 * done() is called. saveNormalResult saves each result, and for results flagged as errors it caps
 * and rounds the record's score and raises the step's error count.
 */
package nc.cloudinspect.service.thread;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.baseinfo.InspectModelService;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.enums.RecordStatus;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectStepVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PatchScanThread extends BaseThread {
	/**
	 * The six counters declared below start at zero for each thread instance and only grow. excute
	 * adds indices 0–5 of each successful target's count array to them, and saveNormalResult reads
	 * the unrepaired medium and high totals while the scan is still running.
	 */
	private org.apache.logging.log4j.Logger logger = LogManager.getLogger(this.getClass());
	//总体高级警示数
	private int allHnum = 0;
	//总体中级警示数
	private int allMnum = 0;
	//总体低级警示数
	private int allLnum = 0;
	//未修复高级警示数
	private int unHnum = 0;
	//未修复中级警示数
	private int unMnum = 0;
	//未修复低级警示数
	private int unLnum = 0;
	
	/**
	 * Stores references to the services, record, servers, ordered step ids and per-step target
	 * lists in inherited fields; the lists are not copied here, so excute later sorts the caller's
	 * target lists in place.
	 */
	public PatchScanThread(InspectModelService inspectModelService, InspectRecordService inspectRecordService,
			InspectRecordVO record, List<ServerVO> appServerList, List<Long> stepidList, Map<Long, List<InspectTargetVO>> stepTargetMap) {
		this.threadName = "安全检测";
		this.inspectModelService = inspectModelService;
		this.inspectRecordService = inspectRecordService;
		this.record = record;
		this.appServerList = appServerList;
		this.stepidList = stepidList;
		this.stepTargetMap = stepTargetMap;
	}
	
	@Override
	protected void excute() {
		//更新record状态为执行中
		record.setStatus(RecordStatus.RUN.ordinal());
		// A failed save of the running status is only logged; the scan continues with the
		// in-memory record.
		ReturnMsgVO rmv = inspectRecordService.saveInspectRecord(record);
		if(rmv.getStatus() == 1) {
			logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());			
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
			// A step that cannot be marked running, through an error status or no step object, is
			// still closed with doneStep and then skipped, so later steps still run.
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
					// Cancellation seen before any server runs gives every server and target pair
					// of this step a cancelled result, e.g. 2 servers and 3 targets record 6
					// cancelled results.
					for(InspectTargetVO target : targetList) {
						//保存取消结果
						saveCancledResult(server, stepid, target);
					}
				}
			}else {
				//循环服务器
				for(ServerVO server : appServerList) {
					// Checked again for each server, so a cancel that arrives during an earlier
					// server still records cancelled results for all of this server's targets.
					if(isCanceled()) {
						for(InspectTargetVO target : targetList) {
							//保存取消结果
							saveCancledResult(server, stepid, target);
						}
						continue;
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
						// An empty errMsg means success; each failing path below sets it, and the
						// check after the try then writes a failed result.
						String errMsg = "";
						try {
							// The class named by the target is loaded at runtime and must declare
							// execTarget with exactly these six parameter types and have a
							// no-argument constructor. A new instance is made for every target on
							// every server, and userid and baseInfoMap are passed as null.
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
							rmv = (ReturnMsgVO) m.invoke(c.getDeclaredConstructor().newInstance(), recordid, null, server, stepid, target, null);
							//判断该步骤执行是否存在错误
							if(rmv.getStatus() == 1) {
								//线程执行存在错误，更新到执行结果表中，错误信息：rmv.getMessage()
								errMsg = implClassName + "类方法" + methodName + "执行存在错误：" + rmv.getMessage();
								logger.error("[" + threadName + "线程执行错误]-" + errMsg);
							}else {
								//获取执行结果
								Object[] objs = (Object[]) rmv.getObject();
								// On success the object must be an Object[] whose element 0 is the
								// result and element 1 an Integer[] of at least six counts: all
								// high, medium and low, then unrepaired high, medium and low. For
								// example, {2,1,0,1,0,0} adds 2 to allHnum, 1 to allMnum and 1 to
								// unHnum. A different shape throws and lands in the catch below.
								InspectResultVO result = (InspectResultVO) objs[0];
								Integer[] numArray = (Integer[])objs[1];
								allHnum += numArray[0];
								allMnum += numArray[1];
								allLnum += numArray[2];
								unHnum += numArray[3];
								unMnum += numArray[4];
								unLnum += numArray[5];
								//更新结果表信息
								saveNormalResult(step, result);
							}
						} catch (Exception e) {
							//线程执行存在异常，更新到执行结果表中，错误信息：e.getMessage()
							errMsg = implClassName + "类方法" + methodName + "调用存在异常：" + e.getMessage();
							// Any failure in loading, casting or invoking ends up here; the
							// exception message goes into errMsg and the stack trace goes to the
							// log.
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
		//所有步骤执行完毕，对评分再处理后，将record状态改为完成（执行完毕），并插入结束时间
		record.setScore(StringUtils.reComputeScore(allHnum, allMnum, allLnum, unHnum, unMnum, unLnum));
		done();
	}
	
	/**
	 * Saves one target's result. The record's canupload is only raised to Y here and never reset.
	 * Score and error-count changes happen only when the save succeeds and the result is marked as
	 * an error.
	 */
	@Override
	protected void saveNormalResult(InspectStepVO step, InspectResultVO result) {
		//更新巡检报告可上传标记为Y
		if(StringUtils.equals("Y", result.getCanupload()))
			record.setCanupload("Y");
		//正常执行没有报错，则把结果更新到巡检结果表
		ReturnMsgVO rmv = inspectRecordService.saveInspectResult(result);
		if(rmv.getStatus() == 1) {
			logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
		}else {
			if(StringUtils.equals(result.getIserror(), "Y")){
				String scoreString = record.getScore();
				// Requires the record to already hold a numeric score string. The value is then
				// capped: a score above 80 with more than one unrepaired medium warning becomes
				// 80, otherwise a score above 60 with more than one unrepaired high warning
				// becomes 60. For example, 85 with unMnum 2 becomes 80 even when unHnum is also 2,
				// since the else skips the second cap.
				float score = Float.parseFloat(scoreString);
				//减分后对当前已经减过的分数进行处理
				if(score > 80 && unMnum > 1)
					score = 80;
				else if(score > 60 && unHnum > 1) 
					score = 60;
				// Positive scores are rounded to two decimals, e.g. 72.3456 → 7234.56 → Math.round
				// 7235 → 72.35; zero or a negative score becomes 0.
				if(score > 0) {
					//保留两位小数
					score = Math.round(score*100) / 100f;
				}else {
					score = 0;
				}
				// The adjusted score is written back and saved at once, so every error result
				// persists its own adjustment; a failed save is only logged.
				record.setScore(StringUtils.formatFloat(score));
				rmv = inspectRecordService.saveInspectRecord(record);
				if(rmv.getStatus() == 1) {
					logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
				}
				// The step's error count goes up by one for each error result and the whole step
				// object is saved again; failures are only logged.
				int errorNum = step.getErrornum();
				errorNum++;
				step.setErrornum(errorNum);
				rmv = inspectModelService.saveInspectStep(step);
				if(rmv.getStatus() == 1) {
					logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
				}
			}
		}
	}
}
