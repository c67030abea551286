package nc.cloudinspect.service.utils;
import com.lowagie.text.Cell;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import nc.cloudinspect.service.enums.PatchPriority;
import nc.cloudinspect.service.vo.InspectResultPatchVO;
import nc.cloudinspect.service.vo.InspectResultVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportWordUtils {

	private static Logger logger = LogManager.getLogger(ReportWordUtils.class);

	// 红色-高
	private static Color hColor = new Color(241, 43, 50);
	// 黄色-中
	private static Color mColor = new Color(255, 166, 0);
	// 绿色-低
	private static Color lColor = new Color(32, 178, 170);
	
	public static Font setFont(float size, int style, Color color) {
		BaseFont baseFont = null;
		try {
			// STSong-Light with the UniGB-UCS2-H encoding is a CJK font used without embedding
			// (false), so the viewer must supply it; it lets the Chinese text render. A new
			// BaseFont is created on every call.
			baseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		Font font = new Font(baseFont, size, style, color);
		return font;
	}

	/**
	 * Normal black text at the given size.
	 */
	public static Font setFont(float size) {
		return setFont(size, Font.NORMAL, Color.BLACK);
	}
	
	//将 yyyy-MM-dd 开头的时间转换为 yyyy年MM月dd日
	private String changeDate(String time) {
		String resultDate = "";
		// Needs at least 10 characters in yyyy-MM-dd form; shorter input throws
		// StringIndexOutOfBoundsException and a missing dash makes sp[1] or sp[2] throw. Parts are
		// copied as text, so leading zeros stay.
		resultDate = time.substring(0, 10);
		String[] sp = resultDate.split("-");
		resultDate = sp[0]+"年"+sp[1]+"月"+sp[2]+"日";
		return resultDate;
	}
	
	//评分等级说明表
	private static Table createScoreStatsTable(boolean isSP) {

		float[] widths = { 100f, 100f, 100f };

		Table secondStartsTable = null;
		try {
			secondStartsTable = new Table(3);
			secondStartsTable.setWidths(widths);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		Cell startsTableCell1 = setTableBlueBy12("系统运行级别");
		Cell startsTableCell2 = setTableBlueBy12("对应实际评价值区间");
		Cell startsTableCell3 = setTableBlueBy12("评价");

		secondStartsTable.addCell(startsTableCell1);
		secondStartsTable.addCell(startsTableCell2);
		secondStartsTable.addCell(startsTableCell3);

		Cell startsTableCell21 = setTableBy12("一星");
		Cell startsTableCell22;
		// The isSP scale uses bands at 60, 70, 80 and 90, the other at 30, 50, 70 and 90; five
		// stars is 90 and above for both. Each band includes its lower bound and the bands join
		// without gaps.
		if(isSP) {
			startsTableCell22 = setTableBy12("分数＜60");
		}else {
			startsTableCell22 = setTableBy12("分数＜30");
		}
		Cell startsTableCell23 = setTableBy12("差");

		secondStartsTable.addCell(startsTableCell21);
		secondStartsTable.addCell(startsTableCell22);
		secondStartsTable.addCell(startsTableCell23);

		Cell startsTableCell31 = setTableBy12("二星");
		Cell startsTableCell32;
		if(isSP) {
			startsTableCell32 = setTableBy12("60=<分数＜70");
		}else {
			startsTableCell32 = setTableBy12("30=<分数＜50");
		}
		Cell startsTableCell33 = setTableBy12("较差");

		secondStartsTable.addCell(startsTableCell31);
		secondStartsTable.addCell(startsTableCell32);
		secondStartsTable.addCell(startsTableCell33);

		Cell startsTableCell41 = setTableBy12("三星");
		Cell startsTableCell42;
		if(isSP) {
			startsTableCell42 = setTableBy12("70=<分数＜80");
		}else {
			startsTableCell42 = setTableBy12("50=<分数＜70");
		}
		Cell startsTableCell43 = setTableBy12("中等");

		secondStartsTable.addCell(startsTableCell41);
		secondStartsTable.addCell(startsTableCell42);
		secondStartsTable.addCell(startsTableCell43);

		Cell startsTableCell51 = setTableBy12("四星");
		Cell startsTableCell52;
		if(isSP) {
			startsTableCell52 = setTableBy12("80=<分数＜90");
		}else {
			startsTableCell52 = setTableBy12("70=<分数＜90");
		}
		Cell startsTableCell53 = setTableBy12("良");

		secondStartsTable.addCell(startsTableCell51);
		secondStartsTable.addCell(startsTableCell52);
		secondStartsTable.addCell(startsTableCell53);

		Cell startsTableCell61 = setTableBy12("五星");
		Cell startsTableCell62 = setTableBy12("分数>=90");
		Cell startsTableCell63 = setTableBy12("优");

		secondStartsTable.addCell(startsTableCell61);
		secondStartsTable.addCell(startsTableCell62);
		secondStartsTable.addCell(startsTableCell63);

		return secondStartsTable;
	}
	
	//技术指标的列表（有错误的）
	private static Table setTechInspecErrorTable(List<String> tnolist, Map<String, List<InspectResultVO>> tnomap) {
		Table table = null;
		// 设置列宽
		float[] widths = new float[] { 60f, 60f, 60f, 60f, 60f, 60f, 60f, 60f, 98f };
		// 指定列数
		try {
			table = new Table(9);
			table.setWidths(widths);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		Cell cell1 = setTableBlueBy12("服务器类型");
		Cell cell2 = setTableBlueBy12("服务器");
		Cell cell3 = setTableBlueBy12("体检指标");
		Cell cell4 = setTableBlueBy12("检查值");
		Cell cell5 = setTableBlueBy12("体检标准值");
		Cell cell6 = setTableBlueBy12("重要程度");
		Cell cell7 = setTableBlueBy12("对比结果");
		Cell cell8 = setTableBlueBy12("错误信息");
		Cell cell9 = setTableBlueBy12("指标说明");
		
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		table.addCell(cell4);
		table.addCell(cell5);
		table.addCell(cell6);
		table.addCell(cell7);
		table.addCell(cell8);
		table.addCell(cell9);
		
		// Sorts the caller's list in place, so server groups come out in ascending key order.
		Collections.sort(tnolist);
		//循环拿各数据
		for(int i=0; i<tnolist.size(); i++) {
			String key = tnolist.get(i);
			// Every key in tnolist must have a list in tnomap, or size() fails here; an empty list
			// adds no rows for that key.
			List<InspectResultVO> list = tnomap.get(key);
			int num = list.size();
			for(int j=0; j<num; j++) {
				InspectResultVO result = list.get(j);
				if(j==0) {
					Cell cellServertype = setTableBy12(result.getServertype());
					Cell cellServerip = setTableBy12(result.getServerip());
					// The type and server cells span all num rows of this group, so they are added
					// only on the first row and later rows add just the other 7 cells. With 3
					// results the group adds 9 cells, then 7, then 7.
					cellServertype.setRowspan(num);
					cellServerip.setRowspan(num);
					table.addCell(cellServertype);
					table.addCell(cellServerip);
				}
				Cell cellTarget_name = setTableBy12(result.getTargetname());
				Cell cellInspect_value = setTableBy12(result.getResultvalue());
				Cell cellTargetvalue = setTableBy12(result.getTargetvalue());
				Cell cellTargetimportance ;
				int importance = result.getTargetimportance();
				// Importance above 1 is 严重 in red; 1, 0 and negatives are 一般 in blue.
				if(importance>1) {
					cellTargetimportance = setTableBy12("严重", Color.RED);
				}else {
					cellTargetimportance = setTableBy12("一般", Color.BLUE);
				}
				// The comparison result is always drawn in red here, unlike the plain table.
				Cell cellCompareresult = setTableBy12(result.getCompareresult(), Color.RED);
				String errMsg = result.getFailmessage();
				// A fail message holding the success text is blanked so only real errors show; a
				// null message is passed on unchanged.
				if(errMsg!=null && errMsg.contains("体检指标执行成功")) {
					errMsg = "";
				}
				Cell cellFailmessage = setTableBy12(errMsg);
				Cell cellTargetdesc = setTableBy12(result.getTargetdesc());
				
				table.addCell(cellTarget_name);
				table.addCell(cellInspect_value);
				table.addCell(cellTargetvalue);
				table.addCell(cellTargetimportance);
				table.addCell(cellCompareresult);
				table.addCell(cellFailmessage);
				table.addCell(cellTargetdesc);
			}
		}
		return table;
	}
	
	//技术指标的列表
	private static Table setTechInspecTableRed(List<String> tyeslist, Map<String, List<InspectResultVO>> tyesmap) {
		Table table = null;
		// 设置列宽
		float[] widths = new float[] { 60f, 60f, 60f, 60f, 60f, 60f, 98f };
		// 指定列数
		try {
			table = new Table(7);
			table.setWidths(widths);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		Cell cell1 = setTableBlueBy12("服务器类型");
		Cell cell2 = setTableBlueBy12("服务器");
		Cell cell3 = setTableBlueBy12("体检指标");
		Cell cell4 = setTableBlueBy12("检查值");
		Cell cell5 = setTableBlueBy12("标准值");
		Cell cell6 = setTableBlueBy12("对比结果");
		Cell cell7 = setTableBlueBy12("指标说明");
		
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		table.addCell(cell4);
		table.addCell(cell5);
		table.addCell(cell6);
		table.addCell(cell7);
		
		Collections.sort(tyeslist);
		//循环拿各数据
		for(int i=0; i<tyeslist.size(); i++) {
			String key = tyeslist.get(i);
			// Every key in tyeslist must have a list in tyesmap; the type and server cells below
			// span the group, so later rows add only 5 cells.
			List<InspectResultVO> list = tyesmap.get(key);
			int num = list.size();
			for(int j=0; j<num; j++) {
				InspectResultVO result = list.get(j);
				if(j==0) {
					Cell cellServertype = setTableBy12(result.getServertype());
					Cell cellServerip = setTableBy12(result.getServerip());
					cellServertype.setRowspan(num);
					cellServerip.setRowspan(num);
					table.addCell(cellServertype);
					table.addCell(cellServerip);
				}
				Cell cellTarget_name = setTableBy12(result.getTargetname());
				Cell cellInspect_value = setTableBy12(result.getResultvalue());
				Cell cellTargetvalue = setTableBy12(result.getTargetvalue());
				Cell cellCompareresult = setTableBy12(result.getCompareresult());
				Cell cellTargetdesc = setTableBy12(result.getTargetdesc());
				
				table.addCell(cellTarget_name);
				table.addCell(cellInspect_value);
				table.addCell(cellTargetvalue);
				table.addCell(cellCompareresult);
				table.addCell(cellTargetdesc);
			}
		}
		return table;
	}
	
	//补丁扫描明细
	private static Element setPatchScanTable(List<InspectResultPatchVO> patchList) {
		boolean needTipFlag = false;
		
		Table table = null;
		// 设置列宽
		float[] widths = new float[] { 60f, 60f, 60f, 60f, 60f, 60f, 60f, 60f, 60f };
		// 指定列数
		try {
			table = new Table(9);
			table.setWidths(widths);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		Cell cell1 = setTableBlueBy12("服务器");
		Cell cell2 = setTableBlueBy12("安全补丁编码");
		Cell cell3 = setTableBlueBy12("安全补丁名称");
		Cell cell4 = setTableBlueBy12("安全补丁描述");
		Cell cell5 = setTableBlueBy12("安装状态");
		Cell cell6 = setTableBlueBy12("安全补丁级别");
		Cell cell7 = setTableBlueBy12("安装时间");
		Cell cell8 = setTableBlueBy12("依赖补丁");
		Cell cell9 = setTableBlueBy12("提供者");
		
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		table.addCell(cell4);
		table.addCell(cell5);
		table.addCell(cell6);
		table.addCell(cell7);
		table.addCell(cell8);
		table.addCell(cell9);
		
		// Sorts the caller's list in place by the VO's natural order, which sets both the server
		// order and the row order below.
		Collections.sort(patchList);

		//遍历补丁的服务器
		List<String> list = new ArrayList<String>();
		// The list keeps servers in the order they first appear in the sorted patches, which the
		// HashMap alone would not keep; within one server, patches stay in sorted order.
		Map<String, List<InspectResultPatchVO>> map = new HashMap<String, List<InspectResultPatchVO>>();
		for(InspectResultPatchVO patch : patchList) {
			String server = patch.getServerinfo();
			if (!list.contains(server)) {
				list.add(server);
			}
			List<InspectResultPatchVO> plist = map.get(server);
			if(plist==null) {
				plist = new ArrayList<InspectResultPatchVO>();
				map.put(server, plist);
			}
			plist.add(patch);
		}
		
		for(int i=0; i<list.size(); i++) {
			String key = list.get(i);
			List<InspectResultPatchVO> plist = map.get(key);
			
			int num = plist.size();
			for(int j=0; j<num; j++) {
				InspectResultPatchVO patch = plist.get(j);
				
				if(j==0) {
					Cell cellServer = setTableBy12(patch.getServerinfo());
					// The server cell spans the group's rows, so later rows add only the 8 other
					// cells; a server with 2 patches adds 9 cells, then 8.
					cellServer.setRowspan(num);
					table.addCell(cellServer);
				}
				Cell cellCode = setTableBy12(patch.getPatchcode());
				Cell cellName = setTableBy12(patch.getPatchname());
				Cell cellDesc = setTableBy12(patch.getPatchdesc());
				
				Cell cellInstallStatus;
				int status = patch.getHasinstalled();
				// Status 0 and any value outside 1 to 5 both show as 其它 in red; status 2 is
				// installed with an asterisk.
				if(status==0){
					cellInstallStatus = setTableBy12("其它", hColor);
				}else if(status==1){
					cellInstallStatus = setTableBy12("已安装", lColor);
				}else if(status==2){
					cellInstallStatus = setTableBy12("已安装"+"*", lColor);
				}else if(status==3){
					cellInstallStatus = setTableBy12("补丁待更新", hColor);
				}else if(status==4){
					cellInstallStatus = setTableBy12("补丁存疑", mColor);
				}else if(status==5){
					cellInstallStatus = setTableBy12("未安装", hColor);
				}else{
					cellInstallStatus = setTableBy12("其它", hColor);
				}
				
				Cell cellLevel;
				int level = patch.getPatchlevel();
				// Levels 4 and 3 are red and 2 is yellow; any other value, including 0 or a
				// negative, is shown as low in green.
				if (level == 4) {
					cellLevel = setTableBy12(PatchPriority.CRITICAL.getName(), hColor);
				} else if (level == 3) {
					cellLevel = setTableBy12(PatchPriority.HIGH.getName(), hColor);
				} else if (level == 2) {
					cellLevel = setTableBy12(PatchPriority.MIDDLE.getName(), mColor);
				} else {
					cellLevel = setTableBy12(PatchPriority.LOW.getName(), lColor);
				}
				
				String installtime = patch.getInstalltime();
				// The placeholder is used only for statuses 1 to 4; an empty time with status 0, 5
				// or any other value is printed as given. The flag adds the footnote marked ①
				// below the loop.
				if(StringUtils.isEmpty(installtime) && (status==1 | status==2| status==3| status==4)) {
					installtime = "未获取到补丁安装时间（注释①）";
					needTipFlag = true;
				}
				Cell cellInstalltime = setTableBy12(installtime);
				
				Cell cellDpatchname = setTableBy12(patch.getDpatchname());
				Cell cellProvider = setTableBy12(patch.getProvider());
				
				table.addCell(cellCode);
				table.addCell(cellName);
				table.addCell(cellDesc);
				table.addCell(cellInstallStatus);
				table.addCell(cellLevel);
				table.addCell(cellInstalltime);
				table.addCell(cellDpatchname);
				table.addCell(cellProvider);
			}
		}
		
		// With a footnote the result is a paragraph holding the tip text and then the table,
		// otherwise the bare table, so callers get either kind of Element.
		if(needTipFlag) {
			String installtimeTip = "【注释①】未获取到补丁安装时间，可能的原因如下：\n"
					+ "            1、补丁不是通过云巡检工具安装（如手动替换补丁文件或补丁为方案类型）\n"
					+ "            2、获取补丁安装时间异常（详见云巡检客户端日志文件）\n"
					+ "            3、当前检测记录是历史数据\n";
			
	        // The tip sits above the table in 8pt text, indented by 10.
	        Paragraph sptip = new Paragraph("\n            "+installtimeTip, ReportWordUtils.setFont(8F));
	        sptip.setIndentationLeft(10);
			sptip.add(table);
			return sptip;
		}else {
			return table;
		}
	}
	
	//补丁扫描明细（含产品盘）
	private static Element setPatchScanTableUlt(List<InspectResultPatchVO> patchList) {
		Table table = null;
		// 设置列宽
		float[] widths = new float[] { 60f, 60f, 60f, 60f, 60f, 60f, 60f, 60f, 60f };
		// 指定列数
		try {
			table = new Table(9);
			table.setWidths(widths);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		Cell cell1 = setTableBlueBy12("服务器");
		Cell cell2 = setTableBlueBy12("产品盘");
		Cell cell3 = setTableBlueBy12("安全补丁编码");
		Cell cell4 = setTableBlueBy12("安全补丁名称");
		Cell cell5 = setTableBlueBy12("安全补丁描述");
		Cell cell6 = setTableBlueBy12("安装状态");
		Cell cell7 = setTableBlueBy12("安全补丁级别");
		Cell cell8 = setTableBlueBy12("安装时间");
		Cell cell9 = setTableBlueBy12("提供者");
		
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		table.addCell(cell4);
		table.addCell(cell5);
		table.addCell(cell6);
		table.addCell(cell7);
		table.addCell(cell8);
		table.addCell(cell9);
		
		Collections.sort(patchList);

		//遍历补丁的服务器
		List<String> list = new ArrayList<String>();
		Map<String, List<InspectResultPatchVO>> map = new HashMap<String, List<InspectResultPatchVO>>();
		for(InspectResultPatchVO patch : patchList) {
			String server = patch.getServerinfo();
			if (!list.contains(server)) {
				list.add(server);
			}
			List<InspectResultPatchVO> plist = map.get(server);
			if(plist==null) {
				plist = new ArrayList<InspectResultPatchVO>();
				map.put(server, plist);
			}
			plist.add(patch);
		}
		
		for(int i=0; i<list.size(); i++) {
			String key = list.get(i);
			List<InspectResultPatchVO> plist = map.get(key);
			
			int num = plist.size();
			for(int j=0; j<num; j++) {
				InspectResultPatchVO patch = plist.get(j);
				
				if(j==0) {
					Cell cellServer = setTableBy12(patch.getServerinfo());
					// The server cell spans the group's rows, so later rows add only the 8 other
					// cells, starting with the disk cell.
					cellServer.setRowspan(num);
					table.addCell(cellServer);
				}
				Cell cellDisk = setTableBy12(patch.getDiskinfo());
				Cell cellCode = setTableBy12(patch.getPatchcode());
				Cell cellName = setTableBy12(patch.getPatchname());
				Cell cellDesc = setTableBy12(patch.getPatchdesc());
				
				Cell cellInstallStatus;
				int status = patch.getHasinstalled();
				if(status==0){
					cellInstallStatus = setTableBy12("其它", hColor);
				}else if(status==1){
					cellInstallStatus = setTableBy12("已安装", lColor);
				}else if(status==2){
					cellInstallStatus = setTableBy12("已安装"+"*", lColor);
				}else if(status==3){
					cellInstallStatus = setTableBy12("补丁待更新", hColor);
				}else if(status==4){
					cellInstallStatus = setTableBy12("补丁存疑", mColor);
				}else if(status==5){
					cellInstallStatus = setTableBy12("未安装", hColor);
				}else{
					cellInstallStatus = setTableBy12("其它", hColor);
				}
				
				Cell cellLevel;
				int level = patch.getPatchlevel();
				if (level == 4) {
					cellLevel = setTableBy12(PatchPriority.CRITICAL.getName(), hColor);
				} else if (level == 3) {
					cellLevel = setTableBy12(PatchPriority.HIGH.getName(), hColor);
				} else if (level == 2) {
					cellLevel = setTableBy12(PatchPriority.MIDDLE.getName(), mColor);
				} else {
					cellLevel = setTableBy12(PatchPriority.LOW.getName(), lColor);
				}
				
				Cell cellInstalltime = setTableBy12(patch.getInstalltime());
				Cell cellProvider = setTableBy12(patch.getProvider());
				
				table.addCell(cellDisk);
				table.addCell(cellCode);
				table.addCell(cellName);
				table.addCell(cellDesc);
				table.addCell(cellInstallStatus);
				table.addCell(cellLevel);
				table.addCell(cellInstalltime);
				table.addCell(cellProvider);
			}
		}

		return table;
	}
}
