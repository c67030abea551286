/*
 * Counts the rows with dr=0 in the inventory document, monthly record, on-hand and stock-flow
 * tables, and writes each table's label and count to a JSON report file. execTarget reads the
 * database type, the product version and an open JDBC connection from the shared resultMap. It
 * picks one of two UNION ALL queries by version and runs it through getAppInventoryNumInfoVOs. It
 * then records either the file name or the error text on the InspectResultVO. The connection comes
 * from the caller and is not closed here; only the Statement created for the query is closed.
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
import nc.cloudinspect.ui.vo.AppInventoryNumInfoVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 应用：供应链 出入库单数量指标
 *
 */
public class ICOrderNumTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
			InspectTargetVO target, Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		// 初始化返回对象

		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);

		// resultMap must hold these three keys from an earlier step. A missing type or version
		// turns into a failed result, but the connection is only used once a query has been
		// chosen.
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		// Every error branch leaves sql empty, and the later emptiness check is what skips the
		// query on those paths.
		String sql = "";
		// A missing database type counts as both an error and a failure, with dbTypeErrStr as the
		// message.
		if (StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else if (StringUtils.equals(dbtype,DBServerType.Oracle.getDesc())
				|| StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
			if(StringUtils.isEmpty(ncVersion)) {
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			} else if(StringUtils.startsWith(ncVersion, "5.")) {
				sql = "select '出入库单表头' as ordersum,count(*) as num from ic_general_h where dr=0 "
						+ "union all "
						+ "select '出入库单表体' as ordersum,count(*) as num from ic_general_b where dr=0 "
						+ "union all "
						+ "select '月发生表' as ordersum,count(*) as num from ic_month_record where dr=0 "
						+ "union all "
						+ "select '签字月发生表' as ordersum,count(*) as num from ic_month_recordsign where dr=0 "
						+ "union all "
						+ "select '区间结存表' as ordersum,count(*) as num from ic_month_hand where dr=0 "
						+ "union all "
						+ "select '签字区间结存表' as ordersum,count(*) as num from ic_month_handsign where dr=0 "
						+ "union all "
						+ "select '可用量表' as ordersum,count(*) as num from ic_atp where dr=0 "
						+ "union all "
						+ "select '现存量表' as ordersum,count(*) as num from ic_onhandnum where dr=0 "
						+ "union all "
						+ "select '现存量辅表' as ordersum,count(*) as num from ic_onhandnum_b where dr=0 "
						+ "union all "
						+ "select '条码现存量表' as ordersum,count(*) as num from ic_onhandnum_bbc where dr=0";
			} else {
				sql = "select '普通入库单表头' as ordersum,count(*) as num from ic_generalin_h where dr=0 "
						+ "union all "
						+ "select '普通入库单表体' as ordersum,count(*) as num from ic_generalin_b where dr=0 "
						+ "union all "
						+ "select '普通出库单表头' as ordersum,count(*) as num from ic_generalout_h where dr=0 "
						+ "union all "
						+ "select '普通出库单表体' as ordersum,count(*) as num from ic_generalout_b where dr=0 "
						+ "union all "
						+ "select '材料出库单表头' as ordersum,count(*) as num from ic_material_h where dr=0 "
						+ "union all "
						+ "select '材料出库单表体' as ordersum,count(*) as num from ic_material_b where dr=0 "
						+ "union all "
						+ "select '采购入库单表头' as ordersum,count(*) as num from ic_purchasein_h where dr=0 "
						+ "union all "
						+ "select '采购入库单表体' as ordersum,count(*) as num from ic_purchasein_b where dr=0 "
						+ "union all "
						+ "select '销售出库单表头' as ordersum,count(*) as num from ic_saleout_h where dr=0 "
						+ "union all "
						+ "select '销售出库单表体' as ordersum,count(*) as num from ic_saleout_b where dr=0 "
						+ "union all "
						+ "select '调拨入库单表头' as ordersum,count(*) as num from ic_transin_h where dr=0 "
						+ "union all "
						+ "select '调拨入库单表体' as ordersum,count(*) as num from ic_transin_b where dr=0 "
						+ "union all "
						+ "select '调拨出库单表头' as ordersum,count(*) as num from ic_transout_h where dr=0 "
						+ "union all "
						+ "select '调拨出库单表体' as ordersum,count(*) as num from ic_transout_b where dr=0 "
						+ "union all "
						+ "select '库存月发生' as ordersum,count(*) as num from ic_month_record where dr=0 "
						+ "union all "
						+ "select '库存签字月发生' as ordersum,count(*) as num from ic_month_recordsign where dr=0 "
						+ "union all "
						+ "select '月结执行' as ordersum,count(*) as num from ic_month_exec where dr=0 "
						+ "union all "
						+ "select '区间结存表' as ordersum,count(*) as num from ic_month_hand where dr=0 "
						+ "union all "
						+ "select '签字区间结存表' as ordersum,count(*) as num from ic_month_handsign where dr=0 "
						+ "union all "
						+ "select '可用量表' as ordersum,count(*) as num from ic_atp where dr=0 "
						+ "union all "
						+ "select '现存量表' as ordersum,count(*) as num from ic_onhandnum where dr=0 "
						+ "union all "
						+ "select '库存流水' as ordersum,count(*) as num from ic_flow where dr=0";
			}
		} else {
			//数据库类型不为oracle/sqlserver
			result.setApptargetvalue(null);
			// Other database types are not treated as errors: both flags are "N" and the message
			// appends the type, for example dbTypeStr + "(MySQL)".
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr+"("+dbtype+")");
		}
		
		if (!StringUtils.isEmpty(sql)) {
			try {
				List<AppInventoryNumInfoVO> resultList = getAppInventoryNumInfoVOs(conn, sql);
				// When the list is null or empty, one blank VO is added so the report file always
				// holds at least one element.
				if (CollectionUtils.isEmpty(resultList)) {
					//查询结果为空时,新建一个VO加入集合
					resultList = new ArrayList<>();
					AppInventoryNumInfoVO vo = new AppInventoryNumInfoVO();
					resultList.add(vo);
				}

				// The list is serialized with fastjson and parsed back into a JSONArray, the type
				// that writeJSONArrayToFile takes.
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);
				// The report name comes from the target code, so code "IC01" writes
				// "IC01_result.txt" into reportdir. On success that name becomes the target value.
				String fileName = result.getTargetcode() + "_result.txt";
				// The inner try catches failures while writing the file, and the outer try catches
				// query failures. Both set the same flags and use the exception message.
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
		
		// The return code is always 0 with finiStr. The outcome is carried only by the flags and
		// message on result.
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}

	/**
	 * Runs the query and maps each row's ordersum label and num count into a VO, reading num as a
	 * string. Exceptions are rethrown to execTarget, and the finally block closes the Statement on
	 * both success and failure.
	 */
	private List<AppInventoryNumInfoVO> getAppInventoryNumInfoVOs(Connection conn, String sql) throws Exception{
		List<AppInventoryNumInfoVO> resultList = new ArrayList();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				AppInventoryNumInfoVO info = new AppInventoryNumInfoVO();
				info.setTargetname(rs.getString("ordersum"));
				info.setNum(rs.getString("num"));
				resultList.add(info);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeStatement(statement);
		}
		return resultList;
	}
}
