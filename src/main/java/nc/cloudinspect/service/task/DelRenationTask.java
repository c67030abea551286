/*
 * Deletes a renation from every server in the given list in parallel, one DelRenationSingleTask
 * per server on a pool sized to the list, and folds their results into one status.
 */
package nc.cloudinspect.service.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.Data;

import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.utils.ThreadUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
public class DelRenationTask {

	private Logger logger = LogManager.getLogger(getClass());
	
	private List<ServerVO> serverList;
	
	private String patchpk; //修补程序主键
	
	public DelRenationTask(List<ServerVO> serverList,String patchpk) {
		this.serverList = serverList;
		this.patchpk = patchpk;
	}
	
	public ReturnMsgVO excuteTask(){
		ReturnMsgVO rmv = null;
		//循环所有服务器并删除
		List<DelRenationSingleTask> taskList = new ArrayList<>();
		// No server query is made here; the caller's list alone decides which servers are touched.
		for (ServerVO vo : serverList) {
			DelRenationSingleTask task = new DelRenationSingleTask(vo,patchpk);
			taskList.add(task);
		}
		ExecutorService pool = null;
		try {
			pool = ThreadUtils.getFixedThreadPool(serverList.size(), "DelRenationSingleTask");
			List<Future<ReturnMsgVO>> futureList = pool.invokeAll(taskList);
			pool.shutdown();
			StringBuffer sb = new StringBuffer();
			// Results are read in submission order; each status 1 message goes on its own line, so
			// two failed servers yield two prefixed lines.
			for(Future<ReturnMsgVO> future:futureList){
				ReturnMsgVO frmv = future.get();
				if(frmv.getStatus()==1){
					sb.append(frmv.getMessage());
					sb.append("\n");
				}
			}
			String errMsg = sb.toString();
			if(StringUtils.isEmpty(errMsg)){
				rmv = new ReturnMsgVO(0);
			}else{
				rmv = new ReturnMsgVO(1,errMsg);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			rmv = new ReturnMsgVO(1,e.getMessage());
		} finally{
			ThreadUtils.shutdown(pool);
		}

		return rmv;
	}
	
}
