/*
 * Finds voucher detail lines booked in their book's main currency whose original and local amounts
 * differ, and writes them as a JSON array file in the report directory. execTarget picks one of
 * two SQL texts by product version, the same for Oracle and SQL Server, and records the outcome.
 * getAppVoucherCheckInfoVOs executes the SQL and copies eleven aliased columns per row into
 * AppVoucherCheckInfoVO. An empty list is still written as one blank row, and every path returns
 * code 0 with the status in the result flags.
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
import nc.cloudinspect.ui.vo.AppVoucherCheckInfoVO;

import org.apache.commons.collections4.CollectionUtils;

public class GLVoucherLocalCurrErrTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		
		ReturnMsgVO rmv = null;

		InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);

		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");	
		Connection conn = (Connection)resultMap.get("connection");

		String sql = "";
		// An empty database type is a failure, and the empty sql skips the query block.
		if (StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else if(StringUtils.equals(dbtype, DBServerType.Oracle.getDesc()) || 
				StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {	
			// An empty version is an error; sql stays empty, so nothing runs.
			if (StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			} else if (StringUtils.startsWith(ncVersion, "5.")) {
				// The exists clause keeps only details whose currency equals the book's
				// PK_main_currtype, where both amounts should match. For example, a debit of 100
				// with a local debit of 99 is listed. Book code, name and voucher type name come
				// from scalar subqueries, so a missing reference gives null. Rows with voucherkind
				// 2 or a dr other than 0 are skipped, and results are ordered by year then period.
				sql = "select (select glorgbookcode from bd_glorgbook where pk_glorgbook=d.pk_glorgbook) as bookcode,"
						+ "(select glorgbookname from bd_glorgbook where pk_glorgbook=d.pk_glorgbook) as bookname,"
						+ "v.year as year,v.period as period,(select vouchtypename from bd_vouchertype where pk_vouchertype=v.pk_vouchertype) as vouchertype,"
						+ "v.no as no,d.detailindex as detail,d.debitamount as debitamount,d.localdebitamount as localdebitamount,"
						+ "d.creditamount as creditamount,d.localcreditamount as localcreditamount from gl_detail d,gl_voucher v "
						+ "where d.pk_voucher=v.pk_voucher and (debitamount<>localdebitamount or creditamount<>localcreditamount) "
						+ "and exists (select 1 from bd_glorgbook a, bd_glbook b where a.pk_glbook=b.pk_glbook and d.pk_glorgbook=a.pk_glorgbook and d.pk_currtype=b.PK_main_currtype) "
						+ "and voucherkind<>2 and v.dr=0 and d.dr=0 order by v.year, v.period ";
			} else {
				// The same check runs through org_accountingbook and org_setofbook, with
				// PK_STANDARDCURR as the currency that must match. The voucher number is read from
				// v.num under the same alias no, so the mapper is unchanged.
				sql = "select (select code from org_accountingbook where pk_accountingbook=d.pk_accountingbook) as bookcode,"
						+ "(select name from org_accountingbook where pk_accountingbook=d.pk_accountingbook) as bookname,"
						+ "v.year as year,v.period as period,(select name from bd_vouchertype where pk_vouchertype=v.pk_vouchertype) as vouchertype,"
						+ "v.num as no,d.detailindex as detail,d.debitamount as debitamount,d.localdebitamount as localdebitamount,"
						+ "d.creditamount as creditamount,d.localcreditamount as localcreditamount from gl_detail d,gl_voucher v "
						+ "where d.pk_voucher=v.pk_voucher and (debitamount<>localdebitamount or creditamount<>localcreditamount) "
						+ "and exists (select 1 from org_accountingbook a, org_setofbook b where d.pk_accountingbook=a.pk_accountingbook and a.pk_setofbook=b.pk_setofbook and d.pk_currtype=b.PK_STANDARDCURR) "
						+ "and voucherkindv<>2 and d.dr=0 and v.dr=0 order by v.year, v.period";
			}
			
		}else {
			// Unsupported database types end with both flags N and a message naming the type; no
			// query or file.
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
		}
		if (!StringUtils.isEmpty(sql)) {
			try {
				List<AppVoucherCheckInfoVO> resultList = this.getAppVoucherCheckInfoVOs(conn, sql);
				// With no mismatching details, one blank VO is written, so a clean check still
				// produces a one-element array.
				if(CollectionUtils.isEmpty(resultList)) {
					resultList = new ArrayList<AppVoucherCheckInfoVO>();
					AppVoucherCheckInfoVO vo = new AppVoucherCheckInfoVO();
					resultList.add(vo);
				}
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);
				// Only this file name, T_result.txt for target code T, becomes the target value.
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

		// Code 0 on every path; status is read from result.
		rmv = new ReturnMsgVO(0, this.finiStr, result);

		return rmv;
	}

	/**
	 * Every column is read with getString, so amounts and detail indexes arrive in the driver's
	 * string form. The aliases must match the names used in both SQL texts. Only the statement is
	 * closed here, and exceptions propagate to execTarget.
	 */
	private List<AppVoucherCheckInfoVO> getAppVoucherCheckInfoVOs(Connection conn, String sql) throws Exception {
		
		List<AppVoucherCheckInfoVO> resultList = new ArrayList<AppVoucherCheckInfoVO>();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				AppVoucherCheckInfoVO info = new AppVoucherCheckInfoVO();
				info.setBookcode(rs.getString("bookcode"));
				info.setBookname(rs.getString("bookname"));
				info.setYear(rs.getString("year"));
				info.setPeriod(rs.getString("period"));
				info.setVouchertype(rs.getString("vouchertype"));
				info.setNo(rs.getString("no"));
				info.setDetail(rs.getString("detail"));
				info.setDebitamount(rs.getString("debitamount"));
				info.setLocaldebitamount(rs.getString("localdebitamount"));
				info.setCreditamount(rs.getString("creditamount"));
				info.setLocalcreditamount(rs.getString("localcreditamount"));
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
