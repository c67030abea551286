/*
 * Installs the patches ticked in the detection table onto the application servers of the server
 * table, grouping the ticked rows by the master node of each cluster so that each patch code is
 * installed once per master. batchInstall first builds lookup maps (server to master, master to
 * patch codes, keyed rows, per-server counters), then requires every master's middleware to be
 * stopped, then for each master checks the agent, checks dependencies, downloads missing files and
 * calls installPatch. installPatch hands data to a fixed chain of install steps only through
 * static fields of PatchInstallController, so calls must run one at a time. Each outcome flows
 * through dealBatchMessaage into the row messages, per-server counts and the inspect record store,
 * and the run ends with a timestamped log file and an alert.
 */
package nc.cloudinspect.ui.patch.action;

import com.alibaba.fastjson.JSONObject;
import com.galnovex.sop.patch.client.dto.PatchDisplayForClient;
import com.galnovex.sop.patch.client.dto.PatchPageForClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.TableView;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultPatchVO;
import nc.cloudinspect.service.vo.PatchStyle;
import nc.cloudinspect.service.vo.PatchVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.setting.PatchInstallController;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.patch.install.step.CloudSyncStep;
import nc.cloudinspect.ui.patch.install.step.ClusterAllStartStep;
import nc.cloudinspect.ui.patch.install.step.ClusterConflictDetectStep;
import nc.cloudinspect.ui.patch.install.step.ConflictStep;
import nc.cloudinspect.ui.patch.install.step.DefaultStep;
import nc.cloudinspect.ui.patch.install.step.EncryptCheckStep;
import nc.cloudinspect.ui.patch.install.step.IslegalStep;
import nc.cloudinspect.ui.patch.install.step.MetaDataStep;
import nc.cloudinspect.ui.patch.install.step.MouduleVersionStep;
import nc.cloudinspect.ui.patch.install.step.NeedDeployStep;
import nc.cloudinspect.ui.patch.install.step.PatchBackupStep;
import nc.cloudinspect.ui.patch.install.step.PatchInstallStep;
import nc.cloudinspect.ui.patch.install.step.ServerStartStep;
import nc.cloudinspect.ui.patch.install.step.SummaryMsgStep;
import nc.cloudinspect.ui.patch.utils.FileCompressUtils;
import nc.cloudinspect.ui.patch.utils.PatchFileUtils;
import nc.cloudinspect.ui.patch.utils.PatchVOFromXml;
import nc.cloudinspect.ui.patch.utils.SqlFileHandle;
import nc.cloudinspect.ui.patch.validjudge.PatchValidJudge;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.utils.ServerCheckUtils;
import nc.cloudinspect.ui.vo.NoXMLVO;
import nc.cloudinspect.ui.vo.Patch;
import nc.cloudinspect.ui.vo.PatchInfoVO;
import nc.cloudinspect.ui.vo.PatchInstallVO;
import nc.cloudinspect.ui.vo.ServerPatchInfoVO;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 批量安装补丁核心代码
 */
public class PatchBatchInstall {

	private Logger logger = LogManager.getLogger(this.getClass());

	private TableView<ServerPatchInfoVO> serverpinfotb;
	private TableView<InspectResultPatchVO> fpssptb;
	/**
	 * Ticked rows in table order; the final success and failure counts and the log lines are built
	 * from this list, one entry per row.
	 */
	private List<InspectResultPatchVO> selectPatchs;
	private List<Long> serveridList; /*应用服务器id集合*/
	/**
	 * Distinct masters in first-seen order; the stop check and the install loop both walk this
	 * list, so it fixes the install order.
	 */
	private List<ServerVO> masterList; /*主从集群：主服务器关联安装补丁*/
	/**
	 * Keys are "S-<serverid>-<code>" for each ticked row and "M-<masterid>-<code>" for the master;
	 * when two nodes of one master tick the same code, the M key keeps the row seen last.
	 */
	private Map<String, InspectResultPatchVO> serverPatchCodeMap; /*服务器补丁编码关联补丁*/
	private Map<Long, List<String>> masteridPatchCodeMap; /*安装补丁项目关联选择补丁*/
	private Map<Long, List<Long>> masteridServeridMap; /*主服务器关联应用服务器*/
	private Map<Long, Long> serveridMasteridMap; /*应用服务器关联主服务器*/
	private Map<Long, ServerPatchInfoVO> serveridSpiMap; /*服务器关联服务器补丁信息*/
	/**
	 * Each value holds three integer counters under key_select, key_success and key_failure, read
	 * by refreshStatTable to build the summary text.
	 */
	private Map<Long, JSONObject> serveridInstallInfoMap; /*服务器关联安装补丁情况*/
	private DSPService dsp;
	private InspectRecordService inspectRecordService;
	private String serviceNum;

	private String key_select = "select"; /*服务器安装选择补丁数*/
	private String key_success = "success"; /*服务器安装成功补丁数*/
	private String key_failure = "failure"; /*服务器安装失败补丁数*/

	/**
	 * The service number of the current product is read once here and sent with every cloud and
	 * agent query. Nothing in this class clears the collections, so their state belongs to a
	 * single batchInstall run.
	 */
	public PatchBatchInstall(TableView<ServerPatchInfoVO> serverpinfotb, TableView<InspectResultPatchVO> fpssptb) {

		this.serverpinfotb = serverpinfotb;
		this.fpssptb = fpssptb;

		selectPatchs = new ArrayList<InspectResultPatchVO>();
		serveridList = new ArrayList<Long>();
		masterList = new ArrayList<ServerVO>();
		serverPatchCodeMap = new HashMap<String, InspectResultPatchVO>();
		masteridPatchCodeMap = new HashMap<Long, List<String>>();
		masteridServeridMap = new HashMap<Long, List<Long>>();
		serveridMasteridMap = new HashMap<Long, Long>();
		serveridSpiMap = new HashMap<Long, ServerPatchInfoVO>();
		serveridInstallInfoMap = new HashMap<Long, JSONObject>();
		dsp = new DSPService();
		inspectRecordService = new InspectRecordService();
		ProductInfoVO pdvo = CloudInspect.cloudInspectController.getCurrProductInfo();
		serviceNum = pdvo.getServicenum();

	}

