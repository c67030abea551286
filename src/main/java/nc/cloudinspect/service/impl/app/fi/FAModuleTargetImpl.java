/*
 * Reports, for each organization, its accounting books and the period in which the fixed-asset
 * module was started, as a JSON report file. execTarget checks the database type first and then
 * the product version to pick one of four queries, and getAppGlMouldeInfoVOs maps the rows to
 * AppGlMouldeInfoVO objects. The list is written to reportdir under the target code, and the
 * InspectResultVO records either the file name or the failure. The method returns a ReturnMsgVO
 * with code 0 on every path.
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
import nc.cloudinspect.ui.vo.AppGlMouldeInfoVO;

import org.apache.commons.collections4.CollectionUtils;

public class FAModuleTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir,
			ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		
		String sql = "";
		
		if(StringUtils.isEmpty(dbtype)){
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		}else if(StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())){
			// The missing-version check sits inside each supported database branch, so a missing
			// version is an error only for Oracle and SQL Server. Other types go to the
			// not-applicable branch below.
			if(StringUtils.isEmpty(ncVersion)){
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			}else if(StringUtils.startsWith(ncVersion, "5.")){
				// For 5.x, the ob subquery collects entity orgs from bd_glorg together with their
				// books and fixed-asset start month. The outer left join keeps every bd_corp row,
				// so a company without a book still appears with null book columns. The period
				// joins year and month with a dash when both exist, so in Oracle 2015 and '03'
				// give 2015-03. Otherwise the period is the literal 未启用.
				sql = "with ob as (select pk_entityorg as pk_corp,k.glorgbookcode,k.glorgbookname,ay.periodyear as yearth,am.month from bd_glorgbook k right join bd_glorg o on k.pk_glorg=o.pk_glorg left join bd_accperiodmonth am on am.pk_accperiodmonth=k.pk_startperiod_fa left join bd_accperiod ay on ay.pk_accperiod=am.pk_accperiod where o.dr=0 and o.entitytype=0) select b.unitcode as orgcode,b.unitname as orgname,ob.glorgbookcode as bookcode,ob.glorgbookname as bookname,'固定资产' as 模块名称,case when ob.yearth is not null and ob.month is not null then ob.yearth || '-' || ob.month else '未启用' end as period from bd_corp b left join ob on b.pk_corp=ob.pk_corp where b.dr=0 order by orgcode,bookcode";
			}else{
				// Later versions read each accounting book's asset start period as yearmth. They
				// list only finance orgs with islastversion='Y' whose key also appears in
				// org_corp.
				sql = "with bm as (select pk_relorg,code,name,m.yearmth from org_accountingbook b left join bd_accperiodmonth m on b.pk_assetperiod=m.pk_accperiodmonth where b.dr=0) select o.code as orgcode,o.name as orgname,bm.code as bookcode,bm.name as bookname,'固定资产' as 模块名称,case when bm.yearmth is null then '未启用' else bm.yearmth end as period from org_financeorg o left join bm on o.pk_financeorg=bm.pk_relorg where o.dr=0 and " +
						"islastversion='Y' and pk_financeorg in (select pk_corp from org_corp) order by orgcode,bookcode";
			}
		}else if(StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())){
			if(StringUtils.isEmpty(ncVersion)){
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			}else if(StringUtils.startsWith(ncVersion, "5.")){
				// This matches the Oracle 5.x query except that it uses SQL Server's + for string
				// concatenation instead of Oracle's ||.
				sql = "with ob as (select pk_entityorg as pk_corp,k.glorgbookcode,k.glorgbookname,ay.periodyear as yearth,am.month from bd_glorgbook k right join bd_glorg o on k.pk_glorg=o.pk_glorg left join bd_accperiodmonth am on am.pk_accperiodmonth=k.pk_startperiod_fa left join bd_accperiod ay on ay.pk_accperiod=am.pk_accperiod where o.dr=0 and o.entitytype=0) select b.unitcode as orgcode,b.unitname as orgname,ob.glorgbookcode as bookcode,ob.glorgbookname as bookname,'固定资产' as 模块名称,case when ob.yearth is not null and ob.month is not null then ob.yearth + '-' + ob.month else '未启用' end as period from bd_corp b left join ob on b.pk_corp=ob.pk_corp where b.dr=0 order by orgcode,bookcode";
			}else{
				// The text is the same as the Oracle query for these versions.
				sql = "with bm as (select pk_relorg,code,name,m.yearmth from org_accountingbook b left join bd_accperiodmonth m on b.pk_assetperiod=m.pk_accperiodmonth where b.dr=0) select o.code as orgcode,o.name as orgname,bm.code as bookcode,bm.name as bookname,'固定资产' as 模块名称,case when bm.yearmth is null then '未启用' else bm.yearmth end as period from org_financeorg o left join bm on o.pk_financeorg=bm.pk_relorg where o.dr=0 and " +
						"islastversion='Y' and pk_financeorg in (select pk_corp from org_corp) order by orgcode,bookcode";
			}
		}else{
			// Unsupported types are recorded as not applicable rather than failed, and no query
			// runs because sql stays empty.
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
		}
		
		if(!StringUtils.isEmpty(sql)){
			try {
				List<AppGlMouldeInfoVO> resultList = getAppGlMouldeInfoVOs(conn, sql);
				// With no rows the file still gets one blank element, so the report holds a
				// one-item array instead of an empty one.
				if(CollectionUtils.isEmpty(resultList)){
					resultList = new ArrayList<AppGlMouldeInfoVO>();
					AppGlMouldeInfoVO vo = new AppGlMouldeInfoVO();
					resultList.add(vo);
				}
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList));
				String fileName = result.getTargetcode() + "_result.txt";
				// The inner catch handles write errors and the outer catch handles query errors.
				// Both set the value to null and store the exception message.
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
				logger.error(e.getMessage(),e);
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
	 * Reads orgcode, orgname, bookcode, bookname and period by alias; the constant module-name
	 * column is not mapped. Closing the statement in finally also closes its ResultSet under JDBC,
	 * and the connection stays with the caller.
	 */
	private List<AppGlMouldeInfoVO> getAppGlMouldeInfoVOs(Connection conn, String sql)throws Exception{
		List<AppGlMouldeInfoVO> resultList = new ArrayList<AppGlMouldeInfoVO>();
		Statement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.createStatement();
			rs = statement.executeQuery(sql);
			while(rs.next()){
				AppGlMouldeInfoVO info = new AppGlMouldeInfoVO();
				info.setOrgcode(rs.getString("orgcode"));
				info.setOrgname(rs.getString("orgname"));
				info.setBookcode(rs.getString("bookcode"));
				info.setBookname(rs.getString("bookname"));
				info.setPeriod(rs.getString("period"));
				resultList.add(info);
			}
		} catch (Exception e) {
			throw e;
		}finally{
			DBUtils.closeStatement(statement);
		}
		return resultList;
	}

}
