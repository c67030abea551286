/*
 * Finds vouchers that have at least one entry whose credit, debit, local credit or local debit
 * amount has more than two decimal places, and writes them to a JSON result file. execTarget
 * builds a dialect- and version-specific query from the resultMap values.
 * getAppVoucherCheckInfoVOs runs it on the shared connection and maps each voucher row, and the
 * InspectResultVO carries the file name or the error.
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

/***
 * 导入凭证数据异常检查：分录金额超过两位小数的凭证
 */
public class GLImportVoucherDataErrTargetImpl extends BaseInspectTargetImpl {

    /**
     * The return code is always 0. The flags record whether the check ran and wrote its file, not
     * whether vouchers were found: a non-empty list still ends with N flags.
     */
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
            Map<String, Object> resultMap) {
        ReturnMsgVO rmv = null;
        InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
        String dbtype = (String) resultMap.get("dbtype");
        String ncVersion = (String) resultMap.get("productversion");
        Connection conn = (Connection) resultMap.get("connection");
        String sql = "";

        if (StringUtils.isEmpty(dbtype)) {
            result.setApptargetvalue(null);// 检查结果记录
            result.setIserror("Y");// 检查报错
            result.setIsfailed("Y");// 检查不通过
            result.setFailmessage(dbTypeErrStr);
        } else if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
            if (StringUtils.isEmpty(ncVersion)) {
                result.setApptargetvalue(null);// 检查结果记录
                result.setIserror("Y");// 检查报错
                result.setIsfailed("Y");// 检查不通过
                result.setFailmessage(ncVersionErrStr);
            } else {
                // The "5." texts read book code and name from bd_glorgbook and the voucher number
                // from column no. Other versions use org_accountingbook and alias num as no, so
                // the mapper reads "no" in every case.
                if (StringUtils.startsWith(ncVersion, "5.")) {
                    // TRUNC(x, 2) cuts x to two decimals, so x minus it is non-zero only when
                    // extra digits exist: 12.345 - 12.34 = 0.005 is flagged, while 12.34 - 12.34 =
                    // 0 is not. The IN subquery lists each voucher once however many of its
                    // entries match, and both voucher and entry must have dr=0. The scalar
                    // subqueries give a null book code and name when no book row matches.
                    sql = "select (select glorgbookcode from bd_glorgbook where pk_glorgbook=v.pk_glorgbook) as bookcode,"
                            + "(select glorgbookname from bd_glorgbook where pk_glorgbook=v.pk_glorgbook) as bookname,"
                            + "explanation,year,period,no from gl_voucher v where pk_voucher in (select pk_voucher from gl_detail where "
                            + "(CREDITAMOUNT-TRUNC(CREDITAMOUNT, 2)<>0 or DEBITAMOUNT-TRUNC(DEBITAMOUNT, 2)<>0 or LOCALCREDITAMOUNT-TRUNC(LOCALCREDITAMOUNT, 2)<>0 "
                            + "or LOCALDEBITAMOUNT-TRUNC(LOCALDEBITAMOUNT, 2)<>0) and dr=0) and dr=0";
                } else {
                    sql = "select (select code from org_accountingbook where pk_accountingbook=v.pk_accountingbook) as bookcode,"
                            + "(select name from org_accountingbook where pk_accountingbook=v.pk_accountingbook) as bookname,"
                            + "explanation,year,period,num as no from gl_voucher v where pk_voucher in (select pk_voucher from gl_detail where "
                            + "(CREDITAMOUNT-TRUNC(CREDITAMOUNT, 2)<>0 or DEBITAMOUNT-TRUNC(DEBITAMOUNT, 2)<>0 or LOCALCREDITAMOUNT-TRUNC(LOCALCREDITAMOUNT, 2)<>0 "
                            + "or LOCALDEBITAMOUNT-TRUNC(LOCALDEBITAMOUNT, 2)<>0) and dr=0) and dr=0";
                }
            }
        } else if (StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
            if (StringUtils.isEmpty(ncVersion)) {
                result.setApptargetvalue(null);// 检查结果记录
                result.setIserror("Y");// 检查报错
                result.setIsfailed("Y");// 检查不通过
                result.setFailmessage(ncVersionErrStr);
            } else {
                if (StringUtils.startsWith(ncVersion, "5.")) {
                    // This branch has no TRUNC, so each amount is scaled by 100, cast to bigint
                    // (dropping the fraction), divided by 100.0 and cast to numeric(22,2). For
                    // example, 12.345 becomes 1234.5, then 1234, then 12.34, leaving a difference
                    // of 0.005.
                    sql = "select (select glorgbookcode from bd_glorgbook where pk_glorgbook=v.pk_glorgbook) as bookcode,"
                            + "(select glorgbookname from bd_glorgbook where pk_glorgbook=v.pk_glorgbook) as bookname,"
                            + "explanation,year,period,no from gl_voucher v where pk_voucher in (select pk_voucher from gl_detail where "
                            + "(CREDITAMOUNT-cast(cast(CREDITAMOUNT*100 as bigint)/100.0 as numeric(22,2))<>0 or DEBITAMOUNT-cast(cast(DEBITAMOUNT*100 as bigint)/100.0 as numeric(22,2))<>0 "
                            + "or LOCALCREDITAMOUNT-cast(cast(LOCALCREDITAMOUNT*100 as bigint)/100.0 as numeric(22,2))<>0 "
                            + "or LOCALDEBITAMOUNT-cast(cast(LOCALDEBITAMOUNT*100 as bigint)/100.0 as numeric(22,2))<>0) and dr=0) and dr=0";
                } else {
                    sql = "select (select code from org_accountingbook where pk_accountingbook=v.pk_accountingbook) as bookcode,"
                            + "(select name from org_accountingbook where pk_accountingbook=v.pk_accountingbook) as bookname,"
                            + "explanation,year,period,num as no from gl_voucher v where pk_voucher in (select pk_voucher from gl_detail where "
                            + "(CREDITAMOUNT-cast(cast(CREDITAMOUNT*100 as bigint)/100.0 as numeric(22,2))<>0 or DEBITAMOUNT-cast(cast(DEBITAMOUNT*100 as bigint)/100.0 as numeric(22,2))<>0 "
                            + "or LOCALCREDITAMOUNT-cast(cast(LOCALCREDITAMOUNT*100 as bigint)/100.0 as numeric(22,2))<>0 "
                            + "or LOCALDEBITAMOUNT-cast(cast(LOCALDEBITAMOUNT*100 as bigint)/100.0 as numeric(22,2))<>0) and dr=0) and dr=0";
                }
            }
        } else {
            // Other database types skip the query and are marked neither errored nor failed, with
            // the type shown in the message.
            result.setApptargetvalue(null);
            result.setIserror("N");
            result.setIsfailed("N");
            result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
        }
        if (!StringUtils.isEmpty(sql)) {
            try {
                List<AppVoucherCheckInfoVO> resultList = getAppVoucherCheckInfoVOs(conn, sql);
                // When no voucher is flagged, the file gets one element from a VO with no values
                // set, so the written array is never empty.
                if (CollectionUtils.isEmpty(resultList)) {
                    resultList = new ArrayList<>();
                    AppVoucherCheckInfoVO vo = new AppVoucherCheckInfoVO();
                    resultList.add(vo);
                }
                // Converting through a JSON string yields the JSONArray the file writer expects.
                JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);
                String fileName = result.getTargetcode() + "_result.txt"; // 定义检查结果文件名称
                try {
                    FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);// 检查结果输出至指定文件
                    result.setApptargetvalue(fileName);
                    result.setIserror("N");
                    result.setIsfailed("N");
                    result.setFailmessage(succStr);
                } catch (Exception e) {
                    // A failure writing the file is reported here with the exception message;
                    // query failures reach the outer catch and end with the same flags.
                    logger.error(e.getMessage(), e);
                    result.setApptargetvalue(null);
                    result.setIserror("Y");// 检查报错
                    result.setIsfailed("Y");// 检查不通过
                    result.setFailmessage(e.getMessage());
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                result.setApptargetvalue(null);
                result.setIserror("Y");// 检查报错
                result.setIsfailed("Y");// 检查不通过
                result.setFailmessage(e.getMessage());
            }
        }
        rmv = new ReturnMsgVO(0, finiStr, result);
        return rmv;
    }

    /**
     * Maps each row by alias with getString, so year, period and voucher number arrive as text.
     * Any SQLException propagates to execTarget after the statement is closed in finally, and the
     * connection is left open.
     */
    private List<AppVoucherCheckInfoVO> getAppVoucherCheckInfoVOs(Connection conn, String sql) throws Exception {
        List<AppVoucherCheckInfoVO> resultList = new ArrayList<>();
        Statement statement = null;
        try {
            statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            while (rs.next()) {
                AppVoucherCheckInfoVO info = new AppVoucherCheckInfoVO();
                info.setBookcode(rs.getString("bookcode"));
                info.setBookname(rs.getString("bookname"));
                info.setExplanation(rs.getString("explanation"));
                info.setYear(rs.getString("year"));
                info.setPeriod(rs.getString("period"));
                info.setNo(rs.getString("no"));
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