	/**
	 * Runs in three phases: collect the ticked rows and resolve masters, check that every master
	 * is stopped, then install per master and report. Any error in the first two phases ends the
	 * run through endWithError before anything is installed.
	 */
	public void batchInstall() {

		/*创建waiting*/
		WaitingStage ws = InterfaceUtils.showNewWaiting("一键安装执行中……");

		logger.debug("一键安装执行开始。");

		/*服务器补丁信息*/
		ObservableList<ServerPatchInfoVO> spiList = serverpinfotb.getItems();
		// Keyed by the serverinfo text because patch rows carry the same text, which lets each
		// server id find its row in the server table.
		Map<String, ServerPatchInfoVO> spiMap = new HashMap<String, ServerPatchInfoVO>();
		for(ServerPatchInfoVO spi : spiList) {
			spiMap.put(spi.getServerinfo(), spi);
		}

		/*遍历补丁记录*/
		ObservableList<InspectResultPatchVO> patchList = fpssptb.getItems();
		ServerService serverService = new ServerService();
		for(InspectResultPatchVO patch : patchList) {
			// Unticked rows lose their batch message so a result from an earlier run does not stay
			// on screen.
			if(!patch.isCheck()) {/*选择补丁*/
				patch.setBatchmessage(null);
				continue;
			}

			/*基本信息*/
			selectPatchs.add(patch); /*选择安装补丁集合*/
			Long serverid = patch.getServerid();
			String serverInfo = patch.getServerinfo();
			String patchCode = patch.getPatchcode();

			/*服务器补丁信息*/
			ServerPatchInfoVO spi = serveridSpiMap.get(serverid);
			// Only the first row of a server stores its table row; if no server row has matching
			// serverinfo, null is stored and refreshStatTable later skips that server.
			if(null == spi) {
				serveridSpiMap.put(serverid, spiMap.get(serverInfo));
			}

			/*安装补丁主服务器*/
			if(!serveridList.contains(serverid)) {
				serveridList.add(serverid);

				/*查询主从集群的主服务器*/
				String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and "
							 + ServerVO.ISMAINSERVER + "='" + "Y" + "' and ("
							 + ServerVO.SERVERID + "=" + serverid
							 + " or " + ServerVO.SERVERID
							 + "=(select " + ServerVO.MAINSERVERID
							 + " from " + ServerVO.TABLENAME
							 + " where " + ServerVO.SERVERID + "=" + serverid + ")" + ")";
				ReturnMsgVO rmv = serverService.getServerListByCondition(where);
				if(rmv.getStatus() == 1) {
					/*异常*/
					String msg = "获取应用服务器【" + serverInfo + "】主节点信息失败！";
					endWithError(ws, msg);
					return;
				}

				@SuppressWarnings("unchecked")
				List<ServerVO> serverList = (List<ServerVO>)rmv.getObject();
				if(CollectionUtils.isEmpty(serverList)) {
					/*缺少集群信息*/
					String msg = "未获取到应用服务器【" + serverInfo + "】主节点信息！";
					endWithError(ws, msg);
					return;
				}
				// Only the first returned row is used as the master.
				ServerVO mainServer = serverList.get(0);
				if(!masterList.contains(mainServer)) {
					masterList.add(mainServer);
				}
				Long masterid = mainServer.getServerid();

				// Builds the reverse mapping from master to its selected nodes, without
				// duplicates, which dealBatchMessaage uses to fan one result out to every node.
				List<Long> serveridListSub = masteridServeridMap.get(masterid);
				if(null == serveridListSub) {
					serveridListSub = new ArrayList<Long>();
					masteridServeridMap.put(masterid, serveridListSub);
				}
				if(!serveridListSub.contains(serverid)) {
					serveridListSub.add(serverid);
				}
				serveridMasteridMap.put(serverid, masterid);

			}

			/*主服务器补丁信息*/
			Long masterid = serveridMasteridMap.get(serverid);
			List<String> masteridPatchCodeList = masteridPatchCodeMap.get(masterid);
			if(null == masteridPatchCodeList) {
				masteridPatchCodeList = new ArrayList<String>();
				masteridPatchCodeMap.put(masterid, masteridPatchCodeList);
			}

			/*主服务器补丁信息*/
			if(!masteridPatchCodeList.contains(patchCode)) {
				masteridPatchCodeList.add(patchCode);
			}
			serverPatchCodeMap.put("S-" + serverid + "-" + patchCode, patch);
			serverPatchCodeMap.put("M-" + masterid + "-" + patchCode, patch);

			/*补丁状态提示统一*/
			patch.setBatchmessage("等待安装");

			/*安装补丁情况统计*/
			JSONObject json = serveridInstallInfoMap.get(serverid);
			if(null == json) {
				json = new JSONObject();
				json.put(key_select, 0);
				json.put(key_success, 0);
				json.put(key_failure, 0);
				serveridInstallInfoMap.put(serverid, json);
			}
			// Counts rows, so the select figure of a server equals the number of its ticked rows.
			json.put(key_select, json.getIntValue(key_select) + 1);
		}

		// No ticked rows at all ends the run with a prompt to select patches first.
		if(CollectionUtils.isEmpty(selectPatchs)) {
			String msg = "请先选择要安装的补丁，再执行【一键安装】！";
			endWithError(ws, msg);
			return;
		}

		/*检查产品服务是否停机*/
		InterfaceUtils.setWaitingMsg(ws, "检查产品服务是否已停机……");
		logger.debug("检查产品服务是否已停机。");
		List<String> notStopServerList = new ArrayList<String>();
		// Only masters are checked; every problem found is collected so the error lists all nodes
		// at once.
		for(ServerVO mainServer : masterList) {
			checkServerStoped(mainServer, notStopServerList);
		}

		if(CollectionUtils.isNotEmpty(notStopServerList)) {
			/*异常*/
			for(InspectResultPatchVO patch : selectPatchs) {
				patch.setBatchmessage(null);
			}
			String msg = "必须停机状态才可以一键批量安装，请先停止NC/NC Cloud/YonBIP高级版的中间件，再执行一键批量安装！\n检测异常节点如下：\n"
					   + String.join("\n", notStopServerList);
			endWithError(ws, msg);
			return;
		}

		/*安装补丁*/
		/*补丁安装日志*/
		List<String> logList = new ArrayList<String>();
		Date startDate = new Date();
		String startTime = DateUtils.getDateString(startDate);
		logList.add("一键安装开始时间【" + startTime + "】。");
		// The name has one-second resolution; a run started in the same second replaces the
		// earlier file because writeLogFile deletes an existing one.
		String logFileName = "BatchInstall_" + DateUtils.getDateString("yyyyMMddHHmmss", startDate) + ".log";

		// Set by every failure path below and decides between the error and the information alert
		// at the end.
		boolean hasFailure = false; /*是否存在行安装补丁失败*/
		for(ServerVO mainServer : masterList) {

			/*基本信息*/
			Long masterid = mainServer.getServerid();
			String ip = mainServer.getServerip();
			String port = mainServer.getAgentport();
			String nchome = mainServer.getNchome();
			List<String> patchCodeList = masteridPatchCodeMap.get(masterid); /*主服务器安装补丁*/

			/*检查服务器*/
			InterfaceUtils.setWaitingMsg(ws, "检查服务器【" + mainServer.toString() + "】……");
			logger.debug("检查服务器【" + mainServer.toString() + "】。");
			// checkEnv returns the agent public key when the checks pass; an empty key fails every
			// code of this master and skips to the next master.
			String agentPubKey = ServerCheckUtils.checkEnv(null, mainServer);/*检测通过返回公钥*/
			if(StringUtils.isEmpty(agentPubKey)) {

				/*不通过补丁安装失败打标记*/
				hasFailure = true;
				for(String patchCode : patchCodeList) {
					dealBatchMessaage(masterid, patchCode, "服务器检查不通过，跳过安装。", false);
				}
				continue;
			}

			/*安装补丁*/
			AgentService service = new AgentService(ip, port);
			for(String patchCode : patchCodeList) {
				/*显示等待框*/
				InterfaceUtils.setWaitingMsg(ws, "服务器【" + mainServer.toString() + "】安装补丁【"
							+ patchCode + "】……");
				logger.debug("服务器【" + mainServer.toString() + "】安装补丁【"
						+ patchCode + "】。");

				// Looked up by the master key built in the first phase; a missing entry fails just
				// this code.
				InspectResultPatchVO resultPatch = serverPatchCodeMap.get("M-" + masterid + "-" + patchCode); /*补丁检测结果*/
				if(null == resultPatch) {
					/*无补丁检测结果*/
					hasFailure = true;
					dealBatchMessaage(masterid, patchCode, "找不到安全补丁检测数据，跳过安装。", false);
					continue;
				}

				/*排查依赖补丁是否安装*/
				String dpatchcodes = resultPatch.getDpatchcode();/*检测补丁关联依赖补丁*/
				// Dependencies are comma separated and each is queried on the master's agent.
				// Statuses 1, 4 and 5 are accepted; a query error, a missing record or any other
				// status adds a line, and any collected text fails this code with all reasons.
				if(StringUtils.isNoneBlank(dpatchcodes)) {

					String[] dpatchcodeArr = StringUtils.split(dpatchcodes, ",");
					StringBuffer sb = new StringBuffer();
					for (String dpatchcode : dpatchcodeArr) {
						/*查询补丁信息*/
						ReturnMsgVO rmv = service.getPatchRecordByCode(agentPubKey, nchome, serviceNum, dpatchcode);
						if (rmv.getStatus() == 1) {
							/*查询补丁信息异常*/
							sb.append("依赖补丁【" + dpatchcode + "】是否已安装检测异常：" + rmv.getMessage() + "\n");
							continue;
						} else {
							/*查询补丁信息成功*/
							PatchRecordVO dprvo = (PatchRecordVO)rmv.getObject();
							if (null != dprvo
									&& ( dprvo.getPatchstatus().intValue() == 1
											|| dprvo.getPatchstatus().intValue() == 4
											|| dprvo.getPatchstatus().intValue() == 5)) {
								/*状态1、4、5可以忽略*/
								continue;
							}

							sb.append("依赖补丁【" + dpatchcode + "】未安装，需要先安装依赖补丁。\n");
						}
					}

					String msg = sb.toString();
					if(StringUtils.isNotBlank(msg)) {
						/*安装补丁打标记*/
						hasFailure = true;
						dealBatchMessaage(masterid, patchCode, msg, false);
						continue;
					}
				}

				/*下载目录无此补丁或检测状态为3时下载*/
				boolean patchExistsFlag = FileUtils.findDownloadPatch(patchCode, false);
				// Downloads when no local file is found, or when the detection result's
				// hasinstalled value is 3 even if a file exists.
				if(!patchExistsFlag || 3 == resultPatch.getHasinstalled().intValue()) {
					ReturnMsgVO rmv = downloadPatch(serviceNum, patchCode);
					if(rmv.getStatus() == 1) {
						/*安装失败*/
						hasFailure = true;
						dealBatchMessaage(masterid, patchCode, "下载失败：" + rmv.getMessage(), false);
						continue;
					}
				}

				// A status of 1 means failure; otherwise the message carries extra tips from the
				// install steps.
				ReturnMsgVO rmv = installPatch(mainServer, patchCode, service, agentPubKey);
				if(rmv.getStatus() == 1) {
					/*安装失败*/
					hasFailure = true;
					dealBatchMessaage(masterid, patchCode, "安装失败：" + rmv.getMessage(), false);
				} else {
					/*安装成功*/
					String msg = rmv.getMessage();
					if(StringUtils.isBlank(msg)) {
						// Every success message begins with "安装成功", which the summary below relies
						// on to count successes.
						dealBatchMessaage(masterid, patchCode, "安装成功。", true);
					} else {
						dealBatchMessaage(masterid, patchCode, "安装成功：\n" + rmv.getMessage(), true);
					}
				}
			}

			/*刷新安装统计表*/
			refreshStatTable(masterid);
		}

		/*安装结果统计*/
		int allNum = selectPatchs.size();
		int failureNum = 0; /*失败数*/
		int successNum = 0; /*成功数*/
		for(InspectResultPatchVO patch : selectPatchs) {
			String patchCode = patch.getPatchcode();
			String patchName = patch.getPatchname();
			String serverInfo = patch.getServerinfo();
			String batchMessage = patch.getBatchmessage();

			// Counting is by prefix, so any row whose message does not start with "安装成功",
			// including a null message, counts as a failure. One install on a master counts once
			// for each node row that ticked it.
			if(StringUtils.startsWith(batchMessage, "安装成功")) {
				successNum += 1;
			} else {
				failureNum += 1;
			}

			logList.add("应用服务器【" + serverInfo + "】安装补丁【" + patchCode + " " + patchName + "】，" + batchMessage);
		}
		String tips = "选择安装（" + allNum + "）个，安装成功（" + successNum + "）个，安装失败（" + failureNum + "）个。";

		/*结束日志*/
		Date endDate = new Date();
		String endTime = DateUtils.getDateString(endDate);
		logList.add("一键安装结束时间【" + endTime + "】。");
		logList.add(tips);

		/*写入日志文件*/
		File logFile = FileUtils.createFile("logs/BatchInstall/" + logFileName);
		writeLogFile(logFile, logList);

		/*关闭waiting*/
		InterfaceUtils.closeWaiting(ws);

		logger.debug("一键安装执行结束。");

		refreshTable();

		/*提示结果*/
		if(hasFailure) {
			AlertUtils.displayErrorBack("一键安装执行完成，" + tips
					+"请在检测列表【安装信息】列查看安装失败原因；调整后重新安装，或通过【操作】列单独安装。本次补丁安装结果详情可查看文件【"
					+ logFile.getAbsolutePath() + "】");

		} else {
			AlertUtils.displayInformationBack("一键安装执行完成，" + tips
					+ "本次补丁安装结果详情可查看文件【" + logFile.getAbsolutePath() + "】");
		}

	}

