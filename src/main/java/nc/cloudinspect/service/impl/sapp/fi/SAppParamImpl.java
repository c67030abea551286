/*
 * Prepares the period and organization parameters for bill-count comparisons and supplies the
 * query and row helpers that IAIjBillTargetImpl uses. getSAppParamVO pads months, builds
 * year-month strings, and queries bd_accperiodmonth for each period's begin and end dates. It also
 * loads organization codes and names, writing everything into the SAppParamVO in place. The static
 * helpers turn a grouped count query into a map and build a comparison row with its difference.
 */
package nc.cloudinspect.service.impl.sapp.fi;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.OrgInfoVO;
import nc.cloudinspect.service.vo.SAppParamVO;
import nc.cloudinspect.ui.vo.SAppMonthCheckInfoVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SAppParamImpl {

	private Logger logger = LogManager.getLogger(getClass());

	/**
	 * 获取报表对比参数VO
	 * 
	 * @param resultMap
	 */
	public void getSAppParamVO(Map<String, Object> resultMap) {
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		SAppParamVO paramvo = (SAppParamVO) resultMap.get("paramvo");
		String checkyear = paramvo.getCheckYear();
		String checkmonth = paramvo.getCheckMonth();
		// A one-digit month is left-padded: "3" becomes "03", so the date reads "<year>-03" and
		// matches the two-digit month text the period query compares against.
		if (checkmonth.length() == 1) {
			checkmonth = "0" + checkmonth;
		}
		paramvo.setCheckMonth(checkmonth);
		String checkdate = checkyear + "-" + checkmonth;
		paramvo.setCheckDate(checkdate);

		String compareyear = paramvo.getCompareYear();
		String comparemonth = paramvo.getCompareMonth();
		if (comparemonth.length() == 1) {
			comparemonth = "0" + comparemonth;
		}
		paramvo.setCompareMonth(comparemonth);
		String comparedate = compareyear + "-" + comparemonth;
		paramvo.setCompareDate(comparedate);

		String checkDateSql = null;
		String compareDateSql = null;
		String queryOrgNameSql = null;
		String pkOrgs = paramvo.getPkOrgs();

		// 数据库类型为空
		if (StringUtils.isEmpty(dbtype)) {
			logger.error("数据库类型为空！");
		}
		// 不支持该类型数据库
		else if (!StringUtils.equals(dbtype, DBServerType.Oracle.getDesc()) && !StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
			logger.error("数据库类型【" + dbtype + "】尚未支持！");
		}
		// NC版本号为空
		else if (StringUtils.isEmpty(ncVersion)) {
			logger.error("NC版本为空！");
		} else {
			// NC5.X版本
			if (StringUtils.startsWith(ncVersion, "5.")) {
				// A period row is chosen when its begindate text contains the year anywhere and
				// its month equals the padded month. Only the first row returned is used.
				checkDateSql = "select month,begindate,enddate from bd_accperiodmonth where begindate like '%" + checkyear + "%' and month = '" + checkmonth + "'";
				compareDateSql = "select month,begindate,enddate from bd_accperiodmonth where begindate like '%" + compareyear + "%' and month = '" + comparemonth + "'";
				// Both version branches alias their columns to pk_org, orgcode and orgname, so
				// setOrgInfo reads either layout the same way.
				queryOrgNameSql = "select pk_corp as pk_org,unitcode as orgcode,unitname as orgname from bd_corp where pk_corp in (" + pkOrgs + ")";
			} else {
				checkDateSql = "select accperiodmth as month,begindate,enddate from bd_accperiodmonth where begindate like '%" + checkyear + "%' and accperiodmth = '" + checkmonth + "'";
				compareDateSql = "select accperiodmth as month,begindate,enddate from bd_accperiodmonth where begindate like '%" + compareyear + "%' and accperiodmth = '" + comparemonth + "'";
				queryOrgNameSql = "select pk_org,code as orgcode,name as orgname from org_orgs where pk_org in (" + pkOrgs + ")";
			}
		}

		// Each of the three queries has its own try, so a failure in one still lets the others
		// run.
		if (!StringUtils.isEmpty(checkDateSql)) {
			try {
				String[] result = setBeginAndEndDate(conn, checkDateSql);
				// A null result means no period row matched, and the begin and end dates keep
				// whatever values paramvo already held.
				if (result != null) {
					paramvo.setCheckBeginDate(result[0]);
					paramvo.setCheckEndDate(result[1]);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		if (!StringUtils.isEmpty(compareDateSql)) {
			try {
				String[] result = setBeginAndEndDate(conn, compareDateSql);
				if (result != null) {
					paramvo.setCompareBeginDate(result[0]);
					paramvo.setCompareEndDate(result[1]);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		if (!StringUtils.isEmpty(queryOrgNameSql)) {
			try {
				List<OrgInfoVO> result = setOrgInfo(conn, queryOrgNameSql);
				if (result != null) {
					paramvo.setOrgInfoList(result);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns {begindate, enddate} from the first row only, or null when the query returns no
	 * rows. The statement is closed in finally on every path.
	 */
	private String[] setBeginAndEndDate(Connection conn, String sql) throws Exception {
		Statement statement = null;
		String[] result = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			if (rs.next()) {
				result = new String[2];
				result[0] = rs.getString("begindate");
				result[1] = rs.getString("enddate");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeStatement(statement);
		}
		return result;
	}

	/**
	 * Returns an empty list, not null, when no rows match. Collections.sort needs OrgInfoVO to be
	 * Comparable, and the sorted order becomes the row order of the comparison output.
	 */
	private List<OrgInfoVO> setOrgInfo(Connection conn, String sql) throws Exception {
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
				result.add(value);
			}
			Collections.sort(result);
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeStatement(statement);
		}
		return result;
	}

	/**
	 * The query must alias its columns pk_org and num. Each row maps the key to the count as text.
	 * A repeated pk_org overwrites the earlier value.
	 */
	public static Map<String, String> getSAppMonthCheckInfoMaps(final Connection conn, final String sql) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				String key = rs.getString("pk_org");
				String value = rs.getString("num");
				resultMap.put(key, value);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeStatement(statement);
		}
		return resultMap;
	}

	/**
	 * A null count becomes "0" before parsing. The difference is check minus compare: 12 and 10
	 * gives "2", 0 and 5 gives "-5". Text that is not an integer makes Long.parseLong throw
	 * NumberFormatException to the caller.
	 */
	public static SAppMonthCheckInfoVO getSAppMonthCheckInfoVO(String billtype, String orgcode, String orgname, String checkvalue, String comparevalue) throws Exception {
		SAppMonthCheckInfoVO info = new SAppMonthCheckInfoVO();
		info.setOrgcode(orgcode);
		info.setOrgname(orgname);
		info.setBillType(billtype);
		if (checkvalue == null) {
			checkvalue = "0";
		}
		if (comparevalue == null) {
			comparevalue = "0";
		}
		info.setCheckValue(checkvalue);
		info.setCompareValue(comparevalue);
		Long checkLong = Long.parseLong(checkvalue);
		Long compareLong = Long.parseLong(comparevalue);
		long diffLong = checkLong - compareLong;
		info.setDifValue(Long.toString(diffLong));
		return info;
	}
}
