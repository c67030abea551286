/*
 * Checks whether the sales module (module code '4006') is enabled for each company or
 * organization. execTarget chooses an NC5 or NC6 query for Oracle or SQL Server from the values in
 * resultMap. It runs the query through getAppGlMouldeInfoVOs and writes the rows as a JSON array
 * to a text file in reportdir. The outcome is recorded on an InspectResultVO returned inside a
 * ReturnMsgVO.
 */
package nc.cloudinspect.service.impl.app.scm;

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
import nc.cloudinspect.ui.vo.AppGlMouldeInfoVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <b> 销售模块启用 </b>
 */
public class SOModuleTargetImpl extends BaseInspectTargetImpl {
	
	/**
	 * Only a non-empty sql triggers the query and file write; missing type or version is reported
	 * as an error, and an unsupported type as a non-error message.
	 */
	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		// 巡检结果对象初始化
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		String dbtype = (String) resultMap.get("dbtype");	
		String ncVersion = (String)resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		String sql = "";
		if (StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else {
			// The NC5 query right-joins module start periods from sm_createcorp to bd_corp, so
			// every non-deleted company appears once, with year-month joined by || or the literal
			// 未启用 when no period exists. The NC6 query right-joins org_moduleperiod to
			// business-unit organizations that are also corporations, showing pk_accperiod or the
			// same literal.
			if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
				if (StringUtils.isEmpty(ncVersion)) {
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(ncVersionErrStr);
				} else if (StringUtils.startsWith(ncVersion, "5.")){			
						// Oracle数据库NC5查询SQL
						sql = "with fa as (select a.funccode,f.fun_name,a.accountyear,a.accountmonth,a.pk_corp from sm_createcorp a"
							 + ",sm_funcregister f where a.funccode=f.fun_code and f.fun_code='4006')"
							 + " select b.unitcode as orgcode,b.unitname as orgname,"
							 + "case when fa.accountyear is not null and fa.accountmonth is not null then fa.accountyear || '-' || fa.accountmonth "
							 + "else '未启用' end as period from fa right join bd_corp b on fa.pk_corp = b.pk_corp where b.dr=0 order by b.unitcode";
					}else{
					// Oracle数据库NC6查询SQL
						sql = "with sp as (select s.moduleid,s.systypename,p.pk_accperiod,p.pk_org from dap_dapsystem s left join org_moduleperiod p"
								+ " on s.moduleid=p.moduleid where s.moduleid='4006')"
								+ " select o.code as orgcode,o.name as orgname,"
								+ "case when sp.pk_accperiod is null then '未启用' else sp.pk_accperiod end as period from sp right join org_orgs o"
								+ " on sp.pk_org=o.pk_org where o.dr=0 and isbusinessunit='Y' and o.pk_org in (select pk_corp from org_corp) order by o.code";
				}
			} else if (StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
				// Same queries as the Oracle branch, except the NC5 period is joined with +
				// instead of ||.
				if (StringUtils.isEmpty(ncVersion)) {
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(ncVersionErrStr);
				} else if (StringUtils.startsWith(ncVersion, "5.")){
						// SqlServer数据库NC5查询SQL
						sql = "with fa as (select a.funccode,f.fun_name,a.accountyear,a.accountmonth,a.pk_corp from sm_createcorp a"
							 + ",sm_funcregister f where a.funccode=f.fun_code and f.fun_code='4006')"
							 + " select b.unitcode as orgcode,b.unitname as orgname,"
							 + "case when fa.accountyear is not null and fa.accountmonth is not null then fa.accountyear + '-' + fa.accountmonth"
							 + " else '未启用' end as period from fa right join bd_corp b on fa.pk_corp = b.pk_corp where b.dr=0 order by b.unitcode";  
					}else {
					// SqlServer数据库NC6查询SQL
						sql = "with sp as (select s.moduleid,s.systypename,p.pk_accperiod,p.pk_org from dap_dapsystem s left join org_moduleperiod p"
								+ " on s.moduleid=p.moduleid where s.moduleid='4006')"
								+ " select o.code as orgcode,o.name as orgname,"
								+ "case when sp.pk_accperiod is null then '未启用' else sp.pk_accperiod end as period from sp right join org_orgs o"
								+ " on sp.pk_org=o.pk_org where o.dr=0 and isbusinessunit='Y' and o.pk_org in (select pk_corp from org_corp) order by o.code";
					}
				}else {
				// The database type is unsupported, so no query is run and the result is not
				// marked as an error.
				result.setApptargetvalue(null);
				result.setIserror("N");
				result.setIsfailed("N");
				result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
			}
			if (!StringUtils.isEmpty(sql)) {
				try {
					List<AppGlMouldeInfoVO> resultList = getAppGlMouldeInfoVOs(conn, sql);
					// An empty result is replaced by one blank VO, so the file holds a single
					// empty record rather than an empty array.
					boolean isexit = CollectionUtils.isEmpty(resultList);
					if (isexit) {
						resultList = new ArrayList<>();
						AppGlMouldeInfoVO vo = new AppGlMouldeInfoVO();
						resultList.add(vo);
					}
					// Converts the VOs to a JSON string and parses it back into a JSONArray, the
					// type that FileUtils.writeJSONArrayToFile takes.
					JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);
					// 生成文件名称
					String fileName = result.getTargetcode() + "_result.txt";
					// 写入文件
					try {
						// The file is named after the target code, and only that name is stored as
						// the result value.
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
					// Query or conversion errors are recorded the same way as write errors in the
					// inner catch.
					logger.error(e.getMessage(), e);
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(e.getMessage());
				}
			}
		}
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}
	
	/**
	 * Maps each row's orgcode, orgname and period aliases, shared by all four queries, to a VO.
	 * Closing the statement in finally also closes its result set.
	 */
	private List<AppGlMouldeInfoVO> getAppGlMouldeInfoVOs(Connection conn, String sql) throws Exception {
		List<AppGlMouldeInfoVO> resultList = new ArrayList<>();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			AppGlMouldeInfoVO info = null;
			while (rs.next()) {
				info = new AppGlMouldeInfoVO();
				info.setOrgcode(rs.getString("orgcode"));
				info.setOrgname(rs.getString("orgname"));
				info.setPeriod(rs.getString("period"));
				resultList.add(info);
			}
			return resultList;
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeStatement(statement);
		}
	}
}
