/*
 * Pushes a renation to the application servers of the system the given server belongs to. It
 * confirms the agent connection, asks the agent whether the system is a cluster, and builds a
 * server query from that answer. It then runs one AddRenationSingleTask per matched server in
 * parallel and merges their failures. A failed connection, cluster check or query result is
 * returned as it came, with no server prefix.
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
import nc.cloudinspect.service.umpvo.RenationVO;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.utils.ThreadUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
public class AddRenationTask {
	
	private Logger logger = LogManager.getLogger(getClass());
	
	private ServerVO server;
	
	private RenationVO renation;
	
	public AddRenationTask(ServerVO server,RenationVO renation) {
		this.server = server;
		this.renation = renation;
	}
	
	public ReturnMsgVO excuteTask(){
		ReturnMsgVO rmv = null;
		String ip = server.getServerip();
		String port = server.getAgentport();
		String nchome = server.getNchome();
		AgentService agentService = new AgentService(ip, port);
		//检查代理主机是否连通（远程方法以及授权码等）
		rmv = agentService.isConnected(nchome);
		if(rmv.getStatus()==0){
			String agentPubKey = (String) rmv.getObject();
			String serverip = server.getServerip();
			String isIPMap = server.getIsipmap();
			String lanip = server.getLanip();
			//检查系统为集群还是单点服务
			rmv = agentService.checkIsCLuster(agentPubKey, nchome, serverip, isIPMap, lanip);
			if(rmv.getStatus()==0){
				boolean isCluster = (boolean) rmv.getObject();
				Long serverid = server.getServerid();
				ServerService serverService = new ServerService();
				// Only application servers are matched, and the cluster answer decides which ones.
				// For serverid 5 in a cluster, the query matches row 5 marked as main plus every
				// row whose mainserverid is 5 and is marked as not main. Outside a cluster it
				// matches only row 5 marked as main.
				String where = ServerVO.SERVERTYPE+"='"+ServerType.APPSERVER.getDesc()+"'";
				if(isCluster){
					where+=" and ( ("+ServerVO.SERVERID+"="+serverid+" and "+ServerVO.ISMAINSERVER+"='Y') " 
							+"or ("+ServerVO.MAINSERVERID+"="+serverid+" and "+ServerVO.ISMAINSERVER+"='N'))";
				}else{
					where+=" and "+ServerVO.SERVERID+"="+serverid+" and "+ServerVO.ISMAINSERVER+"='Y'";
				}
				rmv = serverService.getServerListByCondition(where);
				if(rmv.getStatus()==0){
					List<ServerVO> serverList = (List<ServerVO>) rmv.getObject();
					if(serverList!=null&&serverList.size()>0){
						//循环所有服务器并添加或者更新
						List<AddRenationSingleTask> taskList = new ArrayList<>();
						for (ServerVO vo : serverList) {
							AddRenationSingleTask task = new AddRenationSingleTask(vo,renation);
							taskList.add(task);
						}
						ExecutorService pool = null;
						try {
							// There is one thread per server, so every agent call runs at once;
							// invokeAll waits for all of them, so shutting down right after is
							// harmless and future.get below does not block.
							pool = ThreadUtils.getFixedThreadPool(serverList.size(), "AddRenationSingleTask");
							List<Future<ReturnMsgVO>> futureList = pool.invokeAll(taskList);
							pool.shutdown();
							StringBuffer sb = new StringBuffer();
							for(Future<ReturnMsgVO> future:futureList){
								ReturnMsgVO frmv = future.get();
								if(frmv.getStatus()==1){
									sb.append(frmv.getMessage());
									sb.append("\n");
								}
							}
							String errMsg = sb.toString();
							// Failure messages are joined one per line; a bare status 0 is
							// returned only when no server failed.
							if(StringUtils.isEmpty(errMsg)){
								rmv = new ReturnMsgVO(0);
							}else{
								rmv = new ReturnMsgVO(1,errMsg);
							}
						} catch (Exception e) {
							logger.error(e.getMessage(),e);
							rmv = new ReturnMsgVO(1,e.getMessage());
						} finally{
							ThreadUtils.shutdown(pool);
						}
					}else{//未取到应用服务器信息
						rmv = new ReturnMsgVO(1,"未获取到应用服务器信息！");
					}
				}
			}
		}
		return rmv;
	}

}
