/*
 * Runs the snapshot-file deletion on every application server that belongs with the given server.
 * It checks the agent, asks it whether the server is clustered, and queries the matching servers
 * with a condition string built from that answer. It then starts one DeleteSnapshotFileSingleTask
 * per server in a pool sized to the list and folds their failures into one result. A failed
 * connection check, cluster check or server query is returned as it came back from that call.
 */
package nc.cloudinspect.service.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.Data;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.umpvo.RPatchVO;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.utils.ThreadUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lombok generates the getters and setters for the logger, server and patch fields.
 */
@Data
public class DeleteSnapshotFileTask {

	private Logger logger = LogManager.getLogger(this.getClass());
	
	private ServerVO server;
	
	private RPatchVO rpatchVO;
	
	public DeleteSnapshotFileTask(ServerVO server,RPatchVO rpatchVO) {
		this.server = server;
		this.rpatchVO = rpatchVO;
	}
	
	public ReturnMsgVO excuteTask() {
		ReturnMsgVO rmv = null;
		
		String ip = server.getServerip();
		String port = server.getAgentport();
		String nchome = server.getNchome();
		
		AgentService agentService = new AgentService(ip,port);
		rmv = agentService.isConnected(nchome);
		if(rmv.getStatus() == 0) {
			String agentPubKey = (String) rmv.getObject();
			
			String serverip = server.getServerip();
			String isIPMap = server.getIsipmap();
			String lanip = server.getLanip();
			rmv = agentService.checkIsCLuster(agentPubKey, nchome, serverip, isIPMap, lanip);
			if(rmv.getStatus() == 0) {
				boolean isCluster = (boolean) rmv.getObject();
				Long serverid = server.getServerid();
				
				ServerService serverService = new ServerService();
				
				// For server id 5 in a cluster, the filter matches server 5 as the main server
				// ('Y') plus every server whose main server id is 5 and is not main ('N'). Without
				// a cluster, it matches only server 5, and only if it is flagged as main.
				String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "'";
				if(isCluster) {
					where += " and ( (" + ServerVO.SERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='Y') or (" + ServerVO.MAINSERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='N'))";
				}else {
					where += " and " + ServerVO.SERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='Y'";
				}
				
				rmv = serverService.getServerListByCondition(where);
				if(rmv.getStatus() == 0) {
					List<ServerVO> serverList = (List<ServerVO>) rmv.getObject();
					if(serverList != null && serverList.size() > 0) {
						List<DeleteSnapshotFileSingleTask> taskList = new ArrayList<DeleteSnapshotFileSingleTask>();
						for (ServerVO vo : serverList) {
							DeleteSnapshotFileSingleTask task = new DeleteSnapshotFileSingleTask(vo,rpatchVO);
							taskList.add(task);
						}
						
						ExecutorService pool = null;
						try {
							// One thread per server, so every deletion can run at the same time.
							pool = ThreadUtils.getFixedThreadPool(serverList.size(),"DeleteSnapshotFileSingleTask");
							// invokeAll blocks until every task has finished, so the later get
							// calls do not wait. A task that threw makes get throw, and the catch
							// below turns that into an overall failure.
							List<Future<ReturnMsgVO>> futureList = pool.invokeAll(taskList);
							pool.shutdown();
							
							StringBuffer sb = new StringBuffer();
							for (Future<ReturnMsgVO> future : futureList) {
								ReturnMsgVO frmv = future.get();
								// Failure messages from all servers are joined one per line;
								// successful servers add nothing.
								if(frmv.getStatus() == 1) {
									sb.append(frmv.getMessage());
									sb.append("\n");
								}
							}
							
							String errMsg = sb.toString();
							// An empty error text means every server succeeded, and the result
							// carries status 0 with no object.
							if(StringUtils.isEmpty(errMsg)) {
								rmv = new ReturnMsgVO(0);
							}else {
								rmv = new ReturnMsgVO(1,errMsg);
							}

						} catch (Exception e) {
							logger.error(e.getMessage(),e);
							rmv = new ReturnMsgVO(1,e.getMessage());
						}finally {
							// Runs on both paths, so the pool is released even when a task or
							// invokeAll throws.
							ThreadUtils.shutdown(pool);
						}
						
						
					}else {
						rmv = new ReturnMsgVO(1,"未获取到应用服务器信息！");
					}
				}
			}
		}
		return rmv;
	}
}
