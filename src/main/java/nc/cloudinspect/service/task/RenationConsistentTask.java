/*
 * Checks that lib/renation.xml matches across a cluster by gathering each server's map in parallel
 * and comparing every non-main server against the main one. One RenationConsistentSingleTask runs
 * per server; if any reports status 1, all such messages are joined and returned with status 1 and
 * no comparison runs. Otherwise CompareDirsFile compares the main server's map with each other
 * server's, the reported entries are merged without duplicates, and PatchFileUtils turns them into
 * DetectResultVO rows returned with status 0. An empty or null server list returns status 1 at
 * once.
 */
package nc.cloudinspect.service.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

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

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class RenationConsistentTask {
	private Logger logger = LogManager.getLogger(getClass());
	/**
	 * Address used for the main server's side of every comparison; it is taken as given, not read
	 * from the server list.
	 */
	private String masterip;
	private List<ServerVO> serverList;
	
	public RenationConsistentTask(String masterip,List<ServerVO> serverList) {
		this.masterip = masterip;
		this.serverList = serverList;
	}
	
	
	public ReturnMsgVO excuteTask() {
		ReturnMsgVO rmv = null;
		if(serverList!=null && serverList.size()>0) {
			List<RenationConsistentSingleTask> taskList = new ArrayList<>();
			for(ServerVO vo : serverList) {
				RenationConsistentSingleTask task = new RenationConsistentSingleTask(vo);
				taskList.add(task);
			}
			ExecutorService pool = null;
			try {
				pool = ThreadUtils.getFixedThreadPool(serverList.size(), "RenationConsistentSingleTask");
				List<Future<ReturnMsgVO>> futureList = pool.invokeAll(taskList);
				pool.shutdown();
				StringBuffer sb = new StringBuffer();
				// Starts empty, so if no result is flagged as main each comparison runs against an
				// empty map; if several are flagged, the last in list order wins.
				Map<String,JSONObject> masterResult = new HashMap<>();
				List<JSONObject> jsonList = new ArrayList<>();
				List<DetectResultVO> resultList = new ArrayList<>();
				for(Future<ReturnMsgVO> future : futureList) {
					ReturnMsgVO frmv = future.get();
					if(frmv.getStatus()==1) {
						sb.append(frmv.getMessage());
						sb.append("\n");
						continue;
					}
					JSONObject json = (JSONObject)frmv.getObject();
					boolean ismaster = json.getBoolean("ismaster");
					if(ismaster){
						@SuppressWarnings("unchecked")
						Map<String,JSONObject> temp = (Map<String,JSONObject>)json.getObject("results", Map.class);
						masterResult = temp;
					}else{
						jsonList.add(json);
					}
				}
				String errMsg = sb.toString();
				if(StringUtils.isEmpty(errMsg)) {
					Map<String, FileMd5> result = new HashMap<>();
					Map<String,JSONObject> outmap = null;
					CompareDirsFile compare = new CompareDirsFile();
					for(JSONObject json : jsonList){
						// Each comparison gets a fresh copy of the main map, so compareFile never
						// receives the shared map itself.
						outmap = new HashMap<>();
						outmap.putAll(masterResult);
						ServerVO cserver = (ServerVO)json.getObject("server", ServerVO.class);
						String cip = cserver.getServerip();
						@SuppressWarnings("unchecked")
						Map<String,JSONObject> cResult = (Map<String,JSONObject>)json.getObject("results", Map.class);
						List<FileMd5> list = compare.compareFile(outmap, cResult, masterip, cip);
						if(list!=null && list.size()>0) {
							for(FileMd5 file : list) {
								// Entries with the same ip, path and md5 collapse into one, so a file
								// reported by several comparisons appears once. The later entry
								// overwrites the earlier.
								String key = file.getIp() + file.getFilePath() + file.getMd5();
								result.put(key, file);
							}
						}
						
						outmap = null;
					}
					// The merged map is a HashMap, so entries reach mapToArray in no fixed order.
					resultList = PatchFileUtils.mapToArray(result);
					rmv = new ReturnMsgVO(0, resultList);
				}else {
					rmv = new ReturnMsgVO(1, errMsg);
				}
			} catch (Exception e) {
				String errMsg = "服务端集群环境lib/renation.xml文件一致性检查异常：" + e.getMessage();
				logger.error(errMsg, e);
				rmv = new ReturnMsgVO(1, errMsg);
			} finally {
				ThreadUtils.shutdown(pool);
			}
		}else {
			rmv = new ReturnMsgVO(1, "未获取到应用服务器信息！");
		}

		return rmv;
	}
	

}
