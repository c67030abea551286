/*
 * Works through file paths for conflict detection on one server, in batches. It repeatedly takes
 * up to perNum paths from a MultiFilePathVO and sends each batch to the agent as a JSON array. It
 * merges the per-path results into one map. DetecteConflictTask builds several of these over the
 * same MultiFilePathVO and runs them at once, so each worker handles only the paths it pulls.
 */
package nc.cloudinspect.service.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.MultiFilePathVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DetecteConflictSingleTask implements Callable<ReturnMsgVO> {

	protected Logger logger = LogManager.getLogger(this.getClass());
	
	private AgentService agent;

	private String agentPubKey;

	private String nchome;

	private String serverip;

	private boolean issp;
	
	private int perNum;
	
	private MultiFilePathVO multiFilePathVO;

	public DetecteConflictSingleTask(AgentService agent, String agentPubKey, String nchome, String serverip,boolean issp,int perNum,MultiFilePathVO multiFilePathVO) {
		this.agent = agent;
		this.agentPubKey = agentPubKey;
		this.nchome = nchome;
		this.serverip = serverip;
		this.issp = issp;
		this.perNum = perNum;
		this.multiFilePathVO = multiFilePathVO;
	}

	@Override
	public ReturnMsgVO call() throws Exception {
		// Wraps run with start and end debug logs carrying the task class name and the time.
		String taskName = this.getClass().getSimpleName();
		logger.debug("开始执行任务【"+taskName+"】，当前时间：" + DateUtils.getDateString());
		ReturnMsgVO rmv = run();
		logger.debug("结束执行任务【"+taskName+"】，当前时间：" + DateUtils.getDateString());
		return rmv;
	}

	private ReturnMsgVO run() {
		ReturnMsgVO rmv = null;

		Map<String, JSONObject> resultMap = new HashMap<String, JSONObject>();

		List<String> filePath = new ArrayList<String>();
		boolean drained = false;
		while (true) {
			filePath.clear();
			// An empty path still uses up one of the perNum slots but is not sent. A null marks
			// the queue as drained, yet the loop keeps asking for the remaining slots.
			for (int i = 0; i < perNum; i++) {
				String path = multiFilePathVO.getNextData();
				if(StringUtils.isNotEmpty(path)) {
					filePath.add(path);
				} else if(path == null) {
					drained = true;
				}
			}
			
			// Stops when a round yields nothing, for example when the queue is already drained or
			// perNum is 0, which gives an empty result map.
			if(filePath.size() == 0) {
				break;
			}
			
			// The server IP and the issp flag are passed through unchanged on every batch.
			rmv = agent.detecteConflict(agentPubKey, nchome, serverip, issp, JSONObject.toJSONString(filePath));
			if (rmv.getStatus() == 0) {
				@SuppressWarnings("unchecked")
				Map<String, JSONObject> resultSubMap = (Map<String, JSONObject>) rmv.getObject();
				// If a path appears in two batches, the later batch's entry replaces the earlier
				// one.
				resultMap.putAll(resultSubMap);
				logger.debug("已检测文件：" + filePath.size() + " 个");
			} else {
				// The first failed batch ends this worker with that failure, and the results
				// merged so far are dropped.
				return rmv;
			}

			// More paths may remain unless the queue returned no further data, in which case
			// this task stops.
			if(drained) {
				break;
			}
		}

		return new ReturnMsgVO(0, resultMap);
	}

}
