/*
 * Counts rows per year in po_order, po_order_b and po_order_bb, taking only rows whose dr equals
 * 0, and saves the counts as a JSON array in a report file. execTarget picks a SQL text from the
 * database type and product version held in resultMap. It runs the SQL through
 * getAppOrderByYearInfoVOs on the shared connection and writes the mapped rows to reportdir. Every
 * outcome, configuration errors and caught exceptions included, is recorded on one InspectResultVO
 * and returned with code 0, so callers read the result from its flags and message rather than from
 * an exception.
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

public class PUOrderNumByYearTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
			InspectTargetVO target, Map<String, Object> resultMap) {
		
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		// resultMap must carry dbtype, productversion and connection under these keys; the first
		// two pick the SQL, and the connection is used only once a SQL text has been chosen.
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		// An empty sql means no query should run; each error branch below leaves it empty, so the
		// query-and-write block at the end is skipped.
		String sql = "";
		if(StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else if(StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
			if(StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			} else if(StringUtils.startsWith(ncVersion, "5.")) {
				// Yearly row counts of order header, detail and status tables
				sql = "with temp as " +
					  "(select 2 as no,'采购订单子表' as tabletype, 'po_order_b' as tablename, to_char(to_date(NVL(dconfirmdate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as yeara, count(*) as numa from po_order_b where dr=0 group by to_char(to_date(NVL(dconfirmdate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') " +
					  "union all " +
					  "select 3 as no,'采购订单状态表' as tabletype, 'po_order_bb' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as yeara, count(*) as numa from po_order_bb where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') " +
					  "union all " +
					  "select 1 as no,'采购订单主表' as tabletype, 'po_order' as tablename, to_char(to_date(NVL(dorderdate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as yeara, count(*) as numa from po_order where dr=0 group by to_char(to_date(NVL(dorderdate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy')) " +
					  "select tablename,tabletype,yeara as year,numa as num,no from temp order by no,year";
			} else {
				// Versions not starting with "5." group all three tables on dbilldate, while the
				// 5. branch uses dconfirmdate for po_order_b and dorderdate for po_order. In both,
				// NVL falls back to TS when the date is null, and to_date parses the text with the
				// yyyy-MM-dd HH24:MI:SS pattern before to_char keeps the year.
				sql = "with temp as " +
					  "(select 2 as no,'采购订单子表' as tabletype, 'po_order_b' as tablename,to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as numa from po_order_b where dr=0 group by to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') " +
					  "union all " +
					  "select 3 as no,'采购订单状态表' as tabletype, 'po_order_bb' as tablename,to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as numa from po_order_bb where dr=0 group by to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') " +
					  "union all " +
					  "select 1 as no,'采购订单主表' as tabletype, 'po_order' as tablename,to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as numa from po_order where dr=0 group by to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')) " +
					  "select tablename,tabletype,yeara as year,numa as num,no from temp order by no,year";
			}
		} else if(StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
			if(StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			} else if(StringUtils.startsWith(ncVersion, "5.")) {
				// In the SQL Server variant, isnull takes the place of NVL, and convert to
				// varchar(4) cuts the value to four characters, which become the grouping key.
				sql = "with temp as " +
					  "(select 2 as no,'采购订单子表' as tabletype, 'po_order_b' as tablename, convert(varchar(4),isnull(dconfirmdate,TS),0) as yeara, count(*) as numa from po_order_b where dr=0 group by convert(varchar(4),isnull(dconfirmdate,TS),0) " +
					  "union all " +
					  "select 3 as no,'采购订单状态表' as tabletype, 'po_order_bb' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as yeara, count(*) as numa from po_order_bb where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) " +
					  "union all " +
					  "select 1 as no,'采购订单主表' as tabletype, 'po_order' as tablename, convert(varchar(4),isnull(dorderdate,TS),0) as yeara, count(*) as numa from po_order where dr=0 group by convert(varchar(4),isnull(dorderdate,TS),0)) " +
					  "select tablename,tabletype,yeara as year,numa as num,no from temp order by no,year";
			} else {
				sql = "with temp as " +
					  "(select 2 as no,'采购订单子表' as tabletype, 'po_order_b' as tablename,convert(varchar(4),isnull(dbilldate,TS),0) as yeara,count(*) as numa from po_order_b where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) " +
					  "union all " +
					  "select 3 as no,'采购订单状态表' as tabletype, 'po_order_bb' as tablename,convert(varchar(4),isnull(dbilldate,TS),0) as yeara,count(*) as numa from po_order_bb where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) " +
					  "union all " +
					  "select 1 as no,'采购订单主表' as tabletype, 'po_order' as tablename,convert(varchar(4),isnull(dbilldate,TS),0) as yeara,count(*) as numa from po_order where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0)) " +
					  "select tablename,tabletype,yeara as year,numa as num,no from temp order by no,year";
			}
		} else {
			// An unrecognised database type is recorded as neither error nor failure, with the
			// type appended to the message; sql stays empty, so no query runs.
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
		}
		if(!StringUtils.isEmpty(sql)) {
			try {
				List<AppOrderByYearInfoVO> resultList = getAppOrderByYearInfoVOs(conn, sql);
				// An empty query result is replaced by one default-constructed VO, so the written
				// file holds one element rather than an empty array.
				if(CollectionUtils.isEmpty(resultList)) {
					resultList = new ArrayList<AppOrderByYearInfoVO>();
					AppOrderByYearInfoVO vo = new AppOrderByYearInfoVO();
					resultList.add(vo);
				}
				// The list is serialised to a JSON string and parsed back because the file writer
				// takes a JSONArray.
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList));
				// The name depends only on the target code, so repeated runs into the same
				// reportdir use the same file name.
				String fileName = result.getTargetcode() + "_result.txt";
				// This inner try keeps file-writing failures apart from query failures; both
				// record the exception message and set both flags to Y.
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
				logger.error(e.getMessage(), e);
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(e.getMessage());
			}
		}
		// Code 0 and finiStr are returned on every path; the outcome is carried only by result.
		rmv = new ReturnMsgVO(0,finiStr,result);
		return rmv;
	}

	/**
	 * Runs sql once on conn and maps each row to a VO by the aliases tablename, tabletype, year
	 * and num. The no column only orders rows inside the SQL, so po_order (1) comes before
	 * po_order_b (2) and po_order_bb (3). Exceptions propagate to execTarget's outer catch.
	 */
	private List<AppOrderByYearInfoVO> getAppOrderByYearInfoVOs(Connection conn, String sql) throws Exception  {
		List<AppOrderByYearInfoVO> resultList = new ArrayList<AppOrderByYearInfoVO>();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while(rs.next()) {
				AppOrderByYearInfoVO info = new AppOrderByYearInfoVO();
				info.setTableName(rs.getString("tablename"));
				info.setTableType(rs.getString("tabletype"));
				info.setYear(rs.getString("year"));
				info.setNum(rs.getString("num"));
				resultList.add(info);
			}
			return resultList;
		} catch (Exception e) {
			throw e;
		} finally {
			// Closing the statement also closes its current ResultSet under JDBC rules, so rs
			// needs no separate close.
			DBUtils.closeStatement(statement);
		}
	}

}
