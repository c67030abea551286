/*
 * Decides whether the database server is a 64-bit build by querying its version text over the JDBC
 * connection found in resultMap. Oracle reads sys.v_$version and looks for "64bit"; SQL Server
 * reads @@version and looks for "(X64)"; any other type is marked not applicable. When an Oracle
 * banner lacks the marker, a second query reads the length of one address in sys.v_$sql and
 * accepts a value containing "16" as 64-bit. Otherwise either database is reported as 32 with
 * ERROR. getDBVersionInfo runs each single-row lookup, and any exception from it ends the check as
 * failed with the exception message.
 */
package nc.cloudinspect.service.impl.tech.dbserver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class DBServerDBBitTargetImpl extends BaseInspectTargetImpl {
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
        ReturnMsgVO rmv = null;
        InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
        String dbtype = (String) resultMap.get("dbtype");
        // The connection is taken from resultMap and is not closed here; only the Statement
        // created for each query is released.
        Connection conn = (Connection) resultMap.get("connection");
        String sql = "";
        String sMark = "";
        if (StringUtils.isEmpty(dbtype)) {
            result.setResultvalue(CompareResult.NULL.getDesc());
            result.setCompareresult(CompareResult.NULL.getDesc());
            result.setIserror("Y");
            result.setIsfailed("Y");
            result.setFailmessage(dbTypeErrStr);
        } else {
            if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
                sql = "select banner as version from sys.v_$version";
                sMark = "64bit";
            } else if (StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
                sql = "select @@version as version";
                sMark = "(X64)";
            } else {
                result.setResultvalue(CompareResult.NULL.getDesc());
                result.setCompareresult(CompareResult.NULL.getDesc());
                result.setIserror("N");
                result.setIsfailed("N");
                result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
            }
            // sql is still empty only when the type was neither Oracle nor SQL Server, which keeps
            // the not-applicable result set just above.
            if (!StringUtils.isEmpty(sql)) {
                try {
                    // Both queries alias their output column as "version", which is the only
                    // column getDBVersionInfo reads.
                    String resultStr = getDBVersionInfo(conn, sql);
                    if (StringUtils.isEmpty(resultStr)) {
                        result.setResultvalue(CompareResult.NULL.getDesc());
                        result.setCompareresult(CompareResult.NULL.getDesc());
                        result.setIserror("Y");
                        result.setIsfailed("Y");
                        result.setFailmessage(failStr);
                    } else {
                        // A non-empty banner means the check itself succeeded; the bit width then
                        // decides only compareresult and iserror.
                        result.setIsfailed("N");
                        result.setFailmessage(succStr);
                        // This is a plain substring test, e.g. a SQL Server banner containing
                        // "(X64)" yields resultvalue "64" and NORMAL.
                        if (StringUtils.contains(resultStr, sMark)) {
                            result.setResultvalue("64");
                            result.setCompareresult(CompareResult.NORMAL.getDesc());
                            result.setIserror("N");
                        } else {
                            if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
                                // This is the fallback for Oracle banners without "64bit": the
                                // address length comes from at most one row (rownum<2). A length
                                // of 16 gives "64" and NORMAL, while a length of 8 gives "32" and
                                // ERROR.
                                sql = "select length(address) version from sys.v_$sql where rownum<2";
                                sMark = "16";
                                resultStr = getDBVersionInfo(conn, sql);
                                if (StringUtils.isEmpty(resultStr)) {
                                    result.setResultvalue(CompareResult.NULL.getDesc());
                                    result.setCompareresult(CompareResult.NULL.getDesc());
                                    result.setIserror("Y");
                                    result.setIsfailed("Y");
                                    result.setFailmessage(failStr);
                                } else {
                                    result.setIsfailed("N");
                                    result.setFailmessage(succStr);
                                    if (StringUtils.contains(resultStr, sMark)) {
                                        result.setResultvalue("64");
                                        result.setCompareresult(CompareResult.NORMAL.getDesc());
                                        result.setIserror("N");
                                    } else {
                                        result.setResultvalue("32");
                                        result.setCompareresult(CompareResult.ERROR.getDesc());
                                        result.setIserror("Y");
                                    }
                                }
                            } else {
                                // SQL Server has no fallback query, so a banner without "(X64)" is
                                // reported directly as 32-bit.
                                result.setResultvalue("32");
                                result.setCompareresult(CompareResult.ERROR.getDesc());
                                result.setIserror("Y");
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    result.setResultvalue(CompareResult.NULL.getDesc());
                    result.setCompareresult(CompareResult.NULL.getDesc());
                    result.setIserror("Y");
                    result.setIsfailed("Y");
                    result.setFailmessage(e.getMessage());
                }
            }
        }
        rmv = new ReturnMsgVO(0, finiStr, result);
        return rmv;
    }

    /**
     * Runs sql and returns the "version" column of the first row, or "" when the query returns no
     * rows. The statement is closed in finally whether or not the query throws, and exceptions
     * pass to execTarget unchanged.
     */
    private String getDBVersionInfo(Connection conn, String sql) throws Exception {
        String result = "";
        Statement statement = null;
        try {
            statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                result = rs.getString("version");
            }
            return result;
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeStatement(statement);
        }
    }
}
