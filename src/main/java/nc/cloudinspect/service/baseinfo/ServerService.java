/*
 * Manages the server records of the current service number stored in the local H2 database:
 * listing them by type, classification or inspection selection, choosing which servers take part
 * in an inspection, saving with duplicate checks and an authorization lookup, and deleting. Every
 * list query funnels through getServerListByCondition, which prefixes the caller's WHERE fragment
 * with the current service number read from the UI controller and maps each row with
 * getServerVOFromRS. Each method that touches the database gets a connection from
 * DBUtils.getH2Connection and closes it in a finally block. Outcomes come back as a ReturnMsgVO
 * whose status is 0 on success and 1 on failure, with any payload in its object. Saving and
 * deleting also consult AuthorizedServerService so a server's authorization follows its IP, and
 * some deletions clear inspection model parameters through InspectModelService.
 */
package nc.cloudinspect.service.baseinfo;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import nc.cloudinspect.service.enums.AuthorizeStatus;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.ObjectUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.AuthorizedServerVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Besides the logger and the authorization service, no state is kept here; the service number that
 * scopes queries is fetched from the controller on every call, so a change of current product
 * changes which rows all later calls see.
 */
public class ServerService {
    /**
     * Named after the runtime class, so a subclass would log under its own name.
     */
    private Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Creates the service on first use, so callers and tests may inject their own instance through
     * the setter before any save or delete runs.
     */
    public AuthorizedServerService getAuthorizedServerService() {
        if (authorizedServerService == null) {
            authorizedServerService = new AuthorizedServerService();
        }
        return authorizedServerService;
    }

    public void setAuthorizedServerService(AuthorizedServerService authorizedServerService) {
        this.authorizedServerService = authorizedServerService;
    }

    /**
     * Null until the getter or the setter fills it; code in this class reads it only through
     * getAuthorizedServerService, never directly.
     */
    private AuthorizedServerService authorizedServerService;

