/*
 * Counts live sales rows (dr=0) per organisation in several sales tables and writes the counts as
 * a JSON array file in the report directory. execTarget takes the database type, product version
 * and an open JDBC connection from resultMap, then picks one of two SQL texts by version prefix.
 * getAppOrderByNumInfoVOs runs that SQL and maps each row to an AppOrderByNumInfoVO. The outcome,
 * success or failure, is recorded on the InspectResultVO returned inside a ReturnMsgVO, and the
 * file name becomes the target value.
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

public class SOOrderNumByOrgTargetImpl extends BaseInspectTargetImpl{

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
			InspectTargetVO target, Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		// The result starts from getInitInspectResult; each branch below overwrites its value,
		// error flag, failed flag and message.
		InspectResultVO result = getInitInspectResult(recordid,server,stepid,target);
		String dbtype = (String)resultMap.get("dbtype");
		String ncVersion = (String)resultMap.get("productversion");
		// The connection is only borrowed from resultMap; nothing in this class closes it.
		Connection conn = (Connection) resultMap.get("connection");
		String sql = "";
		// With no database type, both flags become "Y" and sql stays empty, so no query runs.
		if(StringUtils.isEmpty(dbtype)){
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		}else if(StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())||StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())){
			if(StringUtils.isEmpty(ncVersion)){
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			}else{
				// The version check is a plain prefix test: "5.3" takes the first branch, while
				// "6.5" or "57" take the second.
				if(StringUtils.startsWith(ncVersion, "5.")){
					// On 5.x schemas the rows hang off bd_corp via pk_corp, and a fourth part
					// counts so_squaredetail. The constant no column keeps the parts in table
					// order, with orgcode ordering within each part.
					sql = "with temp as (select 1 as no,'销售订单主表' as tabletype,'so_sale' as tablename,b.unitcode,b.unitname,count(*) as num"
							+ " from so_sale a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname"
							+ " union all select 2 as no,'销售订单附表' as tabletype,'so_saleorder_b' as tablename,b.unitcode,b.unitname,count(*) as num"
							+ " from so_saleorder_b a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname"
							+ " union all select 3 as no,'销售发票主表' as tabletype,'so_saleinvoice' as tablename,b.unitcode,b.unitname,count(*) as num"
							+ " from so_saleinvoice a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname"
							+ " union all select 4 as no,'销售结算明细' as tabletype,'so_squaredetail' as tablename,b.unitcode,b.unitname,count(*) as num"
							+ " from so_squaredetail a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp group by b.unitcode,b.unitname)"
							+ " select tablename,tabletype,unitcode as orgcode,unitname as orgname,num as ordernum,no from temp order by no,orgcode";
				}else{
					// Later schemas join org_orgs on pk_org, and only three tables are counted.
					// The column aliases match the 5.x query, so the same row mapper serves both.
					sql = "with temp as (select 1 as no,'销售订单主表' as tabletype,'so_saleorder' as tablename,b.code,b.name,count(*) as num"
							+ " from so_saleorder a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name"
							+ " union all select 2 as no,'销售订单附表' as tabletype,'so_saleorder_b' as tablename,b.code,b.name,count(*) as num"
							+ " from so_saleorder_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name"
							+ " union all select 3 as no,'销售发票主表' as tabletype,'so_saleinvoice' as tablename,b.code,b.name,count(*) as num"
							+ " from so_saleinvoice a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org group by b.code,b.name)"
							+ " select tablename,tabletype,code as orgcode,name as orgname,num as ordernum,no from temp order by no,orgcode";
				}
			}
		}else{
			// An unsupported database type is reported as neither error nor failure; the message
			// appends the raw type, so a dbtype of X gives dbTypeStr followed by "(X)".
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr+"("+dbtype+")");
		}
	
		// Only the supported-type branches with a version set ever fill sql.
		if(!StringUtils.isEmpty(sql)){
			try {
				List<AppOrderByNumInfoVO> resultList = getAppOrderByNumInfoVOs(conn, sql);
				// An empty result is replaced by one blank VO, so the written array always has one
				// element.
				if(CollectionUtils.isEmpty(resultList)){
					resultList = new ArrayList<AppOrderByNumInfoVO>();
					AppOrderByNumInfoVO vo = new AppOrderByNumInfoVO();
					resultList.add(vo);
				}
				// The list goes to a JSON string and is parsed back, because the file writer takes
				// a JSONArray.
				JSONArray jsonArray = (JSONArray) JSONArray.parseArray(JSONObject.toJSONString(resultList));
				// The file name comes from the target code, e.g. code "T01" gives
				// "T01_result.txt", written under reportdir.
				String fileName = result.getTargetcode()+"_result.txt";
				// Write failures are caught here, so a query that succeeded can still end as a
				// failed result.
				try {
					FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);
					result.setApptargetvalue(fileName);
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
				// Query and serialisation failures land here with the same flags as a write
				// failure, and the exception message becomes the fail message.
				logger.error(e.getMessage(),e);
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(e.getMessage());
			}
		}
		// Status 0 and finiStr are returned on every path; callers must read the flags on result
		// to learn the outcome.
		rmv = new ReturnMsgVO(0,finiStr,result);
		return rmv;
	}

	private List<AppOrderByNumInfoVO> getAppOrderByNumInfoVOs(Connection conn, String sql) throws Exception {
		List<AppOrderByNumInfoVO> resultList = new ArrayList<AppOrderByNumInfoVO>();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			// The ResultSet is not closed on its own; closing the statement in finally also closes
			// it under JDBC rules.
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				AppOrderByNumInfoVO info = new AppOrderByNumInfoVO();
				info.setTableName(rs.getString("tablename"));
				info.setTableType(rs.getString("tabletype"));
				info.setOrgcode(rs.getString("orgcode"));
				info.setOrgname(rs.getString("orgname"));
				// The count is read as a string; the no column is selected only for ordering and
				// is never read.
				info.setOrderNum(rs.getString("ordernum"));
				resultList.add(info);
			}
		} catch (Exception e) {
			// Exceptions pass through unchanged, so execTarget decides how to report them.
			throw e;
		} finally {
			DBUtils.closeStatement(statement);
		}
		return resultList;
	}
	
}
