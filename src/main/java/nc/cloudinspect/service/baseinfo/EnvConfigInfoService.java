/*
 * Reads and writes environment configuration records and their child server and module rows in an
 * H2 database. Each operation opens its own connection through DBUtils and closes it in a finally
 * block. Every method catches exceptions, logs them and reports the outcome as a ReturnMsgVO:
 * status 0 with an optional payload, or status 1 with a message. Saving writes the parent row
 * first, then replaces the server rows and the module rows by deleting all rows for the
 * environment id and batch inserting the new ones. Deleting runs in the reverse order, children
 * before the parent. Module queries can recognise one H2 storage error, rebuild the module table
 * from an agent, and retry once.
 */
package nc.cloudinspect.service.baseinfo;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.ObjectUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.EnvConfigInfoVO;
import nc.cloudinspect.service.vo.EnvConfigModuleInfoVO;
import nc.cloudinspect.service.vo.EnvConfigServerInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 环境配置相关服务
 *
 */
public class EnvConfigInfoService {

    /**
     * Logger named after the runtime class; every failure path writes here before turning the
     * error into a status-1 result.
     */
    private Logger logger = LogManager.getLogger(getClass());

    /**
     * 转义SQL字符串中的单引号
     *
     * @param value
     * @return
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil
        // becomes O''Neil. Null stays null, which Java string concatenation then renders as the
        // text null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 查询环境信息
     *
     * @param where
     * @return
     */
    public ReturnMsgVO getEnvConfigVOs(String where) {
        ReturnMsgVO rmv = null;
        // An empty errMsg means success; any step that sets a non-empty message turns the final
        // result into status 1.
        String errMsg = "";

        List<EnvConfigInfoVO> voList = new ArrayList<EnvConfigInfoVO>();

        // The column list comes from the same getFiledNames used by the insert and update
        // builders, so reads and writes cover the same columns.
        String sql = "select " + EnvConfigInfoVO.getFiledNames() + " from " + EnvConfigInfoVO.TABLENAME;
        if (!StringUtils.isEmpty(where)) {
            // The condition is appended verbatim, so callers must quote and escape any values
            // themselves, as the lookup methods below do with escapeSql.
            sql += " where " + where;
        }

        // A null connection is reported as a failure message rather than an exception.
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;

            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                // Each row is mapped by column name. If an exception occurs mid-loop, the rows
                // already read stay in voList but are discarded, because errMsg is now set.
                while (rs.next()) {
                    EnvConfigInfoVO vo = this.getEnvConfigInfoVOFromRS(rs);
                    voList.add(vo);
                }

            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【环境配置信息查询错误】-" + errMsg, e);
            } finally {
                // Releases the result set, statement and connection even when the query throws.
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【环境配置查询错误】-" + errMsg);
        }

