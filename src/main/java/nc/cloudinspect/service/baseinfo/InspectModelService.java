/*
 * Reads and writes health-check model data in a local H2 database: models, the link rows that tie
 * a model to its check targets, the targets and steps themselves, and per-database-server
 * parameters of a model. Each public method opens its own connection through DBUtils and closes it
 * in a finally block. Each one reports through a ReturnMsgVO whose status is 0 on success and 1 on
 * failure, and which carries the loaded list, map or object. Composite operations, such as saving
 * or selecting a model, chain these calls and stop at the first status 1. Which model counts as
 * current depends on the version mark returned by VersionService.
 */
package nc.cloudinspect.service.baseinfo;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.VersionService;
import nc.cloudinspect.service.enums.InspectType;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.enums.StepStatus;
import nc.cloudinspect.service.enums.TargetType;
import nc.cloudinspect.service.enums.Version;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.ObjectUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectModelParamVO;
import nc.cloudinspect.service.vo.InspectModelTargetVO;
import nc.cloudinspect.service.vo.InspectModelVO;
import nc.cloudinspect.service.vo.InspectStepVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 体检模型信息服务.
 */
public class InspectModelService {

    /**
     * Shared by every method. Most failures are logged twice: once with the stack trace in the
     * catch block, and once more when the failure result is built.
     */
    private Logger logger = LogManager.getLogger(this.getClass());

    private VersionService versionService;

    /**
     * @return the versionService
     */
    public VersionService getVersionService() {
        // Created on first use when nothing was injected through the setter, so a caller can
        // supply its own VersionService before the first getSelectedInspectModel call.
        if (this.versionService == null) {
            this.versionService = new VersionService();
        }
        return this.versionService;
    }

    /**
     * @param versionService
     *            the versionService to set
     */
    public void setVersionService(VersionService versionService) {
        // Replaces any lazily created instance; later getVersionService calls return this one.
        this.versionService = versionService;
    }

    /**
     * <b> 该方法用途说明 </b>
     * <p>
     * 根据给定条件获取体检模型信息.
     * 
     * @return 符合条件的体检模型信息列表
     *
     */
    public ReturnMsgVO getInspectModelListByCondition(String where) {
        // An empty parameter array means the condition runs exactly as given, so it must not
        // contain ? placeholders. Any placeholder would stay unbound, and the query would end in
        // the failure result.
        return this.getInspectModelListByCondition(where, new String[0]);
    }

