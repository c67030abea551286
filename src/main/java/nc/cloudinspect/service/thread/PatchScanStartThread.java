/*
 * Drives the patch scan screen while a PatchScanThread does the work. It first waits for that
 * thread's isInited flag, then sorts the steps and polls the database, for each step and app
 * server, until that server counts as finished. After each server it reloads the inspect record
 * and hands it to the controller with a running count out of steps times servers. It calls finish
 * with the record id after the last one. Any failed database read logs the message, sets the scan
 * thread cancelled and ends this thread without calling finish.
 */
package nc.cloudinspect.service.thread;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.baseinfo.InspectModelService;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.enums.StepStatus;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectStepVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.controller.PatchScanStartController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Follows the security scan thread once a second, step by step and server by server. A server is
 * finished when all targets of the step have a result under its server info (the patch target
 * keeps "--" there until its final save), the last server when the step itself is finished.
 * record and thread are static, so all instances share them.
 */
public class PatchScanStartThread extends Thread {
	private Logger logger = LogManager.getLogger(getClass());
	private InspectRecordService recordservice = new InspectRecordService();
	private InspectModelService modelservice = new InspectModelService();
	/**
	 * Each constructor overwrites it, and run reloads it after every server, so the latest values
	 * win.
	 */
	public static InspectRecordVO record;
	/**
	 * Must be assigned before run starts; otherwise run throws NullPointerException at its first
	 * read, and only InterruptedException is caught.
	 */
	public static PatchScanThread thread;
	private List<InspectStepVO> stepList;
	private Map<Long, List<Long>> stepTargetidMap;
	private List<ServerVO> appServerList;
	private PatchScanStartController controller;

	//构造器
	public PatchScanStartThread(PatchScanStartController controller, InspectRecordVO record, List<InspectStepVO> stepList,
			Map<Long, List<Long>> stepTargetidMap, List<ServerVO> appServerList) {
		this.controller = controller;
		PatchScanStartThread.record = record;
		this.stepList = stepList;
		this.stepTargetidMap = stepTargetidMap;
		this.appServerList = appServerList;
	}

	@Override
	public void run() {
		try {
			//等待PatchScanThread线程初始化ok
			while(!PatchScanStartThread.thread.isInited) {
				// Waits in 1-second sleeps with no timeout, for as long as the scan thread leaves
				// isInited false.
				Thread.currentThread().sleep(1000);
			}
			//对步骤集合进行排序
			Collections.sort(stepList);
			ReturnMsgVO rmv = null;
			// Progress counts one unit per step and server.
			int sum = stepList.size() * appServerList.size();
			int i = 1;
			for(InspectStepVO step : stepList) {
				controller.beforeStep(step);
				List<Long> targetidList = stepTargetidMap.get(step.getStepid());
				for(int j = 0; j < appServerList.size(); j++) {
					ServerVO server = appServerList.get(j);
					// The last server is never checked by result count; only the step status
					// ending releases it.
					boolean last = j == appServerList.size() - 1;
					controller.setServerInfo(server.toString());
					rmv = getStepStatus(step);
					if(rmv.getStatus() == 1) {
						logger.error(rmv.getMessage());
						// Cancelling before returning stops the scan thread as well.
						thread.setCanceled(true);
						return;
					}
					InspectStepVO st = (InspectStepVO) rmv.getObject();
					//每1s判断一次该服务器是否检测完成
					while(st.getStatus() == StepStatus.INIT.ordinal() || 
							st.getStatus() == StepStatus.WAIT.ordinal() || 
							st.getStatus() == StepStatus.RUN.ordinal()) {
						// For any server but the last, the wait ends once this server's saved
						// results reach the number of target ids, even if the step is still
						// running.
						if(!last) {
							rmv = recordservice.getInspectResultByCondition(record.getRecordid(), step.getStepid(), targetidList, server.getServerInfo());
							if(rmv.getStatus() == 1) {
								logger.error(rmv.getMessage());
								thread.setCanceled(true);
								return;
							}
							// >= also accepts more result rows than target ids.
							if(((List<?>) rmv.getObject()).size() >= targetidList.size()) {
								break;
							}
						}
						Thread.currentThread().sleep(1000);
						rmv = getStepStatus(step);
						if(rmv.getStatus() == 1) {
							logger.error(rmv.getMessage());
							thread.setCanceled(true);
							return;
						}
						st = (InspectStepVO) rmv.getObject();
					}
					//加载当前评分及进度到界面
					rmv = recordservice.getInspectRecord(record.getRecordid());
					if(rmv.getStatus() == 1) {
						logger.error(rmv.getMessage());
						thread.setCanceled(true);
						return;
					}
					// Reloaded from the database so loadData shows the current score and progress.
					record = (InspectRecordVO) rmv.getObject();
					// st is the last step status read, and i out of sum is the progress.
					controller.loadData(record, st, i, sum);
					i++;
				}
			}
			//所有步骤执行完毕
			controller.finish(record.getRecordid());
		} catch (InterruptedException e) {
			// An interrupt is only logged; the scan thread is not cancelled and finish is not
			// called.
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Reads the step from the database on every call, so its status reflects the scan thread's
	 * latest save.
	 */
	public ReturnMsgVO getStepStatus(InspectStepVO step) {
		//根据步骤信息获取表记录，判断步骤状态是否为已执行完毕
		ReturnMsgVO rmv = modelservice.getInspectStepById(step.getStepid());
		return rmv;
	}

}
