/*
 * Counts vouchers per general-ledger book and year for one inspection target and writes the counts
 * to a JSON result file. execTarget picks the query from the database type and product version
 * held in resultMap. getAppBookVoucherNumInfoVOs runs it on the shared connection and maps each
 * row, and the InspectResultVO records the file name or the error.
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
import nc.cloudinspect.ui.vo.AppBookVoucherNumInfoVO;

import org.apache.commons.collections4.CollectionUtils;

/***
 * 各账簿凭证总数
 */
public class GLBookVoucherNumTargetImpl extends BaseInspectTargetImpl {

    /**
     * Oracle and SQL Server share one branch because both queries use only plain joins, grouping
     * and count. The return code is always 0, and the outcome lives in the result flags.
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
        } else if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())
                || StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
            if (StringUtils.isEmpty(ncVersion)) {
                result.setApptargetvalue(null);// 检查结果记录
                result.setIserror("Y");// 检查报错
                result.setIsfailed("Y");// 检查不通过
                result.setFailmessage(ncVersionErrStr);
            } else {
                // A version beginning with "5." reads bd_glorgbook through pk_glorgbook, and any
                // other non-empty version reads org_accountingbook through pk_accountingbook. Both
                // alias the output as bookcode, bookname, year and num.
                if (StringUtils.startsWith(ncVersion, "5.")) {
                    // The inner join means only books that have vouchers with dr=0 appear. Each
                    // row is one book and year with count(pk_voucher), ordered by book code then
                    // year, so a book with vouchers in two years yields two consecutive rows.
                    sql = "select a.glorgbookcode as bookcode,a.glorgbookname as bookname,year,count(pk_voucher) as num from gl_voucher b,bd_glorgbook a "
                            + "where b.pk_glorgbook=a.pk_glorgbook and b.dr=0 and a.dr=0 group by b.year,a.glorgbookcode,a.glorgbookname order by glorgbookcode,b.year";
                } else {
                    sql = "select a.code as bookcode,a.name as bookname,year,count(pk_voucher) as num from gl_voucher b,org_accountingbook a "
                            + "where b.pk_accountingbook=a.pk_accountingbook and b.dr=0 and a.dr=0 group by b.year,a.code,a.name order by a.code,b.year";
                }
            }
        } else {
            // Unsupported database types are recorded as neither errored nor failed and skip the
            // query, because sql stays empty.
            result.setApptargetvalue(null);
            result.setIserror("N");
            result.setIsfailed("N");
            result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
        }
        if (!StringUtils.isEmpty(sql)) {
            try {
                List<AppBookVoucherNumInfoVO> resultList = getAppBookVoucherNumInfoVOs(conn, sql);
                // With no matching vouchers the file still gets one element, built from a VO with
                // no values set.
                if (CollectionUtils.isEmpty(resultList)) {
                    resultList = new ArrayList<>();
                    AppBookVoucherNumInfoVO vo = new AppBookVoucherNumInfoVO();
                    resultList.add(vo);
                }
                // Round-tripping through a JSON string converts the VO list into the JSONArray
                // type the file writer takes.
                JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);
                String fileName = result.getTargetcode() + "_result.txt"; // 定义检查结果文件名称
                try {
                    FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);// 检查结果输出至指定文件
                    result.setApptargetvalue(fileName);
                    result.setIserror("N");
                    result.setIsfailed("N");
                    result.setFailmessage(succStr);
                } catch (Exception e) {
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
     * Reads every column with getString, so the numeric year and count arrive as text. The
     * statement is closed in finally, while the connection stays open for the caller.
     */
    private List<AppBookVoucherNumInfoVO> getAppBookVoucherNumInfoVOs(Connection conn, String sql) throws Exception {
        List<AppBookVoucherNumInfoVO> resultList = new ArrayList<>();
        Statement statement = null;
        try {
            statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            while (rs.next()) {
                AppBookVoucherNumInfoVO info = new AppBookVoucherNumInfoVO();
                info.setBookcode(rs.getString("bookcode"));
                info.setBookname(rs.getString("bookname"));
                info.setYear(rs.getString("year"));
                info.setNum(rs.getString("num"));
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
