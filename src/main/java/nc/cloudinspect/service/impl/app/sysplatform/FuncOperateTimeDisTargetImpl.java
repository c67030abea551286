/*
 * Builds an inspection result showing, for each function, how often it was used in each hour of
 * the current month, read from an Oracle operation log. execTarget takes the database type,
 * product version and an open connection from resultMap, and picks one of two pivot queries by
 * version. It runs the query through getOperateLogVOs, turns the rows into JSON and writes them to
 * a file in reportdir; the file name becomes the target value. Non-Oracle databases are recorded
 * as not checked rather than failed, and every path ends in a ReturnMsgVO with code 0.
 */
package nc.cloudinspect.service.impl.app.sysplatform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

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
 * 功能使用时段分布
 */
public class FuncOperateTimeDisTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
		// resultMap must supply these three keys with these types, or the casts throw. The
		// connection is only used, never closed here, so the caller keeps ownership of it.
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");

		// sql stays empty on the missing-type, missing-version and non-Oracle branches, which
		// makes the query block below skip and keeps whatever result fields those branches set.
		String sql = "";
		if (StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
			if (StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			} else {
				// Versions starting with "5." read sm_operatelog (enterfunction, logintime,
				// operatetype in 'function'/'business'); any other version reads sm_log_operatelog
				// (funcname, logdate, TYPE IN (3,1)). Both queries produce the same column
				// aliases.
				if (StringUtils.startsWith(ncVersion, "5.")) {
					// UNION ALL joins three row sets per function: the count for each hour
					// suffixed with '次', a '功能使用总计' total, and the busiest hour from row_number
					// ordered by count descending. On a tie row_number keeps a single one of the
					// tied hours. PIVOT then spreads these into the columns total, most and
					// one..twentyfour, and '00:00' lands in twentyfour. Rows run from
					// trunc(SYSDATE,'MM') up to SYSDATE. Example: 3 uses at 09 and 1 at 14 give
					// total "4次", most "09:00共使用3次", nine "3次", fourteen "1次", and null in every
					// other hour.
					sql = "WITH TEMP AS ( SELECT enterfunction,to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'hh24') || ':00' AS loadhh, COUNT(1) || '次' AS loadnum FROM sm_operatelog WHERE operatetype in ('function','business') AND to_date(to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') >= trunc(SYSDATE,'MM') AND to_date(to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') <= SYSDATE GROUP BY enterfunction, to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'hh24') UNION ALL SELECT enterfunction, '功能使用总计' AS loadhh, COUNT(enterfunction) || '次' AS loadnum FROM sm_operatelog WHERE operatetype in ('function','business') AND to_date(to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') >= trunc(SYSDATE,'MM') AND to_date(to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') <= SYSDATE GROUP BY enterfunction UNION ALL SELECT enterfunction, '时段最多' AS loadhh, loadhh || '共使用' || loadnum || '次' AS loadnum FROM (SELECT row_number() OVER ( PARTITION BY enterfunction ORDER BY loadnum DESC) rn, a.* FROM (SELECT enterfunction, to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'hh24') || ':00' AS loadhh, COUNT(1) AS loadnum FROM sm_operatelog WHERE operatetype in ('function','business') AND to_date(to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') >= trunc(SYSDATE,'MM') AND to_date(to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') <= SYSDATE GROUP BY enterfunction, to_char(to_date(logintime,'yyyy-MM-dd HH24:MI:SS'),'hh24')) a) b WHERE b.rn = 1) SELECT /*+ PARALLEL(@SEL$2 TEMP) */ * FROM ( SELECT enterfunction as funcdate,loadhh,loadnum FROM TEMP) PIVOT (MAX(loadnum) FOR loadhh IN ('功能使用总计' as total,'时段最多' as most,'01:00' as one,'02:00' as two,'03:00' as three,'04:00' as four,'05:00' as five,'06:00' as six,'07:00'as seven,'08:00' as eight,'09:00' as nine,'10:00' as ten,'11:00' as eleven,'12:00' as twelve,'13:00' as thirteen,'14:00' as fourteen,'15:00' as fifteen,'16:00' as sixteen,'17:00' as seventeen,'18:00' as eighteen,'19:00' as nineteen,'20:00' as twenty,'21:00' as twentyone,'22:00' as twentytwo,'23:00' as twentythree,'00:00' as twentyfour)) order by funcdate";
				} else {
					sql = "WITH TEMP AS ( SELECT funcname,to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'hh24') || ':00' AS loadhh, COUNT(1) || '次' AS loadnum FROM sm_log_operatelog WHERE TYPE IN (3,1) AND to_date(to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') >= trunc(SYSDATE,'MM') AND to_date(to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') <= SYSDATE GROUP BY funcname, to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'hh24') UNION ALL SELECT funcname, '功能使用总计' AS loadhh, COUNT(funcname) || '次' AS loadnum FROM sm_log_operatelog WHERE TYPE IN (3,1) AND to_date(to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') >= trunc(SYSDATE,'MM') AND to_date(to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') <= SYSDATE GROUP BY funcname UNION ALL SELECT funcname, '时段最多' AS loadhh, loadhh || '共使用' || loadnum || '次' AS loadnum FROM (SELECT row_number() OVER ( PARTITION BY funcname ORDER BY loadnum DESC) rn, a.* FROM (SELECT funcname, to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'hh24') || ':00' AS loadhh, COUNT(1) AS loadnum FROM sm_log_operatelog WHERE TYPE IN (3,1) AND to_date(to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') >= trunc(SYSDATE,'MM') AND to_date(to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'yyyy-MM-dd'),'yyyy-MM-dd') <= SYSDATE GROUP BY funcname, to_char(to_date(logdate,'yyyy-MM-dd HH24:MI:SS'),'hh24')) a) b WHERE b.rn = 1) SELECT /*+ PARALLEL(@SEL$2 TEMP) */ * FROM ( SELECT funcname as funcdate,loadhh,loadnum FROM TEMP) PIVOT (MAX(loadnum) FOR loadhh IN ('功能使用总计' as total,'时段最多' as most,'01:00' as one,'02:00' as two,'03:00' as three,'04:00' as four,'05:00' as five,'06:00' as six,'07:00'as seven,'08:00' as eight,'09:00' as nine,'10:00' as ten,'11:00' as eleven,'12:00' as twelve,'13:00' as thirteen,'14:00' as fourteen,'15:00' as fifteen,'16:00' as sixteen,'17:00' as seventeen,'18:00' as eighteen,'19:00' as nineteen,'20:00' as twenty,'21:00' as twentyone,'22:00' as twentytwo,'23:00' as twentythree,'00:00' as twentyfour)) order by funcdate";
				}
			}
		} else {
			// 其他类型数据库，不做检查
			result.setApptargetvalue(null);
			// An unsupported database type is not an error or a failure; the message only records
			// which type was skipped.
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
		}

		if (!StringUtils.isEmpty(sql)) {
			try {
				List<OperateLogVO> resultList = this.getOperateLogVOs(conn, sql);
				// With no rows, a single blank OperateLogVO is written, so the file holds one
				// empty object instead of an empty array.
				if (CollectionUtils.isEmpty(resultList)) {
					// 增加空白对象返回
					resultList = new ArrayList<>();
					OperateLogVO vo = new OperateLogVO();
					resultList.add(vo);
				}

				// fastjson serializes the beans and parses the text back into a JSONArray, so the
				// JSON keys follow OperateLogVO's properties.
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);
				// The name is built from the target code alone, so another run of the same target
				// into the same reportdir writes the same name again.
				String fileName = result.getTargetcode() + "_result.txt";
				// The inner try isolates file-writing errors from query errors; both catches
				// record the exception message and set the error and failed flags.
				try {
					// 写入文件
					FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);
					// The target value is the file name, not the data; readers of the result must
					// load the file from reportdir.
					result.setApptargetvalue(fileName);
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
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(e.getMessage());
			}
		}
		// The code is 0 whatever happened; success or failure is carried only by the flags and
		// message inside result.
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}

	/**
	 * Reads every row of the pivot query into an OperateLogVO by column alias, so the names used
	 * here must match the aliases in both SQL strings. Returns an empty list when there are no
	 * rows.
	 */
	private List<OperateLogVO> getOperateLogVOs(Connection conn, String sql) throws Exception {
		List<OperateLogVO> resultList = new ArrayList<>();
		Statement statement = null;
		ResultSet rs;
		try {
			statement = conn.createStatement();
			rs = statement.executeQuery(sql);
			while (rs.next()) {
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
				// twentyfour holds the '00:00' hour, not a 24th hour.
				info.setTwentyfour(rs.getString("twentyfour"));

				resultList.add(info);
			}
		} catch (Exception e) {
			// The exception is rethrown unchanged so execTarget's outer catch can store its
			// message; the finally still runs first.
			throw e;
		} finally {
			// statement is still null if createStatement itself threw, and it is passed to
			// closeStatement in that case too.
			DBUtils.closeStatement(statement);
		}

		return resultList;
	}
}