    /**
     * 根据指定条件返回服务器列表信息集合
     *
     * @param where
     * @return
     */
    @SuppressWarnings("Duplicates")
    public ReturnMsgVO getServerListByCondition(String where) {
        // Shared query path for every list method; where must be a complete SQL condition because
        // it is appended after an "and" with no parentheses.
        ReturnMsgVO rmv = null;

        List<ServerVO> voList = new ArrayList<ServerVO>();
        String errMsg = null;
        // The service-number filter is always applied first, so callers only describe the extra
        // condition, e.g. "ISSELECTED='Y'" becomes "... where SERVICENUM='<current>' and
        // ISSELECTED='Y'".
        String sql = "select " + ServerVO.getFiledNames() + " from " + ServerVO.TABLENAME
                + " where " + ServerVO.SERVICENUM + "='" + this.getCurrServiceNum() + "'"
                + " and " + where;
        // A null connection is reported as an error message instead of throwing, so the caller
        // always gets a ReturnMsgVO.
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                // Rows are mapped one by one; if mapping fails midway the list keeps the earlier
                // rows, but the error message makes the result status 1 and the list is dropped.
                while (rs.next()) {
                    ServerVO vo = this.getServerVOFromRS(rs);
                    voList.add(vo);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【服务器信息获取错误】-" + errMsg, e);
            } finally {
                // Runs on both success and exception, releasing the result set, statement and
                // connection in one call.
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【服务器信息获取错误】-" + errMsg);
        }
        // errMsg doubles as the failure flag: it stays null only when the connection was obtained
        // and the query and mapping finished without an exception.
        if (StringUtils.isEmpty(errMsg)) {
            // On success the payload is a List of ServerVO, possibly empty; callers cast
            // rmv.getObject() to that type.
            rmv = new ReturnMsgVO(0, "获取服务器信息成功！", voList);
        } else {
            logger.error("【服务器信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取服务器信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 查询指定类别的服务器列表信息
     *
     * @param serverType
     * @return
     */
    private ReturnMsgVO getServerListByType(String serverType) {
        ReturnMsgVO rmv = null;

        // The type value is the enum's description text, which is what the SERVERTYPE column
        // stores and compares against.
        String where = ServerVO.SERVERTYPE + "='" + serverType + "'";
        rmv = this.getServerListByCondition(where);

        return rmv;
    }

    /**
     * 查询指定分类的服务器列表信息
     *
     * @param serverClassify
     * @return
     */
    private ReturnMsgVO getServerListByClassify(String serverClassify) {
        ReturnMsgVO rmv = null;
        // Same pattern as the type filter but against the SERVERCLASSIFY column, e.g. product
        // versus test servers.
        String where = ServerVO.SERVERCLASSIFY + "='" + serverClassify + "'";
        rmv = this.getServerListByCondition(where);
        return rmv;
    }


    /**
     * 获取应用服务器列表
     *
     * @return
     */
    public ReturnMsgVO getAppServerList() {
        ReturnMsgVO rmv = null;

        // Uses the description string of the enum because that text, not the enum name, is stored
        // in the table.
        String serverType = ServerType.APPSERVER.getDesc();
        rmv = this.getServerListByType(serverType);

        return rmv;
    }

    /**
     * 获取数据库服务器列表
     *
     * @return
     */
    public ReturnMsgVO getDBServerList() {
        ReturnMsgVO rmv = null;

        String serverType = ServerType.DBSERVER.getDesc();
        rmv = this.getServerListByType(serverType);

        return rmv;
    }

    /**
     * 获取产品服务器列表
     *
     * @return
     */
    public ReturnMsgVO getProductServerList() {
        ReturnMsgVO rmv = null;

        // Classification is a separate column from type, so a server can be both an application
        // server and a product server.
        String serverClassify = ServerClassify.PRODUCTSERVER.getDesc();
        rmv = this.getServerListByClassify(serverClassify);

        return rmv;
    }

    /**
     * 获取测试服务器列表
     *
     * @return
     */
    public ReturnMsgVO getTestServerList() {
        ReturnMsgVO rmv = null;

        String serverClassify = ServerClassify.TESTSERVER.getDesc();
        rmv = this.getServerListByClassify(serverClassify);

        return rmv;
    }

    /**
     * 获取已选择巡检的服务器列表对象
     *
     * @return
     */
    public ReturnMsgVO getInspectServerList() {
        ReturnMsgVO rmv = null;

        // The selection flag is stored as the text 'Y' or 'N'; only 'Y' marks a server chosen for
        // the current inspection.
        String where = ServerVO.ISSELECTED + "='Y'";
        rmv = this.getServerListByCondition(where);

        return rmv;
    }

    /**
     * 获得已选择数据库服务器
     *
     * @return
     */
    public ReturnMsgVO getInspectDBServerList() {
        ReturnMsgVO rmv = null;

        List<ServerVO> dbServerList = new ArrayList<ServerVO>();
        // Combines the selection flag with the database type, narrowing the shared query to
        // selected database servers of the current service number.
        String where = ServerVO.ISSELECTED + "='Y'"
                + " and " + ServerVO.SERVERTYPE + "='" + ServerType.DBSERVER.getDesc() + "'";
        rmv = this.getServerListByCondition(where);
        // A failed query is passed through unchanged so the caller sees the original error text.
        if (rmv.getStatus() == 1) {
            return rmv;
        }
        dbServerList = (List<ServerVO>) rmv.getObject();

        JSONObject json = new JSONObject();
        int size = dbServerList.size();
        String isExisted = "N";
        ServerVO dbServer = null;
        // Only the first row is reported as dbServer; the selection updates in this class clear
        // other selected database servers before marking one, so normally at most one row comes
        // back, and size shows the real count.
        if (size > 0) {
            isExisted = "Y";
            dbServer = dbServerList.get(0);
        }
        json.put("isExisted", isExisted);
        json.put("size", size);
        // A null dbServer is still stored under the key, so readers should check isExisted
        // ("Y"/"N") or size rather than the key's presence.
        json.put("dbServer", dbServer);

        return new ReturnMsgVO(0, "获取已选择体检的数据库服务器信息成功！", json);
    }

    /**
     * 获得已选择应用服务器
     *
     * @return
     */
    public ReturnMsgVO getInspectAPPServerList() {
        ReturnMsgVO rmv = null;

        List<ServerVO> appServerList = new ArrayList<ServerVO>();
        // Unlike the database variant, several application servers may be selected at once, so the
        // whole list is returned.
        String where = ServerVO.ISSELECTED + "='Y'"
                + " and " + ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "'";
        rmv = this.getServerListByCondition(where);
        if (rmv.getStatus() == 1) {
            return rmv;
        }
        appServerList = (List<ServerVO>) rmv.getObject();

        JSONObject json = new JSONObject();
        int size = appServerList.size();
        String isExisted = "N";
        if (size > 0) {
            isExisted = "Y";
        }
        json.put("isExisted", isExisted);
        json.put("size", size);
        // The list may be empty; isExisted is "N" in that case and size is 0.
        json.put("APPServerList", appServerList);

        return new ReturnMsgVO(0, "获取已选择体检的应用服务器信息成功！", json);
    }

    /**
     * 本次体检中设置数据库服务器
     *
     * @param serverid
     * @return
     */
    public ReturnMsgVO updateDBServerSelected(Long serverid) {
        ReturnMsgVO rmv = null;
        String errMsg = null;

        // Makes one server the only selected database server: first clears every selected database
        // server, then marks the given id.
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();

                // Step one clears the flag on all currently selected database servers of this
                // service number, including the target, so the second update can match it by
                // ISSELECTED='N'.
                String sql = "update " + ServerVO.TABLENAME + " set "
                        + ServerVO.ISSELECTED + "='N',"
                        + ServerVO.TS + "='" + DateUtils.getDateString() + "'"
                        + " where " + ServerVO.SERVICENUM + "='" + this.getCurrServiceNum() + "'"
                        + " and " + ServerVO.SERVERTYPE + "='" + ServerType.DBSERVER.getDesc() + "'"
                        + " and " + ServerVO.ISSELECTED + "='Y'";
                // An effect of -1 is treated as an error; other failures arrive as exceptions and
                // are caught below.
                long effect = stmt.executeUpdate(sql);
                // Returning here still runs the finally block, so the connection and statement are
                // closed on this path too.
                if (effect == -1) {
                    errMsg = "取消其它数据库服务器选择体检设置出现异常，详见日志文件！";
                    logger.error("【数据库服务器选择体检设置错误】-" + errMsg);
                    return new ReturnMsgVO(1, "设置数据库服务器选择体检失败！" + errMsg);
                }

                // Step two selects only the given id; it matches zero rows if the id is not a
                // database server of this service number, which still counts as success.
                sql = "update " + ServerVO.TABLENAME + " set "
                        + ServerVO.ISSELECTED + "='Y',"
                        + ServerVO.TS + "='" + DateUtils.getDateString() + "'"
                        + " where " + ServerVO.SERVICENUM + "='" + this.getCurrServiceNum() + "'"
                        + " and " + ServerVO.SERVERTYPE + "='" + ServerType.DBSERVER.getDesc() + "'"
                        + " and " + ServerVO.SERVERID + "=" + serverid
                        + " and " + ServerVO.ISSELECTED + "='N'";
                effect = stmt.executeUpdate(sql);
                if (effect == -1) {
                    errMsg = "设置数据库服务器选择体检出现异常，详见日志文件！";
                    logger.error("【数据库服务器选择体检设置错误】-" + errMsg);
                    return new ReturnMsgVO(1, "设置数据库服务器选择体检失败！" + errMsg);
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【数据库服务器选择体检设置错误】-" + errMsg, e);
            } finally {
                // The same statement served both updates and is closed together with the
                // connection.
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【数据库服务器选择体检设置错误】-" + errMsg);
        }
        // As in the other methods, a null errMsg means both updates ran without error.
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "设置数据库服务器选择体检成功！");
        } else {
            logger.error("【数据库服务器选择体检设置错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "设置数据库服务器选择体检失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 本次体检中设置应用服务器
     *
     * @return
     */
    public ReturnMsgVO updateAppServerListSelected(List<Long> serveridList) {
        ReturnMsgVO rmv = null;
        String errMsg = null;

        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();

                String insql = "";
                // First update deselects application servers that are selected but not in the new
                // list; with a null or empty list no NOT IN clause is added, so every selected
                // application server of this service number is deselected.
                String sql = "update " + ServerVO.TABLENAME + " set "
                        + ServerVO.ISSELECTED + "='N',"
                        + ServerVO.TS + "='" + DateUtils.getDateString() + "'"
                        + " where " + ServerVO.SERVICENUM + "='" + this.getCurrServiceNum() + "'"
                        + " and " + ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "'"
                        + " and " + ServerVO.ISSELECTED + "='Y'";
                // The joined id text is reused by the second update so both statements use the
                // same id set.
                if (serveridList != null) {
                    if (serveridList.size() > 0) {
                        insql = StringUtils.join(serveridList, ",");
                        sql += " and " + ServerVO.SERVERID + " not in (" + insql + ")";
                    }
                }
                // Example: selected {1,2} and new list [2,3]: this update sets 1 to 'N', server 2
                // is untouched because it is in the list.
                long effect = stmt.executeUpdate(sql);
                if (effect == -1) {
                    errMsg = "取消其它应用服务器选择体检设置出现异常，详见日志文件！";
                    logger.error("【应用服务器选择体检设置错误】-" + errMsg);
                    return new ReturnMsgVO(1, "设置应用服务器选择体检失败！" + errMsg);
                }

                // Second update selects the listed ids that are not yet selected; in the example
                // it sets 3 to 'Y', while 2 stays 'Y' from before.
                if (serveridList != null) {
                    if (serveridList.size() > 0) {
                        sql = "update " + ServerVO.TABLENAME + " set "
                                + ServerVO.ISSELECTED + "='Y',"
                                + ServerVO.TS + "='" + DateUtils.getDateString() + "'"
                                + " where " + ServerVO.SERVICENUM + "='" + this.getCurrServiceNum() + "'"
                                + " and " + ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "'"
                                + " and " + ServerVO.ISSELECTED + "='N'"
                                + " and " + ServerVO.SERVERID + " in (" + insql + ")";
                        effect = stmt.executeUpdate(sql);
                        if (effect == -1) {
                            errMsg = "设置应用服务器选择体检出现异常，详见日志文件！";
                            logger.error("【应用服务器选择体检设置错误】-" + errMsg);
                            return new ReturnMsgVO(1, "设置应用服务器选择体检失败！" + errMsg);
                        }
                    }
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【应用服务器选择体检设置错误】-" + errMsg, e);
            } finally {
                // Closes the shared statement and connection whether the method returned early,
                // threw or finished normally.
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【应用服务器选择体检设置错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "设置应用服务器选择体检成功！");
        } else {
            logger.error("【应用服务器选择体检设置错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "设置应用服务器选择体检失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 更新指定服务器地址的授权状态为已授权
     *
     * @return
     */
    public ReturnMsgVO updateServerAuthorized(String serverip) {
        ReturnMsgVO rmv = null;
        String errMsg = null;

        // Marks every server row of the current service number with this IP as authorized,
        // whatever its type or port; escapeSql doubles quotes in the IP so it stays inside the
        // string literal.
        String sql = "update " + ServerVO.TABLENAME + " set "
                + ServerVO.AUTHORIZESTATUS + "='" + AuthorizeStatus.AUTHORIZED.getDesc() + "',"
                + ServerVO.TS + "='" + DateUtils.getDateString() + "'"
                + " where " + ServerVO.SERVICENUM + "='" + this.getCurrServiceNum() + "'"
                + " and " + ServerVO.SERVERIP + "='" + this.escapeSql(serverip) + "'";
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                long effect = stmt.executeUpdate(sql);
                // This path sets errMsg without logging; the log entry is written once when the
                // result is built below.
                if (effect == -1) {
                    errMsg = "更新服务器授权状态异常，详见日志文件！";
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【服务器授权状态更新错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【服务器授权状态更新错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "更新服务器授权状态成功！");
        } else {
            logger.error("【服务器授权状态更新错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "更新服务器授权状态失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 保存服务器信息
     *
     * @param server
     * @return
     */
    @SuppressWarnings("Duplicates")
    public ReturnMsgVO saveServerInfo(ServerVO server) {
        ReturnMsgVO rmv = null;
        String errMsg = null;

        // The service number is forced to the current one before the checks, so the saved row
        // always belongs to the current product regardless of what the caller set.
        server.setServicenum(this.getCurrServiceNum());
        // Duplicate checks run before any write, so a rejected server leaves the table unchanged.
        rmv = this.checkServerBeforeSave(server);
        if (rmv.getStatus() == 1) {
            return rmv;
        }

        // A server counts as authorized when an authorization record exists for its IP; the record
        // is kept so it can be saved again after the server row is written.
        rmv = this.getAuthorizedServerService().getAuthorizedServerByIP(server.getServerip());
        if (rmv.getStatus() == 1) {
            return new ReturnMsgVO(1, "保存服务器信息失败！" + rmv.getMessage());
        }
        List<AuthorizedServerVO> authorizedServerList = (List<AuthorizedServerVO>) rmv.getObject();
        AuthorizedServerVO authorizedServer = null;
        // Only the first matching authorization record is used when several share the IP.
        if (authorizedServerList.size() > 0) {
            authorizedServer = authorizedServerList.get(0);
            server.setAuthorizestatus(AuthorizeStatus.AUTHORIZED.getDesc());
        } else {
            server.setAuthorizestatus(AuthorizeStatus.UNAUTHORIZED.getDesc());
        }

        // Only a database server being saved as selected triggers the clearing step, keeping at
        // most one selected database server per service number.
        String servertype = server.getServertype();
        if (StringUtils.equals(servertype, ServerType.DBSERVER.getDesc())) {
            String isselected = server.getIsselected();
            if (StringUtils.equals(isselected, "Y")) {
                // Clears the flag on all currently selected database servers; if the server being
                // edited was one of them it is set back to 'Y' by the save that follows.
                String sql = "update " + ServerVO.TABLENAME + " set "
                        + ServerVO.ISSELECTED + "='N',"
                        + ServerVO.TS + "='" + DateUtils.getDateString() + "'"
                        + " where " + ServerVO.SERVICENUM + "='" + this.getCurrServiceNum() + "'"
                        + " and " + ServerVO.SERVERTYPE + "='" + ServerType.DBSERVER.getDesc() + "'"
                        + " and " + ServerVO.ISSELECTED + "='Y'";
                Connection conn = DBUtils.getH2Connection();
                // This connection is separate from the one used for the insert or update below and
                // is closed before that one is opened.
                if (conn == null) {
                    errMsg = "获取数据库连接失败！";
                    logger.error("【服务器信息保存错误】-" + errMsg);
                    return new ReturnMsgVO(1, "保存服务器信息失败！" + errMsg);
                }
                Statement stmt = null;
                try {
                    stmt = conn.createStatement();
                    long effect = stmt.executeUpdate(sql);
                    if (effect == -1) {
                        errMsg = "取消其它数据库服务器选择体检设置出现异常，详见日志文件！";
                        logger.error("【服务器信息保存错误】-" + errMsg);
                        return new ReturnMsgVO(1, "保存服务器信息失败！" + errMsg);
                    }
                } catch (Exception e) {
                    errMsg = StringUtils.getExceptionMsg(e);
                    logger.error("【服务器信息保存错误】-" + errMsg, e);
                    return new ReturnMsgVO(1, "保存服务器信息失败！" + errMsg);
                } finally {
                    // Closing here happens before the main save, so each of the two statements
                    // runs on its own connection and the clearing step is already done if the save
                    // later fails.
                    DBUtils.closeConnAndStmt(conn, stmt);
                }
            }
        }

        // The timestamp is set just before writing so inserts and updates both carry the save
        // time.
        server.setTs(DateUtils.getDateString());
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();

                String tablename = ServerVO.TABLENAME;
                List<Field> fieldList = ObjectUtils.getAllField(ServerVO.class);
                long effect;
                // A null id means a new server: insert; otherwise the row with this id is updated.
                // The id column name is passed to both SQL generators.
                if (server.getServerid() == null) {
                    effect = stmt.executeUpdate(DBUtils.generateInsertSQL(tablename, ServerVO.getFiledNames(), fieldList, server, ServerVO.SERVERID));

                    // After an insert the row is read back by its server code, which
                    // checkServerBeforeSave has confirmed unique in this service number, so the
                    // returned server carries the id assigned by the database.
                    String where = ServerVO.SERVERCODE + "='" + this.escapeSql(server.getServercode()) + "'";
                    rmv = this.getServerListByCondition(where);
                    if (rmv.getStatus() == 1) {
                        return rmv;
                    }
                    List<ServerVO> serverList = (List<ServerVO>) rmv.getObject();
                    if (serverList != null) {
                        if (serverList.size() > 0) {
                            server = serverList.get(0);
                        }
                    }
                } else {
                    // Updates rely on the caller's id; the generator builds the statement from
                    // every field found by reflection on ServerVO.
                    effect = stmt.executeUpdate(DBUtils.generateUpdateSQL(tablename, ServerVO.getFiledNames(), fieldList, server, ServerVO.SERVERID));
                }
                // The authorization record is saved again only after a successful write, so it is
                // not touched when the server row failed.
                if (effect == -1) {
                    errMsg = "实体数据插入异常！";
                } else {
                    // Saving the authorization record again after the server row is written keeps
                    // that record in step with the newly stored server, using the object read
                    // before the write.
                    if (authorizedServer != null) {
                        rmv = this.getAuthorizedServerService().saveAuthorizedServer(authorizedServer);
                        if (rmv.getStatus() == 1) {
                            return new ReturnMsgVO(1, "保存服务器信息失败！" + rmv.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【服务器信息保存错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【服务器信息保存错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "保存服务器信息成功！", server);
        } else {
            logger.error("【服务器信息保存错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "保存服务器信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 保存服务器信息检验
     *
     * @param server
     * @return
     */
    @SuppressWarnings("Duplicates")
    private ReturnMsgVO checkServerBeforeSave(ServerVO server) {
        ReturnMsgVO rmv = null;

        // Three independent conditions are built: identity of the server endpoint, code and name;
        // each is checked in that order and the first conflict wins.
        String serverCondition = ServerVO.SERVERIP + "='" + this.escapeSql(server.getServerip()) + "'";
        String serverCodeCondition = ServerVO.SERVERCODE + "='" + this.escapeSql(server.getServercode()) + "'";
        String serverNameCondition = ServerVO.SERVERNAME + "='" + this.escapeSql(server.getServername()) + "'";
        boolean isDB = false;
        // The ultimate flag, read from the controller, relaxes the application-server identity so
        // product directory is not part of it.
        boolean isUltimate = CloudInspect.cloudInspectController.getIsUltimate();
        // A database server is identified by IP, service port, instance and user, so two users on
        // the same instance may be registered separately.
        if (StringUtils.equals(ServerType.DBSERVER.getDesc(), server.getServertype())) {
            isDB = true;
            serverCondition += " and " + ServerVO.SERVICEPORT + "='" + this.escapeSql(server.getServiceport()) + "'"
                    + " and " + ServerVO.DBINSTANCE + "='" + this.escapeSql(server.getDbinstance()) + "'"
                    + " and " + ServerVO.DBUSER + "='" + this.escapeSql(server.getDbuser()) + "'";
        } else {
            // An application server is identified by IP and agent port, plus product home
            // directory when the edition is not ultimate.
            serverCondition += " and " + ServerVO.AGENTPORT + "='" + this.escapeSql(server.getAgentport()) + "'";
            if (!isUltimate) {
                serverCondition += " and " + ServerVO.NCHOME + "='" + this.escapeSql(server.getNchome()) + "'";
            }
        }
        // When editing, the server's own row is excluded from every check; e.g. editing id 5 adds
        // "SERVERID!=5" so keeping its own name does not count as a duplicate.
        if (server.getServerid() != null) {
            String serverIdCondition = ServerVO.SERVERID + "!=" + server.getServerid();
            serverCondition += " and " + serverIdCondition;
            serverCodeCondition += " and " + serverIdCondition;
            serverNameCondition += " and " + serverIdCondition;
        }

        // Each check goes through getServerListByCondition, so duplicates are only detected within
        // the current service number.
        rmv = this.getServerListByCondition(serverCondition);
        if (rmv.getStatus() == 1) {
            return rmv;
        }
        List<ServerVO> serverList = (List<ServerVO>) rmv.getObject();
        if (serverList != null) {
            if (serverList.size() > 0) {
                if (isDB) {
                    return new ReturnMsgVO(1, "服务器信息检查失败！已存在数据库服务器IP、端口、实例和用户一致的记录，不允许保存！");
                } else {
                    if (isUltimate) {
                        return new ReturnMsgVO(1, "服务器信息检查失败！已存在应用服务器IP和云巡检服务端端口一致的记录，不允许保存！");
                    } else {
                        return new ReturnMsgVO(1, "服务器信息检查失败！已存在应用服务器IP、云巡检服务端端口和产品安装目录一致的记录，不允许保存！");
                    }
                }
            }
        }

        // Codes must be unique per service number; saveServerInfo also depends on this when it
        // reloads a new row by code.
        rmv = this.getServerListByCondition(serverCodeCondition);
        if (rmv.getStatus() == 1) {
            return rmv;
        }
        serverList = (List<ServerVO>) rmv.getObject();
        if (serverList != null) {
            if (serverList.size() > 0) {
                return new ReturnMsgVO(1, "服务器信息检查失败！已存在服务器编码相同的记录，不允许保存！");
            }
        }

        // Names are checked last; a conflict here is reported only when the endpoint and code
        // checks both passed.
        rmv = this.getServerListByCondition(serverNameCondition);
        if (rmv.getStatus() == 1) {
            return rmv;
        }
        serverList = (List<ServerVO>) rmv.getObject();
        if (serverList != null) {
            if (serverList.size() > 0) {
                return new ReturnMsgVO(1, "服务器信息检查失败！已存在服务器名称相同的记录，不允许保存！");
            }
        }

        // Status 0 lets saveServerInfo continue to the authorization lookup and the write.
        return new ReturnMsgVO(0, "服务器信息检查通过！");
    }

    /**
     * 删除当前服务器列表中的指定服务器信息
     *
     * @param server
     * @return
     */
    @SuppressWarnings("Duplicates")
    public ReturnMsgVO dropServerInfo(ServerVO server) {
        ReturnMsgVO rmv = null;
        String errMsg = null;

        // Deletes by id alone, without the service-number filter the other statements use.
        String sql = "delete from " + ServerVO.TABLENAME
                + " where " + ServerVO.SERVERID + "=" + server.getServerid();
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                long effect = stmt.executeUpdate(sql);
                if (effect == -1) {
                    errMsg = "服务器信息删除出现异常，详见日志文件！";
                } else {
                    // Only deleting a database server clears the inspection model parameters;
                    // application server deletions keep them.
                    if (StringUtils.equals(ServerType.DBSERVER.getDesc(), server.getServertype())) {
                        //清空巡检模型参数表
                        InspectModelService service = new InspectModelService();
                        service.clearInspectModelParam();
                    }

                    //重新保存服务器IP对应的授权信息
                    rmv = this.getAuthorizedServerService().getAuthorizedServerByIP(server.getServerip());
                    if (rmv.getStatus() == 1) {
                        return new ReturnMsgVO(1, "删除服务器信息失败！" + rmv.getMessage());
                    }
                    List<AuthorizedServerVO> authorizedServerList = (List<AuthorizedServerVO>) rmv.getObject();
                    AuthorizedServerVO authorizedServer = null;
                    if (authorizedServerList.size() > 0) {
                        authorizedServer = authorizedServerList.get(0);
                    }
                    if (authorizedServer != null) {
                        rmv = this.getAuthorizedServerService().saveAuthorizedServer(authorizedServer);
                        if (rmv.getStatus() == 1) {
                            return new ReturnMsgVO(1, "删除服务器信息失败！" + rmv.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【服务器信息删除错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【服务器信息删除错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "删除服务器信息成功！", server);
        } else {
            logger.error("【服务器信息删除错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "删除服务器信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 删除指定服务编号下的全部服务器信息
     *
     * @param serviceNum：服务编号
     * @return
     */
    public ReturnMsgVO dropServerInfo(String serviceNum) {
        ReturnMsgVO rmv = null;
        String errMsg = null;

        // Removes every server of the given service number, not just the current one, and escapes
        // quotes in the number.
        String sql = "delete from " + ServerVO.TABLENAME
                + " where " + ServerVO.SERVICENUM + "='" + this.escapeSql(serviceNum) + "'";
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                long effect = stmt.executeUpdate(sql);
                if (effect == -1) {
                    errMsg = "服务器信息删除出现异常，详见日志文件！";
                } else {
                    //清空巡检模型参数表
                    InspectModelService service = new InspectModelService();
                    // Unlike the single-server delete, parameters are cleared after any successful
                    // bulk delete, whether or not a database server was among the rows.
                    service.clearInspectModelParam();
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【服务器信息删除错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【服务器信息删除错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "删除服务器信息成功！");
        } else {
            logger.error("【服务器信息删除错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "删除服务器信息失败！" + errMsg);
        }
        return rmv;
    }
    
    /**
     * 获取指定服务端已注册的产品信息
     *
     * @param serverip：服务器IP
     * @param agentport：服务器云巡检服务端端口
     * @return
     */
    public ReturnMsgVO getRegProductInfos(String serverip, String agentport, String currnchome) {
        ReturnMsgVO rmv = null;
        String errMsg = null;

        List<String> nchomeRegList = new ArrayList<String>();
        // Returns the product home directories already registered for one agent endpoint (IP plus
        // agent port) in the current service number.
        String sql = "select " + ServerVO.NCHOME + " from " + ServerVO.TABLENAME
                + " where " + ServerVO.SERVICENUM + "='" + this.getCurrServiceNum() + "'"
                + " and " + ServerVO.SERVERIP + "='" + this.escapeSql(serverip) + "'"
                + " and " + ServerVO.AGENTPORT + "='" + this.escapeSql(agentport) + "'";
        // An empty currnchome or "all" returns every home; any other value is excluded, e.g. homes
        // {/a,/b} with currnchome "/a" yields [/b], which lets an edited entry ignore its own
        // home.
        if (StringUtils.isNotEmpty(currnchome)) {
            if (!StringUtils.equals("all", currnchome)) {
                sql += " and " + ServerVO.NCHOME + "!='" + this.escapeSql(currnchome) + "'";
            }
        }
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    // Rows with an empty home are skipped, so the list holds only non-empty
                    // directory strings.
                    String nchome = rs.getString(ServerVO.NCHOME);
                    if (StringUtils.isNotEmpty(nchome)) {
                        nchomeRegList.add(nchome);
                    }
                }
            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【指定服务端已注册的产品信息获取错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【指定服务端已注册的产品信息获取错误】-" + errMsg);
        }
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "获取指定服务端已注册的产品信息成功！", nchomeRegList);
        } else {
            logger.error("【指定服务端已注册的产品信息获取错误】-" + errMsg);
            rmv = new ReturnMsgVO(1, "获取指定服务端已注册的产品信息失败！" + errMsg);
        }
        return rmv;
    }

    /**
     * 获取当前产品信息的服务编号
     *
     * @return
     */
    private String getCurrServiceNum() {
        String currServiceNum;

        // Reads from the static controller each time; calling any query before a current product
        // is set leaves no service number to scope by.
        currServiceNum = CloudInspect.cloudInspectController.getCurrProductInfo().getServicenum();

        return currServiceNum;
    }

    /**
     * 转义SQL字符串常量中的单引号
     *
     * @param value
     * @return
     */
    private String escapeSql(String value) {
        // Doubles each single quote so the value stays inside a quoted SQL literal, e.g. O'Neil
        // becomes O''Neil; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 从ResultSet实体中获取ServerVO对象
     *
     * @param rs
     * @return
     * @throws Exception
     */
    private ServerVO getServerVOFromRS(ResultSet rs) throws Exception {
        // Copies every column by name, so the select list from getFiledNames must contain all of
        // these columns or the lookup throws.
        ServerVO vo = new ServerVO();
        // getLong and getInt return 0 for SQL NULL, so the id fields read here are 0, never null,
        // when a column is empty.
        vo.setServerid(rs.getLong(ServerVO.SERVERID));
        vo.setServicenum(rs.getString(ServerVO.SERVICENUM));
        vo.setServercode(rs.getString(ServerVO.SERVERCODE));
        vo.setServername(rs.getString(ServerVO.SERVERNAME));
        vo.setServertype(rs.getString(ServerVO.SERVERTYPE));
        vo.setServerclassify(rs.getString(ServerVO.SERVERCLASSIFY));
        vo.setServerip(rs.getString(ServerVO.SERVERIP));
        vo.setServermac(rs.getString(ServerVO.SERVERMAC));
        vo.setServiceport(rs.getString(ServerVO.SERVICEPORT));
        vo.setSnmpport(rs.getString(ServerVO.SNMPPORT));
        vo.setJmxport(rs.getString(ServerVO.JMXPORT));
        vo.setManageport(rs.getString(ServerVO.MANAGEPORT));
        vo.setSoapport(rs.getString(ServerVO.SOAPPORT));
        vo.setPatagentport(rs.getString(ServerVO.PATAGENTPORT));
        vo.setMiddlewaretype(rs.getString(ServerVO.MIDDLEWARETYPE));
        vo.setDatasourcename(rs.getString(ServerVO.DATASOURCENAME));
        vo.setDbtype(rs.getString(ServerVO.DBTYPE));
        vo.setDbmemory(rs.getInt(ServerVO.DBMEMORY));
        vo.setDbversion(rs.getString(ServerVO.DBVERSION));
        vo.setDbinstance(rs.getString(ServerVO.DBINSTANCE));
        vo.setDbuser(rs.getString(ServerVO.DBUSER));
        vo.setDbpwd(rs.getString(ServerVO.DBPWD));
        vo.setNchome(rs.getString(ServerVO.NCHOME));
        vo.setServerdesc(rs.getString(ServerVO.SERVERDESC));
        vo.setCommunityname(rs.getString(ServerVO.COMMUNITYNAME));
        vo.setIsselected(rs.getString(ServerVO.ISSELECTED));
        vo.setIscluster(rs.getString(ServerVO.ISCLUSTER));
        vo.setClustertype(rs.getString(ServerVO.CLUSTERTYPE));
        vo.setIspatched(rs.getString(ServerVO.ISPATCHED));
        // Linked ids such as the patch database server, parent, link and main server also come
        // back as 0 when unset.
        vo.setPatchdbserverid(rs.getLong(ServerVO.PATCHDBSERVERID));
        vo.setParentserverid(rs.getLong(ServerVO.PARENTSERVERID));
        vo.setLinkserverid(rs.getLong(ServerVO.LINKSERVERID));
        vo.setAuthorizestatus(rs.getString(ServerVO.AUTHORIZESTATUS));
        vo.setAgentport(rs.getString(ServerVO.AGENTPORT));
        vo.setIsmainserver(rs.getString(ServerVO.ISMAINSERVER));
        vo.setMainserverid(rs.getLong(ServerVO.MAINSERVERID));
        vo.setIsipmap(rs.getString(ServerVO.ISIPMAP));
        vo.setLanip(rs.getString(ServerVO.LANIP));
        vo.setDef1(rs.getString(ServerVO.DEF1));
        vo.setDef2(rs.getString(ServerVO.DEF2));
        vo.setDef3(rs.getString(ServerVO.DEF3));
        vo.setDef4(rs.getString(ServerVO.DEF4));
        vo.setDef5(rs.getString(ServerVO.DEF5));
        vo.setTs(rs.getString(ServerVO.TS));

        return vo;
    }
}
