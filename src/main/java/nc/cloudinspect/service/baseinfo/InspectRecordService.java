/*
 * Stores inspection records and their per-item results, patch scans and vulnerability scans in the
 * local H2 database, and builds a zipped Word report from them. Each public method opens its own
 * connection through DBUtils, runs its statement or statements, closes everything in a finally
 * block, and wraps the outcome in a ReturnMsgVO: status 0 with the payload on success, status 1
 * with a message on failure. The three record-deleting methods then call cleanInspectResult. It
 * removes result, patch and vulnerability rows whose record no longer exists, and prunes report
 * directories that no surviving record names. createAndDownloadReport reads a record and its
 * results, sorts the results into normal and error groups by target type, and passes those groups
 * to ReportWordUtils. It then zips the .doc file it produced.
 */
package nc.cloudinspect.service.baseinfo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.enums.InspectType;
import nc.cloudinspect.service.enums.RecordStatus;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.enums.TargetType;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.ObjectUtils;
import nc.cloudinspect.service.utils.ReportWordUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectResultPatchVO;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectResultVulVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no state besides the logger. Each call gets and releases its own connection, so no
 * connection or statement outlives a single method call.
 */
public class InspectRecordService {

    /**
     * The logger is keyed by the runtime class. Most failure paths log the error here, and the
     * final status check logs it a second time.
     */
    private Logger logger = LogManager.getLogger(this.getClass());

    /**
     * 根据where条件查询体检记录信息<br/>
     */
    public ReturnMsgVO getInspectRecordByCondition(String where) {
        // Delegates with an empty parameter array, so the where text must contain no '?'
        // placeholders; any values have to be written into the text itself.
        return getInspectRecordByCondition(where, new Object[0]);
    }

