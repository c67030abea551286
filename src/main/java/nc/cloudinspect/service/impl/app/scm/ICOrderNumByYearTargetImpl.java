/*
 * Counts inventory document rows per year for a fixed set of inventory tables on the target
 * database and saves the counts as a JSON array file in the report directory. execTarget reads the
 * database type, product version and an open JDBC connection from the shared resultMap. It picks
 * one of four SQL texts (Oracle or SQL Server, each with a version-5 layout and a later one) and
 * hands it to getAppOrderByYearInfoVOs, which turns the rows into value objects that are then
 * written out. Outcome flags and messages are set on an InspectResultVO, and every normal return
 * wraps it in a ReturnMsgVO, so callers read success or failure from that object rather than from
 * an exception.
 */
package nc.cloudinspect.service.impl.app.scm;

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
import nc.cloudinspect.ui.vo.AppOrderByYearInfoVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>按年度统计库存单据数量的检测项</p>
 */
public class ICOrderNumByYearTargetImpl extends BaseInspectTargetImpl {

    /**
     * Fills an InspectResultVO for one inspection step and returns it inside a ReturnMsgVO. The
     * result starts from getInitInspectResult and is then overwritten along exactly one path: a
     * setup failure (no database type or no version), an unsupported database (reported as not an
     * error), a query or write failure, or success with the output file name as the target value.
     * resultMap must already carry the keys dbtype, productversion and connection, and the
     * connection is only borrowed: nothing here closes it.
     */
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
                                  InspectTargetVO target, Map<String, Object> resultMap) {
        // Assigned only at the end, so every branch funnels into the same single ReturnMsgVO
        // construction.
        ReturnMsgVO rmv = null;
        // Baseline result built from the run record, server, step and target; the branches below
        // only set its value, its two flags and its message.
        InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);

        // Compared against DBServerType descriptions, so the text must match one exactly; null or
        // empty counts as a failure just below.
        String dbtype = (String) resultMap.get("dbtype");
        String ncVersion = (String) resultMap.get("productversion");
        // Cast without a null check; it is only used when one of the SQL branches actually
        // produces a query.
        Connection conn = (Connection) resultMap.get("connection");
        // Stays empty unless a supported database and a non-empty version are both found; the
        // query step further down runs only when this is non-empty, so every failure branch skips
        // the database entirely.
        String sql = "";
        // Missing database type: both flags set to Y with the inherited dbTypeErrStr message, and
        // no query text is built.
        if (StringUtils.isEmpty(dbtype)) {
            result.setApptargetvalue(null);
            result.setIserror("Y"); //检测失败
            result.setIsfailed("Y");
            result.setFailmessage(dbTypeErrStr);
        } else if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
            // Oracle with no version fails the same way but with ncVersionErrStr, because the
            // table layout cannot be chosen without a version.
            if (StringUtils.isEmpty(ncVersion)) {
                result.setApptargetvalue(null);
                result.setIserror("Y"); //检测失败
                result.setIsfailed("Y");
                result.setFailmessage(ncVersionErrStr);
            } else {
                // A version starting with '5.' (e.g. '5.7') gets the six-table text; any other
                // non-empty value, such as '6.5', gets the nineteen-table one. Each UNION ALL
                // branch counts rows with dr=0 per year, tagged with a fixed no used for ordering.
                // Bill tables parse NVL(dbilldate or dbizdate, TS) with the 'yyyy-MM-dd
                // HH24:MI:SS' mask and format it as 'yyyy', falling back to TS when the business
                // date is null; a value not matching the mask fails the whole query. Month tables
                // take the first four characters of dyearmonth.
                if(StringUtils.startsWith(ncVersion,"5.")){
                    //nc5
                    sql="with temp as (" +
                            "select 1 as no,'出入库单表头' as tabletype, 'ic_general_h' as tablename, to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num " +
                            "from ic_general_h " +
                            "where dr=0 " +
                            "group by to_char(to_date(NVL(dbilldate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') " +
                            "union all " +
                            "select 2 as no,'出入库单表体' as tabletype, 'ic_general_b' as tablename, to_char(to_date(NVL(dbizdate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') as year, count(*) as num " +
                            "from ic_general_b " +
                            "where dr=0 " +
                            "group by to_char(to_date(NVL(dbizdate,TS), 'yyyy-MM-dd HH24:MI:SS'), 'yyyy') " +
                            "union all " +
                            "select 3 as no,'月发生表' as tabletype, 'ic_month_record' as tablename, substr(dyearmonth, 1, 4) as year, count(*) as num " +
                            "from ic_month_record " +
                            "where dr=0 " +
                            "group by substr(dyearmonth, 1, 4) " +
                            "union all " +
                            "select 4 as no,'签字月发生表' as tabletype, 'ic_month_recordsign' as tablename, substr(dyearmonth, 1, 4) as year, count(*) as num " +
                            "from ic_month_recordsign " +
                            "where dr=0 " +
                            "group by substr(dyearmonth, 1, 4) " +
                            "union all " +
                            "select 5 as no,'区间结存表' as tabletype, 'ic_month_hand' as tablename, substr(dyearmonth, 1, 4) as year, count(*) as num " +
                            "from ic_month_hand " +
                            "where dr=0 " +
                            "group by substr(dyearmonth, 1, 4) " +
                            "union all " +
                            "select 6 as no,'签字区间结存表' as tabletype, 'ic_month_handsign' as tablename, substr(dyearmonth, 1, 4) as year, count(*) as num " +
                            "from ic_month_handsign " +
                            "where dr=0 " +
                            "group by substr(dyearmonth, 1, 4)" +
                            ") " +
                            "select tablename,tabletype,year,num,no from temp order by no,year";

                }else{
                    //nc6
                    sql= "with temp as (" +
                            "select 1 as no,'普通入库单表头' as tabletype,'ic_generalin_h' as tablename,to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as num from ic_generalin_h where dr=0 group by to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')" +
                            " union all " +
                            "select 2 as no,'普通入库单表体' as tabletype,'ic_generalin_b' as tablename,to_char(to_date(NVL(dbizdate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as num from ic_generalin_b where dr=0 group by to_char(to_date(NVL(dbizdate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')" +
                            " union all " +
                            "select 3 as no,'普通出库单表头' as tabletype,'ic_generalout_h' as tablename,to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as num from ic_generalout_h where dr=0 group by to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')" +
                            " union all " +
                            "select 4 as no,'普通出库单表体' as tabletype,'ic_generalout_b' as tablename,to_char(to_date(NVL(dbizdate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as num from ic_generalout_b where dr=0 group by to_char(to_date(NVL(dbizdate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')" +
                            " union all " +
                            "select 5 as no,'材料出库单表头' as tabletype,'ic_material_h' as tablename,to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as num from ic_material_h where dr=0 group by to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')" +
                            " union all " +
                            "select 6 as no,'材料出库单表体' as tabletype,'ic_material_b' as tablename,to_char(to_date(NVL(dbizdate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as num from ic_material_b where dr=0 group by to_char(to_date(NVL(dbizdate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')" +
                            " union all " +
                            "select 7 as no,'采购入库单表头' as tabletype,'ic_purchasein_h' as tablename,to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as num from ic_purchasein_h where dr=0 group by to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')" +
                            " union all " +
                            "select 8 as no,'采购入库单表体' as tabletype,'ic_purchasein_b' as tablename,to_char(to_date(NVL(dbizdate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as num from ic_purchasein_b where dr=0 group by to_char(to_date(NVL(dbizdate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')" +
                            " union all " +
                            "select 9 as no,'销售出库单表头' as tabletype,'ic_saleout_h' as tablename,to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as num from ic_saleout_h where dr=0 group by to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')" +
                            " union all " +
                            "select 10 as no,'销售出库单表体' as tabletype,'ic_saleout_b' as tablename,to_char(to_date(NVL(dbizdate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as num from ic_saleout_b a where dr=0 group by to_char(to_date(NVL(dbizdate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')" +
                            " union all " +
                            "select 11 as no,'调拨入库单表头' as tabletype,'ic_transin_h' as tablename,to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as num from ic_transin_h where dr=0 group by to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')" +
                            " union all " +
                            "select 12 as no,'调拨入库单表体' as tabletype,'ic_transin_b' as tablename,to_char(to_date(NVL(dbizdate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as num from ic_transin_b where dr=0 group by to_char(to_date(NVL(dbizdate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')" +
                            " union all " +
                            "select 13 as no,'调拨出库单表头' as tabletype,'ic_transout_h' as tablename,to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as num from ic_transout_h where dr=0 group by to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')" +
                            " union all " +
                            "select 14 as no,'调拨出库单表体' as tabletype,'ic_transout_b' as tablename,to_char(to_date(NVL(dbizdate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as num from ic_transout_b where dr=0 group by to_char(to_date(NVL(dbizdate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')" +
                            " union all " +
                            "select 15 as no,'库存月发生' as tabletype,'ic_month_record' as tablename,substr(dyearmonth,1,4) as yeara,count(*) as num from ic_month_record where dr=0 group by substr(dyearmonth,1,4)" +
                            " union all " +
                            "select 16 as no,'库存签字月发生' as tabletype,'ic_month_recordsign' as tablename,substr(dyearmonth,1,4) as yeara,count(*) as num from ic_month_recordsign where dr=0 group by substr(dyearmonth,1,4)" +
                            " union all " +
                            "select 17 as no,'区间结存表' as tabletype,'ic_month_hand' as tablename,substr(dyearmonth,1,4) as yeara,count(*) as num from ic_month_hand where dr=0 group by substr(dyearmonth,1,4)" +
                            " union all " +
                            "select 18 as no,'签字区间结存表' as tabletype,'ic_month_handsign' as tablename,substr(dyearmonth,1,4) as yeara,count(*) as num from ic_month_handsign where dr=0 group by substr(dyearmonth,1,4)" +
                            " union all " +
                            "select 19 as no,'库存流水' as tabletype,'ic_flow' as tablename,to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy') as yeara,count(*) as num from ic_flow where dr=0 group by to_char(to_date(NVL(dbilldate,TS),'yyyy-MM-dd HH24:MI:SS'),'yyyy')" +
                            ") " +
                            "select tablename,tabletype,yeara as year,num,no from temp order by no,year" ;
                }
            }
           } else if (StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
               // SQL Server mirrors the Oracle branch: an empty version fails with ncVersionErrStr
               // before any query text is built.
               if (StringUtils.isEmpty(ncVersion)) {
                   result.setApptargetvalue(null);
                   result.setIserror("Y"); //检测失败
                   result.setIsfailed("Y");
                   result.setFailmessage(ncVersionErrStr);
               } else {
                   // Same '5.' prefix test, table sets, numbers and column labels as the Oracle
                   // texts, so the output file has one shape for both databases; the later
                   // layout's yeara column is renamed year in the final select. ISNULL replaces
                   // NVL, and a bill's year comes from converting its date (or TS when null) to
                   // varchar(4): for text in the 'yyyy-MM-dd HH:mm:ss' form that the Oracle branch
                   // parses, this keeps the first four characters, so '2019-03-05 10:00:00' gives
                   // '2019'. Rows are sorted by table number, then year.
                   if(StringUtils.startsWith(ncVersion,"5.")){
                       //nc5
                       sql="with temp as (" +
                               "select 1 as no,'出入库单表头' as tabletype, 'ic_general_h' as tablename, convert(varchar(4),isnull(dbilldate,TS),0) as year, count(*) as num " +
                               "from ic_general_h " +
                               "where dr=0 " +
                               "group by convert(varchar(4),isnull(dbilldate,TS),0) " +
                               "union all " +
                               "select 2 as no,'出入库单表体' as tabletype, 'ic_general_b' as tablename, convert(varchar(4),isnull(dbizdate,TS),0) as year, count(*) as num " +
                               "from ic_general_b " +
                               "where dr=0 " +
                               "group by convert(varchar(4),isnull(dbizdate,TS),0) " +
                               "union all " +
                               "select 3 as no,'月发生表' as tabletype, 'ic_month_record' as tablename, substring(dyearmonth, 1, 4) as year, count(*) as num " +
                               "from ic_month_record " +
                               "where dr=0 " +
                               "group by substring(dyearmonth, 1, 4) " +
                               "union all " +
                               "select 4 as no,'签字月发生表' as tabletype, 'ic_month_recordsign' as tablename, substring(dyearmonth, 1, 4) as year, count(*) as num " +
                               "from ic_month_recordsign " +
                               "where dr=0 " +
                               "group by substring(dyearmonth, 1, 4) " +
                               "union all " +
                               "select 5 as no,'区间结存表' as tabletype, 'ic_month_hand' as tablename, substring(dyearmonth, 1, 4) as year, count(*) as num " +
                               "from ic_month_hand " +
                               "where dr=0 " +
                               "group by substring(dyearmonth, 1, 4) " +
                               "union all " +
                               "select 6 as no,'签字区间结存表' as tabletype, 'ic_month_handsign' as tablename, substring(dyearmonth, 1, 4) as year, count(*) as num " +
                               "from ic_month_handsign " +
                               "where dr=0 " +
                               "group by substring(dyearmonth, 1, 4)" +
                               ") " +
                               "select tablename,tabletype,year,num,no from temp order by no,year";

                   }else{
                       //nc6
                       sql= "with temp as (" +
                               "select 1 as no,'普通入库单表头' as tabletype,'ic_generalin_h' as tablename,convert(varchar(4),isnull(dbilldate,TS),0) as yeara,count(*) as num from ic_generalin_h where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0)" +
                               " union all " +
                               "select 2 as no,'普通入库单表体' as tabletype,'ic_generalin_b' as tablename,convert(varchar(4),isnull(dbizdate,TS),0) as yeara,count(*) as num from ic_generalin_b where dr=0 group by convert(varchar(4),isnull(dbizdate,TS),0)" +
                               " union all " +
                               "select 3 as no,'普通出库单表头' as tabletype,'ic_generalout_h' as tablename,convert(varchar(4),isnull(dbilldate,TS),0) as yeara,count(*) as num from ic_generalout_h where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0)" +
                               " union all " +
                               "select 4 as no,'普通出库单表体' as tabletype,'ic_generalout_b' as tablename,convert(varchar(4),isnull(dbizdate,TS),0) as yeara,count(*) as num from ic_generalout_b where dr=0 group by convert(varchar(4),isnull(dbizdate,TS),0)" +
                               " union all " +
                               "select 5 as no,'材料出库单表头' as tabletype,'ic_material_h' as tablename,convert(varchar(4),isnull(dbilldate,TS),0) as yeara,count(*) as num from ic_material_h where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0)" +
                               " union all " +
                               "select 6 as no,'材料出库单表体' as tabletype,'ic_material_b' as tablename,convert(varchar(4),isnull(dbizdate,TS),0) as yeara,count(*) as num from ic_material_b where dr=0 group by convert(varchar(4),isnull(dbizdate,TS),0)" +
                               " union all " +
                               "select 7 as no,'采购入库单表头' as tabletype,'ic_purchasein_h' as tablename,convert(varchar(4),isnull(dbilldate,TS),0) as yeara,count(*) as num from ic_purchasein_h where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0)" +
                               " union all " +
                               "select 8 as no,'采购入库单表体' as tabletype,'ic_purchasein_b' as tablename,convert(varchar(4),isnull(dbizdate,TS),0) as yeara,count(*) as num from ic_purchasein_b where dr=0 group by convert(varchar(4),isnull(dbizdate,TS),0)" +
                               " union all " +
                               "select 9 as no,'销售出库单表头' as tabletype,'ic_saleout_h' as tablename,convert(varchar(4),isnull(dbilldate,TS),0) as yeara,count(*) as num from ic_saleout_h where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0)" +
                               " union all " +
                               "select 10 as no,'销售出库单表体' as tabletype,'ic_saleout_b' as tablename,convert(varchar(4),isnull(dbizdate,TS),0) as yeara,count(*) as num from ic_saleout_b a where dr=0 group by convert(varchar(4),isnull(dbizdate,TS),0)" +
                               " union all " +
                               "select 11 as no,'调拨入库单表头' as tabletype,'ic_transin_h' as tablename,convert(varchar(4),isnull(dbilldate,TS),0) as yeara,count(*) as num from ic_transin_h where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0)" +
                               " union all " +
                               "select 12 as no,'调拨入库单表体' as tabletype,'ic_transin_b' as tablename,convert(varchar(4),isnull(dbizdate,TS),0) as yeara,count(*) as num from ic_transin_b where dr=0 group by convert(varchar(4),isnull(dbizdate,TS),0)" +
                               " union all " +
                               "select 13 as no,'调拨出库单表头' as tabletype,'ic_transout_h' as tablename,convert(varchar(4),isnull(dbilldate,TS),0) as yeara,count(*) as num from ic_transout_h where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0)" +
                               " union all " +
                               "select 14 as no,'调拨出库单表体' as tabletype,'ic_transout_b' as tablename,convert(varchar(4),isnull(dbizdate,TS),0) as yeara,count(*) as num from ic_transout_b where dr=0 group by convert(varchar(4),isnull(dbizdate,TS),0)" +
                               " union all " +
                               "select 15 as no,'库存月发生' as tabletype,'ic_month_record' as tablename,substring(dyearmonth,1,4) as yeara,count(*) as num from ic_month_record where dr=0 group by substring(dyearmonth,1,4)" +
                               " union all " +
                               "select 16 as no,'库存签字月发生' as tabletype,'ic_month_recordsign' as tablename,substring(dyearmonth,1,4) as yeara,count(*) as num from ic_month_recordsign where dr=0 group by substring(dyearmonth,1,4)" +
                               " union all " +
                               "select 17 as no,'区间结存表' as tabletype,'ic_month_hand' as tablename,substring(dyearmonth,1,4) as yeara,count(*) as num from ic_month_hand where dr=0 group by substring(dyearmonth,1,4)" +
                               " union all " +
                               "select 18 as no,'签字区间结存表' as tabletype,'ic_month_handsign' as tablename,substring(dyearmonth,1,4) as yeara,count(*) as num from ic_month_handsign where dr=0 group by substring(dyearmonth,1,4)" +
                               " union all " +
                               "select 19 as no,'库存流水' as tabletype,'ic_flow' as tablename,convert(varchar(4),isnull(dbilldate,TS),0) as yeara,count(*) as num from ic_flow where dr=0 group by convert(varchar(4),isnull(dbilldate,TS),0)" +
                               ") " +
                               "select tablename,tabletype,yeara as year,num,no from temp order by no,year" ;
                   }
               }
          } else{
            // Any other database type is not treated as a failure: both flags are N and the
            // message appends the type in parentheses, e.g. type X gives dbTypeStr followed by
            // '(X)'. sql stays empty, so no query runs and no file is written.
            result.setApptargetvalue(null);
            result.setIserror("N");
            result.setIsfailed("N");
            result.setFailmessage(dbTypeStr+"("+dbtype+")");
        }
        // Gate for the query and file steps; sql is empty here only after the three non-query
        // branches above, whose result settings are then left untouched.
        if(!StringUtils.isEmpty(sql)){
            try {
                // Any exception from the query, including a SQL error on a date value that cannot
                // be parsed, lands in the outer catch.
                List<AppOrderByYearInfoVO> resultList =getAppOrderByYearInfoVOs(conn, sql);
                // An empty result still produces a file: one blank AppOrderByYearInfoVO is added
                // so the written array holds one element instead of zero.
                if (CollectionUtils.isEmpty(resultList)) {
                    resultList = new ArrayList<>();
                    AppOrderByYearInfoVO vo = new AppOrderByYearInfoVO();
                    resultList.add(vo);
                }
                // Serialises the value objects with fastjson and parses the text back into a
                // JSONArray of plain JSON objects, the type the file writer takes; the empty
                // Feature array adds no parser options.
                JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);
                // The name derives from the target code, e.g. code IC01 gives IC01_result.txt; the
                // file goes into reportdir and only its name is stored as the target value.
                String fileName = result.getTargetcode() + "_result.txt";
                try {
                    // Kept in its own try so a write failure gets its own message; on success the
                    // file name becomes the target value, both flags are N and the message is
                    // succStr.
                    FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);
                    result.setApptargetvalue(fileName);
                    result.setIserror("N");
                    result.setIsfailed("N");
                    result.setFailmessage(succStr);
                } catch (Exception e) {
                    // Write failure: logged with its stack trace and reported through both flags
                    // set to Y with the exception message.
                    logger.error(e.getMessage(), e);
                    result.setApptargetvalue(null);
                    result.setIserror("Y"); //检测失败
                    result.setIsfailed("Y");
                    result.setFailmessage(e.getMessage());
                }
            } catch (Exception e) {
                // Failures while querying or converting to JSON end here and are reported exactly
                // like a write failure, so the flags alone do not tell the two apart.
                logger.error(e.getMessage(), e);
                result.setApptargetvalue(null);
                result.setIserror("Y"); //检测失败
                result.setIsfailed("Y");
                result.setFailmessage(e.getMessage());
            }
        }
        // Status code 0 and finiStr are used on every path, failures included; the real outcome is
        // read from the flags and message on result.
        rmv = new ReturnMsgVO(0, finiStr, result);
        return rmv;
    }


    /**
     * 查询数据库数据
     * @param conn
     * @param sql
     * @return
     * @throws Exception
     */
    private List<AppOrderByYearInfoVO> getAppOrderByYearInfoVOs(Connection conn, String sql) throws Exception {
        // One value object per result row, kept in the query's order (table number, then year); an
        // empty list means no rows were counted at all.
        List<AppOrderByYearInfoVO> resultList = new ArrayList<>();
        // Declared outside the try so the finally block can reach it even when executeQuery
        // throws.
        Statement statement = null;
        try {
            statement = conn.createStatement();
            // Columns are read by label, so any query passed in must expose tablename, tabletype,
            // year and num; the no column that drives ordering is returned but never read.
            ResultSet rs = statement.executeQuery(sql);
            // Rows are not merged, so a table with counts in three different years contributes
            // three separate entries.
            while (rs.next()) {
                AppOrderByYearInfoVO info = new AppOrderByYearInfoVO();
                info.setTableName(rs.getString("tablename"));
                info.setTableType(rs.getString("tabletype"));
                info.setYear(rs.getString("year"));
                // The count is read as text through getString, so the JSON output carries it as a
                // string rather than a number.
                info.setNum(rs.getString("num"));
                resultList.add(info);
            }
            // The list is returned before the finally block runs, so the statement is closed only
            // after every row has been read.
            return resultList;
        } catch (Exception e) {
            throw e;
        } finally {
            // Hands the statement to DBUtils.closeStatement on success and on error alike; it is
            // still null here if createStatement threw.
            DBUtils.closeStatement(statement);
        }
    }
}
