/*
 * Checks unclosed purchase orders. execTarget reads the database type, product version and JDBC
 * connection from resultMap, then picks an NC5 query (version starting "5.") or an NC6 query for
 * Oracle or SQL Server. It counts the matching rows first, then fetches them in pages of 100000
 * rows. allUnclosedOrdertoExcel writes each page to its own sheet of one streaming workbook in
 * reportdir. Success or failure is recorded on the InspectResultVO returned inside a ReturnMsgVO.
 */
package nc.cloudinspect.service.impl.app.scm;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.ExcelUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.vo.AppOrderUnclosedHeadVO;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * <b> 采购模块未关闭采购订单总体 </b>
 */
public class PUUnclosedOrderTargetImpl extends BaseInspectTargetImpl {

	/**
	 * Builds sql as a paging template holding the STARTNUM and ENDNUM placeholders, plus a
	 * matching countSql. Both execution steps run only when sql ends up non-empty.
	 */
	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		// 巡检结果对象初始化
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		// The connection is taken from the caller's map and is not closed in this class; only the
		// statements opened on it are closed.
		String dbtype = (String) resultMap.get("dbtype");	
		String ncVersion = (String)resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		String sql = "";
		String countSql = "";
		// Set to true only for NC5 queries; allUnclosedOrdertoExcel uses it to choose company
		// header labels over organization labels.
		boolean flag = false;
		// A missing database type is recorded as an error, and because sql stays empty no query is
		// run.
		if (StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(dbTypeErrStr);
		} else {
			if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
				if (StringUtils.isEmpty(ncVersion)) {
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(ncVersionErrStr);
				} else {
					// For example, "5.7" selects the NC5 tables (bd_corp, bd_cubasdoc, orders
					// whose forderstatus is not '7'). "6.5" or any other value selects the NC6
					// tables (org_orgs, supplier, orders not final-closed).
					if (StringUtils.startsWith(ncVersion, "5.")){
						flag = true;
						// Oracle数据库NC5查询SQL
						sql = "select corp.unitcode as orgcode,corp.unitname as orgname"
								+ ",su.USER_NAME as username,po.tmaketime as dmakedate,po.dorderdate as dbilldate"
								+ ",PO.vordercode AS vbillcode,CUST.custcode as custsupcode"
								+ ",cust.custname as custsupname from po_order po,bd_corp corp,sm_user su,bd_cubasdoc cust where po.pk_corp=corp.pk_corp"
								+ " and PO.coperator=su.CUSERID and PO.cvendorbaseid=CUST.Pk_Cubasdoc and PO.forderstatus<>'7' order by po.dorderdate desc"
								+ ",PO.vordercode,corp.unitcode,corp.unitname,su.USER_NAME,po.tmaketime,CUST.custcode,cust.custname";
						// Oracle数据库NC5查询总数SQL
						countSql = "select count(*) as num from po_order po,bd_corp corp,sm_user su,bd_cubasdoc cust "
								+ "where po.pk_corp=corp.pk_corp"
								+ " and PO.coperator=su.CUSERID and PO.cvendorbaseid=CUST.Pk_Cubasdoc and PO.forderstatus<>'7'";
					}else{
					// Oracle数据库NC6查询SQL
					sql = "select org.code as orgcode,ORG.name as orgname,su.USER_NAME as username"
							+ ",po.DMAKEDATE as dmakedate,po.dbilldate as dbilldate,PO.vbillcode AS vbillcode"
							+ ",CUST.code as custsupcode,cust.NAME as custsupname from po_order po ,org_orgs org,sm_user su"
							+ ",BD_CUST_SUPPLIER cust where po.pk_org=ORG.PK_ORG and PO.BILLMAKER=su.CUSERID and PO.PK_SUPPLIER=CUST.PK_CUST_SUP and PO.bfinalclose='N' order by PO.dbilldate desc"
							+ ",PO.vbillcode,org.code,ORG.name,su.USER_NAME,po.DMAKEDATE,CUST.code,cust.NAME";
					// Oracle数据库NC6查询总数SQL
					countSql = "select count(*) as num from po_order po,org_orgs org,sm_user su"
							+ ",BD_CUST_SUPPLIER cust where po.pk_org=ORG.PK_ORG and PO.BILLMAKER=su.CUSERID and PO.PK_SUPPLIER=CUST.PK_CUST_SUP and PO.bfinalclose='N'";
					}
					// The inner query keeps its ORDER BY, rownum numbers the sorted rows and caps
					// them at ENDNUM, and the outer query filters on the alias rn. A direct
					// "rownum > n" filter at the same level would return no rows in Oracle.
					sql = "select * from ( select rownum as rn,t.* from ( "
							+ sql
							+ " ) t where rownum <=ENDNUM ) where rn>STARTNUM";
				}
			} else if (StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
				if (StringUtils.isEmpty(ncVersion)) {
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(ncVersionErrStr);
				} else {
					if (StringUtils.startsWith(ncVersion, "5.")){
					flag = true;
					// SqlServer数据库NC5查询SQL
					sql = "select corp.unitcode as orgcode,corp.unitname as orgname"
							+ ",su.USER_NAME as username,po.tmaketime as dmakedate,po.dorderdate as dbilldate"
							+ ",PO.vordercode AS vbillcode,CUST.custcode as custsupcode"
							+ ",cust.custname as custsupname from po_order po,bd_corp corp,sm_user su,bd_cubasdoc cust where po.pk_corp=corp.pk_corp"
							+ " and PO.coperator=su.CUSERID and PO.cvendorbaseid=CUST.Pk_Cubasdoc and PO.forderstatus<>'7'";
					// SqlServer数据库NC5查询总数SQL
					countSql = "select count(*) as num from po_order po,bd_corp corp,sm_user su,bd_cubasdoc cust "
							+ "where po.pk_corp=corp.pk_corp"
							+ " and PO.coperator=su.CUSERID and PO.cvendorbaseid=CUST.Pk_Cubasdoc and PO.forderstatus<>'7'";
					}else{
					// SqlServer数据库NC6查询SQL
					sql = "select org.code as orgcode,ORG.name as orgname,su.USER_NAME as username"
							+ ",po.DMAKEDATE as dmakedate,po.dbilldate as dbilldate,PO.vbillcode AS vbillcode"
							+ ",CUST.code as custsupcode,cust.NAME as custsupname from po_order po ,org_orgs org,sm_user su"
							+ ",BD_CUST_SUPPLIER cust where po.pk_org=ORG.PK_ORG and PO.BILLMAKER=su.CUSERID and PO.PK_SUPPLIER=CUST.PK_CUST_SUP and PO.bfinalclose='N'";
					// SqlServer数据库NC6查询总数SQL
					countSql = "select count(*) as num from po_order po,org_orgs org,sm_user su"
							+ ",BD_CUST_SUPPLIER cust where po.pk_org=ORG.PK_ORG and PO.BILLMAKER=su.CUSERID and PO.PK_SUPPLIER=CUST.PK_CUST_SUP and PO.bfinalclose='N'";
					}
					// SQL Server rejects ORDER BY inside a derived table without TOP, so the inner
					// NC5/NC6 queries carry no ordering. Here row_number() applies the same sort
					// by the column aliases, and rn bounds the page to the range (STARTNUM,
					// ENDNUM].
					sql = "select * from ( select row_number() over(order by dbilldate desc,vbillcode,orgcode,orgname,username,dmakedate,custsupcode,custsupname) rn,t.* from ( "
							+ sql + " ) t ) t1 where rn <=ENDNUM and rn>STARTNUM";
				}
			} else {
				// An unsupported database type is reported as neither error nor failure, only as a
				// message. sql stays empty, so nothing is queried.
				result.setApptargetvalue(null);
				result.setIserror("N");
				result.setIsfailed("N");
				result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
			}
			if (!StringUtils.isEmpty(sql)) {
				try {
					int count = getAppOrderUnclosedHeadVOCount(conn,countSql);
					// -1 comes only from a count query that returned no row.
					if (count < 0) {
						result.setApptargetvalue(null);
						result.setIserror("Y");
						result.setIsfailed("Y");
						result.setFailmessage(target.getTargetname() + "，" + countErrStr);
					} else {
						// Rounds the page count up. For example, 250000 rows gives 2 full pages
						// plus a remainder of 50000, so 3 pages.
						int left = count % 100000;
						int pages = count / 100000;
						if (left > 0) {
							pages++;
						}
						// The total count is part of the file name. Any file left from an earlier
						// run at that path is deleted before the workbook is built.
						String fileName = result.getTargetname() + "_result_总数量（" + count + "）.xlsx";
						String filePath = reportdir + "/" + fileName;
						// 如果存在则先删除
						FileUtils.deleteFile(filePath);
						// 生成excell文件
						SXSSFWorkbook wb = new SXSSFWorkbook(ExcelUtils.getXSSFWorkbook(filePath), 1000);
						// dispose() runs in finally so the streaming workbook's temporary files
						// are released even when a query or the write fails.
						try {
						// With zero rows, one header-only sheet is still produced, so the file
						// always has at least one sheet.
						if (pages == 0) {
							List<AppOrderUnclosedHeadVO> resultList = new ArrayList<>();
							allUnclosedOrdertoExcel(wb, filePath, resultList, 0, flag);
						} else {
							for (int i = 0; i < pages; i++) {
								// For page i=1, STARTNUM becomes 100000 and ENDNUM becomes 200000,
								// selecting rn 100001 to 200000.
								String pageSql = StringUtils.replace(sql, "STARTNUM",
										"" + (100000 * i));
								pageSql = StringUtils.replace(pageSql, "ENDNUM",
										"" + (100000 * (i + 1)));
								// 获取分页巡检结果
								List<AppOrderUnclosedHeadVO> resultList = getAppOrderUnclosedHeadVOs(conn, pageSql);
								allUnclosedOrdertoExcel(wb, filePath, resultList, i, flag);
								
							}
						}
						// The workbook is written once, after every page has become a sheet.
						ExcelUtils.writeWorkbook(wb, filePath);
						} finally {
							wb.dispose();
						}
						// The result value is the file name only, relative to reportdir.
						result.setApptargetvalue(fileName);
						result.setIserror("N");
						result.setIsfailed("N");
						result.setFailmessage(succStr);
					}
				} catch (Exception e) {
					// Any SQL, Excel or file exception ends the target as failed, with the
					// exception message as the fail message.
					logger.error(e.getMessage(), e);
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(e.getMessage());
				}
			}
		}
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}

	/**
	 * 获取未关闭采购订单结果集合
	 */
	private List<AppOrderUnclosedHeadVO> getAppOrderUnclosedHeadVOs(Connection conn,
			String sql) throws Exception {
		List<AppOrderUnclosedHeadVO> resultList = new ArrayList<>();
		Statement statement = null;
		try {
			statement = conn.createStatement();
			// The result set is not closed separately; closing the statement in finally also
			// closes its current result set under JDBC.
			ResultSet rs = statement.executeQuery(sql);
			AppOrderUnclosedHeadVO info = null;
			while (rs.next()) {
				info = new AppOrderUnclosedHeadVO();
				// These aliases are produced by all four queries, so one mapping serves NC5 and
				// NC6 on either database; every value is read as a string.
				info.setOrgcode(rs.getString("orgcode"));
				info.setOrgname(rs.getString("orgname"));
				info.setUsername(rs.getString("username"));
				info.setDmakedate(rs.getString("dmakedate"));
				info.setDbilldate(rs.getString("dbilldate"));
				info.setVbillcode(rs.getString("vbillcode"));
				info.setCustsupcode(rs.getString("custsupcode"));
				info.setCustsupname(rs.getString("custsupname"));
				resultList.add(info);
			}
			return resultList;
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeStatement(statement);
		}
	}

	/**
	 * 获取未关闭采购订单结果总数
	 */
	private int getAppOrderUnclosedHeadVOCount(Connection conn,String countSql) throws Exception {
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(countSql);
			// A count query always yields one row, so -1 signals an unexpected empty result that
			// the caller reports as a count error.
			if(!rs.next()){
				return -1;
			}else{
				return rs.getInt("num");
			}
		} catch(Exception e){
			throw e;
		} finally {
			DBUtils.closeStatement(statement);
		}
	}

	private void allUnclosedOrdertoExcel(SXSSFWorkbook wb, String filePath, List<AppOrderUnclosedHeadVO> list, int index,
			boolean flag) throws Exception {
		// Sheets are numbered from 1, while index counts pages from 0.
		String sheetName = "未关闭采购订单（总体）" + "_" + (index + 1);
		Sheet sheet = wb.createSheet(sheetName);
		// Freezes the header row so it stays visible while scrolling.
		sheet.createFreezePane(0, 1, 0, 1);
		// Keeps sheets in page order.
		wb.setSheetOrder(sheetName, index);
		String[] titleRow;
		if (flag) {
			titleRow = new String[] { "公司编码", "公司名称", "制单人", "制单日期", "订单日期", "订单号", "供应商编码", "供应商名称" };
		} else {
			titleRow = new String[] { "组织编码", "组织名称", "制单人", "制单日期", "订单日期", "订单号", "供应商编码", "供应商名称" };
		}
		// Row 0 holds the eight headers, and row j+1 holds list element j in the same column order
		// as the query aliases.
		Object[][] value = new Object[list.size() + 1][8];
		for (int i = 0; i < titleRow.length; i++) {
			value[0][i] = titleRow[i];
		}
		for (int j = 0; j < list.size(); j++) {
			AppOrderUnclosedHeadVO vo =  list.get(j);
			value[j + 1][0] = vo.getOrgcode();
			value[j + 1][1] = vo.getOrgname();
			value[j + 1][2] = vo.getUsername();
			value[j + 1][3] = vo.getDmakedate();
			value[j + 1][4] = vo.getDbilldate();
			value[j + 1][5] = vo.getVbillcode();
			value[j + 1][6] = vo.getCustsupcode();
			value[j + 1][7] = vo.getCustsupname();
		}
		ExcelUtils.writeArrayToExcel(wb, sheet, list.size() + 1, 8, value);
	}
}
