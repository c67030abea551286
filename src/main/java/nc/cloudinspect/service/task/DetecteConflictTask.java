/*
 * Runs conflict detection for a list of paths on one server across several workers. It sizes the
 * thread count and per-batch count from the file count, then builds that many
 * DetecteConflictSingleTask workers over one shared MultiFilePathVO. It runs them with invokeAll
 * and merges their result maps. If any worker fails, the combined result becomes a failure
 * carrying all worker error messages.
 */
package nc.cloudinspect.service.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.Data;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.utils.ThreadUtils;
import nc.cloudinspect.service.vo.MultiFilePathVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lombok generates the getters and setters for the agent, key, directory, IP, flag and path-list
 * fields.
 */
@Data
public class DetecteConflictTask {

	private Logger logger = LogManager.getLogger(this.getClass());

	private AgentService agent;

	private String agentPubKey;

	private String nchome;

	private String serverip;

	private boolean issp;

	private List<String> filepaths;

	public DetecteConflictTask(AgentService agent, String agentPubKey, String nchome, String serverip, boolean issp, List<String> filepaths) {
		this.agent = agent;
		this.agentPubKey = agentPubKey;
		this.nchome = nchome;
		this.serverip = serverip;
		this.issp = issp;
		this.filepaths = filepaths;
	}

	public ReturnMsgVO excuteTask() {
		ReturnMsgVO rmv = null;

		MultiFilePathVO mfpVO = new MultiFilePathVO(filepaths);

		Map<String, JSONObject> resultMap = new HashMap<String, JSONObject>();

		int fileSize = filepaths.size();

		int maxThreadNum = ThreadUtils.getMaxThreadNum();
		int perNum = 10;
		// 线程数 = 文件数/(每个线程的文件数) +1
		if (fileSize < maxThreadNum * perNum) {
			maxThreadNum = (fileSize / perNum) + 1;
			perNum = fileSize / maxThreadNum;
		}

		List<DetecteConflictSingleTask> taskList = new ArrayList<DetecteConflictSingleTask>();
		for (int i = 0; i < maxThreadNum; i++) {
			DetecteConflictSingleTask task = new DetecteConflictSingleTask(agent, agentPubKey, nchome, serverip, issp, perNum, mfpVO);
			taskList.add(task);
		}

		ExecutorService pool = null;
		try {
			logger.debug("待检测文件：" + fileSize + " 个");
			pool = ThreadUtils.getFixedThreadPool(maxThreadNum,"DetecteConflictSingleTask");
			// Blocks until all workers are done; a worker that threw surfaces from get and is
			// handled by the catch below.
			List<Future<ReturnMsgVO>> futureList = pool.invokeAll(taskList);
			pool.shutdown();
			
			StringBuffer sb = new StringBuffer();
			for (Future<ReturnMsgVO> future : futureList) {
				ReturnMsgVO frmv = future.get();
				// A single failed worker turns the whole result into a failure, and the maps from
				// successful workers are then not returned.
				if (frmv.getStatus() == 1) {
					sb.append(frmv.getMessage());
					sb.append("\n");
				} else {
					@SuppressWarnings("unchecked")
					Map<String, JSONObject> resultSubMap = (Map<String, JSONObject>) frmv.getObject();
					resultMap.putAll(resultSubMap);
				}
			}

			String errMsg = sb.toString();
			if(StringUtils.isEmpty(errMsg)) {
				rmv = new ReturnMsgVO(0,resultMap);
			}else {
				rmv = new ReturnMsgVO(1,errMsg);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			rmv = new ReturnMsgVO(1,e.getMessage());
		}finally {
			// Releases the pool whether the run succeeded or threw.
			ThreadUtils.shutdown(pool);
		}

		return rmv;
	}

}
