/*
 * Produces a single-row summary of the sales order header count and the order-detail count (rows
 * with dr=0). It writes that row as a JSON array file in the report directory. execTarget chooses
 * the header table from the product version, builds a pivot query in Oracle or SQL Server syntax,
 * and passes it to getAppOrderByNumInfoVOs. That helper reads only the two pivoted count columns.
 * The outcome and the file name are recorded on the InspectResultVO returned in a ReturnMsgVO.
 */
package nc.cloudinspect.service.impl.app.scm;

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
import nc.cloudinspect.ui.vo.AppOrderByNumInfoVO;

import org.apache.commons.collections4.CollectionUtils;

public class SOOrderNumTargetImpl extends BaseInspectTargetImpl{

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
			InspectTargetVO target, Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid,server,stepid,target);
		String dbtype = (String)resultMap.get("dbtype");
		String ncVersion = (String)resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		String sql = "";
		String tablename = "";
		// The header table is picked before the database type is checked. It only matters once sql
		// is built, which needs a non-empty version.
		if(StringUtils.startsWith(ncVersion, "5.")){
			tablename = "so_sale";
		}else{
			tablename = "so_saleorder";
		}
		if(StringUtils.isEmpty(dbtype)){
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		}else if(StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())){
			if(StringUtils.isEmpty(ncVersion)){
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			}else{
				// Two labelled counts are stacked with union all, and pivot turns them into one
				// row. In that row, the header count becomes column ordernum and the detail count
				// becomes orderdetailnum. With 120 live headers and 480 live detail rows, the row
				// is ordernum=120, orderdetailnum=480.
				sql = "with temp as (select '总订单数量' as ordersum,count(*) as num from "+tablename+" where dr=0"
					+ " union all select '订单明细量' as ordersum,count(*) as num from so_saleorder_b where dr=0)"
					+ " select * from (select ordersum,num from temp)"
					+ " pivot (sum(num) for ordersum in('总订单数量' as ordernum,'订单明细量' as orderdetailnum))";
			}
		}else if(StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())){
			if(StringUtils.isEmpty(ncVersion)){
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			}else{
				// SQL Server's pivot takes the labels themselves as column names, so the labels
				// here are already ordernum and orderdetailnum, bracketed in the in list.
				// so_saleorder_b is the detail table for every version.
				sql = "with temp as (select 'ordernum' as ordersum,count(*) as num from "+tablename+" where dr=0"
						+ " union all select 'orderdetailnum' as ordersum,count(*) as num from so_saleorder_b where dr=0)"
						+ " select * from temp as a pivot(sum(num) for ordersum in ([ordernum],[orderdetailnum])) t";
			}
		}else{
			// Unknown database types are reported without error or failure, with the type name
			// appended to dbTypeStr.
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr+"("+dbtype+")");
		}
	
		if(!StringUtils.isEmpty(sql)){
			try {
				List<AppOrderByNumInfoVO> resultList = getAppOrderByNumInfoVOs(conn, sql);
				// If the pivot returns no row, one blank VO is written in its place.
				if(CollectionUtils.isEmpty(resultList)){
					resultList = new ArrayList<AppOrderByNumInfoVO>();
					AppOrderByNumInfoVO vo = new AppOrderByNumInfoVO();
					resultList.add(vo);
				}
				// The list goes through a JSON string and back to get the JSONArray that the file
				// writer accepts.
				JSONArray jsonArray = (JSONArray) JSONArray.parseArray(JSONObject.toJSONString(resultList));
				// The report file is named from the target code plus "_result.txt" and placed in
				// reportdir.
				String fileName = result.getTargetcode()+"_result.txt";
				try {
					FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);
					result.setApptargetvalue(fileName);
					result.setIserror("N");
					result.setIsfailed("N");
					result.setFailmessage(succStr);
				} catch (Exception e) {
					logger.error(e.getMessage(),e);
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(e.getMessage());
				}
			} catch (Exception e) {
				// A query failure sets both flags to "Y" and stores the exception message, just as
				// a write failure does.
				logger.error(e.getMessage(),e);
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(e.getMessage());
			}
		}
		// Status 0 and finiStr are returned on every path, so callers check the result flags.
		rmv = new ReturnMsgVO(0,finiStr,result);
		return rmv;
	}

	/**
	 * This mapper, unlike its namesake in the per-organisation target, reads only the pivoted
	 * columns ordernum and orderdetailnum.
	 */
	private List<AppOrderByNumInfoVO> getAppOrderByNumInfoVOs(Connection conn, String sql) throws Exception {
		List<AppOrderByNumInfoVO> resultList = new ArrayList<AppOrderByNumInfoVO>();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				AppOrderByNumInfoVO info = new AppOrderByNumInfoVO();
				info.setOrderNum(rs.getString("ordernum"));
				info.setOrderDetailNum(rs.getString("orderdetailnum"));
				resultList.add(info);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Closing the statement here also closes its ResultSet, on success or when an
			// exception propagates.
			DBUtils.closeStatement(statement);
		}
		return resultList;
	}
	
}
