/*
 * Reports, for each organisation, whether purchase module '4004' is enabled and from which period,
 * and writes the list as a JSON report file. execTarget reads the database type, the product
 * version and a JDBC connection from resultMap. It builds a query per database and version, maps
 * the rows through getAppGlMouldeInfoVOs, and records the file name or the error on the
 * InspectResultVO. Every call returns code 0; success or failure is shown only by the result's
 * flags.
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
 * 应用：供应链 采购模块启用指标
 *
 */
public class PUModuleTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
			InspectTargetVO target, Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		// 初始化返回对象

		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);

		// These keys must have been placed in resultMap beforehand. The connection is cast but
		// only used when a query is set.
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		String sql = "";
		if (StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else if (StringUtils.equals(dbtype,DBServerType.Oracle.getDesc())) {
			if(StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			} else if(StringUtils.startsWith(ncVersion, "5.")) {
				// The right join to bd_corp keeps every company with dr=0, including those with no
				// enablement row. Those rows get '未启用' as their period; the others get accountyear
				// and accountmonth joined by a hyphen.
				sql = "with fa as (select a.funccode,f.fun_name,a.accountyear,a.accountmonth,a.pk_corp from sm_createcorp a,sm_funcregister f where a.funccode=f.fun_code and f.fun_code='4004') "
						+ "select b.unitcode as orgcode,b.unitname as orgname,"
						+ "case when fa.accountyear is not null and fa.accountmonth is not null then fa.accountyear || '-' || fa.accountmonth else '未启用' end as period "
						+ "from fa right join bd_corp b "
						+ "on fa.pk_corp = b.pk_corp "
						+ "where b.dr=0 order by b.unitcode";
			} else {
				// For other versions the enablement comes from org_moduleperiod. The period is the
				// pk_accperiod key, not a year-month. Only business units that also appear in
				// org_corp are listed.
				sql = "with sp as (select s.moduleid,s.systypename,p.pk_accperiod,p.pk_org from dap_dapsystem s left join org_moduleperiod p on s.moduleid=p.moduleid where s.moduleid='4004') "
						+ "select o.code as orgcode,o.name as orgname,case when sp.pk_accperiod is null then '未启用' "
						+ "else sp.pk_accperiod end as period "
						+ "from sp right join org_orgs o on sp.pk_org=o.pk_org "
						+ "where o.dr=0 and "
						+ "isbusinessunit='Y' and "
						+ "o.pk_org in (select pk_corp from org_corp) "
						+ "order by o.code";
			}
		} else if (StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
			if(StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			} else if(StringUtils.startsWith(ncVersion, "5.")) {
				// This query is the same as the Oracle 5.x one except that + concatenates the
				// year, hyphen and month.
				sql = "with fa as (select a.funccode,f.fun_name,a.accountyear,a.accountmonth,a.pk_corp from sm_createcorp a,sm_funcregister f where a.funccode=f.fun_code and f.fun_code='4004') "
						+ "select b.unitcode as orgcode,b.unitname as orgname,"
						+ "case when fa.accountyear is not null and fa.accountmonth is not null "
						+ "then fa.accountyear + '-' + fa.accountmonth else '未启用' end as period "
						+ "from fa right join bd_corp b "
						+ "on fa.pk_corp = b.pk_corp "
						+ "where b.dr=0 order by b.unitcode";
			} else {
				// This text is identical to the Oracle query for versions other than 5.x, so a
				// change to one should be mirrored in the other.
				sql = "with sp as (select s.moduleid,s.systypename,p.pk_accperiod,p.pk_org from dap_dapsystem s left join org_moduleperiod p on s.moduleid=p.moduleid where s.moduleid='4004') "
						+ "select o.code as orgcode,o.name as orgname,case when sp.pk_accperiod is null then '未启用' "
						+ "else sp.pk_accperiod end as period "
						+ "from sp right join org_orgs o on sp.pk_org=o.pk_org "
						+ "where o.dr=0 and "
						+ "isbusinessunit='Y' and "
						+ "o.pk_org in (select pk_corp from org_corp) "
						+ "order by o.code";
			}
		} else {
			//数据库类型不为oracle/sqlserver
			result.setApptargetvalue(null);
			// Unsupported database types are reported with both flags "N" and the type shown in
			// brackets, so they are not counted as inspection errors.
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr+"("+dbtype+")");
		}
		
		if (!StringUtils.isEmpty(sql)) {
			try {
				List<AppGlMouldeInfoVO> resultList = getAppGlMouldeInfoVOs(conn, sql);
				// An empty result becomes a single blank VO, so the file still holds one element.
				if (CollectionUtils.isEmpty(resultList)) {
					//查询结果为空时,新建一个VO加入集合
					resultList = new ArrayList<>();
					AppGlMouldeInfoVO vo = new AppGlMouldeInfoVO();
					resultList.add(vo);
				}

				// The list round-trips through a JSON string to produce the JSONArray that the
				// file writer takes.
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);
				String fileName = result.getTargetcode() + "_result.txt";
				// A write failure is handled apart from a query failure, but both leave the target
				// value null and copy the exception message.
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
		
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}

	/**
	 * Maps the orgcode, orgname and period columns of each row into a VO. Any exception is
	 * rethrown, and the Statement is closed in finally.
	 */
	private List<AppGlMouldeInfoVO> getAppGlMouldeInfoVOs(Connection conn, String sql) throws Exception {
		List<AppGlMouldeInfoVO> resultList = new ArrayList<>();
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
