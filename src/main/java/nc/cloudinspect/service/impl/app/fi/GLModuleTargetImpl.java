/*
 * Builds a report of organizations and their ledger books with each book's start period, writing
 * it as a JSON array file in the report directory. execTarget picks one SQL text by database type
 * and product version and records the outcome on an InspectResultVO. getAppGlMouldeInfoVOs runs
 * that SQL on the connection taken from resultMap and maps each row by column alias. The outcome
 * lives only in the result's error, failed and message fields and in the file name, and the
 * returned ReturnMsgVO carries code 0 on every path.
 */
package nc.cloudinspect.service.impl.app.fi;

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
 * Uses these members of BaseInspectTargetImpl: the initialised result helper, logger, and the
 * message strings dbTypeErrStr, ncVersionErrStr, dbTypeStr, succStr and finiStr.
 */
public class GLModuleTargetImpl extends BaseInspectTargetImpl {

	/**
	 * Reads dbtype, productversion and connection from resultMap. If sql is still empty after the
	 * branches, no query runs and the flags set in the branch are the final outcome.
	 */
	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {

		ReturnMsgVO rmv = null;

		// The target code read from this result later names the output file.
		InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);

		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection)resultMap.get("connection");

		String sql = "";
		// An empty database type is a hard failure: both flags are set to Y and no query runs.
		if (StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else if(StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {	
			if (StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			} else if (StringUtils.startsWith(ncVersion, "5.")) {
				// The left join from bd_corp keeps companies that have no book. Those rows show
				// '--' for book code and name and a fixed marker text as period. The period is
				// yearth and month joined by a hyphen with Oracle's || operator, so Y and M give
				// "Y-M".
				sql = "with ob as (select pk_entityorg as pk_corp,k.glorgbookcode,k.glorgbookname,ay.periodyear as yearth,am.month from bd_glorgbook k "
						+ "right join bd_glorg o on k.pk_glorg=o.pk_glorg "
						+ "left join bd_accperiodmonth am on am.pk_accperiodmonth=k.pk_startaccperiod "
						+ "left join bd_accperiod ay on ay.pk_accperiod=am.pk_accperiod where o.dr=0 and o.entitytype=0) "
						+ "select b.unitcode as orgcode,b.unitname as orgname,case when ob.glorgbookcode is null then '--' else ob.glorgbookcode end as bookcode,case when ob.glorgbookname is null then '--' else ob.glorgbookname end as bookname,'总账' as 模块名称,"
						+ "case when ob.yearth is not null and ob.month is not null then ob.yearth || '-' || ob.month else '未启用' end as period from bd_corp b left join ob on b.pk_corp=ob.pk_corp "
						+ "where b.dr=0 order by orgcode,bookcode";
			} else {
				// Keeps only finance orgs with dr=0 and islastversion='Y' that also appear in
				// org_corp. The period comes straight from yearmth, or from the fixed marker text
				// when there is no book or month.
				sql = "with bm as (select pk_relorg,code,name,m.yearmth from org_accountingbook b left join bd_accperiodmonth m on b.pk_accountperiod=m.pk_accperiodmonth where b.dr=0) "
						+ "select o.code as orgcode,o.name as orgname,case when bm.code is null then '--' else bm.code end as bookcode,case when bm.name is null then '--' else bm.name end as bookname,'总账' as 模块名称,"
						+ "case when bm.yearmth is null then '未启用' else bm.yearmth end as period from org_financeorg o left join bm on o.pk_financeorg=bm.pk_relorg "
						+ "where o.dr=0 and islastversion='Y' and pk_financeorg in (select pk_corp from org_corp) order by orgcode,bookcode";
			}
		}else if(StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
			if (StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			} else if (StringUtils.startsWith(ncVersion, "5.")) {
				// Same as the Oracle text, except the period is concatenated with +, which is SQL
				// Server's string operator.
				sql = "with ob as (select pk_entityorg as pk_corp,k.glorgbookcode,k.glorgbookname,ay.periodyear as yearth,am.month from bd_glorgbook k "
						+ "right join bd_glorg o on k.pk_glorg=o.pk_glorg "
						+ "left join bd_accperiodmonth am on am.pk_accperiodmonth=k.pk_startaccperiod "
						+ "left join bd_accperiod ay on ay.pk_accperiod=am.pk_accperiod where o.dr=0 and o.entitytype=0) "
						+ "select b.unitcode as orgcode,b.unitname as orgname,case when ob.glorgbookcode is null then '--' else ob.glorgbookcode end as bookcode,case when ob.glorgbookname is null then '--' else ob.glorgbookname end as bookname,'总账' as 模块名称,"
						+ "case when ob.yearth is not null and ob.month is not null then ob.yearth + '-' + ob.month else '未启用' end as period from bd_corp b left join ob on b.pk_corp=ob.pk_corp "
						+ "where b.dr=0 order by orgcode,bookcode";
			} else {
				// Identical to the Oracle text for these versions, because it uses no
				// dialect-specific syntax.
				sql = "with bm as (select pk_relorg,code,name,m.yearmth from org_accountingbook b left join bd_accperiodmonth m on b.pk_accountperiod=m.pk_accperiodmonth where b.dr=0) "
						+ "select o.code as orgcode,o.name as orgname,case when bm.code is null then '--' else bm.code end as bookcode,case when bm.name is null then '--' else bm.name end as bookname,'总账' as 模块名称,"
						+ "case when bm.yearmth is null then '未启用' else bm.yearmth end as period from org_financeorg o left join bm on o.pk_financeorg=bm.pk_relorg "
						+ "where o.dr=0 and islastversion='Y' and pk_financeorg in (select pk_corp from org_corp) order by orgcode,bookcode";
			}
		}else {
			// Other database types are not counted as errors: both flags are N, the message is
			// dbTypeStr followed by the type in brackets, such as "(X)", and no file is written.
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
		}
		if (!StringUtils.isEmpty(sql)) {
			try {
				List<AppGlMouldeInfoVO> resultList = this.getAppGlMouldeInfoVOs(conn, sql);
				// A null or empty list is replaced by one blank VO, so the file always holds at
				// least one element.
				if(CollectionUtils.isEmpty(resultList)) {
					resultList = new ArrayList<AppGlMouldeInfoVO>();
					AppGlMouldeInfoVO vo = new AppGlMouldeInfoVO();
					resultList.add(vo);
				}
				// Round-trips the list through fastjson text to get a JSONArray for the file
				// writer. With default fastjson settings null fields are left out, so the blank VO
				// becomes an empty object.
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);
				// For target code T the file is named T_result.txt. That name, not a full path, is
				// stored as the target value.
				String fileName = result.getTargetcode() + "_result.txt";
				try {
					FileUtils.writeJSONArrayToFile(reportdir,fileName, jsonArray);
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

		// The code is 0 whatever happened, so callers must read the flags on result.
		rmv = new ReturnMsgVO(0, this.finiStr, result);

		return rmv;
	}

	/**
	 * Both SQL variants alias their columns to the same five names, which lets one mapper serve
	 * all of them. Exceptions propagate to execTarget. The statement is closed in finally, and the
	 * connection is left open for whoever placed it in resultMap.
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
				info.setBookcode(rs.getString("bookcode"));
				info.setBookname(rs.getString("bookname"));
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
