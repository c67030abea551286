/*
 * Prepares three kinds of inspection run: a model-driven system inspection, an Ult system
 * inspection with fixed steps, and a patch scan that checks the security patch library. Each
 * public entry point first calls its private before-check. The check validates expiry where it
 * applies, loads the selected servers from ServerService, licenses new server IPs through
 * authorizeServer, and asks each server's agent for connectivity and version data. The
 * before-checks leave their findings in instance fields, and the entry point reads these to save
 * an InspectRecordVO and build a worker thread object, so the check must run first on the same
 * instance. Results travel as ReturnMsgVO, with status 0 for success and 1 for failure, and
 * details go in a JSONObject or an error map.
 */
package nc.cloudinspect.service;

import com.alibaba.fastjson.JSONObject;
import com.galnovex.sop.patch.client.dto.LatestVersionForClient;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.baseinfo.AuthorizedServerService;
import nc.cloudinspect.service.baseinfo.InspectModelService;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.InspectType;
import nc.cloudinspect.service.enums.StepType;
import nc.cloudinspect.service.enums.TargetType;
import nc.cloudinspect.service.enums.ToolType;
import nc.cloudinspect.service.enums.Version;
import nc.cloudinspect.service.impl.tech.dbserver.DBServerInfoImpl;
import nc.cloudinspect.service.task.SPUpdateTask;
import nc.cloudinspect.service.thread.InspectThread;
import nc.cloudinspect.service.thread.PatchScanThread;
import nc.cloudinspect.service.thread.UltInspectThread;
import nc.cloudinspect.service.utils.ArrayUtils;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.MD5Utils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.AuthorizedServerVO;
import nc.cloudinspect.service.vo.InspectModelParamVO;
import nc.cloudinspect.service.vo.InspectModelVO;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectStepVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.MacUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InspectService {
    private Logger logger = LogManager.getLogger(this.getClass());
    // 授权处理Service
    private AuthorizeService authorizeService;
    // 服务器相关Service
    private ServerService serverService;
    // 体检模型相关Service
    private InspectModelService inspectModelService;
    // 体检记录相关Service
    private InspectRecordService inspectRecordService;
    // 体检服务器授权相关Service
    private AuthorizedServerService authorizedServerService;
    // 待体检数据库服务器
    private ServerVO dbServer = null;
    // 待体检应用服务器列表
    private List<ServerVO> appServerList = null;
    // 体检服务器ID列表
    private String serverIds = "";
    // 体检模型
    private InspectModelVO inspectModel = null;
    // 体检步骤ID列表
    private List<Long> stepidList;
    // 体检步骤下的体检指标列表
    private Map<Long, List<InspectTargetVO>> stepTargetMap = null;
    // 每个体检项每一分的分数
    private float perScore;
    // 体检模型中包含高级应用体检项
    private boolean hasSAppTarget;

    /**
     * @return the authorizeService
     */
    public AuthorizeService getAuthorizeService() {
        // Each service getter builds a default instance on its first call unless one was injected
        // through the setter, then reuses it. The entry points later pass the raw
        // inspectModelService and inspectRecordService fields to thread constructors, which relies
        // on these getters having run earlier in the same call chain.
        if(authorizeService == null) {
            authorizeService = new AuthorizeService();
        }
        return authorizeService;
    }

    /**
     * @param authorizeService the authorizeService to set
     */
    public void setAuthorizeService(AuthorizeService authorizeService) {
        this.authorizeService = authorizeService;
    }

    /**
     * @return the serverService
     */
    public ServerService getServerService() {
        if(serverService == null) {
            serverService = new ServerService();
        }
        return serverService;
    }

    /**
     * @param serverService the serverService to set
     */
    public void setServerService(ServerService serverService) {
        this.serverService = serverService;
    }

    /**
     * @return the inspectModelService
     */
    public InspectModelService getInspectModelService() {
        // Created lazily like the other services. The same instance is later handed directly to
        // the worker threads, so an injected replacement reaches them too.
        if(inspectModelService == null) {
            inspectModelService = new InspectModelService();
        }
        return inspectModelService;
    }

    /**
     * @param inspectModelService the inspectModelService to set
     */
    public void setInspectModelService(InspectModelService inspectModelService) {
        this.inspectModelService = inspectModelService;
    }

    /**
     * @return the inspectRecordService
     */
    public InspectRecordService getInspectRecordService() {
        if(inspectRecordService == null) {
            inspectRecordService = new InspectRecordService();
        }
        return inspectRecordService;
    }

    /**
     * @param inspectRecordService the inspectRecordService to set
     */
    public void setInspectRecordService(InspectRecordService inspectRecordService) {
        this.inspectRecordService = inspectRecordService;
    }

    /**
     * @return the authorizedServerService
     */
    public AuthorizedServerService getAuthorizedServerService() {
        if(authorizedServerService == null) {
            authorizedServerService = new AuthorizedServerService();
        }
        return authorizedServerService;
    }

    /**
     * @param authorizedServerService the authorizedServerService to set
     */
    public void setAuthorizedServerService(AuthorizedServerService authorizedServerService) {
        this.authorizedServerService = authorizedServerService;
    }

    /**
     * @return the dbServer
     */
    public ServerVO getDbServer() {
        return dbServer;
    }

    /**
     * @param dbServer the dbServer to set
     */
    public void setDbServer(ServerVO dbServer) {
        this.dbServer = dbServer;
    }

    /**
     * @return the appServerList
     */
    public List<ServerVO> getAppServerList() {
        return appServerList;
    }

    /**
     * @param appServerList the appServerList to set
     */
    public void setAppServerList(List<ServerVO> appServerList) {
        this.appServerList = appServerList;
    }

    /**
     * @return the serverIds
     */
    public String getServerIds() {
        return serverIds;
    }

    /**
     * @param serverIds the serverIds to set
     */
    public void setServerIds(String serverIds) {
        this.serverIds = serverIds;
    }

    /**
     * @return the inspectModel
     */
    public InspectModelVO getInspectModel() {
        return inspectModel;
    }

    /**
     * @param inspectModel the inspectModel to set
     */
    public void setInspectModel(InspectModelVO inspectModel) {
        this.inspectModel = inspectModel;
    }

    /**
     * @return the stepidList
     */
    public List<Long> getStepidList() {
        return stepidList;
    }

    /**
     * @param stepidList the stepidList to set
     */
    public void setStepidList(List<Long> stepidList) {
        this.stepidList = stepidList;
    }

    /**
     * @return the stepTargetMap
     */
    public Map<Long, List<InspectTargetVO>> getStepTargetMap() {
        return stepTargetMap;
    }

    /**
     * @param stepTargetMap the stepTargetMap to set
     */
    public void setStepTargetMap(Map<Long, List<InspectTargetVO>> stepTargetMap) {
        this.stepTargetMap = stepTargetMap;
    }

    /**
     * @return the perScore
     */
    public float getPerScore() {
        return perScore;
    }

    /**
     * @param perScore the perScore to set
     */
    public void setPerScore(float perScore) {
        this.perScore = perScore;
    }

    /**
     * @return the hasSAppTarget
     */
    public boolean isHasSAppTarget() {
        return hasSAppTarget;
    }

    /**
     * @param hasSAppTarget the hasSAppTarget to set
     */
    public void setHasSAppTarget(boolean hasSAppTarget) {
        this.hasSAppTarget = hasSAppTarget;
    }

    /**
     * 系统体检前校验
     * 
     * @param inspectType
     *            体检类型
     * @return 校验结果
     */
    private ReturnMsgVO beforeSystemInspect(int inspectType) {
        // The expiry check answers on two levels. Its own status 1 means the lookup itself failed.
        // A successful result carries a JSON object whose status field is 1 when the service or
        // licence has run out, and the following branch handles that case.
        ReturnMsgVO rmvCheckExpire = this.getAuthorizeService().checkExpired(true);
        if (rmvCheckExpire.getStatus() == 1) {
            return new ReturnMsgVO(1, rmvCheckExpire.getMessage());
        }
        JSONObject jsonCheckExpire = (JSONObject)rmvCheckExpire.getObject();
        int expireStatus = jsonCheckExpire.getIntValue("status");
        if (expireStatus == 1) {
            String expiredate = jsonCheckExpire.getString("expiredate");
            // An expiry date of '~' marks the case where no product is registered under a service
            // code. That case gets a fixed message instead of one with a date.
            if (StringUtils.equals("~", expiredate)) {
                return new ReturnMsgVO(1, "云巡检服务已截止（无服务识别码注册的产品），系统体检功能不可用！");
            }
            int type = jsonCheckExpire.getInteger("type");
            String errMsg = "您的标准客户成功服务已于【" + expiredate + "】截止，如果已续费，请重新打开云巡检客户端更新客户产品信息后再使用（或通过云巡检客户端右上角基本设置下的产品信息更新功能进行更新）；如果未续费，云巡检只能使用【安全检测】和【补丁管理】功能，其它功能不可使用。";
            // The JSON type field picks the message: 1 reports an expired inspection licence, and
            // any other value reports an expired customer service contract. Both stop the
            // inspection before any server is touched.
            if (type == 1) {
                errMsg = "您的云巡检授权已于【" + expiredate + "】截止，如果已经续费，重新导入云巡检授权后再使用。";
            }
            return new ReturnMsgVO(1, errMsg);
        }
        // 数据库服务器
        ReturnMsgVO rmvDBServer = this.getServerService().getInspectDBServerList();
        // The database server selection must hold exactly one server. isExisted 'N' rejects an
        // empty selection, and a size above 1 rejects a multiple one.
        if (rmvDBServer.getStatus() == 1) {
            return new ReturnMsgVO(1, "系统体检前校验失败！" + rmvDBServer.getMessage());
        }
        JSONObject jsonDBServer = (JSONObject)rmvDBServer.getObject();
        String isExisted = jsonDBServer.getString("isExisted");
        if (StringUtils.equals(isExisted, "N")) {
            return new ReturnMsgVO(1, "系统体检前校验失败！未选择体检用的数据库服务器，请选择体检用数据库服务器后重新执行！");
        }
        int dbSize = jsonDBServer.getIntValue("size");
        if (dbSize > 1) {
            return new ReturnMsgVO(1, "系统体检前校验失败！只能选择一台体检用的数据库服务器，请重新选择体检用数据库服务器后执行！");
        }
        // The chosen server goes into dbServer before the connection test. The field therefore
        // stays set even when a later check fails and the method returns an error.
        ServerVO dbServer = (ServerVO)jsonDBServer.getObject("dbServer", ServerVO.class);
        this.setDbServer(dbServer);
        // 校验数据库服务器连通性
        ReturnMsgVO connrmv = DBUtils.getDBConnection(dbServer);
        // The connection is opened only to prove that the database is reachable with the stored
        // settings, and it is closed straight away. No query runs against it here.
        if (connrmv.getStatus() == 1) {
            return new ReturnMsgVO(1, "系统体检前校验失败！" + connrmv.getMessage());
        }
        Connection conn = (Connection)connrmv.getObject();
        DBUtils.closeConnection(conn);
        // 应用服务器
        ReturnMsgVO rmvAPPServer = this.getServerService().getInspectAPPServerList();
        if (rmvAPPServer.getStatus() == 1) {
            return new ReturnMsgVO(1, "系统体检前校验失败！" + rmvAPPServer.getMessage());
        }
        JSONObject jsonAPPServer = (JSONObject)rmvAPPServer.getObject();
        // Only the ALL and TECH inspection types demand at least one application server. For other
        // types this check is skipped and the list the service returned is used as it is.
        if (inspectType == InspectType.ALL.ordinal() || inspectType == InspectType.TECH.ordinal()) {
            isExisted = jsonAPPServer.getString("isExisted");
            if (StringUtils.equals(isExisted, "N")) {
                return new ReturnMsgVO(1, "系统体检前校验失败！未选择体检用的应用服务器，请选择体检用应用服务器后重新执行！");
            }
        }
        List<ServerVO> appServerList = (List<ServerVO>)jsonAPPServer.get("APPServerList");
        this.setAppServerList(appServerList);
        // 体检服务器授权
        List<ServerVO> serverList = new ArrayList<ServerVO>();
        // The database server and all application servers are licensed in one call, with the
        // database server first. As a result, serverIds lists its id ahead of the application
        // server ids.
        serverList.add(this.getDbServer());
        serverList.addAll(this.getAppServerList());
        ReturnMsgVO rmvAuthorize = this.authorizeServer(serverList);
        if (rmvAuthorize.getStatus() == 1) {
            return new ReturnMsgVO(1, "系统体检前校验失败！" + rmvAuthorize.getMessage());
        }
        // 体检模型
        ReturnMsgVO rmvModel = this.getInspectModelService().getSelectedInspectModel();
        if (rmvModel.getStatus() == 1) {
            return new ReturnMsgVO(1, "系统体检前校验失败！" + rmvModel.getMessage());
        }
        JSONObject jsonModel = (JSONObject)rmvModel.getObject();
        isExisted = jsonModel.getString("isExisted");
        if (StringUtils.equals(isExisted, "N")) {
            return new ReturnMsgVO(1, "系统体检前校验失败！未选择体检用的体检模型，请选择体检用体检模型后重新执行！");
        }
        int modelSize = jsonModel.getIntValue("size");
        if (modelSize > 1) {
            return new ReturnMsgVO(1, "系统体检前校验失败！只能选择一项体检用的体检模型，请重新选择体检用体检模型后执行！");
        }
        InspectModelVO inspectModel = (InspectModelVO)jsonModel.getObject("InspectModel", InspectModelVO.class);
        this.setInspectModel(inspectModel);
        // Fills the selected model with the targets and steps for this inspection type. The target
        // list read next comes from this call, so an empty list means the model has nothing set
        // for the chosen type.
        rmvModel = this.getInspectModelService().setInspectTargetsAndSteps(this.getInspectModel(), inspectType);
        if (rmvModel.getStatus() == 1) {
            return new ReturnMsgVO(1, "系统体检前校验失败！" + rmvModel.getMessage());
        }
        List<InspectTargetVO> targetList = this.getInspectModel().getTargetList();
        // 判断选择的体检模型里是否选择了安全补丁库体检项
        boolean checkPatch = false;
        String spVersion = null;
        boolean isUltimate = CloudInspect.cloudInspectController.getIsUltimate();
        if (targetList.size() <= 0) {
            // inspectType is used as an index into the InspectType constants, so it must be a
            // valid ordinal. The matching description names the type in the message.
            String inspectName = InspectType.class.getEnumConstants()[inspectType].getDesc();
            return new ReturnMsgVO(1, "系统体检前校验失败！当前选择的体检模型未设置【" + inspectName + "】相关的体检指标，请修改体检模型设置后重新执行！");
        }
        // Only a target with id 125 triggers the patch version lookup; every other target is
        // skipped. The loop breaks after the first match, so checkPatch stays false when the model
        // lacks that target.
        for (InspectTargetVO target : targetList) {
            if (Long.compare(125l, target.getTargetid()) != 0) {
                continue;
            }
            ToolType toolType = ToolType.inspectPatchTool;
            if (isUltimate) {
                toolType = ToolType.inspectPatchUltTool;
            }
            DSPService dsp = new DSPService();
            // When the patch service answers, the latest published version for the edition's tool
            // type is used. If that version request fails, checkPatch stays false and no local
            // fallback is tried. When the service is unreachable, the newest local download from
            // getLocalSPUpdateInfo takes its place, and checkPatch turns true only if such a
            // download exists.
            ReturnMsgVO rmv = dsp.isPatchConnected();
            if (rmv.getStatus() == 0) {
                rmv = dsp.getLatestVersion(toolType.getType());
                if (rmv.getStatus() == 0) {
                    LatestVersionForClient lvc = (LatestVersionForClient)rmv.getObject();
                    spVersion = lvc.getVersion();
                    if (StringUtils.isNotEmpty(spVersion)) {
                        checkPatch = true;
                    }
                }
            } else {
                spVersion = this.getLocalSPUpdateInfo(isUltimate);
                if (StringUtils.isNotEmpty(spVersion)) {
                    checkPatch = true;
                }
            }
            break;
        }
        // 校验连通性及小版本号一致性
        Map<String, List<String>> errMap = new HashMap<String, List<String>>();
        // Errors are grouped by kind. connError lists bare IPs of unreachable agents, versionError
        // holds version failures that came with a JSON body, verError holds those without one, and
        // ncVersionError holds product version mismatches. hasError is set only for the first
        // three kinds, so ncVersionError entries reach the caller only together with another
        // error.
        List<ServerVO> pvErrorList = new ArrayList<ServerVO>();
        boolean hasError = false;
        // 校验应用服务器，连通性、版本号、产品版本号（旗舰版不校验）
        String prodVersion = this.getCurrProductVersion();
        for (ServerVO server : appServerList) {
            // A successful isConnected returns the agent's public key. Every later agent call for
            // this server needs that key, which is why the version, product and patch calls run
            // only inside this branch.
            AgentService agentService = new AgentService(server.getServerip(), server.getAgentport());
            ReturnMsgVO rmv = agentService.isConnected(server.getNchome());
            if (rmv.getStatus() == 0) {
                String agentPubKey = (String)rmv.getObject();
                rmv = agentService.getServerVersion(agentPubKey);
                if (rmv.getStatus() == 1) {
                    hasError = true;
                    JSONObject json = (JSONObject)rmv.getObject();
                    List<String> errList = null;
                    if (json != null) {
                        // 小版本号错误
                        errList = errMap.get("versionError");
                        if (errList == null) {
                            errList = new ArrayList<String>();
                            errMap.put("versionError", errList);
                        }
                    } else {
                        // 其他错误
                        errList = errMap.get("verError");
                        if (errList == null) {
                            errList = new ArrayList<String>();
                            errMap.put("verError", errList);
                        }
                    }
                    errList.add(server.getServerip() + " " + rmv.getMessage());
                } else {
                    // 校验NC版本号，旗舰版不校验
                    if (!isUltimate && !StringUtils.equals("~", prodVersion)) {
                        // The current product name is the version compared here. A value of '~'
                        // turns this check off, and so does the ultimate edition, so only the
                        // standard edition with a known product name checks each server's home
                        // path.
                        rmv = agentService.checkProductVersion(agentPubKey, server.getNchome(), prodVersion);
                        if (rmv.getStatus() == 1) {
                            List<String> errList = errMap.get("ncVersionError");
                            if (errList == null) {
                                errList = new ArrayList<String>();
                                errMap.put("ncVersionError", errList);
                            }
                            errList.add(server.getServerip() + " " + rmv.getMessage());
                        }
                    }
                    // Servers whose patch library version compares below spVersion are collected
                    // for the upgrade. If getSPVersion itself fails for a server, that server is
                    // neither flagged nor reported.
                    if (checkPatch) {
                        // 校验安全补丁库版本
                        rmv = agentService.getSPVersion(agentPubKey);
                        if (rmv.getStatus() == 0) {
                            String serverSPVerison = (String)rmv.getObject();
                            if (StringUtils.compare(spVersion, serverSPVerison) > 0) {
                                pvErrorList.add(server);
                            }
                        }
                    }
                }
            } else {
                hasError = true;
                List<String> errList = errMap.get("connError");
                if (errList == null) {
                    errList = new ArrayList<String>();
                    errMap.put("connError", errList);
                }
                errList.add(server.getServerip());
            }
        }
        // 校验数据库产品版本号（旗舰版不校验）
        if (!StringUtils.equals("~", prodVersion) && !isUltimate) {
            // The database server's product version is checked through DBServerInfoImpl under the
            // same two conditions as the application servers. A mismatch lands in the same
            // ncVersionError list, keyed by the database server's IP.
            DBServerInfoImpl dbservice = new DBServerInfoImpl();
            ReturnMsgVO rmv = dbservice.getProductVersion(this.dbServer, prodVersion);
            if (rmv.getStatus() == 1) {
                List<String> errList = errMap.get("ncVersionError");
                if (errList == null) {
                    errList = new ArrayList<String>();
                    errMap.put("ncVersionError", errList);
                }
                errList.add(this.dbServer.getServerip() + " " + rmv.getMessage());
            }
        }

        // Any connection or version error ends the check here, with the grouped map as the result
        // object. No patch upgrade or scoring happens in that case.
        if (hasError) {
            return new ReturnMsgVO(1, errMap);
        }
        // 安全补丁库升级
        if (CollectionUtils.isNotEmpty(pvErrorList)) {
            // The patch library upgrade runs only after every server has passed, and only for the
            // flagged servers. A failure is logged rather than returned: spVersion falls back to
            // the newest local download, or to '--' when there is none, and that value is the one
            // the record later stores.
            SPUpdateTask task = new SPUpdateTask(spVersion, pvErrorList);
            ReturnMsgVO rmv = task.excuteTask();
            if (rmv.getStatus() == 1) {
                logger.error("安全补丁库升级失败：" + rmv.getMessage());
                spVersion = getLocalSPUpdateInfo(isUltimate);
                if (StringUtils.isBlank(spVersion)) {
                    spVersion = "--";
                }
            }
        }
        // 根据体检模型设置初始化本次体检项分数
        this.setInspectScoreInfo();
        // Scoring runs just before this, once no early return remains, because it needs both the
        // model's targets and the final application server list. systemInspect reads checkPatch
        // from this object and, when it is true, spVersion; spVersion is left out when no patch
        // check applies.
        JSONObject json = new JSONObject();
        json.put("checkPatch", checkPatch);
        if (checkPatch) {
            json.put("spVersion", spVersion);
        }
        return new ReturnMsgVO(0, "系统体检前校验成功！", json);
    }

    /**
     * 系统体检前校验(旗舰版)
     * 
     * @param inspectType
     *            体检类型
     * @return 校验结果
     */
    private ReturnMsgVO beforeSystemUltInspect(int inspectType) {
        // Same two-level expiry check as beforeSystemInspect, with its own message text for an
        // expired service contract.
        ReturnMsgVO rmvCheckExpire = this.getAuthorizeService().checkExpired(true);
        if (rmvCheckExpire.getStatus() == 1) {
            return new ReturnMsgVO(1, rmvCheckExpire.getMessage());
        }
        JSONObject jsonCheckExpire = (JSONObject)rmvCheckExpire.getObject();
        int expireStatus = jsonCheckExpire.getIntValue("status");
        if (expireStatus == 1) {
            String expiredate = jsonCheckExpire.getString("expiredate");
            if (StringUtils.equals("~", expiredate)) {
                return new ReturnMsgVO(1, "云巡检服务已截止（无服务识别码注册的产品），系统体检功能不可用！");
            }
            int type = jsonCheckExpire.getInteger("type");
            String errMsg = "您的标准客户成功服务已于【" + expiredate + "】截止，如果已续费，请重新打开云巡检客户端更新客户产品信息后再使用（或通过云巡检客户端右上角基本设置下的产品信息更新功能进行更新）；如果未续费，云巡检只能使用【安全检测】功能，其它功能不可使用。";
            if (type == 1) {
                errMsg = "您的云巡检授权已于【" + expiredate + "】截止，如果已经续费，重新导入云巡检授权后再使用。";
            }
            return new ReturnMsgVO(1, errMsg);
        }
        // 应用服务器
        ReturnMsgVO rmvAPPServer = this.getServerService().getInspectAPPServerList();
        // This variant uses no database server and no inspection model. The application server
        // selection is required whatever inspectType is, and only those servers are licensed.
        if (rmvAPPServer.getStatus() == 1) {
            return new ReturnMsgVO(1, "系统体检前校验失败！" + rmvAPPServer.getMessage());
        }
        JSONObject jsonAPPServer = (JSONObject)rmvAPPServer.getObject();
        String isExisted = jsonAPPServer.getString("isExisted");
        if (StringUtils.equals(isExisted, "N")) {
            return new ReturnMsgVO(1, "系统体检前校验失败！未选择体检用的应用服务器，请选择体检用应用服务器后重新执行！");
        }
        List<ServerVO> appServerList = (List<ServerVO>)jsonAPPServer.get("APPServerList");
        this.setAppServerList(appServerList);
        // 应用服务器授权
        ReturnMsgVO rmvAuthorize = this.authorizeServer(appServerList);
        if (rmvAuthorize.getStatus() == 1) {
            return new ReturnMsgVO(1, "系统体检前校验失败！" + rmvAuthorize.getMessage());
        }
        // 校验连通性
        Map<String, List<String>> errMap = new HashMap<String, List<String>>();
        boolean hasError = false;
        // 校验应用服务器，连通性、版本号
        for (ServerVO server : appServerList) {
            AgentService agentService = new AgentService(server.getServerip(), server.getAgentport());
            // isConnectedUltimate takes no home path, unlike isConnected. On success it likewise
            // yields the agent public key that the version request needs.
            ReturnMsgVO rmv = agentService.isConnectedUltimate();
            if (rmv.getStatus() == 0) {
                String agentPubKey = (String)rmv.getObject();
                rmv = agentService.getServerVersion(agentPubKey);
                if (rmv.getStatus() == 1) {
                    hasError = true;
                    JSONObject json = (JSONObject)rmv.getObject();
                    List<String> errList = null;
                    if (json != null) {
                        // 小版本号错误
                        errList = errMap.get("versionError");
                        if (errList == null) {
                            errList = new ArrayList<String>();
                            errMap.put("versionError", errList);
                        }
                    } else {
                        // 其他错误
                        errList = errMap.get("verError");
                        if (errList == null) {
                            errList = new ArrayList<String>();
                            errMap.put("verError", errList);
                        }
                    }
                    errList.add(server.getServerip() + " " + rmv.getMessage());
                }
            } else {
                hasError = true;
                List<String> errList = errMap.get("connError");
                if (errList == null) {
                    errList = new ArrayList<String>();
                    errMap.put("connError", errList);
                }
                errList.add(server.getServerip());
            }
        }
        // No product version or patch library check runs in this variant, and scoring is left to
        // systemUltInspect. A success therefore carries no result object.
        if (hasError) {
            return new ReturnMsgVO(1, errMap);
        }
        return new ReturnMsgVO(0, "系统体检前校验成功！");
    }

    /**
     * 安全检测前校验
     * 
     * @param inspectType
     *            体检类型（安全检测）
     * @return 校验结果
     */
    private ReturnMsgVO beforePatchScan(int inspectType) {
        // 应用服务器
        ReturnMsgVO rmvAPPServer = this.getServerService().getInspectAPPServerList();
        // Patch scan preparation does no expiry or database check. It starts from the application
        // server selection, which must not be empty whatever the inspection type is.
        if (rmvAPPServer.getStatus() == 1) {
            return new ReturnMsgVO(1, "安全检测前校验失败！" + rmvAPPServer.getMessage());
        }
        JSONObject jsonAPPServer = (JSONObject)rmvAPPServer.getObject();
        String isExisted = jsonAPPServer.getString("isExisted");
        if (StringUtils.equals(isExisted, "N")) {
            return new ReturnMsgVO(1, "安全检测前校验失败！未选择检测用的应用服务器，请选择检测用应用服务器后重新执行！");
        }
        List<ServerVO> appServerList = (List<ServerVO>)jsonAPPServer.get("APPServerList");
        this.setAppServerList(appServerList);
        // 应用服务器授权
        ReturnMsgVO rmvAuthorize = this.authorizeServer(appServerList);
        if (rmvAuthorize.getStatus() == 1) {
            return new ReturnMsgVO(1, "安全检测前校验失败！" + rmvAuthorize.getMessage());
        }
        // 获取安全补丁库最新版本
        boolean checkPatch = false;
        String spVersion = null;
        ReturnMsgVO rmv = null;
        boolean isUltimate = CloudInspect.cloudInspectController.getIsUltimate();
        ToolType toolType = ToolType.inspectPatchTool;
        if (isUltimate) {
            toolType = ToolType.inspectPatchUltTool;
        }
        DSPService dsp = new DSPService();
        rmv = dsp.isPatchConnected();
        // Unlike beforeSystemInspect, the latest patch library version is looked up here
        // unconditionally rather than only when a particular target is selected. The online lookup
        // and the offline fallback to local downloads follow the same rules.
        if (rmv.getStatus() == 0) {
            rmv = dsp.getLatestVersion(toolType.getType());
            if (rmv.getStatus() == 0) {
                LatestVersionForClient lvc = (LatestVersionForClient)rmv.getObject();
                spVersion = lvc.getVersion();
                if (StringUtils.isNotEmpty(spVersion)) {
                    checkPatch = true;
                }
            }
        } else {
            spVersion = this.getLocalSPUpdateInfo(isUltimate);
            if (StringUtils.isNotEmpty(spVersion)) {
                checkPatch = true;
            }
        }
        // 校验应用服务器，连通性、版本号、产品版本号（旗舰版不校验）、安全补丁库版本号
        Map<String, List<String>> errMap = new HashMap<String, List<String>>();
        List<ServerVO> pvErrorList = new ArrayList<ServerVO>();
        boolean hasError = false;
        String prodVersion = this.getCurrProductVersion();
        for (ServerVO server : appServerList) {
            AgentService agentService = new AgentService(server.getServerip(), server.getAgentport());
            // The connection call depends on the edition, but both calls yield the agent public
            // key on success. The checks that follow mirror beforeSystemInspect, including the
            // product version check that the ultimate edition skips.
            if (isUltimate) {
                rmv = agentService.isConnectedUltimate();
            } else {
                rmv = agentService.isConnected(server.getNchome());
            }
            if (rmv.getStatus() == 0) {
                String agentPubKey = (String)rmv.getObject();
                rmv = agentService.getServerVersion(agentPubKey);
                if (rmv.getStatus() == 1) {
                    hasError = true;
                    JSONObject json = (JSONObject)rmv.getObject();
                    List<String> errList = null;
                    if (json != null) {
                        // 小版本号错误
                        errList = errMap.get("versionError");
                        if (errList == null) {
                            errList = new ArrayList<String>();
                            errMap.put("versionError", errList);
                        }
                    } else {
                        // 其他错误
                        errList = errMap.get("verError");
                        if (errList == null) {
                            errList = new ArrayList<String>();
                            errMap.put("verError", errList);
                        }
                    }
                    errList.add(server.getServerip() + " " + rmv.getMessage());
                } else {
                    // 校验NC版本号，旗舰版不校验
                    if (!isUltimate && !StringUtils.equals("~", prodVersion)) {
                        rmv = agentService.checkProductVersion(agentPubKey, server.getNchome(), prodVersion);
                        if (rmv.getStatus() == 1) {
                            List<String> errList = errMap.get("ncVersionError");
                            if (errList == null) {
                                errList = new ArrayList<String>();
                                errMap.put("ncVersionError", errList);
                            }
                            errList.add(server.getServerip() + " " + rmv.getMessage());
                        }
                    }
                    if (checkPatch) {
                        // 校验安全补丁库版本
                        rmv = agentService.getSPVersion(agentPubKey);
                        if (rmv.getStatus() == 0) {
                            String serverSPVerison = (String)rmv.getObject();
                            if (StringUtils.compare(spVersion, serverSPVerison) > 0) {
                                pvErrorList.add(server);
                            }
                        }
                    }
                }
            } else {
                hasError = true;
                List<String> errList = errMap.get("connError");
                if (errList == null) {
                    errList = new ArrayList<String>();
                    errMap.put("connError", errList);
                }
                errList.add(server.getServerip());
            }
        }

        if (hasError) {
            return new ReturnMsgVO(1, errMap);
        }
        // 安全补丁库升级
        if (CollectionUtils.isNotEmpty(pvErrorList)) {
            // As in the system inspection, a failed upgrade is only logged. spVersion then drops
            // back to the newest local download or '--', and the scan still goes ahead.
            SPUpdateTask task = new SPUpdateTask(spVersion, pvErrorList);
            rmv = task.excuteTask();
            if (rmv.getStatus() == 1) {
                logger.error("安全补丁库升级失败：" + rmv.getMessage());
                spVersion = getLocalSPUpdateInfo(isUltimate);
                if (StringUtils.isBlank(spVersion)) {
                    spVersion = "--";
                }
            }
        }
        // patchScan reads the same checkPatch and spVersion keys from this object that
        // systemInspect reads from its own check.
        JSONObject json = new JSONObject();
        json.put("checkPatch", checkPatch);
        if (checkPatch) {
            json.put("spVersion", spVersion);
        }
        return new ReturnMsgVO(0, "安全检测前校验成功！", json);
    }

    /**
     * 获取补丁库本地升级情况
     * 
     * @return 补丁库版本号，未下载返回null
     */
    public String getLocalSPUpdateInfo(boolean isUltimate) {
        // Downloads live under a relative download folder: safePatch for the standard edition and
        // safePatchUlt for the ultimate one. A missing path, a plain file in its place or an empty
        // folder all yield null.
        String updateDirPath = "download" + File.separator + "safePatch";
        if (isUltimate) {
            updateDirPath = "download" + File.separator + "safePatchUlt";
        }
        File updateDirFile = FileUtils.createFile(updateDirPath);
        // 校验路径
        if (!updateDirFile.exists() || !updateDirFile.isDirectory()) {
            return null;
        }
        // 获取路径下所有文件
        File[] files = updateDirFile.listFiles();
        // 无下载文件
        if (ArrayUtils.isEmpty(files)) {
            return null;
        }
        // 校验每个文件并取版本号最大的一个
        String maxName = null;
        // Only .zip files count, and only when the name without '.zip' parses as a yyyy-MM-dd
        // date. Folders, other extensions and zips with any other name are skipped. The name that
        // compares greatest wins and is returned without its extension, so the version is the date
        // text itself; the result is null when no file qualifies.
        for (File file : files) {
            // 排除文件夹
            if (file.isDirectory()) {
                continue;
            }
            // 排除格式不符文件
            String fileName = file.getName();
            if (!StringUtils.endsWith(fileName, ".zip")) {
                continue;
            }
            fileName = StringUtils.replace(fileName, ".zip", "");
            // 排除文件名非日期
            if (!DateUtils.isRightDateStr("yyyy-MM-dd", fileName)) {
                continue;
            }
            // 判断版本大小
            if (StringUtils.compare(fileName, maxName) > 0) {
                maxName = fileName;
            }
        }
        return maxName;
    }

    /**
     * 计算体检项分数
     */
    private void setInspectScoreInfo() {
        // Derives this run's scoring data from the model's targets and the chosen application
        // servers. The results are published through setters, and systemInspect and InspectThread
        // read them from there.
        InspectModelVO model = this.getInspectModel();
        List<InspectTargetVO> targetList = model.getTargetList();
        // 当前体检应用服务器数
        int appServerNum = this.getAppServerList().size();
        // 体检步骤下的体检指标列表
        Map<Long, List<InspectTargetVO>> stepTargetMap = new HashMap<Long, List<InspectTargetVO>>();
        // 当前步骤ID列表
        List<Long> stepidList = new ArrayList<Long>();
        int appTargetNum = 0;
        int dbTargetNum = 0;
        // 是否存在需要动态参数SQL的体检项
        boolean hasSAppTarget = false;
        // Targets are grouped by step id in list order. A step id joins stepidList the first time
        // it is seen, and the list is sorted ascending at the end, so steps run in id order.
        for (InspectTargetVO target : targetList) {
            // 组装体检步骤下的体检指标列表
            Long stepid = target.getStepid();
            List<InspectTargetVO> targetListSub = stepTargetMap.get(stepid);
            if (targetListSub == null) {
                targetListSub = new ArrayList<InspectTargetVO>();
                stepTargetMap.put(stepid, targetListSub);
                // 步骤ID列表
                if (!stepidList.contains(stepid)) {
                    stepidList.add(stepid);
                }
            }
            targetListSub.add(target);
            // 统计应用服务器、数据库服务器体检项个数
            String scope = target.getTargetscope();
            // Targets scoped to application server, network parameter or security patch count once
            // per application server, because each server is inspected for them. Every other scope
            // counts once, in the database total. Each target adds its importance rather than 1.
            if (StringUtils.equals(scope, "应用服务器")
                    || StringUtils.equals(scope, "网络参数")
                    || StringUtils.equals(scope, "安全补丁")) {
                appTargetNum += target.getTargetimportance();
            } else {
                dbTargetNum += target.getTargetimportance();
            }
            // 判断是否存在需要动态参数SQL的体检项
            if (!hasSAppTarget) {
                // The scan for a SAPP-type target stops once one is found. The flag makes
                // systemInspect demand the model's parameter set before it saves a record.
                String targetType = target.getTargettype();
                if (StringUtils.equals(targetType, TargetType.SAPP.getDesc())) {
                    hasSAppTarget = true;
                }
            }
        }
        this.setHasSAppTarget(hasSAppTarget);
        // 每个体检项每一分的分数
        float f = (100.0F / (dbTargetNum + appTargetNum * appServerNum));
        // perScore is the worth of one importance unit, rounded to two decimals. Example: database
        // importance 10, application importance 5 and 4 servers give 100 / (10 + 5 × 4) = 3.333….
        // Math.round(333.33) gives 333, which yields 3.33.
        this.setPerScore(Math.round(f * 100) / 100f);
        // 体检步骤下的体检指标列表
        this.setStepTargetMap(stepTargetMap);
        // 步骤ID列表
        Collections.sort(stepidList);
        this.setStepidList(stepidList);
    }

    /**
     * 体检服务器授权（包含体检服务器授权个数校验）
     * 
     * @param serverList
     *            待体检服务器列表
     * @return 包含校验结果和提示信息
     */
    private ReturnMsgVO authorizeServer(List<ServerVO> serverList) {
        // Licences are counted per IP address. The method reads the free, taken and total counts,
        // compares the selected servers with the IPs already licensed, and registers each new IP
        // once.
        ReturnMsgVO rmv = null;
        // 校验云巡检授权
        rmv = this.getAuthorizedServerService().checkAuthorizedServerNum();
        if (rmv.getStatus() == 1) {
            return new ReturnMsgVO(1, "体检服务器授权处理失败！" + rmv.getMessage());
        }
        JSONObject json = (JSONObject)rmv.getObject();
        int freeNum = json.getIntValue("freeNum");
        int takenNum = json.getIntValue("takenNum");
        int allNum = json.getIntValue("allNum");
        // 校验当前选择的体检服务器是否已授权
        rmv = this.getAuthorizedServerService().getAuthoriedServerIPList();
        if (rmv.getStatus() == 1) {
            return new ReturnMsgVO(1, "体检服务器授权处理失败！" + rmv.getMessage());
        }
        // 已授权服务器IP列表
        List<String> authorizedIpList = (List<String>)rmv.getObject();
        // 遍历体检服务器列表，组装所有服务器ID和未授权服务器IP列表
        Map<String, List<ServerVO>> serverIpMap = new HashMap<String, List<ServerVO>>();
        String serverIdString = "";
        // Every server id is appended with a leading comma, whether it is licensed or not, so ids
        // 7, 8 and 9 build ',7,8,9'. Servers on an IP that is already licensed are skipped for
        // licensing. The rest are grouped by IP, so several servers on one address need only one
        // licence.
        for (ServerVO server : serverList) {
            String ip = server.getServerip();
            String id = server.getServerid().toString();
            serverIdString = serverIdString + "," + id;
            if (authorizedIpList.contains(ip)) {
                continue;
            }
            List<ServerVO> serveripList = serverIpMap.get(ip);
            if (serveripList == null) {
                serveripList = new ArrayList<ServerVO>();
                serverIpMap.put(ip, serveripList);
            }
            serveripList.add(server);
        }
        // 体检服务器ID列表
        if (!StringUtils.isEmpty(serverIdString)) {
            // The leading comma is cut off, giving '7,8,9'. With an empty server list the string
            // stays empty and serverIds keeps its earlier value.
            serverIdString = StringUtils.substring(serverIdString, 1);
            this.setServerIds(serverIdString);
        }
        // The count is of distinct unlicensed IPs. Example: three new servers on two addresses
        // need 2 licences, so with freeNum 1 the whole request is refused before anything is
        // saved.
        int undealNum = serverIpMap.size();
        if (undealNum > freeNum) {
            return new ReturnMsgVO(1, "体检服务器授权处理失败！当前选择的未授权的体检服务器数量[" + undealNum + "]，超出了可用的服务器授权数量（可用授权数[" + freeNum + "]，占用授权数[" + takenNum + "]，总授权数[" + allNum + "]）！");
        }
        // 执行服务器授权
        for(Map.Entry<String, List<ServerVO>> entry : serverIpMap.entrySet()){
            // Each new IP is saved with the IP as its name as well. The loop stops at the first
            // save that fails and reports that failure.
            String ip = entry.getKey();
            AuthorizedServerVO authorizedServer = new AuthorizedServerVO();
            authorizedServer.setServerip(ip);
            authorizedServer.setServername(ip);
            rmv = this.getAuthorizedServerService().saveAuthorizedServer(authorizedServer);
            if (rmv.getStatus() == 1) {
                return new ReturnMsgVO(1, "体检服务器授权处理失败！" + rmv.getMessage());
            }
        }
        rmv = new ReturnMsgVO(0, "体检服务器授权处理成功！");
        return rmv;
    }

    /**
     * 系统体检
     * 
     * @param inspectType
     *            体检类型
     * @return 体检结果
     */
    public ReturnMsgVO systemInspect(int inspectType) {
        // Any failure from beforeSystemInspect is passed through unchanged, including its grouped
        // error map. On success, every field the check set is in place before the record is built.
        ReturnMsgVO rmv = null;
        // 系统体检前校验
        rmv = this.beforeSystemInspect(inspectType);
        if (rmv.getStatus() == 1) {
            return rmv;
        }
        JSONObject jsonRst = (JSONObject)rmv.getObject();
        boolean checkPatch = jsonRst.getBooleanValue("checkPatch");
        // '--' is recorded when no patch version applies. Otherwise the record gets the version
        // from the check, which may be a local fallback after a failed upgrade.
        String spVersion = "--";
        if (checkPatch) {
            spVersion = jsonRst.getString("spVersion");
        }
        String param_pkorgs = null;
        String param_checkyear = null;
        String param_checkmonth = null;
        String param_compareyear = null;
        String param_comparemonth = null;
        // 初始化本次体检项步骤列表
        List<InspectStepVO> stepList = this.getInspectModel().getStepList();
        // 分析体检项类别制作对应的报告模板信息
        Map<String, List<InspectStepVO>> stepMap = new HashMap<String, List<InspectStepVO>>();
        List<String> itemList = new ArrayList<String>();
        // Steps are grouped by step type for the report. itemList keeps each type once, in the
        // order it is first seen.
        for (InspectStepVO step : stepList) {
            String stepType = step.getSteptype();
            if (!itemList.contains(stepType)) {
                itemList.add(stepType);
            }
            List<InspectStepVO> stepListSub = stepMap.get(stepType);
            if (stepListSub == null) {
                stepListSub = new ArrayList<InspectStepVO>();
                stepMap.put(stepType, stepListSub);
            }
            stepListSub.add(step);
        }
        // 本次体检项内容（技术指标，应用指标，高级应用指标，安全检测指标）
        String ispectItem = "";
        // The item label is built in a fixed order (technical, application, advanced application,
        // security check) whatever the step order is. Each part is led by a full-width comma, and
        // the substring drops the first one. Example: a model with application and technical steps
        // yields the technical label, a comma, then the application label.
        if (itemList.contains(StepType.TECH.getDesc())) {
            ispectItem = ispectItem + "，技术指标";
        }
        if (itemList.contains(StepType.APP.getDesc())) {
            ispectItem = ispectItem + "，应用指标";
        }
        if (itemList.contains(StepType.SAPP.getDesc())) {
            ispectItem = ispectItem + "，高级应用指标";
        }
        if (itemList.contains(StepType.PATCH.getDesc())) {
            ispectItem = ispectItem + "，安全检测指标";
        }
        if (!StringUtils.isEmpty(ispectItem)) {
            ispectItem = StringUtils.substring(ispectItem, 1).trim();
        }
        // 判断是否存在需要动态参数SQL的体检项
        if (this.isHasSAppTarget()) {
            // 获取体检模型下的体检参数信息
            Long modelid = this.getInspectModel().getModelid();
            // Parameters are stored per pair of model id and database server id, so a model needs
            // its own parameter set for each database server. A missing set, or any of the five
            // values left empty, stops the run before a record is saved.
            Long dbserverid = this.getDbServer().getServerid();
            rmv = this.getInspectModelService().getInspectModelParamByModelidDbserverid(modelid, dbserverid);
            if (rmv.getStatus() == 1) {
                return new ReturnMsgVO(1, rmv.getMessage());
            }
            InspectModelParamVO param = (InspectModelParamVO)rmv.getObject();
            if (param == null) {
                return new ReturnMsgVO(1, "当前选择使用的体检模型【" + this.getInspectModel().getModelcode() + "-" + this.getInspectModel().getModelname() + "】包含高级应用指标，但尚未配置参数信息（关联当前体检数据库服务器【" + this.getDbServer().getServercode() + "-"
                        + this.getDbServer().getServername() + "】），请在体检模型设置中配置后使用！");
            }
            // 获取参数信息
            param_pkorgs = param.getPk_orgs();
            param_checkyear = param.getCheckyear();
            param_checkmonth = param.getCheckmonth();
            param_compareyear = param.getCompareyear();
            param_comparemonth = param.getComparemonth();
            if (StringUtils.isEmpty(param_pkorgs) || StringUtils.isEmpty(param_checkyear) || StringUtils.isEmpty(param_checkmonth) || StringUtils.isEmpty(param_compareyear) || StringUtils.isEmpty(param_comparemonth)) {
                return new ReturnMsgVO(1, "当前选择使用的体检模型【" + this.getInspectModel().getModelcode() + "-" + this.getInspectModel().getModelname() + "】包含高级应用指标，但参数信息配置不全（关联当前体检数据库服务器【" + this.getDbServer().getServercode() + "-"
                        + this.getDbServer().getServername() + "】），请在体检模型设置中配置后使用！");
            }
        }
        // 增加体检记录
        InspectRecordVO record = new InspectRecordVO();
        // The record captures the context of the run: server ids from authorizeServer, the
        // database IP, the type description, the item label and a report folder derived from the
        // type and the current time. The score starts at 100 and upload starts off.
        record.setModelid(this.getInspectModel().getModelid());
        record.setServerids(this.getServerIds());
        record.setDbserverip(this.getDbServer().getServerip());
        String typename = InspectType.class.getEnumConstants()[inspectType].getDesc();
        record.setType(typename);
        record.setItems(ispectItem);
        record.setModelinfo(this.getInspectModel().getModelcode() + "-" + this.getInspectModel().getModelname());
        // One timestamp serves as inspect time, start time and part of the offline id, so all
        // three match for a given record.
        String nowtime = DateUtils.getDateString();
        record.setInspecttime(nowtime);
        record.setStarttime(nowtime);
        record.setReportdir(FileUtils.getReportDir(typename, new Date()));
        record.setScore("100");
        record.setPk_orgs(param_pkorgs);
        record.setCheckyear(param_checkyear);
        record.setCheckmonth(param_checkmonth);
        record.setCompareyear(param_compareyear);
        record.setComparemonth(param_comparemonth);

        record.setCanupload("N");
        record.setSpversion(spVersion);
        // Service number, password and contacts come from the current product info held by the UI
        // controller. The product name is stored in the version field.
        ProductInfoVO currProductInfo = CloudInspect.cloudInspectController.getCurrProductInfo();
        String servicenum = currProductInfo.getServicenum();
        record.setServicenum(servicenum);
        record.setServicepwd(currProductInfo.getServicepwd());
        record.setNcversion(currProductInfo.getProductname());
        record.setLinkman(currProductInfo.getLinkman());
        record.setLinkphone(currProductInfo.getLinkphone());
        record.setLinkmail(currProductInfo.getLinkmail());
        String localMAC = MacUtils.getLocalMAC();
        // MD5加密MAC地址 + 服务识别码 + 体检开始时间，作为离线上传报告特征码
        String offlineid = MD5Utils.MD5Encrypt(localMAC + servicenum + nowtime);
        record.setOfflineid(offlineid);
        // The object returned by the save replaces the local record. The thread and the caller
        // both work with that returned object.
        rmv = this.getInspectRecordService().saveInspectRecord(record);
        if (rmv.getStatus() == 1) {
            return new ReturnMsgVO(1, rmv.getMessage());
        }
        record = (InspectRecordVO)rmv.getObject();
        // 初始化体检线程
        InspectThread inspectThread = new InspectThread(this.inspectModelService, this.inspectRecordService, record, this.dbServer, this.appServerList, this.stepidList, this.stepTargetMap, this.perScore);
        // The thread receives the raw service fields, which are non-null here because their
        // getters ran earlier in this call. It is only constructed in this method and is handed to
        // the caller under the inspectthread key, together with the record, the step map and the
        // SAPP flag.
        JSONObject json = new JSONObject();
        json.put("hasSAppTarget", this.isHasSAppTarget());
        json.put("record", record);
        json.put("stepmap", stepMap);
        json.put("inspectthread", inspectThread);
        rmv = new ReturnMsgVO(0, "系统体检线程创建成功!", json);
        return rmv;
    }

    /**
     * 系统体检(旗舰版)
     * 
     * @param inspectType
     *            体检类型
     * @return 体检结果
     */
    public ReturnMsgVO systemUltInspect(int inspectType) {
        ReturnMsgVO rmv = null;
        // 系统体检前校验
        rmv = this.beforeSystemUltInspect(inspectType);
        if (rmv.getStatus() == 1) {
            return rmv;
        }
        // 写死体检步骤
        List<Long> stepidList = new ArrayList<Long>();
        // The step ids are fixed rather than taken from a model. The steps are loaded and sorted
        // for the caller, while the thread gets the ids in this listed order.
        stepidList.add(26l);
        stepidList.add(27l);
        stepidList.add(28l);
        stepidList.add(29l);
        List<InspectStepVO> stepList = new ArrayList<InspectStepVO>();
        rmv = this.getInspectModelService().getInspectStepById(stepidList);
        if (rmv.getStatus() == 1) {
            return new ReturnMsgVO(1, rmv.getMessage());
        }
        stepList = (List<InspectStepVO>)rmv.getObject();
        Collections.sort(stepList);
        // 本次体检项内容
        String ispectItem = "旗舰版技术体检指标";
        int appTargetNum = 0;
        Map<Long, List<InspectTargetVO>> stepTargetMap = new HashMap<Long, List<InspectTargetVO>>();
        // Every target of these steps is treated as an application target. Its importance is
        // summed here and multiplied by the server count below.
        for (Long stepid : stepidList) {
            // 根据体检步骤ID获取体检指标列表
            rmv = this.getInspectModelService().getInspectTargetListByStepId(stepid);
            if (rmv.getStatus() == 1) {
                return new ReturnMsgVO(1, rmv.getMessage());
            }
            List<InspectTargetVO> targetList = (List<InspectTargetVO>)rmv.getObject();
            stepTargetMap.put(stepid, targetList);
            for (InspectTargetVO target : targetList) {
                appTargetNum += target.getTargetimportance();
            }
        }
        int appServerNum = this.getAppServerList().size();
        // 每个体检项每一分的分数
        float f = (100.0F / (appTargetNum * appServerNum));
        // Example: total importance 20 over 2 servers gives 100 / (20 × 2) = 2.5. The divisor has
        // no database term because this variant uses no database server.
        this.setPerScore(Math.round(f * 100) / 100f);
        // 增加体检记录
        InspectRecordVO record = new InspectRecordVO();
        // Model id 0 and database IP '--' mark a run with no model and no database server. No
        // patch version is set on this record.
        record.setModelid(0l);
        record.setServerids(this.getServerIds());
        record.setDbserverip("--");
        String typename = InspectType.class.getEnumConstants()[inspectType].getDesc();
        record.setType(typename);
        record.setItems(ispectItem);
        record.setModelinfo("YonBIP旗舰版模型");
        String nowtime = DateUtils.getDateString();
        record.setInspecttime(nowtime);
        record.setStarttime(nowtime);
        record.setReportdir(FileUtils.getReportDir(typename, new Date()));
        record.setScore("100");
        record.setCanupload("N");
        ProductInfoVO currProductInfo = CloudInspect.cloudInspectController.getCurrProductInfo();
        String servicenum = currProductInfo.getServicenum();
        record.setServicenum(servicenum);
        record.setServicepwd(currProductInfo.getServicepwd());
        record.setNcversion(currProductInfo.getProductname());
        record.setLinkman(currProductInfo.getLinkman());
        record.setLinkphone(currProductInfo.getLinkphone());
        record.setLinkmail(currProductInfo.getLinkmail());
        String localMAC = MacUtils.getLocalMAC();
        // MD5加密MAC地址 + 服务识别码 + 体检开始时间，作为离线上传报告特征码
        String offlineid = MD5Utils.MD5Encrypt(localMAC + servicenum + nowtime);
        record.setOfflineid(offlineid);
        rmv = this.getInspectRecordService().saveInspectRecord(record);
        if (rmv.getStatus() == 1) {
            return new ReturnMsgVO(1, rmv.getMessage());
        }
        record = (InspectRecordVO)rmv.getObject();
        // 初始化体检线程
        UltInspectThread inspectThread = new UltInspectThread(this.inspectModelService, this.inspectRecordService, record, this.appServerList, stepidList, stepTargetMap, this.perScore);
        // Unlike systemInspect, the thread gets the local step ids and target map, not the
        // instance fields. The result also returns the application server list under
        // appserverlist.
        JSONObject json = new JSONObject();
        json.put("record", record);
        json.put("steplist", stepList);
        json.put("inspectthread", inspectThread);
        json.put("appserverlist", this.appServerList);
        rmv = new ReturnMsgVO(0, "系统体检线程创建成功!", json);
        return rmv;
    }

    /**
     * 安全检测及补丁管理
     * 
     * @param inspectType
     *            体检类型（安全检测）
     * @return 体检结果
     */
    public ReturnMsgVO patchScan(int inspectType) {
        ReturnMsgVO rmv = null;
        // 安全补丁库扫描前校验
        rmv = this.beforePatchScan(inspectType);
        // A failed check is returned as it is, so the caller can show the grouped error map
        // directly.
        if (rmv.getStatus() == 1) {
            return rmv;
        }
        JSONObject jsonRst = (JSONObject)rmv.getObject();
        boolean checkPatch = jsonRst.getBooleanValue("checkPatch");
        String spVersion = "--";
        if (checkPatch) {
            spVersion = jsonRst.getString("spVersion");
        }
        // 写死安全检测步骤
        List<Long> stepidList = new ArrayList<Long>();
        // The scan uses the single fixed step 24. Its targets are loaded below through the same
        // per-step lookup used by systemUltInspect.
        stepidList.add(24l);
        if (StringUtils.equals(CloudInspect.cloudInspectController.getVersionMark(), Version.ENTERPRISE.getDesc())) {
        }
        List<InspectStepVO> stepList = new ArrayList<InspectStepVO>();
        rmv = this.getInspectModelService().getInspectStepById(stepidList);
        if (rmv.getStatus() == 1) {
            return new ReturnMsgVO(1, rmv.getMessage());
        }
        stepList = (List<InspectStepVO>)rmv.getObject();
        Collections.sort(stepList);
        // 本次体检项内容（安全检测指标）
        String ispectItem = "安全检测指标";
        Map<Long, List<InspectTargetVO>> stepTargetMap = new HashMap<Long, List<InspectTargetVO>>();
        // Besides the full target lists, a map from step id to target ids is built for the caller.
        // It is returned under the key steptargeidtmap.
        Map<Long, List<Long>> stepTargetidMap = new HashMap<Long, List<Long>>();
        for (Long stepid : stepidList) {
            // 根据体检步骤ID获取体检指标列表
            rmv = this.getInspectModelService().getInspectTargetListByStepId(stepid);
            if (rmv.getStatus() == 1) {
                return new ReturnMsgVO(1, rmv.getMessage());
            }
            List<InspectTargetVO> targetList = (List<InspectTargetVO>)rmv.getObject();
            stepTargetMap.put(stepid, targetList);
            List<Long> targetidList = new ArrayList<Long>();
            for (InspectTargetVO target : targetList) {
                targetidList.add(target.getTargetid());
            }
            stepTargetidMap.put(stepid, targetidList);
        }
        // 增加体检记录
        InspectRecordVO record = new InspectRecordVO();
        // As in systemUltInspect, model id 0 and '--' mark the absence of a model and a database
        // server. This record, however, stores the patch version from the check.
        record.setModelid(0l);
        record.setServerids(this.getServerIds());
        record.setDbserverip("--");
        String typename = InspectType.class.getEnumConstants()[inspectType].getDesc();
        record.setType(typename);
        record.setItems(ispectItem);
        record.setModelinfo("安全检测模型");
        String nowtime = DateUtils.getDateString();
        record.setInspecttime(nowtime);
        record.setStarttime(nowtime);
        record.setReportdir(FileUtils.getReportDir(typename, new Date()));
        record.setScore("100");
        record.setCanupload("N");
        record.setSpversion(spVersion);
        ProductInfoVO currProductInfo = CloudInspect.cloudInspectController.getCurrProductInfo();
        String servicenum = currProductInfo.getServicenum();
        record.setServicenum(servicenum);
        record.setServicepwd(currProductInfo.getServicepwd());
        record.setNcversion(currProductInfo.getProductname());
        record.setLinkman(currProductInfo.getLinkman());
        record.setLinkphone(currProductInfo.getLinkphone());
        record.setLinkmail(currProductInfo.getLinkmail());
        String localMAC = MacUtils.getLocalMAC();
        // MD5加密MAC地址 + 服务识别码 + 体检开始时间，作为离线上传报告特征码
        String offlineid = MD5Utils.MD5Encrypt(localMAC + servicenum + nowtime);
        record.setOfflineid(offlineid);
        rmv = this.getInspectRecordService().saveInspectRecord(record);
        if (rmv.getStatus() == 1) {
            return new ReturnMsgVO(1, rmv.getMessage());
        }
        record = (InspectRecordVO)rmv.getObject();
        // 初始化安全检测线程
        PatchScanThread patchScanThread = new PatchScanThread(this.inspectModelService, this.inspectRecordService, record, this.appServerList, stepidList, stepTargetMap);
        // PatchScanThread takes no per-unit score. It is constructed here and returned with the
        // record, the sorted steps, the id map and the servers.
        JSONObject json = new JSONObject();
        json.put("record", record);
        json.put("steplist", stepList);
        json.put("steptargeidtmap", stepTargetidMap);
        json.put("patchscanthread", patchScanThread);
        json.put("appserverlist", this.appServerList);
        rmv = new ReturnMsgVO(0, "系统体检线程创建成功!", json);
        return rmv;
    }

    /**
     * 获取当前NC产品版本号
     * 
     * @return NC产品版本号
     */
    private String getCurrProductVersion() {
        // The product name doubles as the version string compared with each server. A value of '~'
        // turns those comparisons off in the before-checks.
        return CloudInspect.cloudInspectController.getCurrProductInfo().getProductname();
    }
}
