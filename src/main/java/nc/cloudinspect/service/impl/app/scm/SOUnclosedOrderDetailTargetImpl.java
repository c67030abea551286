/*
 * Exports open sales order lines from the connected database to an Excel report, one sheet per
 * block of 100000 rows. execTarget checks the database type and product version, then picks a data
 * query and a matching count query. For Oracle or SQL Server it first runs the count to size the
 * pages. It then replaces the page bounds in the query for each page, reads that page through
 * getAppOrderUnclosedBodyVOs and writes it with allUnclosedOrdertoExcel into one shared streaming
 * workbook. The flag set during query selection decides whether each sheet gets 15 or 16 columns.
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
import nc.cloudinspect.ui.vo.AppOrderUnclosedBodyVO;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 未关闭销售订单（明细）实现类
 *
 */
public class SOUnclosedOrderDetailTargetImpl extends BaseInspectTargetImpl{

	/**
	 * Every path returns a ReturnMsgVO with code 0 and finiStr, and the outcome is carried in
	 * result. An empty dbtype or an empty version marks the result as error and failed. An
	 * unsupported dbtype is reported with both flags "N". Otherwise the report is built.
	 */
	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = super.getInitInspectResult(recordid,server,stepid,target);			//初始化巡检结果
		// resultMap must supply "dbtype", "productversion" and an open "connection". The
		// connection is only used here, never closed, so the caller owns it.
		String dbtype = (String) resultMap.get("dbtype");		//数据库类型
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		String sql = "";
		String countSql = "";
		// flag is set to true only on the "5." version branches, and it tells
		// allUnclosedOrdertoExcel to use the 15-column layout.
		boolean flag = false;
		if (StringUtils.isEmpty(dbtype)) {
			result.setApptargetvalue(null);
			result.setIserror("Y");		//异常
			result.setIsfailed("Y");		//失败
			result.setFailmessage(dbTypeErrStr);		//提示错误信息
		}else if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())) {
			if(StringUtils.isEmpty(ncVersion)){
				result.setApptargetvalue(null);
				result.setIserror("Y");		//异常
				result.setIsfailed("Y");		//失败
				result.setFailmessage(ncVersionErrStr);		//提示错误信息
			}else{
				// Versions starting with "5." read the so_sale/so_saleexecute table set, where
				// num7 is selected as null. Any other version reads SO_SALEORDER/so_saleorder_exe,
				// where all seven numbers come from the execution table.
				if(StringUtils.startsWith(ncVersion, "5.")){
					flag = true;
					sql = "select corp.unitcode as orgcode,corp.unitname as orgname,su.USER_NAME as username,so.dmakedate as dmakedate,so.dbilldate as dbilldate,so.vreceiptcode AS vbillcode,inv.invcode as marcode,inv.invname as marname,sb.nnumber as billnum,sb.nnumber-nvl(se.ntotalreceivenumber,0) as num1,sb.nnumber-nvl(se.ntotalinvoicenumber,0) as num2,sb.nnumber-nvl(se.ntotalbalancenumber,0) as num3,"
							+ "sb.noriginalcursummny-nvl(se.ntotalpaymny,0) as num4,sb.nnumber-nvl(se.ntaltransnum,0) as num5,sb.nnumber-nvl(se.ntotalinventorynumber,0) as num6,null as num7 "
							+ "from so_sale so,so_saleorder_b sb,so_saleexecute se,bd_corp corp,sm_user su,bd_invbasdoc inv "
							+ "where so.csaleid=sb.csaleid and sb.corder_bid=se.csale_bid and so.pk_corp=corp.pk_corp and so.coperatorid=su.CUSERID and sb.cinvbasdocid=inv.pk_invbasdoc "
							+ "and so.fstatus <>'7' order by so.dbilldate desc,sb.corder_bid";
					// The count uses the same joins and status filter as the data query, so the
					// total matches the rows the pages will return.
					countSql = "select count(*) as num from so_sale so,so_saleorder_b sb,so_saleexecute se,bd_corp corp,sm_user su,bd_invbasdoc inv "
							+ "where so.csaleid=sb.csaleid and sb.corder_bid=se.csale_bid and so.pk_corp=corp.pk_corp and so.coperatorid=su.CUSERID and sb.cinvbasdocid=inv.pk_invbasdoc "
							+ "and so.fstatus <>'7'";
				}else{
					sql = "select org.code as orgcode,ORG.name as orgname,su.USER_NAME as username,po.DMAKEDATE as dmakedate,po.dbilldate as dbilldate,PO.vbillcode AS vbillcode,MAR.CODE as marcode,MAR.NAME as marname,"
							+ "pb.nnum as billnum,nvl(pe.ntotaloutnum,0) num1,CASE WHEN pb.bboutendflag='N' THEN nvl(pb.nnum,0)-nvl(pe.ntotaloutnum,0)+nvl(pe.ntranslossnum,0) ELSE 0 END num2,"
							+ "nvl(pe.ntotalinvoicenum,0) as num3,nvl(pe.ntotalarnum,0) as num4,nvl(pe.ntotalarmny,0) as num5,nvl(pe.ntotalarmny,0)-nvl(pe.ntotalpaymny,0) as num6,nvl(pe.ntotalcostnum,0) as num7 "
							+ "from SO_SALEORDER po ,SO_SALEORDER_b pb,so_saleorder_exe pe,org_orgs org,sm_user su,bd_material mar "
							+ "where po.csaleorderid=pb.csaleorderid and pb.csaleorderbid=pe.csaleorderbid and po.pk_org=ORG.PK_ORG and PO.BILLMAKER=su.CUSERID and PB.cmaterialvid=MAR.PK_MATERIAL and Po.fstatusflag<>'4' and PB.frowstatus<>'4' "
							+ "order by po.dbilldate desc,pb.csaleorderbid";
					countSql = "select count(*) as num from SO_SALEORDER po,SO_SALEORDER_b pb,so_saleorder_exe pe,org_orgs org,sm_user su,bd_material mar "
							+ "where po.csaleorderid=pb.csaleorderid and pb.csaleorderbid=pe.csaleorderbid and po.pk_org=ORG.PK_ORG and PO.BILLMAKER=su.CUSERID and PB.cmaterialvid=MAR.PK_MATERIAL and Po.fstatusflag<>'4' and PB.frowstatus<>'4'";
				}
				// Oracle paging: the inner rownum <= ENDNUM stops after the ordered rows up to the
				// page end, and the outer rn > STARTNUM drops the earlier ones. For example,
				// STARTNUM 100000 and ENDNUM 200000 yield rows 100001 to 200000.
				sql = "select * from ( select rownum as rn,t.* from ( " + sql + " ) t where rownum <=ENDNUM ) where rn>STARTNUM";
			}
		}else if (StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())) {
			if(StringUtils.isEmpty(ncVersion)){
				result.setApptargetvalue(null);
				result.setIserror("Y");		//异常
				result.setIsfailed("Y");		//失败
				result.setFailmessage(ncVersionErrStr);		//提示错误信息
			}else{
				if(StringUtils.startsWith(ncVersion, "5.")){
					flag = true;
					sql = "select so.csaleid,corp.unitcode as orgcode,corp.unitname as orgname,su.USER_NAME as username,so.dmakedate as dmakedate,so.dbilldate as dbilldate,so.vreceiptcode AS vbillcode,inv.invcode as marcode,inv.invname as marname,sb.nnumber as billnum,sb.nnumber-isnull(se.ntotalreceivenumber,0) as num1,sb.nnumber-isnull(se.ntotalinvoicenumber,0) as num2,sb.nnumber-isnull(se.ntotalbalancenumber,0) as num3,"
							+ "sb.noriginalcursummny-isnull(se.ntotalpaymny,0) as num4,sb.nnumber-isnull(se.ntaltransnum,0) as num5,sb.nnumber-isnull(se.ntotalinventorynumber,0) as num6,null as num7 "
							+ "from so_sale so,so_saleorder_b sb,so_saleexecute se,bd_corp corp,sm_user su,bd_invbasdoc inv "
							+ "where so.csaleid=sb.csaleid and sb.corder_bid=se.csale_bid and so.pk_corp=corp.pk_corp and so.coperatorid=su.CUSERID and sb.cinvbasdocid=inv.pk_invbasdoc "
							+ "and so.fstatus <>'7'";
					countSql = "select count(*) as num from so_sale so,so_saleorder_b sb,so_saleexecute se,bd_corp corp,sm_user su,bd_invbasdoc inv "
							+ "where so.csaleid=sb.csaleid and sb.corder_bid=se.csale_bid and so.pk_corp=corp.pk_corp and so.coperatorid=su.CUSERID and sb.cinvbasdocid=inv.pk_invbasdoc "
							+ "and so.fstatus <>'7'";
				}else{
					sql = "select org.code as orgcode,ORG.name as orgname,su.USER_NAME as username,po.DMAKEDATE as dmakedate,po.dbilldate as dbilldate,PO.vbillcode AS vbillcode,MAR.CODE as marcode,MAR.NAME as marname,"
							+ "pb.nnum as billnum,isnull(pe.ntotaloutnum,0) num1,CASE WHEN pb.bboutendflag='N' THEN isnull(pb.nnum,0)-isnull(pe.ntotaloutnum,0)+isnull(pe.ntranslossnum,0) ELSE 0 END num2,"
							+ "isnull(pe.ntotalinvoicenum,0) as num3,isnull(pe.ntotalarnum,0) as num4,isnull(pe.ntotalarmny,0) as num5,isnull(pe.ntotalarmny,0)-isnull(pe.ntotalpaymny,0) as num6,isnull(pe.ntotalcostnum,0) as num7 "
							+ "from SO_SALEORDER po ,SO_SALEORDER_b pb,so_saleorder_exe pe,org_orgs org,sm_user su,bd_material mar "
							+ "where po.csaleorderid=pb.csaleorderid and pb.csaleorderbid=pe.csaleorderbid and po.pk_org=ORG.PK_ORG and PO.BILLMAKER=su.CUSERID and PB.cmaterialvid=MAR.PK_MATERIAL and Po.fstatusflag<>'4' and PB.frowstatus<>'4'";
					countSql = "select count(*) as num from SO_SALEORDER po,SO_SALEORDER_b pb,so_saleorder_exe pe,org_orgs org,sm_user su,bd_material mar "
							+ "where po.csaleorderid=pb.csaleorderid and pb.csaleorderbid=pe.csaleorderbid and po.pk_org=ORG.PK_ORG and PO.BILLMAKER=su.CUSERID and PB.cmaterialvid=MAR.PK_MATERIAL and Po.fstatusflag<>'4' and PB.frowstatus<>'4'";
				}
				// The SQL Server queries carry no ORDER BY, so row_number over dbilldate desc and
				// then every other column fixes the order that the page bounds rely on. STARTNUM and ENDNUM are
				// replaced per page, as for Oracle.
				sql = "select * from ( select row_number() over(order by dbilldate desc,vbillcode,orgcode,orgname,username,dmakedate,marcode,marname,billnum,num1,num2,num3,num4,num5,num6,num7) rn,t.* from ( " + sql + " ) t ) t1 where rn <=ENDNUM and rn>STARTNUM";
			}
		}else{
			// sql stays empty here, so no query runs, and the unsupported type is recorded without
			// marking the target as failed.
			result.setApptargetvalue(null);
			result.setIserror("N");		//异常
			result.setIsfailed("N");		//失败
			result.setFailmessage(dbTypeStr+"("+dbtype+")");		//提示错误信息
		}
		
		// sql is non-empty only when a supported database type and a version were both present;
		// every failure branch above leaves it as "".
		if(!StringUtils.isEmpty(sql)){
			try {
				int count = getAppOrderUnclosedBodyVOCount(conn, countSql);
				// A negative count happens only when the count query returns no row at all.
				if(count<0){
					result.setApptargetvalue(null);
					result.setIserror("Y");		//异常
					result.setIsfailed("Y");		//失败
					result.setFailmessage(target.getTargetname()+"，"+countErrStr);
				}else{
					// Pages hold 100000 rows each, rounded up. For example, count 250000 gives
					// pages 2 and left 50000, so pages becomes 3; count 0 gives pages 0.
					int left = count%100000;
					int pages = count/100000;
					if(left>0)
						pages=pages+1;
					// The total row count is part of the file name, and any existing file at that
					// path is removed before the workbook is built.
					String fileName=result.getTargetname()+"_result_总数量（"+count+"）.xlsx";
					String filePath=reportdir + "/" + fileName;
					FileUtils.deleteFile(filePath);
					// The streaming workbook keeps only 1000 rows per sheet in memory and flushes
					// older rows to temporary files. dispose in the finally block removes those
					// files even if writing fails.
					SXSSFWorkbook wb = new SXSSFWorkbook(ExcelUtils.getXSSFWorkbook(filePath),1000);
					try {
					// With no rows, a single sheet holding only the header row is still written,
					// so a report file is produced for a zero count.
					if(pages==0){
						List<AppOrderUnclosedBodyVO> resultList = new ArrayList<AppOrderUnclosedBodyVO>();
						allUnclosedOrdertoExcel(wb,filePath,resultList,0,flag);
					}else{
						for(int i=0;i<pages;i++){
							String pageSql = sql;
							// Page i covers rows 100000*i+1 to 100000*(i+1). For example, i=2
							// gives STARTNUM 200000 and ENDNUM 300000.
							pageSql = StringUtils.replace(pageSql, "STARTNUM", 100000*i+"");
							pageSql = StringUtils.replace(pageSql, "ENDNUM", 100000*(i+1)+"");
							List<AppOrderUnclosedBodyVO> resultList = getAppOrderUnclosedBodyVOs(conn, pageSql);
							allUnclosedOrdertoExcel(wb,filePath,resultList,i,flag);
						}
					}
					ExcelUtils.writeWorkbook(wb, filePath);
					} finally {
						wb.dispose();
					}
					// The success status and file name are set only after the workbook has been
					// written and disposed without an exception.
					result.setApptargetvalue(fileName);
					result.setIserror("N");		//异常
					result.setIsfailed("N");		//失败
					result.setFailmessage(succStr);		//提示错误信息
				}
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
				result.setApptargetvalue(null);
				result.setIserror("Y");		//异常
				result.setIsfailed("Y");		//失败
				result.setFailmessage(e.getMessage());		//提示错误信息
			}
		}
		// The returned code is 0 regardless of outcome; callers must inspect the inspect result
		// for failure.
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}

	/**
	 * 获取未关闭销售订单（明细）列表
	 * @param sql 分页查询语句
	 * @return 明细列表
	 * @throws Exception 
	 */
	private List<AppOrderUnclosedBodyVO> getAppOrderUnclosedBodyVOs(Connection conn, String sql) throws Exception {
		// Each row is mapped by column alias, so both query variants must expose all sixteen
		// aliases. All values are read as strings, including the numbers and dates. Rows keep the
		// query's page order.
		List<AppOrderUnclosedBodyVO> resultList = new ArrayList<AppOrderUnclosedBodyVO>();					//查询的结果数据
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				AppOrderUnclosedBodyVO info = new AppOrderUnclosedBodyVO();
				info.setOrgcode(rs.getString("orgcode"));
				info.setOrgname(rs.getString("orgname"));
				info.setUsername(rs.getString("username"));
				info.setDmakedate(rs.getString("dmakedate"));
				info.setDbilldate(rs.getString("dbilldate"));
				info.setVbillcode(rs.getString("vbillcode"));
				info.setMarcode(rs.getString("marcode"));
				info.setMarname(rs.getString("marname"));
				info.setBillnum(rs.getString("billnum"));
				info.setNum1(rs.getString("num1"));
				info.setNum2(rs.getString("num2"));
				info.setNum3(rs.getString("num3"));
				info.setNum4(rs.getString("num4"));
				info.setNum5(rs.getString("num5"));
				info.setNum6(rs.getString("num6"));
				info.setNum7(rs.getString("num7"));
				resultList.add(info);
			}
		} catch (Exception e) {
			// The exception is rethrown unchanged, and the finally block still closes the
			// statement. Closing a JDBC Statement also closes its ResultSet.
			throw e;
		}finally{
			DBUtils.closeStatement(statement);
		}
		return resultList;
	}
	
	/**
	 * 获取未关闭销售订单（明细）列表数量
	 * @param countSql 计数查询语句
	 * @return 数量，无结果时为-1
	 * @throws Exception 
	 */
	private int getAppOrderUnclosedBodyVOCount(Connection conn, String countSql) throws Exception {
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(countSql);
			// A count(*) query normally yields exactly one row, so the -1 branch is a guard rather
			// than an expected result.
			if(rs.next()){
				return rs.getInt("num");
			}else{
				return -1;
			}
		} catch (Exception e) {
			throw e;
		}finally{
			DBUtils.closeStatement(statement);
		}
	}

	/**
	 * Writes one page as a new sheet named by its 1-based page number. The sheet is moved to
	 * position index so sheets follow page order. Row 0 holds the header and each list entry fills
	 * the row after it.
	 */
	private void allUnclosedOrdertoExcel(SXSSFWorkbook wb, String filePath,List<AppOrderUnclosedBodyVO> list, int index, boolean flag) throws Exception {
		String sheetName = "未关闭销售订单（明细）_"+(index+1);
		Sheet sheet = wb.createSheet(sheetName);
		// Freezes the first row so the header stays visible while scrolling.
		sheet.createFreezePane(0, 1, 0, 1);
		wb.setSheetOrder(sheetName,index);
		Object value[][] = null;
		int cols = 0;
		if(flag){
			String titleRow[] = {"公司编码","公司名称","制单人","制单日期","订单日期","订单号","存货编码","存货名称","订单数量","未发货数量","未开票数量","未确认应收数量","未收款金额","未运输数量","未出库数量"};
			// The array has one extra row for the header. For example, a page of 100000 entries
			// gives 100001 rows of 15 cells.
			value = new Object[list.size() + 1][15];
			for (int i = 0; i < titleRow.length; i++)
				value[0][i] = titleRow[i];
			
			for(int j=0;j<list.size();j++){
				AppOrderUnclosedBodyVO vo = list.get(j);
				value[j + 1][0] = vo.getOrgcode();
				value[j + 1][1] = vo.getOrgname();
				value[j + 1][2] = vo.getUsername();
				value[j + 1][3] = vo.getDmakedate();
				value[j + 1][4] = vo.getDbilldate();
				value[j + 1][5] = vo.getVbillcode();
				value[j + 1][6] = vo.getMarcode();
				value[j + 1][7] = vo.getMarname();
				value[j + 1][8] = vo.getBillnum();
				value[j + 1][9] = vo.getNum1();
				value[j + 1][10] = vo.getNum2();
				value[j + 1][11] = vo.getNum3();
				value[j + 1][12] = vo.getNum4();
				value[j + 1][13] = vo.getNum5();
				value[j + 1][14] = vo.getNum6();
			}
			// cols must equal the array width, because writeArrayToExcel is given the row and
			// column counts separately from the array.
			cols = 15;
		}else{
			// The non-"5." layout has 16 titles, with the last column holding num7, which the
			// 15-column layout leaves out.
			String titleRow[] = {"组织编码","组织名称","制单人","制单日期","订单日期","订单号","物料编码","物料名称","订单数量","出库主数量","待出库主数量","开票主数量",
					"应收主数量","应收金额","应收余额","成本结算主数量"};
			// The width of 16 here matches the sixteen titles and the sixteen values filled per
			// row below.
			value = new Object[list.size() + 1][16];
			for (int i = 0; i < titleRow.length; i++)
				value[0][i] = titleRow[i];
			
			for(int j=0;j<list.size();j++){
				AppOrderUnclosedBodyVO vo = list.get(j);
				value[j + 1][0] = vo.getOrgcode();
				value[j + 1][1] = vo.getOrgname();
				value[j + 1][2] = vo.getUsername();
				value[j + 1][3] = vo.getDmakedate();
				value[j + 1][4] = vo.getDbilldate();
				value[j + 1][5] = vo.getVbillcode();
				value[j + 1][6] = vo.getMarcode();
				value[j + 1][7] = vo.getMarname();
				value[j + 1][8] = vo.getBillnum();
				value[j + 1][9] = vo.getNum1();
				value[j + 1][10] = vo.getNum2();
				value[j + 1][11] = vo.getNum3();
				value[j + 1][12] = vo.getNum4();
				value[j + 1][13] = vo.getNum5();
				value[j + 1][14] = vo.getNum6();
				value[j + 1][15] = vo.getNum7();
			}
			cols = 16;
		}
		
		// The row count passed includes the header, matching the first dimension of value.
		ExcelUtils.writeArrayToExcel(wb, sheet, list.size()+1, cols, value);
	}
}
