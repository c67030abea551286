/*
 * Checks before a backup that the files on every node of a cluster match the main node. One
 * BackupPreCheckSingleTask per server runs in parallel, and the results are split into the main
 * node's file map and a list of the other nodes' results. Each other node is then compared with
 * the main node, and the differing files, deduplicated, are returned as DetectResultVO rows. A
 * failure on any single server makes the whole check fail, with all failure messages joined.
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
public class BackupPreCheckTask {
	
	private Logger logger = LogManager.getLogger(getClass());
	
	/**
	 * Given to the comparison as the main node's ip, paired with each other node's own ip.
	 */
	private String masterip;//主服务器ip
	
	private List<ServerVO> serverList;
	
	public BackupPreCheckTask(String masterip, List<ServerVO> serverList) {
		this.masterip = masterip;
		this.serverList = serverList;
	}
	
	public ReturnMsgVO excuteTask(){
		ReturnMsgVO rmv = null;
		if(serverList!=null&&serverList.size()>0){
			//循环所有服务器并执行备份前检查
			List<BackupPreCheckSingleTask> taskList = new ArrayList<>();
			for (ServerVO vo : serverList) {
				BackupPreCheckSingleTask task = new BackupPreCheckSingleTask(vo);
				taskList.add(task);
			}
			ExecutorService pool = null;
			try {
				pool = ThreadUtils.getFixedThreadPool(serverList.size(), "BackupPreCheckSingleTask");
				List<Future<ReturnMsgVO>> futureList = pool.invokeAll(taskList);
				pool.shutdown();
				StringBuffer sb = new StringBuffer();
				//存放主节点的检查结果
				Map<String, JSONObject> masterResult = new HashMap<>();
				//存放从节点的检查结果
				List<JSONObject> jsonList = new ArrayList<>();
				List<DetectResultVO> resultList = new ArrayList<>();
				// If several results are flagged as main, the last one read wins; if none is,
				// masterResult stays an empty map.
				for(Future<ReturnMsgVO> future:futureList){
					ReturnMsgVO frmv = future.get();
					if(frmv.getStatus()==1){
						sb.append(frmv.getMessage());
						sb.append("\n");
					}else{
						JSONObject json = (JSONObject) frmv.getObject();
						boolean ismaster = json.getBoolean("ismaster");
						if(ismaster){
							masterResult = (Map<String, JSONObject>) json.getObject("results", Map.class);
						}else{
							jsonList.add(json);
						}
					}
				}
				String errMsg = sb.toString();
				if(StringUtils.isEmpty(errMsg)){
					//逐个对比从节点与主节点的检查结果，按ip+MD5去重
					Map<String, FileMd5> result = new HashMap<>();
					Map<String, JSONObject> outmap = null;
					CompareDirsFile compare = new CompareDirsFile();
					for(JSONObject json:jsonList){
						outmap = new HashMap<>();
						// Each node is compared against a fresh copy, so whatever compareFile does
						// with its first map cannot alter masterResult for the next node.
						outmap.putAll(masterResult);//复制主节点的检查结果
						ServerVO cserver = (ServerVO) json.getObject("server", ServerVO.class);
						String cip = cserver.getServerip();
						Map<String, JSONObject> cResult = (Map<String, JSONObject>) json.getObject("results", Map.class);
						List<FileMd5> list = compare.compareFile(outmap, cResult, masterip, cip);
						if(list!=null&&list.size()>0){
							for(FileMd5 file:list){
								// The key joins ip, path and MD5, so the same file reported twice
								// for one host, e.g. lib/a.jar with one MD5, is kept once, while
								// different MD5s for that path stay separate entries.
								String key = file.getIp()+file.getFilePath()+file.getMd5();
								result.put(key, file);
							}
						}
						outmap = null;
					}
					resultList = PatchFileUtils.mapToArray(result);
					rmv = new ReturnMsgVO(0,resultList);
				}else{
					rmv = new ReturnMsgVO(1,errMsg);
				}
			} catch (Exception e) {
				String errMsg = "备份前服务端集群环境文件一致性检查异常："+e.getMessage();
				logger.error(errMsg,e);
				rmv = new ReturnMsgVO(1,errMsg);
			} finally{
				ThreadUtils.shutdown(pool);
			}
		}else{//未取到应用服务器信息
			rmv = new ReturnMsgVO(1,"未获取到应用服务器信息！");
		}
		return rmv;
	}

}
