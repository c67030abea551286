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
import nc.cloudinspect.ui.vo.AppBookVoucherNumInfoVO;
import nc.cloudinspect.ui.vo.AppLocalCurrencyCheckInfoVO;
import nc.cloudinspect.ui.vo.AppVoucherCheckInfoVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the iText table elements for inspection results, reading each result's record file from
 * the filePath directory. When no row can be shown, each builder returns setResultInfo(errMsg) in
 * place of a table.
 */
public class ReportWordUtils {

	private static Logger logger = LogManager.getLogger(ReportWordUtils.class);
	private String filePath = "";
	/**
	 * When true, the first two headers of the local currency table read as company code and name;
	 * otherwise as organization code and name.
	 */
	private boolean vflag = false;
	
	//写入本位币表格
	private Element setLocalCurrency(InspectResultVO result) {
		List<AppLocalCurrencyCheckInfoVO> list = new ArrayList<AppLocalCurrencyCheckInfoVO>();
		String fileName = result.getApptargetvalue();
		String errMsg = null;
		if (fileName == null) {
			errMsg = "体检结果记录文件不存在！";
			// The fail message is appended only in the no-file case. A missing file or a read
			// failure carries only its own message.
			String failmsg = result.getFailmessage();//没有体检记录文件时，附加失败信息
			if(!StringUtils.isEmpty(failmsg)){
				errMsg += failmsg;
			}
		} else {
			File f = new File(filePath + "/" + fileName);
			if (!f.exists()) {
				errMsg = "体检结果记录文件丢失！";
			}else{
				int length = (int) f.length();
				byte[] dd = new byte[length];
				FileInputStream in = null;
				try {
					in = new FileInputStream(f);
					in.read(dd);
					// The bytes are decoded with the platform default charset, so the record file
					// has to be written in that same encoding.
					String d = new String(dd);
					JSONArray jsonArr = JSONArray.parseArray(d, new Feature[0]);
					for (int i=0;i < jsonArr.size();i++) {
						JSONObject json = jsonArr.getJSONObject(i);
						// An empty object ends the read. Later entries are ignored, and rows
						// already collected are still shown.
						if(json.isEmpty()){
							break;
						}
						AppLocalCurrencyCheckInfoVO info = new AppLocalCurrencyCheckInfoVO();
						info.setOrgcode(json.getString(AppLocalCurrencyCheckInfoVO.ORGCODE));
						info.setOrgname(json.getString(AppLocalCurrencyCheckInfoVO.ORGNAME));
						info.setLocalcurrency(json.getString(AppLocalCurrencyCheckInfoVO.LOCALCURRENCY));
						list.add(info);
					}
				} catch (Exception e) {
					// Rows collected before the exception are kept. If at least one was read, the
					// table is built and this message is dropped, since errMsg is only used when
					// the list is empty.
					errMsg = "读取体检结果记录文件失败："+e.getMessage();
					logger.error(errMsg, e);
				}finally {
        			if (in != null){
        				try {
							in.close();
						} catch (Exception e) {
							logger.error("[文件读取输入流关闭]-存在异常: "+e.getMessage());
						}
        			}
        		}
			}
		}
		// errMsg stays null when the file parsed but gave no rows, such as an empty array or an
		// empty first object. setResultInfo then receives null.
		int num = list.size();
		if (num < 1) {
			return setResultInfo(errMsg);
		}
		Table table = null;
		try {
			// Cells wrap into rows by this column count, so every row has to add exactly three
			// cells, matching the header.
			table = new Table(3);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		Cell cell1;
		Cell cell2;
		if(vflag){
			cell1 = setTableBlueBy12("公司编码");
			cell2 = setTableBlueBy12("公司名称");
		}else{
			cell1 = setTableBlueBy12("组织编码");
			cell2 = setTableBlueBy12("组织名称");
		}
		Cell cell3 = setTableBlueBy12("本位币");
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		for (int i = 0; i < list.size(); i++) {
			Cell orgCode = setTableBy12(list.get(i).getOrgcode());
			Cell orgName = setTableBy12(list.get(i).getOrgname());
			Cell localCurrency = setTableBy12(list.get(i).getLocalcurrency());

			table.addCell(orgCode);
			table.addCell(orgName);
			table.addCell(localCurrency);
		}
		return table;
	}

	//写入账簿凭证数量表格
	private Element setBookNumTable(InspectResultVO result) {
		List<AppBookVoucherNumInfoVO> list = new ArrayList<AppBookVoucherNumInfoVO>();
		String fileName = result.getApptargetvalue();
		String errMsg = null;
		if (fileName == null) {
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();//没有体检记录文件时，附加失败信息
			if(!StringUtils.isEmpty(failmsg)){
				errMsg += failmsg;
			}
		} else {
			
			
			File f = new File(filePath + "/" + fileName);
			if (!f.exists()) {
				errMsg = "体检结果记录文件丢失！";
			}else{
				int length = (int) f.length();
				byte[] dd = new byte[length];
				FileInputStream in = null;
				try {
					in = new FileInputStream(f);
					in.read(dd);
					String d = new String(dd);
					JSONArray jsonArr = JSONArray.parseArray(d, new Feature[0]);
					for (int i = 0; i < jsonArr.size();i++) {
						JSONObject json = jsonArr.getJSONObject(i);
						if(json.isEmpty()){
							break;
						}
						AppBookVoucherNumInfoVO info = new AppBookVoucherNumInfoVO();
						info.setBookcode(json.getString(AppBookVoucherNumInfoVO.BOOKCODE));
						info.setBookname(json.getString(AppBookVoucherNumInfoVO.BOOKNAME));
						info.setYear(json.getString(AppBookVoucherNumInfoVO.YEAR));
						info.setNum(json.getString(AppBookVoucherNumInfoVO.NUM));
						list.add(info);
					}
				} catch (Exception e) {
					errMsg = "读取体检结果记录文件失败："+e.getMessage();
					logger.error(errMsg, e);
				}finally {
					if (in != null){
						try {
							in.close();
						} catch (Exception e) {
							logger.error("[文件读取输入流关闭]-存在异常: "+e.getMessage());
						}
					}
				}
			}
		}
		int num = list.size();
		if (num < 1) {
			return setResultInfo(errMsg);
		}
		Table table = null;
		try {
			// Four columns, so each row adds four cells in the same order as the header.
			table = new Table(4);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		Cell cell1 = setTableBlueBy12("账簿编码");
		Cell cell2 = setTableBlueBy12("账簿名称");
		Cell cell3= setTableBlueBy12("年度");
		Cell cell4= setTableBlueBy12("凭证数量");
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		table.addCell(cell4);
		for (int i = 0; i < list.size(); i++) {
			Cell bookAccountCode = setTableBy12(list.get(i).getBookcode());
			Cell bookAccountName = setTableBy12(list.get(i).getBookname());
			Cell year = setTableBy12(list.get(i).getYear());
			Cell bookNum = setTableBy12(list.get(i).getNum());
			table.addCell(bookAccountCode);
			table.addCell(bookAccountName);
			table.addCell(year);
			table.addCell(bookNum);
		}
		return table;
	}

	//本位币金额不一致检查表格
	private Element setLocalCurInconsist(InspectResultVO result) {

		// The list keeps book codes in first-seen order, and the map groups rows by code. HashMap
		// iteration order is unspecified, so the list alone fixes the output order.
		List<String> list = new ArrayList<String>();
		Map<String, List<AppVoucherCheckInfoVO>> map = new HashMap<String, List<AppVoucherCheckInfoVO>>();

		String fileName = result.getApptargetvalue();
		String errMsg = null;
		if (fileName == null) {
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();//没有体检记录文件时，附加失败信息
			if(!StringUtils.isEmpty(failmsg)){
				errMsg += failmsg;
			}
		} else {
			File f = new File(filePath + "/" + fileName);
			if (!f.exists()) {
				errMsg = "体检结果记录文件丢失！";
			}else{
				int length = (int) f.length();
				byte[] dd = new byte[length];
				FileInputStream in = null;
				try {
					in = new FileInputStream(f);
					in.read(dd);
					String d = new String(dd);
					JSONArray jsonArr = JSONArray.parseArray(d, new Feature[0]);
					for (int i = 0; i < jsonArr.size();i++) {
						JSONObject json = jsonArr.getJSONObject(i);
						if(json.isEmpty()){
							break;
						}
						String bookcode = json.getString(AppVoucherCheckInfoVO.BOOKCODE);
						AppVoucherCheckInfoVO info = new AppVoucherCheckInfoVO();
						info.setBookcode(bookcode);
						info.setBookname(json.getString(AppVoucherCheckInfoVO.BOOKNAME));
						info.setYear(json.getString(AppVoucherCheckInfoVO.YEAR));
						info.setPeriod(json.getString(AppVoucherCheckInfoVO.PERIOD));
						info.setVouchertype(json.getString(AppVoucherCheckInfoVO.VOUCHERTYPE));
						info.setNo(json.getString(AppVoucherCheckInfoVO.NO));
						info.setDetail(json.getString(AppVoucherCheckInfoVO.DETAIL));
						info.setDebitamount(json.getString(AppVoucherCheckInfoVO.DEBITAMOUNT));
						info.setLocaldebitamount(json.getString(AppVoucherCheckInfoVO.LOCALDEBITAMOUNT));
						info.setCreditamount(json.getString(AppVoucherCheckInfoVO.CREDITAMOUNT));
						info.setLocalcreditamount(json.getString(AppVoucherCheckInfoVO.LOCALCREDITAMOUNT));
						// Each code is added only once, and all of its rows gather under one map
						// entry even when they are not adjacent in the file.
						if( !list.contains(bookcode) ){
							list.add(bookcode);
						}
						List<AppVoucherCheckInfoVO> infoList = map.get(bookcode);
						if(infoList == null){
							infoList = new ArrayList<AppVoucherCheckInfoVO>();
							map.put(bookcode, infoList);
						}
						infoList.add(info);
					}
				} catch (Exception e) {
					errMsg = "读取体检结果记录文件失败："+e.getMessage();
					logger.error(errMsg, e);
				}finally {
					if (in != null){
						try {
							in.close();
						} catch (Exception e) {
							logger.error("[文件读取输入流关闭]-存在异常: "+e.getMessage());
						}
					}
				}
			}
		}
		int num = list.size();
		if (num < 1) {
			return setResultInfo(errMsg);
		}
		Table table = null;
		try {
			// There are eleven columns. The first row of each book adds eleven cells, and the rest
			// add nine, because code and name span down.
			table = new Table(11);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		Cell cell1 = setTableBlueBy12("账簿编码");
		Cell cell2 = setTableBlueBy12("账簿名称");
		Cell cell3 = setTableBlueBy12("年度");
		Cell cell4 = setTableBlueBy12("月份");
		Cell cell5 = setTableBlueBy12("凭证类别");
		Cell cell6 = setTableBlueBy12("凭证号");
		Cell cell7 = setTableBlueBy12("分录号");
		Cell cell8= setTableBlueBy12("原币借方发生额");
		Cell cell9 = setTableBlueBy12("本币借方发额");
		Cell cell10 = setTableBlueBy12("原币贷方发生额");
		Cell cell11 = setTableBlueBy12("本币贷方发生额");
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		table.addCell(cell4);
		table.addCell(cell5);
		table.addCell(cell6);
		table.addCell(cell7);
		table.addCell(cell8);
		table.addCell(cell9);
		table.addCell(cell10);
		table.addCell(cell11);
		for (int i = 0; i < list.size(); i++) {
			String key = list.get(i);
			// This is never null, and len is at least 1, because every code in the list was put
			// into the map together with its first row.
			List<AppVoucherCheckInfoVO> infolist = map.get(key);
			int len = infolist.size();
			for(int j = 0; j < len; j++){
				AppVoucherCheckInfoVO info = infolist.get(j);
				// Code and name are added once per book with a row span covering all of that
				// book's rows. For a book with 3 entries, the first row adds 2+9 cells and the
				// next two rows add 9 each, so the columns stay aligned.
				if(j == 0 ){
					Cell code = setTableBy12(info.getBookcode());
					Cell book = setTableBy12(info.getBookname());
					code.setRowspan(len);
					book.setRowspan(len);
					table.addCell(code);
					table.addCell(book);
				}
				Cell year = setTableBy12(info.getYear());
				Cell mouth = setTableBy12(info.getPeriod());
				Cell bookType = setTableBy12(info.getVouchertype());
				Cell bookNumbser = setTableBy12(info.getNo());
				Cell registNumber = setTableBy12(info.getDetail());
				Cell debitOriginalCurrency = setTableBy12(info.getDebitamount());
				Cell localCurrencyDebit = setTableBy12(info.getLocaldebitamount());
				Cell originalCurrencyCredit = setTableBy12(info.getCreditamount());
				Cell localCurrencyCredit  = setTableBy12(info.getLocalcreditamount());
				table.addCell(year);
				table.addCell(mouth);
				table.addCell(bookType);
				table.addCell(bookNumbser);
				table.addCell(registNumber);
				table.addCell(debitOriginalCurrency);
				table.addCell(localCurrencyDebit);
				table.addCell(originalCurrencyCredit);
				table.addCell(localCurrencyCredit);
			}
		}
		return table;
	}


	//导入数据不规范检查表格
	private Element setImportDataIrregular(InspectResultVO result) {

		// This uses the same first-seen ordering and grouping by book code as the local currency
		// inconsistency table.
		List<String> list = new ArrayList<String>();
		Map<String, List<AppVoucherCheckInfoVO>> map = new HashMap<String, List<AppVoucherCheckInfoVO>>();

		String fileName = result.getApptargetvalue();
		String errMsg = null;
		if (fileName == null) {
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();//没有体检记录文件时，附加失败信息
			if(!StringUtils.isEmpty(failmsg)){
				errMsg += failmsg;
			}
		} else {
			File f = new File(filePath + "/" + fileName);
			if (!f.exists()) {
				errMsg = "体检结果记录文件丢失！";
			}else{
				int length = (int) f.length();
				byte[] dd = new byte[length];
				FileInputStream in = null;
				try {
					in = new FileInputStream(f);
					in.read(dd);
					String d = new String(dd);
					JSONArray jsonArr = JSONArray.parseArray(d, new Feature[0]);
					for (int i=0;i < jsonArr.size();i++) {
						JSONObject json = jsonArr.getJSONObject(i);
						if(json.isEmpty()){
							break;
						}
						String bookcode = json.getString(AppVoucherCheckInfoVO.BOOKCODE);
						AppVoucherCheckInfoVO info = new AppVoucherCheckInfoVO();
						info.setBookcode(bookcode);
						info.setBookname(json.getString(AppVoucherCheckInfoVO.BOOKNAME));
						info.setYear(json.getString(AppVoucherCheckInfoVO.YEAR));
						info.setPeriod(json.getString(AppVoucherCheckInfoVO.PERIOD));
						info.setNo(json.getString(AppVoucherCheckInfoVO.NO));
						info.setExplanation(json.getString(AppVoucherCheckInfoVO.EXPLANATION));
						if( !list.contains(bookcode) ){
							list.add(bookcode);
						}
						List<AppVoucherCheckInfoVO> infoList = map.get(bookcode);
						if(infoList == null){
							infoList = new ArrayList<AppVoucherCheckInfoVO>();
							map.put(bookcode, infoList);
						}
						infoList.add(info);
					}
				} catch (Exception e) {
					errMsg = "读取体检结果记录文件失败："+e.getMessage();
					logger.error(errMsg, e);
				}finally {
					if (in != null){
						try {
							in.close();
						} catch (Exception e) {
							logger.error("[文件读取输入流关闭]-存在异常: "+e.getMessage());
						}
					}
				}
			}
		}
		int num = list.size();
		if (num < 1) {
			return setResultInfo(errMsg);
		}
		Table table = null;
		try {
			// There are six columns. The first row of each book adds 2+4 cells, and later rows add
			// only the 4 unspanned cells.
			table = new Table(6);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		Cell cell1 = setTableBlueBy12("账簿编码");
		Cell cell2 = setTableBlueBy12("账簿名称");
		Cell cell3= setTableBlueBy12("年份");
		Cell cell4= setTableBlueBy12("期间");
		Cell cell5= setTableBlueBy12("凭证号");
		Cell cell6= setTableBlueBy12("摘要");
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		table.addCell(cell4);
		table.addCell(cell5);
		table.addCell(cell6);
		for (int i = 0; i < list.size(); i++) {
			String key = list.get(i);
			List<AppVoucherCheckInfoVO> infolist = map.get(key);
			int len = infolist.size();
			for(int j = 0; j < len; j++){
				AppVoucherCheckInfoVO info = infolist.get(j);
				// Code and name span all rows of the book. Adding them again here would shift
				// every later cell by two columns.
				if(j == 0 ){
					Cell code = setTableBy12(info.getBookcode());
					Cell book = setTableBy12(info.getBookname());
					code.setRowspan(len);
					book.setRowspan(len);
					table.addCell(code);
					table.addCell(book);
				}
				Cell year = setTableBy12(info.getYear());
				Cell period = setTableBy12(info.getPeriod());
				Cell bookNumbser = setTableBy12(info.getNo());
				Cell summary = setTableBy12(info.getExplanation());
				table.addCell(year);
				table.addCell(period);
				table.addCell(bookNumbser);
				table.addCell(summary);
			}
		}
		return table;
	}

}