    /**
     * 根据where条件及其参数查询体检记录信息<br/>
     */
    private ReturnMsgVO getInspectRecordByCondition(String where, Object[] params) {
        ReturnMsgVO rmv = null;
        // The default is an empty VO, not null. When no row matches, a successful result carries
        // this blank object. Callers that check only the status get an object whose fields hold
        // whatever the VO's defaults are.
        InspectRecordVO inspectRecord = new InspectRecordVO();
        String errMsg = null;
        // The where text is appended verbatim after " where ". Only the values in params are
        // bound; everything else, including column names and literals, comes from the caller's
        // string.
        String sql = "select " + InspectRecordVO.getFiledNames() + " from " + InspectRecordVO.TABLENAME + " where " + where;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.prepareStatement(sql);
                // JDBC parameters are 1-based, so params[0] binds to the first '?' in the where
                // text. The array length must equal the number of placeholders.
                for (int i = 0; i < params.length; i++) {
                    stmt.setObject(i + 1, params[i]);
                }
                rs = stmt.executeQuery();
                // Only the first row is read, and the query has no order by. If several rows
                // match, which one is returned is up to the database.
                while (rs.next()) {
                    inspectRecord = getInspectRecordVOFromRS(rs);
                    break;
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检记录信息获取错误】-" + errMsg, e);
            } finally {
                // Runs on success and on exception alike, so the connection, statement and result
                // set are released before the ReturnMsgVO is built.
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检记录信息获取错误】-" + errMsg);
        }
        // Success is decided only by errMsg still being empty. A null connection and any exception
        // during query or mapping both set it, so either one yields status 1.
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取体检记录信息成功！", inspectRecord);
        } else {
            logger.error("【体检记录信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检记录信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 根据ID获取指定体检记录信息<br/>
     */
    public ReturnMsgVO getInspectRecord(Long recordid) {
        // The id is concatenated into the SQL text. A null id produces "RECORDID=null", which
        // matches no row, so the call returns status 0 with the blank VO created in the lookup
        // above.
        ReturnMsgVO rmv = getInspectRecordByCondition(InspectRecordVO.RECORDID + "=" + recordid);
        // Rewraps the same object the lookup returned with the same status and message. A failure
        // result is passed through unchanged.
        if (rmv.getStatus() == 0) {
            InspectRecordVO inspectRecord = (InspectRecordVO) rmv.getObject();
            rmv = new ReturnMsgVO(0, "获取体检记录信息成功！", inspectRecord);
        }
        return rmv;
    }

    /**
     * 查询体检记录信息列表（queryAll为false时只查询当前产品的体检记录）<br/>
     */
    public ReturnMsgVO getInspectRecordList(boolean queryAll) {
        ReturnMsgVO rmv = null;
        List<InspectRecordVO> voList = new ArrayList<InspectRecordVO>();
        String errMsg = null;
        String sql = "select " + InspectRecordVO.getFiledNames() + " from " + InspectRecordVO.TABLENAME;
        // Stays null when queryAll is true. In that case the statement has no placeholder, and
        // this value is never used.
        String currServiceNum = null;
        if (!queryAll) {
            // 从所有体检记录中查询当前产品体检记录信息
            currServiceNum = getCurrServiceNum();
            // The placeholder is added only here, and binding happens only under the same
            // !queryAll test below. Changing one condition without the other leaves the parameter
            // count and the placeholders out of step.
            sql += " where " + InspectRecordVO.SERVICENUM + "=?";
        }
        // Newest first by inspection time, both for the full list and for the current-product
        // list. cleanInspectResult and the report directory pruning rely on this list containing
        // every record when queryAll is true.
        sql += " order by " + InspectRecordVO.INSPECTTIME + " desc";
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.prepareStatement(sql);
                if (!queryAll) {
                    stmt.setString(1, currServiceNum);
                }
                rs = stmt.executeQuery();
                while (rs.next()) {
                    InspectRecordVO vo = getInspectRecordVOFromRS(rs);
                    voList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检记录信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检记录信息获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取体检记录信息成功！", voList);
        } else {
            logger.error("【体检记录信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检记录信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 获取最近完成的体检记录（非SP类型）
     */
    public ReturnMsgVO getLastCompletedInspectRecord(String serviceNum) {
        ReturnMsgVO rmv = null;
        List<InspectRecordVO> voList = new ArrayList<InspectRecordVO>();
        String errMsg = null;
        // Matches records of the given service number whose type is not the SP description and
        // whose status equals DONE's ordinal. Because the ordinal is compared, reordering the
        // RecordStatus constants would change which rows count as done. "limit 0,1" keeps at most
        // the single newest row.
        String sql = "select " + InspectRecordVO.getFiledNames() + " from " + InspectRecordVO.TABLENAME + " where " + InspectRecordVO.SERVICENUM + "=? and " + InspectRecordVO.TYPE + "!='" + InspectType.SP.getDesc() + "' and " + InspectRecordVO.STATUS + "=" + RecordStatus.DONE.ordinal() + " order by " + InspectRecordVO.INSPECTTIME + " desc limit 0,1";
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, serviceNum);
                rs = stmt.executeQuery();
                // With the limit above, this loop adds at most one element. voList is a list only
                // so its size can be reported.
                while (rs.next()) {
                    InspectRecordVO vo = getInspectRecordVOFromRS(rs);
                    voList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检记录信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检记录信息获取错误】-" + errMsg);
        }
        // The payload is a JSON object, not the VO itself. With a match it is isExisted="Y",
        // size=1 and InspectRecord set to that row. With none it is isExisted="N", size=0 and
        // InspectRecord null, still with status 0.
        if (StringUtils.isEmpty(errMsg)) {
            JSONObject json = new JSONObject();
            int size = voList.size();
            String isExisted = "N";
            InspectRecordVO inspectRecord = null;
            if (size > 0) {
                isExisted = "Y";
                inspectRecord = voList.get(0);
            }
            json.put("isExisted", isExisted);
            json.put("size", size);
            json.put("InspectRecord", inspectRecord);
            rmv = new ReturnMsgVO(0, "获取最近完成的体检记录信息成功！", json);
        } else {
            logger.error("【最近完成的体检记录信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取最近完成的体检记录信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 获取当前体检记录下的体检结果信息<br/>
     */
    public ReturnMsgVO setInspectResults(InspectRecordVO inspectRecord) {
        // inspectRecord must be non-null: it is dereferenced before any error handling. On success
        // the same object is filled in place and returned, so the caller's reference now carries
        // the result list.
        ReturnMsgVO rmv = getInspectResultList(inspectRecord.getRecordid());
        if (rmv.getStatus() == 0) {
            List<InspectResultVO> voList = (List<InspectResultVO>) rmv.getObject();
            inspectRecord.setResultList(voList);
            rmv = new ReturnMsgVO(0, "获取体检记录包含的体检结果信息成功！", inspectRecord);
        }
        return rmv;
    }

    /**
     * 根据体检记录ID查询体检结果信息列表<br/>
     */
    public ReturnMsgVO getInspectResultList(Long recordid) {
        ReturnMsgVO rmv = null;
        List<InspectResultVO> voList = new ArrayList<InspectResultVO>();
        String errMsg = null;
        // The id is concatenated into a plain Statement. A null id gives "RECORDID=null", which
        // matches nothing, so the result is an empty list with status 0.
        String sql = "select " + InspectResultVO.getFiledNames() + " from " + InspectResultVO.TABLENAME + " where " + InspectResultVO.RECORDID + "=" + recordid;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    InspectResultVO vo = getInspectResultVOFromRS(rs);
                    voList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检记录包含的体检结果信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检记录包含的体检结果信息获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            // The list is created before the query, so on success it is never null. It is empty
            // when the record has no results.
            rmv = new ReturnMsgVO(0, "获取体检记录包含的体检结果信息成功！", voList);
        } else {
            logger.error("【体检记录包含的体检结果信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检记录包含的体检结果信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 根据体检记录ID查询可上传云端的体检结果信息列表<br/>
     */
    public ReturnMsgVO getCanUploadInspectResultList(Long recordid) {
        ReturnMsgVO rmv = null;
        List<InspectResultVO> voList = new ArrayList<InspectResultVO>();
        String errMsg = null;
        // Same as getInspectResultList, plus CANUPLOAD='Y'. Rows with 'N', null or any other value
        // are left out.
        String sql = "select " + InspectResultVO.getFiledNames() + " from " + InspectResultVO.TABLENAME + " where " + InspectResultVO.RECORDID + "=" + recordid + " and " + InspectResultVO.CANUPLOAD + "='Y'";
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    InspectResultVO vo = getInspectResultVOFromRS(rs);
                    voList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检记录包含的可上传云端的体检结果信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检记录包含的可上传云端的体检结果信息获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取体检记录包含的可上传云端的体检结果信息成功！", voList);
        } else {
            logger.error("【体检记录包含的可上传云端的体检结果信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检记录包含的可上传云端的体检结果信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 根据where条件查询体检结果信息列表<br/>
     */
    public ReturnMsgVO getInspectResultByCondition(String where) {
        // No parameters are bound, so values in the where text must be literals. saveInspectResult
        // uses this form with numeric ids written directly into the text.
        return getInspectResultByCondition(where, new Object[0]);
    }

    /**
     * 根据where条件及其参数查询体检结果信息列表<br/>
     */
    private ReturnMsgVO getInspectResultByCondition(String where, Object[] params) {
        ReturnMsgVO rmv = null;
        List<InspectResultVO> voList = new ArrayList<InspectResultVO>();
        String errMsg = null;
        // The caller's condition is appended after " where ", and only the values in params are
        // bound to its placeholders.
        String sql = "select " + InspectResultVO.getFiledNames() + " from " + InspectResultVO.TABLENAME + " where " + where;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.prepareStatement(sql);
                for (int i = 0; i < params.length; i++) {
                    stmt.setObject(i + 1, params[i]);
                }
                rs = stmt.executeQuery();
                // Unlike the record lookup, every matching row is collected, in whatever order the
                // database returns them.
                while (rs.next()) {
                    InspectResultVO vo = getInspectResultVOFromRS(rs);
                    voList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检结果信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检结果信息获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取体检结果信息成功！", voList);
        } else {
            logger.error("【体检结果信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检结果信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 根据体检记录ID、步骤ID、体检项目ID列表和服务器信息查询体检结果信息列表<br/>
     */
    public ReturnMsgVO getInspectResultByCondition(Long recordid, Long stepid, List<Long> targetidList, String serverInfo) {
        // The target ids are written into an IN list as text. For example, ids 5 and 9 become "in
        // (5,9)". Only serverInfo goes through a bound parameter.
        String insql = StringUtils.join(targetidList, ",");
        // serverInfo is compared against the SERVERIP column, so callers pass the server IP string
        // stored on each result row.
        String where = InspectResultVO.RECORDID + "=" + recordid + " and " + InspectResultVO.STEPID + "=" + stepid +
                " and " + InspectResultVO.TARGETID + " in (" + insql + ") and " + InspectResultVO.SERVERIP + "=?";
        ReturnMsgVO rmv = getInspectResultByCondition(where, new Object[]{serverInfo});
        // Rewraps the same list with the same status and message; a failure result is returned
        // unchanged.
        if (rmv.getStatus() == 0) {
            List<InspectResultVO> voList = (List<InspectResultVO>) rmv.getObject();
            rmv = new ReturnMsgVO(0, "获取体检结果信息成功！", voList);
        }
        return rmv;
    }

    /**
     * 根据体检结果ID查询体检结果信息-安全补丁检测列表<br/>
     */
    public ReturnMsgVO getInspectResultPatchList(Long resultid) {
        ReturnMsgVO rmv = null;
        List<InspectResultPatchVO> voList = new ArrayList<InspectResultPatchVO>();
        String errMsg = null;
        // Every patch-scan row belonging to one result row. createAndDownloadReport calls this for
        // each PATCHSP001 result and aborts the report if it fails.
        String sql = "select " + InspectResultPatchVO.getFiledNames() + " from " + InspectResultPatchVO.TABLENAME + " where " + InspectResultPatchVO.RESULTID + "=" + resultid;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    InspectResultPatchVO vo = getInspectResultPatchVOFromRS(rs);
                    voList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检结果信息-安全补丁检测获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检结果信息-安全补丁检测获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取体检结果信息-安全补丁检测成功！", voList);
        } else {
            logger.error("【体检结果信息-安全补丁检测获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检结果信息-安全补丁检测失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 根据安全补丁检测记录ID查询体检结果信息-安全补丁检测信息<br/>
     */
    public ReturnMsgVO getInspectResultPatchByID(Long scanid) {
        ReturnMsgVO rmv = null;
        InspectResultPatchVO vo = null;
        String errMsg = null;
        // A lookup by the patch row's own id; only the first row is read.
        String sql = "select " + InspectResultPatchVO.getFiledNames() + " from " + InspectResultPatchVO.TABLENAME + " where " + InspectResultPatchVO.SCANID + "=" + scanid;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    vo = getInspectResultPatchVOFromRS(rs);
                    break;
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检结果信息-安全补丁检测获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检结果信息-安全补丁检测获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            // When no row matches, vo is still null, so success returns a null object. The record
            // lookup above returns a blank VO in the same case instead.
            rmv = new ReturnMsgVO(0, "获取体检结果信息-安全补丁检测成功！", vo);
        } else {
            logger.error("【体检结果信息-安全补丁检测获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检结果信息-安全补丁检测失败！" + errMsg);
        }
        return rmv;
    }



    /**
     * 根据体检结果ID查询体检结果信息-安全漏洞检测列表<br/>
     */
    public ReturnMsgVO getInspectResultVulList(Long resultid) {
        ReturnMsgVO rmv = null;
        List<InspectResultVulVO> voList = new ArrayList<InspectResultVulVO>();
        String errMsg = null;
        // Every vulnerability-scan row for one result. createAndDownloadReport groups these into
        // vnoMap whether or not the parent result is flagged as an error.
        String sql = "select " + InspectResultVulVO.getFiledNames() + " from " + InspectResultVulVO.TABLENAME + " where " + InspectResultVulVO.RESULTID + "=" + resultid;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    InspectResultVulVO vo = getInspectResultVulVOFromRS(rs);
                    voList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检结果信息-安全漏洞检测获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检结果信息-安全漏洞检测获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取体检结果信息-安全漏洞检测成功！", voList);
        } else {
            logger.error("【体检结果信息-安全漏洞检测获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取体检结果信息-安全漏洞检测失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 保存体检记录信息<br/>
     */
    public ReturnMsgVO saveInspectRecord(InspectRecordVO vo) {
        ReturnMsgVO rmv = null;
        String errMsg = null;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                String tablename = InspectRecordVO.TABLENAME;
                List<Field> fieldList = ObjectUtils.getAllField(InspectRecordVO.class);
                // The timestamp is set on the caller's object before either branch, so the
                // inserted or updated row, and the VO returned, carry the save time.
                vo.setTs(DateUtils.getDateString());
                long effect;
                // A null id means the row is new. The generator receives the id column name for
                // both insert and update, and on update the same name identifies the row to
                // change.
                if (vo.getRecordid() == null) {
                    // 新增
                    effect = stmt.executeUpdate(DBUtils.generateInsertSQL(tablename, InspectRecordVO.getFiledNames(), fieldList, vo, InspectRecordVO.RECORDID));
                    // 重新赋值RecordID
                    String where = InspectRecordVO.OFFLINEID + "=?";
                    // Reads the row back by its offline id to learn the record id the database
                    // assigned. This only works if the offline id is set on the VO and identifies
                    // one row; if several rows share it, the first unordered match is used.
                    rmv = getInspectRecordByCondition(where, new Object[]{vo.getOfflineid()});
                    // Returns the lookup failure directly. The finally block still closes this
                    // method's connection and statement, but the insert above has already run.
                    if (rmv.getStatus() == 1) {
                        // 获取失败
                        return rmv;
                    }
                    InspectRecordVO record = (InspectRecordVO) rmv.getObject();
                    // Copies the stored id onto the caller's VO, so later saves of the same object
                    // take the update branch.
                    vo.setRecordid(record.getRecordid());
                } else {
                    // 更新
                    effect = stmt.executeUpdate(DBUtils.generateUpdateSQL(tablename, InspectRecordVO.getFiledNames(), fieldList, vo, InspectRecordVO.RECORDID));
                }
                // Only a count of -1 counts as failure. Any other count is success, including 0
                // from an update whose id matched no row.
                if (effect == -1) {
                    errMsg = "实体数据插入异常！";
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检记录信息保存错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检记录信息保存错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            // The returned object is the caller's VO, now with its timestamp and, after an insert,
            // its record id set.
            rmv = new ReturnMsgVO(0, "保存体检记录信息成功！", vo);
        } else {
            logger.error("【体检记录信息保存错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "保存体检记录信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 删除当前产品过期的体检记录信息（只保存最新的N次体检记录信息）<br/>
     */
    public ReturnMsgVO dropExpiredReports() {
        ReturnMsgVO rmv = null;
        String errMsg = null;
        // The number of newest records kept per service number. For example, with 35 records for
        // the current product, the 5 oldest by inspection time are deleted; with 20, none are.
        int maxNum = 30; // 只保存最新的30次体检记录信息
        String currServiceNum = getCurrServiceNum();
        // Deletes this product's records whose id is not among its own newest 30. Records of other
        // service numbers are not touched, because both the outer and inner query filter on the
        // same service number.
        String sql = "delete from " + InspectRecordVO.TABLENAME + " where " +
                InspectRecordVO.SERVICENUM + "=? and " +
                InspectRecordVO.RECORDID + " not in (select " + InspectRecordVO.RECORDID + " from " + InspectRecordVO.TABLENAME +
                " where " + InspectRecordVO.SERVICENUM + "=? order by "
                + InspectRecordVO.INSPECTTIME + " desc limit 0," + maxNum + ")";
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            PreparedStatement stmt = null;
            try {
                stmt = conn.prepareStatement(sql);
                // Both placeholders, the outer filter and the subquery filter, take the same
                // current service number.
                stmt.setString(1, currServiceNum);
                stmt.setString(2, currServiceNum);
                long effect = stmt.executeUpdate();
                if (effect == -1) {
                    errMsg = "过期体检记录信息删除出现异常，详见日志文件！";
                } else {
                    // 清理体检结果信息
                    rmv = cleanInspectResult();
                    if (rmv.getStatus() == 1) {
                        // Returns early from inside the try. The finally block still closes the
                        // connection, and the cleanup failure message is wrapped with this
                        // method's own prefix.
                        return new ReturnMsgVO(1, "删除过期体检记录信息失败！" + rmv.getMessage());
                    }
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【过期体检记录信息删除错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【过期体检记录信息删除错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "删除过期体检记录信息成功！");
        } else {
            logger.error("【过期体检记录信息删除错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "删除过期体检记录信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 根据体检记录ID删除体检记录<br/>
     */
    public ReturnMsgVO dropInspectRecord(Long recordid) {
        ReturnMsgVO rmv = null;
        String errMsg = null;
        // The id is concatenated into the SQL text. A null id matches nothing, deletes no row, and
        // still runs the cleanup and reports success.
        String sql = "delete from " + InspectRecordVO.TABLENAME + " where " + InspectRecordVO.RECORDID + "=" + recordid;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                long effect = stmt.executeUpdate(sql);
                if (effect == -1) {
                    errMsg = "体检记录信息删除出现异常，详见日志文件！";
                } else {
                    // 清理体检结果信息
                    rmv = cleanInspectResult();
                    if (rmv.getStatus() == 1) {
                        return new ReturnMsgVO(1, "删除体检记录信息失败！" + rmv.getMessage());
                    }
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检记录信息删除错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检记录信息删除错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "删除体检记录信息成功！");
        } else {
            logger.error("【体检记录信息删除错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "删除体检记录信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 根据序列号删除体检记录<br/>
     */
    public ReturnMsgVO dropInspectRecord(String serviceNum) {
        ReturnMsgVO rmv = null;
        String errMsg = null;
        // Removes every record of one service number. The service number is bound as a parameter,
        // and orphaned results are then removed by the cleanup.
        String sql = "delete from " + InspectRecordVO.TABLENAME + " where " + InspectRecordVO.SERVICENUM + "=?";
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            PreparedStatement stmt = null;
            try {
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, serviceNum);
                long effect = stmt.executeUpdate();
                if (effect == -1) {
                    errMsg = "体检记录信息删除出现异常，详见日志文件！";
                } else {
                    // 清理体检结果信息
                    rmv = cleanInspectResult();
                    if (rmv.getStatus() == 1) {
                        return new ReturnMsgVO(1, "删除体检记录信息失败！" + rmv.getMessage());
                    }
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检记录信息删除错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检记录信息删除错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "删除体检记录信息成功！");
        } else {
            logger.error("【体检记录信息删除错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "删除体检记录信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 清理所有体检结果信息<br/>
     * 当体检记录信息被删除后，对应的体检结果信息和体检报告则不需要存在了<br/>
     */
    public ReturnMsgVO cleanInspectResult() {
        ReturnMsgVO rmv = null;
        String errMsg = null;
        // Lists all records regardless of product, because the report directories of every
        // surviving record must be kept, not only those of the current product.
        rmv = getInspectRecordList(true);
        if (rmv.getStatus() == 1) {
            return new ReturnMsgVO(1, "清理体检结果信息失败！" + rmv.getMessage());
        }
        List<InspectRecordVO> recordList = (List<InspectRecordVO>) rmv.getObject();

        // 收集需保留的报告文件夹名称
        List<String> reportdirList = new ArrayList<>();
        if (recordList.size() > 0) {
            for (InspectRecordVO record : recordList) {
                String reportdir = record.getReportdir();
                // Keeps only the last path element of the stored report directory. For example,
                // "base" + separator + "abc" gives "abc". With no separator present, lastIndexOf
                // gives -1, and the whole string is kept.
                int last = StringUtils.lastIndexOf(reportdir, File.separator);
                reportdirList.add(StringUtils.substring(reportdir, last + 1));
            }
        }

        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                // Subquery of the record ids that still exist, reused as the "not in" list for all
                // three child tables.
                String insql = "select " + InspectRecordVO.RECORDID + " from " + InspectRecordVO.TABLENAME;
                // 清理体检结果信息
                String sql = "delete from " + InspectResultVO.TABLENAME + " where " + InspectResultVO.RECORDID + " not in (" + insql + ")";
                long effect = stmt.executeUpdate(sql);
                if (effect == -1) {
                    errMsg = "体检结果信息清理出现异常，详见日志文件！";
                } else {
                    // 清理体检结果信息-安全补丁检测
                    sql = "delete from " + InspectResultPatchVO.TABLENAME + " where " + InspectResultPatchVO.RECORDID + " not in (" + insql + ")";
                    effect = stmt.executeUpdate(sql);
                    if (effect == -1) {
                        errMsg = "体检结果信息-安全补丁检测清理出现异常，详见日志文件！";
                    } else {

                        // 清理体检结果信息-安全漏洞检测
                        sql = "delete from " + InspectResultVulVO.TABLENAME + " where " + InspectResultVulVO.RECORDID + " not in (" + insql + ")";
                        effect = stmt.executeUpdate(sql);
                        if (effect == -1) {
                            errMsg = "体检结果信息-安全漏洞检测清理出现异常，详见日志文件！";
                        } else {

                            // 清理电子体检报告目录信息
                            FileUtils.cleanDir(FileUtils.getReportBaseDir(), reportdirList);
                        }
                    }
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检结果信息清理错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检结果信息清理错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "清理体检结果信息成功！");
        } else {
            logger.error("【体检结果信息清理错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "清理体检结果信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 保存体检结果信息<br/>
     */
    public ReturnMsgVO saveInspectResult(InspectResultVO vo) {
        ReturnMsgVO rmv = null;
        String errMsg = null;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                String failMsg = vo.getFailmessage();
                // Messages longer than 2000 characters are cut to their first 2000 before saving.
                // For example, a 2500-character message keeps characters 0 to 1999. The caller's
                // VO is changed in place.
                if (!StringUtils.isEmpty(failMsg) && failMsg.length() > 2000) {
                    vo.setFailmessage(failMsg.substring(0, 2000));
                }
                vo.setTs(DateUtils.getDateString());
                stmt = conn.createStatement();
                String tablename = InspectResultVO.TABLENAME;
                List<Field> fieldList = ObjectUtils.getAllField(InspectResultVO.class);
                long effect;
                // A null result id means insert. After the insert, the row is read back to learn
                // the id the database assigned.
                if (vo.getResultid() == null) {
                    // 新增
                    effect = stmt.executeUpdate(DBUtils.generateInsertSQL(tablename, InspectResultVO.getFiledNames(), fieldList, vo, InspectResultVO.RESULTID));
                    // 重新赋值ResultID
                    String where = InspectResultVO.RECORDID + "=" + vo.getRecordid() + " and " +
                            InspectResultVO.SERVERID + "=" + vo.getServerid() + " and " +
                            InspectResultVO.STEPID + "=" + vo.getStepid() + " and " +
                            InspectResultVO.TARGETID + "=" + vo.getTargetid();
                    // Reuses the literal-only overload, which is why every value above is
                    // concatenated rather than bound.
                    rmv = getInspectResultByCondition(where);
                    if (rmv.getStatus() == 1) {
                        // 获取失败
                        return rmv;
                    }
                    List<InspectResultVO> voList = (List<InspectResultVO>) rmv.getObject();
                    // If the read-back finds nothing, the result id stays null. The method still
                    // reports success, and a later save of this VO would insert again.
                    if (voList != null && voList.size() > 0) {
                        vo.setResultid(voList.get(0).getResultid());
                    }
                } else {
                    // 更新
                    effect = stmt.executeUpdate(DBUtils.generateUpdateSQL(tablename, InspectResultVO.getFiledNames(), fieldList, vo, InspectResultVO.RESULTID));
                }
                if (effect == -1) {
                    errMsg = "实体数据插入异常！";
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检结果信息保存错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检结果信息保存错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            // Returns the caller's VO, with its timestamp, any truncated message and, after an
            // insert, the read-back result id.
            rmv = new ReturnMsgVO(0, "保存体检结果信息成功！", vo);
        } else {
            logger.error("【体检结果信息保存错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "保存体检结果信息失败！" + errMsg);
        }
        return rmv;
    }


    /**
     * 保存体检结果信息-安全补丁检测（无ID时新增，有ID时更新）<br/>
     */
    public ReturnMsgVO saveInspectResultPatch(InspectResultPatchVO vo) {
        ReturnMsgVO rmv = null;
        String errMsg = null;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                String failMsg = vo.getFailmessage();
                // Uses the same 2000-character cut as result rows, applied to the patch VO before
                // the SQL is generated.
                if (!StringUtils.isEmpty(failMsg) && failMsg.length() > 2000) {
                    vo.setFailmessage(failMsg.substring(0, 2000));
                }
                vo.setTs(DateUtils.getDateString());
                stmt = conn.createStatement();
                String tablename = InspectResultPatchVO.TABLENAME;
                List<Field> fieldList = ObjectUtils.getAllField(InspectResultPatchVO.class);
                // The insert statement is always built first. When a scan id is present it is
                // replaced by an update keyed on that id, so the insert text is then discarded.
                String sql = DBUtils.generateInsertSQL(tablename, InspectResultPatchVO.getFiledNames(), fieldList, vo, InspectResultPatchVO.SCANID);
                if (vo.getScanid() != null) {
                    sql = DBUtils.generateUpdateSQL(tablename, InspectResultPatchVO.getFiledNames(), fieldList, vo, InspectResultPatchVO.SCANID);
                }
                long effect = stmt.executeUpdate(sql);
                if (effect == -1) {
                    errMsg = "实体数据插入异常！";
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检结果信息-安全补丁检测保存错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检结果信息-安全补丁检测保存错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            // No object is returned, and after an insert the generated scan id is not read back
            // onto the VO.
            rmv = new ReturnMsgVO(0, "保存体检结果信息-安全补丁检测成功！");
        } else {
            logger.error("【体检结果信息-安全补丁检测保存错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "保存体检结果信息-安全补丁检测失败！" + errMsg);
        }
        return rmv;
    }


    /**
     * 安全补丁检测结果设置标记已安装（inSql为服务器ID的条件片段）<br/>
     */
    public ReturnMsgVO markInspectResultPatch(String patchCode, String inSql) {
        ReturnMsgVO rmv = null;
        String errMsg = null;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            PreparedStatement stmt = null;
            try {
                // Marks as 'Y' the patch rows with the given patch code whose installed state is 4
                // and whose parent result row's server id satisfies inSql. inSql is appended right
                // after the server id column, so it must start with its own operator. For example,
                // " in (3,7)" gives "SERVERID in (3,7)".
                String sql = "update " + InspectResultPatchVO.TABLENAME + " t1 set " +
                        InspectResultPatchVO.ISMARKED + "='Y' where " +
                        InspectResultPatchVO.PATCHCODE + "=? and " +
                        InspectResultPatchVO.HASINSTALLED + "=4 and exists (select " +
                        InspectResultVO.RESULTID + " from " + InspectResultVO.TABLENAME + " t2 where t1." +
                        InspectResultPatchVO.RESULTID + "=t2." + InspectResultVO.RESULTID +
                        " and " + InspectResultVO.SERVERID + inSql + ")";
                stmt = conn.prepareStatement(sql);
                // Only the patch code is bound; the server condition is part of the SQL text.
                stmt.setString(1, patchCode);
                long effect = stmt.executeUpdate();
                if (effect == -1) {
                    errMsg = "实体数据更新异常！";
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【安全补丁检测结果设置标记已安装错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【安全补丁检测结果设置标记已安装错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "安全补丁检测结果设置标记已安装成功！");
        } else {
            logger.error("【安全补丁检测结果设置标记已安装错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "安全补丁检测结果设置标记已安装失败！" + errMsg);
        }
        return rmv;
    }


    /**
     * 保存体检结果信息-安全漏洞检测<br/>
     */
    public ReturnMsgVO saveInspectResultVul(InspectResultVulVO vo) {
        ReturnMsgVO rmv = null;
        String errMsg = null;
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                String failMsg = vo.getFailmessage();
                // Uses the same 2000-character cut of the fail message as the other save methods.
                if (!StringUtils.isEmpty(failMsg) && failMsg.length() > 2000) {
                    vo.setFailmessage(failMsg.substring(0, 2000));
                }
                vo.setTs(DateUtils.getDateString());
                stmt = conn.createStatement();
                String tablename = InspectResultVulVO.TABLENAME;
                List<Field> fieldList = ObjectUtils.getAllField(InspectResultVulVO.class);
                // Always inserts: there is no update branch, and a VO that already has a scan id
                // is still passed to the insert generator.
                long effect = stmt.executeUpdate(DBUtils.generateInsertSQL(tablename, InspectResultVulVO.getFiledNames(), fieldList, vo, InspectResultVulVO.SCANID));
                if (effect == -1) {
                    errMsg = "实体数据插入异常！";
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【体检结果信息-安全漏洞检测保存错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【体检结果信息-安全漏洞检测保存错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            // No object is returned, so the caller gets no generated id back from this save.
            rmv = new ReturnMsgVO(0, "保存体检结果信息-安全漏洞检测成功！");
        } else {
            logger.error("【体检结果信息-安全漏洞检测保存错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "保存体检结果信息-安全漏洞检测失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 生成电子体检报告并打包下载<br/>
     */
    public ReturnMsgVO createAndDownloadReport(Long recordid, String filePath, String fileName) {
        // 查询体检记录
        ReturnMsgVO rmv = getInspectRecord(recordid);
        // A null or unknown id still succeeds with a blank record from the lookup; only a query
        // failure stops here.
        if (rmv.getStatus() == 1) {
            // 查询失败
            return rmv;
        }

        InspectRecordVO record = (InspectRecordVO) rmv.getObject();
        // 查询体检结果列表
        rmv = getInspectResultList(record.getRecordid());
        if (rmv.getStatus() == 1) {
            return rmv;
        }
        List<InspectResultVO> resultlist = (List<InspectResultVO>) rmv.getObject();
        // The result list is created fresh on success, so it is not null here. An empty list goes
        // on to produce a report with zero items.
        if (resultlist == null) {
            rmv = new ReturnMsgVO(1, "获取体检记录包含的体检结果信息失败,体检结果记录为0！");
            return rmv;
        }

        // Decides whether the user messages use "体检" or "检测". The grouping logic below is the same
        // for both.
        boolean isSP = StringUtils.equals(InspectType.SP.getDesc(), record.getType());
        String name = "体检";
        if (isSP) {
            name = "检测";
        }

        // 以下信息为拼装报告和进行解析报告基础参数
        List<String> tyeslist = new ArrayList<String>();
        List<String> tnolist = new ArrayList<String>();
        Map<String, List<InspectResultVO>> tyesmap = new HashMap<String, List<InspectResultVO>>();
        Map<String, List<InspectResultVO>> tnomap = new HashMap<String, List<InspectResultVO>>();
        List<InspectResultVO> pyeslist = new ArrayList<InspectResultVO>();
        List<InspectResultVO> pnolist = new ArrayList<InspectResultVO>();

        // 补丁检测汇总信息
        JSONArray pNumArr = new JSONArray();
        Map<String, List<InspectResultPatchVO>> pyesMap = new HashMap<String, List<InspectResultPatchVO>>();
        Map<String, List<InspectResultPatchVO>> pnoMap = new HashMap<String, List<InspectResultPatchVO>>();
        // 安全漏洞检测信息体检项体检结果
        List<InspectResultVO> vnolist = new ArrayList<InspectResultVO>();
        // 安全漏洞检测信息列表
        Map<String, List<InspectResultVulVO>> vnoMap = new HashMap<String, List<InspectResultVulVO>>();

        List<InspectResultVO> ayeslist = new ArrayList<InspectResultVO>();
        List<InspectResultVO> anolist = new ArrayList<InspectResultVO>();
        List<InspectResultVO> syeslist = new ArrayList<InspectResultVO>();
        List<InspectResultVO> snolist = new ArrayList<InspectResultVO>();
        // The result for TECHSYSSYS004 or APPBIME001. If both occur, the one met later in the list
        // replaces the earlier.
        InspectResultVO resultem = null;
        boolean patchflag = false;
        boolean emflag = false;
        boolean hasNormal = false;
        boolean hasError = false;
        // 分解体检结果
        int tnonum = 0;
        for (InspectResultVO result : resultlist) {
            // Results whose target type matches none of the TECH, ULTTECH, PATCH, APP or SAPP
            // descriptions fall through every branch. They are placed in no group, but still
            // counted in countnum.
            if (result.getTargettype().equals(TargetType.TECH.getDesc()) || result.getTargettype().equals(TargetType.ULTTECH.getDesc())) {
                // This code is kept aside as resultem and always marks the report as having a
                // normal item, whatever its own error flag says.
                if (result.getTargetcode().equals("TECHSYSSYS004")) {
                    emflag = true;
                    hasNormal = true;
                    resultem = result;
                } else {
                    String serverip = result.getServerip();
                    // 按服务器类型加前缀，使应用服务器、数据库服务器、其他服务器依次排序
                    String serverType = result.getServertype();
                    if (StringUtils.equals(serverType, ServerType.APPSERVER.getDesc())) {
                        serverip = "0_" + serverip;
                    } else if (StringUtils.equals(serverType, ServerType.DBSERVER.getDesc())) {
                        serverip = "1_" + serverip;
                    } else {
                        serverip = "2_" + serverip;
                    }
                    // Only the exact flag "Y" counts as an error. A null or any other value puts
                    // the result in the normal group.
                    if (result.getIserror() != null && result.getIserror().equals("Y")) {
                        hasError = true;
                        tnonum++;
                        if (!tnolist.contains(serverip)) {
                            tnolist.add(serverip);
                        }
                        List<InspectResultVO> list = tnomap.get(serverip);
                        if (list == null) {
                            list = new ArrayList<InspectResultVO>();
                            tnomap.put(serverip, list);
                        }
                        list.add(result);
                    } else {
                        hasNormal = true;
                        if (!tyeslist.contains(serverip)) {
                            tyeslist.add(serverip);
                        }
                        List<InspectResultVO> list = tyesmap.get(serverip);
                        if (list == null) {
                            list = new ArrayList<InspectResultVO>();
                            tyesmap.put(serverip, list);
                        }
                        list.add(result);
                    }
                }
            } else if (result.getTargettype().equals(TargetType.PATCH.getDesc())) {
                // A patch check result counts as error or normal by its flag. Its summary JSON and
                // its per-patch rows are gathered whichever group it falls in.
                if (result.getTargetcode().equals("PATCHSP001")) {
                    // 补丁检测
                    patchflag = true;
                    if (result.getIserror() != null && result.getIserror().equals("Y")) {
                        hasError = true;
                        pnolist.add(result);
                    } else {
                        hasNormal = true;
                        pyeslist.add(result);
                    }
                    // 跳过补丁号为空的结果
                    String patchNumStr = result.getApptargetvalue();
                    if (StringUtils.isNotEmpty(patchNumStr)) {
                        JSONObject json = JSONObject.parseObject(patchNumStr);
                        // 补丁检测汇总
                        json.put("serverinfo", result.getServerip());
                        // The production flag is shown as "是" or "否", based on whether the server
                        // classification equals the PRODUCTSERVER description.
                        json.put("isprod", StringUtils.equals(ServerClassify.PRODUCTSERVER.getDesc(), result.getServerclassify()) ? "是" : "否");
                        json.put("nchome", result.getNchome());
                        json.put("spversion", result.getSpversion());
                        pNumArr.add(json);
                    }
                    // 查询安全补丁信息列表结果信息
                    rmv = getInspectResultPatchList(result.getResultid());
                    if (rmv.getStatus() == 0) {
                        List<InspectResultPatchVO> patchList = (List<InspectResultPatchVO>) rmv.getObject();
                        if (patchList != null && patchList.size() > 0) {
                            for (InspectResultPatchVO patch : patchList) {
                                patch.setServerinfo(result.getServerip());
                                patch.setNchome(result.getNchome());
                                Map<String, List<InspectResultPatchVO>> pMap = null;
                                // Installed states 1 and 2 go to the installed group. Any other
                                // value, including 0 from a SQL NULL read by getInt, goes to the
                                // not-installed group.
                                if (patch.getHasinstalled().intValue() == 1 || patch.getHasinstalled().intValue() == 2) {
                                    // 已安装
                                    pMap = pyesMap;
                                } else {
                                    // 未安装
                                    pMap = pnoMap;
                                }
                                // The key is always "PATCHSP001" in this branch, so patches from
                                // every server end up in one list, told apart by the server info
                                // set just above.
                                List<InspectResultPatchVO> pList = pMap.get(result.getTargetcode());
                                if (pList == null) {
                                    pList = new ArrayList<InspectResultPatchVO>();
                                    pMap.put(result.getTargetcode(), pList);
                                }
                                pList.add(patch);
                            }
                        }
                    } else {
                        return rmv;
                    }
                } else if (result.getTargetcode().equals("PATCHVUL001")) {
                    // 安全漏洞检测
                    patchflag = true;
                    if (result.getIserror() != null && result.getIserror().equals("Y")) {
                        hasError = true;
                        vnolist.add(result);
                    }
                    // 查询安全漏洞信息列表结果信息
                    rmv = getInspectResultVulList(result.getResultid());
                    if (rmv.getStatus() == 0) {
                        List<InspectResultVulVO> vulList = (List<InspectResultVulVO>) rmv.getObject();
                        if (vulList != null && vulList.size() > 0) {
                            for (InspectResultVulVO vul : vulList) {
                                vul.setServerinfo(result.getServerip());
                                vul.setNchome(result.getNchome());
                                List<InspectResultVulVO> vList = vnoMap.get(result.getTargetcode());
                                if (vList == null) {
                                    vList = new ArrayList<InspectResultVulVO>();
                                    vnoMap.put(result.getTargetcode(), vList);
                                }
                                vList.add(vul);
                            }
                        }
                    } else {
                        return rmv;
                    }
                }
            } else if (result.getTargettype().equals(TargetType.APP.getDesc())) {
                // Treated like TECHSYSSYS004: stored as resultem and counted as normal. Its error
                // flag only matters in the failure count below.
                if (result.getTargetcode().equals("APPBIME001")) {
                    emflag = true;
                    hasNormal = true;
                    resultem = result;
                } else {
                    // 有错误或无取值均视为异常
                    if ((result.getIserror() != null && result.getIserror().equals("Y")) || result.getApptargetvalue() == null) {
                        hasError = true;
                        anolist.add(result);
                    } else {
                        hasNormal = true;
                        ayeslist.add(result);
                    }
                }
            } else if (result.getTargettype().equals(TargetType.SAPP.getDesc())) {
                // Same rule as application results, with no special target code in this branch.
                if ((result.getIserror() != null && result.getIserror().equals("Y")) || result.getApptargetvalue() == null) {
                    hasError = true;
                    snolist.add(result);
                } else {
                    hasNormal = true;
                    syeslist.add(result);
                }
            }
        }

        //	体检报告公共参数
        int countnum = resultlist.size(); //总体检项目数
        // Adds each error group's size. Only error vulnerability results count, not the number of
        // vulnerability rows.
        int falsenum = tnonum + pnolist.size() + vnolist.size() + anolist.size() + snolist.size(); //失败体检项目数
        // resultem is in no group, so its error is added separately. For example, 3 technical
        // errors, 1 patch error and an erroring resultem give 5.
        if (resultem != null && StringUtils.equals("Y", resultem.getIserror())) {
            falsenum = falsenum + 1;
        }

        // 开始报告拼接
        ReportWordUtils utl = new ReportWordUtils();
        // A relative path, so it resolves against the process working directory. It is rebuilt
        // before and after the report and deleted in the finally block.
        String temp = "tempfile";
        try {
            String zippath = filePath + File.separator + fileName + ".zip";
            String ispecttime = record.getInspecttime();
            // Removes '-' and ':' and trims the ends to form the working folder name. For example,
            // "12-34 56:78" becomes "1234 5678"; the inner space is kept. A null inspection time
            // throws here and is reported through the catch below.
            ispecttime = ispecttime.replaceAll("-", "");
            ispecttime = ispecttime.replaceAll(":", "");
            ispecttime = ispecttime.trim();
            String srcpath = temp + File.separator + ispecttime;
            // 重建临时目录并生成报告文件
            FileUtils.rebuildDir(temp);
            utl.createWord(record, hasNormal, hasError, tnolist, tnomap, tyeslist, tyesmap,
                    resultem, emflag, patchflag, pNumArr, pnoMap, pyesMap, vnoMap,
                    anolist, ayeslist, snolist, syeslist, countnum, falsenum, srcpath, fileName);
            // 压缩文件
            String wordPath = srcpath + File.separator + fileName + ".doc";
            FileUtils.doZip(wordPath, fileName + ".doc", zippath);
            // 清空临时文件夹
            FileUtils.rebuildDir(temp);
            String msg = name + "报告下载成功！该报告仅供本地查看，无法上传云端！";
            // The extra hint about offline export is added only when the record's upload flag is
            // exactly "Y".
            if (StringUtils.equals("Y", record.getCanupload())) {
                msg += "如需离线上传云端，请使用【导出" + name + "数据】功能。";
            }
            rmv = new ReturnMsgVO(0, msg);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            rmv = new ReturnMsgVO(1, name + "报告生成失败：" + e.getMessage());
        } finally {
            try {
                // A failure to delete is only logged and does not change the status already set in
                // rmv.
                FileUtils.deleteFile(temp);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        return rmv;
    }

    /**
     * 获取当前产品序列号<br/>
     */
    private String getCurrServiceNum() {
        // Reads through the static controller on CloudInspect, so it needs that controller and its
        // current product info in place. Queries using it are scoped to whatever service number
        // the UI currently holds.
        return CloudInspect.cloudInspectController.getCurrProductInfo().getServicenum();
    }

    /**
     * 根据ResultSet获取体检记录实体信息<br/>
     */
    private InspectRecordVO getInspectRecordVOFromRS(ResultSet rs) throws Exception {
        // Columns are read by name. getLong and getInt return 0 for SQL NULL, so the id and status
        // fields come back as 0 rather than null for empty columns.
        InspectRecordVO vo = new InspectRecordVO();
        vo.setRecordid(rs.getLong(InspectRecordVO.RECORDID));
        vo.setModelid(rs.getLong(InspectRecordVO.MODELID));
        vo.setServerids(rs.getString(InspectRecordVO.SERVERIDS));
        vo.setDbserverip(rs.getString(InspectRecordVO.DBSERVERIP));
        vo.setType(rs.getString(InspectRecordVO.TYPE));
        vo.setItems(rs.getString(InspectRecordVO.ITEMS));
        vo.setModelinfo(rs.getString(InspectRecordVO.MODELINFO));
        vo.setScore(rs.getString(InspectRecordVO.SCORE));
        vo.setInspecttime(rs.getString(InspectRecordVO.INSPECTTIME));
        vo.setStarttime(rs.getString(InspectRecordVO.STARTTIME));
        vo.setEndtime(rs.getString(InspectRecordVO.ENDTIME));
        vo.setReportdir(rs.getString(InspectRecordVO.REPORTDIR));
        vo.setReportfile(rs.getString(InspectRecordVO.REPORTFILE));
        vo.setIsuploaded(rs.getString(InspectRecordVO.ISUPLOADED));
        vo.setIsrepaired(rs.getString(InspectRecordVO.ISREPAIRED));
        vo.setStatus(rs.getInt(InspectRecordVO.STATUS));
        vo.setPk_orgs(rs.getString(InspectRecordVO.PK_ORGS));
        vo.setCheckyear(rs.getString(InspectRecordVO.CHECKYEAR));
        vo.setCheckmonth(rs.getString(InspectRecordVO.CHECKMONTH));
        vo.setCompareyear(rs.getString(InspectRecordVO.COMPAREYEAR));
        vo.setComparemonth(rs.getString(InspectRecordVO.COMPAREMONTH));
        vo.setNcversion(rs.getString(InspectRecordVO.NCVERSION));
        vo.setServicenum(rs.getString(InspectRecordVO.SERVICENUM));
        vo.setServicepwd(rs.getString(InspectRecordVO.SERVICEPWD));
        vo.setLinkman(rs.getString(InspectRecordVO.LINKMAN));
        vo.setLinkphone(rs.getString(InspectRecordVO.LINKPHONE));
        vo.setLinkmail(rs.getString(InspectRecordVO.LINKMAIL));
        vo.setOfflineid(rs.getString(InspectRecordVO.OFFLINEID));
        vo.setDspid(rs.getString(InspectRecordVO.DSPID));
        vo.setIsfeedback(rs.getString(InspectRecordVO.ISFEEDBACK));
        vo.setCanupload(rs.getString(InspectRecordVO.CANUPLOAD));
        vo.setSpversion(rs.getString(InspectRecordVO.SPVERSION));
        vo.setDef1(rs.getString(InspectRecordVO.DEF1));
        vo.setDef2(rs.getString(InspectRecordVO.DEF2));
        vo.setDef3(rs.getString(InspectRecordVO.DEF3));
        vo.setDef4(rs.getString(InspectRecordVO.DEF4));
        vo.setDef5(rs.getString(InspectRecordVO.DEF5));
        vo.setTs(rs.getString(InspectRecordVO.TS));
        return vo;
    }

    /**
     * 根据ResultSet获取体检结果实体信息<br/>
     */
    private InspectResultVO getInspectResultVOFromRS(ResultSet rs) throws Exception {
        InspectResultVO vo = new InspectResultVO();
        // As with records, numeric ids read through getLong become 0 when the column is NULL.
        vo.setResultid(rs.getLong(InspectResultVO.RESULTID));
        vo.setRecordid(rs.getLong(InspectResultVO.RECORDID));
        vo.setServerid(rs.getLong(InspectResultVO.SERVERID));
        vo.setStepid(rs.getLong(InspectResultVO.STEPID));
        vo.setTargetid(rs.getLong(InspectResultVO.TARGETID));
        vo.setInspecttime(rs.getString(InspectResultVO.INSPECTTIME));
        vo.setServercode(rs.getString(InspectResultVO.SERVERCODE));
        vo.setServername(rs.getString(InspectResultVO.SERVERNAME));
        vo.setServertype(rs.getString(InspectResultVO.SERVERTYPE));
        vo.setServerclassify(rs.getString(InspectResultVO.SERVERCLASSIFY));
        vo.setServerip(rs.getString(InspectResultVO.SERVERIP));
        vo.setNchome(rs.getString(InspectResultVO.NCHOME));
        vo.setTargetcode(rs.getString(InspectResultVO.TARGETCODE));
        vo.setTargetname(rs.getString(InspectResultVO.TARGETNAME));
        vo.setTargettype(rs.getString(InspectResultVO.TARGETTYPE));
        vo.setTargetscope(rs.getString(InspectResultVO.TARGETSCOPE));
        vo.setTargetmodel(rs.getString(InspectResultVO.TARGETMODEL));
        vo.setTargetnode(rs.getString(InspectResultVO.TARGETNODE));
        // Read with getInt, so a NULL importance becomes 0.
        vo.setTargetimportance(rs.getInt(InspectResultVO.TARGETIMPORTANCE));
        vo.setTargetdesc(rs.getString(InspectResultVO.TARGETDESC));
        vo.setResultvalue(rs.getString(InspectResultVO.RESULTVALUE));
        vo.setTargetvalue(rs.getString(InspectResultVO.TARGETVALUE));
        vo.setApptargetvalue(rs.getString(InspectResultVO.APPTARGETVALUE));
        vo.setCompareresult(rs.getString(InspectResultVO.COMPARERESULT));
        vo.setIserror(rs.getString(InspectResultVO.ISERROR));
        vo.setIsfailed(rs.getString(InspectResultVO.ISFAILED));
        vo.setFailmessage(rs.getString(InspectResultVO.FAILMESSAGE));
        vo.setCanupload(rs.getString(InspectResultVO.CANUPLOAD));
        vo.setSpversion(rs.getString(InspectResultVO.SPVERSION));
        vo.setDef1(rs.getString(InspectResultVO.DEF1));
        vo.setDef2(rs.getString(InspectResultVO.DEF2));
        vo.setDef3(rs.getString(InspectResultVO.DEF3));
        vo.setDef4(rs.getString(InspectResultVO.DEF4));
        vo.setDef5(rs.getString(InspectResultVO.DEF5));
        vo.setTs(rs.getString(InspectResultVO.TS));
        return vo;
    }


    /**
     * 根据ResultSet获取体检结果信息-安全补丁检测实体信息<br/>
     */
    private InspectResultPatchVO getInspectResultPatchVOFromRS(ResultSet rs) throws Exception {
        InspectResultPatchVO vo = new InspectResultPatchVO();
        vo.setScanid(rs.getLong(InspectResultPatchVO.SCANID));
        vo.setRecordid(rs.getLong(InspectResultPatchVO.RECORDID));
        vo.setResultid(rs.getLong(InspectResultPatchVO.RESULTID));
        vo.setPatchid(rs.getString(InspectResultPatchVO.PATCHID));
        vo.setPatchcode(rs.getString(InspectResultPatchVO.PATCHCODE));
        vo.setPatchncode(rs.getString(InspectResultPatchVO.PATCHNCODE));
        vo.setPatchname(rs.getString(InspectResultPatchVO.PATCHNAME));
        vo.setPatchdesc(rs.getString(InspectResultPatchVO.PATCHDESC));
        vo.setPatchlevel(rs.getInt(InspectResultPatchVO.PATCHLEVEL));
        // A NULL installed state reads as 0, which the report code places in the not-installed
        // group.
        vo.setHasinstalled(rs.getInt(InspectResultPatchVO.HASINSTALLED));
        vo.setInstallmessage(rs.getString(InspectResultPatchVO.INSTALLMESSAGE));
        vo.setDpatchcode(rs.getString(InspectResultPatchVO.DPATCHCODE));
        vo.setDpatchname(rs.getString(InspectResultPatchVO.DPATCHNAME));
        vo.setProvider(rs.getString(InspectResultPatchVO.PROVIDER));
        vo.setDownloadlink(rs.getString(InspectResultPatchVO.DOWNLOADLINK));
        vo.setIsfailed(rs.getString(InspectResultPatchVO.ISFAILED));
        vo.setFailmessage(rs.getString(InspectResultPatchVO.FAILMESSAGE));
        vo.setFilemessage(rs.getString(InspectResultPatchVO.FILEMESSAGE));
        vo.setIsmarked(rs.getString(InspectResultPatchVO.ISMARKED));
        vo.setInstalltime(rs.getString(InspectResultPatchVO.INSTALLTIME));
        // The only field trimmed on read: a blank or all-space integration time is stored on the
        // VO as null.
        vo.setIntegrationtime(StringUtils.trimToNull(rs.getString(InspectResultPatchVO.INTEGRATIONTIME)));
        vo.setBatchmessage(rs.getString(InspectResultPatchVO.BATCHMESSAGE));
        vo.setExtinfo(rs.getString(InspectResultPatchVO.EXTINFO));
        vo.setDiskinfo(rs.getString(InspectResultPatchVO.DISKINFO));
        vo.setDef1(rs.getString(InspectResultPatchVO.DEF1));
        vo.setDef2(rs.getString(InspectResultPatchVO.DEF2));
        vo.setDef3(rs.getString(InspectResultPatchVO.DEF3));
        vo.setDef4(rs.getString(InspectResultPatchVO.DEF4));
        vo.setDef5(rs.getString(InspectResultPatchVO.DEF5));
        vo.setTs(rs.getString(InspectResultPatchVO.TS));
        return vo;
    }

    /**
     * 根据ResultSet获取体检结果信息-安全漏洞检测实体信息<br/>
     */
    private InspectResultVulVO getInspectResultVulVOFromRS(ResultSet rs) throws Exception {
        InspectResultVulVO vo = new InspectResultVulVO();
        // The scan, record and result ids use getLong and so read 0 for NULL, like the other
        // mappers.
        vo.setScanid(rs.getLong(InspectResultVulVO.SCANID));
        vo.setRecordid(rs.getLong(InspectResultVulVO.RECORDID));
        vo.setResultid(rs.getLong(InspectResultVulVO.RESULTID));
        vo.setVulname(rs.getString(InspectResultVulVO.VULNAME));
        // A NULL vulnerability level reads as 0 through getInt.
        vo.setVullevel(rs.getInt(InspectResultVulVO.VULLEVEL));
        vo.setVultype(rs.getString(InspectResultVulVO.VULTYPE));
        vo.setIsfailed(rs.getString(InspectResultVulVO.ISFAILED));
        vo.setFailmessage(rs.getString(InspectResultVulVO.FAILMESSAGE));
        vo.setDef1(rs.getString(InspectResultVulVO.DEF1));
        vo.setDef2(rs.getString(InspectResultVulVO.DEF2));
        vo.setDef3(rs.getString(InspectResultVulVO.DEF3));
        vo.setDef4(rs.getString(InspectResultVulVO.DEF4));
        vo.setDef5(rs.getString(InspectResultVulVO.DEF5));
        vo.setTs(rs.getString(InspectResultVulVO.TS));
        return vo;
    }
}
