/*
 * Reports, for each organization, the period in which the module or function coded '2014' was
 * enabled, or a marker literal when it was not, and writes the rows as a JSON array file in the
 * report directory. execTarget reads the database type, product version and connection from
 * resultMap and chooses a query by database and version. It runs the query through
 * getAppGlMouldeInfoVOs and writes the rows to a file named after the target code. Failures and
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
import nc.cloudinspect.ui.vo.AppGlMouldeInfoVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 
 * 存货核算-模块启用和期间情况（存货）
 * 
 */
public class IAModuleTargetImpl extends BaseInspectTargetImpl {
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
        ReturnMsgVO rmv = null;
        InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
        String dbtype = (String) resultMap.get("dbtype");
        String ncVersion = (String) resultMap.get("productversion");
        Connection conn = (Connection) resultMap.get("connection");
        String sql = "";
        if (StringUtils.isEmpty(dbtype)) {
            result.setApptargetvalue(null);
            result.setIserror("Y");
            result.setIsfailed("Y");
            result.setFailmessage(dbTypeErrStr);
        } else if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
            // Within Oracle, an empty version fails. A version starting "5." right-joins bd_corp
            // to the 2014 rows of sm_createcorp, so every corp with dr 0 appears, and joins year
            // and month with ||: for example, 2020 and 03 give 2020-03, or 未启用 when either is
            // null. Other versions right-join org_orgs to the module-2014 periods and keep
            // business units with dr 0 that are also in org_corp. They report pk_accperiod as
            // stored or 未启用, and an org with several matching period rows appears once per row.
            if (StringUtils.isEmpty(ncVersion)) {
                result.setApptargetvalue(null);
                result.setIserror("Y");
                result.setIsfailed("Y");
                result.setFailmessage(ncVersionErrStr);
            } else if (StringUtils.startsWith(ncVersion, "5.")) {
                // 2014存货启用期间。
                sql = "with fa as (select a.funccode,f.fun_name,a.accountyear,a.accountmonth,a.pk_corp from sm_createcorp a,sm_funcregister f where a.funccode=f.fun_code and f.fun_code='2014') " +
                        "select b.unitcode as orgcode,b.unitname as orgname,case when fa.accountyear is not null and fa.accountmonth is not null then fa.accountyear || '-' || fa.accountmonth else '未启用' end as period from fa right join bd_corp b on fa.pk_corp = b.pk_corp "
                        + "where b.dr=0 order by b.unitcode";
            } else {
                // 2014存货启用期间。
                sql = "with sp as (select s.moduleid,s.systypename,p.pk_accperiod,p.pk_org from dap_dapsystem s left join org_moduleperiod p on s.moduleid=p.moduleid where s.moduleid='2014') "
                        + "select o.code as orgcode,o.name as orgname,case when sp.pk_accperiod is null then '未启用' else sp.pk_accperiod end as period from sp right join org_orgs o on sp.pk_org=o.pk_org "
                        + "where o.dr=0 and isbusinessunit='Y' and o.pk_org in (select pk_corp from org_corp) order by o.code";
            }
        } else if (StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
            // SQL Server follows the same version rules. Its 5.x query differs from Oracle's only
            // in concatenating with + instead of ||, and its later-version query is identical
            // text.
            if (StringUtils.isEmpty(ncVersion)) {
                result.setApptargetvalue(null);
                result.setIserror("Y");
                result.setIsfailed("Y");
                result.setFailmessage(ncVersionErrStr);
            } else if (StringUtils.startsWith(ncVersion, "5.")) {
                // 2014存货启用期间。
                sql = "with fa as (select a.funccode,f.fun_name,a.accountyear,a.accountmonth,a.pk_corp from sm_createcorp a,sm_funcregister f where a.funccode=f.fun_code and f.fun_code='2014') " +
                        "select b.unitcode as orgcode,b.unitname as orgname,case when fa.accountyear is not null and fa.accountmonth is not null then fa.accountyear + '-' + fa.accountmonth else '未启用' end as period from fa right join bd_corp b on fa.pk_corp = b.pk_corp "
                        + "where b.dr=0 order by b.unitcode";
            } else {
                // 2014存货启用期间。
                sql = "with sp as (select s.moduleid,s.systypename,p.pk_accperiod,p.pk_org from dap_dapsystem s left join org_moduleperiod p on s.moduleid=p.moduleid where s.moduleid='2014') "
                        + "select o.code as orgcode,o.name as orgname,case when sp.pk_accperiod is null then '未启用' else sp.pk_accperiod end as period from sp right join org_orgs o on sp.pk_org=o.pk_org "
                        + "where o.dr=0 and isbusinessunit='Y' and o.pk_org in (select pk_corp from org_corp) order by o.code";
            }
        } else {
            // An unsupported database is logged as neither error nor failure and leaves sql empty,
            // so nothing is queried or written.
            result.setApptargetvalue(null);
            result.setIserror("N");
            result.setIsfailed("N");
            result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
        }
        // This block runs only when a branch above chose a query; every error branch leaves sql
        // empty.
        if (!StringUtils.isEmpty(sql)) {
            try {
                List<AppGlMouldeInfoVO> resultList = this.getAppGlMouldeInfoVOs(conn, sql);
                // An empty result becomes one VO with no fields set, giving a one-element array in
                // the file.
                if (CollectionUtils.isEmpty(resultList)) {
                    resultList = new ArrayList<AppGlMouldeInfoVO>();
                    AppGlMouldeInfoVO vo = new AppGlMouldeInfoVO();
                    resultList.add(vo);
                }
                // The fastjson round trip turns the VO list into the JSONArray that
                // writeJSONArrayToFile takes.
                JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);
                String fileName = result.getTargetcode() + "_result.txt";
                try {
                    FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);
                    // The target value records the file name; the period data lives only in the
                    // file.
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
                // Query, connection and serialization errors end here and mark the target failed
                // with the exception message.
                this.logger.error(e.getMessage(), e);
                result.setApptargetvalue(null);
                result.setIserror("Y");
                result.setIsfailed("Y");
                result.setFailmessage(e.getMessage());
            }
        }
        // Code 0 is returned on every path that reaches here, so success or failure is read from
        // the flags in result.
        rmv = new ReturnMsgVO(0, finiStr, result);
        return rmv;
    }

    /**
     * 执行查询并返回结果列表
     */
    private List<AppGlMouldeInfoVO> getAppGlMouldeInfoVOs(Connection conn, String sql) throws Exception {
        List<AppGlMouldeInfoVO> resultList = new ArrayList<AppGlMouldeInfoVO>();
        Statement statement = null;
        try {
            statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(sql);

            while (rs.next()) {
                AppGlMouldeInfoVO info = new AppGlMouldeInfoVO();
                // Reads the aliases orgcode, orgname and period, which all four query variants
                // must produce.
                info.setOrgcode(rs.getString("orgcode"));
                info.setOrgname(rs.getString("orgname"));
                info.setPeriod(rs.getString("period"));
                resultList.add(info);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Closing the statement in finally, on success and on error, also closes its ResultSet
            // under JDBC.
            DBUtils.closeStatement(statement);
        }
        return resultList;
    }
}
