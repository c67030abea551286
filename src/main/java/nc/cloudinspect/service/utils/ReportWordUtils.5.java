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
import java.util.List;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.ui.vo.AppBookandClosingInfoVO;
import nc.cloudinspect.ui.vo.AppCardInfoVO;
import nc.cloudinspect.ui.vo.AppGlMouldeInfoVO;
import nc.cloudinspect.ui.vo.AppInventoryNumInfoVO;
import nc.cloudinspect.ui.vo.AppSettleAccountInfoVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds iText table elements for the inspection report, one method per item. Each method reads a
 * JSON array file named by the result, turns each object into one table row, and falls back to a
 * message element when no row was read.
 */
public class ReportWordUtils {

	
	private static Logger logger = LogManager.getLogger(ReportWordUtils.class);



	/**
	 * 文档资源路径
	 */
	private String filePath = "";
	
	/**
	 * 版本
	 */
	private boolean vflag=false;
	
	
	

	

	/*
	  账簿和结账信息
	 */
	private Element setBookandClosing(InspectResultVO result){
		List<AppBookandClosingInfoVO> list = new ArrayList<>();
		String fileName = result.getApptargetvalue();
		String errMsg = null;
		// No file name was recorded. The result's own fail message, when not empty, is appended to
		// the base message.
		if(fileName == null){
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();
			if(!StringUtils.isEmpty(failmsg)){
				errMsg = errMsg + failmsg;
			}
		}else{
			// The file name is resolved under filePath with a "/" separator.
			File f=new File(filePath+"/"+fileName);
			if(!f.exists()){
				errMsg = "体检结果记录文件丢失！";
			}else {
				int length=(int)f.length();      //取得文件长度
				byte[] dd=new byte[length];
				FileInputStream in = null;
				try{
					in = new FileInputStream(f);
					in.read(dd);                 //读取文件内容到字节数组
					// The bytes are decoded with the platform default charset.
					String d = new String(dd);
					JSONArray jsonArr = JSONArray.parseArray(d, new Feature[0]);
					for(int i = 0; i < jsonArr.size(); i++){
						JSONObject json = jsonArr.getJSONObject(i);
						if(json.isEmpty()){
							// An empty object ends the list. Entries after it are never read, even
							// non-empty ones, so the table shows only the rows before it.
							break;
						}else{
							// BOOKACCOUNTCODE、BOOKACCOUNTNAME、ISBOOKCREATE、MINBOOKCREATEYEAR、MIINCHECKOUTPERIOD、CHECKOUTTIME
							AppBookandClosingInfoVO info = new AppBookandClosingInfoVO();
							// A key missing from the object gives a null field rather than an
							// exception.
							info.setBookAccountCode(json.getString(AppBookandClosingInfoVO.BOOKACCOUNTCODE));
							info.setBookAccountName(json.getString(AppBookandClosingInfoVO.BOOKACCOUNTNAME));
							info.setIsBookCreate(json.getString(AppBookandClosingInfoVO.ISBOOKCREATE));
							info.setMinBookCreateYear(json.getString(AppBookandClosingInfoVO.MINBOOKCREATEYEAR));
							info.setMinCheckoutPeriod(json.getString(AppBookandClosingInfoVO.MIINCHECKOUTPERIOD));
							info.setCheckoutTime(json.getString(AppBookandClosingInfoVO.CHECKOUTTIME));
							list.add(info);
						}
					}
				}catch(Exception e){
					errMsg = "读取体检结果记录文件失败："+e.getMessage();
					logger.error(errMsg,e);
				}finally{
					// A failure while closing is only logged, so it never replaces the read result
					// or errMsg.
					if(in!=null) try{in.close();}catch(Exception e){logger.error("[文件读取输入流关闭]-存在异常: "+e.getMessage());}
				}
			}
		}
		int num = list.size();
		if(num < 1){
			// Reached when no row was read: the file name was null, the file was missing, reading
			// failed, or the file had no entries before the first empty object. In that last case
			// errMsg is still null. If some rows were read before an exception, the table is still
			// built and errMsg is dropped.
			return setResultInfo(errMsg);
		}
		Table table = null;
		try {
			// Six columns. The header and every row must add exactly six cells in this order, or
			// cells shift into the following row.
			table = new Table(6);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);;
		}
		Cell cell1 = setTableBlueBy12("账簿编码");
		Cell cell2 = setTableBlueBy12("账簿名称");
		Cell cell3 = setTableBlueBy12("是否初建账");
		Cell cell4 = setTableBlueBy12("最小期初建账年度");
		Cell cell5 = setTableBlueBy12("最小结账期间");
		Cell cell6 = setTableBlueBy12("结账时间");
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		table.addCell(cell4);
		table.addCell(cell5);
		table.addCell(cell6);
		for (int i=0;i<list.size();i++) {
			Cell bookAccountCode = setTableBy12(list.get(i).getBookAccountCode());
			Cell bookAccountName = setTableBy12(list.get(i).getBookAccountName());
			Cell isBookCreate = setTableBy12(list.get(i).getIsBookCreate());
			Cell minBookCreateYear = setTableBy12(list.get(i).getMinBookCreateYear());
			Cell minCheckoutPeriod = setTableBy12(list.get(i).getMinCheckoutPeriod());
			Cell checkoutTime = setTableBy12(list.get(i).getCheckoutTime());
			table.addCell(bookAccountCode);
			table.addCell(bookAccountName);
			table.addCell(isBookCreate);
			table.addCell(minBookCreateYear);
			table.addCell(minCheckoutPeriod);
			table.addCell(checkoutTime);
		}
		return table;
	}
	
	
	/**
	 * 模块启用期间
	 */
	private Element setReceManage(InspectResultVO result){
		// Same read-and-fallback flow as setBookandClosing. Each entry gives organisation code,
		// name and start period.
		List<AppGlMouldeInfoVO> list = new ArrayList<>();
		String fileName = result.getApptargetvalue();
		String errMsg = null;
		if(fileName == null){
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();
			if(!StringUtils.isEmpty(failmsg)){
				errMsg = errMsg + failmsg;
			}
		}else{
			File f=new File(filePath+"/"+fileName);
			if(!f.exists()){
				errMsg = "体检结果记录文件丢失！";
			}else {
				int length=(int)f.length();      //取得文件长度
				byte[] dd=new byte[length];
				FileInputStream in = null;
				try{
					in = new FileInputStream(f);
					in.read(dd);                 //读取文件内容到字节数组
					String d = new String(dd);
					JSONArray jsonArr = JSONArray.parseArray(d, new Feature[0]);
					for(int i = 0; i < jsonArr.size(); i++){
						JSONObject json = jsonArr.getJSONObject(i);
						if(json.isEmpty()){
							break;
						}else{
							AppGlMouldeInfoVO info = new AppGlMouldeInfoVO();
							info.setOrgcode(json.getString(AppGlMouldeInfoVO.ORGCODE));
							info.setOrgname(json.getString(AppGlMouldeInfoVO.ORGNAME));
							info.setPeriod(json.getString(AppGlMouldeInfoVO.PERIOD));
							list.add(info);
						}
					}
				}catch(Exception e){
					errMsg = "读取体检结果记录文件失败："+e.getMessage();
					logger.error(errMsg,e);
				}finally{
					if(in!=null) try{in.close();}catch(Exception e){logger.error("[文件读取输入流关闭]-存在异常: "+e.getMessage());}
				}
			}
		}
		int num = list.size();
		if(num < 1){
			return setResultInfo(errMsg);
		}
		Table table = null;
		try {
			// Three columns, matching the three header cells and the three cells added per row.
			table = new Table(3);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);;
		}
		Cell cell1;
		Cell cell2;
		// The header text depends on vflag. Only the first two column titles change, and the data
		// columns stay the same.
		if(vflag){
			cell1 = setTableBlueBy12("公司编码");
			cell2 = setTableBlueBy12("公司名称");
		}else{
			cell1 = setTableBlueBy12("组织编码");
			cell2 = setTableBlueBy12("组织名称");
		}
		
		Cell cell3 = setTableBlueBy12("启用期间");
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		for (int i=0;i<list.size();i++) {
			Cell companyCode = setTableBy12(list.get(i).getOrgcode());
			Cell companyName = setTableBy12(list.get(i).getOrgname());
			Cell periodcell = setTableBy12(list.get(i).getPeriod());
			table.addCell(companyCode);
			table.addCell(companyName);
			table.addCell(periodcell);
		}
		return table;
	}

	 /*
		 固定资产卡片数量
	 */
	private Element setFixedAssetCards(InspectResultVO result){
		// Same flow as setBookandClosing. Each entry gives organisation code, name and card count.
		List<AppCardInfoVO> list = new ArrayList<>();
		String fileName = result.getApptargetvalue();
		String errMsg = null;
		if(fileName == null){
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();
			if(!StringUtils.isEmpty(failmsg)){
				errMsg = errMsg + failmsg;
			}
		}else{
			File f=new File(filePath+"/"+fileName);
			if(!f.exists()){
				errMsg = "体检结果记录文件丢失！";
			}else {
				int length=(int)f.length();      //取得文件长度
				byte[] dd=new byte[length];
				FileInputStream in = null;
				try{
					in = new FileInputStream(f);
					in.read(dd);                 //读取文件内容到字节数组
					String d = new String(dd);
					JSONArray jsonArr = JSONArray.parseArray(d, new Feature[0]);
					for(int i = 0; i < jsonArr.size(); i++){
						JSONObject json = jsonArr.getJSONObject(i);
						if(json.isEmpty()){
							break;
						}else{
							AppCardInfoVO info = new AppCardInfoVO();
							info.setOrgcode(json.getString(AppCardInfoVO.ORGCODE));
							info.setOrgname(json.getString(AppCardInfoVO.ORGNAME));
							info.setNum(json.getString(AppCardInfoVO.NUM));
							list.add(info);
						}
					}
				}catch(Exception e){
					errMsg = "读取体检结果记录文件失败："+e.getMessage();
					logger.error(errMsg,e);
				}finally{
					if(in!=null) try{in.close();}catch(Exception e){logger.error("[文件读取输入流关闭]-存在异常: "+e.getMessage());}
				}
			}
		}
		int num = list.size();
		if(num < 1){
			return setResultInfo(errMsg);
		}
		Table table = null;
		try {
			// Three columns: code, name and card count, in that order for both header and rows.
			table = new Table(3);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);;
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
		Cell cell3 = setTableBlueBy12("卡片数量");
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		for (int i=0;i<list.size();i++) {
			Cell companyCode = setTableBy12(list.get(i).getOrgcode());
			Cell companyName = setTableBy12(list.get(i).getOrgname());
			Cell cardNum = setTableBy12(list.get(i).getNum());
			table.addCell(companyCode);
			table.addCell(companyName);
			table.addCell(cardNum);
		}
		return table;
	}

	/*
	 结算账户情况
	*/
	private Element setAccountsCheck(InspectResultVO result){
		// Same flow as setBookandClosing. Each entry gives organisation code, name, and the
		// earliest unsettled year and month.
		List<AppSettleAccountInfoVO> list = new ArrayList<>();
		String fileName = result.getApptargetvalue();
		String errMsg = null;
		if(fileName == null){
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();
			if(!StringUtils.isEmpty(failmsg)){
				errMsg = errMsg + failmsg;
			}
		}else{
			File f=new File(filePath+"/"+fileName);
			if(!f.exists()){
				errMsg = "体检结果记录文件丢失！";
			}else {
				int length=(int)f.length();      //取得文件长度
				byte[] dd=new byte[length];
				FileInputStream in = null;
				try{
					in = new FileInputStream(f);
					in.read(dd);                 //读取文件内容到字节数组
					String d = new String(dd);
					JSONArray jsonArr = JSONArray.parseArray(d, new Feature[0]);
					for(int i = 0; i < jsonArr.size(); i++){
						JSONObject json = jsonArr.getJSONObject(i);
						if(json.isEmpty()){
							break;
						}else{
							// ORGNAME、ORGCODE、MINYEARUNSETTLE、MINMONTHUNSETTLE
							AppSettleAccountInfoVO info = new AppSettleAccountInfoVO();
							info.setOrgcode(json.getString(AppSettleAccountInfoVO.ORGCODE));
							info.setOrgname(json.getString(AppSettleAccountInfoVO.ORGNAME));
							info.setMinYearUnSettle(json.getString(AppSettleAccountInfoVO.MINYEARUNSETTLE));
							info.setMinMonthUnSettle(json.getString(AppSettleAccountInfoVO.MINMONTHUNSETTLE));
							list.add(info);
						}
					}
				}catch(Exception e){
					errMsg = "读取体检结果记录文件失败："+e.getMessage();
					logger.error(errMsg,e);
				}finally{
					if(in!=null) try{in.close();}catch(Exception e){logger.error("[文件读取输入流关闭]-存在异常: "+e.getMessage());}
				}
			}
		}
		int num = list.size();
		if(num < 1){
			return setResultInfo(errMsg);
		}
		Table table = null;
		try {
			// Four columns. Each row adds code, name, unsettled year and unsettled month in the
			// header's order.
			table = new Table(4);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);;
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
		Cell cell3 = setTableBlueBy12("最小未结账年度");
		Cell cell4 = setTableBlueBy12("最小未结账月份");
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		table.addCell(cell4);
		for (int i=0;i<list.size();i++) {
			Cell cellCompanyCode = setTableBy12(list.get(i).getOrgcode());
			Cell cellCompanyName = setTableBy12(list.get(i).getOrgname());
			Cell cellMinYearUnSettleAccounts = setTableBy12(list.get(i).getMinYearUnSettle());
			Cell cellMinMouthUnSettleAccounts = setTableBy12(list.get(i).getMinMonthUnSettle());
			table.addCell(cellCompanyCode);
			table.addCell(cellCompanyName);
			table.addCell(cellMinYearUnSettleAccounts);
			table.addCell(cellMinMouthUnSettleAccounts);
		}
		return table;
	}

	/*
	常用库存设置数量
	 */
	private Element setInventoryNum(InspectResultVO result){
		// Same flow as setBookandClosing. Each entry is a name and count pair, without
		// organisation columns, so vflag has no effect here.
		List<AppInventoryNumInfoVO> list = new ArrayList<>();
		String fileName = result.getApptargetvalue();
		String errMsg = null;
		if(fileName == null){
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();
			if(!StringUtils.isEmpty(failmsg)){
				errMsg = errMsg + failmsg;
			}
		}else{
			File f=new File(filePath+"/"+fileName);
			if(!f.exists()){
				errMsg = "体检结果记录文件丢失！";
			}else {
				int length=(int)f.length();      //取得文件长度
				byte[] dd=new byte[length];
				FileInputStream in = null;
				try{
					in = new FileInputStream(f);
					in.read(dd);                 //读取文件内容到字节数组
					String d = new String(dd);
					JSONArray jsonArr = JSONArray.parseArray(d, new Feature[0]);
					for(int i = 0; i < jsonArr.size(); i++){
						JSONObject json = jsonArr.getJSONObject(i);
						if(json.isEmpty()){
							break;
						}else{
							AppInventoryNumInfoVO info = new AppInventoryNumInfoVO();
							info.setTargetname(json.getString(AppInventoryNumInfoVO.TARGETNAME));
							info.setNum(json.getString(AppInventoryNumInfoVO.NUM));
							list.add(info);
						}
					}
				}catch(Exception e){
					errMsg = "读取体检结果记录文件失败："+e.getMessage();
					logger.error(errMsg,e);
				}finally{
					if(in!=null) try{in.close();}catch(Exception e){logger.error("[文件读取输入流关闭]-存在异常: "+e.getMessage());}
				}
			}
		}
		int num = list.size();
		if(num < 1){
			return setResultInfo(errMsg);
		}
		Table table = null;
		try {
			// Two columns: indicator name, then count.
			table = new Table(2);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);;
		}
		Cell cellTable = setTableBlueBy12("体检指标");
		Cell cellTable1 = setTableBlueBy12("数量");
		table.addCell(cellTable);
		table.addCell(cellTable1);
		for (int i=0;i<list.size();i++) {
			Cell cellTargetname = setTableBy12(list.get(i).getTargetname());
			Cell cellNum = setTableBy12(list.get(i).getNum());
			table.addCell(cellTargetname);
			table.addCell(cellNum);
		}
		return table;
	}
}
