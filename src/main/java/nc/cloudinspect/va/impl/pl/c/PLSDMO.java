/*
 * Reads and writes the product licence table through JDBC, opening one connection from
 * DBUtils.getH2Connection per call. Rows are matched by product code without regard to case: the
 * code is uppercased and compared with upper() of the column. impProductLicKey replaces a
 * product's row, queryLicData and queryStoredValue read it, and saveStoredValue updates or creates
 * it. isExistsPlnColumn and addPlnColumn check for and add the PLN column, choosing their SQL from
 * the JDBC driver name. Each method closes its own resources in finally.
 */
package nc.cloudinspect.va.impl.pl.c;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.vo.VaProductLicVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PLSDMO {

	private Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * 导入产品授权
	 *
	 * @param productCode
	 * @param licData
	 * @param pln
	 * @throws Exception
	 */
	public void impProductLicKey(String productCode, String licData, String pln) throws Exception {

		Connection conn = null;
		PreparedStatement stmt = null;

		try {

			conn = DBUtils.getH2Connection();

			// A null product code throws here, after the connection is opened but before any SQL
			// runs; the error is logged and rethrown, and finally still closes the connection.
			productCode = productCode.toUpperCase();

			// 先删除该产品之前的产品授权
			String deleteSql = "delete from " + VaProductLicVO.TABLENAME
					+ " where upper(" + VaProductLicVO.PRODUCTCODE + ")=?";
			// The delete removes every row whose code matches regardless of case, so after the
			// insert the product has one row. The insert does not write the reserved column, so a
			// value stored earlier by saveStoredValue does not survive a re-import.
			stmt = conn.prepareStatement(deleteSql);
			stmt.setString(1, productCode);

			stmt.executeUpdate();

			// The delete statement is closed before stmt is reused, because finally closes only
			// the last statement assigned.
			DBUtils.closeStatement(stmt);

			// 插入到数据库
			String insertSql = "insert into " + VaProductLicVO.TABLENAME + "("
					+ VaProductLicVO.PKPRODUCTLIC + ","
					+ VaProductLicVO.PRODUCTCODE + ","
					+ VaProductLicVO.LICENCEDATA + "," + VaProductLicVO.PLN
					+ "," + VaProductLicVO.DR + "," + VaProductLicVO.TS
					+ ") values (?, ?, ?, ?,?,?)";
			stmt = conn.prepareStatement(insertSql);
			// The key is a 19-character id from getUUID, DR is set to 0 and TS to the current date
			// string.
			stmt.setString(1, this.getUUID());
			stmt.setString(2, productCode);
			stmt.setString(3, licData);
			stmt.setString(4, pln);
			stmt.setInt(5, 0);
			stmt.setString(6, DateUtils.getDateString());

			stmt.executeUpdate();

		} catch (Exception e) {

			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			DBUtils.closeConnAndStmt(conn, stmt);
		}

	}

	/**
	 * 查询产品授权内容
	 *
	 * @param productCode
	 * @return
	 * @throws Exception
	 */
	public String[] queryLicData(String productCode) throws Exception {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String licData = null;
		String pln = null;

		try {

			conn = DBUtils.getH2Connection();
			// 查询产品授权表信息
			productCode = productCode.toUpperCase();
			String querySql = "select " + VaProductLicVO.LICENCEDATA + ","
					+ VaProductLicVO.RESERVED + "," + VaProductLicVO.PLN
					+ " from " + VaProductLicVO.TABLENAME + " where upper("
					+ VaProductLicVO.PRODUCTCODE + ")=?";
			stmt = conn.prepareStatement(querySql);
			stmt.setString(1, productCode);
			rs = stmt.executeQuery();
			// No matching row gives null, not an empty array; with several matching rows, only the
			// first one returned is read.
			if (!rs.next()) {
				return null;
			}

			// Columns 1 and 3 are the licence data and PLN, returned in that order as {licData,
			// pln}, and either may be null.
			licData = rs.getString(1);
			pln = rs.getString(3);

			String[] plMsg = { licData, pln };
			return plMsg;

		} catch (Exception e) {

			logger.error(e.getMessage(), e);
			throw e;
		} finally {

			DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
		}

	}

	/**
	 * 查询保留字段内容
	 *
	 * @param productCode
	 * @return
	 * @throws Exception
	 */
	public String queryStoredValue(String productCode) throws Exception {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String reserved = null;

		try {

			conn = DBUtils.getH2Connection();
			// 查询产品授权表信息
			productCode = productCode.toUpperCase();
			String querySql = "select " + VaProductLicVO.RESERVED + " from "
					+ VaProductLicVO.TABLENAME + " where upper("
					+ VaProductLicVO.PRODUCTCODE + ")=?";
			stmt = conn.prepareStatement(querySql);
			stmt.setString(1, productCode);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}

			reserved = rs.getString(1);
			// Null, empty and whitespace-only values are all reported as null, so callers cannot
			// tell a blank value from a missing row.
			if (reserved == null || reserved.trim().length() <= 0) {
				reserved = null;
				return null;
			}

			return reserved;

		} catch (Exception e) {

			logger.error(e.getMessage(), e);
			throw e;
		} finally {

			DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
		}

	}

	/**
	 * 保存保留字段内容
	 *
	 * @param productCode
	 * @param storedValue
	 * @throws Exception
	 */
	public void saveStoredValue(String productCode, String storedValue) throws Exception {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String pkProductLic = null;

		try {

			conn = DBUtils.getH2Connection();
			// 按产品编码查询主键：存在则更新保留字段，不存在则新增一条数据
			productCode = productCode.toUpperCase();
			String querySql = "select " + VaProductLicVO.PKPRODUCTLIC + " from "
					+ VaProductLicVO.TABLENAME + " where upper("
					+ VaProductLicVO.PRODUCTCODE + ")=?";
			stmt = conn.prepareStatement(querySql);
			stmt.setString(1, productCode);
			rs = stmt.executeQuery();
			// Only the first matching key is taken. If there is no row, or the key is null or
			// blank, a new row is inserted below; otherwise the reserved column of that row is
			// updated.
			if (rs.next()) {
				pkProductLic = rs.getString(1);
			}

			// The query's result set and statement are closed before stmt is reassigned, since
			// finally closes only the last ones.
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);

			if (pkProductLic == null || pkProductLic.trim().length() == 0) {
				// 如果不存在则插入一条数据
				String insertSql = "insert into " + VaProductLicVO.TABLENAME
						+ " (" + VaProductLicVO.PKPRODUCTLIC + ","
						+ VaProductLicVO.RESERVED + ","
						+ VaProductLicVO.PRODUCTCODE + ","
						+ VaProductLicVO.DR + ") values (?, ?, ?, ?)";
				// The inserted row carries only key, reserved value, code and DR. Licence data,
				// PLN and TS stay unset until impProductLicKey replaces the row.
				stmt = conn.prepareStatement(insertSql);
				stmt.setString(1, this.getUUID());
				stmt.setString(2, storedValue);
				stmt.setString(3, productCode);
				stmt.setInt(4, 0);
				stmt.executeUpdate();
			} else {

				String updateSql = "update " + VaProductLicVO.TABLENAME
						+ " set " + VaProductLicVO.RESERVED + "=? where "
						+ VaProductLicVO.PKPRODUCTLIC + "=?";
				stmt = conn.prepareStatement(updateSql);
				stmt.setString(1, storedValue);
				stmt.setString(2, pkProductLic);
				stmt.executeUpdate();
			}

		} catch (Exception e) {

			logger.error(e.getMessage(), e);
			throw e;
		} finally {

			DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
		}

	}

	/**
	 * 检查是否存在【PLN】字段
	 *
	 * @return
	 * @throws Exception
	 */
	public boolean isExistsPlnColumn() throws Exception {

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "";

		try {

			conn = DBUtils.getH2Connection();

			// 检索查询表结构语句
			String dbTypeName = conn.getMetaData().getDriverName().toLowerCase();
			if (dbTypeName.contains("oracle")) {
				sql = "select 1 from user_tab_columns where table_name=upper('" + VaProductLicVO.TABLENAME + "')" + " and column_name=upper('" + VaProductLicVO.PLN + "')";
			} else if (dbTypeName.contains("server")) {
				sql = "select 1 from information_schema.columns where table_name=upper('" + VaProductLicVO.TABLENAME + "')" + " and column_name=upper('" + VaProductLicVO.PLN + "')";
			} else { // 默认为Oracle
				sql = "select 1 from user_tab_columns where table_name=upper('" + VaProductLicVO.TABLENAME + "')" + " and column_name=upper('" + VaProductLicVO.PLN + "')";
			}

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			return rs.next(); // 检索到数据，返回true；否则，返回false
		} catch (Exception e) {
			// Any failure, including a failed query, is reported as false, so the caller then goes
			// on to attempt addPlnColumn.
			logger.error("检查【PLN】是否存在时发生异常，认定【PLN】字段不存在！" + e.getMessage(), e);
			return false;
		} finally {
			DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
		}

	}

	/**
	 * 增加【PLN】字段
	 *
	 * @throws Exception
	 */
	public void addPlnColumn() throws Exception {

		Connection conn = null;
		Statement stmt = null;
		String sql = "";

		try {

			conn = DBUtils.getH2Connection();

			// 表结构变更语句
			String dbTypeName = conn.getMetaData().getDriverName().toLowerCase();
			// The column type follows the same driver-name choice: varchar(1024) for names
			// containing "server", varchar2(1024) for all others.
			if (dbTypeName.contains("oracle")) {
				sql = "alter table " + VaProductLicVO.TABLENAME + " add " + VaProductLicVO.PLN + " varchar2(1024)";
			} else if (dbTypeName.contains("server")) {
				sql = "alter table " + VaProductLicVO.TABLENAME + " add " + VaProductLicVO.PLN + " varchar(1024)";
			} else { // 默认为Oracle
				sql = "alter table " + VaProductLicVO.TABLENAME + " add " + VaProductLicVO.PLN + " varchar2(1024)";
			}

			stmt = conn.createStatement();
			stmt.execute(sql);
		} catch (Exception e) {
			logger.error("增加【PLN】字段报错！" + e.getMessage(), e);
			throw new Exception("增加【PLN】字段报错！" + e.getMessage(), e);
		} finally {
			DBUtils.closeConnAndStmt(conn, stmt);
		}

	}

	/**
	 * 获取UUID
	 *
	 * @return
	 */
	private String getUUID() {
		// A random UUID's 36-character string loses its 4 hyphens, leaving 32 hex digits, and the
		// first 19 are kept; for example, 550e8400-e29b-41d4-a716-446655440000 becomes
		// 550e8400e29b41d4a71.
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		return uuid.substring(0, 19);
	}
}