    /**
     * Builds a select of all model columns from the model table and appends the caller's condition
     * after where. Each extra string is bound to the next placeholder. Rows are mapped one by one.
     * An exception at any row discards the success result, while zero rows still gives status 0
     * with an empty list.
     */
    private ReturnMsgVO getInspectModelListByCondition(String where, String... params) {
        ReturnMsgVO rmv = null;
        List<InspectModelVO> voList = new ArrayList<InspectModelVO>();
        String errMsg = null;
        String sql = "select " + InspectModelVO.getFiledNames() + " from " + InspectModelVO.TABLENAME + " where "
                + where;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                // A prepared statement is used even with no parameters, so one code path serves
                // both overloads.
                stmt = conn.prepareStatement(sql);
                // JDBC parameter indexes start at 1, hence i + 1. With params {code, name} and the
                // condition MODELCODE=? and MODELNAME=?, the code binds to index 1 and the name to
                // index 2.
                for (int i = 0; i < params.length; i++) {
                    stmt.setString(i + 1, params[i]);
                }
                rs = stmt.executeQuery();
                while (rs.next()) {
                    InspectModelVO vo = this.getInspectModelVOFromRS(rs);
                    voList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检模型信息获取错误】-" + errMsg, e);
            } finally {
                // Runs on both paths, so the connection, statement and result set are closed
                // whether mapping finished or threw.
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检模型信息获取错误】-" + errMsg);
        }
        // errMsg stays null only when a connection was obtained and nothing threw; an empty result
        // still counts as success.
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取体检模型信息成功！", voList);
        } else {
            logger.error("【体检模型信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检模型信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * Models whose valid flag is exactly 'Y', in database order; the selected and preset flags are
     * not looked at.
     */
    public ReturnMsgVO getValidInspectModelList() {
        String where = InspectModelVO.ISVALID + "='Y'";
        return this.getInspectModelListByCondition(where);
    }

    /**
     * <b> 该方法用途说明 </b>
     * <p>
     * 获取当前系统选择使用的体检模型信息.
     * 
     * @return 当前系统选择使用的体检模型信息
     *
     */
    public ReturnMsgVO getSelectedInspectModel() {
        // Reads the version JSON first, and its mark decides which query finds the current model.
        // On success the resulting JSON object always has the isExisted, size and InspectModel
        // keys.
        ReturnMsgVO rmv = null;
        List<InspectModelVO> voList = new ArrayList<InspectModelVO>();
        InspectModelVO vo = null;
        String errMsg = null;
        rmv = this.getVersionService().getVersion();
        // Only status 1 aborts here. Otherwise the object is cast to a JSONObject and read for its
        // mark and version keys.
        if (rmv.getStatus() == 1) {
            return new ReturnMsgVO(1, "选择使用的体检模型信息获取失败！" + rmv.getMessage());
        }
        JSONObject json = (JSONObject) rmv.getObject();
        String mark = json.getString("mark");
        String version = json.getString("version");
        // Standard mark: the model with id 1 is the current model, whatever its selected or valid
        // flags say.
        if (StringUtils.equals(mark, Version.STANDARD.getDesc())) {
            String where = InspectModelVO.MODELID + "=1";
            rmv = this.getInspectModelListByCondition(where);
            // Status 0 with no rows still counts as success and yields isExisted N below.
            if (rmv.getStatus() == 0) {
                voList = (List<InspectModelVO>) rmv.getObject();
            } else {
                errMsg = rmv.getMessage();
            }
        } else if (StringUtils.equals(mark, Version.ENTERPRISE.getDesc())) {
            // Enterprise mark: the current model is any valid model that carries the selected
            // flag.
            String where = InspectModelVO.ISVALID + "='Y' and " + InspectModelVO.ISSELECTED + "='Y'";
            rmv = this.getInspectModelListByCondition(where);
            if (rmv.getStatus() == 0) {
                voList = (List<InspectModelVO>) rmv.getObject();
            } else {
                // 查询失败时，将有效的预置体检模型设为选择使用后重新查询
                String sql = "update " + InspectModelVO.TABLENAME + " set " + InspectModelVO.ISSELECTED + "='Y',"
                        + InspectModelVO.TS + "='" + DateUtils.getDateString() + "' where " + InspectModelVO.ISVALID
                        + "='Y' and " + InspectModelVO.ISPRESET + "='Y'";
                Connection conn = DBUtils.getH2Connection();
                if (conn != null) {
                    Statement stmt = null;
                    try {
                        stmt = conn.createStatement();
                        // The fallback runs only when the first query fails, not when it returns
                        // no rows. It marks every valid preset model as selected, so the re-query
                        // can return several rows, and only the first is reported.
                        long update = stmt.executeUpdate(sql);
                        // -1 is the only count treated as failure. Updating zero preset rows still
                        // goes on to the re-query, which then finds none.
                        if (update == -1) {
                            errMsg = "设置预置体检模型选择使用出现异常，详见日志文件！";
                        } else {
                            // Re-runs the same enterprise condition after the update, on a
                            // connection of its own.
                            rmv = this.getInspectModelListByCondition(where);
                            if (rmv.getStatus() == 0) {
                                voList = (List<InspectModelVO>) rmv.getObject();
                            } else {
                                errMsg = rmv.getMessage();
                            }
                        }
                    } catch (Exception e) {
                        errMsg = StringUtils.getExceptionMsg(e);
                        logger.error("【选择使用的体检模型信息获取错误】-" + errMsg, e);
                    } finally {
                        // Closes only the connection used for the update; the re-query above
                        // opened and closed a separate one.
                        DBUtils.closeConnAndStmt(conn, stmt);
                    }
                } else {
                    errMsg = "获取数据库连接失败！";
                    logger.error("【选择使用的体检模型信息获取错误】-" + errMsg);
                }
            }
        } else {
            // Any other mark is rejected, and the message quotes the version string rather than
            // the mark.
            errMsg = "无效版本：" + version + " ！";
        }

        if (StringUtils.isEmpty(errMsg)) {
            JSONObject result = new JSONObject();
            // size reports how many rows matched, while InspectModel holds only the first. With no
            // rows, InspectModel is null and isExisted is N; for example, two selected valid
            // models give size 2, isExisted Y and the first row.
            int size = voList.size();
            String isExisted = "N";
            if (size > 0) {
                isExisted = "Y";
                vo = voList.get(0);
            }
            result.put("isExisted", isExisted);
            result.put("size", size);
            result.put("InspectModel", vo);
            rmv = new ReturnMsgVO(0, "获取选择使用的体检模型信息成功！", result);
        } else {
            logger.error("【选择使用的体检模型信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取选择使用的体检模型信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * <b> 该方法用途说明 </b>
     * <p>
     * 设置检测模型包含的体检指标和体检步骤.
     *
     */
    public ReturnMsgVO setInspectTargetsAndSteps(InspectModelVO inspectModel, int inspectType) {
        // Fills the passed model in place, targets first and then steps, and returns the same
        // instance on success. If target loading fails, steps are never loaded, and the model's
        // step list keeps whatever it held before.
        ReturnMsgVO rmv = null;
        rmv = this.setInspectTargets(inspectModel, inspectType);
        if (rmv.getStatus() == 1) {
            return rmv;
        }
        rmv = this.setInspectSteps(inspectModel, inspectType);
        if (rmv.getStatus() == 1) {
            return rmv;
        }
        // The message object is the same model instance, now holding both lists.
        rmv = new ReturnMsgVO(0, "获取体检模型包含的体检指标和体检步骤信息成功！", inspectModel);
        return rmv;
    }

    /**
     * <b> 该方法用途说明 </b>
     * <p>
     * 根据体检模型信息，获取其关联的体检指标信息.
     *
     */
    @SuppressWarnings("unchecked")
    private ReturnMsgVO setInspectTargets(InspectModelVO inspectModel, int inspectType) {
        // Loads the targets linked to the model through the link table, narrowed by inspection
        // type, and stores them on the model.
        ReturnMsgVO rmv = null;
        List<InspectTargetVO> targetList = new ArrayList<InspectTargetVO>();
        String errMsg = null;
        // The model id is concatenated into the subquery. A null id therefore yields =null, which
        // matches no link rows and so no targets.
        String sql = "select " + InspectTargetVO.getFiledNames() + " from " + InspectTargetVO.TABLENAME + " where "
                + InspectTargetVO.TARGETID + " in (select " + InspectModelTargetVO.TARGETID + " from "
                + InspectModelTargetVO.TABLENAME + " where " + InspectModelTargetVO.MODELID + "="
                + inspectModel.getModelid() + ")";
        String where = "";

        // inspectType is compared to enum ordinals rather than enum values. ALL appends an
        // always-true clause so the string can be joined the same way in every case.
        if (inspectType == InspectType.ALL.ordinal()) {
            where = " and 1=1";
        } else if (inspectType == InspectType.TECH.ordinal()) {
            where = " and " + InspectTargetVO.TARGETTYPE + "='" + TargetType.TECH.getDesc() + "'";
        } else if (inspectType == InspectType.APP.ordinal()) {
            // 应用体检执行TYPE=应用和TYPE=标准应用的体检指标
            where = " and " + InspectTargetVO.TARGETTYPE + " in ('" + TargetType.APP.getDesc() + "','"
                    + TargetType.SAPP.getDesc() + "')";
        } else {
            // Early return: no query runs, and the model's target list is left untouched.
            return new ReturnMsgVO(1, "获取体检模型关联的体检指标信息失败，体检类型错误！");
        }
        // For example, TECH appends and TARGETTYPE='<TECH desc>' after the closing parenthesis of
        // the subquery, so both tests must hold for a row.
        sql = sql + where;

        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    InspectTargetVO vo = this.getInspectTargetVOFromRS(rs);
                    // 跳过id为126的体检指标
                    if (vo.getTargetid() == 126L) {
                        continue;
                    }
                    targetList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检模型关联的体检指标信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检模型关联的体检指标信息获取错误】-" + errMsg);
        }
        // Assigned before the error check, so a caller that ignores status 1 still sees a possibly
        // partial list holding the rows read before the error.
        inspectModel.setTargetList(targetList);
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取体检模型关联的体检指标信息成功！", inspectModel);
        } else {
            logger.error("【体检模型关联的体检指标信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检模型关联的体检指标信息失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO getInspectModelTargetByModelid(Long modelid) {
        // Returns the raw link rows for one model, with no type filter and without the id-126
        // exclusion used by the target loaders.
        ReturnMsgVO rmv = null;
        List<InspectModelTargetVO> voList = new ArrayList<InspectModelTargetVO>();
        String errMsg = null;
        String sql = "select " + InspectModelTargetVO.getFiledNames() + " from " + InspectModelTargetVO.TABLENAME
                + " where " + InspectModelTargetVO.MODELID + "=" + modelid;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    InspectModelTargetVO vo = this.getInspectModelTargetVOFromRS(rs);
                    voList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检模型关联体检指标信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检模型关联体检指标信息获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取体检模型关联体检指标信息成功！", voList);
        } else {
            logger.error("【体检模型关联体检指标信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检模型关联体检指标信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * <b> 该方法用途说明 </b>
     * <p>
     * 根据体检模型信息，获取其关联的体检步骤信息.
     *
     */
    @SuppressWarnings("unchecked")
    private ReturnMsgVO setInspectSteps(InspectModelVO inspectModel, int inspectType) {
        // Step ids come from an inner select on the targets linked to the model, filtered by the
        // same type clause as setInspectTargets. The in test makes a step appear once even when
        // several targets point to it.
        ReturnMsgVO rmv = null;
        List<InspectStepVO> stepList = new ArrayList<InspectStepVO>();
        String errMsg = null;
        // 步骤id取自体检模型关联的体检指标
        String insql = "select " + InspectTargetVO.STEPID + " from " + InspectTargetVO.TABLENAME + " where "
                + InspectTargetVO.TARGETID + " in (select " + InspectModelTargetVO.TARGETID + " from "
                + InspectModelTargetVO.TABLENAME + " where " + InspectModelTargetVO.MODELID + "="
                + inspectModel.getModelid() + ")";

        String where = "";
        if (inspectType == InspectType.ALL.ordinal()) {
            where = " and 1=1";
        } else if (inspectType == InspectType.TECH.ordinal()) {
            where = " and " + InspectTargetVO.TARGETTYPE + "='" + TargetType.TECH.getDesc() + "'";
        } else if (inspectType == InspectType.APP.ordinal()) {
            // 应用体检执行TYPE=应用和TYPE=标准应用的体检指标
            where = " and " + InspectTargetVO.TARGETTYPE + " in ('" + TargetType.APP.getDesc() + "','"
                    + TargetType.SAPP.getDesc() + "')";
        } else {
            // Returns before the step list is assigned, so the model keeps its previous step list.
            return new ReturnMsgVO(1, "获取体检模型关联的体检步骤信息失败，体检类型错误！");
        }
        // The type clause is appended to the inner select, so it filters targets, not steps. The
        // id-126 target is skipped only in Java on target rows, so its step id can still appear
        // here.
        insql = insql + where;

        // No order by is given, so step order follows whatever the database returns.
        String sql = "select " + InspectStepVO.getFiledNames() + " from " + InspectStepVO.TABLENAME + " where "
                + InspectStepVO.STEPID + " in (" + insql + ")";
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    InspectStepVO vo = this.getInspectStepVOFromRS(rs);
                    // 跳过id为25的体检步骤
                    if (vo.getStepid() == 25L) {
                        continue;
                    }
                    stepList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检模型关联的体检步骤信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检模型关联的体检步骤信息获取错误】-" + errMsg);
        }
        // Like the target list, this is assigned even when loading failed.
        inspectModel.setStepList(stepList);
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取体检模型关联的体检步骤信息成功！", inspectModel);
        } else {
            logger.error("【体检模型关联的体检步骤信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检模型关联的体检步骤信息失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO getAllInspectTargetList() {
        // Every target row, ordered by step id and then target code, with no type filter and no
        // exclusion of id 126.
        ReturnMsgVO rmv = null;
        List<InspectTargetVO> voList = new ArrayList<InspectTargetVO>();
        String errMsg = null;
        String sql = "select " + InspectTargetVO.getFiledNames() + " from " + InspectTargetVO.TABLENAME
                + " order by  " + InspectTargetVO.STEPID + "," + InspectTargetVO.TARGETCODE;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    InspectTargetVO vo = this.getInspectTargetVOFromRS(rs);
                    voList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检指标信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检指标信息获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取体检指标信息成功！", voList);
        } else {
            logger.error("【体检指标信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检指标信息失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO getInspectTargetMapByType(String targetType) {
        // Loads the targets of one type, with the type bound as a parameter, ordered by step id
        // and then code. It then groups them into a map from scope to a map from model to list.
        ReturnMsgVO rmv = null;
        List<InspectTargetVO> voList = new ArrayList<InspectTargetVO>();
        String errMsg = null;
        String sql = "select " + InspectTargetVO.getFiledNames() + " from " + InspectTargetVO.TABLENAME + " where "
                + InspectTargetVO.TARGETTYPE + "=? order by  " + InspectTargetVO.STEPID + ","
                + InspectTargetVO.TARGETCODE;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, targetType);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    InspectTargetVO vo = this.getInspectTargetVOFromRS(rs);
                    // 跳过id为126的体检指标
                    if (vo.getTargetid() == 126L) {
                        continue;
                    }
                    voList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检指标信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检指标信息获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            // Each list keeps the SQL order because targets are appended as they are read, but the
            // HashMap keys have no order. For example, rows (S1, M1), (S1, M2), (S2, M1) give {S1:
            // {M1: [first], M2: [second]}, S2: {M1: [third]}}. A null scope or model becomes a
            // null key.
            Map<String, Map<String, List<InspectTargetVO>>> targetMap = new HashMap<String, Map<String, List<InspectTargetVO>>>();
            for (InspectTargetVO target : voList) {
                String scope = target.getTargetscope();
                Map<String, List<InspectTargetVO>> subMap = targetMap.get(scope);
                // The first target of a scope creates its inner map, and later targets of that
                // scope reuse it; the same holds for each model's list below.
                if (subMap == null) {
                    subMap = new HashMap<String, List<InspectTargetVO>>();
                    targetMap.put(scope, subMap);
                }
                String model = target.getTargetmodel();
                List<InspectTargetVO> subList = subMap.get(model);
                if (subList == null) {
                    subList = new ArrayList<InspectTargetVO>();
                    subMap.put(model, subList);
                }
                subList.add(target);
            }
            rmv = new ReturnMsgVO(0, "获取指定类型的体检指标信息成功！", targetMap);
        } else {
            logger.error("【指定类型的体检指标信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取指定类型的体检指标信息失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO getInspectModelTargetMapByType(Long modelid, String targetType) {
        // Same grouping as getInspectTargetMapByType, but limited to targets linked to the given
        // model and with no order by, so list order follows the database.
        ReturnMsgVO rmv = null;
        List<InspectTargetVO> targetList = new ArrayList<InspectTargetVO>();
        String errMsg = null;
        // The model id is concatenated, while the type is bound as the only ? parameter.
        String sql = "select " + InspectTargetVO.getFiledNames() + " from " + InspectTargetVO.TABLENAME + " where "
                + InspectTargetVO.TARGETID + " in (select " + InspectModelTargetVO.TARGETID + " from "
                + InspectModelTargetVO.TABLENAME + " where " + InspectModelTargetVO.MODELID + "=" + modelid
                + ") and " + InspectTargetVO.TARGETTYPE + "=?";

        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, targetType);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    InspectTargetVO vo = this.getInspectTargetVOFromRS(rs);
                    // 跳过id为126的体检指标
                    if (vo.getTargetid() == 126L) {
                        continue;
                    }
                    targetList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检模型包含的指定类型的体检指标信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检模型包含的指定类型的体检指标信息获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            Map<String, Map<String, List<InspectTargetVO>>> targetMap = new HashMap<String, Map<String, List<InspectTargetVO>>>();
            for (InspectTargetVO target : targetList) {
                String scope = target.getTargetscope();
                Map<String, List<InspectTargetVO>> subMap = targetMap.get(scope);
                if (subMap == null) {
                    subMap = new HashMap<String, List<InspectTargetVO>>();
                    targetMap.put(scope, subMap);
                }
                String model = target.getTargetmodel();
                List<InspectTargetVO> subList = subMap.get(model);
                if (subList == null) {
                    subList = new ArrayList<InspectTargetVO>();
                    subMap.put(model, subList);
                }
                subList.add(target);
            }
            rmv = new ReturnMsgVO(0, "获取体检模型包含的指定类型的体检指标信息成功！", targetMap);
        } else {
            logger.error("【体检模型包含的指定类型的体检指标信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检模型包含的指定类型的体检指标信息失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO getEditableInspectTargetList() {
        ReturnMsgVO rmv = null;
        // Read from the static controller on every call, so the result follows its current state.
        // Ultimate mode lists editable ULTTECH targets, and any other mode lists editable TECH
        // targets.
        boolean isUltimate = CloudInspect.cloudInspectController.getIsUltimate();
        List<InspectTargetVO> voList = new ArrayList<InspectTargetVO>();
        String errMsg = null;
        String sql = "select " + InspectTargetVO.getFiledNames() + " from " + InspectTargetVO.TABLENAME + " where "
                + InspectTargetVO.ISEDITABLE + "='Y'";
        if (isUltimate) {
            // The two types are exclusive, so each mode sees only its own editable targets.
            sql = sql + " and " + InspectTargetVO.TARGETTYPE + "='" + TargetType.ULTTECH.getDesc() + "'";
        } else {
            sql = sql + " and " + InspectTargetVO.TARGETTYPE + "='" + TargetType.TECH.getDesc() + "'";
        }
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    InspectTargetVO vo = this.getInspectTargetVOFromRS(rs);
                    voList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【可编辑的体检指标信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【可编辑的体检指标信息获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取可编辑的体检指标信息成功！", voList);
        } else {
            logger.error("【可编辑的体检指标信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取可编辑的体检指标信息失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO saveInspectTarget(InspectTargetVO vo) {
        // This method only updates, keyed on the target id, so a missing id is rejected before any
        // database access. An id with no matching row updates nothing and still reports success.
        if (vo.getTargetid() == null) {
            return new ReturnMsgVO(1, "体检指标主键值不存在！");
        }
        ReturnMsgVO rmv = null;
        String errMsg = null;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                String tablename = InspectTargetVO.TABLENAME;
                List<Field> fieldList = ObjectUtils.getAllField(InspectTargetVO.class);
                // The timestamp is set on the caller's object before the SQL is generated, so the
                // stored ts and the returned ts match.
                vo.setTs(DateUtils.getDateString());
                // generateUpdateSQL builds the statement from the column names, the reflected
                // fields and the object's values, with TARGETID as the key column.
                long effect = stmt.executeUpdate(DBUtils.generateUpdateSQL(tablename,
                        InspectTargetVO.getFiledNames(), fieldList, vo, InspectTargetVO.TARGETID));
                // Zero affected rows is not an error; only -1 sets the message.
                if (effect == -1) {
                    errMsg = "实体数据插入异常！";
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检指标信息保存错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检指标信息保存错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "保存体检指标信息成功！", vo);
        } else {
            logger.error("【体检指标信息保存错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "保存体检指标信息失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO updateTargetStandardValue(Long targetid, String newvalue, String newdesc) {
        // Changes only the standard value, description and timestamp of one target. This differs
        // from saveInspectTarget, which writes every field.
        ReturnMsgVO rmv = null;
        String errMsg = null;
        // The new value and description are bound as parameters, while the timestamp and the
        // target id are concatenated; a null id gives =null and updates nothing.
        String sql = "update " + InspectTargetVO.TABLENAME + " set " + InspectTargetVO.TARGETSVALUE + "=?,"
                + InspectTargetVO.TARGETDESC + "=?," + InspectTargetVO.TS + "='"
                + DateUtils.getDateString() + "' where " + InspectTargetVO.TARGETID + "=" + targetid;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            PreparedStatement stmt = null;
            try {
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, newvalue);
                stmt.setString(2, newdesc);
                long update = stmt.executeUpdate();
                if (update == -1) {
                    errMsg = "体检指标标准值更新出现异常，详见日志文件！";
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检指标标准值更新错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检指标标准值更新错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "体检指标标准值更新成功！");
        } else {
            logger.error("【体检指标标准值更新错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "体检指标标准值更新失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO saveInspectStep(InspectStepVO vo) {
        // Mirrors saveInspectTarget for steps: it only updates, keyed on the step id, and stamps
        // the timestamp onto the passed object before the SQL is built.
        if (vo.getStepid() == null) {
            return new ReturnMsgVO(1, "体检步骤主键值不存在！");
        }
        ReturnMsgVO rmv = null;
        String errMsg = null;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                String tablename = InspectStepVO.TABLENAME;
                List<Field> fieldList = ObjectUtils.getAllField(InspectStepVO.class);
                vo.setTs(DateUtils.getDateString());
                long effect = stmt.executeUpdate(DBUtils.generateUpdateSQL(tablename, InspectStepVO.getFiledNames(),
                        fieldList, vo, InspectStepVO.STEPID));
                if (effect == -1) {
                    errMsg = "实体数据插入异常！";
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检步骤信息保存错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检步骤信息保存错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "保存体检步骤信息成功！", vo);
        } else {
            logger.error("【体检步骤信息保存错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "保存体检步骤信息失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO getInspectStepById(Long stepid) {
        // Reads at most one row. When no step has the id, the result is still status 0, with a
        // null object.
        ReturnMsgVO rmv = null;
        InspectStepVO vo = null;
        String errMsg = null;
        String sql = "select " + InspectStepVO.getFiledNames() + " from " + InspectStepVO.TABLENAME + " where "
                + InspectStepVO.STEPID + "=" + stepid;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    vo = this.getInspectStepVOFromRS(rs);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检步骤信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检步骤信息获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取体检步骤信息成功！", vo);
        } else {
            logger.error("【体检步骤信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检步骤信息失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO getInspectStepById(List<Long> idList) {
        // Looks up each id in list order, with one query and one connection per id, and returns
        // the first failed lookup as it is. Unknown ids add null entries, and an empty list yields
        // an empty list with status 0.
        ReturnMsgVO rmv = null;
        List<InspectStepVO> stepList = new ArrayList<InspectStepVO>();
        String errMsg = null;

        for (Long stepid : idList) {
            rmv = this.getInspectStepById(stepid);
            if (rmv.getStatus() == 1) {
                return rmv;
            }
            // The cast accepts null, which the single-id lookup returns for an unknown id.
            InspectStepVO vo = (InspectStepVO) rmv.getObject();
            stepList.add(vo);
        }

        // errMsg is never assigned in this method, so reaching here always gives the success
        // result.
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取体检步骤信息成功！", stepList);
        } else {
            logger.error("【体检步骤信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检步骤信息失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO getInspectTargetListByStepId(Long stepid) {
        // All targets of one step, with no type filter and no id-126 exclusion.
        ReturnMsgVO rmv = null;
        List<InspectTargetVO> voList = new ArrayList<InspectTargetVO>();
        String errMsg = null;
        String sql = "select " + InspectTargetVO.getFiledNames() + " from " + InspectTargetVO.TABLENAME + " where "
                + InspectTargetVO.STEPID + "=" + stepid;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    InspectTargetVO vo = this.getInspectTargetVOFromRS(rs);
                    voList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检指标信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检指标信息获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取体检指标信息成功！", voList);
        } else {
            logger.error("【体检指标信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检指标信息失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO getAllInspectStep() {
        // All steps ordered by step id, including step 25, which setInspectSteps skips.
        ReturnMsgVO rmv = null;
        List<InspectStepVO> voList = new ArrayList<InspectStepVO>();
        String errMsg = null;
        String sql = "select " + InspectStepVO.getFiledNames() + " from " + InspectStepVO.TABLENAME + " order by "
                + InspectStepVO.STEPID;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    InspectStepVO vo = this.getInspectStepVOFromRS(rs);
                    voList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检步骤信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检步骤信息获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取体检步骤信息成功！", voList);
        } else {
            logger.error("【体检步骤信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检步骤信息失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO updateStepStatus(List<Long> stepidList, StepStatus status) {
        // Updates each step separately and stops at the first failure; steps earlier in the list
        // keep their new status. An empty list reports success without touching the database.
        ReturnMsgVO rmv = null;
        for (Long stepid : stepidList) {
            rmv = this.updateStepStatus(stepid, status);
            if (rmv.getStatus() == 1) {
                return rmv;
            }
        }
        return new ReturnMsgVO(0, "体检步骤执行状态更新成功！");
    }

    public ReturnMsgVO updateStepStatus(Long stepid, StepStatus status) {
        // Stores the enum ordinal, not its name, so reordering the StepStatus constants would
        // change the meaning of saved values. A null status throws while the SQL is built, outside
        // the try, so the exception reaches the caller instead of becoming status 1.
        ReturnMsgVO rmv = null;
        String errMsg = null;
        String sql = "update " + InspectStepVO.TABLENAME + " set " + InspectStepVO.STATUS + "=" + status.ordinal()
                + "," + InspectStepVO.TS + "='" + DateUtils.getDateString() + "' where " + InspectStepVO.STEPID + "="
                + stepid;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                long update = stmt.executeUpdate(sql);
                if (update == -1) {
                    errMsg = "体检步骤执行状态更新出现异常，详见日志文件！";
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检步骤执行状态更新错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检步骤执行状态更新错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "体检步骤执行状态更新成功！");
        } else {
            logger.error("【体检步骤执行状态更新错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "体检步骤执行状态更新失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO initStepStatus() {
        // Resets every step row, with no where clause: status becomes the INIT ordinal and the
        // error count becomes 0.
        ReturnMsgVO rmv = null;
        String errMsg = null;
        String sql = "update " + InspectStepVO.TABLENAME + " set " + InspectStepVO.STATUS + "="
                + StepStatus.INIT.ordinal() + "," + InspectStepVO.ERRORNUM + "=0," + InspectStepVO.TS + "='"
                + DateUtils.getDateString() + "'";
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                // Apart from -1, any count, zero included, counts as success.
                long update = stmt.executeUpdate(sql);
                if (update == -1) {
                    errMsg = "体检步骤执行状态初始化出现异常，详见日志文件！";
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检步骤执行状态初始化错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检步骤执行状态初始化错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "体检步骤执行状态初始化成功！");
        } else {
            logger.error("【体检步骤执行状态初始化错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "体检步骤执行状态初始化失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO saveInspectModel(InspectModelVO vo) {
        // A non-null model id means update, and a null id means insert. The code and name
        // uniqueness check runs first. Then the model row, its target links and, if requested, the
        // selection are written, each through its own connection.
        ReturnMsgVO rmv = null;
        String errMsg = null;
        boolean flag = false;
        if (vo.getModelid() != null) {
            flag = true;
        }

        // flag also tells the check to leave this model's own row out of the duplicate search.
        rmv = this.checkInspectModelBeforeSave(vo, flag);
        if (rmv.getStatus() == 1) {
            return rmv;
        }

        // Timestamp set on the passed object before the SQL is generated, so the row and the
        // returned object agree.
        vo.setTs(DateUtils.getDateString());

        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                String tablename = InspectModelVO.TABLENAME;
                List<Field> fieldList = ObjectUtils.getAllField(InspectModelVO.class);
                long effect = 0;
                if (flag) {
                    effect = stmt.executeUpdate(DBUtils.generateUpdateSQL(tablename, InspectModelVO.getFiledNames(),
                            fieldList, vo, InspectModelVO.MODELID));
                } else {
                    // MODELID is passed as the key column. The new id is not read from the
                    // statement but looked up below by code and name.
                    effect = stmt.executeUpdate(DBUtils.generateInsertSQL(tablename, InspectModelVO.getFiledNames(),
                            fieldList, vo, InspectModelVO.MODELID));
                    // 后台数据库自动生成id，查询其主键，用于关联体检指标
                    String where = InspectModelVO.MODELCODE + "=? and " + InspectModelVO.MODELNAME + "=?";
                    // If no row matches, modelid stays null, and the link rows below are then
                    // given a null model id.
                    rmv = this.getInspectModelListByCondition(where, vo.getModelcode(), vo.getModelname());
                    if (rmv.getStatus() == 1) {
                        return rmv;
                    }
                    List<InspectModelVO> voList = (List<InspectModelVO>) rmv.getObject();
                    if (voList != null && voList.size() > 0) {
                        vo.setModelid(voList.get(0).getModelid());
                    }
                }
                // On insert this check comes after the re-query, so a -1 insert still runs that
                // lookup first.
                if (effect == -1) {
                    errMsg = "实体数据插入异常！";
                } else {
                    Long modelid = vo.getModelid();
                    // 保存体检指标信息
                    List<InspectModelTargetVO> modelTargetList = vo.getModelTargetList();
                    // Links are written only once the id is known; on update,
                    // saveInspectModelTarget deletes the old links first.
                    rmv = this.saveInspectModelTarget(modelTargetList, modelid, flag);
                    if (rmv.getStatus() == 1) {
                        // Returning from inside try still runs the finally block, so this method's
                        // connection is closed.
                        return new ReturnMsgVO(1, "保存体检模型信息失败！" + rmv.getMessage());
                    }

                    // Only Y triggers selection. Saving with N does not clear an existing
                    // selection of this model.
                    if (StringUtils.equals(vo.getIsselected(), "Y")) {
                        rmv = this.setInspectModelSelected(modelid);
                        if (rmv.getStatus() == 1) {
                            return new ReturnMsgVO(1, "保存体检模型信息失败！" + rmv.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检模型信息保存错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检模型信息保存错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "保存体检模型信息成功！", vo);
        } else {
            logger.error("【体检模型信息保存错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "保存体检模型信息失败！" + errMsg);
        }
        return rmv;
    }

    private ReturnMsgVO saveInspectModelTarget(List<InspectModelTargetVO> modelTargetList, Long modelid,
            boolean flag) {
        // When flag is set, the model's existing links are removed before inserting, so the passed
        // list replaces them. A null or empty list therefore leaves an updated model with no links
        // and still reports success.
        ReturnMsgVO rmv = null;
        String errMsg = null;
        if (flag) {
            // 修改体检模型信息，删除原体检指标信息，新增信息
            rmv = this.dropInspectModelTarget(modelid);
            if (rmv.getStatus() == 1) {
                return rmv;
            }
        }
        // A null list skips both sorting and inserting.
        if (modelTargetList != null) {
            // Sorts the caller's list in place by InspectModelTargetVO's natural order, so both
            // the insert order and the caller's list order change.
            Collections.sort(modelTargetList);
        }
        List<Object> voList = new ArrayList<Object>();
        if (modelTargetList != null && modelTargetList.size() > 0) {
            for (InspectModelTargetVO modelTarget : modelTargetList) {
                // Every link gets the model id and a fresh timestamp, overwriting any values the
                // caller set.
                modelTarget.setModelid(modelid);
                modelTarget.setTs(DateUtils.getDateString());
                voList.add(modelTarget);
            }

            Connection conn = DBUtils.getH2Connection();
            if (conn != null) {
                Statement stmt = null;
                try {
                    stmt = conn.createStatement();
                    String tablename = InspectModelTargetVO.TABLENAME;
                    List<Field> fieldList = ObjectUtils.getAllField(InspectModelTargetVO.class);
                    // One statement inserts all links, with ID passed as the key column.
                    long effect = stmt.executeUpdate(DBUtils.generateBatchInsertSQL(tablename,
                            InspectModelTargetVO.getFiledNames(), fieldList, voList, InspectModelTargetVO.ID));
                    if (effect == -1) {
                        errMsg = "实体数据插入异常！";
                    }

                } catch (Exception e) {
                    errMsg = StringUtils.getExceptionMsg(e);
                    logger.error("【体检模型关联体检指标信息保存错误】-" + errMsg, e);
                } finally {
                    DBUtils.closeConnAndStmt(conn, stmt);
                }
            } else {
                errMsg = "获取数据库连接失败！";
                logger.error("【体检模型关联体检指标信息保存错误】-" + errMsg);
            }
        }

        if (StringUtils.isEmpty(errMsg)) {
            // Also reached when there was nothing to insert.
            rmv = new ReturnMsgVO(0, "保存体检模型关联体检指标信息成功！");
        } else {
            logger.error("【体检模型信息保存错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "保存体检模型关联体检指标信息失败！" + errMsg);
        }
        return rmv;
    }

    private ReturnMsgVO dropInspectModelTarget(Long modelid) {
        // Deletes every link row of the model; deleting none still counts as success.
        ReturnMsgVO rmv = null;
        String errMsg = null;
        String sql = "delete from " + InspectModelTargetVO.TABLENAME + " where " + InspectModelTargetVO.MODELID + "="
                + modelid;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                long update = stmt.executeUpdate(sql);
                if (update == -1) {
                    errMsg = "删除体检模型关联体检指标信息出现异常，详见日志文件！";
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【删除体检模型关联体检指标信息错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【删除体检模型关联体检指标信息错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "删除体检模型关联体检指标信息成功！");
        } else {
            logger.error("【删除体检模型关联体检指标信息错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "删除体检模型关联体检指标信息失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO saveInspectModelParam(InspectModelParamVO vo) {
        // A null id means insert followed by a reload of the row by model id and DB server id, so
        // the returned object carries its stored id. Any other id means an update keyed on that
        // id.
        ReturnMsgVO rmv = null;
        String errMsg = null;
        // Stamped before either branch, so insert and update both store the current time.
        vo.setTs(DateUtils.getDateString());
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                String tablename = InspectModelParamVO.TABLENAME;
                List<Field> fieldList = ObjectUtils.getAllField(InspectModelParamVO.class);
                long effect = 0;
                if (vo.getId() == null) {
                    effect = stmt.executeUpdate(DBUtils.generateInsertSQL(tablename,
                            InspectModelParamVO.getFiledNames(), fieldList, vo, InspectModelParamVO.ID));
                    // 重新查询，获取当前参数信息
                    rmv = this.getInspectModelParamByModelidDbserverid(vo.getModelid(), vo.getDbserverid());
                    if (rmv.getStatus() == 1) {
                        return rmv;
                    }
                    // Only the result carries the reloaded object; the caller's own instance is
                    // not given the id.
                    vo = (InspectModelParamVO) rmv.getObject();
                } else {
                    effect = stmt.executeUpdate(DBUtils.generateUpdateSQL(tablename,
                            InspectModelParamVO.getFiledNames(), fieldList, vo, InspectModelParamVO.ID));
                }
                // On insert this check follows the reload, so the reload runs even when the insert
                // reported -1.
                if (effect == -1) {
                    errMsg = "实体数据插入异常！";
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检模型设置高级应用指标参数信息保存错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检模型设置高级应用指标参数信息保存错误】-" + errMsg);
        }

        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "保存体检模型设置高级应用指标参数信息成功！", vo);
        } else {
            logger.error("【体检模型设置高级应用指标参数信息保存错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "保存体检模型设置高级应用指标参数信息失败！" + errMsg);
        }
        return rmv;
    }

    private ReturnMsgVO checkInspectModelBeforeSave(InspectModelVO inspectModel, boolean flag) {
        // Runs two parameterised lookups, code first and then name, and fails on the first
        // duplicate found; a failed lookup is returned as it is.
        ReturnMsgVO rmv = null;
        // 编码和名称不允许重复
        String codeCondition = InspectModelVO.MODELCODE + "=?";
        String nameCondition = InspectModelVO.MODELNAME + "=?";
        if (flag) {
            // On update, the model's own row is excluded. For example, editing model 5 gives
            // MODELCODE=? and MODELID!=5, so keeping its own code passes, while taking model 7's
            // code fails.
            String idCondition = " and " + InspectModelVO.MODELID + "!=" + inspectModel.getModelid();
            codeCondition = codeCondition + idCondition;
            nameCondition = nameCondition + idCondition;
        }
        rmv = this.getInspectModelListByCondition(codeCondition, inspectModel.getModelcode());
        if (rmv.getStatus() == 1) {
            return rmv;
        }
        @SuppressWarnings("unchecked")
        List<InspectModelVO> modelList = (List<InspectModelVO>) rmv.getObject();
        // Even one match means another model already uses the code.
        if (modelList != null && modelList.size() > 0) {
            return new ReturnMsgVO(1, "体检模型信息检查失败！已存在体检模型编码相同的记录，不允许保存！");
        }

        rmv = this.getInspectModelListByCondition(nameCondition, inspectModel.getModelname());
        if (rmv.getStatus() == 1) {
            return rmv;
        }
        modelList = (List<InspectModelVO>) rmv.getObject();
        if (modelList != null && modelList.size() > 0) {
            return new ReturnMsgVO(1, "体检模型信息检查失败！已存在体检模型名称相同的记录，不允许保存！");
        }
        return new ReturnMsgVO(0, "体检模型信息检查通过！");
    }

    public ReturnMsgVO dropInspectModel(InspectModelVO inspectModel) {
        // Presets are refused before any connection is opened. Otherwise the parameters, links and
        // model row are deleted in that order on one statement, and each delete runs only if the
        // previous one did not return -1.
        ReturnMsgVO rmv = null;
        String errMsg = null;
        // Only the exact string Y blocks deletion; null or any other value allows it.
        if (StringUtils.equals(inspectModel.getIspreset(), "Y")) {
            errMsg = "预置的体检模型不允许删除！";
        } else {
            Connection conn = DBUtils.getH2Connection();
            if (conn != null) {
                Statement stmt = null;
                try {
                    stmt = conn.createStatement();
                    // Unboxes the Long id. A null id throws inside the try, and the exception
                    // becomes the error message.
                    long modelid = inspectModel.getModelid();
                    String sql = "delete from " + InspectModelParamVO.TABLENAME + " where "
                            + InspectModelParamVO.MODELID + "=" + modelid;
                    long effect = stmt.executeUpdate(sql);
                    if (effect == -1) {
                        errMsg = "体检模型设置高级应用指标参数信息删除出现异常，详见日志文件！";
                    } else {
                        // Links are removed after the parameters and before the model row, so the
                        // rows that refer to the model go first.
                        sql = "delete from " + InspectModelTargetVO.TABLENAME + " where " + InspectModelTargetVO.MODELID
                                + "=" + modelid;
                        effect = stmt.executeUpdate(sql);
                        if (effect == -1) {
                            errMsg = "体检模型关联体检指标信息删除出现异常，详见日志文件！";
                        } else {
                            sql = "delete from " + InspectModelVO.TABLENAME + " where " + InspectModelVO.MODELID + "="
                                    + modelid;
                            effect = stmt.executeUpdate(sql);
                            if (effect == -1) {
                                errMsg = "体检模型信息删除出现异常，详见日志文件！";
                            }
                        }
                    }
                } catch (Exception e) {
                    errMsg = StringUtils.getExceptionMsg(e);
                    logger.error("【体检模型删除错误】-" + errMsg, e);
                } finally {
                    DBUtils.closeConnAndStmt(conn, stmt);
                }
            } else {
                errMsg = "获取数据库连接失败！";
                logger.error("【体检模型删除错误】-" + errMsg);
            }
        }

        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "删除体检模型成功！");
        } else {
            logger.error("【删除体检模型错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "删除体检模型失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO getInspectModelParamByModelid(Long modelid) {
        // All parameter rows of one model, across DB servers, in database order.
        ReturnMsgVO rmv = null;
        List<InspectModelParamVO> voList = new ArrayList<InspectModelParamVO>();
        String errMsg = null;
        String sql = "select " + InspectModelParamVO.getFiledNames() + " from " + InspectModelParamVO.TABLENAME
                + " where " + InspectModelParamVO.MODELID + "=" + modelid;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    InspectModelParamVO vo = this.getInspectModelParamVOFromRS(rs);
                    voList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检模型设置高级应用指标参数信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检模型设置高级应用指标参数信息获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取体检模型设置高级应用指标参数信息成功！", voList);
        } else {
            logger.error("【体检模型设置高级应用指标参数信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检模型设置高级应用指标参数信息失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO getInspectModelParamByModelidDbserverid(Long modelid, Long dbserverid) {
        // Returns the first row for the model and DB server pair, or a success result with null
        // when none exists. saveInspectModelParam relies on this to reload an inserted row.
        ReturnMsgVO rmv = null;
        InspectModelParamVO modelParam = null;
        String errMsg = null;
        String sql = "select " + InspectModelParamVO.getFiledNames() + " from " + InspectModelParamVO.TABLENAME
                + " where " + InspectModelParamVO.MODELID + "=" + modelid + " and "
                + InspectModelParamVO.DBSERVERID + "=" + dbserverid;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    modelParam = this.getInspectModelParamVOFromRS(rs);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检模型设置高级应用指标参数信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检模型设置高级应用指标参数信息获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取体检模型设置高级应用指标参数信息成功！", modelParam);
        } else {
            logger.error("【体检模型设置高级应用指标参数信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检模型设置高级应用指标参数信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * <b> 该方法用途说明 </b>
     * <p>
     * 清理体检模型的高级参数信息.
     *
     */
    public ReturnMsgVO clearInspectModelParam() {
        ReturnMsgVO rmv = null;
        String errMsg = null;
        // Deletes parameter rows whose DB server id is not the id of any server of DB-server type.
        // Rows pointing at a missing server or at a server of another type are removed.
        String sql = "delete from " + InspectModelParamVO.TABLENAME + " where " + InspectModelParamVO.DBSERVERID
                + " not in (select " + ServerVO.SERVERID + " from " + ServerVO.TABLENAME + " where "
                + ServerVO.SERVERTYPE + "='" + ServerType.DBSERVER.getDesc() + "')";
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                long effect = stmt.executeUpdate(sql);
                if (effect == -1) {
                    errMsg = "体检模型设置高级应用指标参数信息清理出现异常，详见日志文件！";
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检模型设置高级应用指标参数信息清理错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检模型设置高级应用指标参数信息清理错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "清理体检模型设置高级应用指标参数信息成功！");
        } else {
            logger.error("【体检模型设置高级应用指标参数信息清理错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "清理体检模型设置高级应用指标参数信息失败！" + errMsg);
        }
        return rmv;
    }

    public ReturnMsgVO setInspectModelSelected(Long modelid) {
        // Two updates on one connection. First every valid selected model is unselected, then the
        // given model is selected if it is valid and now unselected. If the given model is invalid
        // or missing, no valid model ends up selected.
        ReturnMsgVO rmv = null;
        String errMsg = null;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                // Invalid models keep their selected flag, since both updates touch only valid
                // rows.
                String sql = "update " + InspectModelVO.TABLENAME + " set " + InspectModelVO.ISSELECTED + "='N',"
                        + InspectModelVO.TS + "='" + DateUtils.getDateString() + "' where " + InspectModelVO.ISVALID
                        + "='Y' and " + InspectModelVO.ISSELECTED + "='Y'";
                long effect = stmt.executeUpdate(sql);
                if (effect == -1) {
                    errMsg = "切换体检执行使用的体检模型出现异常，详见日志文件！";
                } else {
                    // For a valid model, the ISSELECTED='N' test always holds after the first
                    // update, so it does not block the switch.
                    sql = "update " + InspectModelVO.TABLENAME + " set " + InspectModelVO.ISSELECTED + "='Y',"
                            + InspectModelVO.TS + "='" + DateUtils.getDateString() + "' where "
                            + InspectModelVO.MODELID + "=" + modelid + " and " + InspectModelVO.ISVALID + "='Y' and "
                            + InspectModelVO.ISSELECTED + "='N'";
                    effect = stmt.executeUpdate(sql);
                    if (effect == -1) {
                        errMsg = "切换体检执行使用的体检模型出现异常，详见日志文件！";
                    }
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【切换体检执行使用的体检模型错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【切换体检执行使用的体检模型错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "切换体检执行使用的体检模型成功！");
        } else {
            logger.error("【切换体检执行使用的体检模型获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "切换体检执行使用的体检模型失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * <b> 该方法用途说明 </b>
     * <p>
     * 将ResultSet中的指定信息，封装为给定的InspectModelVO实体.
     *
     */
    private InspectModelVO getInspectModelVOFromRS(ResultSet rs) throws Exception {
        // Columns are read by name, so their order in getFiledNames does not matter. getLong gives
        // 0 for a SQL NULL id.
        InspectModelVO vo = new InspectModelVO();
        vo.setModelid(rs.getLong(InspectModelVO.MODELID));
        vo.setModelcode(rs.getString(InspectModelVO.MODELCODE));
        vo.setModelname(rs.getString(InspectModelVO.MODELNAME));
        vo.setUsescope(rs.getString(InspectModelVO.USESCOPE));
        vo.setTargetinfo(rs.getString(InspectModelVO.TARGETINFO));

        vo.setIsselected(rs.getString(InspectModelVO.ISSELECTED));
        vo.setIspreset(rs.getString(InspectModelVO.ISPRESET));
        vo.setIsvalid(rs.getString(InspectModelVO.ISVALID));

        vo.setDef1(rs.getString(InspectModelVO.DEF1));
        vo.setDef2(rs.getString(InspectModelVO.DEF2));
        vo.setDef3(rs.getString(InspectModelVO.DEF3));
        vo.setDef4(rs.getString(InspectModelVO.DEF4));
        vo.setDef5(rs.getString(InspectModelVO.DEF5));
        vo.setTs(rs.getString(InspectModelVO.TS));
        return vo;
    }

    /**
     * <b> 该方法用途说明 </b>
     * <p>
     * 将ResultSet中的指定信息，封装为给定的InspectModelTargetVO实体.
     *
     */
    private InspectModelTargetVO getInspectModelTargetVOFromRS(ResultSet rs) throws Exception {
        // Same by-name mapping for link rows; NULL ids become 0.
        InspectModelTargetVO vo = new InspectModelTargetVO();
        vo.setId(rs.getLong(InspectModelTargetVO.ID));
        vo.setModelid(rs.getLong(InspectModelTargetVO.MODELID));
        vo.setTargetid(rs.getLong(InspectModelTargetVO.TARGETID));

        vo.setDef1(rs.getString(InspectModelTargetVO.DEF1));
        vo.setDef2(rs.getString(InspectModelTargetVO.DEF2));
        vo.setDef3(rs.getString(InspectModelTargetVO.DEF3));
        vo.setDef4(rs.getString(InspectModelTargetVO.DEF4));
        vo.setDef5(rs.getString(InspectModelTargetVO.DEF5));
        vo.setTs(rs.getString(InspectModelTargetVO.TS));

        return vo;
    }

    /**
     * <b> 该方法用途说明 </b>
     * <p>
     * 将ResultSet中的指定信息，封装为给定的InspectModelParamVO实体.
     *
     */
    private InspectModelParamVO getInspectModelParamVOFromRS(ResultSet rs) throws Exception {
        // The org keys and the check and compare year and month are kept as strings, exactly as
        // stored.
        InspectModelParamVO vo = new InspectModelParamVO();
        vo.setId(rs.getLong(InspectModelParamVO.ID));
        vo.setModelid(rs.getLong(InspectModelParamVO.MODELID));
        vo.setDbserverid(rs.getLong(InspectModelParamVO.DBSERVERID));
        vo.setPk_orgs(rs.getString(InspectModelParamVO.PK_ORGS));
        vo.setCheckyear(rs.getString(InspectModelParamVO.CHECKYEAR));
        vo.setCheckmonth(rs.getString(InspectModelParamVO.CHECKMONTH));
        vo.setCompareyear(rs.getString(InspectModelParamVO.COMPAREYEAR));
        vo.setComparemonth(rs.getString(InspectModelParamVO.COMPAREMONTH));
        vo.setDef1(rs.getString(InspectModelParamVO.DEF1));
        vo.setDef2(rs.getString(InspectModelParamVO.DEF2));
        vo.setDef3(rs.getString(InspectModelParamVO.DEF3));
        vo.setDef4(rs.getString(InspectModelParamVO.DEF4));
        vo.setDef5(rs.getString(InspectModelParamVO.DEF5));
        vo.setTs(rs.getString(InspectModelParamVO.TS));

        return vo;
    }

    /**
     * <b> 该方法用途说明 </b>
     * <p>
     * 将ResultSet中的指定信息，封装为给定的InspectStepVO实体.
     *
     */
    private InspectStepVO getInspectStepVOFromRS(ResultSet rs) throws Exception {
        // Status and error count come back as ints. Status is the StepStatus ordinal written by
        // updateStepStatus and initStepStatus.
        InspectStepVO vo = new InspectStepVO();
        vo.setStepid(rs.getLong(InspectStepVO.STEPID));
        vo.setStepcode(rs.getString(InspectStepVO.STEPCODE));
        vo.setStepname(rs.getString(InspectStepVO.STEPNAME));
        vo.setSteptype(rs.getString(InspectStepVO.STEPTYPE));
        vo.setStepicon(rs.getString(InspectStepVO.STEPICON));
        vo.setStatus(rs.getInt(InspectStepVO.STATUS));
        vo.setErrornum(rs.getInt(InspectStepVO.ERRORNUM));

        vo.setDef1(rs.getString(InspectStepVO.DEF1));
        vo.setDef2(rs.getString(InspectStepVO.DEF2));
        vo.setDef3(rs.getString(InspectStepVO.DEF3));
        vo.setDef4(rs.getString(InspectStepVO.DEF4));
        vo.setDef5(rs.getString(InspectStepVO.DEF5));
        vo.setTs(rs.getString(InspectStepVO.TS));
        return vo;
    }

    /**
     * <b> 该方法用途说明 </b>
     * <p>
     * 将ResultSet中的指定信息，封装为给定的InspectTargetVO实体.
     *
     */
    private InspectTargetVO getInspectTargetVOFromRS(ResultSet rs) throws Exception {
        // Every target column is copied. targetimportance is read as an int, so NULL becomes 0.
        InspectTargetVO vo = new InspectTargetVO();
        vo.setTargetid(rs.getLong(InspectTargetVO.TARGETID));
        vo.setStepid(rs.getLong(InspectTargetVO.STEPID));
        vo.setTargetcode(rs.getString(InspectTargetVO.TARGETCODE));
        vo.setTargetname(rs.getString(InspectTargetVO.TARGETNAME));
        vo.setTargettype(rs.getString(InspectTargetVO.TARGETTYPE));
        vo.setTargetscope(rs.getString(InspectTargetVO.TARGETSCOPE));
        vo.setTargetmodel(rs.getString(InspectTargetVO.TARGETMODEL));

        vo.setTargetnode(rs.getString(InspectTargetVO.TARGETNODE));
        vo.setTargetimportance(rs.getInt(InspectTargetVO.TARGETIMPORTANCE));
        vo.setTargetsvalue(rs.getString(InspectTargetVO.TARGETSVALUE));
        vo.setTargetdesc(rs.getString(InspectTargetVO.TARGETDESC));
        vo.setTargetimplclass(rs.getString(InspectTargetVO.TARGETIMPLCLASS));
        vo.setIseditable(rs.getString(InspectTargetVO.ISEDITABLE));

        vo.setDef1(rs.getString(InspectTargetVO.DEF1));
        vo.setDef2(rs.getString(InspectTargetVO.DEF2));
        vo.setDef3(rs.getString(InspectTargetVO.DEF3));
        vo.setDef4(rs.getString(InspectTargetVO.DEF4));
        vo.setDef5(rs.getString(InspectTargetVO.DEF5));
        vo.setTs(rs.getString(InspectTargetVO.TS));

        return vo;
    }
}
