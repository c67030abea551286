/*
 * Counts the live rows (dr=0) of inventory-accounting bill and ledger tables and writes the counts
 * as a JSON array file in the report directory. execTarget reads the database type, product
 * version and JDBC connection from resultMap and picks one union-all count query by version. It
 * runs the query through getAppInventoryNumInfoVOs, serializes the rows and writes them to a file
 * named after the target code. Errors and unsupported databases are recorded in the
 * InspectResultVO flags and message rather than thrown, and the method ends by returning a
 * ReturnMsgVO with code 0 whether the query succeeded, failed or was skipped.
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
import nc.cloudinspect.ui.vo.AppInventoryNumInfoVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 
 * 存货核算-业务单据量
 * 
 */
public class IABusiBillNumTargetImpl extends BaseInspectTargetImpl {
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
        ReturnMsgVO rmv = null;
        InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
        // The casts throw ClassCastException if resultMap holds a value of another type under one
        // of these keys.
        String dbtype = (String) resultMap.get("dbtype");
        String ncVersion = (String) resultMap.get("productversion");
        Connection conn = (Connection) resultMap.get("connection");
        // sql stays empty on every error and unsupported-database branch, and the query block
        // below runs only when it is non-empty, so this string also acts as the flag that a query
        // was chosen.
        String sql = "";
        // A missing database type marks the target both erroneous and failed, with no query run.
        if (StringUtils.isEmpty(dbtype)) {
            result.setApptargetvalue(null);
            result.setIserror("Y");
            result.setIsfailed("Y");
            result.setFailmessage(dbTypeErrStr);
        } else if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc()) || StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
            // Both Oracle and SQL Server reach here and share the same SQL, which uses only
            // count(*), string literals and union all. An empty version fails the target.
            // Otherwise only the prefix is tested: "5.7" selects the 5.x table set, while "6.5" or
            // any other non-empty value falls to the else branch.
            if (StringUtils.isEmpty(ncVersion)) {
                result.setApptargetvalue(null);
                result.setIserror("Y");
                result.setIsfailed("Y");
                result.setFailmessage(ncVersionErrStr);
            } else if (StringUtils.startsWith(ncVersion, "5.")) {
                // Seven single-row selects are joined by union all, so the result has seven rows,
                // each a Chinese label and the count of rows whose dr is 0.
                sql = "select '单据主表' as targetname,count(*) as num from ia_bill where dr=0 union all "
                        + "select '单据子表' as targetname,count(*) as num from ia_bill_b where dr=0 union all "
                        + "select '月发生表' as targetname,count(*) as num from ia_monthinout where dr=0 union all "
                        + "select '区间结存表' as targetname,count(*) as num from ia_period where dr=0 union all "
                        + "select '结存表' as targetname,count(*) as num from ia_periodaccount where dr=0 union all "
                        + "select '存货总账月记录表' as targetname,count(*) as num from ia_monthledger where dr=0 union all "
                        + "select '存货总账' as targetname,count(*) as num from ia_generalledger where dr=0";
            } else {
                // Twenty-seven single-row selects: header and detail tables for twelve bill kinds,
                // then three period and ledger tables, each counted over rows with dr equal to 0.
                sql = "select '期初单据' as targetname,count(*) as num from ia_i0bill where dr=0 union all "
                        + "select '期初单据明细' as targetname,count(*) as num from ia_i0bill_b where dr=0 union all "
                        + "select '采购入库单' as targetname,count(*) as num from ia_i2bill where dr=0 union all "
                        + "select '采购入库单明细' as targetname,count(*) as num from ia_i2bill_b where dr=0 union all "
                        + "select '产成品入库单' as targetname,count(*) as num from ia_i3bill where dr=0 union all "
                        + "select '产成品入库单明细' as targetname,count(*) as num from ia_i3bill_b where dr=0 union all "
                        + "select '其他入库单' as targetname,count(*) as num from ia_i4bill where dr=0 union all "
                        + "select '其他入库单明细' as targetname,count(*) as num from ia_i4bill_b where dr=0 union all "
                        + "select '销售成本结转单' as targetname,count(*) as num from ia_i5bill where dr=0 union all "
                        + "select '销售成本结转单明细' as targetname,count(*) as num from ia_i5bill_b where dr=0 union all "
                        + "select '材料出库单' as targetname,count(*) as num from ia_i6bill where dr=0 union all "
                        + "select '材料出库单明细' as targetname,count(*) as num from ia_i6bill_b where dr=0 union all "
                        + "select '其他出库单' as targetname,count(*) as num from ia_i7bill where dr=0 union all "
                        + "select '其他出库单明细' as targetname,count(*) as num from ia_i7bill_b where dr=0 union all "
                        + "select '报废单' as targetname,count(*) as num from ia_i8bill where dr=0 union all "
                        + "select '报废单明细' as targetname,count(*) as num from ia_i8bill_b where dr=0 union all "
                        + "select '入库调整单' as targetname,count(*) as num from ia_i9bill where dr=0 union all "
                        + "select '入库调整单明细' as targetname,count(*) as num from ia_i9bill_b where dr=0 union all "
                        + "select '出库调整单' as targetname,count(*) as num from ia_iabill where dr=0 union all "
                        + "select '出库调整单明细' as targetname,count(*) as num from ia_iabill_b where dr=0 union all "
                        + "select '调拨入库单' as targetname,count(*) as num from ia_iibill where dr=0 union all "
                        + "select '调拨入库单明细' as targetname,count(*) as num from ia_iibill_b where dr=0 union all "
                        + "select '调拨出库单' as targetname,count(*) as num from ia_ijbill where dr=0 union all "
                        + "select '调拨出库单明细' as targetname,count(*) as num from ia_ijbill_b where dr=0 union all "
                        + "select '区间结存表' as targetname,count(*) as num from ia_period where dr=0 union all "
                        + "select '存货总账月结存' as targetname,count(*) as num from ia_monthnab where dr=0 union all "
                        + "select '存货总账' as targetname,count(*) as num from ia_generalnab where dr=0";
            }
        } else {
            // An unsupported database is recorded as neither error nor failure, with its type name
            // in parentheses in the message. sql stays empty, so no query runs and no file is
            // written.
            result.setApptargetvalue(null);
            result.setIserror("N");
            result.setIsfailed("N");
            result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
        }
        if (!StringUtils.isEmpty(sql)) {
            try {
                List<AppInventoryNumInfoVO> resultList = this.getAppInventoryNumInfoVOs(conn, sql);
                // An empty result is replaced by one VO with no fields set, so the file holds a
                // one-element array rather than an empty one.
                if (CollectionUtils.isEmpty(resultList)) {
                    resultList = new ArrayList<AppInventoryNumInfoVO>();
                    AppInventoryNumInfoVO vo = new AppInventoryNumInfoVO();
                    resultList.add(vo);
                }
                // fastjson serializes the VO list to a string and parses it back into a JSONArray,
                // the type writeJSONArrayToFile takes; the empty Feature array adds no parser
                // options.
                JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);
                String fileName = result.getTargetcode() + "_result.txt";
                try {
                    FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);
                    // On success the target value is the file name, not the counts themselves.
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
                // The outer catch covers the query and the JSON round trip, setting the same
                // failure state as the write catch.
                this.logger.error(e.getMessage(), e);
                result.setApptargetvalue(null);
                result.setIserror("Y");
                result.setIsfailed("Y");
                result.setFailmessage(e.getMessage());
            }
        }
        // Code 0 and finiStr are returned whether the target succeeded, failed or was skipped, so
        // callers must read the flags in result to tell these apart.
        rmv = new ReturnMsgVO(0, finiStr, result);
        return rmv;
    }

    /**
     * 执行查询并返回结果列表
     */
    private List<AppInventoryNumInfoVO> getAppInventoryNumInfoVOs(Connection conn, String sql) throws Exception {
        List<AppInventoryNumInfoVO> resultList = new ArrayList<AppInventoryNumInfoVO>();
        Statement statement = null;
        try {
            statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(sql);

            while (rs.next()) {
                AppInventoryNumInfoVO info = new AppInventoryNumInfoVO();
                // Columns are read by alias, so targetname and num must keep these names in both
                // SQL variants; getString turns a count of 42 into "42".
                info.setTargetname(rs.getString("targetname"));
                info.setNum(rs.getString("num"));
                resultList.add(info);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The statement is closed in finally on success and on error; under JDBC, closing it
            // also closes the ResultSet it produced.
            DBUtils.closeStatement(statement);
        }
        return resultList;
    }
}
