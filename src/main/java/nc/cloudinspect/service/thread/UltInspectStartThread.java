/*
 * Drives the screen side of an inspection. run first waits for the worker held in the static
 * thread field to report isInited. Then, for each step in sorted order, it tells the controller
 * the step is starting and polls the step's stored status every second until it leaves INIT, WAIT
 * and RUN. It then reloads the record and passes the record, the step and a 1-based index to the
 * controller. After the last step it calls controller.finish; any failed lookup logs, cancels the
 * worker and stops.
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
import nc.cloudinspect.ui.controller.UltInspectStartController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UltInspectStartThread extends Thread {
	private Logger logger =  LogManager.getLogger(getClass());
	private InspectRecordService recordservice = new InspectRecordService();
	private InspectModelService modelservice = new InspectModelService();
	/**
	 * Both statics are shared by all instances. The constructor overwrites record, and thread must
	 * be assigned before run starts because run reads it first.
	 */
	public  static InspectRecordVO record;
	public static UltInspectThread thread;
	private List<InspectStepVO> stepList;
	private UltInspectStartController controller;
	
	//构造器
	public UltInspectStartThread(UltInspectStartController controller, InspectRecordVO record, List<InspectStepVO> stepList) {
		this.controller = controller;
		UltInspectStartThread.record = record;
		this.stepList = stepList;
	}

	@Override
	public void run(){
		try {
			//等待UltInspectThread线程初始化ok
			while(!UltInspectStartThread.thread.isInited) {
				Thread.currentThread().sleep(1000);
			}
			//对步骤集合进行排序
			Collections.sort(stepList);
			ReturnMsgVO rmv = null;
			int i = 1;
			for(InspectStepVO step : stepList) {
				controller.beforeStep(step);
				//每1s判断一次步骤是否完成
				rmv = getStepStatus(step);
				if(rmv.getStatus() == 1) {
					logger.error(rmv.getMessage());
					thread.setCanceled(true);
					return;
				}
				InspectStepVO st = (InspectStepVO) rmv.getObject();
				// A step counts as finished once its stored status is anything other than INIT,
				// WAIT or RUN, e.g. a completed or cancelled status.
				while(st.getStatus() == StepStatus.INIT.ordinal() || 
						st.getStatus() == StepStatus.WAIT.ordinal() || 
						st.getStatus() == StepStatus.RUN.ordinal()//步骤正在执行中
						) {
					Thread.currentThread().sleep(1000);
					rmv = getStepStatus(step);
					if(rmv.getStatus() == 1) {
						logger.error(rmv.getMessage());
						thread.setCanceled(true);
						return;
					}
					st = (InspectStepVO) rmv.getObject();
				}
				//如果该步骤执行完毕，则加载步骤执行结果到界面
				rmv = recordservice.getInspectRecord(record.getRecordid());
				if(rmv.getStatus() == 1) {
					logger.error(rmv.getMessage());
					thread.setCanceled(true);
					return;
				}
				// The reloaded record replaces the shared static, so controller.finish takes its
				// id from the record loaded after the last step.
				record = (InspectRecordVO) rmv.getObject();
				//子界面加载数据，给出数据对应索引值
				controller.loadData(record, st, i);
				i++;
			}
			//所有步骤执行完毕，执行评估操作
			controller.finish(record.getRecordid());
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}
		
	}
	
	public ReturnMsgVO getStepStatus(InspectStepVO step) {
		//根据步骤信息获取表记录，判断步骤状态是否为已执行完毕
		ReturnMsgVO rmv = modelservice.getInspectStepById(step.getStepid());
		return rmv;
	}
	
}
