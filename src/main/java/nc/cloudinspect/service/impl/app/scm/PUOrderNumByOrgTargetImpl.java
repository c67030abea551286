/*
 * Counts purchase order header, line and po_order_bb rows with dr=0 per organisation, and writes
 * them to a JSON report file. execTarget takes the database type, the version and a JDBC
 * connection from resultMap. It picks a query by version and maps the rows through
 * getAppOrderByNumInfoVOs. The file name or the error text is then stored on the InspectResultVO.
 * Only the Statement is closed here; the connection belongs to the caller.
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
import nc.cloudinspect.ui.vo.AppOrderByNumInfoVO;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 应用：供应链 采购订单数量按照组织统计指标
 *
 */
public class PUOrderNumByOrgTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid,
			InspectTargetVO target, Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		// 初始化返回对象

		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);

		// These values come from resultMap, which earlier steps must fill. A missing type or
		// version becomes a failed result.
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		String sql = "";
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
				// Older versions key orders to companies through pk_corp and bd_corp. The inner
				// join drops companies that have no orders, so they are absent rather than shown
				// with zero.
				sql = "with temp as (select 1 as no,'采购订单主表' as tabletype, 'po_order' as tablename,b.unitcode,b.unitname,count(*) as num "
						+ "from po_order a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp "
						+ "group by b.unitcode,b.unitname "
						+ "union all "
						+ "select 2 as no,'采购订单子表' as tabletype, 'po_order_b' as tablename,b.unitcode,b.unitname,count(*) as num "
						+ "from po_order_b a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp "
						+ "group by b.unitcode,b.unitname "
						+ "union all "
						+ "select 3 as no,'采购订单状态表' as tabletype, 'po_order_bb' as tablename,b.unitcode,b.unitname,count(*) as num "
						+ "from po_order_bb a,bd_corp b where a.dr=0 and a.pk_corp=b.pk_corp "
						+ "group by b.unitcode,b.unitname) "
						+ "select tablename,tabletype,unitcode as orgcode,unitname as orgname,num as ordernum,no from temp order by no,orgcode";
			} else {
				// Other versions join on pk_org to org_orgs and use that table's code and name.
				sql = "with temp as (select 1 as no,'采购订单主表' as tabletype, 'po_order' as tablename,b.code,b.name,count(*) as num "
						+ "from po_order a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org "
						+ "group by b.code,b.name "
						+ "union all "
						+ "select 2 as no,'采购订单子表' as tabletype, 'po_order_b' as tablename,b.code,b.name,count(*) as num "
						+ "from po_order_b a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org "
						+ "group by b.code,b.name "
						+ "union all "
						+ "select 3 as no,'采购订单状态表' as tabletype, 'po_order_bb' as tablename,b.code,b.name,count(*) as num "
						+ "from po_order_bb a,org_orgs b where a.dr=0 and a.pk_org=b.pk_org "
						+ "group by b.code,b.name) "
						+ "select tablename,tabletype,code as orgcode,name as orgname,num as ordernum,no from temp order by no,orgcode";
			}
		} else {
			//数据库类型不为oracle/sqlserver
			result.setApptargetvalue(null);
			// An unsupported type is not an error; both flags are "N" and the type is shown in the
			// message.
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr+"("+dbtype+")");
		}
		
		if (!StringUtils.isEmpty(sql)) {
			try {
				List<AppOrderByNumInfoVO> resultList = getAppOrderByNumInfoVOs(conn, sql);
				// An empty result is replaced by one blank VO, so the report still has an element.
				if (CollectionUtils.isEmpty(resultList)) {
					//查询结果为空时,新建一个VO加入集合
					resultList = new ArrayList<>();
					AppOrderByNumInfoVO vo = new AppOrderByNumInfoVO();
					resultList.add(vo);
				}

				// fastjson serializes the list and parses it back into the JSONArray that the file
				// writer takes.
				JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(resultList), new Feature[0]);
				String fileName = result.getTargetcode() + "_result.txt";
				// Failures while writing the file are caught here, and query failures in the outer
				// catch. Both null the value and store the exception message.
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
		
		// Code 0 and finiStr are returned on every path.
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}

	/**
	 * Maps tablename, tabletype, orgcode, orgname and ordernum from each row. The no column is
	 * used only for ordering and is not read. Exceptions are rethrown, and the Statement is closed
	 * in finally.
	 */
	private List<AppOrderByNumInfoVO> getAppOrderByNumInfoVOs(Connection conn, String sql) throws Exception {
		List<AppOrderByNumInfoVO> resultList = new ArrayList();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				AppOrderByNumInfoVO info = new AppOrderByNumInfoVO();
				info.setTableName(rs.getString("tablename"));
				info.setTableType(rs.getString("tabletype"));
				info.setOrgcode(rs.getString("orgcode"));
				info.setOrgname(rs.getString("orgname"));
				info.setOrderNum(rs.getString("ordernum"));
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
