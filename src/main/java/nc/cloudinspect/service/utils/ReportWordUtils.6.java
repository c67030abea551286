package nc.cloudinspect.service.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.lowagie.text.Cell;
import com.lowagie.text.Element;
import com.lowagie.text.Table;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.ui.vo.AppOrderByNumInfoVO;
import nc.cloudinspect.ui.vo.AppOrderByYearInfoVO;
import nc.cloudinspect.ui.vo.OperateLogVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds report table elements from inspection result files holding a JSON array of objects.
 */
public class ReportWordUtils {
	// 定义一个Logger日志
	private static Logger logger = LogManager.getLogger( ReportWordUtils.class );

	/**
	 * Base directory the result file names are resolved against.
	 */
	private String filePath = "";
    /**
     * When true, the organization table uses company headings. The data filled in is the same
     * either way.
     */
    private boolean vflag = false;
	
	/*
	 *  单表单据量按组织统计表（表名称、表类型按表合并单元格）
	 */
	private Element setinventoryOrderByOrg( InspectResultVO result ){
		// Returns the grouped table, or setResultInfo's element when no row was read.
		List<String> list = new ArrayList<String>();
		Map<String, List<AppOrderByNumInfoVO>> map = new HashMap<String, List<AppOrderByNumInfoVO>>();
		
		String fileName = result.getApptargetvalue();
		String errMsg = null;
		// No result file name: the record's failure message, if any, is appended to the error
		// text.
		if( fileName == null ){
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();
			if( !StringUtils.isEmpty( failmsg ) ){
				errMsg += failmsg;
			}
		}
		else{
			File f = new File( filePath + "/" + fileName );
			if( !f.exists() ){
				errMsg = "体检结果记录文件丢失！";
			}
			else{
				int length = (int) f.length();
				byte[] dd = new byte[length];

				FileInputStream in = null;
				try {
					in = new FileInputStream( f );
					in.read( dd );
					// The bytes are decoded with the platform default charset, so the file's
					// encoding must match it.
					String d = new String( dd );

					JSONArray jsonArr = JSONArray.parseArray( d, new Feature[0] );
					for( int i = 0; i < jsonArr.size(); i++ ){
						JSONObject json = jsonArr.getJSONObject( i );
						// An empty object ends the read. Every element after it is ignored, even
						// non-empty ones.
						if( json.isEmpty() ){
							break;
						}

						String tablename = json.getString( AppOrderByNumInfoVO.TABLENAME );

						AppOrderByNumInfoVO info = new AppOrderByNumInfoVO();
						info.setTableName( tablename );
						info.setTableType( json.getString( AppOrderByNumInfoVO.TABLETYPE ) );
						info.setOrgcode( json.getString( AppOrderByNumInfoVO.ORGCODE ) );
						info.setOrgname( json.getString( AppOrderByNumInfoVO.ORGNAME ) );
						info.setOrderNum( json.getString( AppOrderByNumInfoVO.ORDERNUM ) );

						// The HashMap keeps no order, so this list records table names in order of
						// first appearance. Rows are then grouped per table in that order even
						// when interleaved in the file. For example, entries A1, B1, A2 print as
						// A1, A2, B1.
						if( !list.contains( tablename ) ){
							list.add( tablename );
						}

						List<AppOrderByNumInfoVO> infoList = map.get( tablename );
						if( infoList == null ){
							infoList = new ArrayList<AppOrderByNumInfoVO>();
							map.put( tablename, infoList );
						}
						infoList.add( info );
					}
				} catch (Exception e) {
					errMsg = "读取体检结果记录文件失败：" + e.getMessage();
					logger.error( errMsg, e );
				} finally{
					// The stream is closed whether parsing succeeded or not.
					if( in != null ){
						try{
							in.close();
						} catch (Exception e) {
							// A close failure is only logged. It changes neither errMsg nor the
							// rows already read.
							logger.error( "[文件读取输入流关闭]-存在异常: "+e.getMessage() );
						}
					}
				}
			}
		}

		// With no rows, the error element is returned instead of a table. errMsg can still be null
		// here, when the file parsed cleanly but held an empty array or began with an empty
		// object.
		int num = list.size();
		if( num < 1 ){
			return setResultInfo( errMsg );
		}

		Table table=null;  
		try { 
			// The column count must equal the cells per full row: name, type, code, name, count.
			// Changing the cells added below needs the same change here.
			table = new Table(5);        
		} catch (Exception e) {
			logger.error( e.getMessage(), e );
		}

		Cell cell1 = setTableBlueBy12("表名称");
		Cell cell2 = setTableBlueBy12("表类型");
		Cell cell3 = null;
		Cell cell4 = null;
        // Only the heading text changes. Column count and cell order stay the same.
        if( vflag ){
            cell3 = setTableBlueBy12("公司编码");
            cell4 = setTableBlueBy12("公司名称");
        }else{
            cell3 = setTableBlueBy12("组织编码");
            cell4 = setTableBlueBy12("组织名称");
        }
		Cell cell5 = setTableBlueBy12("数量");
		table.addCell( cell1 );
		table.addCell( cell2 );
		table.addCell( cell3 );
		table.addCell( cell4 );
		table.addCell( cell5 );

		for( int i=0; i < list.size(); i++ ){
			String key = list.get( i );
			List<AppOrderByNumInfoVO> infolist = map.get( key );
			
			// len is at least 1, because a key enters list only when an entry is added to its map
			// list.
			int len = infolist.size();
			for( int j=0; j < len; j++ ){
				AppOrderByNumInfoVO info = infolist.get( j );
				
				if( j == 0 ){
					Cell cellname = setTableBy12( info.getTableName() );
					Cell celltype = setTableBy12( info.getTableType() );
					// Name and type cells are added only on a group's first row and span all len
					// rows. Each later row adds just three cells. With three organizations for one
					// table, the first row adds 2 + 3 cells and the next two add 3 each, which
					// fills the five columns.
					cellname.setRowspan( len );
					celltype.setRowspan( len );
					table.addCell( cellname );
					table.addCell( celltype );
				}

				Cell cellCompanyCode = setTableBy12( info.getOrgcode() );
				Cell cellCompanyName = setTableBy12( info.getOrgname() );
				Cell cellnum = setTableBy12( info.getOrderNum() );

				table.addCell( cellCompanyCode );
				table.addCell( cellCompanyName );
				table.addCell( cellnum );
			}
		}

		return table;
	}
	
