/*
 * Runs the rollback pre-check on every server in parallel, one RollBackPreCheckSingleTask per
 * server. Failure messages are collected first. If there are none, the master server's result map
 * becomes the reference, and each other server's results are compared against it through
 * CompareDirsFile. The differing files are gathered into a deduplicated list of DetectResultVO.
 * Any failure message or exception yields status 1 with the text instead.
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

import nc.cloudinspect.service.umpvo.FileMd5;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.utils.ThreadUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.patch.utils.CompareDirsFile;
import nc.cloudinspect.ui.patch.utils.PatchFileUtils;
import nc.cloudinspect.ui.vo.DetectResultVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
public class RollBackPreCheckTask {
	
	private Logger logger = LogManager.getLogger(getClass());
	
	// 主服务端ip
	private String masterip;
	
	private List<ServerVO> serverList;
	
	private List<String> patchpks;
	
	public RollBackPreCheckTask(String masterip, List<ServerVO> serverList, List<String> patchpks) {
		this.masterip = masterip;
		this.serverList = serverList;
		this.patchpks = patchpks;
	}
	
	@SuppressWarnings("unchecked")
	public ReturnMsgVO excuteTask() {
		ReturnMsgVO rmv = null;
		List<RollBackPreCheckSingleTask> taskList = new ArrayList<RollBackPreCheckSingleTask>();
		for (ServerVO vo : serverList) {
			RollBackPreCheckSingleTask task = new RollBackPreCheckSingleTask(vo, patchpks);
			taskList.add(task);
		}
		ExecutorService pool = null;
		try {
			// One thread per server lets all checks run at once; invokeAll blocks until every task
			// has finished, so the shutdown right after only stops new submissions.
			pool = ThreadUtils.getFixedThreadPool(serverList.size(), "RollBackPreCheckSingleTask");
			List<Future<ReturnMsgVO>> futureList = pool.invokeAll(taskList);
			pool.shutdown();
			StringBuffer sb = new StringBuffer();
			Map<String,JSONObject> masterResult = new HashMap<String,JSONObject>();
			List<JSONObject> jsonList = new ArrayList<JSONObject>();
			List<DetectResultVO> resultList = new ArrayList<DetectResultVO>();
			// Futures come back in server-list order, and get() rethrows a task's exception as an
			// ExecutionException that ends in the catch below.
			for (Future<ReturnMsgVO> future : futureList) {
				ReturnMsgVO frmv = future.get();
				if (1 == frmv.getStatus()) {
					sb.append(frmv.getMessage()).append("\n");
				}else {
					JSONObject json = (JSONObject)frmv.getObject();
					boolean ismaster = json.getBoolean("ismaster");
					// If several servers report as master, the last one in list order wins; if
					// none does, masterResult stays an empty map.
					if(ismaster) {
						masterResult = (Map<String,JSONObject>)json.getObject("results", Map.class);
					}else {
						jsonList.add(json);
					}
				}
			}
			String errMsg = sb.toString();
			// 如果执行过程中，未返回错误，则对比异常补丁信息
			if (StringUtils.isEmpty(errMsg)) {
				Map<String,FileMd5> result = new HashMap<String,FileMd5>();
				Map<String,JSONObject> outmap = null;
				CompareDirsFile compare = new CompareDirsFile();
				for(JSONObject json : jsonList) {
					// Each comparison gets its own copy of the master map rather than the shared
					// masterResult.
					outmap = new HashMap<String,JSONObject>();
					outmap.putAll(masterResult);
					ServerVO cserver = (ServerVO)json.getObject("server", ServerVO.class);
					String cip = cserver.getServerip();
					Map<String,JSONObject> cResult = (Map<String,JSONObject>)json.getObject("results", Map.class);
					List<FileMd5> list = compare.compareFile(outmap, cResult, masterip, cip);
					if(list != null && list.size() > 0) {
						for (FileMd5 file : list) {
							String key = file.getIp() + file.getFilePath() + file.getMd5();
							result.put(key, file);
						}
					}
					outmap = null;
				}
				resultList = PatchFileUtils.mapToArray(result);
				rmv = new ReturnMsgVO(0, resultList);
			}else {
				rmv = new ReturnMsgVO(1, errMsg);
			}
		} catch (Exception e) {
			String errMsg = "补丁卸载前检查异常：" + e.getMessage();
			logger.error(errMsg, e);
			rmv = new ReturnMsgVO(1, errMsg);
		} finally {
			// This runs on every path, so the pool is also released when task creation or a future
			// throws.
			ThreadUtils.shutdown(pool);
		}
		return rmv;
	}
}
