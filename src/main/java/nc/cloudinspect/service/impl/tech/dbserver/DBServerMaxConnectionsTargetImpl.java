/*
 * Rates SQL Server's maximum connection setting against the minimum held in the target value. The
 * setting is queried over the JDBC connection stored in resultMap. A reading at or above the
 * minimum is NORMAL, and a reading below it is LOW. Only the SQL Server type is rated: other types
 * are not applicable and a missing type fails. No reply or an exception marks the check failed,
 * while unparseable numbers give ERROR.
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
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class DBServerMaxConnectionsTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget (Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult (recordid, server, stepid, target);
		String dbtype = (String)resultMap.get("dbtype");
		Connection conn = (Connection)resultMap.get("connection");
		if (StringUtils.isEmpty(dbtype)) {
			result.setResultvalue(CompareResult.NULL.getDesc());
			result.setCompareresult(CompareResult.NULL.getDesc());
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else if (StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) { 
		    String errMsg = "";
		    // The alias lets the single returned value be read as the JSON field max_connections
		    // below.
		    String sql = "select @@max_connections as max_connections";
		    try {
				String resultValue = DBUtils.getQueryData(conn, sql);
				if (StringUtils.isEmpty(resultValue)) {
					result.setResultvalue(CompareResult.NULL.getDesc());
					result.setCompareresult(CompareResult.NULL.getDesc());
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(failStr);
				} else {
				    JSONArray jsonArray = JSONArray.parseArray(resultValue);
				    result.setIsfailed("N");
				    result.setFailmessage(succStr);
				    int size = jsonArray.size();
				    // An empty array still counts as a run check, since isfailed stays N, but it
				    // carries no value and is flagged as an error.
				    if (size < 1) {
						result.setResultvalue(CompareResult.NULL.getDesc());
						result.setCompareresult(CompareResult.NULL.getDesc());
						result.setIserror("Y");
				    } else {
						JSONObject json = jsonArray.getJSONObject(0);
						String maxConns = json.getString("max_connections");
						// The raw field text is stored before parsing, so it stays as the result
						// value even if parsing fails.
						result.setResultvalue(maxConns);
						try {
						    long rLong = Long.parseLong(maxConns);
						    String sValue =result.getTargetvalue();
						    try {
								long sLong = Long.parseLong(sValue);
								result.setIsfailed("N");
								result.setFailmessage(succStr);
								// With a minimum of 1000, a reading of 1000 or 1500 is NORMAL and
								// a reading of 500 is LOW.
								if (rLong >= sLong) {
									result.setCompareresult(CompareResult.NORMAL.getDesc());
									result.setIserror("N");
								} else {
									result.setCompareresult(CompareResult.LOW.getDesc());
									result.setIserror("Y");
								}
						    } catch (Exception e) {
						    	logger.error(e.getMessage(),e);
								// A non-numeric minimum yields ERROR, and the message comes from
								// getStandardString with the fixed text 32767 and the bad minimum.
								errMsg = getStandardString("32767", sValue);
								result.setCompareresult(CompareResult.ERROR.getDesc());
								result.setIserror("Y");
								result.setIsfailed("Y");
								result.setFailmessage(errMsg);
						    }
						} catch (Exception e) {
						    // getResultString receives the whole query text resultValue, not the
						    // max_connections field.
						    errMsg = getResultString(resultValue);
						    logger.error(e.getMessage(),e);
						    result.setCompareresult(CompareResult.ERROR.getDesc());
							result.setIserror("Y");
							result.setIsfailed("Y");
							result.setFailmessage(errMsg);
						}
				    }
				}
		    } catch (Exception e) {
		    	// Only the message is logged here, without the stack trace, and the result is
		    	// cleared to NULL and marked failed.
		    	errMsg = e.getMessage();
		    	logger.error(errMsg);
				result.setResultvalue(CompareResult.NULL.getDesc());
				result.setCompareresult(CompareResult.NULL.getDesc());
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(errMsg);
		    }
		} else {
			// Types other than SQL Server are not applicable: the result is neither failed nor in
			// error, and the type is named in the message.
			result.setResultvalue(CompareResult.NULL.getDesc());
			result.setCompareresult(CompareResult.NULL.getDesc());
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr+"("+dbtype+")");
		}
		// Status 0 and finiStr are returned for every outcome, and pass or fail is read from
		// result.
		rmv = new ReturnMsgVO(0,finiStr,result);
		return rmv;
	}
}
