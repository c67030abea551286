/*
 * Checks before patching that the target application server is reachable, has upgraded data and
 * reports a usable version, and does the same for every cluster node. processStep connects to the
 * agent of the server in patchInstallVO and asks whether it is a horizontal cluster. A single
 * machine is checked directly. For a cluster, node IPs come from the agent and are matched against
 * the configured main and subordinate application servers. checkServer runs on each match and
 * fills lists and a buffer owned by processStep. Any collected text makes the step ERROR with redo
 * allowed.
 */
package nc.cloudinspect.ui.patch.install.step;

import java.util.ArrayList;
import java.util.List;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.InstallStepStatus;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.umpvo.NodeInfo;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.vo.PatchInstallVO;

public class ClusterAllStartStep extends DefaultStep{
	
	/**
	 * Refreshed at the start of every processStep call and read by checkServer for its
	 * isNeedUpgrade call, so checkServer depends on that assignment having run first.
	 */
	private String projectpk;
	
	public ClusterAllStartStep(boolean isBatchInstall) {
		
		super(isBatchInstall);
		
		setStepName("集群服务启动检测");
		
		setIndex(5);
	}
	
	
	@Override
	public void processStep(PatchInstallVO patchInstallVO) throws Exception
	{
		
		//通过当前产品信息获取项目pk
		this.projectpk = CloudInspect.cloudInspectController.getCurrProductInfo().getUmpprojectpk();
		// A key that StringUtils.isEmpty rejects is replaced by "", and that value goes to
		// isNeedUpgrade both here and in checkServer.
		if(StringUtils.isEmpty(projectpk))
			projectpk = "";
		
		ServerVO server = patchInstallVO.getInfo();
		
		Long serverid = server.getServerid();
		
		String ip = server.getServerip();
		String port = server.getAgentport();
		
		String nchome = server.getNchome();
		
		AgentService service = new AgentService(ip,port);
		
		//检测服务端是否可以连接
		ReturnMsgVO rmv = service.isConnected(nchome);
		
		// Label of the form 服务端（ip:port-【nchome】） put before every detail message from the
		// top-level checks; node checks build their own sprefix the same way from the matched
		// server.
		String prefix = "服务端（" + ip+":"+port + "-【"+nchome+"】" + "）";
		
		// Status 0 means the agent answered; its object is the agent public key, which every later
		// call to this agent needs.
		if(rmv.getStatus() == 0){
			String agentPubKey = (String)rmv.getObject();
			
			//检测服务端是否水平集群环境
			rmv = service.checkIsCLuster(agentPubKey, nchome, server.getServerip(), server.getIsipmap(), server.getLanip());
			if(rmv.getStatus() == 0){
				// A false result takes the single-machine branch, which checks only this server's
				// upgrade state and version.
				boolean isCluster = (Boolean)rmv.getObject();
				
				//检测服务端是否水平集群环境
				if(isCluster){
					
					//获取服务端集群节点环境中的IP地址
					String message = "检测集群启动情况：";
					StringBuffer info = new StringBuffer();
					
					StringBuffer vinfo = new StringBuffer();
					
					// Stays true unless the info buffer ends up holding text, so any recorded
					// problem of any kind fails the step.
					boolean isAllStart = true;
					
					//获取集群节点IP
					rmv = service.getClusterNodeInfos(agentPubKey, nchome,ip);
					
					//获取集群节点IP
					if(rmv.getStatus() == 0){
						List<NodeInfo> nodeInfos = (List<NodeInfo>)rmv.getObject();
						
						//获取集群节点IP
						if(nodeInfos != null && nodeInfos.size() > 0){
							ServerService serverService = new ServerService();
							
							// Selects application servers that are either this server flagged as
							// main ('Y') or servers whose MAINSERVERID points at it and are
							// flagged 'N'; for serverid 7 the filter is SERVERID=7 with 'Y', or
							// MAINSERVERID=7 with 'N'.
							String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and ("
										+	" (" + ServerVO.SERVERID + "=" +serverid + " and "+ServerVO.ISMAINSERVER+"='Y') or " 
										+ "(" + ServerVO.MAINSERVERID + "=" +serverid + " and "+ServerVO.ISMAINSERVER+"='N'))";
							
							//获取服务器信息（包含从服务节点信息）
							rmv = serverService.getServerListByCondition(where);
							
							//获取服务器信息（包含从服务节点信息）
							if(rmv.getStatus() == 0){
								List<ServerVO> serverVOs = (List<ServerVO>)rmv.getObject();
								
								//获取服务器信息（包含从服务节点信息）
								if(serverVOs != null && serverVOs.size() > 0){
									
									// Each list holds server prefixes added at most once:
									// errorUpgradedList when the upgrade check failed,
									// unUpgradedList when data still needs upgrading, unMatchList
									// when the version call returned status 1; unFindList instead
									// holds node IPs that no configured server matched.
									List<String> errorUpgradedList = new ArrayList<String>();
									List<String> unUpgradedList = new ArrayList<String>();
									List<String> unMatchList = new ArrayList<String>();
									List<String> unFindList = new ArrayList<String>();
									//找到对应服务端设置的IPMAP
									for(NodeInfo node : nodeInfos){
										String nip = StringUtils.trim(node.getIp());
										
										boolean isFind = false;
										for(ServerVO serverVO : serverVOs){
											String sip = serverVO.getServerip();
											// An exact IP match ends the search for this node
											// whether or not the agent answers; an unreachable
											// agent is written to info as not started.
											if(StringUtils.equals(nip, sip)){
												isFind = true;
												
												String sport = serverVO.getAgentport();
												String snchome = serverVO.getNchome();
												
												String sprefix = "服务端（" + sip + ":" + sport + "-【"+snchome+"】" + "）";
												
												// Uses the matched server's own agent port and
												// nchome, not those of the server the step started
												// from.
												AgentService agent = new AgentService(sip,sport);
												ReturnMsgVO rmva = agent.isConnected(snchome);
												if(rmva.getStatus() == 0){
													
													String sagentPubKey = (String)rmva.getObject();
													
													checkServer(agent,sagentPubKey, snchome,vinfo,errorUpgradedList,unUpgradedList,unMatchList,sprefix);
													
												}else{
													info.append(sprefix+"未启动\n");
												}
												break;
											}else if(StringUtils.equals("Y", serverVO.getIsipmap())){
												// For an IP-mapped server, the node IP is compared
												// with this candidate's LAN IP.
												String slip = serverVO.getLanip();
												//先判断主节点配置的ipmap
												if(StringUtils.equals(nip, slip)){
													// A LAN IP match is handled like an exact match and
													// leaves the loop through the break further down,
													// even when the agent is unreachable.
													isFind = true;
													
													String sport = serverVO.getAgentport();
													String snchome = serverVO.getNchome();
													
													String sprefix = "服务端（" + sip + ":" + sport + "-【"+snchome+"】" + "）";
													
													AgentService agent = new AgentService(sip,sport);
													
													ReturnMsgVO rmva = agent.isConnected(snchome);
													if(rmva.getStatus() == 0){
														
														String sagentPubKey = (String)rmva.getObject();
														
														checkServer(agent,sagentPubKey, snchome,vinfo,errorUpgradedList,unUpgradedList,unMatchList,sprefix);
														
													}else{
														info.append(sprefix+"未启动\n");
													}
													
												}else {
													// When neither IP matches, the candidate is kept
													// only if its agent answers and confirms the same
													// machine; every other outcome moves on to the next
													// server without recording anything, so the node may
													// end up in unFindList.
													String sport = serverVO.getAgentport();
													String snchome = serverVO.getNchome();
													
													//其次判断各个从节点是否可与真实IP一致
													String sprefix = "服务端（" + sip + ":" + sport + "-【"+snchome+"】" + "）";
													
													AgentService agent = new AgentService(sip,sport);
													
													ReturnMsgVO rmva = agent.isConnected(snchome);
													if(rmva.getStatus() != 0){
														continue;
													}
													
													String sagentPubKey = (String)rmva.getObject();
													
													// Asks the candidate's agent whether the node IP and
													// the candidate's LAN IP are on the same machine.
													rmva = agent.checkIsSameMachine(sagentPubKey,snchome,nip,slip);
													
													if(rmva.getStatus() != 0){
														continue;
													}
													
													//找到是同一台机器的情况
													boolean flag = (Boolean) rmva.getObject();
													
													if(!flag){
														continue;
													}
													
													//找到了
													isFind = true;
													
													checkServer(agent,sagentPubKey, snchome,vinfo,errorUpgradedList,unUpgradedList,unMatchList,sprefix);
												}
											}else{
												// A server without IP mapping gets the same
												// same-machine check, but against its server IP
												// instead of a LAN IP.
												String sport = serverVO.getAgentport();
												String snchome = serverVO.getNchome();
												
												//其次判断各个从节点是否可与真实IP一致
												String sprefix = "服务端（" + sip + ":" + sport + "-【"+snchome+"】" + "）";
												
												AgentService agent = new AgentService(sip,sport);
												ReturnMsgVO rmva = agent.isConnected(snchome);
												if(rmva.getStatus() != 0){
													continue;
												}
												
												String sagentPubKey = (String)rmva.getObject();
												rmva = agent.checkIsSameMachine(sagentPubKey,snchome,nip,sip);
												
												if(rmva.getStatus() != 0){
													continue;
												}
												
												//找到是同一台机器的情况
												boolean flag = (Boolean) rmva.getObject();
												
												if(!flag){
													continue;
												}
												
												//找到了
												isFind = true;
												
												checkServer(agent,sagentPubKey, snchome,vinfo,errorUpgradedList,unUpgradedList,unMatchList,sprefix);
											}
											// Reached only after a match in the IP-mapped or
											// same-machine branches, because candidates that do
											// not match leave this pass earlier through continue.
											break;
										}
										
										//未找到配置的集群节点IP
										if(!isFind && !unFindList.contains(nip)){
											unFindList.add(nip);
										}
									}
									
									//未找到配置的集群节点IP
									if(unFindList != null && unFindList.size() > 0){
										info.append("存在尚未配置到客户端应用服务器中的集群节点【"); 
										info.append(String.join("、", unFindList)+"】；");
										info.append("注意，集群环境的主从节点都需要添加到客户端的应用服务器中，并维护好主从关联关系；另外，主从节点的产品目录需要保持一致\n");
									}
									
									if(errorUpgradedList != null && errorUpgradedList.size() > 0)
									{
										for(String infoStr : errorUpgradedList){
											info.append(infoStr+"检查数据是否需要升级失败\n");
										}
									}
									
									if(unUpgradedList != null && unUpgradedList.size() > 0)
									{
										for(String infoStr : unUpgradedList){
											info.append(infoStr+"数据未升级\n");
										}
									}
									
									if(vinfo.length() > 0){
										info.append(vinfo.toString());
									}
									
									
									// Any text at all in info, including a single not-started
									// node, turns the result into ERROR.
									if(info.length() > 0){
										isAllStart = false;
										message = message + "\n" + info.toString(); 
									}
									
									if(isAllStart){
										setStatus(InstallStepStatus.PASS.ordinal());
										
										setMessage("集群服务启动检测：服务端已全部启动。");
										
										patchInstallVO.setPass(true);
									}else{
										setStatus(InstallStepStatus.ERROR.ordinal());
										
										setMessage("集群服务启动检测：服务端未全部启动！");
										
										setShowDetail(true);
										setDetail(message);
										
										// getDetail returns the text set just above, so the batch
										// message must be built after setDetail; the same order
										// holds in every failure branch.
										setBatchMessage("服务端未全部启动！\n"+getDetail());
										
										setCanRedo(true);
										
										patchInstallVO.setPass(false);
									}
								}else{
									// The query succeeded but returned no servers; the detail
									// shows the query's own message after the prefix.
									setStatus(InstallStepStatus.ERROR.ordinal());
									
									setMessage("集群服务启动检测：客户端未获取到应用服务器信息！");
									
									setShowDetail(true);
									setDetail(prefix + rmv.getMessage() + "\n");
									
									setBatchMessage("客户端未获取到应用服务器信息！\n"+getDetail());
									
									setCanRedo(true);
									
									patchInstallVO.setPass(false);
								}
							}else{
								setStatus(InstallStepStatus.ERROR.ordinal());
								
								setMessage("集群服务启动检测：客户端获取应用服务器信息失败！");
								
								setShowDetail(true);
								setDetail(prefix + rmv.getMessage() + "\n");
								
								setBatchMessage("客户端获取应用服务器信息失败！\n"+getDetail());
								
								setCanRedo(true);
								
								patchInstallVO.setPass(false);
							}
						}else{
							setStatus(InstallStepStatus.ERROR.ordinal());
							
							setMessage("集群服务启动检测：服务端未获取到集群节点信息！");
							
							setShowDetail(true);
							setDetail(prefix + rmv.getMessage() + "\n");
							
							setBatchMessage("服务端未获取到集群节点信息！\n"+getDetail());
							
							setCanRedo(true);
							
							patchInstallVO.setPass(false);
						}
					}else{
						setStatus(InstallStepStatus.ERROR.ordinal());
						
						setMessage("集群服务启动检测：服务端获取集群节点信息失败！");
						
						setShowDetail(true);
						setDetail(prefix + rmv.getMessage() + "\n");
						
						setBatchMessage("服务端获取集群节点信息失败！\n"+getDetail());
						
						setCanRedo(true);
						
						patchInstallVO.setPass(false);
					}
				}else{
					//检测服务端数据是否需要升级
					rmv = service.isNeedUpgrade(agentPubKey, nchome,projectpk);
					
					//检测服务端数据是否需要升级
					if(rmv.getStatus() == 0){
						boolean isNeed = (Boolean)rmv.getObject();
						
						//检测服务端数据是否需要升级
						if(isNeed){
							setStatus(InstallStepStatus.ERROR.ordinal());
							
							setMessage("集群服务启动检测：服务端数据未升级！");
							
							setShowDetail(true);
							setDetail(prefix + "数据未升级\n");
							
							setBatchMessage("服务端数据未升级！\n"+getDetail());
							
							setCanRedo(true);
							
							patchInstallVO.setPass(false);
						}else{
							rmv = service.getServerVersion(agentPubKey);
							
							//检测系统版本是否与当前产品补丁对应
							if(rmv.getStatus() == 1){
								setStatus(InstallStepStatus.ERROR.ordinal());
								
								setMessage("集群服务启动检测：服务端版本不可用！");
								
								setShowDetail(true);
								setDetail(prefix + rmv.getMessage() + "\n");
								
								setBatchMessage("服务端版本不可用！\n"+getDetail());
								
								setCanRedo(true);
								
								patchInstallVO.setPass(false);
							}else{
								setStatus(InstallStepStatus.PASS.ordinal());
								
								setMessage("集群服务启动检测：单机环境无需检测。");
								
								patchInstallVO.setPass(true);
							}
						}
					}else{
						setStatus(InstallStepStatus.ERROR.ordinal());
						
						setMessage("集群服务启动检测：服务端检查数据是否需要升级失败！");
						
						setShowDetail(true);
						setDetail(prefix + rmv.getMessage() + "\n");
						
						setBatchMessage("服务端检查数据是否需要升级失败！\n"+getDetail());
						
						setCanRedo(true);
						
						patchInstallVO.setPass(false);
					}
				}
			}else{
				setStatus(InstallStepStatus.ERROR.ordinal());
				
				setMessage("集群服务启动检测：服务端检查是否水平集群失败！");
				
				setShowDetail(true);
				setDetail(prefix + rmv.getMessage() + "\n");
				
				setBatchMessage("服务端检查是否水平集群失败！\n"+getDetail());
				
				setCanRedo(true);
				
				patchInstallVO.setPass(false);
			}
		}else{
			setStatus(InstallStepStatus.ERROR.ordinal());
			
			setMessage("集群服务启动检测：服务端连接失败！");
			
			setShowDetail(true);
			setDetail(prefix + rmv.getMessage() + "\n");
			
			setBatchMessage("服务端连接失败！\n"+getDetail());
			
			setCanRedo(true);
			
			patchInstallVO.setPass(false);
		}
		
		
	}
	
	/**
	 * 检查单个集群节点的数据升级情况和版本，结果记录到对应列表中
	 */
	private void checkServer(AgentService agent,String agentPubKey, String snchome,
			StringBuffer vinfo, List<String> errorUpgradedList,
			List<String> unUpgradedList, List<String> unMatchList,
			String sprefix) {
		//检测服务端数据是否需要升级
		ReturnMsgVO rmv = agent.isNeedUpgrade(agentPubKey, snchome,projectpk);
		
		
		//检测服务端数据是否需要升级
		if(rmv.getStatus() == 0){
			// Data that needs upgrading puts the prefix in unUpgradedList and skips the version
			// call entirely.
			boolean isNeed = (Boolean)rmv.getObject();
			
			//检测服务端数据是否需要升级
			if(isNeed){
				//数据未升级
				if(!unUpgradedList.contains(sprefix))
					unUpgradedList.add(sprefix);
			}else{
				// The version is checked only when no upgrade is needed; status 1 is a mismatch,
				// and any other status records nothing.
				rmv = agent.getServerVersion(agentPubKey);
				
				//检测系统版本是否与当前产品补丁对应
				if(rmv.getStatus() == 1){
					// The contains check reports a server only once when several node IPs map to
					// it, so its message is added to vinfo only the first time.
					if(!unMatchList.contains(sprefix))
					{
						unMatchList.add(sprefix);
						vinfo.append(sprefix + rmv.getMessage() + "\n");
					}
				}
			}
		}else{
			//检查数据是否需要升级失败
			if(!errorUpgradedList.contains(sprefix))
				errorUpgradedList.add(sprefix);
		}
	}
}