        // Zero matching rows still gives status 0 with an empty list.
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "环境配置查询成功！", voList);
        } else {
            // Failure results carry no payload, only the message.
            rmv = new ReturnMsgVO(1, "环境配置查询失败！" + errMsg);
        }

        return rmv;
    }

    /**
     * 查询预设的环境信息
     *
     * @return
     */
    public ReturnMsgVO getPresetEnvConfig() {
        // The flag is stored as text, so only the exact value Y matches.
        String where = EnvConfigInfoVO.ISPRESET + "='Y'";

        return this.getEnvConfigVOs(where);
    }

    /**
     * 查询启用的环境信息
     *
     * @return
     */
    public ReturnMsgVO getInUseEnvConfig() {
        // Selects rows whose ISUSED column is exactly Y, the same text value updateInUse writes.
        String where = EnvConfigInfoVO.ISUSED + "='Y'";

        return this.getEnvConfigVOs(where);
    }

    /**
     * 根据产品编号，查询环境信息
     *
     * @param serviceNum
     * @return
     */
    public ReturnMsgVO getEnvConfigByServicenum(String serviceNum) {
        // Can match several rows, so the payload is the full list, not a single record.
        String where = EnvConfigInfoVO.SERVICENUM + "='" + escapeSql(serviceNum) + "'";

        return this.getEnvConfigVOs(where);
    }

    /**
     * 根据产品编号和环境名称，查询环境信息
     *
     * @param serviceNum
     * @param envId
     * @param envName
     * @return
     */
    public ReturnMsgVO getEnvConfigByServicenumAndEnvName(String serviceNum, String envId, String envName) {
        String where = EnvConfigInfoVO.SERVICENUM + "='" + escapeSql(serviceNum) + "' and " + EnvConfigInfoVO.ENVNAME + "='" + escapeSql(envName) + "'";
        // When an envId is given, that row is excluded, so checking an existing record does not
        // match the record itself.
        if (!StringUtils.isEmpty(envId)) {
            where += " and " + EnvConfigInfoVO.ENVID + "!='" + escapeSql(envId) + "'";
        }

        ReturnMsgVO rmv = this.getEnvConfigVOs(where);
        // Only a successful query is unwrapped; a status-1 result is returned unchanged with its
        // list-free payload.
        if (rmv.getStatus() == 0) {
            List<EnvConfigInfoVO> voList = (List<EnvConfigInfoVO>) rmv.getObject();
            EnvConfigInfoVO vo = null;
            // With no match the payload is null but the status stays 0, so callers must test the
            // object, not the status, to see whether a duplicate exists.
            if (voList != null && voList.size() > 0) {
                vo = voList.get(0);
            }
            // The query has no ORDER BY, so if several rows match, which one comes first is not
            // fixed.
            rmv = new ReturnMsgVO(0, "环境配置查询成功！", vo);
        }

        return rmv;
    }

    /**
     * 根据产品编号、环境主ip和环境的端口，查询环境信息
     *
     * @param serviceNum
     * @param envId
     * @param envIp
     * @param envPort
     * @return
     */
    public ReturnMsgVO getEnvConfigByServicenumAndEnvIpPort(String serviceNum, String envId, String envIp,
                                                            String envPort) {
        // Matches on product number, main IP and port together; all three are compared as quoted
        // text.
        String where = EnvConfigInfoVO.SERVICENUM + "='" + escapeSql(serviceNum) + "' and " + EnvConfigInfoVO.ENVIP + "='" + escapeSql(envIp)
                + "' and " + EnvConfigInfoVO.ENVPORT + "='" + escapeSql(envPort) + "'";
        // Excludes the current record when envId is given, so the record does not match itself.
        if (!StringUtils.isEmpty(envId)) {
            where += " and " + EnvConfigInfoVO.ENVID + "!='" + escapeSql(envId) + "'";
        }

        ReturnMsgVO rmv = this.getEnvConfigVOs(where);
        // Same unwrapping as the name lookup: on success the payload becomes the first match or
        // null.
        if (rmv.getStatus() == 0) {
            List<EnvConfigInfoVO> voList = (List<EnvConfigInfoVO>) rmv.getObject();
            EnvConfigInfoVO vo = null;
            if (voList != null && voList.size() > 0) {
                vo = voList.get(0);
            }
            rmv = new ReturnMsgVO(0, "环境配置查询成功！", vo);
        }

        return rmv;
    }

    /**
     * 保存环境信息
     *
     * @param vo
     * @return
     */
    public ReturnMsgVO saveEnvConfigInfo(EnvConfigInfoVO vo) {
        ReturnMsgVO rmv = null;
        String errMsg = "";

        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();

                // The reflected field list lets DBUtils read each value from the VO when it builds
                // the SQL.
                List<Field> fieldList = ObjectUtils.getAllField(EnvConfigInfoVO.class);
                String tablename = EnvConfigInfoVO.TABLENAME;

                String envid = vo.getEnvid();
                // The timestamp is set before branching, so both insert and update write a fresh
                // ts.
                vo.setTs(DateUtils.getDateString()); // 设置时间戳信息

                // An empty envid marks a new record; a non-empty one is updated in place.
                if (StringUtils.isEmpty(envid)) {
                    // 新增
                    envid = StringUtils.getUuidWithPrefix(EnvConfigInfoVO.PREFIX);
                    // The key is set on the VO before the SQL is built, so the insert includes it
                    // and the returned VO carries it.
                    vo.setEnvid(envid); // 设置主键

                    long effect = stmt.executeUpdate(DBUtils.generateInsertSQL(tablename,
                            EnvConfigInfoVO.getFiledNames(), fieldList, vo));
                    // executeUpdate returns a row count. Only -1 is treated as failure, so a
                    // statement that touches zero rows still counts as success.
                    if (effect == -1) {
                        errMsg = "实体数据插入异常！";
                    }

                } else {
                    // Updates the row whose ENVID equals the VO's envid, using the same column
                    // list as the insert.
                    long effect = stmt.executeUpdate(DBUtils.generateUpdateSQL(tablename,
                            EnvConfigInfoVO.getFiledNames(), fieldList, vo, EnvConfigInfoVO.ENVID));
                    if (effect == -1) {
                        errMsg = "实体数据插入异常！";
                    }

                }

                // Children are written only after the parent statement succeeded. Servers go
                // first, and modules are skipped if the server save failed.
                if (StringUtils.isEmpty(errMsg)) {
                    // A null or empty server list still deletes the existing server rows, leaving
                    // the environment with none.
                    rmv = this.saveEnvConfigServerVOs(envid, vo.getServerList());
                    if (rmv.getStatus() == 1) {
                        errMsg = rmv.getMessage(); // 保存服务信息失败
                    } else {
                        rmv = this.saveEnvConfigModuleVOs(envid, vo.getModuleList());
                        if (rmv.getStatus() == 1) {
                            errMsg = rmv.getMessage(); // 保存模块信息失败
                        }
                    }
                }

            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【环境配置信息保存错误】-" + errMsg, e);
            } finally {
                // The child saves ran inside this try on their own connections, so this connection
                // stayed open while they worked.
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【环境配置信息保存错误】-" + errMsg);
        }

        if (StringUtils.isEmpty(errMsg)) {
            // Returns the same VO, now holding the generated envid, if any, and the new ts.
            rmv = new ReturnMsgVO(0, "环境配置信息保存成功！", vo);
        } else {
            // A failure in a child step is reported here after the parent statement has already
            // run on its own connection.
            rmv = new ReturnMsgVO(1, "环境配置信息保存失败！" + errMsg);
        }

        return rmv;
    }

    /**
     * 根据环境主键，删除环境信息
     *
     * @param envid
     * @return
     */
    public ReturnMsgVO deleteEnvConfigByEnvid(String envid) {
        ReturnMsgVO rmv = null;
        String errMsg = "";

        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;

            // Built up front but run only after both child deletions succeed.
            String sql = "delete from " + EnvConfigInfoVO.TABLENAME + " where " + EnvConfigInfoVO.ENVID + "='" + escapeSql(envid)
                    + "'";

            try {
                stmt = conn.createStatement();

                // Server rows and then module rows are removed, each through its own connection.
                // The parent row is deleted only if both return status 0.
                rmv = this.deleteEnvConfigServerByEnvid(envid);
                if (rmv.getStatus() == 1) {
                    errMsg = rmv.getMessage(); // 删除环境服务失败
                } else {
                    rmv = this.deleteEnvConfigModuleByEnvid(envid);
                    if (rmv.getStatus() == 1) {
                        errMsg = rmv.getMessage(); // 删除环境模块失败
                    } else {
                        // Deleting an id that does not exist affects zero rows, which is not -1,
                        // so it reports success.
                        long effect = stmt.executeUpdate(sql);
                        if (effect == -1) {
                            errMsg = "实体数据删除异常！";
                        }

                    }
                }

            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【环境配置信息删除错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【环境配置信息删除错误】-" + errMsg);
        }

        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "环境配置信息删除成功！");
        } else {
            rmv = new ReturnMsgVO(1, "环境配置信息删除失败！" + errMsg);
        }

        return rmv;
    }

    /**
     * 根据环境主键，查询环境的服务信息
     *
     * @param envid
     * @return
     */
    public ReturnMsgVO getEnvConfigServerVOs(String envid) {
        ReturnMsgVO rmv = null;
        String errMsg = "";

        List<EnvConfigServerInfoVO> voList = new ArrayList<EnvConfigServerInfoVO>();

        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            // Rows come back sorted by server IP, then by port.
            String sql = "select " + EnvConfigServerInfoVO.getFiledNames() + " from "
                    + EnvConfigServerInfoVO.TABLENAME + " where " + EnvConfigServerInfoVO.ENVID + "='" + escapeSql(envid)
                    + "' order by " + EnvConfigServerInfoVO.ENVSIP + "," + EnvConfigServerInfoVO.ENVSPORT;

            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    EnvConfigServerInfoVO vo = this.getEnvConfigServerInfoVOFromRS(rs);
                    voList.add(vo);
                }

            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【环境服务信息查询错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【环境服务信息查询错误】-" + errMsg);
        }

        // An environment with no servers gives status 0 and an empty list.
        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "环境服务信息查询成功！", voList);
        } else {
            rmv = new ReturnMsgVO(1, "环境服务信息查询失败！" + errMsg);
        }

        return rmv;
    }

    /**
     * 保存环境服务信息
     *
     * @param envid
     * @param serverList
     * @return
     */
    public ReturnMsgVO saveEnvConfigServerVOs(String envid, List<EnvConfigServerInfoVO> serverList) {
        ReturnMsgVO rmv = null;
        String errMsg = "";

        // Uses replace semantics: every server row for the environment is deleted before anything
        // is inserted.
        rmv = this.deleteEnvConfigServerByEnvid(envid);
        if (rmv.getStatus() == 1) {
            errMsg = rmv.getMessage();
        } else {
            // A null or empty list skips the insert, so the result is status 0 with no server rows
            // left.
            if (serverList != null && serverList.size() > 0) {
                // Typed as List<Object> because it is handed to the generic batch insert builder.
                List<Object> voList = new ArrayList<Object>();

                // Each incoming object is changed in place: its envid is forced to this
                // environment, any existing envsid is replaced by a new prefixed id, and ts is
                // refreshed.
                for (EnvConfigServerInfoVO server : serverList) {
                    server.setEnvid(envid);
                    server.setEnvsid(StringUtils.getUuidWithPrefix(EnvConfigServerInfoVO.PREFIX));
                    server.setTs(DateUtils.getDateString());

                    voList.add(server);
                }

                Connection conn = DBUtils.getH2Connection();
                if (conn != null) {
                    Statement stmt = null;
                    try {
                        stmt = conn.createStatement();

                        List<Field> fieldList = ObjectUtils.getAllField(EnvConfigServerInfoVO.class);
                        String tablename = EnvConfigServerInfoVO.TABLENAME;

                        // All servers are inserted by one statement.
                        long effect = stmt.executeUpdate(DBUtils.generateBatchInsertSQL(tablename,
                                EnvConfigServerInfoVO.getFiledNames(), fieldList, voList));
                        if (effect == -1) {
                            // If this insert fails, the earlier delete has already run.
                            errMsg = "实体数据插入异常！";
                        }
                    } catch (Exception e) {
                        errMsg = StringUtils.getExceptionMsg(e);
                        logger.error("【环境服务信息保存错误】-" + errMsg, e);
                    } finally {
                        DBUtils.closeConnAndStmt(conn, stmt);
                    }
                } else {
                    errMsg = "获取数据库连接失败！";
                    logger.error("【环境服务信息保存错误】-" + errMsg);
                }
            }
        }

        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "环境服务信息保存成功！");
        } else {
            rmv = new ReturnMsgVO(1, "环境服务信息保存失败！" + errMsg);
        }

        return rmv;
    }

    /**
     * 根据环境主键，删除环境服务信息
     *
     * @param envid
     * @return
     */
    private ReturnMsgVO deleteEnvConfigServerByEnvid(String envid) {
        ReturnMsgVO rmv = null;
        String errMsg = "";

        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            // Removes every server row for the environment; zero matching rows is still success.
            String sql = "delete from " + EnvConfigServerInfoVO.TABLENAME + " where "
                    + EnvConfigServerInfoVO.ENVID + "='" + escapeSql(envid) + "'";

            try {
                stmt = conn.createStatement();

                long effect = stmt.executeUpdate(sql);
                if (effect == -1) {
                    errMsg = "实体数据删除异常！";
                }

            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【环境服务信息删除错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【环境服务信息删除错误】-" + errMsg);
        }

        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "环境服务信息删除成功！");
        } else {
            rmv = new ReturnMsgVO(1, "环境服务信息删除失败！" + errMsg);
        }

        return rmv;
    }

    /**
     * 根据环境主键，查询环境模块信息
     *
     * @param envid
     * @param server 主服务
     * @param retryFlag 是否重新查询
     * @return
     */
    public ReturnMsgVO getEnvConfigModuleVOs(String envid, ServerVO server, boolean retryFlag) {
        ReturnMsgVO rmv = null;
        String errMsg = "";

        List<EnvConfigModuleInfoVO> voList = new ArrayList<EnvConfigModuleInfoVO>();
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            String sql = "select " + EnvConfigModuleInfoVO.getFiledNames() + " from "
                    + EnvConfigModuleInfoVO.TABLENAME + " where " + EnvConfigModuleInfoVO.ENVID + "='" + escapeSql(envid)
                    + "' order by " + EnvConfigModuleInfoVO.ENVMCODE;

            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    EnvConfigModuleInfoVO vo = this.getEnvConfigModuleInfoVOFromRS(rs);
                    voList.add(vo);
                }

            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【环境模块信息查询错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
            }

            // Recovery is attempted only when retryFlag is true and the error text contains both
            // fragments of the H2 MVStore missing-chunk message. Any other error falls through to
            // a normal failure.
            if (retryFlag) {
                if (StringUtils.contains(errMsg, "General error: \"org.h2.mvstore.MVStoreException: Chunk")
                        && StringUtils.contains(errMsg, "not found")) {
                    // Rebuilding drops the whole module table, so module rows of every environment
                    // are lost. Only this environment's modules are then refilled from the agent.
                    rmv = this.rebuildTable(envid, server);
                    if (rmv.getStatus() == 0) {
                        // 重新查询
                        rmv = this.getEnvConfigModuleVOs(envid, server, false);
                    }

                    // Returns the rebuild failure or the retry result directly, bypassing the
                    // result building below.
                    return rmv;
                }
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【环境模块信息查询错误】-" + errMsg);
        }

        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "环境模块信息查询成功！", voList);
        } else {
            rmv = new ReturnMsgVO(1, "环境模块信息查询失败！" + errMsg);
        }

        return rmv;
    }

    /**
     * 重构表结构
     *
     * @param envid
     * @param server
     * @return
     */
    private ReturnMsgVO rebuildTable(String envid, ServerVO server) {
        ReturnMsgVO rmv = null;
        String errMsg = "";

        // 删除表
        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;

            // Removes the whole module table, not just this environment's rows.
            String dropsql = "drop table " + EnvConfigModuleInfoVO.TABLENAME;
            // The table name and columns are hard-coded here. They must stay in step with
            // EnvConfigModuleInfoVO's TABLENAME and field names, because reads and inserts build
            // their column lists from that class.
            String createsql = "create table envconfig_module_info("
                    + "envmid varchar(20) comment '环境模块主键' primary key,"
                    + "envid varchar(20) not null comment '环境主键',"
                    + "envmcode varchar(20) not null comment '模块编码',"
                    + "envmname varchar(200) not null comment '模块名称',"
                    + "envmversion varchar(100) not null comment '模块版本',"
                    + "def1 varchar(100) comment '自定义字段1',"
                    + "def2 varchar(100) comment '自定义字段2',"
                    + "def3 varchar(100) comment '自定义字段3',"
                    + "def4 varchar(100) comment '自定义字段4',"
                    + "def5 varchar(100) comment '自定义字段5',"
                    + "ts char(19) not null comment '时间戳')";

            try {
                stmt = conn.createStatement();

                // A failed drop is only logged, so the create still runs, for example when the
                // table is already gone.
                try {
                    stmt.executeUpdate(dropsql);
                } catch (Exception e) {
                    logger.error("【删除envconfig_module_info表错误】-" + errMsg, e);
                }

                // A failure here reaches the outer catch and ends the rebuild with status 1.
                stmt.executeUpdate(createsql);

            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【重建envconfig_module_info表错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【重建envconfig_module_info表错误】-" + errMsg);
        }

        // Stops before contacting the agent if the table could not be recreated.
        if (!StringUtils.isEmpty(errMsg)) {
            return new ReturnMsgVO(1, "重建envconfig_module_info表失败！" + errMsg);
        }

        // 重新同步模块信息
        String ip = server.getServerip();
        // The agent is reached at the server's IP and agent port, and nchome tells it which
        // installation to inspect.
        String port = server.getAgentport();
        String nchome = server.getNchome();

        AgentService ump = new AgentService(ip, port);
        rmv = ump.isConnected(nchome);
        // On success, isConnected carries the agent public key as its payload, and that key must
        // be passed to getModuleInfos.
        if (rmv.getStatus() == 0) {
            String agentPubKey = (String) rmv.getObject();

            rmv = ump.getModuleInfos(agentPubKey, nchome);
            if (rmv.getStatus() == 0) {
                List<EnvConfigModuleInfoVO> moduleList = (List<EnvConfigModuleInfoVO>) rmv.getObject();

                // The table is new at this point, so the delete inside saveEnvConfigModuleVOs
                // finds nothing and only inserts run.
                rmv = this.saveEnvConfigModuleVOs(envid, moduleList);
            }
        }

        // The result is from the last step reached: a failed connection check or module fetch is
        // returned as-is, otherwise the save result.
        return rmv;
    }

    /**
     * 保存环境模块信息
     *
     * @param envid
     * @param moduleList
     * @return
     */
    public ReturnMsgVO saveEnvConfigModuleVOs(String envid, List<EnvConfigModuleInfoVO> moduleList) {
        ReturnMsgVO rmv = null;
        String errMsg = "";

        // Same replace semantics as servers: existing modules for the environment are deleted
        // before inserting.
        rmv = this.deleteEnvConfigModuleByEnvid(envid);
        if (rmv.getStatus() == 1) {
            errMsg = rmv.getMessage();
        } else {
            // A null or empty list leaves the environment with no modules and status 0.
            if (moduleList != null && moduleList.size() > 0) {
                List<Object> voList = new ArrayList<Object>();

                // Each module is changed in place: envid forced, a new prefixed envmid assigned,
                // ts refreshed.
                for (EnvConfigModuleInfoVO module : moduleList) {
                    module.setEnvid(envid);
                    module.setEnvmid(StringUtils.getUuidWithPrefix(EnvConfigModuleInfoVO.PREFIX));
                    module.setTs(DateUtils.getDateString());

                    voList.add(module);
                }

                Connection conn = DBUtils.getH2Connection();
                if (conn != null) {
                    Statement stmt = null;
                    try {
                        stmt = conn.createStatement();

                        List<Field> fieldList = ObjectUtils.getAllField(EnvConfigModuleInfoVO.class);
                        String tablename = EnvConfigModuleInfoVO.TABLENAME;

                        // All modules are inserted by a single statement built from the reflected
                        // fields.
                        long effect = stmt.executeUpdate(DBUtils.generateBatchInsertSQL(tablename,
                                EnvConfigModuleInfoVO.getFiledNames(), fieldList, voList));
                        if (effect == -1) {
                            errMsg = "实体数据插入异常！";
                        }
                    } catch (Exception e) {
                        errMsg = StringUtils.getExceptionMsg(e);
                        logger.error("【环境模块信息保存错误】-" + errMsg, e);
                    } finally {
                        DBUtils.closeConnAndStmt(conn, stmt);
                    }
                } else {
                    errMsg = "获取数据库连接失败！";
                    logger.error("【环境模块信息保存错误】-" + errMsg);
                }
            }
        }

        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "环境模块信息保存成功！");
        } else {
            rmv = new ReturnMsgVO(1, "环境模块信息保存失败！" + errMsg);
        }

        return rmv;
    }

    /**
     * 根据环境主键，删除环境模块信息
     *
     * @param envid
     * @return
     */
    private ReturnMsgVO deleteEnvConfigModuleByEnvid(String envid) {
        ReturnMsgVO rmv = null;
        String errMsg = "";

        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;
            // Removes every module row for the environment; zero matching rows is still success.
            String sql = "delete from " + EnvConfigModuleInfoVO.TABLENAME + " where "
                    + EnvConfigModuleInfoVO.ENVID + "='" + escapeSql(envid) + "'";

            try {
                stmt = conn.createStatement();

                long effect = stmt.executeUpdate(sql);
                if (effect == -1) {
                    errMsg = "实体数据删除异常！";
                }

            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【环境模块信息删除错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【环境模块信息删除错误】-" + errMsg);
        }

        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "环境模块信息删除成功！");
        } else {
            rmv = new ReturnMsgVO(1, "环境模块信息删除失败！" + errMsg);
        }

        return rmv;
    }

    /**
     * 更新环境启用标识
     *
     * @param envid
     * @param value
     * @return
     */
    public ReturnMsgVO updateInUse(String envid, String value) {
        ReturnMsgVO rmv = null;
        String errMsg = "";

        Connection conn = DBUtils.getH2Connection();
        if (conn != null) {
            Statement stmt = null;

            // The value is written as given. getInUseEnvConfig matches only the text Y, so any
            // other value leaves the environment out of that query.
            String sql = "update " + EnvConfigInfoVO.TABLENAME + " set " + EnvConfigInfoVO.ISUSED + "='" + escapeSql(value)
                    + "' where " + EnvConfigInfoVO.ENVID + "='" + escapeSql(envid) + "'";

            try {
                stmt = conn.createStatement();

                long effect = stmt.executeUpdate(sql);
                // An unknown envid updates zero rows, which still reports success.
                if (effect == -1) {
                    errMsg = "实体数据更新异常！";
                }

            } catch (Exception e) {
                errMsg = StringUtils.getExceptionMsg(e);
                logger.error("【环境启用标识更新错误】-" + errMsg, e);
            } finally {
                DBUtils.closeConnAndStmt(conn, stmt);
            }
        } else {
            errMsg = "获取数据库连接失败！";
            logger.error("【环境启用标识更新错误】-" + errMsg);
        }

        if (StringUtils.isEmpty(errMsg)) {
            rmv = new ReturnMsgVO(0, "环境启用标识更新成功！");
        } else {
            rmv = new ReturnMsgVO(1, "环境启用标识更新失败！" + errMsg);
        }

        return rmv;
    }

    /**
     * 将结果集转化为VO
     *
     * @param rs
     * @return
     * @throws Exception
     */
    private EnvConfigInfoVO getEnvConfigInfoVOFromRS(ResultSet rs) throws Exception {
        // Columns are read by name, so each constant read here must appear in the getFiledNames
        // select list or getString throws.
        EnvConfigInfoVO vo = new EnvConfigInfoVO();

        vo.setEnvid(rs.getString(EnvConfigInfoVO.ENVID));
        vo.setServicenum(rs.getString(EnvConfigInfoVO.SERVICENUM));
        vo.setEnvname(rs.getString(EnvConfigInfoVO.ENVNAME));
        vo.setEnvip(rs.getString(EnvConfigInfoVO.ENVIP));
        vo.setEnvport(rs.getString(EnvConfigInfoVO.ENVPORT));
        vo.setEnvdataport(rs.getString(EnvConfigInfoVO.ENVDATAPORT));
        vo.setIsused(rs.getString(EnvConfigInfoVO.ISUSED));
        vo.setIspreset(rs.getString(EnvConfigInfoVO.ISPRESET));
        vo.setDef1(rs.getString(EnvConfigInfoVO.DEF1));
        vo.setDef2(rs.getString(EnvConfigInfoVO.DEF2));
        vo.setDef3(rs.getString(EnvConfigInfoVO.DEF3));
        vo.setDef4(rs.getString(EnvConfigInfoVO.DEF4));
        vo.setDef5(rs.getString(EnvConfigInfoVO.DEF5));
        vo.setTs(rs.getString(EnvConfigInfoVO.TS));

        return vo;
    }

    /**
     * 将结果集转化为VO
     *
     * @param rs
     * @return
     * @throws Exception
     */
    private EnvConfigServerInfoVO getEnvConfigServerInfoVOFromRS(ResultSet rs) throws Exception {
        // Maps one server row by column name. Every value, including ts, is read as a string.
        EnvConfigServerInfoVO vo = new EnvConfigServerInfoVO();

        vo.setEnvsid(rs.getString(EnvConfigServerInfoVO.ENVSID));
        vo.setEnvid(rs.getString(EnvConfigServerInfoVO.ENVID));
        vo.setEnvsip(rs.getString(EnvConfigServerInfoVO.ENVSIP));
        vo.setEnvsport(rs.getString(EnvConfigServerInfoVO.ENVSPORT));
        vo.setIsmain(rs.getString(EnvConfigServerInfoVO.ISMAIN));
        vo.setIsumpstarted(rs.getString(EnvConfigServerInfoVO.ISUMPSTARTED));
        vo.setNeedupdate(rs.getString(EnvConfigServerInfoVO.NEEDUPDATE));
        vo.setUmpversion(rs.getString(EnvConfigServerInfoVO.UMPVERSION));
        vo.setJreversion(rs.getString(EnvConfigServerInfoVO.JREVERSION));
        vo.setDef1(rs.getString(EnvConfigServerInfoVO.DEF1));
        vo.setDef2(rs.getString(EnvConfigServerInfoVO.DEF2));
        vo.setDef3(rs.getString(EnvConfigServerInfoVO.DEF3));
        vo.setDef4(rs.getString(EnvConfigServerInfoVO.DEF4));
        vo.setDef5(rs.getString(EnvConfigServerInfoVO.DEF5));
        vo.setTs(rs.getString(EnvConfigServerInfoVO.TS));

        return vo;
    }

    /**
     * 将结果集转化为VO
     *
     * @param rs
     * @return
     * @throws Exception
     */
    private EnvConfigModuleInfoVO getEnvConfigModuleInfoVOFromRS(ResultSet rs) throws Exception {
        // Maps one module row by column name. The columns match those created by rebuildTable.
        EnvConfigModuleInfoVO vo = new EnvConfigModuleInfoVO();

        vo.setEnvmid(rs.getString(EnvConfigModuleInfoVO.ENVMID));
        vo.setEnvid(rs.getString(EnvConfigModuleInfoVO.ENVID));
        vo.setEnvmcode(rs.getString(EnvConfigModuleInfoVO.ENVMCODE));
        vo.setEnvmname(rs.getString(EnvConfigModuleInfoVO.ENVMNAME));
        vo.setEnvmversion(rs.getString(EnvConfigModuleInfoVO.ENVMVERSION));
        vo.setDef1(rs.getString(EnvConfigModuleInfoVO.DEF1));
        vo.setDef2(rs.getString(EnvConfigModuleInfoVO.DEF2));
        vo.setDef3(rs.getString(EnvConfigModuleInfoVO.DEF3));
        vo.setDef4(rs.getString(EnvConfigModuleInfoVO.DEF4));
        vo.setDef5(rs.getString(EnvConfigModuleInfoVO.DEF5));
        vo.setTs(rs.getString(EnvConfigModuleInfoVO.TS));

        return vo;
    }

}
