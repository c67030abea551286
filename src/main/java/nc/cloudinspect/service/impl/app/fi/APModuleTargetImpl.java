/*
 * Reports, for each organisation, the accounting period recorded for module '2008', written to a
 * report file as a JSON array. execTarget takes the database type, product version and connection
 * from resultMap. It picks one of four queries by database type (Oracle or SQL Server) and by
 * whether the version starts with "5.", then gives the query to getAppGlMouldeInfoVOs, which maps
 * rows to AppGlMouldeInfoVO beans with code, name and period. The result's flags and message
 * follow one of these paths: rejection, query failure, write failure or success.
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

/**
 * 财务核算-应付管理-会计期间
 */
public class APModuleTargetImpl extends BaseInspectTargetImpl {
    /**
     * Needs "dbtype", "productversion" and "connection" in resultMap. It always returns status 0
     * with finiStr, so the outcome lives only in the InspectResultVO flags.
     */
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {

        ReturnMsgVO rmv = null;
        InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);

        String dbtype = (String)resultMap.get("dbtype");
        String ncVersion = (String)resultMap.get("productversion");
        Connection conn = (Connection)resultMap.get("connection");

        // An empty sql after the branches means a rejection was already recorded, and the query
        // step is then skipped.
        String sql = "";
        // A missing database type is treated as both an error and a failure.
        if(StringUtils.isEmpty(dbtype)) {
            result.setApptargetvalue(null);
            result.setIserror("Y");
            result.setIsfailed("Y");
            result.setFailmessage(this.dbTypeErrStr);
        }else {
            //根据数据库类型和版本选择sql语句
            if( StringUtils.equals(dbtype, DBServerType.Oracle.getDesc() ) ) {
                //校验NC版本
                if(StringUtils.isEmpty(ncVersion)) {
                    result.setApptargetvalue(null);
                    result.setIserror("Y");
                    result.setIsfailed("Y");
                    result.setFailmessage(this.ncVersionErrStr);
                }else {
                    // A "5." prefix selects the older tables. A version such as "6.5" falls to the
                    // else branch.
                    if(StringUtils.startsWith(ncVersion, "5.")) { //NC5.X版本
                        // Joins sm_createcorp to sm_funcregister for function '2008' and
                        // right-joins bd_corp, so every bd_corp row with dr=0 appears even without
                        // a match. Oracle's || builds the period, e.g. year '2010' and month '01'
                        // give '2010-01'; if either is null the period is '未启用'.
                        sql = "with fa as (select a.funccode,f.fun_name,a.accountyear,a.accountmonth,a.pk_corp from sm_createcorp a,sm_funcregister f where a.funccode=f.fun_code and f.fun_code='2008') select b.unitcode as orgcode,b.unitname as orgname,case when fa.accountyear is not null and fa.accountmonth is not null then fa.accountyear || '-' || fa.accountmonth else '未启用' end as period from fa right join bd_corp b on fa.pk_corp = b.pk_corp where b.dr=0 order by b.unitcode";
                    }else {
                        // Left-joins dap_dapsystem to org_moduleperiod for module '2008', then
                        // right-joins org_orgs limited to dr=0 business units whose pk_org is in
                        // org_corp. The period is the raw pk_accperiod value, not a year-month, or
                        // '未启用' when absent.
                        sql = "with sp as (select s.moduleid,s.systypename,p.pk_accperiod,p.pk_org from dap_dapsystem s left join org_moduleperiod p on s.moduleid=p.moduleid where s.moduleid='2008') select o.code as orgcode,o.name as orgname,case when sp.pk_accperiod is null then '未启用' else sp.pk_accperiod end as period from sp right join org_orgs o on sp.pk_org=o.pk_org where o.dr=0 and isbusinessunit='Y' and o.pk_org in (select pk_corp from org_corp) order by o.code";
                    }
                }
            }else if( StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc()) ) {
                //校验NC版本
                if(StringUtils.isEmpty(ncVersion)) {
                    result.setApptargetvalue(null);
                    result.setIserror("Y");
                    result.setIsfailed("Y");
                    result.setFailmessage(this.ncVersionErrStr);
                }else {
                    if(StringUtils.startsWith(ncVersion, "5.")) { //NC5.X版本
                        // Same logic as the Oracle 5.x query, but SQL Server concatenates with +
                        // instead of ||.
                        sql = "with fa as (select a.funccode,f.fun_name,a.accountyear,a.accountmonth,a.pk_corp from sm_createcorp a,sm_funcregister f where a.funccode=f.fun_code and f.fun_code='2008') select b.unitcode as orgcode,b.unitname as orgname,case when fa.accountyear is not null and fa.accountmonth is not null then fa.accountyear + '-' + fa.accountmonth else '未启用' end as period from fa right join bd_corp b on fa.pk_corp = b.pk_corp where b.dr=0 order by b.unitcode";
                    }else {
                        // Identical to the Oracle query for later versions, since it uses no
                        // database-specific syntax.
                        sql = "with sp as (select s.moduleid,s.systypename,p.pk_accperiod,p.pk_org from dap_dapsystem s left join org_moduleperiod p on s.moduleid=p.moduleid where s.moduleid='2008') select o.code as orgcode,o.name as orgname,case when sp.pk_accperiod is null then '未启用' else sp.pk_accperiod end as period from sp right join org_orgs o on sp.pk_org=o.pk_org where o.dr=0 and isbusinessunit='Y' and o.pk_org in (select pk_corp from org_corp) order by o.code";
                    }
                }
            }else {
                // Any other database type is recorded as neither error nor failure, with the type
                // named in the message, and no query runs.
                result.setApptargetvalue(null);
                result.setIserror("N");
                result.setIsfailed("N");
                result.setFailmessage(this.dbTypeStr + "("+dbtype+")");
            }
        }

        if(!StringUtils.isEmpty(sql)) {
            //取数
            try {
                List<AppGlMouldeInfoVO> resultList = this.getAppGlMouldeInfoVOs(conn, sql);
                // No rows yields one blank bean, so the file still holds a non-empty array.
                if(CollectionUtils.isEmpty(resultList)){
                    resultList = new ArrayList<AppGlMouldeInfoVO>();
                    AppGlMouldeInfoVO vo = new AppGlMouldeInfoVO();
                    resultList.add(vo);
                }

                // The beans are serialised to a JSON string and parsed back into the JSONArray
                // that the file writer expects.
                JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList));
                String fileName = result.getTargetcode() + "_result.txt";
                // A write error is caught on its own here, clears the file name and marks failure.
                // Only a completed write records the file name and succStr.
                try {
                    FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);
                    result.setApptargetvalue(fileName);
                    result.setIserror("N");
                    result.setIsfailed("N");
                    result.setFailmessage(this.succStr);
                } catch (Exception e) {
                    this.logger.error(e.getMessage(), e);
                    result.setApptargetvalue(null);
                    result.setIserror("Y");
                    result.setIsfailed("Y");
                    result.setFailmessage(e.getMessage());
                }

            } catch(Exception e) {
                this.logger.error(e.getMessage(), e);
                result.setApptargetvalue(null);
                result.setIserror("Y");
                result.setIsfailed("Y");
                result.setFailmessage(e.getMessage());
            }
        }

        rmv = new ReturnMsgVO(0, this.finiStr, result);
        return rmv;
    }

    /**
     * 查询各组织的模块启用期间
     */
    private List<AppGlMouldeInfoVO> getAppGlMouldeInfoVOs(Connection conn, String sql) throws Exception {
        // Fills each bean from the orgcode, orgname and period aliases, in the query's sort order.
        // A result set with no rows gives an empty list.
        List<AppGlMouldeInfoVO> resultList = new ArrayList<AppGlMouldeInfoVO>();
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = conn.createStatement();
            rs = statement.executeQuery(sql);
            while(rs.next()) {
                AppGlMouldeInfoVO info = new AppGlMouldeInfoVO();
                info.setOrgcode(rs.getString("orgcode"));
                info.setOrgname(rs.getString("orgname"));
                info.setPeriod(rs.getString("period"));
                resultList.add(info);
            }
        } catch(Exception e) {
            // The exception is passed on unchanged so that execTarget records its message.
            throw e;
        } finally {
            // Only the statement is closed; the shared connection is left open.
            DBUtils.closeStatement(statement);
        }
        return resultList;
    }
}