	/*
	 *  单表单据按年度数量统计表（表名称、表类型按表合并单元格）
	 */
	private Element setOrderWithYear( InspectResultVO result ){
		// Returns the grouped table, or setResultInfo's element when no row was read.
		List<String> list = new ArrayList<String>();
		Map<String, List<AppOrderByYearInfoVO>> map = new HashMap<String, List<AppOrderByYearInfoVO>>();
		
		String fileName = result.getApptargetvalue();
		String errMsg = null;
		if( fileName == null ){
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();
			if( !StringUtils.isEmpty( failmsg ) ){
				errMsg += failmsg;
			}
		}
		else{
			File f = new File( filePath + "/" + fileName );
			if( !f.exists() ){
				errMsg = "体检结果记录文件丢失！";
			}
			else{
				int length = (int) f.length();
				byte[] dd = new byte[length];

				FileInputStream in = null;
				try {
					in = new FileInputStream( f );
					in.read( dd );
					String d = new String( dd );

					JSONArray jsonArr = JSONArray.parseArray( d, new Feature[0] );
					for( int i = 0; i < jsonArr.size(); i++ ){
						JSONObject json = jsonArr.getJSONObject( i );
						if( json.isEmpty() ){
							break;
						}

						String tablename = json.getString( AppOrderByYearInfoVO.TABLENAME );

						AppOrderByYearInfoVO info = new AppOrderByYearInfoVO();
						info.setTableName( tablename );
						info.setTableType( json.getString( AppOrderByYearInfoVO.TABLETYPE ) );
						info.setYear( json.getString( AppOrderByYearInfoVO.YEAR ) );
						info.setNum( json.getString( AppOrderByYearInfoVO.NUM ) );

						if( !list.contains( tablename ) ){
							list.add( tablename );
						}

						List<AppOrderByYearInfoVO> infoList = map.get( tablename );
						if( infoList == null ){
							infoList = new ArrayList<AppOrderByYearInfoVO>();
							map.put( tablename, infoList );
						}
						infoList.add( info );
					}
				} catch (Exception e) {
					errMsg = "读取体检结果记录文件失败：" + e.getMessage();
					logger.error( errMsg, e );
				} finally{
					if( in != null ){
						try{
							in.close();
						} catch (Exception e) {
							logger.error( "[文件读取输入流关闭]-存在异常: "+e.getMessage() );
						}
					}
				}
			}
		}

		int num = list.size();
		if( num < 1 ){
			return setResultInfo( errMsg );
		}

		Table table=null;  
		try { 
			// Four columns: table name, table type, year, count.
			table = new Table(4);        
		} catch (Exception e) {
			logger.error( e.getMessage(), e );
		}

		Cell cell1 = setTableBlueBy12("表名称");
		Cell cell2 = setTableBlueBy12("表类型");
		Cell cell3 = setTableBlueBy12("年度");
		Cell cell4 = setTableBlueBy12("数量");
		table.addCell( cell1 );
		table.addCell( cell2 );
		table.addCell( cell3 );
		table.addCell( cell4 );

		for( int i=0; i < list.size(); i++ ){
			String key = list.get( i );
			List<AppOrderByYearInfoVO> infolist = map.get( key );
			
			int len = infolist.size();
			for( int j=0; j < len; j++ ){
				AppOrderByYearInfoVO info = infolist.get( j );
				
				// Same grouping as the organization table: name and type span the group, then year
				// and count fill the other two of the four columns.
				if( j == 0 ){
					Cell cellTableName = setTableBy12( info.getTableName() );
					Cell cellTableType = setTableBy12( info.getTableType() );
					cellTableName.setRowspan( len );
					cellTableType.setRowspan( len );
					table.addCell( cellTableName );
					table.addCell( cellTableType );
				}

				Cell cellYear = setTableBy12( info.getYear() );
				Cell cellNum = setTableBy12( info.getNum() );

				table.addCell( cellYear );
				table.addCell( cellNum );
			}
		}

		return table;
	}
	
