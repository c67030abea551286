/*
 * Follows a running inspection from a second thread and feeds progress to the start-screen
 * controller. It waits for the static thread's isInited flag, sorts the steps, then for each step
 * notifies the controller and polls the step's stored status each second until it leaves INIT,
 * WAIT and RUN. It then reloads the record and passes both to loadData with a 1-based position,
 * calling finish after the last step. Any failed lookup cancels that inspection thread and ends
 * monitoring without finish.
 */
package nc.cloudinspect.service.thread;

import java.util.Collections;
import java.util.List;

import nc.cloudinspect.service.baseinfo.InspectModelService;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.enums.StepStatus;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectStepVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.controller.InspectStartController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InspectStartThread extends Thread {

	private Logger logger = LogManager.getLogger(this.getClass());
	private InspectRecordService recordservice = new InspectRecordService();
	private InspectModelService modelservice = new InspectModelService();
	private ReturnMsgVO rmv;
	/**
	 * Static, so a new instance replaces the record every instance sees; run also overwrites it on
	 * each reload.
	 */
	public static InspectRecordVO record;
	/**
	 * Must be assigned before start, since run reads its isInited flag and may cancel it.
	 */
	public static InspectThread thread;
	private List<InspectStepVO> steps;
	private InspectStartController controller;

	public List<InspectStepVO> getSteps() {
		return steps;
	}

	public void setSteps(List<InspectStepVO> steps) {
		this.steps = steps;
	}

	public ReturnMsgVO getRmv() {
		return rmv;
	}

	public void setRmv(ReturnMsgVO rmv) {
		this.rmv = rmv;
	}

	public InspectStartThread(InspectStartController controller, InspectRecordVO record, List<InspectStepVO> steps) {
		InspectStartThread.record = record;
		this.steps = steps;
		this.controller = controller;
	}

	@Override
	public void run() {
		try {
			// Polls once a second with no timeout.
			while (!InspectStartThread.thread.isInited) {
				Thread.currentThread().sleep(1000);
			}
			// Sorts the caller's list in place by InspectStepVO's natural order.
			Collections.sort(steps);
			ReturnMsgVO rmv = null;
			int i = 1;
			for (InspectStepVO step : steps) {
				controller.beforeStep(step);
				rmv = getStepStatus(step);
				if (rmv.getStatus() == 1) {
					logger.error(rmv.getMessage());
					InspectStartThread.thread.setCanceled(true);
					return;
				}
				InspectStepVO st = (InspectStepVO) rmv.getObject();
				// Statuses are stored as enum ordinals, so they are compared as ints.
				while (st.getStatus() == StepStatus.INIT.ordinal() || st.getStatus() == StepStatus.WAIT.ordinal() || st.getStatus() == StepStatus.RUN.ordinal()) {
					Thread.currentThread().sleep(1000);
					rmv = getStepStatus(step);
					if (rmv.getStatus() == 1) {
						logger.error(rmv.getMessage());
						InspectStartThread.thread.setCanceled(true);
						return;
					}

					st = (InspectStepVO) rmv.getObject();
				}
				// The record is reloaded so the controller sees score changes written by the
				// inspection thread.
				rmv = recordservice.getInspectRecord(record.getRecordid());
				if (rmv.getStatus() == 1) {
					logger.error(rmv.getMessage());
					InspectStartThread.thread.setCanceled(true);
					return;
				}
				record = (InspectRecordVO) rmv.getObject();
				controller.loadData(record, st, i);
				i++;
			}
			controller.finish(record.getRecordid());
		} catch (InterruptedException e) {
			// An interrupt during a sleep ends monitoring without finish and without cancelling
			// the inspection thread.
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Reads the stored step by id each time rather than trusting the passed object's status.
	 */
	public ReturnMsgVO getStepStatus(InspectStepVO step) {
		ReturnMsgVO rmv = modelservice.getInspectStepById(step.getStepid());
		return rmv;
	}

}
