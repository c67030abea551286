/*
 * Checks how statistics are kept up for the database, using the type and the open JDBC connection
 * stored in resultMap, and fills one InspectResultVO that is returned inside a ReturnMsgVO. For
 * Oracle it reads the schema's ANALYZE_TB jobs from dba_jobs and passes when the spacing between
 * the last and next run is between one and thirty. For SQL Server it passes when automatic
 * statistics creation and automatic statistics update are both on for the configured database. A
 * missing type is a failed check, while any other type is reported as not applicable.
 */
package nc.cloudinspect.service.impl.tech.dbserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class DBServerInformationGatherTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		// The result is set up from the record, server, step and target; the branches below fill
		// in its value, comparison, error and failure fields. Failure marks a check that could not
		// run, and error marks a bad outcome.
		InspectResultVO result = getInitInspectResult (recordid, server, stepid, target);
		String dbtype = (String)resultMap.get("dbtype");
		Connection conn = (Connection)resultMap.get("connection");
		if (StringUtils.isEmpty(dbtype)) {
			result.setResultvalue(CompareResult.NULL.getDesc());
			result.setCompareresult(CompareResult.NULL.getDesc());
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())){
			// The schema user is upper-cased and each single quote is doubled so the name stays
			// inside the SQL string literal. The to_char masks produce text that matches the Java
			// pattern used to parse the dates below.
			String sql = "select job,what,to_char(last_date,'yyyy/MM/dd HH24:mi:ss') as last_date," + 
					"to_char(next_date,'yyyy/MM/dd HH24:mi:ss') as next_date,failures " + 
					"from dba_jobs where schema_user= '" + 
					server.getDbuser().toUpperCase().replace("'", "''")+ "' and what like 'ANALYZE_TB;%'";
			try {
				String resultStr = DBUtils.getQueryData(conn, sql);
				// No text from the query counts as a failed check. An empty array is different: it
				// means the query ran but found no job, and it is rated 否 with ERROR.
				if (StringUtils.isEmpty(resultStr)) {
					result.setResultvalue(CompareResult.NULL.getDesc());
					result.setCompareresult(CompareResult.NULL.getDesc());
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(failStr);
				} else {
					JSONArray jsonArray = JSONArray.parseArray(resultStr);
					result.setIsfailed("N");
					result.setFailmessage(succStr);
					if (jsonArray.size() < 1) {
						result.setResultvalue("否");
						result.setCompareresult(CompareResult.ERROR.getDesc());
						result.setIserror("Y");
					} else {
						// Only the first matching job is examined, and any further rows are
						// ignored.
						JSONObject json = jsonArray.getJSONObject(0);
						String last_date = json.getString("last_date");
						String next_date = json.getString("next_date");
						// A job that has never run or has no next run has a missing date and fails
						// the check.
						if (StringUtils.isEmpty(last_date) || StringUtils.isEmpty(next_date)) {
							result.setResultvalue("否");
							result.setCompareresult(CompareResult.ERROR.getDesc());
							result.setIserror("Y");
						} else {
							String formatStr = "yyyy/MM/dd HH:mm:ss";
							// The window is 1 to 30 inclusive. If getDateSpace yields 7 for the
							// two times, the check passes. A result of 0 or 31 fails it.
							int days= DateUtils.getDateSpace(last_date,next_date, formatStr);
							if (days >0 && days<=30) {
								result.setResultvalue("是");
								result.setCompareresult(CompareResult.NORMAL.getDesc());
								result.setIserror("N");
							} else {
								result.setResultvalue("否");
								result.setCompareresult(CompareResult.ERROR.getDesc());
								result.setIserror("Y");
							}
						}
					}

				}
			} catch (Exception e) {
				// Any exception, including a JSON parse error or a date that does not match
				// formatStr, marks the check failed with the exception message.
				logger.error(e.getMessage(),e);
				result.setResultvalue(CompareResult.NULL.getDesc());
				result.setCompareresult(CompareResult.NULL.getDesc());
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(e.getMessage());
			}
		} else if (StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
			// String.valueOf turns a null instance name into the text null, and quotes are doubled
			// as in the Oracle query.
			String sql = "select is_auto_update_stats_async_on,is_auto_create_stats_on ," + 
					"is_auto_update_stats_on from sys.databases where name = '"
					+ String.valueOf(server.getDbinstance()).replace("'", "''") + "'";
			try {
				String resultStr = DBUtils.getQueryData(conn, sql);
				if (StringUtils.isEmpty(resultStr)) {
					result.setResultvalue(CompareResult.NULL.getDesc());
					result.setCompareresult(CompareResult.NULL.getDesc());
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(failStr);
				} else {
					JSONArray jsonArray = JSONArray.parseArray(resultStr);
					result.setIsfailed("N");
					result.setFailmessage(succStr);
					if (jsonArray.size() < 1) {
						result.setResultvalue("否");
						result.setCompareresult(CompareResult.ERROR.getDesc());
						result.setIserror("Y");
					} else {
						JSONObject json = jsonArray.getJSONObject(0);
						String is_auto_create_stats_on = json.getString("is_auto_create_stats_on");
						String is_auto_update_stats_on = json.getString("is_auto_update_stats_on");
						// The flags are compared as the text 1, so both columns must read exactly
						// 1. Any other value, or a missing column, rates 否 with ERROR.
						String sStr = "1";
						if (StringUtils.equals(is_auto_create_stats_on, sStr) && 
								StringUtils.equals(is_auto_update_stats_on, sStr)) {
							result.setResultvalue("是");
							result.setCompareresult(CompareResult.NORMAL.getDesc());
							result.setIserror("N");
						} else {
							result.setResultvalue("否");
							result.setCompareresult(CompareResult.ERROR.getDesc());
							result.setIserror("Y");
						}
					}
				} 
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
				result.setResultvalue(CompareResult.NULL.getDesc());
				result.setCompareresult(CompareResult.NULL.getDesc());
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(e.getMessage());
			}
		} else {
			// Types other than Oracle and SQL Server are not applicable: the result is neither
			// failed nor in error, and the message carries the type.
			result.setResultvalue(CompareResult.NULL.getDesc());
			result.setCompareresult(CompareResult.NULL.getDesc());
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr+"("+dbtype+")");
		}
		// Status 0 and finiStr are returned whatever the outcome, and the real verdict travels
		// inside result.
		rmv = new ReturnMsgVO(0,finiStr,result);
		return rmv;
	}

}