	/**
	 * 生成安装补丁日志文件
	 * @param logFile
	 * @param logList
	 */
	private void writeLogFile(File logFile, List<String> logList) {

		// Writes the lines joined by "\n" as bytes in the platform default charset, copying
		// through a 2048-byte buffer.
		FileOutputStream fos = null; /*字节流*/
		InputStream sbs = null; /*缓冲字节流*/

		try {
			// The parent folder is created when missing and an existing file is deleted so each
			// run starts from an empty file.
			File pfile = logFile.getParentFile();
			if (!pfile.exists()) {
				pfile.mkdirs(); /*创建子文件的上级目录*/
			}
			if (logFile.exists()) {
				logFile.delete(); /*文件存在即删除；*/
			}
			logFile.createNewFile();
			fos = new FileOutputStream(logFile);

			String logStr = String.join("\n", logList);
			sbs = new ByteArrayInputStream(logStr.getBytes());
			byte[] buffer = new byte[2048];/*缓冲区*/
		    int len = -1; /*缓冲字节流水印变量*/
		    while((len = sbs.read(buffer)) != -1) {
		    	fos.write(buffer, 0, len);
		    }
		    fos.flush(); /*刷一次*/

		} catch(Exception e) {
			// Failures are only logged; the batch still finishes and the alert still shows the
			// path.
			logger.error("批量安装日志文件写入失败：" + e.getMessage(), e);
		} finally {
			FileUtils.closeOutputStream(fos);
			FileUtils.closeInputStream(sbs);
		}

	}

