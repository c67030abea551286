/*
 * Marks one patch record as installed on a list of servers at once and folds the per-server
 * results into a single reply. A PatchMarkSingleTask is built for each server with the shared
 * patch record, all go to a fixed pool sized to the server count, and invokeAll blocks until each
 * one has finished. Messages from results with status 1 are joined by newlines; if none were
 * collected the reply is status 0, otherwise status 1 carrying the joined text.
 */
package nc.cloudinspect.service.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.utils.ThreadUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class PatchMarkTask {
	private Logger logger = LogManager.getLogger(getClass());
	private List<ServerVO> serverList;
	private PatchRecordVO patchRecord;
	
	public PatchMarkTask(List<ServerVO> serverList, PatchRecordVO patchRecord) {
		this.serverList = serverList;
		this.patchRecord = patchRecord;
	}
	
	
	public ReturnMsgVO excuteTask() {
		ReturnMsgVO rmv = null;
		List<PatchMarkSingleTask> taskList = new ArrayList<>();
		for(ServerVO vo : serverList) {
			PatchMarkSingleTask task = new PatchMarkSingleTask(vo, patchRecord);
			taskList.add(task);
		}
		ExecutorService pool = null;
		try {
			pool = ThreadUtils.getFixedThreadPool(serverList.size(), "PatchMarkSingleTask");
			List<Future<ReturnMsgVO>> futureList = pool.invokeAll(taskList);
			// invokeAll has already waited for every task, so shutting down here cannot cut one
			// off; the finally block passes the pool to ThreadUtils.shutdown as well, covering
			// paths where an exception skips this line.
			pool.shutdown();
			StringBuffer sb = new StringBuffer();
			for(Future<ReturnMsgVO> future : futureList) {
				// get() rethrows a task's own exception wrapped in an ExecutionException, and the
				// catch below then replaces any messages gathered so far with one generic failure.
				ReturnMsgVO frmv = future.get();
				if(frmv.getStatus()==1) {
					sb.append(frmv.getMessage());
					sb.append("\n");
				}
			}
			String errMsg = sb.toString();
			if(StringUtils.isEmpty(errMsg)) {
				rmv = new ReturnMsgVO(0);
			}else {
				rmv = new ReturnMsgVO(1, errMsg);
			}
		} catch (Exception e) {
			String errMsg = "服务端补丁标记已安装执行异常：" + e.getMessage();
			logger.error(errMsg, e);
			rmv = new ReturnMsgVO(1, errMsg);
		} finally {
			ThreadUtils.shutdown(pool);
		}
		return rmv;
	}

}
