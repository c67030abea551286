/*
 * Propagates a patch record update from one chosen server to the application servers that share
 * its installation. It first asks that server's agent whether it runs as a cluster, then builds a
 * query over the server table to choose the servers to touch, and runs one
 * PatchRecordUpdateSingleTask per chosen server in a fixed pool sized to the list, all sharing the
 * same cache, record and action. Failures before the pool starts are returned exactly as the agent
 * or ServerService reported them; failures from the tasks are joined by newlines into one status 1
 * result.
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
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.PatchAction;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.utils.ThreadUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ehcache.Cache;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class PatchRecordUpdateTask {
	private Logger logger = LogManager.getLogger(getClass());
	private Cache<String,PatchRecordVO> cache;
	private ServerVO server;
	private PatchRecordVO patchRecord;
	private PatchAction patchAction;
	
	public PatchRecordUpdateTask(Cache<String,PatchRecordVO> cache, ServerVO server, PatchRecordVO patchRecord, PatchAction patchAction) {
		this.cache = cache;
		this.server = server;
		this.patchRecord = patchRecord;
		this.patchAction = patchAction;
	}
	
	public ReturnMsgVO excuteTask() {
		ReturnMsgVO rmv = null;
		String ip = server.getServerip();
		String port = server.getAgentport();
		String nchome = server.getNchome();
		AgentService agentService = new AgentService(ip, port);
		rmv = agentService.isConnected(nchome);
		if(rmv.getStatus()==0){
			String agentPubKey = (String)rmv.getObject();
			String serverip = server.getServerip();
			String isIPMap = server.getIsipmap();
			String lanip = server.getLanip();
			// The IP mapping flag and LAN address go along with the server address, and the
			// boolean answer comes back as the result object.
			rmv = agentService.checkIsCLuster(agentPubKey, nchome, serverip, isIPMap, lanip);
			if(rmv.getStatus()==0) {
				boolean isCluster = (boolean)rmv.getObject();
				Long serverid = server.getServerid();
				ServerService serverService = new ServerService();
				String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc()+"'";
				// Example for serverid 7 in a cluster: the app-server type condition gains (id 7
				// and main Y) or (main-server id 7 and main N), picking the main server and each
				// of its members; outside a cluster only id 7 with main Y matches, so a server not
				// flagged main yields an empty list and the error below.
				if(isCluster) {
					where = where + " and ( (" + ServerVO.SERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='Y') or ("
							+ ServerVO.MAINSERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='N'))";
				}else {
					where = where + " and " + ServerVO.SERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='Y'";
				}
				rmv = serverService.getServerListByCondition(where);
				if(rmv.getStatus()==0){
					List<ServerVO> serverList = (List<ServerVO>)rmv.getObject();
					if(serverList!=null && serverList.size()>0){
						List<PatchRecordUpdateSingleTask> taskList = new ArrayList<>();
						for(ServerVO vo : serverList) {
							PatchRecordUpdateSingleTask task = new PatchRecordUpdateSingleTask(cache, vo, patchRecord, patchAction);
							taskList.add(task);
						}
						ExecutorService pool = null;
						try {
							pool = ThreadUtils.getFixedThreadPool(serverList.size(), "PatchRecordUpdateSingleTask");
							List<Future<ReturnMsgVO>> futureList = pool.invokeAll(taskList);
							pool.shutdown();
							StringBuffer sb = new StringBuffer();
							for(Future<ReturnMsgVO> future : futureList) {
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
							String errMsg = "服务端补丁记录更新执行异常：" + e.getMessage();
							logger.error(errMsg, e);
							rmv = new ReturnMsgVO(1, errMsg);
						} finally {
							ThreadUtils.shutdown(pool);
						}
					}else{
						rmv = new ReturnMsgVO(1, "未获取到应用服务器信息！");
					}
				}
			}
		}
		return rmv;
	}
	

}
