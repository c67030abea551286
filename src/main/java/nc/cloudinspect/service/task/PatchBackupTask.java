/*
 * Backs up the files a patch will touch, on every application server of an instance, before the
 * patch is installed. excuteTask first reaches the agent of the server held in the PatchInstallVO
 * and asks whether the instance is a cluster. It then loads the matching application servers
 * through ServerService. For a cluster it may run two consistency checks across the nodes, and it
 * stops with an error if either check finds differences. Finally it runs one PatchBackupSingleTask
 * per server in parallel and returns either the master node's backup info or the joined error
 * messages.
 */
package nc.cloudinspect.service.task;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.Data;

import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.umpvo.BackInfoVO;
import nc.cloudinspect.service.umpvo.MasterSettingProp;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.utils.ThreadUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.vo.DetectResultVO;
import nc.cloudinspect.ui.vo.PatchInstallVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
public class PatchBackupTask {

	private Logger logger = LogManager.getLogger(this.getClass());

	private PatchInstallVO patchInstallVO;

	public PatchBackupTask(PatchInstallVO patchInstallVO) {
		this.patchInstallVO = patchInstallVO;
	}

	/**
	 * 执行任务
	 * 
	 * @return
	 */
	public ReturnMsgVO excuteTask() {

		// rmv is reassigned by each step; when a step returns a non-zero status, the nested ifs
		// fall through and that step's ReturnMsgVO is returned unchanged.
		ReturnMsgVO rmv = null;

		// 查询本次安装补丁是否识别集群
		ServerVO server = patchInstallVO.getInfo();
		String ip = server.getServerip();
		String port = server.getAgentport();
		String nchome = server.getNchome();
		AgentService agentService = new AgentService(ip, port);

		// 判断agent是否断，并取公钥
		rmv = agentService.isConnected(nchome);
		if (rmv.getStatus() == 0) {
			// When the status is 0, the isConnected result object holds the agent's public key,
			// which every later agent call needs.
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
				// Example: with serverid 5 on a cluster, the filter keeps the app server with id 5
				// that is main ('Y'), plus every app server whose mainserverid is 5 and that is
				// not main ('N'); otherwise it keeps only server 5 as main.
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

						// 如果是集群环境，则判断是否需要校验主子节点的代码一致性
						if (isCluster) {
							MasterSettingProp masterSettingProp = patchInstallVO.getMasterSettingProp();
							// The checks are skipped only when propSource is "1" and
							// needConflictDetect is "N" after trimming; a null setting or any
							// other values runs both checks.
							if (masterSettingProp != null && masterSettingProp.getPropSource() != null
									&& StringUtils.equals("1", masterSettingProp.getPropSource().trim())
									&& masterSettingProp.getNeedConflictDetect() != null && StringUtils.equals("N",
											masterSettingProp.getNeedConflictDetect().trim())) {
								logger.info("主节点服务端设置读取自定义的prop.xml，并且配置了不需要校验集群代码一致性needConflictDetect=N，所以备份代码时不校验各个服务节点索引一致性！");
							} else {
								// 校验集群各节点索引一致性
								// 备份预置操作
								BackupPreCheckTask backupPreCheck = new BackupPreCheckTask(serverip, serverList);
								// A non-zero status from this check does not stop the backup; only
								// a non-empty list of detected differences returns an error.
								rmv = backupPreCheck.excuteTask();

								if (rmv.getStatus() == 0) {
									List<DetectResultVO> restultList = (List<DetectResultVO>) rmv.getObject();

									if (restultList != null && restultList.size() > 0) {
										for (DetectResultVO vo : restultList) {
											logger.debug(JSONObject.toJSONString(vo));
										}
										String msg = "主从节点ump文件不一致，同步一下ump文件即可（把主节点ump下的lib、patchmng、umcserver.db三个文件夹或文件覆盖到各从节点ump下）。";
										return new ReturnMsgVO(1, msg);
									}
								}

								// 主从节点集群校验
								RenationConsistentTask renationConsistent = new RenationConsistentTask(serverip,
										serverList);
								rmv = renationConsistent.excuteTask();
								if (rmv.getStatus() == 0) {
									List<DetectResultVO> restultList = (List<DetectResultVO>) rmv.getObject();
									if (restultList != null && restultList.size() > 0) {
										for (DetectResultVO vo : restultList) {
											logger.debug(JSONObject.toJSONString(vo));
										}
										String msg = "主从节点ump下lib/renation.xml文件不一致，请将主节点上的该文件同步到各从节点ump下后再操作。";
										return new ReturnMsgVO(1, msg);
									}
								}
							}
						}

						// 获取补丁ID
						String patchpk = patchInstallVO.getPatchID();

						// All tasks share one File for the patch's zip directory, but each task
						// gets its own PatchFileVO wrapping it.
						File file = new File(patchInstallVO.getCnivo().getZipDir());

						ExecutorService pool = null;
						List<PatchBackupSingleTask> taskList = new ArrayList<PatchBackupSingleTask>();

						for (ServerVO vo : serverList) {
							PatchBackupSingleTask task = new PatchBackupSingleTask(vo, patchpk, new PatchFileVO(file),
									patchInstallVO.getDelfiles());
							taskList.add(task);
						}

						try {
							// The pool has one thread per server, so all nodes back up at the same
							// time; invokeAll blocks until every task has finished.
							pool = ThreadUtils.getFixedThreadPool(serverList.size(), "PatchBackupSingleTask");

							List<Future<ReturnMsgVO>> futureList = pool.invokeAll(taskList);
							pool.shutdown();

							StringBuffer sb = new StringBuffer();
							BackInfoVO bivo = null;
							for (Future<ReturnMsgVO> future : futureList) {
								// get() rethrows a task's exception in wrapped form, which lands
								// in the catch below and becomes a status-1 result.
								ReturnMsgVO frmv = future.get();

								if (frmv.getStatus() == 1) {
									sb.append(frmv.getMessage());
									sb.append("\n");
								} else {
									// A successful result carries a JSON object, and only the node
									// flagged ismaster has its results.backinfo parsed into
									// BackInfoVO. If no master reports, bivo stays null; if more
									// than one does, the last one read wins.
									JSONObject json = (JSONObject) frmv.getObject();
									boolean ismaster = json.getBoolean("ismaster");
									if (ismaster) {
										Map<String, JSONObject> map = json.getObject("results", Map.class);
										JSONObject jo = map.get("backinfo");
										bivo = JSONObject.parseObject(jo.toJSONString(), BackInfoVO.class);
									}
								}
							}

							String errMsg = sb.toString();
							// A failure on any single node fails the whole backup, with one
							// message line per failed node; the master's backup info is returned
							// only when every node succeeds.
							if (StringUtils.isEmpty(errMsg)) {
								rmv = new ReturnMsgVO(0, bivo);
							} else {
								rmv = new ReturnMsgVO(1, errMsg);
							}

						} catch (Exception e) {
							logger.error(e.getMessage(), e);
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
