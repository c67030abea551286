/*
 * Reads company and product information either from the local H2 database through DBUtils, or from
 * a remote SQL Server or Oracle database whose driver is loaded from jars in the lib directory.
 * Company lookups return a three-element list of pk, code and name. They first try active
 * companies with no parent and otherwise fall back to the active company with the lowest code.
 * Other methods delete stored database info for a product, load a properties file into a map, and
 * list product version notes. Each method opens and closes its own resources, and failures are
 * logged and rethrown as Exception.
 */
package nc.cloudinspect.va.impl.pl.c;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.vo.NcToolsDbinfoVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PISDMO {

    private Logger logger = LogManager.getLogger(getClass());

    /**
     * 获取本地库中公司信息
     *
     * @return
     * @throws Exception
     */
    public List<String> getCorpMsg() throws Exception {
        List<String> li = new ArrayList<>();
        //从本地获取主数据信息
        Connection conn = DBUtils.getH2Connection();
        // The driver name picks the SQL dialect: a name containing "server" gets isnull, any other
        // keeps nvl.
        String driverName = conn.getMetaData().getDriverName().toLowerCase();
        PreparedStatement pst = null, pst_last = null;
        ResultSet rs = null, rs_last = null;
        // Null dr counts as 0 and null enablestate as 2, so rows missing either value still pass
        // the filter.
        String sql = "select pk_corp,code,name from org_corp where (pk_fatherorg = '~' or pk_fatherorg = '' or pk_fatherorg is null) and nvl(dr, 0) = 0 and nvl(enablestate, 2) = 2";
        String sql_last = "select pk_corp,code,name from org_corp where nvl(dr, 0) = 0 and nvl(enablestate, 2) = 2 order by code";
        if (driverName.contains("server")) {
            sql = "select pk_corp,code,name from org_corp where (pk_fatherorg = '~' or pk_fatherorg = '' or pk_fatherorg is null) and isnull(dr, 0) = 0 and isnull(enablestate, 2) = 2";
            sql_last = "select pk_corp,code,name from org_corp where isnull(dr, 0) = 0 and isnull(enablestate, 2) = 2 order by code";
        }
        try {
            pst = conn.prepareStatement(sql);
            rs = pst.executeQuery();
            String pk_corp = null;
            String code = null;
            String name = null;
            // Only the first row is read, and this query has no order by, so the database decides
            // which parentless company is returned.
            if (rs.next()) {
                pk_corp = rs.getString("pk_corp");
                code = rs.getString("code");
                name = rs.getString("name");
            }

            // Runs when no parentless row exists or its name is null; the fallback takes the
            // active company with the lowest code.
            if (name == null) {
                pst_last = conn.prepareStatement(sql_last);
                rs_last = pst_last.executeQuery();
                if (rs_last.next()) {
                    pk_corp = rs_last.getString("pk_corp");
                    code = rs_last.getString("code");
                    name = rs_last.getString("name");
                }
            }

            // On success the list has three entries in pk, code, name order; each is null when
            // neither query returns a row.
            li.add(pk_corp);
            li.add(code);
            li.add(name);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new Exception("未能成功生成，请检查数据库信息输入和数据库连接\n" + e.toString(), e);
        } finally {
            // Closes in reverse order of opening, ending with the connection.
            DBUtils.closeResultSet(rs_last);
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(pst_last);
            DBUtils.closeStatement(pst);
            DBUtils.closeConnection(conn);
        }
        return li;
    }

    public List<String> getCorpMsgByDBMsg(List<String> dialogList) throws Exception {
        List<String> li = new ArrayList<>();
        String url = "jdbc:sqlserver://" + dialogList.get(1) + ":" + dialogList.get(2) + ";database=" + dialogList.get(3);
        // The leading digit of the first version whose productcode starts with 10 chooses which
        // company table to query.
        String sql0 = "select version from sm_product_version where productcode like '10%' order by productcode asc";
        String sql = "select pk_corp,code,name from org_corp where (pk_fatherorg = '~' or pk_fatherorg = '' or pk_fatherorg is null) and nvl(dr, 0) = 0 and nvl(enablestate, 2) = 2";
        // The sql1 pair reads bd_corp (unitcode, unitname, unsealed rows) for version 5 databases;
        // the sql pair reads org_corp for all others.
        String sql1 = "select pk_corp,unitcode,unitname from bd_corp where (fathercorp = '~' or fathercorp = '' or fathercorp is null) and nvl(dr, 0) = 0 and nvl(isseal,'N') = 'N'";
        String sql_last = "select pk_corp,code,name from org_corp where  nvl(dr, 0) = 0 and nvl(enablestate, 2) = 2  order by code";
        String sql1_last = "select pk_corp,unitcode,unitname from bd_corp where nvl(dr, 0) = 0 and nvl(isseal,'N') = 'N' order by unitcode";
        String driverClass = "";
        if (dialogList.get(0).contains("server")) {
            driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            sql = "select pk_corp,code,name from org_corp where (pk_fatherorg = '~' or pk_fatherorg = '' or pk_fatherorg is null) and isnull(dr, 0) = 0 and isnull(enablestate, 2) = 2";
            sql1 = "select pk_corp,unitcode,unitname from bd_corp where (fathercorp = '~' or fathercorp = '' or fathercorp is null) and isnull(dr, 0) = 0 and isnull(isseal,'N') = 'N'";
            sql_last = "select pk_corp,code,name from org_corp where  isnull(dr, 0) = 0 and isnull(enablestate, 2) = 2  order by code";
            sql1_last = "select pk_corp,unitcode,unitname from bd_corp where isnull(dr, 0) = 0 and isnull(isseal,'N') = 'N' order by unitcode";
        } else if (dialogList.get(0).contains("oracle")) {
            url = "jdbc:oracle:thin:@" + dialogList.get(1) + ":" + dialogList.get(2) + ":" + dialogList.get(3);
            driverClass = "oracle.jdbc.OracleDriver";
        }
        String user = dialogList.get(4);
        String password = dialogList.get(5);

        URLClassLoader loader = null;
        Connection conn = null;
        Statement stmt0 = null;
        ResultSet rs0 = null;
        Statement stmt = null, stmt_last = null;
        ResultSet rs = null;
        try {
            // 从lib目录下的jar中加载数据库驱动
            File fs = new File("lib");
            // Every .jar in lib, relative to the working directory, goes on a new class loader, so
            // the driver class is looked up among these jars and the parent loader.
            List<URL> us = new ArrayList<>();
            for (File f : fs.listFiles()) {
                if (f.getName().endsWith(".jar")) {
                    us.add(f.toURI().toURL());
                }
            }
            loader = new URLClassLoader(us.toArray(new URL[]{}));
            // The driver is created reflectively and called directly through connect, with user
            // and password passed as Properties.
            Driver driver = (Driver) loader.loadClass(driverClass).getDeclaredConstructor().newInstance();
            Properties info = new Properties();
            info.put("user", user);
            info.put("password", password);
            conn = driver.connect(url, info);

            stmt0 = conn.createStatement();
            stmt = conn.createStatement();

            if (stmt == null) {
                return null;
            }
            rs0 = stmt0.executeQuery(sql0);
            // 取版本号首位，默认为6
            String dbversion = "6";
            if (rs0.next()) {
                // Only the first character is kept, e.g. "5.02" gives "5" and "65" gives "6".
                dbversion = rs0.getString("version").substring(0, 1);
            }
            String pk_corp = null;
            String code = null;
            String name = null;
            // Only a leading 5 selects bd_corp; any other digit, including the default 6 when sql0
            // finds no row, uses org_corp.
            if ("5".equals(dbversion)) {
                rs = stmt.executeQuery(sql1);
                if (rs.next()) {
                    pk_corp = rs.getString("pk_corp");
                    code = rs.getString("unitcode");
                    name = rs.getString("unitname");
                }

                // Same fallback as in getCorpMsg, ordered by unitcode; the first result set is
                // closed before rs is reused for the second query.
                if (name == null) {
                    stmt_last = conn.createStatement();
                    DBUtils.closeResultSet(rs);
                    rs = stmt_last.executeQuery(sql1_last);
                    if (rs.next()) {
                        pk_corp = rs.getString("pk_corp");
                        code = rs.getString("unitcode");
                        name = rs.getString("unitname");
                    }
                }

            } else {
                rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    pk_corp = rs.getString("pk_corp");
                    code = rs.getString("code");
                    name = rs.getString("name");
                }


                if (name == null) {
                    stmt_last = conn.createStatement();
                    DBUtils.closeResultSet(rs);
                    rs = stmt_last.executeQuery(sql_last);
                    if (rs.next()) {
                        pk_corp = rs.getString("pk_corp");
                        code = rs.getString("code");
                        name = rs.getString("name");
                    }
                }
            }


            // Same three-element shape as getCorpMsg; bd_corp's unitcode and unitname fill the
            // code and name slots.
            li.add(pk_corp);
            li.add(code);
            li.add(name);

            return li;
        } catch (Throwable ex) {
            logger.error(ex.getMessage(), ex);
            throw new Exception("未能成功生成，请检查数据库信息输入和数据库连接\n" + ex.toString(), ex);
        } finally {
            DBUtils.closeResultSet(rs0);
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(stmt_last);
            DBUtils.closeStatement(stmt0);
            DBUtils.closeStatement(stmt);
            DBUtils.closeConnection(conn);
            // The class loader is closed last, after the connection that used its driver; a
            // failure to close it is only logged.
            if (loader != null) {
                try {
                    loader.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 删除数据库历史记录数据
     *
     * @param productCode
     */
    public void deleteDbInfo(String productCode) throws Exception{
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DBUtils.getH2Connection();
            // Deletes every stored row for the product code from the NcToolsDbinfoVO table in H2.
            // The code is bound as a parameter, while the table and column names come from
            // constants. Matching no rows is not an error.
            String sql = "delete from " + NcToolsDbinfoVO.TABLENAME + " where " + NcToolsDbinfoVO.PRODUCTCODE + "=?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, productCode);
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error(e.getMessage(),e);
            throw new Exception(e.toString(), e);
        }finally{
            DBUtils.closeConnAndStmt(conn, stmt);
        }
    }

    /**
     * 获取配置文件中的数据库数据信息
     *
     * @param path
     */
    public Map<String, String> getPropertiesFileData(String path) throws Exception{
        Map<String, String> proMap = new HashMap<>();
        Properties pro = new Properties();
        // Reads the file as UTF-8 instead of the ISO-8859-1 that Properties.load(InputStream)
        // assumes, so non-Latin values keep their characters.
        try (InputStreamReader reader = new InputStreamReader(new BufferedInputStream(new FileInputStream(path)), "utf-8")) {
            pro.load(reader);
            String key = null, value = null;
            for (Object obj : pro.keySet()) {
                key = (String) obj;
                value = pro.getProperty(key);
                proMap.put(key, value);
            }
            return proMap;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new Exception("读取配置文件" + path + "时报错！" + e.getMessage(), e);
        }
    }

    /**
     * 获取本地库产品版本集合
     *
     * @return
     */
    public List<String> getDBProductVersions() throws Exception{
        List<String> proName = new ArrayList<>();
        //从本地获取选择的产品信息
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String name = null;
        try {
            conn = DBUtils.getH2Connection();
            String sql = "select note from sm_product_version";
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            // Collects every non-null, non-empty note in the order the query returns them, keeping
            // duplicates; an empty table gives an empty list.
            while (rs.next()) {
                name = rs.getString("note");
                if (name != null && name.length() > 0) {
                    proName.add(name);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new Exception("获取表sm_product_version信息时报错！" + e.getMessage(), e);
        } finally {
            DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
        }
        return proName;
    }
}
