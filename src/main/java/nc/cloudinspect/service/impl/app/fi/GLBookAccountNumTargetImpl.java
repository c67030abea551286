/*
 * Exports account rows joined to their account book (5.x) or account chart (later versions) to an
 * Excel file, split into sheets of at most 100000 rows. execTarget picks a data query and a
 * matching count query by database type and product version. It then wraps the data query in a
 * paging query with STARTNUM and ENDNUM placeholders. The count fixes the number of pages, and
 * each page is fetched by getAppBookAccountNumInfoVOs and written as its own sheet by
 * bookAccountListExcel. All sheets go into one streaming workbook, which is saved once at the end.
 */
package nc.cloudinspect.service.impl.app.fi;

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
import nc.cloudinspect.ui.vo.AppBookAccountNumInfoVO;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class GLBookAccountNumTargetImpl extends BaseInspectTargetImpl {

	@Override
	public ReturnMsgVO execTarget(Long recordid, String reportdir,
			ServerVO server, Long stepid, InspectTargetVO target,
			Map<String, Object> resultMap) {
		ReturnMsgVO rmv = null;
		InspectResultVO result = getInitInspectResult(recordid, server, stepid, target);
		
		String dbtype = (String) resultMap.get("dbtype");
		String ncVersion = (String) resultMap.get("productversion");
		Connection conn = (Connection) resultMap.get("connection");
		
		String sql = "";
		String countSql = "";
		// flag is set to true only for 5.x versions, and it selects the book-based column headers
		// in bookAccountListExcel.
		boolean flag = false;
		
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
			}else {
				if(StringUtils.startsWith(ncVersion, "5.")){
					flag = true;
					sql = "select c.glorgbookcode as bookcode,c.glorgbookname as bookname,b.subjcode as accountcode,b.dispname as accountname from bd_accsubj b,bd_glorgbook c where b.pk_glorgbook=c.pk_glorgbook and b.pk_create_glorgbook <>'0001' order by c.glorgbookcode,b.subjcode";
					countSql = "select count(*) as num from bd_accsubj b,bd_glorgbook c where b.pk_glorgbook=c.pk_glorgbook and b.pk_create_glorgbook <>'0001'";
				}else{
					sql = "select d.code as bookcode,d.name as bookname,c.code as accountcode,b.dispname as accountname from bd_accasoa b, bd_account c,bd_accchart d where b.pk_account = c.pk_account and c.pk_accchart=d.pk_accchart and b.pk_accchart=c.pk_accchart and pk_org<>'GLOBLE00000000000000' order by d.code,c.code";
					countSql = "select count(*) as num from bd_accasoa b, bd_account c,bd_accchart d where b.pk_account = c.pk_account and c.pk_accchart=d.pk_accchart and b.pk_accchart=c.pk_accchart and pk_org<>'GLOBLE00000000000000'";
				}
				// For Oracle paging, the inner query keeps rows up to ENDNUM by rownum and exposes
				// rownum as rn, so the outer filter rn>STARTNUM can drop the earlier rows. Row
				// order comes from the order by inside the data query.
				sql = "select * from ( select rownum as rn,t.* from ( "
						+ sql
						+ " ) t where rownum <=ENDNUM ) where rn>STARTNUM";
			}
		}else if(StringUtils.equals(dbtype, DBServerType.SqlServer.getDesc())){
			if(StringUtils.isEmpty(ncVersion)){
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(ncVersionErrStr);
			}else {
				if(StringUtils.startsWith(ncVersion, "5.")){
					flag = true;
					sql = "select c.glorgbookcode as bookcode,c.glorgbookname as bookname,b.subjcode as accountcode,b.dispname as accountname from bd_accsubj b,bd_glorgbook c where b.pk_glorgbook=c.pk_glorgbook and b.pk_create_glorgbook <>'0001'";
					countSql = "select count(*) as num from bd_accsubj b,bd_glorgbook c where b.pk_glorgbook=c.pk_glorgbook and b.pk_create_glorgbook <>'0001'";
				}else{
					sql = "select d.code as bookcode,d.name as bookname,c.code as accountcode,b.dispname as accountname from bd_accasoa b, bd_account c,bd_accchart d where b.pk_account = c.pk_account and c.pk_accchart=d.pk_accchart and b.pk_accchart=c.pk_accchart and pk_org<>'GLOBLE00000000000000'";
					countSql = "select count(*) as num from bd_accasoa b, bd_account c,bd_accchart d where b.pk_account = c.pk_account and c.pk_accchart=d.pk_accchart and b.pk_accchart=c.pk_accchart and pk_org<>'GLOBLE00000000000000'";
				}
				// SQL Server paging numbers the rows with row_number() ordered by bookcode and
				// accountcode. This is why the data queries in this branch carry no order by of
				// their own, which SQL Server rejects inside a derived table without TOP.
				sql = "select * from ( select row_number() over(order by bookcode,accountcode) rn,t.* from ( "
						+ sql
						+ " ) t ) t1 where rn <=ENDNUM and rn>STARTNUM";
			}
		}else{
			result.setApptargetvalue(null);
			result.setIserror("N");
			result.setIsfailed("N");
			result.setFailmessage(dbTypeStr + "(" + dbtype + ")");
		}
		
		if(!StringUtils.isEmpty(sql)){
			try {
				// A negative count comes only from a count query that returns no row, and it is
				// reported as a failure naming the target.
				int count = getAppBookAccountNumInfoCount(conn, countSql);
				if(count < 0){
					result.setApptargetvalue(null);
					result.setIserror("Y");
					result.setIsfailed("Y");
					result.setFailmessage(target.getTargetname()+"，" + countErrStr);
				}else{
					// 查询的页数
					int left = count % 100000;
					// For example, 250000 rows give 2 full pages and a remainder of 50000, so
					// pages becomes 3, while 0 rows give 0 pages.
					int pages = count / 100000;
					// 生成Excel文件的页签个数
			    	if(left>0){pages +=1;}
					//生成Excel文件
					String fileName = result.getTargetname();
					// The total count goes into the file name: a count of 250000 appends
					// _result_总数量（250000）.xlsx to the target name. Only the name, not the path, is
					// stored as the result value.
					fileName = fileName + "_result_总数量（" + count + "）" + ".xlsx";
					String filePath = reportdir + "/" + fileName;
					// 保证一致性，先删除再生成
					FileUtils.deleteFile(filePath);
					// The streaming workbook keeps 1000 rows per sheet in memory and flushes older
					// rows to temporary files. dispose in the finally block removes those files
					// even when a page query or the write throws.
					SXSSFWorkbook wb =  new SXSSFWorkbook(ExcelUtils.getXSSFWorkbook(filePath),1000);
					try {
					// With no rows, a single sheet holding only the header row is still created.
					if (pages==0){
						// 空数据
						List<AppBookAccountNumInfoVO> resultList = new ArrayList<AppBookAccountNumInfoVO>();
						bookAccountListExcel(wb, filePath, resultList, 0, flag);
					}else{
						// 循环查询
						for(int i = 0; i < pages; i++){
							// Page i covers rows with rn in (100000*i, 100000*(i+1)], so for i=1
							// that is rows 100001 through 200000.
							String pageSql = StringUtils.replace(sql, "STARTNUM", ""+100000*i);
							pageSql = StringUtils.replace(pageSql, "ENDNUM", ""+100000*(i+1));
							List<AppBookAccountNumInfoVO> resultList = getAppBookAccountNumInfoVOs(conn, pageSql);
							bookAccountListExcel(wb, filePath, resultList, i, flag);
						}
					}
					// The workbook is written only after all pages are added, so a failure on any
					// page skips the write and reaches the outer catch.
					ExcelUtils.writeWorkbook(wb, filePath);
					} finally {
						wb.dispose();
					}
				    
					result.setApptargetvalue(fileName);
					result.setIserror("N");
					result.setIsfailed("N");
					result.setFailmessage(succStr);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
				result.setApptargetvalue(null);
				result.setIserror("Y");
				result.setIsfailed("Y");
				result.setFailmessage(e.getMessage());
			}
		}
		rmv = new ReturnMsgVO(0, finiStr, result);
		return rmv;
	}

	/**
	 * Maps one page's rows by alias and ignores the rn column. Closing the statement in finally
	 * also closes its ResultSet.
	 */
	private List<AppBookAccountNumInfoVO> getAppBookAccountNumInfoVOs(Connection conn, String sql)throws Exception{
		List<AppBookAccountNumInfoVO> resultList = new ArrayList<AppBookAccountNumInfoVO>();
		Statement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.createStatement();
			rs = statement.executeQuery(sql);
			while(rs.next()){
				AppBookAccountNumInfoVO info = new AppBookAccountNumInfoVO();
				info.setBookcode(rs.getString("bookcode"));
				info.setBookname(rs.getString("bookname"));
				info.setAccountcode(rs.getString("accountcode"));
				info.setAccountname(rs.getString("accountname"));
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
	 * Returns the num column of the first row, or -1 when the count query yields no row.
	 */
	private int getAppBookAccountNumInfoCount(Connection conn, String countSql)throws Exception{
		Statement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.createStatement();
			rs = statement.executeQuery(countSql);
			if(!rs.next()){
				return -1;
			}else{
				return rs.getInt("num");
			}
		} catch (Exception e) {
			throw e;
		}finally{
			DBUtils.closeStatement(statement);
		}
	}
	
	/**
	 * Creates sheet index+1 by name, freezes the header row and moves the sheet to position index
	 * so pages stay in query order. The value grid has one header row plus one row per VO, so 3
	 * VOs give a 4x4 array, and the row count passed to ExcelUtils matches it.
	 */
	private void bookAccountListExcel(SXSSFWorkbook wb, String filePath, List<AppBookAccountNumInfoVO> list, int index, boolean flag)throws Exception{
		String sheetName = "各账簿自建科目检查_" + (index + 1);
		Sheet sheet = wb.createSheet(sheetName);
		sheet.createFreezePane(0,1, 0,1);
		wb.setSheetOrder(sheetName, index);
	    String[] titleRow;//表头
	    if(flag){
	    	titleRow = new String[]{"账簿编码","账簿名称","科目编码","科目名称"};
	    }else{
	    	titleRow = new String[]{"创建科目表编码","创建科目表名称","科目编码","科目名称"};
	    }
	    int colSize = titleRow.length;//行长度
	    int rowSize = list.size() + 1;
	    Object[][] value = new Object[rowSize][colSize];
	    for(int i=0;i<titleRow.length;i++){
	    	value[0][i] = titleRow[i];
	    }
	    for(int j=0;j<list.size();j++){
			AppBookAccountNumInfoVO vo = list.get(j);
			value[j+1][0] = vo.getBookcode();
			value[j+1][1] = vo.getBookname();
			value[j+1][2] = vo.getAccountcode();
			value[j+1][3] = vo.getAccountname();
	    }
	    
	    // 写工作表
		ExcelUtils.writeArrayToExcel(wb,sheet,list.size()+1, 4, value);
	}
}
