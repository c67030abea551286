/*
 * Runs one inspection as a background thread. run() first resets the record and step statuses
 * through the two services, then hands control to the subclass's excute(), which drives each step
 * with runStep, saves outcomes with the save*Result methods, closes steps with doneStep and ends
 * with done(). The record, step ids, target map, score weight and name are protected state a
 * subclass fills before start. isInited and isCanceled are volatile so other threads can poll
 * readiness and request cancellation. A ReturnMsgVO status of 1 is treated as failure and is
 * mostly only logged.
 */
package nc.cloudinspect.service.thread;

import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.baseinfo.InspectModelService;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.RecordStatus;
import nc.cloudinspect.service.enums.StepStatus;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectStepVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.InspectTargetSelectController;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseThread extends Thread {

	/**
	 * Logger is named after the runtime subclass because it uses getClass().
	 */
	private Logger logger = LogManager.getLogger(this.getClass());

	protected InspectModelService inspectModelService;
	protected InspectRecordService inspectRecordService;

	protected InspectRecordVO record;
	protected List<ServerVO> appServerList;
	protected List<Long> stepidList;
	protected Map<Long, List<InspectTargetVO>> stepTargetMap;
	/**
	 * Points deducted per unit of target importance when a result is an error; see the worked
	 * example in saveNormalResult.
	 */
	protected float perScore;
	protected String threadName;

	/**
	 * Set once init finishes, whether or not it succeeded; InspectStartThread polls it before
	 * following step progress.
	 */
	protected volatile boolean isInited = false;
	/**
	 * Read by doneStep and done to choose CANCEL over DONE; set here on init failure and by
	 * InspectStartThread when a lookup fails.
	 */
	protected volatile boolean isCanceled = false;

	public boolean isInited() {
		return isInited;
	}

	public void setInited(boolean isInited) {
		this.isInited = isInited;
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	public void setCanceled(boolean isCanceled) {
		this.isCanceled = isCanceled;
	}

	@Override
	public void run() {
		// excute still runs when init fails; the cancel flag set first makes doneStep and done
		// record CANCEL instead of DONE.
		ReturnMsgVO rmv = init();
		if (rmv.getStatus() == 1) {
			logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
			setCanceled(true);
		}
		// Set after the cancel flag so a thread that sees the run as initialized also sees its
		// cancel state.
		setInited(true);
		excute();
	}

	private ReturnMsgVO init() {
		// Thread.run only delegates to a Runnable passed to a Thread constructor.
		super.run();

		// Each stage stops init on status 1 and returns a failure with the service message
		// appended.
		record.setStatus(RecordStatus.WAIT.ordinal());
		ReturnMsgVO rmv = inspectRecordService.saveInspectRecord(record);
		if (rmv.getStatus() == 1) {
			return new ReturnMsgVO(1, "初始化信息设置执行失败！" + rmv.getMessage());
		}

		rmv = inspectModelService.initStepStatus();
		if (rmv.getStatus() == 1) {
			return new ReturnMsgVO(1, "初始化信息设置执行失败！" + rmv.getMessage());
		}

		// initStepStatus resets all steps first; only the ids in stepidList are then moved to
		// WAIT.
		rmv = inspectModelService.updateStepStatus(stepidList, StepStatus.WAIT);
		if (rmv.getStatus() == 1) {
			return new ReturnMsgVO(1, "初始化信息设置执行失败！" + rmv.getMessage());
		}

		return new ReturnMsgVO(0, "初始化信息设置执行成功！");
	}

	protected abstract void excute();

	/**
	 * Errors are only logged, and the caller gets the reload reply, so it must check its status
	 * before using getObject.
	 */
	protected ReturnMsgVO runStep(Long stepid) {
		ReturnMsgVO rmv;
		rmv = inspectModelService.updateStepStatus(stepid, StepStatus.RUN);
		if (rmv.getStatus() == 1) {
			logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
		}
		rmv = inspectModelService.getInspectStepById(stepid);
		if (rmv.getStatus() == 1) {
			logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
		}
		return rmv;
	}

	protected void doneStep(Long stepid) {
		ReturnMsgVO rmv;
		if (isCanceled()) {
			rmv = inspectModelService.updateStepStatus(stepid, StepStatus.CANCEL);
			if (rmv.getStatus() == 1) {
				logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
			}
		} else {
			rmv = inspectModelService.updateStepStatus(stepid, StepStatus.DONE);
			if (rmv.getStatus() == 1) {
				logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
			}
		}
	}

	// 设置巡检记录状态
	protected void done() {
		// Cancel writes CANCEL, a NULL score and canupload "N"; otherwise the record becomes DONE
		// and may be auto-uploaded.
		ReturnMsgVO rmv;
		if (isCanceled()) {
			record.setEndtime(DateUtils.getDateString());
			record.setStatus(RecordStatus.CANCEL.ordinal());
			record.setScore(CompareResult.NULL.getDesc());
			record.setCanupload("N");
			rmv = inspectRecordService.saveInspectRecord(record);
			if (rmv.getStatus() == 1) {
				logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
			}
		} else {
			record.setEndtime(DateUtils.getDateString());
			record.setStatus(RecordStatus.DONE.ordinal());
			rmv = inspectRecordService.saveInspectRecord(record);
			if (rmv.getStatus() == 1) {
				logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
			}else{
				ProductInfoVO piVO = CloudInspect.cloudInspectController.getCurrProductInfo();
				// Upload needs both the record flag, which saveNormalResult sets when any result
				// allows upload, and the product's autoupload setting.
				if(StringUtils.equals("Y", record.getCanupload()) && StringUtils.equals("Y",  piVO.getAutoupload())){
					try{
						InspectRecordService recordservice = new InspectRecordService();
						rmv = recordservice.getCanUploadInspectResultList(record.getRecordid());
					    List<InspectResultVO> results = (List<InspectResultVO>) rmv.getObject();
						// With nothing to upload the flag is reset to "N" and saved without a
						// status check.
						if(!CollectionUtils.isEmpty(results)){
							InspectTargetSelectController inspectTargetSelectController = new InspectTargetSelectController();
							inspectTargetSelectController.autoUpload(results, record);
						}else{
							// 如果是无需上传项，则更改上传状态
							record.setCanupload("N");
							inspectRecordService.saveInspectRecord(record);
						}
					}catch(Exception e){
						// Upload exceptions are only logged, so the record stays DONE.
						logger.error(e.getMessage(), e);
					}					
				}
			}
		}		
	}

	// 保存巡检结果
	protected void saveNormalResult(InspectStepVO step, InspectResultVO result) {
		// 如果可以进行上传，更改record上传状态
		if (StringUtils.equals("Y", result.getCanupload())) {
			// Only ever raises the flag to "Y"; a later "N" result does not clear it.
			record.setCanupload("Y");
		}

		ReturnMsgVO rmv = inspectRecordService.saveInspectResult(result);
		if (rmv.getStatus() == 1) {
			logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
		} else {
			if (StringUtils.equals(result.getIserror(), "Y")) {
				// Example: perScore 2, importance 3, score "80": diffScore 6; 80 > 60 and
				// importance > 1 takes 40, then 40 - 6 = 34.
				float diffScore = perScore * result.getTargetimportance();
				String scoreString = record.getScore();
				// The stored score must be float text here, or parseFloat throws
				// NumberFormatException.
				float score = Float.parseFloat(scoreString);
				if (score > 60 && result.getTargetimportance() > 1) {
					score = score - 40;
				}
				score = score - diffScore;
				// Non-positive scores clamp to 0; positive ones round to two decimals, e.g.
				// 12.3456 becomes 1235 / 100 = 12.35.
				if (score > 0) {
					score = (float) Math.round(score * 100) / 100;
				} else {
					score = 0;
				}
				record.setScore(StringUtils.formatFloat(score));
				rmv = inspectRecordService.saveInspectRecord(record);
				if (rmv.getStatus() == 1) {
					logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
				}

				// The step's error counter grows only for error results whose save succeeded.
				int errorNum = step.getErrornum();
				errorNum++;
				step.setErrornum(errorNum);
				rmv = inspectModelService.saveInspectStep(step);
				if (rmv.getStatus() == 1) {
					logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
				}
			}
		}
	}

	// 保存巡检结果(系统无法巡检等异常情况)
	protected void saveFailedResult(InspectStepVO step, ServerVO server, InspectTargetVO target, String errMsg) {
		InspectResultVO result = new InspectResultVO(record.getRecordid(), server, step.getStepid(), target);
		result.setResultvalue(CompareResult.ERROR.getDesc());
		result.setCompareresult(CompareResult.ERROR.getDesc());
		result.setApptargetvalue(null);
		result.setIserror("Y");
		result.setIsfailed("Y");
		result.setFailmessage(errMsg);

		// Routed through saveNormalResult with iserror "Y", so a failed check costs score and
		// counts as a step error.
		saveNormalResult(step, result);
	}

	// 保存巡检结果(巡检被取消的情况)
	protected void saveCancledResult(ServerVO server, long stepid, InspectTargetVO target) {
		InspectResultVO result = new InspectResultVO(record.getRecordid(), server, stepid, target);
		result.setResultvalue(CompareResult.CANCEL.getDesc());
		result.setCompareresult(CompareResult.CANCEL.getDesc());
		result.setApptargetvalue(null);
		result.setIserror("Y");
		result.setIsfailed("Y");
		result.setFailmessage("系统体检已被取消！");
		result.setCanupload("N");

		// Saved directly, skipping the score deduction and error count; canupload "N" keeps it
		// from marking the record uploadable.
		ReturnMsgVO rmv = inspectRecordService.saveInspectResult(result);
		if (rmv.getStatus() == 1) {
			logger.error("[" + threadName + "线程执行错误]-" + rmv.getMessage());
		}
	}

}
