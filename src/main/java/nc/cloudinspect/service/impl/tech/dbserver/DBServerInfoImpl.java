/*
 * Gathers base inspection data from a database server and checks the installed product version.
 * getDBServerInfo opens a connection and reads the database version, plus chosen instance
 * parameters for Oracle, and the product version. It returns these in a map together with the open
 * connection, so target checks can read them by key. getProductVersion(ServerVO, String) compares
 * the installed product version with a registered one and closes its own connection. Both public
 * methods use status 1 with a message for failure and status 0 for success. The private helpers
 * run one query each and close their statement.
 */
package nc.cloudinspect.service.impl.tech.dbserver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.enums.DBServerVersion;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBServerInfoImpl {

    private Logger logger = LogManager.getLogger(getClass());

    /**
     * Maximum patch version over product codes starting "00" or "10".
     * getProductVersion(Connection) weighs it against productVersionSql. The column is aliased
     * "version" because getVersion reads that name.
     */
    private String patchVersionSql = "select max(patchversion) as version from sm_patch_version where productcode like '00%' or productcode like '10%'";

    private String productVersionSql = "select max(version) as version from sm_product_version where productcode like '00%' or productcode like '10%'";

    public ReturnMsgVO getDBServerInfo(ServerVO server) {
        ReturnMsgVO rmv = null;

        String errMsg = null;
        Map<String, Object> resultMap = new HashMap<String, Object>();

        // The type picks which version SQL runs. It must equal the description of one of the two
        // supported DBServerType constants; otherwise the call ends with an unsupported-type
        // message.
        String dbtype = server.getDbtype();
        resultMap.put("dbtype", dbtype);

        // 获取数据库连接
        rmv = DBUtils.getDBConnection(server);
        // Status 1 means no connection was opened; its message is passed on, and there is nothing
        // to close.
        if (rmv.getStatus() == 1) {
            return new ReturnMsgVO(1, rmv.getMessage());
        }
        Connection conn = (Connection) rmv.getObject();
        // The open connection is handed on through the map and is closed here only when the call fails.
        resultMap.put("connection", conn);

        String productVersion = null;
        String dbVersion = null;
        DBServerVersion dbServerVersion = null;
        try {
            // 查询数据库版本
            if (dbtype.equals(DBServerType.SqlServer.getDesc())) {
                String dbVersionSql = "select cast(serverproperty('productversion') as varchar(128)) version";
                String result = getVersion(conn, dbVersionSql);
                dbVersion = result;
                // DBUtils turns the raw version string into a DBServerVersion. A status 1 is kept
                // as the error message, but its object is still read.
                rmv = DBUtils.getDBServerVerison(dbtype, result);
                if (rmv.getStatus() == 1) {
                    errMsg = rmv.getMessage();
                }
                dbServerVersion = (DBServerVersion) rmv.getObject();
            } else if (dbtype.equals(DBServerType.Oracle.getDesc())) {
                String dbVersionSql = "select version from sys.v_$instance";
                String result = getVersion(conn, dbVersionSql);
                dbVersion = result;
                rmv = DBUtils.getDBServerVerison(dbtype, result);
                if (rmv.getStatus() == 1) {
                    errMsg = rmv.getMessage();
                }
                dbServerVersion = (DBServerVersion) rmv.getObject();
                // 按Oracle主版本号选择参数查询SQL
                if (!StringUtils.isEmpty(dbVersion)) {
                    String[] sArray = StringUtils.split(dbVersion, ".");
                    int subV = Integer.parseInt(sArray[0]);
                    String sqlParam = "";
                    if (subV == 10) {
                        sqlParam = "select name, value from sys.v_$parameter where name in ('audit_trail','db_cache_size','db_writer_processes','java_pool_size','large_pool_size','open_cursors','optimizer_dynamic_sampling','optimizer_index_cost_adj','pga_aggregate_target','processes','sga_max_size','sga_target','shared_pool_size','workarea_size_policy') order by name";
                    } else if (subV == 11 || subV == 12 || subV == 18 || subV == 19 || subV == 20) {
                        sqlParam = "select name, value from sys.v_$parameter where name in ('audit_trail','db_cache_size','db_writer_processes','java_pool_size','large_pool_size','memory_max_target','memory_target','open_cursors','optimizer_dynamic_sampling','optimizer_index_cost_adj','pga_aggregate_target','processes','sga_max_size','sga_target','shared_pool_size','workarea_size_policy') order by name";
                    } else {
                        sqlParam = "";
                        logger.error("当前数据库版本【" + dbtype + " " + dbVersion + "】不支持参数设置查询！");
                    }
                    if (!StringUtils.isEmpty(sqlParam)) {
                        Map<String, String> paramMap = new HashMap<String, String>();
                        getDBParams(conn, sqlParam, paramMap);
                        // Parameter names become top-level map keys beside the fixed keys, with
                        // their values as strings.
                        resultMap.putAll(paramMap);
                    }
                }
            } else {
                errMsg = "当前数据库设置的数据库类型【" + dbtype + "】不支持！";
                logger.error(errMsg);
            }

            // The product version is only queried when the version step left no error. Its own
            // catch makes the message say which query failed.
            if (StringUtils.isEmpty(errMsg)) {
                // 产品版本
                try {
                    productVersion = getProductVersion(conn);
                } catch (Exception e) {
                    errMsg = "查询产品版本存在异常：" + e.getMessage();
                    logger.error(errMsg);
                }
            }
        } catch (Exception e) {
            errMsg = "查询数据库版本存在异常：" + e.getMessage();
            logger.error(errMsg);
        }

        // The version keys are added only on success; on failure the map is dropped and only the
        // message is returned.
        if (StringUtils.isEmpty(errMsg)) {
            resultMap.put("dbversion", dbVersion);
            resultMap.put("dbserverversion", dbServerVersion);
            resultMap.put("productversion", productVersion);
            rmv = new ReturnMsgVO(0, "获取数据库服务器基础体检数据成功！", resultMap);
        } else {
            DBUtils.closeConnection(conn);
            rmv = new ReturnMsgVO(1, errMsg);
        }

        return rmv;
    }

    /**
     * Each row is put into the caller's map as name to value, so a repeated name keeps the last
     * row's value. Closing the statement also closes its ResultSet under JDBC, while the
     * connection stays open.
     */
    private void getDBParams(Connection conn, String sql, Map<String, String> resultMap) throws Exception {
        Statement statement = null;
        try {
            statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            while(rs.next()) {
            	resultMap.put(rs.getString("name"), rs.getString("value"));
            }
        } catch (Exception e) {
            throw e;
        } finally {
        	DBUtils.closeStatement(statement);
        }
    }

    /**
     * Only the "version" column of the first row is read; a query with no rows gives "" rather
     * than null.
     */
    private String getVersion(Connection conn, String sql) throws Exception {
        String result = "";
        Statement statement = null;
        try {
            statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                result = rs.getString("version");
            }
        } catch (Exception e) {
            throw e;
        } finally {
        	DBUtils.closeStatement(statement);
        }
        return result;
    }

    /**
     * Returns whichever of the patch and product versions StringUtils.compare ranks higher; on a
     * tie or lower patch version, the product version is kept.
     */
    private String getProductVersion(Connection conn) throws Exception {
        String patchversion = getVersion(conn, this.patchVersionSql);
        String version = getVersion(conn, this.productVersionSql);
        String result = version;
        if (StringUtils.compare(patchversion, version) > 0) {
            result = patchversion;
        }
        return result;
    }

    /**
     * 校验数据库安装产品版本是否与注册版本一致
     *
     * @param server 数据库服务器信息
     * @param prodVersion 注册版本
     * @return 校验结果，成功时附带数据库安装产品版本
     */
    public ReturnMsgVO getProductVersion(ServerVO server, String prodVersion) {
    	ReturnMsgVO rmv = null;
    	String errMsg = null;
        // 获取数据库连接
        rmv = DBUtils.getDBConnection(server);
        if (rmv.getStatus() == 1) {
            return new ReturnMsgVO(1, rmv.getMessage());
        }
        Connection conn = (Connection) rmv.getObject();
        try {
        	// The same two-query lookup that getDBServerInfo uses is repeated here on a fresh
        	// connection.
        	String ncVersion = getProductVersion(conn);
            if (StringUtils.isNotEmpty(ncVersion)) {
            	boolean flag = true;
            	// Rules are tried in order: first by the registered version's prefix, then by the
            	// installed version's leading text. Each rule clears the flag on a mismatch, and
            	// an installed version that fits no rule is a mismatch.
            	if (StringUtils.startsWith(prodVersion, "HRPG")) {
            		// For this registered prefix, any installed version starting "6.3" passes;
            		// otherwise the two versions must be equal.
            		if (!StringUtils.startsWith(ncVersion, "6.3")
            				&& !StringUtils.equals(prodVersion, ncVersion)) {
            			flag = false;
            		}
            	} else if (StringUtils.startsWith(ncVersion, "5")
            			|| StringUtils.startsWith(ncVersion, "6")) {
            		String subV = StringUtils.substring(prodVersion, 2, 5);
                	if (!StringUtils.startsWith(ncVersion, subV)) {
                		flag = false;
                	}
            	} else if (StringUtils.startsWith(ncVersion, "N")) {
            		// The whole registered version must be a prefix of the installed one.
            		if (!StringUtils.startsWith(ncVersion, prodVersion)) {
                		flag = false;
                	}
            	} else if (StringUtils.startsWith(ncVersion, "YonBIP")
            			&& StringUtils.startsWith(prodVersion, "YonBIP高级版")) {
            		// The registered prefix is stripped and the rest trimmed. The one special
            		// suffix requires "SP1" in the installed version. Any other suffix, such as
            		// "2312", must appear as "_2312_", and "SP1" must be absent.
            		String subStr = StringUtils.replace(prodVersion, "YonBIP高级版", "").trim();
            		if (StringUtils.equals("2305(2207SP)", subStr)) {
            			if (!StringUtils.contains(ncVersion, "SP1")) {
            				flag = false;
            			}
            		} else if (!StringUtils.contains(ncVersion, "_" + subStr + "_")
            				|| StringUtils.contains(ncVersion, "SP1")) {
            			flag = false;
            		}
            	} else {
            		flag = false;
            	}
            	if (flag) {
            		rmv = new ReturnMsgVO(0, "数据库安装产品版本获取成功", ncVersion);
            	} else {
            		rmv = new ReturnMsgVO(1, "产品版本不一致！注册云巡检的服务识别码对应产品版本为【" + prodVersion + "】，数据库安装产品版本为【" + ncVersion
                			+ "】。处理方案如下：" + "\n1、使用版本一致的服务识别码注册产品（如已注册，客户端首页右下角切换下当前产品）。" + "\n2、配置版本一致的数据库信息。");
            	}
            } else {
            	// An empty product version, for example from tables with no matching rows, is
            	// reported as a failure.
            	rmv = new ReturnMsgVO(1, "数据库安装产品版本获取失败！");
            }
        } catch (Exception e) {
        	errMsg = "数据库安装产品版本获取存在异常：" + e.getMessage();
            logger.error(errMsg);
            rmv = new ReturnMsgVO(1, errMsg);
        } finally {
        	// Unlike getDBServerInfo, this method closes the connection on every path once it is
        	// opened, whether the check matches, mismatches or throws.
        	DBUtils.closeConnection(conn);
        }
        return rmv;
    }
}
