/*
 * Produces the general-ledger book setup and closing report for one inspection target. execTarget
 * reads the database type, product version and an open JDBC connection from the shared resultMap.
 * It picks one of four SQL texts by database dialect and by whether the version starts with "5.".
 * It hands that text to getAppBookandClosingInfoVOs, which maps each row to an
 * AppBookandClosingInfoVO. The rows are written as a JSON array to a file in reportdir, and the
 * InspectResultVO records the file name or the error; only the statement created here is closed,
 * never the borrowed connection.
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
import nc.cloudinspect.ui.vo.AppBookandClosingInfoVO;

import org.apache.commons.collections4.CollectionUtils;

/***
 * 账簿设置及结账设置
 */
public class GLBookInitAndCloseTargetImpl extends BaseInspectTargetImpl {

    /**
     * Always returns a ReturnMsgVO with code 0, so callers must read the Y/N flags and message on
     * the wrapped InspectResultVO to learn whether the check ran.
     */
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
            Map<String, Object> resultMap) {
        ReturnMsgVO rmv = null;
        InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
        String dbtype = (String) resultMap.get("dbtype");
        String ncVersion = (String) resultMap.get("productversion");
        Connection conn = (Connection) resultMap.get("connection");
        // An empty sql means no query runs; every error or unsupported branch below leaves it
        // empty, so the execution block further down is skipped.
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
                // A version beginning with "5." selects bd_glorgbook keyed by pk_glorgbook; any
                // other non-empty version, such as "6.5", selects org_accountingbook keyed by
                // pk_accountingbook. Both texts return the same six aliases, so one row mapper
                // serves all four queries.
                if (StringUtils.startsWith(ncVersion, "5.")) {
                    // The gl_qcjz CTE collapses gl_initbuild to one row per book holding its
                    // largest builtyear among rows with dr=0, so the join cannot repeat a book
                    // once per build year. The left joins keep every book with dr=0 even without a
                    // build or settlement row, and the CASE expressions then yield 未建账 and "--".
                    sql = "with gl_qcjz as (select pk_glorgbook,max(builtyear) as builtyear from gl_initbuild where dr=0 group by pk_glorgbook) select glorgbookcode as bookAccountCode, glorgbookname as bookAccountName,"
                            + "case when builtyear is null then '未建账' else '已建账' end as isBookCreate,"
                            + "case when i.builtyear is null then '--' else i.builtyear end as minBookCreateYear,"
                            + "case when s.settledyear is not null and s.settledperiod is not null then s.settledyear || '-' || s.settledperiod else '--' end as minCheckoutPeriod, "
                            + "case when s.settleddate is null then '--' else s.settleddate end as checkoutTime from "
                            + "bd_glorgbook b left join gl_qcjz i on b.pk_glorgbook=i.pk_glorgbook left join gl_syssettled s on b.pk_glorgbook=s.pk_glorgbook where b.dr=0 order by b.glorgbookcode";
                } else {
                    sql = "with gl_qcjz as (select pk_accountingbook,max(builtyear) as builtyear from gl_initbuild where dr=0 group by pk_accountingbook) select code as bookAccountCode,name as bookAccountName,"
                            + "case when builtyear is null then '未建账' else '已建账' end as isBookCreate,"
                            + "case when i.builtyear is null then '--' else i.builtyear end as minBookCreateYear,"
                            + "case when s.settledyear is not null and s.settledperiod is not null then s.settledyear || '-' || s.settledperiod else '--' end as minCheckoutPeriod, "
                            + "case when s.settleddate is null then '--' else s.settleddate end as checkoutTime from "
                            + "org_accountingbook b left join gl_qcjz i on b.pk_accountingbook=i.pk_accountingbook left join gl_syssettled s on b.pk_accountingbook=s.pk_accountingbook where b.dr=0 order by b.code";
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
                    // Same query as the Oracle branch except that settled year and period are
                    // concatenated with + instead of ||, giving "Y-P" for settledyear Y and
                    // settledperiod P.
                    sql = "with gl_qcjz as (select pk_glorgbook,max(builtyear) as builtyear from gl_initbuild where dr=0 group by pk_glorgbook) select glorgbookcode as bookAccountCode, glorgbookname as bookAccountName,"
                            + "case when builtyear is null then '未建账' else '已建账' end as isBookCreate,"
                            + "case when i.builtyear is null then '--' else i.builtyear end as minBookCreateYear,"
                            + "case when s.settledyear is not null and s.settledperiod is not null then s.settledyear + '-' + s.settledperiod else '--' end as minCheckoutPeriod, "
                            + "case when s.settleddate is null then '--' else s.settleddate end as checkoutTime from "
                            + "bd_glorgbook b left join gl_qcjz i on b.pk_glorgbook=i.pk_glorgbook left join gl_syssettled s on b.pk_glorgbook=s.pk_glorgbook where b.dr=0 order by b.glorgbookcode";
                } else {
                    sql = "with gl_qcjz as (select pk_accountingbook,max(builtyear) as builtyear from gl_initbuild where dr=0 group by pk_accountingbook) select code as bookAccountCode,name as bookAccountName,"
                            + "case when builtyear is null then '未建账' else '已建账' end as isBookCreate,"
                            + "case when i.builtyear is null then '--' else i.builtyear end as minBookCreateYear,"
                            + "case when s.settledyear is not null and s.settledperiod is not null then s.settledyear + '-' + s.settledperiod else '--' end as minCheckoutPeriod, "
                            + "case when s.settleddate is null then '--' else s.settleddate end as checkoutTime from "
                            + "org_accountingbook b left join gl_qcjz i on b.pk_accountingbook=i.pk_accountingbook left join gl_syssettled s on b.pk_accountingbook=s.pk_accountingbook where b.dr=0 order by b.code";
                }
            }
        } else {
            // Any other database type is not treated as an error: both flags are N, the message
            // shows the type in parentheses, and sql stays empty so no query runs.
            result.setApptargetvalue(null);
            result.setIserror("N");
            result.setIsfailed("N");
            result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
        }
        if (!StringUtils.isEmpty(sql)) {
            try {
                List<AppBookandClosingInfoVO> resultList = getAppBookandClosingInfoVOs(conn, sql);
                // An empty result is replaced by a list holding one new VO with nothing set, so
                // the output file always contains one array element.
                if (CollectionUtils.isEmpty(resultList)) {
                    resultList = new ArrayList<>();
                    AppBookandClosingInfoVO vo = new AppBookandClosingInfoVO();
                    resultList.add(vo);
                }
                // Serialising the bean list to a JSON string and parsing it back turns it into the
                // JSONArray that FileUtils.writeJSONArrayToFile accepts; property names come from
                // the VO getters.
                JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);
                String fileName = result.getTargetcode() + "_result.txt"; // 定义检查结果文件名称
                try {
                    FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);// 检查结果输出至指定文件
                    result.setApptargetvalue(fileName);
                    result.setIserror("N");
                    result.setIsfailed("N");
                    result.setFailmessage(succStr);
                } catch (Exception e) {
                    // A write failure is caught here so it is reported with its own message
                    // instead of reaching the outer handler; the resulting flags are the same
                    // either way.
                    logger.error(e.getMessage(), e);
                    result.setApptargetvalue(null);
                    result.setIserror("Y");// 检查报错
                    result.setIsfailed("Y");// 检查不通过
                    result.setFailmessage(e.getMessage());
                }
            } catch (Exception e) {
                // Query and serialisation failures, including SQL errors rethrown by the row
                // mapper, land here and mark the check as both errored and failed.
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
     * Runs the SQL on the borrowed connection and maps rows in result order. Columns are looked up
     * by alias, so renaming an alias in any of the four queries makes getString throw an
     * SQLException.
     */
    private List<AppBookandClosingInfoVO> getAppBookandClosingInfoVOs(Connection conn, String sql) throws Exception {
        List<AppBookandClosingInfoVO> resultList = new ArrayList<>();
        Statement statement = null;
        try {
            statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            while (rs.next()) {
                AppBookandClosingInfoVO info = new AppBookandClosingInfoVO();
                info.setBookAccountCode(rs.getString("bookAccountCode"));
                info.setBookAccountName(rs.getString("bookAccountName"));
                info.setIsBookCreate(rs.getString("isBookCreate"));
                info.setMinBookCreateYear(rs.getString("minBookCreateYear"));
                info.setMinCheckoutPeriod(rs.getString("minCheckoutPeriod"));
                info.setCheckoutTime(rs.getString("checkoutTime"));
                resultList.add(info);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Closing in finally happens on success and on failure; the connection stays open for
            // whoever put it in resultMap.
            DBUtils.closeStatement(statement);
        }
        return resultList;
    }

}
