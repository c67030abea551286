/*
 * Reports, per organization, the latest year and month recorded in ia_account and writes them as a
 * JSON array file in the report directory. execTarget reads the database type, product version and
 * connection from resultMap and chooses one of four aggregate queries by database and version. It
 * wraps that query so null year or month values become '--', runs it through
 * getAppSettleAccountInfoVOs and writes the rows to a file named after the target code. Errors and
 * unsupported databases are stored in the InspectResultVO flags and message, and the method
 * returns a ReturnMsgVO with code 0 in each case.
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
import nc.cloudinspect.ui.vo.AppSettleAccountInfoVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 
 * 存货核算-存货关账情况
 * 
 */
public class IASettledAccountsTargetImpl extends BaseInspectTargetImpl {
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
        ReturnMsgVO rmv = null;
        InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
        String dbtype = (String) resultMap.get("dbtype");
        String ncVersion = (String) resultMap.get("productversion");
        Connection conn = (Connection) resultMap.get("connection");
        String sql = "";
        // A missing database type marks the target erroneous and failed, and no query is built.
        if (StringUtils.isEmpty(dbtype)) {
            result.setApptargetvalue(null);
            result.setIserror("Y");
            result.setIsfailed("Y");
            result.setFailmessage(dbTypeErrStr);
        } else if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
            // An empty version fails the target; otherwise the version prefix picks the query. For
            // example, "5.7" selects the bd_corp form and "6.5" the org_orgs form, which also uses
            // an inner join and so lists only orgs that have ia_account rows.
            if (StringUtils.isEmpty(ncVersion)) {
                result.setApptargetvalue(null);
                result.setIserror("Y");
                result.setIsfailed("Y");
                result.setFailmessage(ncVersionErrStr);
            } else if (StringUtils.startsWith(ncVersion, "5.")) {
                // The inner join drops orgs that have no ia_account rows entirely. The month is
                // taken only from rows of the latest year, so year and month form one period. For
                // example, rows 2019/12 and 2020/01 give 2020 and 01. Despite the alias, each value
                // is a maximum.
                sql = "select bp.unitcode as orgcode,bp.unitname as orgname,max(ia.caccountyear) as minYearSettle,max(case when ia.caccountyear = my.maxyear then ia.caccountmonth end) as minMonthSettle from ia_account ia,bd_corp bp,(select pk_corp,max(caccountyear) as maxyear from ia_account group by pk_corp) my "
                        + "where ia.pk_corp = bp.pk_corp and ia.pk_corp = my.pk_corp group by bp.unitcode,bp.unitname";
            } else {
                // caccountperiod is split by position, taking characters 1–4 as the year and 6–7
                // as the month. For example, "2020-03" gives "2020" and "03". Both parts
                // come from the latest period.
                sql = "select org.code as orgcode,org.name as orgname,substr(max(ia.caccountperiod),1,4) as minYearSettle,substr(max(ia.caccountperiod),6,2) as minMonthSettle from ia_account ia,org_orgs org "
                        + "where ia.pk_org = org.pk_org group by org.code,org.name";
            }
        } else if (StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
            // SQL Server applies the same version rules as Oracle above.
            if (StringUtils.isEmpty(ncVersion)) {
                result.setApptargetvalue(null);
                result.setIserror("Y");
                result.setIsfailed("Y");
                result.setFailmessage(ncVersionErrStr);
            } else if (StringUtils.startsWith(ncVersion, "5.")) {
                // This is the same text as the Oracle 5.x query, since it uses only max, case and
                // joins that both databases accept.
                sql = "select bp.unitcode as orgcode,bp.unitname as orgname,max(ia.caccountyear) as minYearSettle,max(case when ia.caccountyear = my.maxyear then ia.caccountmonth end) as minMonthSettle from ia_account ia,bd_corp bp,(select pk_corp,max(caccountyear) as maxyear from ia_account group by pk_corp) my "
                        + "where ia.pk_corp = bp.pk_corp and ia.pk_corp = my.pk_corp group by bp.unitcode,bp.unitname";
            } else {
                // Matches the Oracle later-version query, with substring in place of substr and
                // the same positions: 1 to 4 for the year and 6 to 7 for the month.
                sql = "select org.code as orgcode,org.name as orgname,substring(max(ia.caccountperiod),1,4) as minYearSettle,substring(max(ia.caccountperiod),6,2) as minMonthSettle from ia_account ia,org_orgs org "
                        + "where ia.pk_org = org.pk_org group by org.code,org.name";
            }
        } else {
            // An unsupported database is recorded as neither error nor failure and leaves sql
            // empty.
            result.setApptargetvalue(null);
            result.setIserror("N");
            result.setIsfailed("N");
            result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
        }
        // The wrapping must stay inside this check, because wrapping an empty sql would make it
        // non-empty and send an invalid query on the error branches. The wrapper replaces a null
        // year or month with '--'; for example, a 5.x org whose latest-year rows all have a null
        // month shows '--' as its month.
        if (!StringUtils.isEmpty(sql)) {
            // derived table needs an alias on SQL Server
            sql = "select orgcode, orgname, case when minYearSettle is null then '--' else minYearSettle end as minYearSettle, case when minMonthSettle is null then '--' else minMonthSettle end as minMonthSettle from ( "
                    + sql + " ) t";
            try {
                List<AppSettleAccountInfoVO> resultList = this.getAppSettleAccountInfoVOs(conn, sql);
                // An empty result, such as no org having ia_account rows, becomes one VO with no
                // fields set, so the file holds a one-element array.
                if (CollectionUtils.isEmpty(resultList)) {
                    resultList = new ArrayList<AppSettleAccountInfoVO>();
                    AppSettleAccountInfoVO vo = new AppSettleAccountInfoVO();
                    resultList.add(vo);
                }
                // The fastjson round trip yields the JSONArray that writeJSONArrayToFile takes.
                JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);
                String fileName = result.getTargetcode() + "_result.txt";
                try {
                    FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);
                    // The target value records the file name, not the settlement data.
                    result.setApptargetvalue(fileName);
                    result.setIserror("N");
                    result.setIsfailed("N");
                    result.setFailmessage(succStr);
                } catch (Exception e) {
                    this.logger.error(e.getMessage(), e);
                    result.setApptargetvalue(null);
                    result.setIserror("Y");
                    result.setIsfailed("Y");
                    result.setFailmessage(e.getMessage());
                }
            } catch (Exception e) {
                // Query, connection and serialization errors end here, with the exception message
                // as the fail message.
                this.logger.error(e.getMessage(), e);
                result.setApptargetvalue(null);
                result.setIserror("Y");
                result.setIsfailed("Y");
                result.setFailmessage(e.getMessage());
            }
        }
        // Code 0 and finiStr come back on every path that reaches here, so success is read from
        // the flags in result.
        rmv = new ReturnMsgVO(0, finiStr, result);
        return rmv;
    }

    /**
     * 执行查询并返回结果列表
     */
    private List<AppSettleAccountInfoVO> getAppSettleAccountInfoVOs(Connection conn, String sql) throws Exception {
        List<AppSettleAccountInfoVO> resultList = new ArrayList<AppSettleAccountInfoVO>();
        Statement statement = null;
        try {
            statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(sql);

            while (rs.next()) {
                AppSettleAccountInfoVO info = new AppSettleAccountInfoVO();
                info.setOrgcode(rs.getString("orgcode"));
                info.setOrgname(rs.getString("orgname"));
                // The minYearSettle and minMonthSettle aliases, already '--' where null, go into
                // the UnSettle setters as text.
                info.setMinYearUnSettle(rs.getString("minYearSettle"));
                info.setMinMonthUnSettle(rs.getString("minMonthSettle"));
                resultList.add(info);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Closing the statement in finally, on success or error, also closes its ResultSet
            // under JDBC.
            DBUtils.closeStatement(statement);
        }
        return resultList;
    }
}
