/*
 * Builds, for one inspection record, a month-to-date table of how many distinct users were active
 * in each hour of each day, read from an operation log on an Oracle database. execTarget takes the
 * database type, product version and an open JDBC connection from resultMap, picks one of two
 * query variants by version prefix, and leaves the SQL empty whenever it cannot query.
 * getOperateLogVOs runs the pivoted query and maps each row into an OperateLogVO. The rows are
 * written as a JSON array to a file in the report directory, and the outcome is recorded on the
 * InspectResultVO returned inside a ReturnMsgVO.
 */
package nc.cloudinspect.service.impl.app.sysplatform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.vo.OperateLogVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 在线用户时段分布
 */
public class OnlineTimeDisTargetImpl extends BaseInspectTargetImpl {

	/**
	 * Runs the target and reports its outcome only through the result flags and message, never by
	 * throwing: every path ends in the same ReturnMsgVO construction at the bottom.
	 */
	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
			InspectTargetVO target, Map<String,Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid,server,stepid,target);
		// resultMap must hold these three entries with these exact types, since the casts fail on
		// any other type; the connection is used but not closed here, so the caller keeps
		// ownership of it.
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		// sql stays empty on every branch that cannot query, and the emptiness check after the
		// branches is what skips the database step.
		String sql = "";
		// A missing database type counts as both an error and a failure, with no file produced.
		if (StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else {
			if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
				if (StringUtils.isEmpty(ncVersion)) {
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(ncVersionErrStr);
				} else {
					// A version starting with "5." reads sm_operatelog, keyed by logintime and
					// counting distinct enterip; any other version uses the sm_log_operatelog
					// variant below.
					if (StringUtils.startsWith(ncVersion, "5.")) {
						// TEMP unions three kinds of rows per day from the first of the current
						// month up to now: hour rows such as "09:00" with a count suffixed by 人,
						// one daily total labelled 在线总计, and one busiest-hour row labelled 时段最多.
						// The busiest hour is ranked on the plain numeric count, so it sorts by
						// number and not by text. PIVOT then turns the labels into columns total,
						// most and one to twentyfour, with 00:00 landing in twentyfour. If 09:00
						// has 12 addresses and 14:00 has 8, nine is "12人" and most is
						// "09:00共12人在线".
						sql = "WITH TEMP AS (" +
								"SELECT to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd') AS loaddate, " +
								"to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'hh24') || ':00' AS loadhh, " +
								"COUNT(DISTINCT enterip) || '人' AS loadnum FROM sm_operatelog " +
								"WHERE operatetype in ('function','business') " +
								"AND to_date(to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') >= trunc(SYSDATE,'MM') " +
								"AND to_date(to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') <= SYSDATE " +
								"GROUP BY to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'), to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'hh24') " +
								"UNION ALL " +
								"SELECT to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd') AS loaddate, '在线总计' AS loadhh, " +
								"COUNT(DISTINCT enterip) || '人' AS loadnum FROM sm_operatelog " +
								"WHERE operatetype in ('function','business') " +
								"AND to_date(to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') >= trunc(SYSDATE,'MM') " +
								"AND to_date(to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') <= SYSDATE " +
								"GROUP BY to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd') " +
								"UNION ALL " +
								"SELECT loaddate, '时段最多' AS loadhh,loadhh || '共' || loadnum || '人在线' AS loadnum FROM (" +
								"SELECT row_number() OVER ( PARTITION BY loaddate ORDER BY loadnum DESC) rn, a.* FROM (" +
								"SELECT to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd') AS loaddate, " +
								"to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'hh24') || ':00' AS loadhh, " +
								"COUNT(DISTINCT enterip) AS loadnum FROM sm_operatelog " +
								"WHERE operatetype in ('function','business') " +
								"AND to_date(to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') >= trunc(SYSDATE,'MM') " +
								"AND to_date(to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') <= SYSDATE " +
								"GROUP BY to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'), to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'hh24')" +
								") a" +
								") b " +
								"WHERE b.rn = 1" +
								") SELECT /*+ PARALLEL(@SEL$2 TEMP) */ * FROM (" +
								" SELECT loaddate as funcdate,loadhh,loadnum FROM TEMP" +
								") PIVOT (" +
								"MAX(loadnum) FOR loadhh IN (" +
								"'在线总计' as total," +
								"'时段最多' as most," +
								"'01:00' as one," +
								"'02:00' as two," +
								"'03:00' as three," +
								"'04:00' as four," +
								"'05:00' as five," +
								"'06:00' as six," +
								"'07:00'as seven," +
								"'08:00' as eight," +
								"'09:00' as nine," +
								"'10:00' as ten," +
								"'11:00' as eleven," +
								"'12:00' as twelve," +
								"'13:00' as thirteen," +
								"'14:00' as fourteen," +
								"'15:00' as fifteen," +
								"'16:00' as sixteen," +
								"'17:00' as seventeen," +
								"'18:00' as eighteen," +
								"'19:00' as nineteen," +
								"'20:00' as twenty," +
								"'21:00' as twentyone," +
								"'22:00' as twentytwo," +
								"'23:00' as twentythree," +
								"'00:00' as twentyfour" +
								")) order by funcdate desc";
					} else {
						// Same shape as the version-5 query, but reading logdate, counting
						// distinct pk_user and keeping only rows whose TYPE is 3 or 1, so the
						// column names the mapper expects are identical.
						sql = "WITH TEMP AS (" +
								"SELECT to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd') AS loaddate, " +
								"to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'hh24') || ':00' AS loadhh, " +
								"COUNT(DISTINCT pk_user) || '人' AS loadnum FROM sm_log_operatelog " +
								"WHERE TYPE IN (3,1) " +
								"AND to_date(to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') >= trunc(SYSDATE,'MM') " +
								"AND to_date(to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') <= SYSDATE " +
								"GROUP BY to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'), to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'hh24') " +
								"UNION ALL " +
								"SELECT to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd') AS loaddate, '在线总计' AS loadhh, " +
								"COUNT(DISTINCT pk_user) || '人' AS loadnum FROM sm_log_operatelog " +
								"WHERE TYPE IN (3,1) " +
								"AND to_date(to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') >= trunc(SYSDATE,'MM') " +
								"AND to_date(to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') <= SYSDATE " +
								"GROUP BY to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd') " +
								"UNION ALL " +
								"SELECT loaddate, '时段最多' AS loadhh,loadhh || '共' || loadnum || '人在线' AS loadnum FROM (" +
								"SELECT row_number() OVER ( PARTITION BY loaddate ORDER BY loadnum DESC) rn, a.* FROM (" +
								"SELECT to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd') AS loaddate, " +
								"to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'hh24') || ':00' AS loadhh, " +
								"COUNT(DISTINCT pk_user) AS loadnum FROM sm_log_operatelog " +
								"WHERE TYPE IN (3,1) " +
								"AND to_date(to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') >= trunc(SYSDATE,'MM') " +
								"AND to_date(to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') <= SYSDATE " +
								"GROUP BY to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'), to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'hh24')" +
								") a" +
								") b " +
								"WHERE b.rn = 1" +
								") SELECT /*+ PARALLEL(@SEL$2 TEMP) */ * FROM (" +
								" SELECT loaddate as funcdate,loadhh,loadnum FROM TEMP" +
								") PIVOT (" +
								"MAX(loadnum) FOR loadhh IN (" +
								"'在线总计' as total," +
								"'时段最多' as most," +
								"'01:00' as one," +
								"'02:00' as two," +
								"'03:00' as three," +
								"'04:00' as four," +
								"'05:00' as five," +
								"'06:00' as six," +
								"'07:00'as seven," +
								"'08:00' as eight," +
								"'09:00' as nine," +
								"'10:00' as ten," +
								"'11:00' as eleven," +
								"'12:00' as twelve," +
								"'13:00' as thirteen," +
								"'14:00' as fourteen," +
								"'15:00' as fifteen," +
								"'16:00' as sixteen," +
								"'17:00' as seventeen," +
								"'18:00' as eighteen," +
								"'19:00' as nineteen," +
								"'20:00' as twenty," +
								"'21:00' as twentyone," +
								"'22:00' as twentytwo," +
								"'23:00' as twentythree," +
								"'00:00' as twentyfour" +
								")) order by funcdate desc";
					}
				}
			} else {
				// Databases other than Oracle are not queried, yet are marked neither error nor
				// failed; the message names the type that was found.
				result.setApptargetvalue(null);
				result.setIserror("N");
				result.setIsfailed("N");
				result.setFailmessage(dbTypeStr+"("+dbtype+")");
			}
		}
		if (!StringUtils.isEmpty(sql)) {
			try {
				List<OperateLogVO> resultList = getOperateLogVOs(conn, sql);
				// An empty result is replaced by one blank object, so the written file holds a
				// single all-null row instead of an empty array.
				if (CollectionUtils.isEmpty(resultList)) {
					resultList = new ArrayList<OperateLogVO>();
					OperateLogVO vo = new OperateLogVO();
					resultList.add(vo);
				}
				// Serialising the list to a string and parsing it back yields the JSONArray form
				// that the file writer accepts.
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList));
				// The file name comes from the target code, so target code X gives "X_result.txt",
				// and the result stores this name rather than the data itself.
				String featureStr = result.getTargetcode() + "_result.txt";
				// The inner try isolates file-writing errors from query errors; both catches set
				// identical failure fields, so only the logged stack trace tells them apart.
				try {
					FileUtils.writeJSONArrayToFile(reportdir, featureStr, jsonArray);
					result.setApptargetvalue(featureStr);
					result.setIserror("N");
					result.setIsfailed("N");
					result.setFailmessage(succStr);
				} catch (Exception e) {
					logger.error(e.getMessage(),e);
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(e.getMessage());
				}
			} catch (Exception e) {
				// Reached when the query or the row mapping throws; the exception message becomes
				// the fail message.
				logger.error(e.getMessage(),e);
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(e.getMessage());
			}
		}
		// Status code 0 and finiStr are returned on every path, so callers must read the flags on
		// result to learn whether the target succeeded.
		rmv = new ReturnMsgVO(0,finiStr, result);
		return rmv;
	}

	/**
	 * Runs the query on the caller's connection and copies each pivoted row into an OperateLogVO,
	 * reading columns by the alias names the SQL assigns, so renaming an alias in either query
	 * breaks the mapping here. Hours with no activity come back as null because the pivot leaves
	 * those cells empty.
	 */
	private List<OperateLogVO> getOperateLogVOs(Connection conn, String sql)
			throws Exception {
		List<OperateLogVO> resultList = new ArrayList<OperateLogVO>();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while(rs.next()){
				OperateLogVO info = new OperateLogVO();
				info.setFuncdate(rs.getString("funcdate"));
				info.setTotal(rs.getString("total"));
				info.setMost(rs.getString("most"));
				info.setOne(rs.getString("one"));
				info.setTwo(rs.getString("two"));
				info.setThree(rs.getString("three"));
				info.setFour(rs.getString("four"));
				info.setFive(rs.getString("five"));
				info.setSix(rs.getString("six"));
				info.setSeven(rs.getString("seven"));
				info.setEight(rs.getString("eight"));
				info.setNine(rs.getString("nine"));
				info.setTen(rs.getString("ten"));
				info.setEleven(rs.getString("eleven"));
				info.setTwelve(rs.getString("twelve"));
				info.setThirteen(rs.getString("thirteen"));
				info.setFourteen(rs.getString("fourteen"));
				info.setFifteen(rs.getString("fifteen"));
				info.setSixteen(rs.getString("sixteen"));
				info.setSeventeen(rs.getString("seventeen"));
				info.setEighteen(rs.getString("eighteen"));
				info.setNineteen(rs.getString("nineteen"));
				info.setTwenty(rs.getString("twenty"));
				info.setTwentyone(rs.getString("twentyone"));
				info.setTwentytwo(rs.getString("twentytwo"));
				info.setTwentythree(rs.getString("twentythree"));
				info.setTwentyfour(rs.getString("twentyfour"));
				resultList.add(info);
			}
		} catch (Exception e) {
			// Rethrows unchanged so execTarget's outer catch records the message; the finally
			// block still closes the statement, and closing the statement also closes its
			// ResultSet under JDBC rules.
			throw e;
		} finally {
			DBUtils.closeStatement(statement);
		}
		return resultList;
	}

}
