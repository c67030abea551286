/*
 * Counts the live rows (dr=0) of each inventory accounting table per organization and saves the
 * counts as a JSON report file. execTarget checks the database type and product version taken from
 * resultMap, then picks one of two SQL texts. getAppOrderByNumInfoVOs runs that SQL on the
 * connection passed in resultMap and maps each row to an AppOrderByNumInfoVO. The rows are written
 * to a file in reportdir, and the outcome goes into the InspectResultVO returned inside a
 * ReturnMsgVO.
 */
package nc.cloudinspect.service.impl.app.fi;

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
 * Relies on the base class for getInitInspectResult, the logger and the message strings
 * dbTypeErrStr, dbTypeStr, ncVersionErrStr, succStr and finiStr.
 */
public class IABusiBillNumByOrgTargetImpl extends BaseInspectTargetImpl {

	/**
	 * Reads three keys from resultMap: "dbtype", "productversion" and "connection". The connection
	 * is used only when both checks pass and a query is built, so it must be open by then.
	 */
	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir,
			ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		
		InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
		
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		
		// The connection is borrowed from the caller; this class closes only the statement it
		// creates, never the connection.
		Connection conn = (Connection) resultMap.get("connection");
		// An empty sql means "do not query". Each of the first three branches below leaves it
		// empty, so the block at the end is skipped and the result keeps the flags set in that
		// branch.
		String sql = "";
		
