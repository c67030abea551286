/*
 * Counts rows of po_order and po_order_b whose dr equals 0 and saves the two totals as a JSON
 * array in a report file. execTarget chooses an Oracle or SQL Server pivot query once it has
 * checked that the product version is non-empty. It runs that query through
 * getAppOrderByNumInfoVOs on the connection from resultMap and writes the mapped rows to
 * reportdir. Every branch stores its outcome on one InspectResultVO, which is returned with code
 * 0.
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

public class PUOrderNumTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
			InspectTargetVO target, Map<String, Object> resultMap) {
		
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		String sql = "";
		// An empty dbtype is an error. The version is checked only for the two supported types,
		// and its value does not change the query.
		if(StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else if(StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
			if(StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			} else {
				// Pivot header and detail counts into one row
				sql = "with temp as (select '总订单数量' as ordersum,count(*) as num from po_order where dr=0 union all select '订单明细量' as ordersum,count(*) as num from po_order_b where dr=0) select * from (select ordersum,num from temp) pivot (sum(num) for ordersum in('总订单数量' as ordernum,'订单明细量' as orderdetailnum))";
			}
		} else if(StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
			if(StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			} else {
				// SQL Server pivots on the English labels directly, so it yields columns ordernum
				// and orderdetailnum, the names the Oracle query gets from its aliases. temp holds
				// only the pivoted columns, so the result is a single row.
				sql = "with temp as (select 'ordernum' as ordersum,count(*) as num from po_order where dr=0 union all select 'orderdetailnum' as ordersum,count(*) as num from po_order_b where dr=0) select * from temp as a pivot(sum(num) for ordersum in ([ordernum],[orderdetailnum])) t";
			}
		} else {
			// Unknown types record a non-error result naming the type and skip the query.
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
		}
		if(!StringUtils.isEmpty(sql)) {
			try {
				List<AppOrderByNumInfoVO> resultList = getAppOrderByNumInfoVOs(conn, sql);
				// A default VO takes the place of an empty result, so the file never holds an
				// empty array.
				if(CollectionUtils.isEmpty(resultList)) {
					resultList = new ArrayList<AppOrderByNumInfoVO>();
					AppOrderByNumInfoVO vo = new AppOrderByNumInfoVO();
					resultList.add(vo);
				}
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList));
				// The file is keyed only by target code within reportdir.
				String fileName = result.getTargetcode() + "_result.txt";
				try {
					FileUtils.writeJSONArrayToFile(reportdir, fileName, jsonArray);
					result.setApptargetvalue(fileName);
					result.setIserror("N");
					result.setIsfailed("N");
					result.setFailmessage(succStr);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(e.getMessage());
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(e.getMessage());
			}
		}
		rmv = new ReturnMsgVO(0,finiStr,result);
		return rmv;
	}

	/**
	 * Reads ordernum and orderdetailnum as strings from each row. With the pivot queries above
	 * there is one row; for example, 120 headers and 480 details give one VO holding "120" and
	 * "480". Exceptions reach execTarget's outer catch, and the statement is closed in finally.
	 */
	private List<AppOrderByNumInfoVO> getAppOrderByNumInfoVOs(Connection conn, String sql) throws Exception  {
		List<AppOrderByNumInfoVO> resultList = new ArrayList<AppOrderByNumInfoVO>();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while(rs.next()) {
				AppOrderByNumInfoVO info = new AppOrderByNumInfoVO();
				info.setOrderNum(rs.getString("ordernum"));
				info.setOrderDetailNum(rs.getString("orderdetailnum"));
				resultList.add(info);
			}
			return resultList;
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeStatement(statement);
		}
	}

}
