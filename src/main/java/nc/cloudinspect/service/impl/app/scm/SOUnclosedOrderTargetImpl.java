/*
 * Exports sales order rows filtered by a status value to an xlsx report, as one step of an
 * inspection run. execTarget reads the database type, product version and an open JDBC connection
 * from resultMap. It picks the matching SQL and wraps it in a paging template with STARTNUM/ENDNUM
 * placeholders. It counts the rows, then fetches and writes them in pages of 100000, one sheet per
 * page, into a streaming workbook saved under reportdir. The outcome is stored on the
 * InspectResultVO flags and message, not signalled through the return code.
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

public class SOUnclosedOrderTargetImpl extends BaseInspectTargetImpl{

	/**
	 * Always returns code 0 with finiStr; callers must read iserror, isfailed and failmessage on
	 * the wrapped result to tell success from failure.
	 */
	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir, ServerVO server, Long stepid, InspectTargetVO target, Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = this.getInitInspectResult(recordid, server, stepid, target);
		
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		
		Connection conn = (Connection) resultMap.get("connection");
		
		String sql = "";
		String countSql = "";
		// Set only for versions starting with "5."; it is passed down so the sheet header uses
		// company labels instead of organization labels.
		boolean flag = false;
		
		// An empty dbtype leaves sql empty, so the count and export block below is skipped and
		// only the error result is returned.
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
				result.setFailmessage(this.ncVersionErrStr);
			}else{				
				// The "5." prefix selects the so_sale/bd_corp/bd_cumandoc schema; any other
				// non-empty version uses SO_SALEORDER/org_orgs/BD_CUST_SUPPLIER.
				if(StringUtils.startsWith(ncVersion, "5.")){
					flag = true;
					sql = "select corp.unitcode as orgcode,corp.unitname as orgname,su.USER_NAME as username,po.dmakedate as dmakedate,po.dbilldate as dbilldate,PO.vreceiptcode AS vbillcode,CUSTbas.custcode as custsupcode,custbas.custname as custsupname from so_sale po,bd_corp corp,sm_user su,bd_cumandoc cust,bd_cubasdoc custbas where po.pk_corp=corp.pk_corp and PO.coperatorid=su.CUSERID and PO.ccustomerid=cust.pk_cumandoc and cust.pk_cubasdoc=custbas.pk_cubasdoc and PO.fstatus <>'7' order by po.dbilldate desc,po.csaleid";
					countSql = "select count(*) as num from so_sale po,bd_corp corp,sm_user su,bd_cumandoc cust,bd_cubasdoc custbas where po.pk_corp=corp.pk_corp and PO.coperatorid=su.CUSERID and PO.ccustomerid=cust.pk_cumandoc and cust.pk_cubasdoc=custbas.pk_cubasdoc and PO.fstatus <>'7'";
				}else{
					sql = "select org.code as orgcode,ORG.name as orgname,su.USER_NAME as username,po.DMAKEDATE as dmakedate,po.dbilldate as dbilldate,PO.vbillcode AS vbillcode,CUST.code as custsupcode,cust.NAME as custsupname from SO_SALEORDER po,org_orgs org,sm_user su,BD_CUST_SUPPLIER cust where po.pk_org=ORG.PK_ORG and PO.BILLMAKER=su.CUSERID and PO.ccustomerid=CUST.PK_CUST_SUP and PO.fstatusflag<>'4' order by po.dbilldate desc,po.csaleorderid";
					countSql = "select count(*) as num from SO_SALEORDER po,org_orgs org,sm_user su,BD_CUST_SUPPLIER cust where po.pk_org=ORG.PK_ORG and PO.BILLMAKER=su.CUSERID and PO.ccustomerid =CUST.PK_CUST_SUP and PO.fstatusflag<>'4'";
				}
				
				// Oracle paging through nested rownum: the inner ORDER BY keeps row positions
				// stable between page queries. For page i=1 this becomes rownum <= 200000 and rn >
				// 100000, giving rows 100001 to 200000.
				sql = "select * from ( select rownum as rn,t.* from ( "+ sql +" ) t where rownum <=ENDNUM ) where rn>STARTNUM";
			}
		}else if(StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())){
			if(StringUtils.isEmpty(ncVersion)){
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(this.ncVersionErrStr);
			}else{
				if(StringUtils.startsWith(ncVersion, "5.")){
					flag = true;
					// Unlike the Oracle text, the inner queries here carry no ORDER BY, because
					// ordering comes from the row_number() window applied around them.
					sql = "select corp.unitcode as orgcode,corp.unitname as orgname,su.USER_NAME as username,po.dmakedate as dmakedate,po.dbilldate as dbilldate,PO.vreceiptcode AS vbillcode,CUSTbas.custcode as custsupcode,custbas.custname as custsupname from so_sale po,bd_corp corp,sm_user su,bd_cumandoc cust,bd_cubasdoc custbas where po.pk_corp=corp.pk_corp and PO.coperatorid=su.CUSERID and PO.ccustomerid=cust.pk_cumandoc and cust.pk_cubasdoc=custbas.pk_cubasdoc and PO.fstatus <>'7'";
					countSql = "select count(*) as num from so_sale po,bd_corp corp,sm_user su,bd_cumandoc cust,bd_cubasdoc custbas where po.pk_corp=corp.pk_corp and PO.coperatorid=su.CUSERID and PO.ccustomerid=cust.pk_cumandoc and cust.pk_cubasdoc=custbas.pk_cubasdoc and PO.fstatus <>'7'";
				}else{
					sql = "select org.code as orgcode,ORG.name as orgname,su.USER_NAME as username,po.DMAKEDATE as dmakedate,po.dbilldate as dbilldate,PO.vbillcode AS vbillcode,CUST.code as custsupcode,cust.NAME as custsupname from SO_SALEORDER po,org_orgs org,sm_user su,BD_CUST_SUPPLIER cust where po.pk_org=ORG.PK_ORG and PO.BILLMAKER=su.CUSERID and PO.ccustomerid=CUST.PK_CUST_SUP and PO.fstatusflag<>'4'";
					countSql = "select count(*) as num from SO_SALEORDER po,org_orgs org,sm_user su,BD_CUST_SUPPLIER cust where po.pk_org=ORG.PK_ORG and PO.BILLMAKER=su.CUSERID and PO.ccustomerid =CUST.PK_CUST_SUP and PO.fstatusflag<>'4'";
				}
				
				// row_number() orders on dbilldate descending and then every other selected
				// column. The page bounds work the same way as in the Oracle form.
				sql = "select * from ( select row_number() over(order by dbilldate desc,vbillcode,orgcode,orgname,username,dmakedate,custsupcode,custsupname) rn,t.* from ( "+ sql +" ) t ) t1 where rn <=ENDNUM and rn>STARTNUM";
			}
		}else{
			// Unsupported database types are recorded as neither error nor failed, with the type
			// shown in the message. sql stays empty, so no export happens.
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr+"("+dbtype+")");
		}
		
		// sql is non-empty only when a supported dbtype and a non-empty version were both found.
		if(!StringUtils.isEmpty(sql)){
			try {
				int count = getAppOrderUnclosedHeadVOCount(conn, countSql);
				
				// -1 comes only from a count query that returns no row.
				if(count < 0){
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(target.getTargetname()+"，"+this.countErrStr);
				}else{
					//每10W条记录写入一次
					int left = count%100000;
					int pages = count/100000;
					if(left > 0){
						pages = pages + 1;
					}
					
					// The total row count is part of the file name, and the same name becomes the
					// target value on success.
					String fileName = result.getTargetname()+"_result_总数量（"+count+"）.xlsx";
					String filePath = reportdir+"/"+fileName;
					
					// Any file already at the path is removed before the workbook is created for
					// that path.
					FileUtils.deleteFile(filePath);
					
					// The streaming workbook keeps at most 1000 rows per sheet in memory and
					// flushes older rows to temporary files. dispose() in the finally block clears
					// those files even if writing fails.
					SXSSFWorkbook wb = new SXSSFWorkbook(ExcelUtils.getXSSFWorkbook(filePath), 1000);
					try {
					
					// With zero rows, pages is 0, so a single sheet holding only the header row is
					// still written.
					if(pages == 0){
						List<AppOrderUnclosedHeadVO> resultList = new ArrayList<AppOrderUnclosedHeadVO>();					
						this.allUnclosedOrdertoExcel(wb, filePath, resultList , 0 , flag);						
					}else{
						for(int i=0;i < pages;i++){
							// Each page swaps in its own absolute bounds on a fresh copy of the
							// template, so sql itself keeps both placeholders for the next
							// iteration.
							String pageSql = StringUtils.replace(sql, "STARTNUM", (100000*i)+"");
							pageSql = StringUtils.replace(pageSql, "ENDNUM", (100000*(i+1))+"");
							
							List<AppOrderUnclosedHeadVO> resultList = getAppOrderUnclosedHeadVOs(conn, pageSql);
							this.allUnclosedOrdertoExcel(wb, filePath, resultList , i ,flag);
						}
					}					
					
					ExcelUtils.writeWorkbook(wb, filePath);
					} finally {
						wb.dispose();
					}
				
					result.setApptargetvalue(fileName);
					result.setIserror("N");
					result.setIsfailed("N");
					result.setFailmessage(this.succStr);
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
	 * Runs one page query and copies the eight aliased columns as strings into value objects. Both
	 * SQL variants alias their columns to these same names, so one mapping serves every schema.
	 * The statement is closed in finally on both success and failure.
	 */
	private List<AppOrderUnclosedHeadVO> getAppOrderUnclosedHeadVOs(Connection conn, String sql) throws Exception{
		List<AppOrderUnclosedHeadVO> resultList = new ArrayList<AppOrderUnclosedHeadVO>();
		Statement statement = null;
		
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while(rs.next()){
				AppOrderUnclosedHeadVO info = new AppOrderUnclosedHeadVO();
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
		} catch (Exception e) {
			throw e;
		}finally{
			DBUtils.closeStatement(statement);
		}
		
		return resultList;
	}
	
	/**
	 * Returns the num column of the first row. Exceptions propagate to execTarget's catch after
	 * the statement is closed.
	 */
	private int getAppOrderUnclosedHeadVOCount(Connection conn, String countSql) throws Exception{
		Statement statement = null;
		
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(countSql);
			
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
	 * Each page gets its own sheet named with index+1, and setSheetOrder places it at position
	 * index so sheets follow page order. The frozen first row keeps the header visible while
	 * scrolling.
	 */
	private void allUnclosedOrdertoExcel(SXSSFWorkbook wb,String filePath,List<AppOrderUnclosedHeadVO> list,int index,boolean flag) throws Exception{
		String sheetName = "未关闭销售订单（总体）_"+(index+1);
		Sheet sheet = wb.createSheet(sheetName);
		sheet.createFreezePane(0, 1, 0, 1);
		wb.setSheetOrder(sheetName, index);
		
		String[] titleRow = null;
		
		if(flag){
			titleRow = new String[]{"公司编码","公司名称","制单人","制单日期","订单日期","订单号","客户编码","客户名称"};
		}else{
			titleRow = new String[]{"组织编码","组织名称","制单人","制单日期","订单日期","订单号","客户编码","客户名称"};
		}
		
		// Row 0 holds the header and rows 1..n hold the data. The 8 columns match both header
		// arrays and the eight mapped fields.
		Object[][] value = new Object[list.size()+1][8];
		
		for(int i=0;i<titleRow.length;i++){
			value[0][i] = titleRow[i];
		}
		
		for(int j=0;j<list.size();j++){
			AppOrderUnclosedHeadVO vo = list.get(j);

			value[j+1][0] = vo.getOrgcode();
			value[j+1][1] = vo.getOrgname();
			value[j+1][2] = vo.getUsername();
			value[j+1][3] = vo.getDmakedate();
			value[j+1][4] = vo.getDbilldate();
			value[j+1][5] = vo.getVbillcode();
			value[j+1][6] = vo.getCustsupcode();
			value[j+1][7] = vo.getCustsupname();
		}
		
		ExcelUtils.writeArrayToExcel(wb, sheet, list.size()+1, 8, value);
	}
}