	/**
	 * 服务器补丁安装成功、失败批量补丁数刷新
	 * @param masterid
	 */
	private void refreshStatTable(Long masterid) {

		// Rewrites the summary text of each node under the master from its counters. Example:
		// select 3, success 2, failure 1 gives "选择安装补丁3个，成功2个，失败1个。".
		List<Long> serveridList = masteridServeridMap.get(masterid);
		if(CollectionUtils.isEmpty(serveridList)) {
			return;
		}

		for(Long serverid : serveridList) {
			ServerPatchInfoVO spi = serveridSpiMap.get(serverid);
			JSONObject json = serveridInstallInfoMap.get(serverid);
			if(null == spi || null == json) {
				continue;
			}
			spi.setBatchmessage("选择安装补丁" + json.getIntValue(key_select) + "个，成功"
					+ json.getIntValue(key_success) + "个，失败"
					+ json.getIntValue(key_failure) + "个。");
		}

		/*刷新*/
		Platform.runLater(() -> serverpinfotb.refresh());

	}

	/**
	 * Redraws the patch table so changed batch messages become visible; like the stats refresh it
	 * goes through runLater.
	 */
	private void refreshTable() {
		Platform.runLater(() -> fpssptb.refresh());
	}

	/**
	 * 异常结束显示提示框
	 * @param ws
	 * @param msg
	 */
	private void endWithError(WaitingStage ws, String msg) {
		/*异常*/
		InterfaceUtils.closeWaitingErr(ws, msg);
		// closeWaitingErr closes the dialog and shows the message; the table refresh makes cleared
		// or pending messages visible.
		logger.debug(msg);
		logger.debug("一键安装执行结束。");
		refreshTable();
	}

