/*
 * Runs RollBackSingleTask on every server in parallel, one thread per server, and merges the
 * outcomes. The result is status 0 with no payload when no server returned status 1. Otherwise it
 * is status 1 with each failing server's message on its own line.
 */
package nc.cloudinspect.service.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.Data;

import nc.cloudinspect.service.umpvo.RPatchVO;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.utils.ThreadUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
public class RollBackTask {
	
	private Logger logger = LogManager.getLogger(getClass());
	
	private List<ServerVO> serverList;
	
	private RPatchVO rpatchVO;
	
	private boolean isFail;
	
	public RollBackTask(List<ServerVO> serverList, RPatchVO rpatchVO) {
		this.serverList = serverList;
		this.rpatchVO = rpatchVO;
		// The only constructor sets isFail to false, so excuteTask takes the normal rollback path
		// unless a setter generated by @Data changes the flag first.
		this.isFail = false;
	}
	
	public ReturnMsgVO excuteTask() {
		ReturnMsgVO rmv = null;
		List<RollBackSingleTask> taskList = new ArrayList<RollBackSingleTask>();
		for (ServerVO vo : serverList) {
			RollBackSingleTask task = new RollBackSingleTask(vo, rpatchVO, isFail);
			taskList.add(task);
		}
		ExecutorService pool = null;
		try {
			pool = ThreadUtils.getFixedThreadPool(serverList.size(), "RollBackSingleTask");
			// invokeAll waits for all tasks, so the loop below sees only finished futures; a task
			// exception surfaces from get() and turns the whole result into status 1 with that
			// exception's message.
			List<Future<ReturnMsgVO>> futureList = pool.invokeAll(taskList);
			pool.shutdown();
			StringBuffer sb = new StringBuffer();
			for (Future<ReturnMsgVO> future : futureList) {
				ReturnMsgVO frmv = future.get();
				if (1 == frmv.getStatus()) {
					sb.append(frmv.getMessage()).append("\n");
				}
			}
			String errMsg = sb.toString();
			if (StringUtils.isEmpty(errMsg)) {
				rmv = new ReturnMsgVO(0);
			}else {
				rmv = new ReturnMsgVO(1, errMsg);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			rmv = new ReturnMsgVO(1, e.getMessage());
		} finally {
			ThreadUtils.shutdown(pool);
		}
		return rmv;
	}
}
