/*
 * Counts the rows with dr=0 in a fixed set of inventory tables, grouped by organization, and
 * writes the counts as a JSON array to a text file in the report directory. execTarget reads the
 * database type, product version and JDBC connection from resultMap and checks them in that order.
 * It then picks one of two queries by version, runs it through getAppOrderByNumInfoVOs and
 * serializes the rows. The InspectResultVO carries the outcome: the error and failure flags, a
 * message, and on success the file name as the target value.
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
import nc.cloudinspect.ui.vo.AppOrderByNumInfoVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Inspection target whose result value is the name of a file, not the counts themselves.
 */
public class ICOrderNumByOrgTargetImpl extends BaseInspectTargetImpl {

	/**
	 * Any check that fails sets the result fields and leaves sql empty, so no query runs.
	 * Exceptions from querying or file writing are caught and recorded on the result instead of
	 * being thrown.
	 */
	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		// An empty string marks that no query should run; the guard at the query block depends on
		// it.
		String sql = "";
		// A missing database type counts as both an error and a failure.
		if (StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
			// 如果不是受支持的数据库
		} else if (!StringUtils.equals(dbtype, DBServerType.Oracle.getDesc()) && !StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr+"("+dbtype+")");
		} else if (StringUtils.isEmpty(ncVersion)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(ncVersionErrStr);
		} else if (StringUtils.startsWith(ncVersion, "5.")) { // 如果是5.x版本
			// Joins each of ten tables to bd_corp on pk_corp. The inner join plus group by means
			// only companies with at least one live row appear. The literal no (1–10) exists only
			// so the final order by lists tables in this fixed sequence, then by orgcode within
			// each table.
			sql = "with temp as (select 1 as no,'出入库单表头' as tabletype, 'ic_general_h' as tablename,b.unitcode,b.unitname,count(*) as num from ic_general_h a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname "
					+ "union all "
					+ "select 2 as no,'出入库单表体' as tabletype, 'ic_general_b' as tablename,b.unitcode,b.unitname,count(*) as num from ic_general_b a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname "
					+ "union all "
					+ "select 3 as no,'月发生表' as tabletype, 'ic_month_record' as tablename,b.unitcode,b.unitname,count(*) as num from ic_month_record a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname "
					+ "union all "
					+ "select 4 as no,'签字月发生表' as tabletype, 'ic_month_recordsign' as tablename,b.unitcode,b.unitname,count(*) as num from ic_month_recordsign a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname "
					+ "union all "
					+ "select 5 as no,'区间结存表' as tabletype, 'ic_month_hand' as tablename,b.unitcode,b.unitname,count(*) as num from ic_month_hand a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname "
					+ "union all "
					+ "select 6 as no,'签字区间结存表' as tabletype, 'ic_month_handsign' as tablename,b.unitcode,b.unitname,count(*) as num from ic_month_handsign a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname "
					+ "union all "
					+ "select 7 as no,'可用量表' as tabletype, 'ic_atp' as tablename,b.unitcode,b.unitname,count(*) as num from ic_atp a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname "
					+ "union all "
					+ "select 8 as no,'现存量表' as tabletype, 'ic_onhandnum' as tablename,b.unitcode,b.unitname,count(*) as num from ic_onhandnum a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname "
					+ "union all "
					+ "select 9 as no,'现存量辅表' as tabletype, 'ic_onhandnum_b' as tablename,b.unitcode,b.unitname,count(*) as num from ic_onhandnum_b a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname "
					+ "union all "
					+ "select 10 as no,'条码现存量表' as tabletype, 'ic_onhandnum_bbc' as tablename,b.unitcode,b.unitname,count(*) as num from ic_onhandnum_bbc a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname"
					+ ") select tablename,tabletype,unitcode as orgcode,unitname as orgname,num as ordernum,no from temp order by no,orgcode";
		} else { // 非5.x版本
			// Same shape as the 5.x query, but over twenty tables joined to org_orgs on pk_org.
			// Its code and name columns are aliased to the same orgcode and orgname output labels,
			// so the row mapping works for both queries.
			sql = "with temp as (select 1 as no,'普通入库单表头' as tabletype, 'ic_generalin_h' as tablename,b.code,b.name,count(*) as num from ic_generalin_h a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 2 as no,'普通入库单表体' as tabletype, 'ic_generalin_b' as tablename,b.code,b.name,count(*) as num from ic_generalin_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 3 as no,'普通出库单表头' as tabletype, 'ic_generalout_h' as tablename,b.code,b.name,count(*) as num from ic_generalout_h a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 4 as no,'普通出库单表体' as tabletype, 'ic_generalout_b' as tablename,b.code,b.name,count(*) as num from ic_generalout_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 5 as no,'材料出库单表头' as tabletype, 'ic_material_h' as tablename,b.code,b.name,count(*) as num from ic_material_h a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 6 as no,'材料出库单表体' as tabletype, 'ic_material_b' as tablename,b.code,b.name,count(*) as num from ic_material_b a ,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 7 as no,'采购入库单表头' as tabletype, 'ic_purchasein_h' as tablename,b.code,b.name,count(*) as num from ic_purchasein_h a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 8 as no,'采购入库单表体' as tabletype, 'ic_purchasein_b' as tablename,b.code,b.name,count(*) as num from ic_purchasein_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 9 as no,'销售出库单表头' as tabletype, 'ic_saleout_h' as tablename,b.code,b.name,count(*) as num from ic_saleout_h a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 10 as no,'销售出库单表体' as tabletype, 'ic_saleout_b' as tablename,b.code,b.name,count(*) as num from ic_saleout_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 11 as no,'调拨入库单表头' as tabletype, 'ic_transin_h' as tablename,b.code,b.name,count(*) as num from ic_transin_h a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 12 as no,'调拨入库单表体' as tabletype, 'ic_transin_b' as tablename,b.code,b.name,count(*) as num from ic_transin_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 13 as no,'调拨出库单表头' as tabletype, 'ic_transout_h' as tablename,b.code,b.name,count(*) as num from ic_transout_h a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 14 as no,'调拨出库单表体' as tabletype, 'ic_transout_b' as tablename,b.code,b.name,count(*) as num from ic_transout_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 15 as no,'库存月发生' as tabletype, 'ic_month_record' as tablename,b.code,b.name,count(*) as num from ic_month_record a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 16 as no,'库存签字月发生' as tabletype, 'ic_month_recordsign' as tablename,b.code,b.name,count(*) as num from ic_month_recordsign a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 17 as no,'区间结存表' as tabletype, 'ic_month_hand' as tablename,b.code,b.name,count(*) as num from ic_month_hand a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 18 as no,'签字区间结存表' as tabletype, 'ic_month_handsign' as tablename,b.code,b.name,count(*) as num from ic_month_handsign a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 19 as no,'可用量表' as tabletype, 'ic_atp' as tablename,b.code,b.name,count(*) as num from ic_atp a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
					+ "union all "
					+ "select 20 as no,'库存流水' as tabletype, 'ic_flow' as tablename,b.code,b.name,count(*) as num from ic_flow a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name"
					+ ") select tablename,tabletype,code as orgcode,name as orgname,num as ordernum,no from temp order by no,orgcode";
		}
		// False only when one of the checks above rejected the input. In that case the result set
		// by that check is returned unchanged.
		if (!StringUtils.isEmpty(sql)) {
			try {
				// 获取单据数量结果列表
				List<AppOrderByNumInfoVO> resultList = getAppOrderByNumInfoVOs(conn, sql);
				// An empty result is replaced by a single blank VO. The file then holds a
				// one-element array with empty fields rather than [].
				if (CollectionUtils.isEmpty(resultList)) { // 容错处理
					resultList = new ArrayList<AppOrderByNumInfoVO>();
					AppOrderByNumInfoVO vo = new AppOrderByNumInfoVO();
					resultList.add(vo);
				}
				// Serializes to a JSON string with fastjson and parses it back, giving a JSONArray
				// of plain objects for the file writer.
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList));
				// The file name is derived from the target code. For example, a target code "T1"
				// gives "T1_result.txt" inside reportdir.
				String fileName = result.getTargetcode() + "_result.txt";
				// A separate try so that a file-write failure is caught here. The outer catch
				// handles failures from the query or from serialization.
				try {
					FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);
					// Only a successful write stores the file name. Every failure path leaves the
					// target value null.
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
		// Code 0 and finiStr are returned on every path, success or not. Callers must read the
		// flags on the result to tell the outcomes apart.
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}

	/**
	* @Description: 查询返回按照单据统计的单据数量采集表VO列表
	* @param conn
	* @param sql
	* @return
	* @throws Exception
	 */
	private List<AppOrderByNumInfoVO> getAppOrderByNumInfoVOs(Connection conn, String sql) throws Exception {
		List<AppOrderByNumInfoVO> resultList = new ArrayList<AppOrderByNumInfoVO>();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			// Runs the whole query on the caller's connection. The selected no column is never
			// read here.
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				AppOrderByNumInfoVO info = new AppOrderByNumInfoVO();
				info.setTableName(rs.getString("tablename"));
				info.setTableType(rs.getString("tabletype"));
				info.setOrgcode(rs.getString("orgcode"));
				info.setOrgname(rs.getString("orgname"));
				// JDBC matches column labels case-insensitively, so "orderNum" finds the ordernum
				// alias. The count is read as a string.
				info.setOrderNum(rs.getString("orderNum"));
				resultList.add(info);
			}
		} catch (Exception e) {
			// Rethrows unchanged so that execTarget records the message on the result.
			throw e;
		} finally {
			// 关闭查询语句
			DBUtils.closeStatement(statement);
		}
		return resultList;
	}

}