	/**
	 * 批量安装补丁日志打印-安装结束一键批量安装结果提示用
	 * @param masterid
	 * @param patchCode
	 * @param msg
	 * @param flag 安装结果标记：true-成功，false-失败
	 */
	private void dealBatchMessaage(Long masterid, String patchCode, String msg, boolean flag) {

		/*安装成功、失败数统计*/
		List<Long> serveridList = masteridServeridMap.get(masterid);
		// With no nodes recorded for the master, nothing is counted, shown or saved.
		if(CollectionUtils.isEmpty(serveridList)) {
			return;
		}

		// The result of one install on the master counts for every node under it that selected
		// this code, because the patch is installed once per cluster.
		for(Long serverid : serveridList) {
			JSONObject json = serveridInstallInfoMap.get(serverid);
			// Example: master 10 with nodes 11 (ticked P1) and 12 (did not) adds to node 11's
			// counter only.
			if(null != json && serverPatchCodeMap.containsKey("S-" + serverid + "-" + patchCode)) {
				String key = key_failure;
				if(flag) {
					key = key_success;
				}

				json.put(key, json.getIntValue(key) + 1);
			}

			InspectResultPatchVO resultPatch = serverPatchCodeMap.get("S-" + serverid + "-" + patchCode);
			if(null == resultPatch) {
				continue;
			} else {
				// The message is saved through saveInspectResultPatch as well as shown.
				resultPatch.setBatchmessage(msg);
				inspectRecordService.saveInspectResultPatch(resultPatch);
			}
		}

		/*刷新*/
		refreshTable();
	}

	/**
	 * 设置安装时间
	 * @param masterid
	 * @param patchCode
	 * @param installTime
	 */
	private void dealBatchInstallTime(Long masterid, String patchCode, String installTime) {
		/*安装成功时间*/
		List<Long> serveridList = masteridServeridMap.get(masterid);
		// Fans the install time out the same way as dealBatchMessaage: every node row under the
		// master that ticked this code gets the time and is saved.
		if(CollectionUtils.isEmpty(serveridList)) {
			return;
		}

		for(Long serverid : serveridList) {
			InspectResultPatchVO resultPatch = serverPatchCodeMap.get("S-" + serverid + "-" + patchCode);
			if(null == resultPatch) {
				continue;
			} else {
				resultPatch.setInstalltime(installTime);
				inspectRecordService.saveInspectResultPatch(resultPatch);
			}
		}

		/*刷新*/
		refreshTable();
	}

	/**
	 * 检查产品服务是否停机
	 * @param server
	 * @param notStopServerList
	 */
	private void checkServerStoped(ServerVO server, List<String> notStopServerList) {

		// Adds one line to notStopServerList for each problem; a server that passes adds nothing.
		String ip = server.getServerip();
		String port = server.getAgentport();
		String nchome = server.getNchome();

		AgentService service = new AgentService(ip, port);

		/*测试连接*/
		ReturnMsgVO rmv = service.isConnected(nchome);
		if (rmv.getStatus() == 1) {
			notStopServerList.add("【" + server.toString() + "】，测试连接失败。");
			return;
		}

		// On a successful connection the returned object is the agent public key used by the next
		// call.
		String agentPubKey = (String)rmv.getObject();

		/*判断服务是否停机*/
		String checkip = ip;
		// For IP-mapped servers the running check uses the LAN address instead of the mapped one.
		if (StringUtils.equals("Y", server.getIsipmap())) {
			checkip = server.getLanip();/*检查是否启动：本地IP*/
		}

		rmv = service.checkNCIsStart(agentPubKey, nchome, checkip);
		if(rmv.getStatus() == 1) {
			notStopServerList.add("【" + server.toString() + "】，检查是否停机异常：" + rmv.getMessage());
			return;
		}

		String result = (String)rmv.getObject();
		// An empty result means the product is stopped; any other text is the reason the server
		// counts as running.
		if(StringUtils.isEmpty(result)) {
			return;
		}

		notStopServerList.add("【" + server.toString() + "】，检查是否停机：" + result);

	}

	/**
	 * 下载指定补丁
	 * @param patchCode
	 * @return
	 */
	private ReturnMsgVO downloadPatch(String serviceNum, String patchCode) {

		// Every failure path returns with status 1 and a fixed user message replacing the service
		// message.
		ReturnMsgVO rmv = dsp.isPatchConnected();
		if(rmv.getStatus() == 1) {
			rmv.setMessage("云端连接失败！");
			return rmv;
		}

		// Searches by code with page size 1 and takes the first hit as the patch to download.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("keywords", patchCode);
		params.put("identifyNO", serviceNum);
		params.put("pageIndex", "1");
		params.put("pageSize", "1");

		rmv = dsp.getCommonPatches(params);
		if(rmv.getStatus() == 1) {
			rmv.setMessage("云端查询补丁信息失败！");
			return rmv;
		}

		@SuppressWarnings("unchecked")
		PatchPageForClient<PatchDisplayForClient> cpPageVO = (PatchPageForClient<PatchDisplayForClient>)rmv.getObject();
		List<PatchDisplayForClient> pdList = cpPageVO.getContent(); /*只取第一个数据*/
		if(CollectionUtils.isEmpty(pdList)) {
			rmv.setStatus(1);
			rmv.setMessage("云端查询补丁信息失败！");
			return rmv;
		}
		PatchDisplayForClient pd = pdList.get(0);

		PatchVO pvo = new PatchVO(pd);
		// Entries that are not patches are rejected, since they cannot be installed by this flow.
		if(!pvo.isPatchFlag()) {
			rmv.setStatus(1);
			rmv.setMessage("该补丁为方案包，不需要安装，请下载解压后根据方案说明操作即可。");
			return rmv;
		}
		String fileDir = "";
		// Encoded patches are saved as .patch, others as .zip; installPatch probes the same two
		// names.
		if(pvo.isEncodeFlag()) {
			fileDir = FileUtils.getDownloadPath() + File.separator
					+ patchCode + ".patch";
		} else {
			fileDir = FileUtils.getDownloadPath() + File.separator
					+ patchCode + ".zip";
		}

		File file = FileUtils.createFile(fileDir);

		rmv = dsp.downloadPatch(serviceNum, pvo.getId(), file);
		if(rmv.getStatus() == 1) {
			// The service message is logged before being replaced so the cause is kept in the log.
			logger.error(rmv.getMessage());
			rmv.setMessage("云端下载补丁失败！");
		}

		return rmv;
	}

