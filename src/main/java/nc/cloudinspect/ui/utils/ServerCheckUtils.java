/*
 * Runs agent-based pre-checks on application servers before an inspection. checkEnv calls the
 * server's agent in a fixed chain: connection (which yields the agent public key), component
 * configuration, NC version, product version and service-port match. It stops at the first failure
 * and closes the waiting window with that failure's message, and the public key it returns is what
 * later agent calls take. checkAllStart asks one server's agent for the cluster node list and maps
 * each node to a configured server, either by IP or by that server agent's same-machine check. It
 * then gathers not-found, not-started, upgrade and version problems into one failure message.
 * Throughout, a reply status of 1 means the agent call failed.
 */
package nc.cloudinspect.ui.utils;

import java.util.ArrayList;
import java.util.List;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.umpvo.NodeInfo;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.WaitingStage;

public class ServerCheckUtils {
	/**
	 * Returns the agent public key when every check passes and null otherwise; a server that is
	 * not an application server is rejected with an alert before any agent call is made or waiting
	 * window is opened.
	 */
	public static String checkEnv(WaitingStage ws, ServerVO server) {
		if (!StringUtils.equals(ServerType.APPSERVER.getDesc(), server
				.getServertype())) {
			AlertUtils.displayErrorBack("待检查服务器不是应用服务器！");
			return null;
		}
		String ip = server.getServerip();
		String port = server.getAgentport();
		String sport = server.getServiceport();
		String nchome = server.getNchome();
		String classify = server.getServerclassify();
		String isMainServer = server.getIsmainserver();
		String isCluster = server.getIscluster();
		String isIPMap = server.getIsipmap();
		String lanip = server.getLanip();
		//初始化AgentService
		AgentService service = new AgentService(ip, port);
		// A waiting window passed in by the caller is reused; only when none is passed does the
		// method open its own, and each failing step below closes whichever window is in use.
		boolean wsFlag = ws == null;
		if (wsFlag) {
			ws = InterfaceUtils.showNewWaiting("应用服务器信息检查中……");
		}
		//校验Agent
		ReturnMsgVO rmv = service.isConnected(nchome);
		String agentPubKey = null;
		//Agent校验返回结果失败
		if (rmv.getStatus() == 1) {
			String msg = rmv.getMessage();
			InterfaceUtils.closeWaitingErr(ws, msg);
		} else {
			//Agent公钥
			agentPubKey = (String) rmv.getObject();
			//校验组件配置
			rmv = service.checkConfigExists(agentPubKey, nchome);
			if (rmv.getStatus() == 1) {
				String msg = rmv.getMessage();
				InterfaceUtils.closeWaitingErr(ws, msg);
				return null;
			} else {
				//校验NC版本
				boolean flag = checkVersion(ws, service, agentPubKey);
				if (flag) {
					//校验NC产品版本
					flag = checkProdVersion(ws, service, agentPubKey, nchome);
					if (flag) {
						//校验服务端口是否一致
						flag = checkIsMatched(ws, service, agentPubKey, nchome,
								classify, isMainServer, isCluster, ip, isIPMap,
								lanip, sport);
						if (flag) {
							// The window is closed on success as well, so the caller does not have
							// to close it.
							InterfaceUtils.closeWaiting(ws);
							return agentPubKey;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 校验NC版本
	 * 
	 * @param ws
	 * @param service
	 * @param agentPubKey
	 * @return
	 */
	private static boolean checkVersion(WaitingStage ws, AgentService service,
			String agentPubKey) {
		// 获取NC版本
		ReturnMsgVO rmv = service.getServerVersion(agentPubKey);
		if (rmv.getStatus() == 1) {
			String msg = rmv.getMessage();
			InterfaceUtils.closeWaitingErr(ws, msg);
			return false;
		}
		return true;
	}

	/**
	 * 校验NC产品版本
	 * 
	 * @param ws
	 * @param service
	 * @param agentPubKey
	 * @param nchome
	 * @return
	 */
	private static boolean checkProdVersion(WaitingStage ws,
			AgentService service, String agentPubKey, String nchome) {
		// 获取当前选中的产品（主页面）
		ReturnMsgVO rmv = service.checkProductVersion(agentPubKey, nchome,
				CloudInspect.cloudInspectController.getCurrProductInfo()
						.getProductname());
		if (rmv.getStatus() == 1) {
			String msg = rmv.getMessage();
			InterfaceUtils.closeWaitingErr(ws, msg);
			return false;
		}
		return true;
	}

	/**
	 * 校验服务端口是否一致
	 * 
	 * @param ws
	 * @param service
	 * @param agentPubKey
	 * @param nchome
	 * @param classify
	 * @param isMainServer
	 * @param isCluster
	 * @param serverip
	 * @param isIPMap
	 * @param lanip
	 * @param port
	 * @return
	 */
	private static boolean checkIsMatched(WaitingStage ws,
			AgentService service, String agentPubKey, String nchome,
			String classify, String isMainServer, String isCluster,
			String serverip, String isIPMap, String lanip, String port) {
		ReturnMsgVO rmv = service.checkIsMatched(agentPubKey, nchome, classify,
				isMainServer, isCluster, serverip, isIPMap, lanip, port);
		if (rmv.getStatus() == 1) {
			String msg = rmv.getMessage();
			// An unknown-port reply is replaced by guidance that names the configured port and the
			// settings page for re-reading the product configuration; other failure texts pass
			// through unchanged.
			if (StringUtils.contains(msg, "可用产品服务端口为")) {
				msg = "未找到产品服务端口【" + port
						+ "】，请到【设置-基本设置-体检服务器设置】应用服务器页签中修改该服务器，点击【读取产品配置】保存后使用。";
			}
			InterfaceUtils.closeWaitingErr(ws, msg);
			return false;
		}
		return true;
	}

	/**
	 * Returns status 0 only when every cluster node maps to a started, upgraded and
	 * version-matched server; if the node query itself does not return status 0, its reply is
	 * returned as is.
	 */
	public static ReturnMsgVO checkAllStart(ServerVO server,
			String agentPubKey, List<ServerVO> serverList) {
		ReturnMsgVO rmv = null;
		String message = "检测集群启动情况：";
		StringBuffer info = new StringBuffer();
		StringBuffer vinfo = new StringBuffer();
		boolean isAllStart = true;
		String ip = server.getServerip();
		String port = server.getAgentport();
		String nchome = server.getNchome();
		AgentService agentService = new AgentService(ip, port);
		rmv = agentService.getClusterNodeInfos(agentPubKey, nchome, ip);
		if (rmv.getStatus() == 0) {
			@SuppressWarnings("unchecked")
			List<NodeInfo> nodeInfos = (List<NodeInfo>) rmv.getObject();
			// A null or empty node list is reported as missing node configuration, not as success.
			if (nodeInfos != null && nodeInfos.size() > 0) {
				List<String> errorUpgradedList = new ArrayList<String>();
				List<String> unUpgradedList = new ArrayList<String>();
				List<String> unMatchList = new ArrayList<String>();

				String sip, sport, snchome, sprefix;
				ReturnMsgVO rmva;
				// Each node is compared with serverList in order, and the scan stops at the first
				// server that claims it; a node that no server claims gets a not-found line with
				// its own IP and port.
				for (NodeInfo node : nodeInfos) {
					String nip = StringUtils.trim(node.getIp());
					boolean isFind = false;
					for (ServerVO serverVO : serverList) {
						sip = serverVO.getServerip();
						// A direct IP match ends the scan for this node even when that server's
						// agent is unreachable; that case is reported as not started.
						if (StringUtils.equals(nip, sip)) {
							// 内网IP、外网IP相同
							isFind = true;
							sport = serverVO.getAgentport();
							snchome = serverVO.getNchome();
							sprefix = "服务端（" + sip + ":" + sport + "-【" + snchome
									+ "】）";
							AgentService agent = new AgentService(sip, sport);
							rmva = agent.isConnected(snchome);
							if (rmva.getStatus() == 0) {
								String sagentPubKey = (String) rmva.getObject();
								checkServer(agent, sagentPubKey, snchome, vinfo,
										errorUpgradedList, unUpgradedList,
										unMatchList, sprefix);
							} else {
								info.append(sprefix + "未启动\n");
							}
							break;
						} else {
							// 使用服务端的【内网IP】，解决使用IPMAP和多张网卡时，可能检测不到的问题
							if (StringUtils.equals("Y",
									serverVO.getIsipmap())) {
								String slip = serverVO.getLanip();
								if (StringUtils.equals(nip, slip)) {
									isFind = true;
									sport = serverVO.getAgentport();
									snchome = serverVO.getNchome();
									sprefix = "服务端（" + sip + ":" + sport
											+ "-【" + snchome + "】）";
									AgentService agent = new AgentService(sip,
											sport);
									rmva = agent.isConnected(snchome);
									if (rmva.getStatus() == 0) {
										String sagentPubKey = (String) rmva
												.getObject();
										checkServer(agent, sagentPubKey,
												snchome, vinfo, errorUpgradedList,
												unUpgradedList, unMatchList,
												sprefix);
									} else {
										info.append(sprefix + "未启动\n");
									}
								}
								// 如果上面的判断无法进入，则认为无法通过【内网IP】直接区分服务器
								else {
									// 由服务端Agent判断节点是否在同一台机器上
									sport = serverVO.getAgentport();
									snchome = serverVO.getNchome();
									sprefix = "服务端（" + sip + ":" + sport
											+ "-【" + snchome + "】）";
									AgentService agent = new AgentService(sip,
											sport);
									rmva = agent.isConnected(snchome);
									if (rmva.getStatus() == 0) {
										String sagentPubKey = (String) rmva
												.getObject();
										// 通过【内网IP】比较
										rmva = agent.checkIsSameMachine(
												sagentPubKey, snchome, nip, slip);
										if (rmva.getStatus() == 0) {
											boolean flag = (boolean) rmva
													.getObject();
											if (flag) {
												isFind = true;
												checkServer(agent, sagentPubKey,
														snchome, vinfo,
														errorUpgradedList,
														unUpgradedList,
														unMatchList, sprefix);
											}
										}
									}
								}
							} else {
								// For servers that are not IP-mapped, the agent compares the node
								// IP with the server IP itself.
								sport = serverVO.getAgentport();
								snchome = serverVO.getNchome();
								sprefix = "服务端（" + sip + ":" + sport + "-【"
										+ snchome + "】）";
								AgentService agent = new AgentService(sip, sport);
								rmva = agent.isConnected(snchome);
								if (rmva.getStatus() == 0) {
									String sagentPubKey = (String) rmva
											.getObject();
									// 通过【外网IP】比较
									rmva = agent.checkIsSameMachine(
											sagentPubKey, snchome, nip, sip);
									if (rmva.getStatus() == 0) {
										boolean flag = (boolean) rmva
												.getObject();
										if (flag) {
											isFind = true;
											checkServer(agent, sagentPubKey,
													snchome, vinfo,
													errorUpgradedList,
													unUpgradedList, unMatchList,
													sprefix);
										}
									}
								}
							}
							// 未匹配到时继续检查下一个服务器
							if (isFind) {
								break;
							}
						}
					}
					if (!isFind) {
						info.append("服务端（" + nip + ":" + node.getPort()
								+ "）未找到对应的应用服务器信息\n");
					}
				}
				// Message order: not-found and not-started lines written by the loop, then
				// upgrade-check failures, then servers needing a data upgrade, then
				// version-mismatch texts.
				if (errorUpgradedList != null && errorUpgradedList.size() > 0) {
					for (String infoStr : errorUpgradedList) {
						info.append(infoStr + "检查数据是否需要升级失败\n");
					}
				}
				if (unUpgradedList != null && unUpgradedList.size() > 0) {
					for (String infoStr : unUpgradedList) {
						info.append(infoStr + "数据未升级\n");
					}
				}
				if (vinfo.length() > 0) {
					info.append(vinfo.toString());
				}
				// Example: with three nodes all matched and started, where one needs a data
				// upgrade, info gains one line, isAllStart becomes false, and the reply is status
				// 1 with the fixed prefix plus that line.
				if (info.length() > 0) {
					isAllStart = false;
					message = message + info.toString();
				}
				if (isAllStart) {
					rmv = new ReturnMsgVO(0);
				} else {
					rmv = new ReturnMsgVO(1,
							"集群服务启动检测：服务端未全部启动！" + message);
				}
			} else {
				rmv = new ReturnMsgVO(1,
						"集群服务启动检测：服务端未获取到节点配置信息！");
			}
		}
		return rmv;
	}

	/**
	 * 检查服务端数据是否需要升级及版本，结果记入对应列表
	 * 
	 * @param agent
	 * @param unUpgradedList
	 * @param sprefix
	 */
	private static void checkServer(AgentService agent, String agentPubKey,
			String snchome, StringBuffer vinfo, List<String> errorUpgradedList,
			List<String> unUpgradedList, List<String> unMatchList,
			String sprefix) {
		// The project key comes from the product currently selected on the main page; a missing
		// key is sent as an empty string.
		String projectpk = CloudInspect.cloudInspectController
				.getCurrProductInfo().getUmpprojectpk();
		if (StringUtils.isEmpty(projectpk)) {
			projectpk = "";
		}
		ReturnMsgVO rmv = agent.isNeedUpgrade(agentPubKey, snchome,
				projectpk);
		// A server that needs an upgrade is not version-checked; only a successful upgrade check
		// that answers false leads to the version call.
		if (rmv.getStatus() == 0) {
			boolean isNeed = (boolean) rmv.getObject();
			if (isNeed) {
				// The lists are deduplicated by prefix text, so several nodes that map to the same
				// server produce one line.
				if (!unUpgradedList.contains(sprefix)) {
					unUpgradedList.add(sprefix);
				}
			} else {
				rmv = agent.getServerVersion(agentPubKey);
				if (rmv.getStatus() == 1) {
					// unMatchList keeps the same server's version message from being appended to
					// vinfo twice.
					if (!unMatchList.contains(sprefix)) {
						unMatchList.add(sprefix);
						vinfo.append(sprefix + rmv.getMessage() + "\n");
					}
				}
			}
		} else {
			if (!errorUpgradedList.contains(sprefix)) {
				errorUpgradedList.add(sprefix);
			}
		}
	}
}
