/*
 * Counts the rows with dr=0 in a fixed set of inventory-accounting tables, grouped by year, and
 * writes the counts as a JSON array to a file in the report directory. execTarget takes the
 * database type, product version and an open JDBC connection from the shared resultMap. It picks
 * one of four SQL texts, by database (Oracle or SQL Server) and by whether the version starts with
 * "5.". When a value is missing or the database is of another kind, it leaves the SQL empty and
 * records why on the inspection result. getAppOrderByYearInfoVOs runs the chosen SQL on that
 * connection and maps each row to an AppOrderByYearInfoVO. The file name, not the data, becomes
 * the target value.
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
import nc.cloudinspect.ui.vo.AppOrderByYearInfoVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 存货各流水表记录数(按年)
 */
public class IABusiBillNumByYearTargetImpl extends BaseInspectTargetImpl {

	/**
	 * Expects resultMap to hold a String under "dbtype" and "productversion" and a Connection
	 * under "connection". A missing key reads as null, and a value of another type throws
	 * ClassCastException before any result flag is set. The connection is used as given and is
	 * never closed by this method.
	 */
	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir,
			ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		// Assigned only at the end, after every branch has filled in the result.
		ReturnMsgVO rmv = null;
		// The base class builds the result for this record, server, step and target. The branches
		// below overwrite its value, error flag, failure flag and message.
		InspectResultVO result = getInitInspectResult(recordid, server, stepid,
				target);
		