	/**
	 * 安装指定补丁
	 * @param mainServer
	 * @param patchCode
	 * @return ReturnMsgVO 错误：status=1；本地默认安装成功状态：status=0
	 */
	private ReturnMsgVO installPatch(ServerVO mainServer, String patchCode, AgentService service, String agentPubKey) {

		/*初始化全局变量*/
		PatchInstallController.pmCtr = null; /*清空补丁管理引用*/
		// The install steps read their input only from PatchInstallController statics, so these
		// are reset on every call; strategy 1 is the full install used for batches.
		PatchInstallController.dpCtr = null; /*清空补丁列表引用*/
		PatchInstallController.serviceNum = serviceNum;
		PatchInstallController.installStrategy = 1;/*批量安装，安装策略全量安装*/

		/*选择补丁*/
		String fileDir = FileUtils.getDownloadPath() + File.separator
				+ patchCode + ".zip";
		File file = new File(fileDir);
		boolean encoded = false; /*加密标识：false-不加密，true-加密*/
		// The .zip name is preferred; without it the .patch name is used and treated as encrypted,
		// without checking here that this file exists.
		if(!file.exists()) {
			file = new File(FileUtils.getDownloadPath() + File.separator + patchCode + ".patch");
			encoded = true;
		}

		/*非只读模式安装*/
		PatchVOFromXml.getInstance().getCnivoMap().clear();
		FileUtils.delete();

		/*普通补丁安装：压缩包到解压补丁路径下*/
		String zipPath = file.getAbsolutePath();
		String spec = File.separator;
		/*压缩包安装流程-1.检测补丁加密、压缩包格式->2.复制文件->3.判断设置封装的补丁信息*/
		/*初始化补丁信息V0，设置条件*/
		PatchInstallController.patchInstallVO = new PatchInstallVO();
		String downloadPath = FileUtils.getDownloadPath() + zipPath.substring(zipPath.lastIndexOf(spec) + 1,
				zipPath.length());
		String zipname = file.getName();
		String hashval = FileUtils.getHashval(zipPath);
		// The file name without its extension, e.g. "P1.zip" gives "P1"; the UMP branch later
		// replaces it with the patchname attribute.
		PatchInstallController.unZipDir = zipname.substring(zipname.lastIndexOf("/") + 1, zipname.lastIndexOf("."));
		PatchInstallController.hashval = hashval;

		/*非只读模式安装：校验格式*/
		try {
			// Only unencrypted archives have their format checked; encrypted ones are checked
			// during decryption.
			if(!encoded) {
				PatchFileUtils.checkPatchFormat(zipPath);
			}
			logger.debug("补丁【" + patchCode + "】格式校验通过");
		} catch (Exception e) {
			logger.error("补丁【" + patchCode + "】格式校验失败：" + e.getMessage(), e);
			return new ReturnMsgVO(1, "补丁格式校验失败：" + e.getMessage());
		}

		/*非只读模式安装：拷贝补丁文件进解压补丁路径下*/
		String unzipPatchPath = FileUtils.getUnzipPath() + zipPath.substring(zipPath.lastIndexOf(spec) + 1,
				zipPath.length());
		PatchInstallController.patchInstallVO.setPatchstyle(PatchStyle.COMMONISNTALL); /*安装补丁方式-启动补丁安装*/
		PatchInstallController.patchInstallVO.setZipPath(unzipPatchPath);
		FileCompressUtils util = new FileCompressUtils();
		try {
			util.copyFile(zipPath, unzipPatchPath);
		} catch (Exception e) {
			logger.error("补丁【" + patchCode + "】拷贝失败：" + e.getMessage(), e);
			return new ReturnMsgVO(1, "补丁文件拷贝失败：" + e.getMessage());
		}

		/*补丁名称去掉压缩包及加密补丁包后缀*/
		String name = unzipPatchPath.substring(unzipPatchPath.lastIndexOf(spec) + 1, unzipPatchPath.length());
		if (name.endsWith(".patch") || name.endsWith(".zip")) {
			name = name.substring(0, name.lastIndexOf("."));
		}
		/*补丁名称前后存在空格校验-解压不了上提示*/
		if(!StringUtils.equals(name, StringUtils.trim(name))) {
			logger.error("补丁【" + patchCode + "】解压异常：补丁名称【" + name + "】前后有空格，请调整后重新安装！");
			return new ReturnMsgVO(1, "补丁解压异常：补丁名称【" + name + "】前后有空格！");
		}
		/*非只读模式安装：解密解压*/
		try {
			PatchVOFromXml.getInstance().decrypAndUnzip(unzipPatchPath, name);
		} catch (Exception e) {
			logger.error("补丁【" + patchCode + "】解压异常：" + e.getMessage(), e);
			return new ReturnMsgVO(1, "补丁解压异常：" + e.getMessage());
		}

		/*非只读模式安装：信息对比-补丁有效性校验*/
		ArrayList<NoXMLVO> listNXVO = PatchVOFromXml.getInstance().getCNIVO().getListNoXML();

		/*校验异常信息为PATCH_VALID_IGNORE时忽略校验结果*/
		boolean valid = false; /*有效性校验标记*/
		String sourceCheckResult = "";/*补丁格式校验异常返回数据*/
		// A thrown message of "PATCH_VALID_IGNORE" lets a failed check pass; any other message is
		// appended to the error.
		try {
			valid = PatchValidJudge.getInstance().validJudge(name, listNXVO);
		}catch (Exception e){
			sourceCheckResult = e.getMessage();
		}

		if(!valid && !StringUtils.equals("PATCH_VALID_IGNORE",sourceCheckResult)){
			/*补丁格式校验失败，不是有效补丁；请联系提供补丁的研发老师；重新提供符合规范的补丁*/
			String msg = "补丁格式校验失败，不是有效补丁；请联系提供补丁的研发老师；重新提供符合规范的补丁！";
			if(!StringUtils.isEmpty(sourceCheckResult)){
				msg += sourceCheckResult;
			}
			logger.error("补丁【" + patchCode + "】有效性校验失败：" + msg);
			return new ReturnMsgVO(1, msg);
		}

		/*补丁描述文件*/
		String patchDescFile = FileUtils.getUnzipPath() + name + File.separator
				+ "PatchDesc.xml";

		File patchdesc = new File(patchDescFile);

		/*补丁关联补丁ID*/
		String pk_patch = null;

		// The presence of PatchDesc.xml chooses the UMP flow; otherwise the patch is read as a
		// third-party package and isThreePatch is set.
		if(patchdesc.exists()) {

			/*UMP*/
			PatchInstallController.patchInstallVO.setPatchstyle(PatchStyle.UMP); /*安装补丁方式-启动云补丁安装*/
			PatchInstallController.searchFlag = false;
			PatchInstallController.isThreePatch = false;
			Patch patch = null;
			try {
				patch = PatchVOFromXml.getInstance().fetchCloudPatchInfoFromXML(unzipPatchPath, name, encoded);
			} catch (Exception e) {
				logger.error("补丁【" + patchCode + "】信息解析错误：" + e.getMessage(), e);
				return new ReturnMsgVO(1, "补丁信息解析异常：" + e.getMessage());
			}
			// The first unpack, under the file name, is used only to read the patchname attribute;
			// it is deleted and the package is unpacked again under that name so unZipDir matches
			// the patch name.
			File dir = new File(FileUtils.getUnzipPath() + name);
			try {
				FileUtils.deleteAllFile(dir);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			String patchName = (String)patch.getAttribute("patchname");
			if (patchName.endsWith(".patch") || patchName.endsWith(".zip")) {
				patchName = patchName.substring(0, patchName.lastIndexOf("."));
			}

			try {
				PatchVOFromXml.getInstance().decrypAndUnzip(unzipPatchPath, patchName);
			} catch (Exception e) {
				logger.error("补丁【" + patchCode + "】解压异常：" + e.getMessage(), e);
				return new ReturnMsgVO(1, "补丁解压异常：" + e.getMessage());
			}
			try {
				patch = PatchVOFromXml.getInstance().fetchCloudPatchInfoFromXML(unzipPatchPath, patchName, encoded);
			} catch (Exception e) {
				logger.error("补丁【" + patchCode + "】信息解析错误：" + e.getMessage(), e);
				return new ReturnMsgVO(1, "补丁信息解析异常：" + e.getMessage());
			}
			patch.setAttribue("patchpath", StringUtils.pathFormat(downloadPath));
			PatchInstallController.patch = patch;
			PatchInstallController.unZipDir = patchName;
			pk_patch = (String)patch.getAttribute("patchpk");/*补丁ID*/

		} else {

			PatchInfoVO pivo = new PatchInfoVO();
			try {
				pivo = PatchVOFromXml.getInstance().fetchPatchInfoFromXML(zipPath);
			} catch (Exception e) {
				logger.error("补丁【" + patchCode + "】信息获取错误：" + e.getMessage(), e);
				return new ReturnMsgVO(1, "补丁信息获取异常：" + e.getMessage());
			}
			PatchInstallController.isThreePatch = true;
			pivo.setPatchPath(downloadPath);
			PatchInstallController.piVO = pivo;
			// The patch id from either branch is used below to ask the agent whether this patch is
			// already installed.
			pk_patch = pivo.getPatchid();/*补丁ID*/

		}

		/*解析补丁扩展信息*/
		try {
			// Reads the extension info from the folder named by unZipDir, so both branches must
			// have set it first.
			PatchVOFromXml.getInstance().fetchExtendInfosFromXML(PatchInstallController.patchInstallVO, PatchInstallController.unZipDir);
		} catch (Exception e) {
			logger.error("补丁【" + patchCode + "】扩展信息获取错误：" + e.getMessage(), e);
			return new ReturnMsgVO(1, "补丁扩展信息获取异常：" + e.getMessage());
		}

		/*增加后置操作-存在则补丁不支持一键批量安装*/
		if(PatchInstallController.patchInstallVO.isHasInstallTip()) {
			logger.error("补丁【" + patchCode + "】配置了后置操作，需要单独安装。");
			return new ReturnMsgVO(1, "补丁配置了后置操作，需要单独安装。");
		}

		/*清空补丁信息*/
		PatchInstallController.pVO = null;

		ServerVO currEcVO = mainServer;
		String serverClassify = currEcVO.getServerclassify();
		// The production flag is true only when the server classify text equals the product server
		// description.
		boolean isProdEnv = StringUtils.equals(ServerClassify.PRODUCTSERVER.getDesc(), serverClassify);
		PatchInstallController.patchInstallVO.setProdEnv(isProdEnv); /*是否生产环境*/

		PatchInstallController.serverVO = currEcVO;
		String nchome = currEcVO.getNchome();

		/*校验补丁是否安装*/
		ReturnMsgVO rmv = service.getPatchRecordByPK(agentPubKey, nchome, serviceNum, pk_patch);
		if(rmv.getStatus() == 1) {
			logger.error("补丁【" + patchCode + "】是否已安装检测错误：" + rmv.getMessage());
			return new ReturnMsgVO(1, "补丁是否已安装检测异常：" + rmv.getMessage());
		}

		PatchRecordVO prvo = (PatchRecordVO)rmv.getObject();
		// A record with status 1 fails this code with "补丁已安装".
		if(prvo != null && prvo.getPatchstatus().intValue() == 1) {
			logger.error("补丁【" + patchCode + "】已安装。");
			return new ReturnMsgVO(1, "补丁已安装。");
		}

		PatchInstallController.isNoStop = false;

		/*设置服务器信息*/
		currEcVO = PatchInstallController.serverVO;
		PatchInstallController.patchInstallVO.setInfo(currEcVO);
		// For UMP patches the record, PatchVO and PatchInfoVO are derived from the parsed Patch;
		// third-party patches already set piVO above.
		if(!PatchInstallController.isThreePatch){
			/*补丁解压方式*/
			PatchVO pvo = PatchInstallController.pVO;
			Patch p = PatchInstallController.patch;
			try {
				prvo = PatchFileUtils.convert2PatchRecord(p);
				if(pvo == null){
					PatchInstallController.pVO = new PatchVO(prvo);
				}
				Object[] voSet = new Object[2];
				voSet = PatchVOFromXml.getInstance().fillPRVO(prvo);
				PatchInstallController.piVO = (PatchInfoVO)voSet[0];
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return new ReturnMsgVO(1, e.getMessage());
			}
		}
		PatchInstallController.patchInstallVO.fillVO(PatchInstallController.piVO);

		/*判断補丁包中是否包含sql文件*/
		List<File> sqlFiles = SqlFileHandle.getSqlFiles(FileUtils.getUnzipPath() + PatchInstallController.patchInstallVO.getPatchName());
		String hasSQL = "";
		if (sqlFiles != null && sqlFiles.size() > 0) {
			PatchInstallController.patchInstallVO.setContainssql(1);
			hasSQL = "补丁包含SQL文件，需要手动去数据库上执行。";
		} else {
			PatchInstallController.patchInstallVO.setContainssql(0);
		}

		/*补丁安装流程*/
		int stepSize = 13;
		StringBuffer sb = new StringBuffer();
		DefaultStep[] steps = new DefaultStep[stepSize];
		DefaultStep step;
		/*加密解密校验*/
		EncryptCheckStep step1 = new EncryptCheckStep(true);
		steps[0] = step1;
		/*NC服务及模块检测*/
		IslegalStep step2 = new IslegalStep(true);
		steps[1] = step2;
		/*服务器组件创建与启动*/
		ServerStartStep step3 = new ServerStartStep(true);
		steps[2] = step3;
		/*NC或NC Cloud模块版本检查*/
		MouduleVersionStep step4 = new MouduleVersionStep(true);
		steps[3] = step4;
		/*集群全部启动检查*/
		ClusterAllStartStep step5 = new ClusterAllStartStep(true);
		steps[4] = step5;
		/*集群节点一致性检测*/
		ClusterConflictDetectStep step6 = new ClusterConflictDetectStep(true);
		steps[5] = step6;
		/*是否需要部署到集群*/
		NeedDeployStep step7 = new NeedDeployStep(true);
		steps[6] = step7;
		/*元数据补丁处理*/
		MetaDataStep step8 = new MetaDataStep(true);
		steps[7] = step8;
		/*补丁冲突性检测*/
		ConflictStep step9 = new ConflictStep(true);
		steps[8] = step9;
		/*补丁备份*/
		PatchBackupStep step10 = new PatchBackupStep(true);
		steps[9] = step10;
		/*补丁安装*/
		PatchInstallStep step11 = new PatchInstallStep(true);
		steps[10] = step11;
		/*云端同步*/
		CloudSyncStep step12 = new CloudSyncStep(true);
		steps[11] = step12;
		/*补丁安装尾处理*/
		SummaryMsgStep step13 = new SummaryMsgStep(true);
		steps[12] = step13;

		// The pass flag is reset first; after each step a cleared flag returns that step's batch
		// message as the error and skips the remaining steps, while non-blank messages of passing
		// steps are collected.
		PatchInstallController.patchInstallVO.setPass(true);/*重置安装状态*/
		for(int i = 0; i < stepSize; i++) {
			step = steps[i];
			step.processRequest(PatchInstallController.patchInstallVO);
			String batchMessage = step.getBatchMessage();

			if(!PatchInstallController.patchInstallVO.isPass()) {
				return new ReturnMsgVO(1, batchMessage);
			}

			/*返回消息处理-提示*/
			if(StringUtils.isNoneBlank(batchMessage)) {
				sb.append(batchMessage);
				sb.append("\n");
			}
		}

		/*设置安装成功时间*/
		try {
			// After the steps the record is read again; statuses 1, 4 and 5 store its install time
			// on the rows under this master. Errors here are only logged and do not change the
			// result.
			rmv = service.getPatchRecordByPK(agentPubKey, nchome, serviceNum, pk_patch);
			PatchRecordVO patchRecordVO = (PatchRecordVO)rmv.getObject();
			if(null != patchRecordVO && (patchRecordVO.getPatchstatus().intValue() == 1
					||patchRecordVO.getPatchstatus().intValue() == 4
					||patchRecordVO.getPatchstatus().intValue() == 5)) {
				/*更新安装时间*/
				dealBatchInstallTime(mainServer.getServerid(), patchCode, DateUtils.getDateString(patchRecordVO.getInstalltime()));
			}
		} catch (Exception e) {
			logger.debug("服务端【" + mainServer.toString() + "-产品目录(" + nchome + ")】-获取补丁【" + pk_patch + " " + patchCode + "】安装时间异常：" + e.getMessage(), e);
		}

		/*SQL处理*/
		if (StringUtils.isNoneBlank(hasSQL)) {
			sb.append(hasSQL);
			sb.append("\n");
		}

		/*增加补丁下载附件提示*/
		boolean needDownloadAttach = PatchInstallController.patchInstallVO.isNeedDownloadAttach();
		String installTip = PatchInstallController.patchInstallVO.getInstallTip();

		/*补丁需要下载附件-判断*/
		if (needDownloadAttach && StringUtils.isEmpty(installTip)) {
			installTip = "请云端下载补丁附件，并按照附件文档执行操作！";
		}
		if(StringUtils.isNoneBlank(installTip)) {
			sb.append(installTip);
			sb.append("\n");
		}

		// Status 0 with the collected tips; batchInstall adds the "安装成功" prefix.
		return new ReturnMsgVO(0, sb.toString());

	}

}
