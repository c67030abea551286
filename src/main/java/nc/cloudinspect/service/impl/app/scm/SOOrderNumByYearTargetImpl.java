/*
 * Counts sales rows per year in several sales tables and writes the counts as a JSON array file in
 * the report directory. execTarget reads the database type, product version and JDBC connection
 * from resultMap. It then builds a dialect-specific query, because Oracle and SQL Server need
 * different year extraction, and within each dialect it picks a table set by version prefix.
 * getAppOrderByYearInfoVOs maps each row to an AppOrderByYearInfoVO. As in the other sales
 * targets, the outcome sits on the InspectResultVO inside a ReturnMsgVO, and the file name becomes
 * the target value.
 */
package nc.cloudinspect.service.impl.app.scm;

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
import nc.cloudinspect.ui.vo.AppOrderByYearInfoVO;

import org.apache.commons.collections4.CollectionUtils;

public class SOOrderNumByYearTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
			InspectTargetVO target, Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String)resultMap.get("productversion");
		// The connection is taken from resultMap and used as is; this class never opens or closes
		// it.
		Connection conn = (Connection) resultMap.get("connection");
		String sql = "";
		// A missing database type fails the target, and sql stays empty so nothing is queried.
		if (StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
			if(StringUtils.isEmpty(ncVersion)){
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			}else{
				// A version starting with "5." selects the older table set, which adds a fourth
				// part for so_squaredetail.
				if(StringUtils.startsWith(ncVersion, "5.")){
					// Each row's year is taken from dbilldate, falling back to TS when dbilldate
					// is null. The value is parsed with the 'yyyy-MM-dd HH24:MI:SS' mask and
					// reduced to 'yyyy', so '2019-03-05 10:20:30' counts under 2019. These parts
					// have no dr condition, so every row is counted.
					sql = "with temp as (select 1 as no,'销售订单主表' as tabletype,'so_sale' as tablename"
							+ ",to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as numa "
							+ "from so_sale group by to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')"
							+ " union all select 2 as no,'销售订单附表' as tabletype,'so_saleorder_b' as tablename"
							+ ",to_char(to_date(NVL(ts,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as numa"
							+ " from so_saleorder_b group by to_char(to_date(NVL(ts,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')"
							+ " union all select 3 as no,'销售发票主表' as tabletype,'so_saleinvoice' as tablename"
							+ ",to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as numa"
							+ " from so_saleinvoice group by to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')"
							+ " union all select 4 as no,'销售结算明细' as tabletype,'so_squaredetail' as tablename"
							+ ",to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as numa"
							+ " from so_squaredetail group by to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy'))"
							+ " select tablename,tabletype,yeara as year,numa as num,no from temp order by no,year";
				}else{
					// Non-5.x versions count three tables, all keyed on dbilldate with TS as
					// fallback. The output aliases tablename, tabletype, year and num match the
					// 5.x text, so one mapper reads both.
					sql = "with temp as(select 1 as no,'销售订单主表' as tabletype,'so_saleorder' as tablename"
							+ ",to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as numa"
							+ " from so_saleorder group by to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')"
							+ " union all select 2 as no,'销售订单附表' as tabletype,'so_saleorder_b' as tablename"
							+ ",to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as numa"
							+ " from so_saleorder_b group by to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')"
							+ " union all select 3 as no,'销售发票主表' as tabletype,'so_saleinvoice' as tablename"
							+ ",to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as numa"
							+ " from so_saleinvoice group by to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy'))"
							+ " select tablename,tabletype,yeara as year,numa as num,no from temp order by no,year";
				}
			}
		} else if (StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
			if(StringUtils.isEmpty(ncVersion)){
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			}else{
				if(StringUtils.startsWith(ncVersion, "5.")){
					// convert(varchar(4), isnull(dbilldate,TS), 0) keeps only the first four
					// characters of the chosen value. For a text value such as '2019-03-05
					// 10:20:30', that gives '2019', matching the Oracle year key.
					sql = "with temp as (select 1 as no,'销售订单主表' as tabletype,'so_sale' as tablename"
							+ ",convert(varchar(4),isnull(dbilldate,TS),0) as yeara,count(*) as numa"
							+ " from so_sale group by convert(varchar(4),isnull(dbilldate,TS),0)"
							+ " union all select 2 as no,'销售订单附表' as tabletype,'so_saleorder_b' as tablename"
							+ ",convert(varchar(4),isnull(ts,TS),0) as yeara,count(*) as numa"
							+ " from so_saleorder_b group by convert(varchar(4),isnull(ts,TS),0)"
							+ " union all select 3 as no,'销售发票主表' as tabletype,'so_saleinvoice' as tablename"
							+ ",convert(varchar(4),isnull(dbilldate,TS),0) as yeara,count(*) as numa"
							+ " from so_saleinvoice group by convert(varchar(4),isnull(dbilldate,TS),0)"
							+ " union all select 4 as no,'销售结算明细' as tabletype,'so_squaredetail' as tablename"
							+ ",convert(varchar(4),isnull(dbilldate,TS),0) as yeara,count(*) as numa"
							+ " from so_squaredetail group by convert(varchar(4),isnull(dbilldate,TS),0))"
							+ " select tablename,tabletype,yeara as year,numa as num,no from temp order by no,year";
				}else{
					// The later-version SQL Server text mirrors the Oracle one: three parts,
					// ordered by the constant no and then by year.
					sql = "with temp as(select 1 as no,'销售订单主表' as tabletype,'so_saleorder' as tablename"
							+ ",convert(varchar(4),isnull(dbilldate,TS),0) as yeara,count(*) as numa"
							+ " from so_saleorder group by convert(varchar(4),isnull(dbilldate,TS),0)"
							+ " union all select 2 as no,'销售订单附表' as tabletype,'so_saleorder_b' as tablename"
							+ ",convert(varchar(4),isnull(dbilldate,TS),0) as yeara,count(*) as numa"
							+ " from so_saleorder_b group by convert(varchar(4),isnull(dbilldate,TS),0)"
							+ " union all select 3 as no,'销售发票主表' as tabletype,'so_saleinvoice' as tablename"
							+ ",convert(varchar(4),isnull(dbilldate,TS),0) as yeara,count(*) as numa"
							+ " from so_saleinvoice group by convert(varchar(4),isnull(dbilldate,TS),0))"
							+ " select tablename,tabletype,yeara as year,numa as num,no from temp order by no,year";
				}
			}
		} else {
			// An unrecognised database type is marked neither error nor failed, and its name is
			// appended to dbTypeStr in the message.
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
		}
		// sql is non-empty only after a supported dialect and a non-empty version have chosen a
		// query.
		if (!StringUtils.isEmpty(sql)) {
			try {
				List<AppOrderByYearInfoVO> resultList = getAppOrderByYearInfoVOs(conn, sql);
				// With no rows, one blank VO is written, so the report file never holds an empty
				// array.
				if (CollectionUtils.isEmpty(resultList)) {
					resultList = new ArrayList<AppOrderByYearInfoVO>();
					AppOrderByYearInfoVO vo = new AppOrderByYearInfoVO();
					resultList.add(vo);
				}
				// Serialising to a string and parsing it back yields the JSONArray that
				// FileUtils.writeJSONArrayToFile expects.
				JSONArray jsonArray = (JSONArray) JSONArray.parseArray(JSONObject.toJSONString(resultList));
				String fileName = result.getTargetcode() + "_result.txt";
				// The inner try separates file-writing failures from query failures, though both
				// set the same flags.
				try {
					FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);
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
				// Any query or serialisation exception marks the target as errored and failed,
				// with the exception text as its message.
				logger.error(e.getMessage(), e);
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(e.getMessage());
			}
		}
		// The return code is 0 whatever happened; success or failure is read from result.
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}

	private List<AppOrderByYearInfoVO> getAppOrderByYearInfoVOs(Connection conn, String sql) throws Exception {
		List<AppOrderByYearInfoVO> resultList = new ArrayList<AppOrderByYearInfoVO>();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			// Closing the statement in finally also closes this ResultSet.
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				AppOrderByYearInfoVO info = new AppOrderByYearInfoVO();
				info.setTableName(rs.getString("tablename"));
				info.setTableType(rs.getString("tabletype"));
				// Year and count are both read as strings, so the VO holds e.g. "2019" and "1532"
				// verbatim from the driver.
				info.setYear(rs.getString("year"));
				info.setNum(rs.getString("num"));
				resultList.add(info);
			}
		} catch (Exception e) {
			// The exception is rethrown as is, leaving logging and result flags to execTarget.
			throw e;
		} finally {
			DBUtils.closeStatement(statement);
		}
		return resultList;
	}

}