		String dbtype=(String) resultMap.get("dbtype");
		String ncVersion=(String)resultMap.get("productversion");
		Connection conn=(Connection)resultMap.get("connection");
		// The empty string marks "no query". Every error branch leaves sql as "", so the block
		// that runs the query is skipped and the flags already set there stay in place.
		String sql = "";
		// Without a database type no SQL dialect can be chosen, so the target is marked as both an
		// error and a failure.
		if(StringUtils.isEmpty(dbtype)){
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		}else {
			// The type must equal the enum's description string exactly; a type that matches
			// neither description falls to the last else branch.
			if(StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())){
				// The version decides which table family is counted, so a missing version on
				// Oracle is a failure just like a missing type.
				if(StringUtils.isEmpty(ncVersion)){
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(ncVersionErrStr);
					
				}else if(StringUtils.startsWith(ncVersion, "5.")){
					// Used for versions starting with "5.". It counts seven tables numbered 1 to
					// 7. The two bill tables are bucketed by bill or business date, with TS used
					// when that date is null. The five ledger tables are grouped by caccountyear
					// as stored. For example, a row with a null dbilldate and TS '2019-03-05
					// 10:00:00' is counted under '2019'. The outer select orders by the number and
					// then by year, so each table's years stay together.
					sql = "with temp as (select 1 as no,'单据主表' as tabletype, 'ia_bill' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_bill where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 2 as no,'单据子表' as tabletype, 'ia_bill_b' as tablename, to_char(to_date(NVL(dbizdate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_bill_b where dr=0 group by to_char(to_date(NVL(dbizdate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 3 as no,'月发生表' as tabletype, 'ia_monthinout' as tablename, caccountyear as year, count(*) as num from ia_monthinout where dr=0 group by caccountyear union all select 4 as no,'区间结存表' as tabletype, 'ia_period' as tablename, caccountyear as year, count(*) as num from ia_period where dr=0 group by caccountyear union all select 5 as no,'结存表' as tabletype, 'ia_periodaccount' as tablename, caccountyear as year, count(*) as num from ia_periodaccount where dr=0 group by caccountyear union all select 6 as no,'存货总账月记录表' as tabletype, 'ia_monthledger' as tablename, caccountyear as year, count(*) as num from ia_monthledger where dr=0 group by caccountyear union all select 7 as no,'存货总账' as tabletype, 'ia_generalledger' as tablename, caccountyear as year, count(*) as num from ia_generalledger where dr=0 group by caccountyear) select tablename,tabletype,year,num,no from temp order by no,year";
				}else{
					// Used for every other non-empty version. It counts 27 tables: numbers 1 to 24
					// are header tables, each followed by its _b detail table, and all of them are
					// bucketed by dbilldate, falling back to TS. ia_period and ia_generalnab are
					// bucketed by TS alone. ia_monthnab takes the first four characters of
					// caccountperiod, since Oracle treats start position 0 as 1, so '2020-06'
					// gives '2020'.
					sql = "with temp as (select 1 as no,'期初单据' as tabletype, 'ia_i0bill' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i0bill where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 2 as no,'期初单据明细' as tabletype, 'ia_i0bill_b' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i0bill_b where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 3 as no,'采购入库单' as tabletype, 'ia_i2bill' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i2bill where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 4 as no,'采购入库单明细' as tabletype, 'ia_i2bill_b' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i2bill_b where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 5 as no,'产成品入库单' as tabletype, 'ia_i3bill' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i3bill where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 6 as no,'产成品入库单明细' as tabletype, 'ia_i3bill_b' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i3bill_b where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 7 as no,'其他入库单' as tabletype, 'ia_i4bill' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i4bill where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 8 as no,'其他入库单明细' as tabletype, 'ia_i4bill_b' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i4bill_b where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 9 as no,'销售成本结转单' as tabletype, 'ia_i5bill' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i5bill where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 10 as no,'销售成本结转单明细' as tabletype, 'ia_i5bill_b' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i5bill_b where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 11 as no,'材料出库单' as tabletype, 'ia_i6bill' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i6bill where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 12 as no,'材料出库单明细' as tabletype, 'ia_i6bill_b' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i6bill_b where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 13 as no,'其他出库单' as tabletype, 'ia_i7bill' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i7bill where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 14 as no,'其他出库单明细' as tabletype, 'ia_i7bill_b' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i7bill_b where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 15 as no,'报废单' as tabletype, 'ia_i8bill' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i8bill where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 16 as no,'报废单明细' as tabletype, 'ia_i8bill_b' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i8bill_b where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 17 as no,'入库调整单' as tabletype, 'ia_i9bill' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i9bill where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 18 as no,'入库调整单明细' as tabletype, 'ia_i9bill_b' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_i9bill_b where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 19 as no,'出库调整单' as tabletype, 'ia_iabill' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_iabill where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 20 as no,'出库调整单明细' as tabletype, 'ia_iabill_b' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_iabill_b where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 21 as no,'调拨入库单' as tabletype, 'ia_iibill' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_iibill where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 22 as no,'调拨入库单明细' as tabletype, 'ia_iibill_b' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_iibill_b where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 23 as no,'调拨出库单' as tabletype, 'ia_ijbill' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_ijbill where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 24 as no,'调拨出库单明细' as tabletype, 'ia_ijbill_b' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_ijbill_b where dr=0 group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 25 as no,'区间结存表' as tabletype, 'ia_period' as tablename, to_char(to_date(NVL(TS,''), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_period where dr=0 group by to_char(to_date(NVL(TS,''), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') union all select 26 as no,'存货总账月结存' as tabletype, 'ia_monthnab' as tablename, substr(caccountperiod,0,4) as year, count(*) as num from ia_monthnab where dr=0 group by substr(caccountperiod,0,4) union all select 27 as no,'存货总账' as tabletype, 'ia_generalnab' as tablename, to_char(to_date(NVL(TS,''), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num from ia_generalnab where dr=0 group by to_char(to_date(NVL(TS,''), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy')) select tablename,tabletype,year,num,no from temp order by no,year";
				}
				
			}else if(StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())){
				// The SQL Server branch repeats the Oracle version check with the same failure
				// flags when the version is missing.
				if(StringUtils.isEmpty(ncVersion)){
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(ncVersionErrStr);
					
				}else if(StringUtils.startsWith(ncVersion, "5.")){
					// The same seven tables, numbering and ordering as the Oracle text for "5."
					// versions, so both databases produce the same row layout. isnull takes the
					// place of NVL. convert to varchar(4) keeps the first four characters of the
					// value. That is the year when the value is text such as '2019-03-05
					// 10:00:00'.
					sql = "with temp as (select 1 as no,'单据主表' as tabletype, 'ia_bill' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_bill where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 2 as no,'单据子表' as tabletype, 'ia_bill_b' as tablename, convert(varchar(4),isnull(dbizdate,TS),0) as year, count(*) as num from ia_bill_b where dr=0 group by convert(varchar(4),isnull(dbizdate,TS),0) union all select 3 as no,'月发生表' as tabletype, 'ia_monthinout' as tablename, caccountyear as year, count(*) as num from ia_monthinout where dr=0 group by caccountyear union all select 4 as no,'区间结存表' as tabletype, 'ia_period' as tablename, caccountyear as year, count(*) as num from ia_period where dr=0 group by caccountyear union all select 5 as no,'结存表' as tabletype, 'ia_periodaccount' as tablename, caccountyear as year, count(*) as num from ia_periodaccount where dr=0 group by caccountyear union all select 6 as no,'存货总账月记录表' as tabletype, 'ia_monthledger' as tablename, caccountyear as year, count(*) as num from ia_monthledger where dr=0 group by caccountyear union all select 7 as no,'存货总账' as tabletype, 'ia_generalledger' as tablename, caccountyear as year, count(*) as num from ia_generalledger where dr=0 group by caccountyear) select tablename,tabletype,year,num,no from temp order by no,year";
				}else{
					// The same 27 tables, in the same order and with the same numbers as the
					// Oracle text, so the output layout does not depend on the database.
					// substring(caccountperiod,1,4) matches Oracle's substr(caccountperiod,0,4).
					sql = "with temp as (select 1 as no,'期初单据' as tabletype, 'ia_i0bill' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i0bill where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 2 as no,'期初单据明细' as tabletype, 'ia_i0bill_b' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i0bill_b where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 3 as no,'采购入库单' as tabletype, 'ia_i2bill' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i2bill where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 4 as no,'采购入库单明细' as tabletype, 'ia_i2bill_b' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i2bill_b where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 5 as no,'产成品入库单' as tabletype, 'ia_i3bill' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i3bill where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 6 as no,'产成品入库单明细' as tabletype, 'ia_i3bill_b' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i3bill_b where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 7 as no,'其他入库单' as tabletype, 'ia_i4bill' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i4bill where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 8 as no,'其他入库单明细' as tabletype, 'ia_i4bill_b' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i4bill_b where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 9 as no,'销售成本结转单' as tabletype, 'ia_i5bill' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i5bill where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 10 as no,'销售成本结转单明细' as tabletype, 'ia_i5bill_b' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i5bill_b where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 11 as no,'材料出库单' as tabletype, 'ia_i6bill' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i6bill where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 12 as no,'材料出库单明细' as tabletype, 'ia_i6bill_b' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i6bill_b where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 13 as no,'其他出库单' as tabletype, 'ia_i7bill' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i7bill where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 14 as no,'其他出库单明细' as tabletype, 'ia_i7bill_b' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i7bill_b where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 15 as no,'报废单' as tabletype, 'ia_i8bill' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i8bill where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 16 as no,'报废单明细' as tabletype, 'ia_i8bill_b' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i8bill_b where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 17 as no,'入库调整单' as tabletype, 'ia_i9bill' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i9bill where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 18 as no,'入库调整单明细' as tabletype, 'ia_i9bill_b' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_i9bill_b where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 19 as no,'出库调整单' as tabletype, 'ia_iabill' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_iabill where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 20 as no,'出库调整单明细' as tabletype, 'ia_iabill_b' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_iabill_b where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 21 as no,'调拨入库单' as tabletype, 'ia_iibill' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_iibill where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 22 as no,'调拨入库单明细' as tabletype, 'ia_iibill_b' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_iibill_b where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 23 as no,'调拨出库单' as tabletype, 'ia_ijbill' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_ijbill where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 24 as no,'调拨出库单明细' as tabletype, 'ia_ijbill_b' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num from ia_ijbill_b where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0) union all select 25 as no,'区间结存表' as tabletype, 'ia_period' as tablename, convert(varchar(4),isnull(TS,''),0) as year, count(*) as num from ia_period where dr=0 group by convert(varchar(4),isnull(TS,''),0) union all select 26 as no,'存货总账月结存' as tabletype, 'ia_monthnab' as tablename, substring(caccountperiod,1,4) as year, count(*) as num from ia_monthnab where dr=0 group by substring(caccountperiod,1,4) union all select 27 as no,'存货总账' as tabletype, 'ia_generalnab' as tablename, convert(varchar(4),isnull(TS,''),0) as year, count(*) as num from ia_generalnab where dr=0 group by convert(varchar(4),isnull(TS,''),0)) select tablename,tabletype,year,num,no from temp order by no,year";
				}
			}else{
				// Any other database type is not treated as an error or a failure. No query runs,
				// the target value stays null, and the message appends the actual type in
				// parentheses to dbTypeStr.
				result.setApptargetvalue(null);
				result.setIserror("N");
				result.setIsfailed("N");
				result.setFailmessage(dbTypeStr+"("+dbtype+")");

			}
			
		}
			
			// Only reached with a query when one of the four SQL texts was chosen. After an error
			// branch the flags set there are kept.
			if(!StringUtils.isEmpty(sql)){
				
			
				try {
					// Any exception from the query, such as a missing table, is caught by the
					// outer handler below.
					List<AppOrderByYearInfoVO> resultList=getAppOrderByYearInfoVOs(conn, sql);
					// An empty result is replaced by one blank VO, so the written array holds at
					// least one element on this path.
					if(CollectionUtils.isEmpty(resultList)){
						resultList=new ArrayList<AppOrderByYearInfoVO>();
						AppOrderByYearInfoVO vo=new AppOrderByYearInfoVO();
						resultList.add(vo);
					}
						
					// fastjson writes the list to a JSON string and parses it back, because the
					// file helper takes a JSONArray. Properties come from the VO's getters, and
					// fastjson leaves out null-valued ones by default.
					JSONArray jsonArray=JSONArray.parseArray(JSONObject.toJSONString(resultList));
					// The name depends only on the target code: code X yields X_result.txt inside
					// reportdir.
					String fileName = result.getTargetcode()+"_result.txt";
					// A separate try lets a write failure report the file helper's own message
					// instead of falling through to the outer handler.
					try {
						FileUtils.writeJSONArrayToFile(reportdir,fileName, jsonArray);
						// Only the bare file name is stored. A reader must resolve it against the
						// same reportdir.
						result.setApptargetvalue(fileName);
						result.setIserror("N");
						result.setIsfailed("N");
						// Both flags "N" together with succStr mark success, the only path where
						// the target value is non-null.
						result.setFailmessage(succStr);
					} catch (Exception e) {
						// The write failure is logged with its stack trace, and its message
						// becomes the failure message; no file name is recorded.
						logger.error(e.getMessage(), e);
						result.setApptargetvalue(null);
						result.setIserror("Y");
						result.setIsfailed("Y");
						result.setFailmessage(e.getMessage());
						
					}
				} catch (Exception e) {
					// Covers failures in the query, the row mapping and the JSON conversion. Each
					// is logged and recorded as an error and a failure, using the exception's
					// message.
					logger.error(e.getMessage(), e);
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(e.getMessage());
				}
			}
			
		// Status 0 and finiStr are returned for every outcome reached here. Whether the check
		// passed is carried only by the flags on result.
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}
	
	/**
	 * Runs the fixed SQL text through a plain Statement and reads each row by column label into a
	 * new VO, in the order the query returns them. The "no" column is used only for ordering and
	 * is not copied. num is read with getString, so each count reaches the JSON as text. Returns
	 * an empty list when the query matches no rows, and propagates any SQL or mapping exception to
	 * execTarget.
	 */
	private List<AppOrderByYearInfoVO> getAppOrderByYearInfoVOs(Connection conn, String sql)
			throws Exception {
		// Starts empty, so a query with no rows returns an empty list, not null.
		List<AppOrderByYearInfoVO> resultList=new ArrayList<AppOrderByYearInfoVO>();
		Statement statement = null;
		try {
			// A new Statement per call; it is released in the finally block below, on success and
			// on failure alike.
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				AppOrderByYearInfoVO info=new AppOrderByYearInfoVO();
				// These labels must match the aliases in every SQL text above, or getString throws
				// and the whole target fails.
				info.setTableName(rs.getString("tablename"));
				info.setTableType(rs.getString("tabletype"));
				info.setYear(rs.getString("year"));
				info.setNum(rs.getString("num"));
				resultList.add(info);
			}
		} catch (Exception e) {
			// Rethrown unchanged, so execTarget's handler records the original message after the
			// finally block has run.
			throw e;
		} finally {
			// Runs after both the success path and the rethrow. Only the Statement is handed to
			// the helper; the connection stays open for the caller.
			DBUtils.closeStatement(statement);
		}
		return resultList;
	}

}
