/*
 * Checks that the code under each given directory is the same across a server cluster. For each
 * path it scans the main server and every other server in parallel, then compares each other
 * server's per-file results with the main server's through CompareDirs. Differences from all paths
 * are gathered into one numbered list of DetectResultVO rows and returned with status 0. The first
 * path with any failed scan ends the run with status 1 and the joined failure messages.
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
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.utils.ThreadUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.patch.utils.CompareDirs;
import nc.cloudinspect.ui.patch.utils.CompareResult;
import nc.cloudinspect.ui.patch.utils.PatchFileUtils;
import nc.cloudinspect.ui.vo.DetectResultVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 分析类
 */
@Data
public class NCCodeConsistentDetectTask {

	private Logger logger = LogManager.getLogger(this.getClass());

	private ServerVO server;

	private List<ServerVO> serverList;

	private List<String> paths;

	public NCCodeConsistentDetectTask(ServerVO server, List<ServerVO> serverList, List<String> paths) {
		this.server = server;
		this.serverList = serverList;
		this.paths = paths;
	}

	public ReturnMsgVO excuteTask() {

		ReturnMsgVO rmv = null;

		try {

			CompareResult.getInstance().clear();

			List<DetectResultVO> resultList = new ArrayList();
			for (String path : paths) {
				logger.debug("开始检测目录【" + path + "】，当前时间：" + DateUtils.getDateString());

				List<NCCodeConflictDetecteSingleTask> taskList = new ArrayList<>();
				NCCodeConflictDetecteSingleTask task = null;
				// The main server's task is the only one flagged true, which is how its result is
				// told apart when the futures are read; with one task per server plus the main
				// one, the pool size below gives each task its own thread.
				NCCodeConflictDetecteSingleTask mainTask = new NCCodeConflictDetecteSingleTask(server, path, true);
				taskList.add(mainTask);
				for (ServerVO vo : serverList) {
					task = new NCCodeConflictDetecteSingleTask(vo, path, false);
					taskList.add(task);
				}

				ExecutorService pool = null;
				StringBuffer sb = new StringBuffer();
				Map<String, JSONObject> masterResult = new HashMap<>();
				List<JSONObject> jsonList = new ArrayList<>();
				try {
					pool = ThreadUtils.getFixedThreadPool(serverList.size() + 1, "NCCodeConflictDetecteSingleTask");
					// invokeAll blocks until every task has finished, so each future.get below
					// does not wait; ThreadUtils.shutdown in the finally block runs on every exit,
					// including when a future throws and the exception is passed on to the outer
					// catch.
					List<Future<ReturnMsgVO>> futureList = pool.invokeAll(taskList);
					pool.shutdown();
					for (Future<ReturnMsgVO> future : futureList) {
						ReturnMsgVO frmv = future.get();
						if (frmv.getStatus() == 1) {
							sb.append(frmv.getMessage());
							sb.append("\n");
							continue;
						}
						JSONObject json = (JSONObject) frmv.getObject();
						boolean ismaster = json.getBoolean("ismaster");
						if (ismaster) {
							// The main server's map is set here; if its scan fails the map stays
							// empty, but the collected error message then stops any comparison.
							masterResult = json.getObject("results", Map.class);
							continue;
						}
						jsonList.add(json);
					}
				} catch (Exception e) {
					throw e;
				} finally {
					ThreadUtils.shutdown(pool);
				}

				logger.debug("结束检测目录【" + path + "】，当前时间：" + DateUtils.getDateString());

				String errMsg = sb.toString();
				if (StringUtils.isEmpty(errMsg)) {

					Map<String, FileMd5> result = new HashMap<>();

					Map<String, JSONObject> outmap = null;
					CompareDirs compare = new CompareDirs();
					String masterip = server.getServerip();
					for (JSONObject json : jsonList) {

						// Each comparison gets a new copy of the master map, so compareFile never
						// receives masterResult itself and every server is compared against the
						// same master data.
						outmap = new HashMap<>();
						outmap.putAll(masterResult);

						ServerVO cserver = json.getObject("server", ServerVO.class);
						String cip = cserver.getServerip();
						Map<String, JSONObject> cResult = json.getObject("results", Map.class);

						List<FileMd5> list = compare.compareFile(outmap, cResult, masterip, cip);
						if (list != null && list.size() > 0) {
							for (FileMd5 file : list) {
								// The key is the IP, the path and the MD5, so the same file from the
								// same server is kept once across comparisons.
								String key = file.getIp() + StringUtils.defaultString(file.getFilePath(), file.getOtherSideFilePath()) + file.getMd5();
								result.put(key, file);
							}
						}

						outmap = null;
					}

					// Each path's rows are numbered from 1; number them on across paths, in table order.
					for (DetectResultVO vo : PatchFileUtils.mapToArray(result)) {
						// For example, if the first path yields 3 rows they get 1 to 3, and the
						// first row of the next path gets 4 because resultList already holds 3.
						vo.setRowNum(String.valueOf(resultList.size() + 1));
						resultList.add(vo);
					}
				} else {
					// Returning here skips any remaining paths and drops the rows already found
					// for earlier ones.
					rmv = new ReturnMsgVO(1, errMsg);
					return rmv;
				}
			}

			rmv = new ReturnMsgVO(0, resultList);
		} catch (Exception e) {
			String errMsg = "服务端集群代码一致性检查异常：" + e.getMessage();
			logger.error(errMsg, e);
			rmv = new ReturnMsgVO(1, errMsg);
		}

		return rmv;
	}

}
