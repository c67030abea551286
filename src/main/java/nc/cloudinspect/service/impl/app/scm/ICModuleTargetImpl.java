/*
 * Runs a fixed inspection query for module code '4008' against the customer database and saves the
 * rows (organisation code, name and period) as a JSON file in the report directory. execTarget
 * picks the SQL by database type and product version from resultMap, and getAppGlMouldeInfoVOs
 * runs it on the shared connection. Failures and unsupported databases are recorded only in the
 * InspectResultVO flags; the returned message is built the same way on every path.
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
import nc.cloudinspect.ui.vo.AppGlMouldeInfoVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 巡检目标的执行实现
 * 
 *
 */
public class ICModuleTargetImpl extends BaseInspectTargetImpl {
	
	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		
		// Inputs come from resultMap under the keys "dbtype", "productversion" and "connection";
		// the connection is used only when a query is chosen, so it must be open by then.
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		
		// An empty string means "do not query": only the supported database and version branches
		// assign SQL, and the check further down skips the query otherwise, leaving the error
		// flags already set.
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
			} else if (StringUtils.startsWith(ncVersion, "5.")) {
				// The right join keeps every undeleted corp even without a setup row, and those
				// rows get the period '未启用'; Oracle joins year and month with ||, e.g. 2020 and 3
				// give "2020-3".
				sql = new StringBuilder()
				.append("with fa as (")
				.append("select a.funccode,f.fun_name,a.accountyear,a.accountmonth,a.pk_corp from sm_createcorp a,sm_funcregister f where a.funccode=f.fun_code and f.fun_code='4008'")
				.append(") ")
				.append("select b.unitcode as orgcode,b.unitname as orgname,case when fa.accountyear is not null and fa.accountmonth is not null then fa.accountyear || '-' || fa.accountmonth else '未启用' end as period ")
				.append("from fa right join bd_corp b on fa.pk_corp = b.pk_corp ")
				.append("where b.dr=0 ")
				.append("order by b.unitcode")
				.toString();
			} else {
				sql = new StringBuilder()
				.append("with sp as (")
				.append("select s.moduleid,s.systypename,p.pk_accperiod,p.pk_org ")
				.append("from dap_dapsystem s left join org_moduleperiod p on s.moduleid=p.moduleid ")
				.append("where s.moduleid='4008'")
				.append(") ")
				.append("select o.code as orgcode,o.name as orgname,case when sp.pk_accperiod is null then '未启用' else sp.pk_accperiod end as period ")
				.append("from sp right join org_orgs o on sp.pk_org=o.pk_org ")
				.append("where o.dr=0 and isbusinessunit='Y' and o.pk_org in (select pk_corp from org_corp) ")
				.append("order by o.code")
				.toString();
			}
		} else if (StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
			if (StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			} else if (StringUtils.startsWith(ncVersion, "5.")) {
				// Same query as the Oracle branch except that SQL Server joins the year and month
				// with + instead of ||.
				sql = new StringBuilder()
				.append("with fa as (")
				.append("select a.funccode,f.fun_name,a.accountyear,a.accountmonth,a.pk_corp from sm_createcorp a,sm_funcregister f where a.funccode=f.fun_code and f.fun_code='4008'")
				.append(") ")
				.append("select b.unitcode as orgcode,b.unitname as orgname,case when fa.accountyear is not null and fa.accountmonth is not null then fa.accountyear + '-' + fa.accountmonth else '未启用' end as period ")
				.append("from fa right join bd_corp b on fa.pk_corp = b.pk_corp ")
				.append("where b.dr=0 ")
				.append("order by b.unitcode")
				.toString();
			} else {
				sql = new StringBuilder()
				.append("with sp as (")
				.append("select s.moduleid,s.systypename,p.pk_accperiod,p.pk_org ")
				.append("from dap_dapsystem s left join org_moduleperiod p on s.moduleid=p.moduleid ")
				.append("where s.moduleid='4008'")
				.append(") ")
				.append("select o.code as orgcode,o.name as orgname,case when sp.pk_accperiod is null then '未启用' else sp.pk_accperiod end as period ")
				.append("from sp right join org_orgs o on sp.pk_org=o.pk_org ")
				.append("where o.dr=0 and isbusinessunit='Y' and o.pk_org in (select pk_corp from org_corp) ")
				.append("order by o.code")
				.toString();
			}
		} else {
			// An unrecognised database type is marked as neither error nor failure; only the
			// message records it, with the type appended in parentheses.
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
		}
		
		if (!StringUtils.isEmpty(sql)) {
			try {
				List<AppGlMouldeInfoVO> resultList = this.getAppGlMouldeInfoVOs(conn, sql);
				// With no rows, a single freshly built VO is written, so the result file still
				// holds one entry instead of an empty array.
				if (CollectionUtils.isEmpty(resultList)) {
					resultList = new ArrayList<AppGlMouldeInfoVO>();
					
					AppGlMouldeInfoVO vo = new AppGlMouldeInfoVO();
					resultList.add(vo);
				}
				
				// The list is serialised to a JSON string and parsed back into a JSONArray because
				// FileUtils.writeJSONArrayToFile takes that type.
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList));
				// The stored target value is the file name, e.g. target code "IC01" gives
				// "IC01_result.txt", not the row data itself.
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
		// Code 0 and finiStr are returned on every path, so callers must read the result's
		// iserror/isfailed flags to see the outcome.
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}
	
	/**
	 * Maps each row's orgcode, orgname and period columns into a VO in query order; exceptions
	 * from the query reach execTarget, and the statement is closed in the finally block even then.
	 */
	private List<AppGlMouldeInfoVO> getAppGlMouldeInfoVOs(Connection conn, String sql) throws Exception {
		List<AppGlMouldeInfoVO> resultList = new ArrayList<AppGlMouldeInfoVO>();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				AppGlMouldeInfoVO info = new AppGlMouldeInfoVO();
				info.setOrgcode(rs.getString("orgcode"));
				info.setOrgname(rs.getString("orgname"));
				info.setPeriod(rs.getString("period"));
				resultList.add(info);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeStatement(statement);
		}
		return resultList;
	}
	
}