		// A missing database type counts as both an error and a failure.
		if(StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		}else if(!StringUtils.equals(dbtype, DBServerType.Oracle.getDesc()) && !StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())){
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
		}else if(StringUtils.isEmpty(ncVersion)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(ncVersionErrStr);
		}else {
			// Only a version beginning with "5." takes this branch. So "5.7" uses the bd_corp
			// queries, while "6.5" or "50" falls to the org_orgs queries below.
			if(StringUtils.startsWith(ncVersion,"5.")) {
				// Each union part tags its counts with an ordinal no and the table name, and
				// groups them by the company's code and name. Because of the inner join, rows
				// whose pk_corp has no match in bd_corp are not counted, and a company with no
				// rows in a table gives no row for that table. The final ORDER BY no, orgcode
				// groups the output table by table. The aliases must match the column names that
				// getAppOrderByNumInfoVOs reads.
				sql = "with temp as (select 1 as no,'单据主表' as tabletype, 'ia_bill' as tablename,b.unitcode,b.unitname,count(*) as num "
						+ "from ia_bill a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname "
						+ "union all "
						+ "select 2 as no,'单据子表' as tabletype, 'ia_bill_b' as tablename,b.unitcode,b.unitname,count(*) as num "
						+ "from ia_bill_b a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname "
						+ "union all "
						+ "select 3 as no,'月发生表' as tabletype, 'ia_monthinout' as tablename,b.unitcode,b.unitname,count(*) as num "
						+ "from ia_monthinout a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname "
						+ "union all "
						+ "select 4 as no,'区间结存表' as tabletype, 'ia_period' as tablename,b.unitcode,b.unitname,count(*) as num "
						+ "from ia_period  a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname "
						+ "union all "
						+ "select 5 as no,'结存表' as tabletype, 'ia_periodaccount' as tablename,b.unitcode,b.unitname,count(*) as num "
						+ "from ia_periodaccount a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname "
						+ "union all "
						+ "select 6 as no,'存货总账月记录表' as tabletype, 'ia_monthledger' as tablename,b.unitcode,b.unitname,count(*) as num "
						+ "from ia_monthledger a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname "
						+ "union all "
						+ "select 7 as no,'存货总账' as tabletype, 'ia_generalledger' as tablename,b.unitcode,b.unitname,count(*) as num "
						+ "from ia_generalledger a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname) "
						+ "select tablename,tabletype,unitcode as orgcode,unitname as orgname,num as ordernum,no from temp order by no,orgcode";
			}else {
				// Same shape as the other branch, but with 27 sections joined to org_orgs on
				// pk_org. Its output aliases are identical, so one row mapper serves both
				// versions.
				sql = "with temp as (select 1 as no,'期初单据' as tabletype, 'ia_i0bill' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i0bill a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 2 as no,'期初单据明细' as tabletype, 'ia_i0bill_b' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i0bill_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 3 as no,'采购入库单' as tabletype, 'ia_i2bill' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i2bill a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 4 as no,'采购入库单明细' as tabletype, 'ia_i2bill_b' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i2bill_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 5 as no,'产成品入库单' as tabletype, 'ia_i3bill' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i3bill a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 6 as no,'产成品入库单明细' as tabletype, 'ia_i3bill_b' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i3bill_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 7 as no,'其他入库单' as tabletype, 'ia_i4bill' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i4bill a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 8 as no,'其他入库单明细' as tabletype, 'ia_i4bill_b' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i4bill_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 9 as no,'销售成本结转单' as tabletype, 'ia_i5bill' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i5bill a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 10 as no,'销售成本结转单明细' as tabletype, 'ia_i5bill_b' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i5bill_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 11 as no,'材料出库单' as tabletype, 'ia_i6bill' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i6bill a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 12 as no,'材料出库单明细' as tabletype, 'ia_i6bill_b' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i6bill_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 13 as no,'其他出库单' as tabletype, 'ia_i7bill' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i7bill a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 14 as no,'其他出库单明细' as tabletype, 'ia_i7bill_b' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i7bill_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 15 as no,'报废单' as tabletype, 'ia_i8bill' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i8bill a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 16 as no,'报废单明细' as tabletype, 'ia_i8bill_b' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i8bill_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 17 as no,'入库调整单' as tabletype, 'ia_i9bill' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i9bill a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 18 as no,'入库调整单明细' as tabletype, 'ia_i9bill_b' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_i9bill_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 19 as no,'出库调整单' as tabletype, 'ia_iabill' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_iabill a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 20 as no,'出库调整单明细' as tabletype, 'ia_iabill_b' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_iabill_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 21 as no,'调拨入库单' as tabletype, 'ia_iibill' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_iibill a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 22 as no,'调拨入库单明细' as tabletype, 'ia_iibill_b' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_iibill_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 23 as no,'调拨出库单' as tabletype, 'ia_ijbill' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_ijbill a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 24 as no,'调拨出库单明细' as tabletype, 'ia_ijbill_b' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_ijbill_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 25 as no,'区间结存表' as tabletype, 'ia_period' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_period a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 26 as no,'存货总账月结存' as tabletype, 'ia_monthnab' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_monthnab a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name "
						+ "union all "
						+ "select 27 as no,'存货总账' as tabletype, 'ia_generalnab' as tablename,b.code,b.name,count(*) as num "
						+ "from ia_generalnab a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name) "
						+ "select tablename,tabletype,code as orgcode,name as orgname,num as ordernum,no from temp order by no,orgcode";
			}
		}
		
		// Reached with a non-empty sql only when the database type is Oracle or SqlServer and a
		// version is present.
		if(!StringUtils.isEmpty(sql)) {
			List<AppOrderByNumInfoVO> resultList = null;
			try {
				resultList = getAppOrderByNumInfoVOs(conn,sql);
				// When no rows come back, a single default-constructed entry is put in their
				// place. The report file then still holds a one-element array rather than an empty
				// one.
				if(CollectionUtils.isEmpty(resultList)) {
					resultList = new ArrayList<AppOrderByNumInfoVO>();
					AppOrderByNumInfoVO vo = new AppOrderByNumInfoVO();
					resultList.add(vo);
				}
				
				// fastjson turns the list into a string and parses it back, because
				// writeJSONArrayToFile takes a JSONArray.
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList));
				// The name comes from the target code; for example, target code "IA01" gives
				// "IA01_result.txt". The result stores this file name, not a full path.
				String fileName = result.getTargetcode() + "_result.txt";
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
		
		
		// Code 0 and finiStr are returned in every case; success or failure is carried only by the
		// flags and message on result.
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}
	
	/**
	 * Runs the SQL once and reads the columns tablename, tabletype, orgcode, orgname and ordernum
	 * from every row, in query order. The selected column no is not read. Any exception reaches
	 * the caller after the statement is closed.
	 */
	private List<AppOrderByNumInfoVO> getAppOrderByNumInfoVOs(Connection conn, String sql) throws Exception{
		List<AppOrderByNumInfoVO> resultList = new ArrayList<AppOrderByNumInfoVO>();

		Statement statement = null;
		try {
			statement = conn.createStatement();
			// The result set is read to the end before the finally block runs. Under JDBC, closing
			// the statement there also closes this result set.
			ResultSet rs = statement.executeQuery(sql);

			while (rs.next()) {
				AppOrderByNumInfoVO info = new AppOrderByNumInfoVO();
				info.setTableName(rs.getString("tablename"));
				info.setTableType(rs.getString("tabletype"));
				info.setOrgcode(rs.getString("orgcode"));
				info.setOrgname(rs.getString("orgname"));
				// ordernum is a count in the SQL but is read as a string, so the JSON carries it
				// as text.
				info.setOrderNum(rs.getString("ordernum"));

				resultList.add(info);
			}
			
		} catch (Exception e) {
			// Rethrowing lets the finally block close the statement while execTarget's outer catch
			// records the failure.
			throw e;
		} finally{
			DBUtils.closeStatement(statement);
		}
		
		return resultList;
	}

}
