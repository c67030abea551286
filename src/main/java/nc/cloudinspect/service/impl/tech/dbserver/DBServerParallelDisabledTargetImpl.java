/*
 * Checks on SQL Server whether parallel query execution is limited by reading the 'max degree of
 * parallelism' row from sys.configurations over the connection stored in resultMap. The query
 * output comes back as JSON array text, and the first row's "value" decides the outcome: exactly 1
 * is NORMAL, and every other number is ERROR. Empty output, an empty array, a non-numeric value
 * and a query or parse exception each lead to a different mix of flags. Other database types are
 * only reported, and a missing type is an error.
 */
package nc.cloudinspect.service.impl.tech.dbserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.sql.Connection;
import java.util.Map;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

public class DBServerParallelDisabledTargetImpl extends BaseInspectTargetImpl {

  @Override
  public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
      InspectTargetVO target, Map<String, Object> resultMap) {
    ReturnMsgVO rmv = null;
    InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
    String dbtype = (String) resultMap.get("dbtype");
    // The connection is taken from resultMap unchecked; it is used only in the SQL Server branch.
    Connection conn = (Connection) resultMap.get("connection");
    if (StringUtils.isEmpty(dbtype)) {
      result.setResultvalue(CompareResult.NULL.getDesc());
      result.setCompareresult(CompareResult.NULL.getDesc());
      result.setIserror("Y");
      result.setIsfailed("Y");
      result.setFailmessage(dbTypeErrStr);
    } else if (StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
      String errMsg = "";
      // Both columns are cast to varchar, so the JSON "value" field is text and is parsed below.
      String sql =
          "select cast(name as varchar) [name],cast(value as varchar) [value] from sys.configurations where name ='max degree of parallelism'";
      try {
        String resultValue = DBUtils.getQueryData(conn, sql);
        if (StringUtils.isEmpty(resultValue)) {
          result.setResultvalue(CompareResult.NULL.getDesc());
          result.setCompareresult(CompareResult.NULL.getDesc());
          result.setIserror("Y");
          result.setIsfailed("Y");
          result.setFailmessage(failStr);
        } else {
          // Invalid JSON text throws here and is handled by the outer catch as a failed query.
          JSONArray jsonArray = JSONArray.parseArray(resultValue, new Feature[0]);
          // From here the query counts as having succeeded, so an empty array below is an error
          // but not a failure.
          result.setIsfailed("N");
          result.setFailmessage(succStr);
          int size = jsonArray.size();
          if (size < 1) {
            result.setResultvalue(CompareResult.NULL.getDesc());
            result.setCompareresult(CompareResult.NULL.getDesc());
            result.setIserror("Y");
          } else {
            JSONObject json = jsonArray.getJSONObject(0);
            String rValue = json.getString("value");
            try {
              // A missing "value" field yields null, and parseLong(null) throws into the catch
              // below.
              long rLong = Long.parseLong(rValue);
              result.setIsfailed("N");
              result.setFailmessage(succStr);
              // A value of 1 means one processor per query and passes; 0 or any larger number is
              // recorded as not disabled.
              if (rLong == 1) {
                result.setResultvalue("禁用");
                result.setCompareresult(CompareResult.NORMAL.getDesc());
                result.setIserror("N");
              } else {
                result.setResultvalue("未禁用");
                result.setCompareresult(CompareResult.ERROR.getDesc());
                result.setIserror("Y");
              }
            } catch (Exception e) {
              // The message is built from the whole JSON text, not just the "value" field.
              errMsg = this.getResultString(resultValue);
              logger.error(e.getMessage(), e);
              result.setResultvalue(CompareResult.NULL.getDesc());
              result.setCompareresult(CompareResult.ERROR.getDesc());
              result.setIserror("Y");
              result.setIsfailed("Y");
              result.setFailmessage(errMsg);
            }
          }
        }
      } catch (Exception e) {
        // Only the exception message is logged here, without its stack trace.
        errMsg = e.getMessage();
        logger.error(errMsg);
        result.setResultvalue(CompareResult.NULL.getDesc());
        result.setCompareresult(CompareResult.NULL.getDesc());
        result.setIserror("Y");
        result.setIsfailed("Y");
        result.setFailmessage(errMsg);
      }
    } else {
      result.setResultvalue(CompareResult.NULL.getDesc());
      result.setCompareresult(CompareResult.NULL.getDesc());
      result.setIserror("N");
      result.setIsfailed("N");
      result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
    }
    rmv = new ReturnMsgVO(0, finiStr, result);
    return rmv;
  }
}
