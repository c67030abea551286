/*
 * Checks whether the alert registered as 'ic_month_alert' in pub_alertregistry is enabled and
 * stores "是" or "否" as the target value. execTarget validates the database type and version from
 * resultMap, and getICMonthlyWarningTarget runs the query and turns the enabled column into that
 * answer.
 */
package nc.cloudinspect.service.impl.app.scm;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

/**
 * 巡检目标的执行实现
 * 
 *
 */
public class ICMonthlyWarningTargetImpl extends BaseInspectTargetImpl {
	
	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		
		String sql = "";
		if (StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc()) ||
				StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
			if (StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			} else {
				// The product version is only checked for being non-empty here; it does not change
				// the query.
				sql = "select enabled from pub_alertregistry where alertname ='ic_month_alert'";
			}
		} else {
			// Unsupported database types are not flagged as errors; the type is appended to the
			// message instead.
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
		}
		
		if (!StringUtils.isEmpty(sql)) {
			try {
				String resultStr = this.getICMonthlyWarningTarget(conn, sql);
				// On success the target value is the "是"/"否" string, not the raw column value.
				result.setApptargetvalue(resultStr);
				result.setIserror("N");
				result.setIsfailed("N");
				result.setFailmessage(succStr);
				
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(e.getMessage());
			}
		}
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}
	
	private String getICMonthlyWarningTarget(Connection conn, String sql) throws Exception {
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			// Only the first row is examined, since both branches return; e.g. enabled 'N' or null
			// gives "否" and 'Y' gives "是".
			while (rs.next()) {
				String result = rs.getString("enabled");
				if (!StringUtils.equals(result, "Y")) {
					return "否";
				}
				return "是";
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeStatement(statement);
		}
		// No matching registry row is reported as "否", the same as a disabled alert.
		return "否";
	}
	
}
