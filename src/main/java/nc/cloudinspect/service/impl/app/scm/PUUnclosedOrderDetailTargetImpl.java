/*
 * Exports the unclosed purchase order lines found in the customer database to one streamed xlsx
 * file in the report directory, and stores that file's name on the inspection result. execTarget
 * reads the database type, product version and connection from resultMap, then picks a data query
 * and a matching count query. It runs the count first, then fetches one 100,000-row page at a time
 * through getAppOrderUnclosedBodyVOs. allUnclosedOrdertoExcel writes each page to its own sheet,
 * in page order. Every outcome, success or failure, ends in the same ReturnMsgVO wrapper around
 * the result.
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
 * 巡检项目：未关闭采购订单(明细)
 */
public class PUUnclosedOrderDetailTargetImpl extends BaseInspectTargetImpl{
	
	/**
	 * Inspection outcome is recorded only on result, through apptargetvalue, iserror, isfailed and
	 * failmessage. The returned ReturnMsgVO always carries code 0 and finiStr.
	 */
	@Override
	public ReturnMsgVO execTarget(Long recordid,String reportdir,ServerVO server,Long stepid,
			InspectTargetVO target, Map<String,Object> resultMap) {
		// 返回结果对象
		ReturnMsgVO rmv = null;

		// 巡检结果对象
		InspectResultVO result = getInitInspectResult(recordid,server, stepid, target);
		
		// The three resultMap values are cast without checks, so they must be a String, a String
		// and a java.sql.Connection.
		String dbtype = (String)resultMap.get("dbtype");
		String ncVersion = (String)resultMap.get("productversion");
		Connection conn = (Connection)resultMap.get("connection");
		String sql = "";
		String countSql = "";
		// Set to true only for versions starting with "5.", and passed to the sheet writer so the
		// header row uses company and inventory captions instead of organisation and material
		// ones.
		boolean flag = false;
		if (StringUtils.isEmpty(dbtype)){
			result.setApptargetvalue(null);
			result.setIserror("Y");
			result.setIsfailed("Y");
			result.setFailmessage(this.dbTypeErrStr);
		} else if (StringUtils.equals(dbtype, DBServerType.Oracle.getDesc())){
			if (StringUtils.isEmpty(ncVersion)){
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(this.ncVersionErrStr);				
			} else {
				// 5.x 版本按公司、存货查询，其余版本按组织、物料查询
				if (StringUtils.startsWith(ncVersion,"5.")){
					flag = true;
					// On 5.x only orders whose forderstatus is not '7' are kept. Each of num1 to
					// num4 is the order quantity minus one accumulated quantity, with null taken
					// as 0; for example nordernum 10 with naccumarrvnum null gives num1 = 10.
					sql = "select corp.unitcode as orgcode,corp.unitname as orgname,su.USER_NAME as username,po.tmaketime as dmakedate,po.dorderdate as dbilldate,"
							+ "PO.vordercode AS vbillcode,inv.invcode as marcode,inv.invname as marname,pb.nordernum as billnum,"
							+ "pb.nordernum-nvl(pb.naccumarrvnum,0) as num1,pb.nordernum-nvl(pb.naccumdevnum,0) as num2,pb.nordernum-nvl(pb.NACCUMINVOICENUM,0) as num3,"
							+ "pb.nordernum-nvl(pb.naccumstorenum,0) as num4 "
							+ "from po_order po,po_order_b pb,bd_corp corp,sm_user su,bd_invbasdoc inv where po.corderid=pb.corderid and po.pk_corp=corp.pk_corp and PO.coperator=su.CUSERID and pb.cbaseid=inv.pk_invbasdoc "
							+ "and PO.forderstatus<>'7' order by po.dorderdate desc,pb.corder_bid";
					// The count query shares the data query's FROM and WHERE, so the page count
					// matches the rows the pages can return.
					countSql = "select count(*) as num from po_order po,po_order_b pb,bd_corp corp,sm_user su,bd_invbasdoc inv where po.corderid=pb.corderid and po.pk_corp=corp.pk_corp and PO.coperator=su.CUSERID and pb.cbaseid=inv.pk_invbasdoc "
							+ "and PO.forderstatus<>'7'";
				} else {
					// Other versions keep lines whose order is not finally closed and which still
					// have at least one close flag set to 'N'.
					sql = "select org.code as orgcode,ORG.name as orgname,su.USER_NAME as username,po.DMAKEDATE as dmakedate,po.dbilldate as dbilldate,"
							+ "PO.vbillcode AS vbillcode,MAR.CODE as marcode,MAR.NAME as marname, pb.nastnum as billnum,"
							+ "pb.nastnum-nvl(pb.naccumarrvnum,0) as num1,pb.nastnum-nvl(pb.naccumdevnum,0) as num2,"
							+ "pb.nastnum-nvl(pb.NACCUMINVOICENUM,0) as num3,pb.nastnum-nvl(pb.naccumstorenum,0) as num4 "
							+ "from po_order po,po_order_b pb,org_orgs org,sm_user su,bd_material mar where PO.PK_ORDER=PB.PK_ORDER and po.pk_org=ORG.PK_ORG "
							+ "and PO.BILLMAKER=su.CUSERID and PB.PK_MATERIAL=MAR.PK_MATERIAL and PO.bfinalclose='N' and (pb.barriveclose='N' OR pb.binvoiceclose='N' OR pb.bpayclose='N' OR pb.bstockclose='N' OR pb.btransclosed='N') order by po.dbilldate desc,pb.pk_order_b";
					countSql = "select count(*) as num from po_order po,po_order_b pb,org_orgs org,sm_user su,bd_material mar where PO.PK_ORDER=PB.PK_ORDER and po.pk_org=ORG.PK_ORG "
							+ "and PO.BILLMAKER=su.CUSERID and PB.PK_MATERIAL=MAR.PK_MATERIAL and PO.bfinalclose='N' and (pb.barriveclose='N' OR pb.binvoiceclose='N' OR pb.bpayclose='N' OR pb.bstockclose='N' OR pb.btransclosed='N')";
				}

				// Oracle assigns rownum after the inner ORDER BY, so the inner limit ENDNUM and
				// the outer rn > STARTNUM cut a stable window. With STARTNUM 100000 and ENDNUM
				// 200000, rows 100001 to 200000 are returned.
				sql = "select * from ( "
						+ "select rownum as rn,t.* from ( "
						+ sql
						+ " ) t where rownum <=ENDNUM ) where rn>STARTNUM";
				
			}
			
		} else if (StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())){
			if (StringUtils.isEmpty(ncVersion)){
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(this.ncVersionErrStr);				
			} else {
				if (StringUtils.startsWith(ncVersion,"5.")){
					flag = true;
					sql = "select corp.unitcode as orgcode,corp.unitname as orgname,su.USER_NAME as username,po.tmaketime as dmakedate,po.dorderdate as dbilldate,"
							+ "PO.vordercode AS vbillcode,inv.invcode as marcode,inv.invname as marname,pb.nordernum as billnum,"
							+ "pb.nordernum-isnull(pb.naccumarrvnum,0) as num1,pb.nordernum-isnull(pb.naccumdevnum,0) as num2,pb.nordernum-isnull(pb.NACCUMINVOICENUM,0) as num3,"
							+ "pb.nordernum-isnull(pb.naccumstorenum,0) as num4 "
							+ "from po_order po,po_order_b pb,bd_corp corp,sm_user su,bd_invbasdoc inv "
							+ "where po.corderid=pb.corderid and po.pk_corp=corp.pk_corp and PO.coperator=su.CUSERID and pb.cbaseid=inv.pk_invbasdoc and PO.forderstatus<>'7'";
					countSql = "select count(*) as num from po_order po,po_order_b pb,bd_corp corp,sm_user su,bd_invbasdoc inv where po.corderid=pb.corderid and po.pk_corp=corp.pk_corp and PO.coperator=su.CUSERID and pb.cbaseid=inv.pk_invbasdoc "
							+ "and PO.forderstatus<>'7'";
				} else {
					// Same filters as the Oracle branch, with isnull in place of nvl.
					sql = "select org.code as orgcode,ORG.name as orgname,su.USER_NAME as username,po.DMAKEDATE as dmakedate,po.dbilldate as dbilldate,"
							+ "PO.vbillcode AS vbillcode,MAR.CODE as marcode,MAR.NAME as marname, pb.nastnum as billnum,"
							+ "pb.nastnum-isnull(pb.naccumarrvnum,0) as num1,pb.nastnum-isnull(pb.naccumdevnum,0) as num2,"
							+ "pb.nastnum-isnull(pb.NACCUMINVOICENUM,0) as num3,pb.nastnum-isnull(pb.naccumstorenum,0) as num4 "
							+ "from po_order po,po_order_b pb,org_orgs org,sm_user su,bd_material mar where PO.PK_ORDER=PB.PK_ORDER and po.pk_org=ORG.PK_ORG "
							+ "and PO.BILLMAKER=su.CUSERID and PB.PK_MATERIAL=MAR.PK_MATERIAL and PO.bfinalclose='N' and (pb.barriveclose='N' OR pb.binvoiceclose='N' OR pb.bpayclose='N' OR pb.bstockclose='N' OR pb.btransclosed='N')";
					countSql = "select count(*) as num from po_order po,po_order_b pb,org_orgs org,sm_user su,bd_material mar where PO.PK_ORDER=PB.PK_ORDER and po.pk_org=ORG.PK_ORG "
							+ "and PO.BILLMAKER=su.CUSERID and PB.PK_MATERIAL=MAR.PK_MATERIAL and PO.bfinalclose='N' and (pb.barriveclose='N' OR pb.binvoiceclose='N' OR pb.bpayclose='N' OR pb.bstockclose='N' OR pb.btransclosed='N')";
				}

				// The SQL Server inner queries carry no ORDER BY, so row_number over dbilldate
				// desc and then every other column fixes the row order that the pages cut.
				sql = "select * from ( "
						+ "select row_number() over(order by dbilldate desc,vbillcode,orgcode,orgname,username,dmakedate,marcode,marname,billnum,num1,num2,num3,num4) rn,t.* from ( "
						+ sql
						+ " ) t ) t1 where rn <=ENDNUM and rn>STARTNUM";				
			}
			
		} else {			
			// An unsupported database type is reported with N flags and a message that names the
			// type. sql stays empty, so no query runs.
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(this.dbTypeStr+"("+dbtype+")");			
		}
		// sql is non-empty only when both the database type and the version were usable.
		if (!StringUtils.isEmpty(sql)){
			SXSSFWorkbook wb = null;
			try {
				// 获取总条数
				int count = getAppOrderUnclosedBodyVOCount(conn,countSql);
				// A negative count comes only from a count query that returned no row.
				if (count < 0) {
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(target.getTargetname()+"，"+this.countErrStr);
				} else {
					// 页数（一页10W条数据）
					int left = count % 100000;
					int pages = count / 100000;
					if (left > 0){
						pages = pages + 1;
					}
					
					// The file name carries the total row count. Any file already at that path is
					// deleted before the streaming workbook is built over it, and the workbook
					// keeps a 1000-row window in memory.
					String fileName = result.getTargetname()+"_result_总数量（"+count+"）.xlsx";
					String filePath = reportdir+"/"+fileName;
					FileUtils.deleteFile(filePath);
					// 写Excel
					wb =new SXSSFWorkbook(ExcelUtils.getXSSFWorkbook(filePath),1000);
				
					// A count of 0 still produces one sheet that holds only the header row.
					if (pages == 0){
						// 返回结果集
						List<AppOrderUnclosedBodyVO> resultList = new ArrayList<>();
						this.allUnclosedOrdertoExcel(wb, filePath, resultList,0,flag);							
					} else {
						String tempsql = null;
						// 返回结果集
						List<AppOrderUnclosedBodyVO> resultList = null;
						// Page i replaces STARTNUM with 100000*i and ENDNUM with 100000*(i+1). i
						// also sets the sheet's name suffix and its position.
						for (int i=0;i<pages;i++){
							// 开始结束数
							tempsql = StringUtils.replace(sql, "STARTNUM", (""+(100000*i)));
							tempsql = StringUtils.replace(tempsql, "ENDNUM", (""+(100000*(i+1))));
							resultList = this.getAppOrderUnclosedBodyVOs(conn,tempsql);	
							
							this.allUnclosedOrdertoExcel(wb, filePath, resultList,i,flag);
						}
					}
					// The result is marked successful only after the workbook has been written to
					// filePath.
					ExcelUtils.writeWorkbook(wb, filePath);	
					result.setApptargetvalue(fileName);
					result.setIserror("N");
					result.setIsfailed("N");
					result.setFailmessage(this.succStr);	
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				// dispose removes the streaming workbook's temporary files when any step throws.
				if (wb != null){
					wb.dispose();
				}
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
	 * Columns are read by their SQL aliases, so every query branch must produce the same thirteen
	 * aliases. All values, dates and quantities included, are read as strings. The statement is
	 * closed in finally.
	 */
	private List<AppOrderUnclosedBodyVO> getAppOrderUnclosedBodyVOs(Connection conn,String sql) throws Exception{
		List<AppOrderUnclosedBodyVO> resultList = new ArrayList<AppOrderUnclosedBodyVO>();
		Statement statement = null;
		ResultSet rs = null;
		try{
			statement = conn.createStatement();
			rs = statement.executeQuery(sql);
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
				
				resultList.add(info);
			}
			return resultList;
		} catch (Exception e){
			throw e;
		} finally{
			DBUtils.closeStatement(statement);
		}
	}
		
	/**
	 * Returns the "num" column of the first row, or -1 when the query yields no row. Callers treat
	 * -1 as a count failure.
	 */
	private int getAppOrderUnclosedBodyVOCount(Connection conn,String countSql) throws Exception{
		Statement statement = null;
		ResultSet rs = null;
		try{
			statement = conn.createStatement();
			rs = statement.executeQuery(countSql);
			if (rs.next()) {
				return rs.getInt("num");
			}else {
				return -1;
			}
		} catch (Exception e){
			throw e;
		} finally{
			DBUtils.closeStatement(statement);
		}
	}
	
	/**
	 * Each call adds one sheet named with index+1 and moves it to position index. Pages must
	 * therefore be written in ascending order for the sheet order to hold.
	 */
	private void allUnclosedOrdertoExcel(SXSSFWorkbook wb,String filePath,List<AppOrderUnclosedBodyVO> list,int index,boolean flag) throws Exception {
		String sheetName = "未关闭采购订单（明细）_"+(index+1);
		Sheet sheet = wb.createSheet(sheetName);
		// freeze the first row
		sheet.createFreezePane(0, 1, 0, 1);
		wb.setSheetOrder(sheetName, index);
		
		String[] titleRow;
		if (flag){
			titleRow = new String[] { "公司编码", "公司名称","制单人","制单日期","订单日期","订单号",
					"存货编码","存货名称","订单数量","未到货数量","未运输数量","未开票数量","未入库数量" };
		} else {
			titleRow = new String[] { "组织编码", "组织名称","制单人","制单日期","订单日期","订单号",
					"物料编码","物料名称","订单数量","未到货数量","未运输数量","未开票数量","未入库数量" };
		}
		
		// Row 0 holds the 13 captions and rows 1..n hold one list entry each. An empty list yields
		// a header-only sheet.
		Object[][] value = new Object[list.size() + 1][13];

		for (int i = 0; i < titleRow.length; i++) {
			value[0][i] = titleRow[i];
		}
		
		for (int j = 0; j < list.size(); j++) {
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
		}
		
		// The row and column counts passed here must match the array's dimensions.
		ExcelUtils.writeArrayToExcel(wb,sheet,list.size() + 1,13,value);
	}	

}
