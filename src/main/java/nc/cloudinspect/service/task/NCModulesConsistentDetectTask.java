/*
 * Checks that the modules on a server cluster match the main server's: it scans the main server
 * and every other server in parallel once, then compares each other server's results with the main
 * server's through CompareDirs. It returns status 0 with the distinct differences as
 * DetectResultVO rows. It returns status 1 with the joined messages of every failed scan, or with
 * the exception text if anything throws.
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
import nc.cloudinspect.ui.patch.utils.CompareDirs;
import nc.cloudinspect.ui.patch.utils.CompareResult;
import nc.cloudinspect.ui.patch.utils.PatchFileUtils;
import nc.cloudinspect.ui.vo.DetectResultVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 服务端集群模块一致性检测多个任务类
 */
@Data
public class NCModulesConsistentDetectTask {

	private Logger logger = LogManager.getLogger(this.getClass());

	private ServerVO server;

	private List<ServerVO> serverList;

	public NCModulesConsistentDetectTask(ServerVO server, List<ServerVO> serverList) {
		this.server = server;
		this.serverList = serverList;
	}

	public ReturnMsgVO excuteTask() {
		ReturnMsgVO rmv = null;

		// The main server's task is the only one flagged true, which is how its results are picked
		// out when the futures are read.
		List<NCModulesConsistentDetectSingleTask> taskList = new ArrayList<>();
		NCModulesConsistentDetectSingleTask mainTask = new NCModulesConsistentDetectSingleTask(server, true);
		taskList.add(mainTask);
		for (ServerVO vo : serverList) {
			NCModulesConsistentDetectSingleTask task = new NCModulesConsistentDetectSingleTask(vo, false);
			taskList.add(task);
		}

		ExecutorService pool = null;
		try {
			CompareResult.getInstance().clear();

			// One thread per task lets all servers be scanned at once; invokeAll returns only
			// after every task is done, and the finally block shuts the pool down even when a
			// future throws.
			pool = ThreadUtils.getFixedThreadPool(serverList.size() + 1, "NCModulesConsistentDetectSingleTask");
			List<Future<ReturnMsgVO>> futureList = pool.invokeAll(taskList);
			pool.shutdown();

			StringBuffer sb = new StringBuffer();
			Map<String, JSONObject> masterResult = new HashMap<>();
			List<JSONObject> jsonList = new ArrayList<>();
			List<DetectResultVO> resultList = new ArrayList();
			for (Future<ReturnMsgVO> future : futureList) {
				ReturnMsgVO frmv = future.get();
				// Failures are collected rather than stopping the loop, so a status 1 reply lists
				// every server that could not be scanned, one per line.
				if (frmv.getStatus() == 1) {
					sb.append(frmv.getMessage());
					sb.append("\n");
					continue;
				}

				JSONObject json = (JSONObject) frmv.getObject();
				boolean ismaster = json.getBoolean("ismaster");
				if (ismaster) {
					masterResult = json.getObject("results", Map.class);
					continue;
				}
				jsonList.add(json);
			}

			String errMsg = sb.toString();
			if (StringUtils.isEmpty(errMsg)) {

				Map<String, FileMd5> result = new HashMap<>();

				Map<String, JSONObject> outmap = null;
				CompareDirs compare = new CompareDirs();
				String masterip = server.getServerip();
				for (JSONObject json : jsonList) {
					// A new copy of the master map for each server keeps masterResult itself out
					// of compareFile, so each comparison starts from the same master data.
					outmap = new HashMap<>();
					outmap.putAll(masterResult);

					ServerVO cserver = json.getObject("server", ServerVO.class);
					String cip = cserver.getServerip();
					Map<String, JSONObject> cResult = json.getObject("results", Map.class);
					List<FileMd5> list = compare.compareFile(outmap, cResult, masterip, cip);
					if (list != null && list.size() > 0) {
						for (FileMd5 file : list) {
							// Differences with the same IP, path and MD5 are stored only once.
							String key = file.getIp() + StringUtils.defaultString(file.getFilePath(), file.getOtherSideFilePath()) + file.getMd5();
							result.put(key, file);
						}
					}

					outmap = null;
				}

				// Unlike the directory check, rows are not renumbered here, since there is only
				// one result map.
				resultList = PatchFileUtils.mapToArray(result);
				rmv = new ReturnMsgVO(0, resultList);
			} else {
				rmv = new ReturnMsgVO(1, errMsg);
			}
		} catch (Exception e) {
			String errMsg = "服务端集群环境一致性检查异常：" + e.getMessage();
			logger.error(errMsg, e);
			rmv = new ReturnMsgVO(1, errMsg);
		} finally {
			ThreadUtils.shutdown(pool);
		}

		return rmv;
	}

}
