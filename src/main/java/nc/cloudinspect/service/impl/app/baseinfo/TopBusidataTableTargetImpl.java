/*
 * Builds an inspection result listing the twenty tables that take the most segment space in the
 * connected schema, and writes it to a report file as a JSON array. execTarget reads the database
 * type, product version and open JDBC connection from resultMap. It builds a query only when the
 * type matches Oracle and a version is present, then passes that query to getAppTop20InfoVOs,
 * which turns each row into an AppTop20InfoVO. The InspectResultVO ends up holding either the
 * written file name or the error flags and a message.
 */
package nc.cloudinspect.service.impl.app.baseinfo;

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
import nc.cloudinspect.ui.vo.AppTop20InfoVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 业务数据使用情况
 */
public class TopBusidataTableTargetImpl extends BaseInspectTargetImpl {
    /**
     * Fills in the result from getInitInspectResult. resultMap must already hold "dbtype",
     * "productversion" and "connection". The connection is used here but closed by neither method
     * in this class.
     */
    @Override
    public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {

        ReturnMsgVO rmv = null;
        InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);

        String dbtype = (String)resultMap.get("dbtype");
        String ncVersion = (String)resultMap.get("productversion");
        Connection conn = (Connection)resultMap.get("connection");

        // sql stays empty on every rejection branch, and that empty value is what skips the query
        // block below.
        String sql = "";
        if(StringUtils.isEmpty(dbtype)) {
            result.setApptargetvalue(null);
            result.setIserror("Y");
            result.setIsfailed("Y");
            result.setFailmessage(this.dbTypeErrStr);
        }else {
            //根据数据库类型和版本选择sql语句
            if( StringUtils.equals(dbtype, DBServerType.Oracle.getDesc() ) ) {
                //校验NC版本
                if(!StringUtils.isEmpty(ncVersion)) {
                    // Sums user_segments bytes per table and tablespace into megabytes, joins
                    // tablespace totals from DBA_DATA_FILES for six named tablespaces and row
                    // counts from tabs, sorts by table size descending and keeps 20 rows via
                    // ROWNUM. A table with 104857600 bytes of segments shows tablesize '100M'.
                    // Only the presence of the version string is checked; its value never changes
                    // the query.
                    sql = "select * from (select tt.*, ROWNUM as rowno from (select segment_name tablename,tabs.num_rows rownums,m||'M' tablesize,BYTES||'M' spacesize from (select segment_name ,sum(bytes)/1024/1024 M, TABLESPACE_NAME from user_segments where segment_type='TABLE' GROUP BY SEGMENT_NAME,TABLESPACE_NAME) tablesize INNER JOIN (SELECT TABLESPACE_NAME, sum(bytes)/1024/1024 BYTES FROM DBA_DATA_FILES WHERE TABLESPACE_NAME IN ('NNC_DATA01','NNC_DATA02','NNC_DATA03','NNC_INDEX01','NNC_INDEX02','NNC_INDEX03') GROUP BY TABLESPACE_NAME ) TABLESPACESIZE on tablesize.TABLESPACE_NAME=TABLESPACESIZE.TABLESPACE_NAME inner join tabs on tablesize.segment_name=tabs.TABLE_NAME order by tablesize.m desc) tt where ROWNUM <=20) table_alias where table_alias.rowno>0";
                }else {
                    result.setApptargetvalue(null);
                    result.setIserror("Y");
                    result.setIsfailed("Y");
                    result.setFailmessage(this.ncVersionErrStr);
                }
            }else {
                // Any database type other than Oracle is recorded as neither error nor failure,
                // with the type appended to the message, and no query runs.
                result.setApptargetvalue(null);
                result.setIserror("N");
                result.setIsfailed("N");
                result.setFailmessage(this.dbTypeStr + "("+dbtype+")");
            }
        }

        if(!StringUtils.isEmpty(sql)) {
            //取数
            try {
                List<AppTop20InfoVO> resultList = this.getAppTop20InfoVOs(conn, sql);
                // When the query returns no rows, one blank entry is substituted so the written
                // JSON array is never empty.
                if(CollectionUtils.isEmpty(resultList)){
                    resultList = new ArrayList<AppTop20InfoVO>();
                    AppTop20InfoVO vo = new AppTop20InfoVO();
                    resultList.add(vo);
                }

                // Round-trips the beans through a JSON string to get the JSONArray that the file
                // writer takes.
                JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList));
                // For a target code "T01" this gives "T01_result.txt" inside reportdir.
                String fileName = result.getTargetcode() + "_result.txt";
                // Only a successful write sets the file name and success message. A write error is
                // caught here, apart from query errors, and clears the value.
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

        // Status 0 and finiStr are returned on every path, so callers must read success or failure
        // from the result's flags.
        rmv = new ReturnMsgVO(0, this.finiStr, result);
        return rmv;
    }

    /**
     * 查询占用空间最大的前20张表
     */
    private List<AppTop20InfoVO> getAppTop20InfoVOs(Connection conn, String sql) throws Exception {
        // Every column is read as a string by its SQL alias, so the aliases in the query must stay
        // tablename, rownums, tablesize and spacesize. A query with no rows gives an empty list.
        List<AppTop20InfoVO> resultList = new ArrayList<AppTop20InfoVO>();
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = conn.createStatement();
            rs = statement.executeQuery(sql);
            while(rs.next()) {
                AppTop20InfoVO info = new AppTop20InfoVO();
                info.setTablename(rs.getString("tablename"));
                info.setRownums(rs.getString("rownums"));
                info.setTablesize(rs.getString("tablesize"));
                info.setSpacesize(rs.getString("spacesize"));
                resultList.add(info);
            }
        } catch(Exception e) {
            // Rethrows unchanged so that the outer catch in execTarget logs the error and records
            // its message.
            throw e;
        } finally {
            // Closes only the statement; the connection stays with whoever put it in resultMap.
            DBUtils.closeStatement(statement);
        }
        return resultList;
    }
}