	/*
	 *  订单明细量与总订单数量统计表
	 */
	private Element setOrderInfo( InspectResultVO result ){
		// One row per JSON element. No grouping and no merged cells.
		List<AppOrderByNumInfoVO> list = new ArrayList<AppOrderByNumInfoVO>();

		String fileName = result.getApptargetvalue();
		String errMsg = null;
		if( fileName == null ){
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();
			if( !StringUtils.isEmpty( failmsg ) ){
				errMsg += failmsg;
			}
		}
		else{
			File f = new File( filePath + "/" + fileName );
			if( !f.exists() ){
				errMsg = "体检结果记录文件丢失！";
			}
			else{
				int length = (int) f.length();
				byte[] dd = new byte[length];

				FileInputStream in = null;
				try {
					in = new FileInputStream( f );
					in.read( dd );
					String d = new String( dd );

					JSONArray jsonArr = JSONArray.parseArray( d, new Feature[0] );
					for( int i = 0; i < jsonArr.size(); i++ ){
						JSONObject json = jsonArr.getJSONObject( i );
						if( json.isEmpty() ){
							break;
						}

						// Only the detail count and total count are read from each element.
						AppOrderByNumInfoVO info = new AppOrderByNumInfoVO();
						info.setOrderDetailNum( json.getString( AppOrderByNumInfoVO.ORDERDETAILNUM ) );
						info.setOrderNum( json.getString( AppOrderByNumInfoVO.ORDERNUM ) );

						list.add( info );
					}
				} catch (Exception e) {
					errMsg = "读取体检结果记录文件失败：" + e.getMessage();
					logger.error( errMsg, e );
				} finally{
					if( in != null ){
						try{
							in.close();
						} catch (Exception e) {
							logger.error( "[文件读取输入流关闭]-存在异常: "+e.getMessage() );
						}
					}
				}
			}
		}

		int num = list.size();
		if( num < 1 ){
			return setResultInfo( errMsg );
		}

		Table table=null;  
		try { 
			// Two columns: detail count and total order count.
			table = new Table(2);        
		} catch (Exception e) {
			logger.error( e.getMessage(), e );
		}

		Cell cell1 = setTableBlueBy12("订单明细量");
		Cell cell2 = setTableBlueBy12("总订单数量");		
		table.addCell( cell1 );
		table.addCell( cell2 );

		for( int i=0; i < list.size(); i++ ){
			Cell cellDetailNum = setTableBy12( list.get(i).getOrderDetailNum() );
			Cell cellNum = setTableBy12( list.get(i).getOrderNum() );

			table.addCell( cellDetailNum );
			table.addCell( cellNum );
		}

		return table;
	}
	
	
	/*
	 *  按小时分布的统计表：指标54为按日期的在线用户数，其余为按功能节点的使用情况
	 */
	private Element setNcOnlinetimeDis( InspectResultVO result ){
		// One row per JSON element. The 24 hourly values go to the 01:00 to 24:00 columns.
		List<OperateLogVO> list = new ArrayList<OperateLogVO>();

		String fileName = result.getApptargetvalue();
		String errMsg = null;
		if( fileName == null ){
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();
			if( !StringUtils.isEmpty( failmsg ) ){
				errMsg += failmsg;
			}
		}
		else{
			File f = new File( filePath + "/" + fileName );
			if( !f.exists() ){
				errMsg = "体检结果记录文件丢失！";
			}
			else{
				int length = (int) f.length();
				byte[] dd = new byte[length];

				FileInputStream in = null;
				try {
					in = new FileInputStream( f );
					in.read( dd );
					String d = new String( dd );

					JSONArray jsonArr = JSONArray.parseArray( d, new Feature[0] );
					for( int i = 0; i < jsonArr.size(); i++ ){
						JSONObject json = jsonArr.getJSONObject( i );
						if( json.isEmpty() ){
							break;
						}

						OperateLogVO info = new OperateLogVO();
						info.setFuncdate( json.getString( OperateLogVO.FUNCDATE ));
						info.setTotal( json.getString( OperateLogVO.TOTAL ) );
						info.setMost( json.getString( OperateLogVO.MOST ) );
						info.setOne( json.getString( OperateLogVO.ONE ));
						info.setTwo( json.getString( OperateLogVO.TWO ));
						info.setThree( json.getString( OperateLogVO.THREE ));
						info.setFour( json.getString( OperateLogVO.FOUR ) );
						info.setFive( json.getString( OperateLogVO.FIVE ) );
						info.setSix( json.getString( OperateLogVO.SIX ));
						info.setSeven( json.getString( OperateLogVO.SEVEN ));
						info.setEight( json.getString( OperateLogVO.EIGHT ));
						info.setNine( json.getString( OperateLogVO.NINE ) );
						info.setTen( json.getString( OperateLogVO.TEN ) );
						info.setEleven( json.getString( OperateLogVO.ELEVEN ));
						info.setTwelve( json.getString( OperateLogVO.TWELVE ));
						info.setThirteen( json.getString( OperateLogVO.THIRTEEN ));
						info.setFourteen( json.getString( OperateLogVO.FOURTEEN ) );
						info.setFifteen( json.getString( OperateLogVO.FIFTEEN ) );
						info.setSixteen( json.getString( OperateLogVO.SIXTEEN ));
						info.setSeventeen( json.getString( OperateLogVO.SEVENTEEN ));
						info.setEighteen( json.getString( OperateLogVO.EIGHTEEN ));
						info.setNineteen( json.getString( OperateLogVO.NINETEEN ) );
						info.setTwenty( json.getString( OperateLogVO.TWENTY ) );
						info.setTwentyone( json.getString( OperateLogVO.TWENTYONE ));
						info.setTwentytwo( json.getString( OperateLogVO.TWENTYTWO ));
						info.setTwentythree( json.getString( OperateLogVO.TWENTYTHREE ));
						info.setTwentyfour( json.getString( OperateLogVO.TWENTYFOUR ) );

						list.add( info );
					}
				} catch (Exception e) {
					errMsg = "读取体检结果记录文件失败：" + e.getMessage();
					logger.error( errMsg, e );
				} finally{
					if( in != null ){
						try{
							in.close();
						} catch (Exception e) {
							logger.error( "[文件读取输入流关闭]-存在异常: "+e.getMessage() );
						}
					}
				}
			}
		}

		int num = list.size();
		if( num < 1 ){
			return setResultInfo( errMsg );
		}

		Table table=null;
		try { 
			// 27 columns are the 3 leading ones plus 24 hourly ones. Each body row below must add
			// exactly 27 cells, or later rows shift.
			table = new Table(27);        
		} catch (Exception e) {
			logger.error( e.getMessage(), e );
		}

		Cell cell1 = null;
		Cell cell2 = null;
		// Only the first two headings depend on the target id. The body always fills those columns
		// from funcdate and total, whatever the id.
		if( result.getTargetid() == 54 ){
			cell1 = setTableBlueBy12("日期");
			cell2 = setTableBlueBy12("在线总计");
		}
		else{
			cell1 = setTableBlueBy12("功能节点");
			cell2 = setTableBlueBy12("功能使用总计");		
		}
		Cell cell3 = setTableBlueBy12("时段最多");
		// Header order must match the body order below: ONE through TWENTYFOUR map to 01:00
		// through 24:00.
		Cell celll1 = setTableBlueBy12("01:00");
		Cell celll2 = setTableBlueBy12("02:00");
		Cell celll3 = setTableBlueBy12("03:00");		
		Cell celll4 = setTableBlueBy12("04:00");
		Cell celll5 = setTableBlueBy12("05:00");
		Cell celll6 = setTableBlueBy12("06:00");
		Cell celll7 = setTableBlueBy12("07:00");
		Cell celll8 = setTableBlueBy12("08:00");
		Cell celll9 = setTableBlueBy12("09:00");
		Cell celll10 = setTableBlueBy12("10:00");
		Cell celll11 = setTableBlueBy12("11:00");
		Cell celll12 = setTableBlueBy12("12:00");
		Cell celll13 = setTableBlueBy12("13:00");
		Cell celll14 = setTableBlueBy12("14:00");
		Cell celll15 = setTableBlueBy12("15:00");
		Cell celll16 = setTableBlueBy12("16:00");
		Cell celll17 = setTableBlueBy12("17:00");
		Cell celll18 = setTableBlueBy12("18:00");
		Cell celll19 = setTableBlueBy12("19:00");
		Cell celll20 = setTableBlueBy12("20:00");
		Cell celll21 = setTableBlueBy12("21:00");
		Cell celll22 = setTableBlueBy12("22:00");
		Cell celll23 = setTableBlueBy12("23:00");
		Cell celll24 = setTableBlueBy12("24:00");
		
		table.addCell( cell1 );
		table.addCell( cell2 );
		table.addCell( cell3 );
		table.addCell( celll1 );		
		table.addCell( celll2 );
		table.addCell( celll3 );
		table.addCell( celll4 );
		table.addCell( celll5 );
		table.addCell( celll6 );
		table.addCell( celll7 );
		table.addCell( celll8 );
		table.addCell( celll9 );
		table.addCell( celll10 );
		table.addCell( celll11 );
		table.addCell( celll12 );
		table.addCell( celll13 );
		table.addCell( celll14 );
		table.addCell( celll15 );
		table.addCell( celll16 );
		table.addCell( celll17 );
		table.addCell( celll18 );
		table.addCell( celll19 );
		table.addCell( celll20 );
		table.addCell( celll21 );
		table.addCell( celll22 );
		table.addCell( celll23 );
		table.addCell( celll24 );

		for( int i=0; i < list.size(); i++ ){
			Cell cellBody1 = setTableBy12( list.get(i).getFuncdate() );
			Cell cellBody2 = setTableBy12( list.get(i).getTotal() );
			Cell cellBody3 = setTableBy12( list.get(i).getMost() );
			Cell cellBody4 = setTableBy12( list.get(i).getOne() );
			Cell cellBody5 = setTableBy12( list.get(i).getTwo() );
			Cell cellBody6 = setTableBy12( list.get(i).getThree() );
			Cell cellBody7 = setTableBy12( list.get(i).getFour() );
			Cell cellBody8 = setTableBy12( list.get(i).getFive() );
			Cell cellBody9 = setTableBy12( list.get(i).getSix() );
			Cell cellBody10 = setTableBy12( list.get(i).getSeven() );
			Cell cellBody11 = setTableBy12( list.get(i).getEight() );
			Cell cellBody12 = setTableBy12( list.get(i).getNine() );
			Cell cellBody13 = setTableBy12( list.get(i).getTen() );
			Cell cellBody14 = setTableBy12( list.get(i).getEleven() );
			Cell cellBody15 = setTableBy12( list.get(i).getTwelve() );
			Cell cellBody16 = setTableBy12( list.get(i).getThirteen() );
			Cell cellBody17 = setTableBy12( list.get(i).getFourteen() );
			Cell cellBody18 = setTableBy12( list.get(i).getFifteen() );
			Cell cellBody19 = setTableBy12( list.get(i).getSixteen() );
			Cell cellBody20 = setTableBy12( list.get(i).getSeventeen() );
			Cell cellBody21 = setTableBy12( list.get(i).getEighteen() );
			Cell cellBody22 = setTableBy12( list.get(i).getNineteen() );
			Cell cellBody23 = setTableBy12( list.get(i).getTwenty() );
			Cell cellBody24 = setTableBy12( list.get(i).getTwentyone() );
			Cell cellBody25 = setTableBy12( list.get(i).getTwentytwo() );
			Cell cellBody26 = setTableBy12( list.get(i).getTwentythree() );
			Cell cellBody27 = setTableBy12( list.get(i).getTwentyfour() );

			table.addCell( cellBody1 );
			table.addCell( cellBody2 );
			table.addCell( cellBody3 );
			table.addCell( cellBody4 );
			table.addCell( cellBody5 );
			table.addCell( cellBody6 );
			table.addCell( cellBody7 );
			table.addCell( cellBody8 );
			table.addCell( cellBody9 );
			table.addCell( cellBody10 );
			table.addCell( cellBody11 );
			table.addCell( cellBody12 );
			table.addCell( cellBody13 );
			table.addCell( cellBody14 );
			table.addCell( cellBody15 );
			table.addCell( cellBody16 );
			table.addCell( cellBody17 );
			table.addCell( cellBody18 );
			table.addCell( cellBody19 );
			table.addCell( cellBody20 );
			table.addCell( cellBody21 );
			table.addCell( cellBody22 );
			table.addCell( cellBody23 );
			table.addCell( cellBody24 );
			table.addCell( cellBody25 );
			table.addCell( cellBody26 );
			table.addCell( cellBody27 );
		}

		return table;
	}

	
}
