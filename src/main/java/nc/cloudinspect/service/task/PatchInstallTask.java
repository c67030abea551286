/*
 * Installs a patch on every application server of an instance in parallel. excuteTask connects to
 * the agent of the given server and asks whether the instance is a cluster. It then selects either
 * the main server alone or the main server with its child nodes, and runs one
 * PatchInstallSingleTask per selected server on a pool sized to that list. Full success gives
 * status 0 with no object; otherwise it returns the joined failure messages plus a map of
 * succeeded and failed servers.
 */
package nc.cloudinspect.service.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.Data;

import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.utils.ThreadUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 安装补丁任务类，集群环境下每个节点都要单独执行
 */
@Data
public class PatchInstallTask {

	private Logger logger = LogManager.getLogger(this.getClass());

	private ServerVO server;

	private String patchpk;

	private PatchFileVO patchFile;

	private PatchRecordVO record;

	private List<String> delfiles;

	/**
	 * @param server     集群下的某个应用服务器，会取同集群下所有应用服务器一起操作
	 * @param patchpk
	 * @param patchFile
	 * @param record
	 * @param delfiles
	 */
	public PatchInstallTask(ServerVO server, String patchpk, PatchFileVO patchFile, PatchRecordVO record,
			List<String> delfiles) {
		this.server = server;
		this.patchpk = patchpk;
		this.patchFile = patchFile;
		this.record = record;
		this.delfiles = delfiles;
	}

	public ReturnMsgVO excuteTask() {

		// rmv is replaced by each step; a non-zero status at any step falls through the nested ifs
		// and that step's result is returned as is.
		ReturnMsgVO rmv = null;

		// 查询本次安装补丁是否识别集群
		String ip = server.getServerip();
		String port = server.getAgentport();
		String nchome = server.getNchome();
		AgentService agentService = new AgentService(ip, port);

		// 判断agent是否断，并取公钥
		rmv = agentService.isConnected(nchome);
		if (rmv.getStatus() == 0) {
			String agentPubKey = (String) rmv.getObject();

			String serverip = server.getServerip();
			String isIPMap = server.getIsipmap();
			String lanip = server.getLanip();
			rmv = agentService.checkIsCLuster(agentPubKey, nchome, serverip, isIPMap, lanip);

			if (rmv.getStatus() == 0) {
				boolean isCluster = (boolean) rmv.getObject();

				// 查询实例对应的应用服务器，用于打补丁
				Long serverid = server.getServerid();
				ServerService serverService = new ServerService();
				// Example: with serverid 5 on a cluster, the filter matches server 5 as main ('Y')
				// plus every app server with mainserverid 5 that is not main ('N'); without a
				// cluster it matches server 5 alone.
				String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "'";
				if (isCluster) {
					where += " and ( (" + ServerVO.SERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER
							+ "='Y') or (" + ServerVO.MAINSERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER
							+ "='N'))";
				} else {
					where += " and " + ServerVO.SERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER
							+ "='Y'";
				}

				rmv = serverService.getServerListByCondition(where);

				if (rmv.getStatus() == 0) {
					List<ServerVO> serverList = (List<ServerVO>) rmv.getObject();

					if (serverList != null && serverList.size() > 0) {
						List<PatchInstallSingleTask> taskList = new ArrayList<PatchInstallSingleTask>();

						// Every task receives the same patchFile, record and delfiles instances.
						for (ServerVO vo : serverList) {
							PatchInstallSingleTask task = new PatchInstallSingleTask(vo, patchpk, patchFile, record,
									delfiles);
							taskList.add(task);
						}

						ExecutorService pool = null;
						try {

							pool = ThreadUtils.getFixedThreadPool(serverList.size(), "PatchInstallSingleTask");

							// invokeAll blocks until every node's install has finished, so the
							// loop below sees only completed futures.
							List<Future<ReturnMsgVO>> futureList = pool.invokeAll(taskList);
							pool.shutdown();

							StringBuffer sb = new StringBuffer();

							List<ServerVO> succList = new ArrayList<ServerVO>();
							List<ServerVO> failList = new ArrayList<ServerVO>();

							for (Future<ReturnMsgVO> future : futureList) {
								ReturnMsgVO frmv = future.get();

								// Each single task stores its own server as the result object,
								// which is how each outcome is tied back to a node here.
								ServerVO fserver = (ServerVO) frmv.getObject();

								if (frmv.getStatus() == 1) {
									failList.add(fserver);
									sb.append(frmv.getMessage());
									sb.append("\n");
								} else {
									succList.add(fserver);
								}
							}

							String errMsg = sb.toString();
							if (StringUtils.isEmpty(errMsg)) {
								rmv = new ReturnMsgVO(0);
							} else {
								Map<String, List<ServerVO>> objmap = new HashMap<String, List<ServerVO>>();
								objmap.put("succ", succList);
								objmap.put("fail", failList);
								// On partial failure, the "succ" and "fail" keys show the caller
								// which nodes got the patch; on full success no lists are
								// returned.
								rmv = new ReturnMsgVO(1, errMsg, objmap);
							}
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
							// An exception from the pool or from future.get stops the merging and
							// returns only its message, without the succ/fail map.
							rmv = new ReturnMsgVO(1, e.getMessage());
						} finally {
							ThreadUtils.shutdown(pool);
						}
					} else {
						rmv = new ReturnMsgVO(1, "未获取到应用服务器信息！");
					}
				}
			}
		}

		return rmv;
	}

}
