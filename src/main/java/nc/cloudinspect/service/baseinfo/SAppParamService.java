/*
 * Connects to a database server described by a ServerVO and reads either its business units with
 * their parent unit or its distinct accounting periods. Each public method opens the connection
 * through DBUtils and reads the product version first. It then picks SQL by that version and the
 * server's database type and runs it through a private helper. Finally it closes the connection
 * and wraps the list or the error text in a ReturnMsgVO with status 0 or 1.
 */
package nc.cloudinspect.service.baseinfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.OrgInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SAppParamService {
	private Logger logger = LogManager.getLogger(getClass());
	/**
	 * Only the version from the first row is used, ordered by productcode, among codes starting
	 * with 00 or 10. A value starting with "5." selects the older table layout.
	 */
	private String productVersionSql = "select version from sm_product_version where productcode like '00%' or productcode like '10%' order by productcode ";

	/**
	 * 获取数据库业务单元信息
	 * 
	 * @param server
	 * @return
	 */
	public ReturnMsgVO getDBServerOrgList(ServerVO server) {
		ReturnMsgVO rmv = null;
		String errMsg = null;
		List<OrgInfoVO> orgList = new ArrayList<OrgInfoVO>();
		String dbtype = server.getDbtype();
		rmv = DBUtils.getDBConnection(server);
		// Status 1 means no connection was obtained, so its message is passed on and nothing needs
		// closing.
		if (rmv.getStatus() == 1) {
			return new ReturnMsgVO(1, rmv.getMessage());
		}
		Connection conn = (Connection) rmv.getObject();
		try {
			String ncVersion = getVersion(conn, productVersionSql);
			String sql = null;
			// Only Oracle and SQL Server are accepted. Any other type leaves sql null, so no org
			// query runs and the error is returned.
			if (!(dbtype.equals(DBServerType.Oracle.getDesc()) || dbtype.equals(DBServerType.SqlServer.getDesc()))) {
				errMsg = "当前数据库类型（" + dbtype + "）不支持！";
			} else {
				// Version 5.x keeps units in bd_corp, linked by fathercorp; later versions use
				// org_orgs, filtered to business units. The left self-join keeps units without a
				// parent, and their parent columns come back null.
				if (StringUtils.startsWith(ncVersion, "5.")) {
					sql = "select t.pk_corp as pk_org,t.unitcode as orgcode,t.unitname as orgname,"
							+ "t1.pk_corp as parentpk,t1.unitcode as parentcode,t1.unitname as parentname "
							+ "from bd_corp t left join bd_corp t1 on t1.pk_corp=t.fathercorp";
				} else {
					sql = "select t.pk_org,t.code as orgcode,t.name as orgname,"
							+ "t1.pk_org as parentpk,t1.code as parentcode,t1.name as parentname "
							+ "from org_orgs t left join org_orgs t1 on t1.pk_org=t.pk_fatherorg where t.isbusinessunit='Y'";
				}
			}
			if (!StringUtils.isEmpty(sql)) {
				orgList = getAllOrgInfo(conn, sql);
			}
		} catch (Exception e) {
			errMsg = "查询NC产品版本存在异常：" + e.getMessage();
			logger.error(errMsg);
		} finally {
			// Closed in finally so the connection is released on success, on an unsupported type
			// and on an exception alike.
			DBUtils.closeConnection(conn);
		}
		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "获取数据库服务器基础体检数据成功！", orgList);
		} else {
			rmv = new ReturnMsgVO(1, errMsg);
		}
		return rmv;
	}

	/**
	 * 获取当前数据库会计期间
	 * 
	 * @param server
	 * @return
	 */
	public ReturnMsgVO getDBServerPeriodList(ServerVO server) {
		ReturnMsgVO rmv = null;
		String errMsg = null;
		List<String> periodList = new ArrayList<String>();
		String dbtype = server.getDbtype();
		rmv = DBUtils.getDBConnection(server);
		if (rmv.getStatus() == 1) {
			return new ReturnMsgVO(1, rmv.getMessage());
		}
		Connection conn = (Connection) rmv.getObject();
		try {
			String ncVersion = getVersion(conn, productVersionSql);
			String sql = null;
			if (dbtype.equals(DBServerType.Oracle.getDesc())) {
				// The 5.x layout has no yearmth column, so the value is built from the year in
				// bd_accperiod and the month in bd_accperiodmonth: year Y and month M give "Y-M".
				// Oracle joins strings with || while SQL Server uses +, which is the only
				// difference between the two branches.
				if (StringUtils.startsWith(ncVersion, "5.")) {
					sql = "select distinct yearmth from (select t2.periodyear||'-'||t1.month as yearmth from bd_accperiodmonth t1 left join bd_accperiod t2 on t1.pk_accperiod=t2.pk_accperiod) order by yearmth";
				} else {
					// Later versions store yearmth directly, so both database types share this
					// query.
					sql = "select distinct yearmth from bd_accperiodmonth order by yearmth";
				}
			} else if (dbtype.equals(DBServerType.SqlServer.getDesc())) {
				if (StringUtils.startsWith(ncVersion, "5.")) {
					sql = "select distinct yearmth from (select t2.periodyear+'-'+t1.month as yearmth from bd_accperiodmonth t1 left join bd_accperiod t2 on t1.pk_accperiod=t2.pk_accperiod) order by yearmth";
				} else {
					sql = "select distinct yearmth from bd_accperiodmonth order by yearmth";
				}
			} else {
				errMsg = "当前数据库类型（" + dbtype + "）不支持！";
			}
			if (!StringUtils.isEmpty(sql)) {
				periodList = getAllPeriodInfo(conn, sql);
			}
		} catch (Exception e) {
			errMsg = "查询NC产品版本存在异常：" + e.getMessage();
			logger.error(errMsg);
		} finally {
			DBUtils.closeConnection(conn);
		}

		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "获取数据库服务器基础体检数据成功！", periodList);
		} else {
			rmv = new ReturnMsgVO(1, errMsg);
		}
		return rmv;
	}

	/**
	 * Returns the version from the first row only, or an empty string when there are no rows,
	 * which then counts as not 5.x. Errors are rethrown after the statement is closed, and the
	 * caller's catch turns them into its error message.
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

	private List<OrgInfoVO> getAllOrgInfo(Connection conn, String sql) throws Exception {
		Statement statement = null;
		List<OrgInfoVO> result = new ArrayList<OrgInfoVO>();
		try {
			statement = conn.createStatement();

			ResultSet rs = statement.executeQuery(sql);

			while (rs.next()) {
				OrgInfoVO value = new OrgInfoVO();
				value.setPkorg(rs.getString("pk_org"));
				value.setOrgcode(rs.getString("orgcode"));
				value.setOrgname(rs.getString("orgname"));
				value.setParentpk(rs.getString("parentpk"));
				value.setParentcode(rs.getString("parentcode"));
				value.setParentname(rs.getString("parentname"));
				result.add(value);
			}

			// Sorts by OrgInfoVO's own ordering, so the returned list need not follow the database
			// row order.
			Collections.sort(result);

		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeStatement(statement);
		}
		return result;
	}

	private List<String> getAllPeriodInfo(Connection conn, String sql) throws Exception {
		List<String> resultList = new ArrayList<String>();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				// Rows are added in the order the SQL sorts them, already distinct by yearmth.
				resultList.add(rs.getString("yearmth"));
			}

		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeStatement(statement);
		}
		return resultList;
	}

}
