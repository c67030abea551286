package nc.cloudinspect.service.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.lowagie.text.Cell;
import com.lowagie.text.Element;
import com.lowagie.text.Table;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import nc.cloudinspect.service.enums.PatchPriority;
import nc.cloudinspect.service.vo.InspectResultPatchVO;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectResultVulVO;
import nc.cloudinspect.ui.vo.AppFilesystemInfoVO;
import nc.cloudinspect.ui.vo.AppGlMouldeInfoVO;
import nc.cloudinspect.ui.vo.AppTop20InfoVO;
import nc.cloudinspect.ui.vo.EnabledModulesInfoVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the iText tables for the inspection report. The patch, vulnerability and failed-indicator
 * tables come from value objects; the module, tablespace, attachment and general ledger tables
 * come from JSON result files under filePath.
 */
public class ReportWordUtils {
	private static Logger logger = LogManager.getLogger(ReportWordUtils.class);
	private String filePath = "";// 体检结果记录文件所在目录
	private boolean vflag = false;//为true时表头显示公司，否则显示组织
	private static Color hColor = new Color(241, 43, 50);// 高
	private static Color mColor = new Color(255, 166, 0);// 中
	private static Color lColor = new Color(32, 178, 170);// 低

	/**
	 * Groups patches by server and writes one row per patch, with the install status colored by
	 * severity.
	 */
	private static Table setPatchScanLogTable(List<InspectResultPatchVO> patchList) {
		Table table = null;
		// 设置表格宽度
		float[] widths = { 60f, 60f, 60f, 60f, 60f, 120f };
		try {
			table = new Table(6);
			table.setWidths(widths);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		Cell cell1 = ReportWordUtils.setTableBlueBy12("服务器");
		Cell cell2 = ReportWordUtils.setTableBlueBy12("安全补丁编码");
		Cell cell3 = ReportWordUtils.setTableBlueBy12("安全补丁名称");
		Cell cell4 = ReportWordUtils.setTableBlueBy12("安装状态");
		Cell cell5 = ReportWordUtils.setTableBlueBy12("安装时间");
		Cell cell6 = ReportWordUtils.setTableBlueBy12("补丁异常日志");
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		table.addCell(cell4);
		table.addCell(cell5);
		table.addCell(cell6);
		// Sorting comes before grouping so servers are listed in the order their first patch
		// appears after sorting. Each server's patches keep that sorted order within the group.
		Collections.sort(patchList);
		List<String> list = new ArrayList<String>();
		Map<String, List<InspectResultPatchVO>> map = new HashMap<String, List<InspectResultPatchVO>>();
		for(InspectResultPatchVO patch : patchList) {
			String server = patch.getServerinfo();
			if(!list.contains(server)) {
				list.add(server);
			}
			List<InspectResultPatchVO> plist = map.get(server);
			if(plist == null) {
				plist = new ArrayList<InspectResultPatchVO>();
				map.put(server, plist);
			}
			plist.add(patch);
		}
		for(int i = 0;i < list.size();i++) {
			String key = list.get(i);
			List<InspectResultPatchVO> plist = map.get(key);
			int num = plist.size();
			for(int j = 0;j < num;j++) {
				InspectResultPatchVO patch = plist.get(j);
				if(j == 0) {
					Cell cellServer = ReportWordUtils.setTableBy12(patch.getServerinfo());
					// The server cell spans all num rows of its group, so it is added only when j
					// is 0. Every later row in the group supplies just the remaining five cells,
					// which still fills all six columns.
					cellServer.setRowspan(num);
					table.addCell(cellServer);
				}
				Cell cellCode = ReportWordUtils.setTableBy12(patch.getPatchcode());
				Cell cellName = ReportWordUtils.setTableBy12(patch.getPatchname());
				Cell cellInstallStatus = null;
				int status = patch.getHasinstalled();
				// Status 0 and any value outside 0 to 5 both render as "其它" in the high color.
				if (status == 0) {
					cellInstallStatus = ReportWordUtils.setTableBy12("其它", hColor);
				} else if (status == 1) {
					cellInstallStatus = ReportWordUtils.setTableBy12("已安装", lColor);
				} else if (status == 2) {
					cellInstallStatus = ReportWordUtils.setTableBy12("已安装*", lColor);
				} else if (status == 3) {
					cellInstallStatus = ReportWordUtils.setTableBy12("补丁待更新", hColor);
				} else if (status == 4) {
					cellInstallStatus = ReportWordUtils.setTableBy12("补丁存疑", mColor);
				} else if (status == 5) {
					cellInstallStatus = ReportWordUtils.setTableBy12("未安装", hColor);
				} else {
					cellInstallStatus = ReportWordUtils.setTableBy12("其它", hColor);
				}
				String installtime = patch.getInstalltime();
				// The single | evaluates every comparison, but the result is the same as checking
				// that status is 1 to 4. Only those statuses get the missing-time note; status 0,
				// 5 and unknown values keep an empty install time.
				if(StringUtils.isEmpty(installtime) && (status == 1|status == 2|status == 3|status == 4)) {
					installtime = "未获取到补丁安装时间（注释①）";
				}
				Cell cellInstalltime = ReportWordUtils.setTableBy12(installtime);
				Cell cellFilemsg = ReportWordUtils.setTableBy12(patch.getFilemessage());
				table.addCell(cellCode);
				table.addCell(cellName);
				table.addCell(cellInstallStatus);
				table.addCell(cellInstalltime);
				table.addCell(cellFilemsg);
			}
		}
		return table;
	}

	/**
	 * Writes one row per vulnerability in sorted order, with no grouping by server, unlike the
	 * patch table.
	 */
	private static Table setVulScanTable(List<InspectResultVulVO> vulList) {
		Table table = null;
		// 设置表格宽度
		float[] widths = { 60f, 60f, 60f, 60f, 60f, 60f };
		try {
			table = new Table(6);
			table.setWidths(widths);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		Cell cell1 = ReportWordUtils.setTableBlueBy12("服务器");
		Cell cell2 = ReportWordUtils.setTableBlueBy12("漏洞名称");
		Cell cell3 = ReportWordUtils.setTableBlueBy12("漏洞级别");
		Cell cell4 = ReportWordUtils.setTableBlueBy12("漏洞类型");
		Cell cell5 = ReportWordUtils.setTableBlueBy12("漏洞信息");
		Cell cell6 = ReportWordUtils.setTableBlueBy12("检测时间");
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		table.addCell(cell4);
		table.addCell(cell5);
		table.addCell(cell6);
		Collections.sort(vulList);
		for(InspectResultVulVO vul : vulList) {
			int level = vul.getVullevel();
			Cell cellLevel = null;
			// Only levels 3 and 2 are told apart; every other value, including 0 and negatives, is
			// shown as low.
			if(level == 3){
				cellLevel = ReportWordUtils.setTableBy12(PatchPriority.HIGH.getName(), hColor);
			}else if(level == 2) {
				cellLevel = ReportWordUtils.setTableBy12(PatchPriority.MIDDLE.getName(), mColor);
			}else {
				cellLevel = ReportWordUtils.setTableBy12(PatchPriority.LOW.getName(), lColor);
			}
			table.addCell(ReportWordUtils.setTableBy12(vul.getServerinfo()));
			table.addCell(ReportWordUtils.setTableBy12(vul.getVulname()));
			table.addCell(cellLevel);
			table.addCell(ReportWordUtils.setTableBy12(vul.getVultype()));
			// def1 fills the vulnerability information column and def2 the detection time column,
			// matching the header order above.
			table.addCell(ReportWordUtils.setTableBy12(vul.getDef1()));
			table.addCell(ReportWordUtils.setTableBy12(vul.getDef2()));
		}
		return table;
	}

	/**
	 * Lists each indicator that could not be inspected, with its failure message, in list order
	 * and without sorting.
	 */
	private static Table setAppNoInspecTableRed(List<InspectResultVO> appnoInspecList) {
		Table table = null;
		// 设置表格宽度
		float[] widths = { 100f, 358f};
		try {
			table = new Table(2);
			table.setWidths(widths);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		Cell cell1 = ReportWordUtils.setTableBlueBy12("体检指标");
		Cell cell2 = ReportWordUtils.setTableBlueBy12("异常信息");
		table.addCell(cell1);
		table.addCell(cell2);
		for (int i = 0; i < appnoInspecList.size(); i++) {
			Cell cellTarget_name = ReportWordUtils.setTableBy12(appnoInspecList.get(i).getTargetname());
			Cell cellmsg = ReportWordUtils.setTableBy12(appnoInspecList.get(i).getFailmessage());
			table.addCell(cellTarget_name);
			table.addCell(cellmsg);
		}
		return table;
	}
	
	/**
	 * 输出启用模块表
	 * @param result
	 * @return
	 */
	private Element setEnabledModulesTable(InspectResultVO result) {
		List<EnabledModulesInfoVO> list = new ArrayList<>();
		// 根据apptargetvalue获取的文件如果不存在则尝试获取报错信息，并输出至word
		String fileName = result.getApptargetvalue();
		String errMsg = null;
		// A null file name means no result file was recorded. The result's own fail message, if
		// present, is appended to the text.
		if (fileName == null) {
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();
			if (!StringUtils.isEmpty(failmsg)) {
				errMsg += failmsg;
			}
		} else {
			// Result file names are resolved under filePath.
			File f = new File(filePath + "/" + fileName);
			if (!f.exists()) {
				errMsg = "体检结果记录文件丢失！";
			} else {
				// The whole file is read into one buffer sized by casting its length to int, then
				// decoded with the platform default charset.
				int length = (int) f.length();
				byte[] dd = new byte[length];
				FileInputStream in = null;
				try {
					in = new FileInputStream(f);
					in.read(dd);
					String d = new String(dd);
					JSONArray jsonArr = JSONArray.parseArray(d, new Feature[0]);
					for (int i = 0; i < jsonArr.size(); i++) {
						JSONObject json = jsonArr.getJSONObject(i);
						// The first empty object ends reading; entries after it are ignored even
						// if they are not empty.
						if (json.isEmpty()) {
							break;
						}
						EnabledModulesInfoVO info = new EnabledModulesInfoVO();
						info.setCode(json.getString(EnabledModulesInfoVO.CODE));
						info.setName(json.getString(EnabledModulesInfoVO.NAME));
						info.setModules(json.getString(EnabledModulesInfoVO.MODULES));
						list.add(info);
					}
				} catch (Exception e) {
					errMsg = "读取体检结果记录文件失败：" + e.getMessage();
					logger.error(errMsg, e);
				} finally {
					if (in != null)
						try {
							in.close();
						} catch (Exception e) {
							logger.error("[文件读取输入流关闭]-存在异常: " + e.getMessage());
						}
				}
			}
		}
		// When no rows were read, a text element carrying the error replaces the table, so callers
		// get an Element of either kind.
		int num = list.size();
		// errMsg is still null here when the file was read but held an empty array or began with
		// an empty object, so setResultInfo receives null.
		if (num < 1) {
			return setResultInfo(errMsg);
		}
		Table table = null;
		// 设置表格宽度
		float[] widths = { 100f, 100f, 258f };
		try {
			table = new Table(3);
			table.setWidths(widths);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		// 1 is Element.ALIGN_CENTER, so the table is centered on the page.
		table.setAlignment(1);
		Cell cell1 = null;
		Cell cell2 = null;
		// vflag changes only the two header labels; the code and name columns are filled the same
		// way either way.
		if(vflag) {
			cell1 = ReportWordUtils.setTableBlueBy12("公司编码");
			cell2 = ReportWordUtils.setTableBlueBy12("公司名称");
		}else {
			cell1 = ReportWordUtils.setTableBlueBy12("组织编码");
			cell2 = ReportWordUtils.setTableBlueBy12("组织名称");
		}
		Cell cell3 = ReportWordUtils.setTableBlueBy12("启用模块");
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		for(int i = 0;i < list.size();i++) {
			Cell cellCompanyCode = ReportWordUtils.setTableBy12(list.get(i).getCode());
			Cell cellCompanyName = ReportWordUtils.setTableBy12(list.get(i).getName());
			Cell cellUserModule = ReportWordUtils.setTableBy12(list.get(i).getModules());
			table.addCell(cellCompanyCode);
			table.addCell(cellCompanyName);
			table.addCell(cellUserModule);
		}
		return table;
	}

	/**
	 * 输出表空间情况统计
	 * @param result
	 * @return
	 */
	private Element setTableSpace(InspectResultVO result) {
		List<AppTop20InfoVO> list = new ArrayList<>();
		// 根据apptargetvalue获取的文件如果不存在则尝试获取报错信息，并输出至word
		String fileName = result.getApptargetvalue();
		String errMsg = null;
		if (fileName == null) {
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();
			if (!StringUtils.isEmpty(failmsg)) {
				errMsg += failmsg;
			}
		} else {
			File f = new File(filePath + "/" + fileName);
			if (!f.exists()) {
				errMsg = "体检结果记录文件丢失！";
			} else {
				int length = (int) f.length();
				byte[] dd = new byte[length];
				FileInputStream in = null;
				try {
					in = new FileInputStream(f);
					in.read(dd);
					String d = new String(dd);
					JSONArray jsonArr = JSONArray.parseArray(d, new Feature[0]);
					for (int i = 0; i < jsonArr.size(); i++) {
						JSONObject json = jsonArr.getJSONObject(i);
						if (json.isEmpty()) {
							break;
						}
						AppTop20InfoVO info = new AppTop20InfoVO();
						info.setTablename(json.getString(AppTop20InfoVO.TABLENAME));
						info.setRownums(json.getString(AppTop20InfoVO.ROWNUMS));
						info.setTablesize(json.getString(AppTop20InfoVO.TABLESIZE));
						info.setSpacesize(json.getString(AppTop20InfoVO.SPACESIZE));
						list.add(info);
					}
				} catch (Exception e) {
					errMsg = "读取体检结果记录文件失败：" + e.getMessage();
					logger.error(errMsg, e);
				} finally {
					if (in != null)
						try {
							in.close();
						} catch (Exception e) {
							logger.error("[文件读取输入流关闭]-存在异常: " + e.getMessage());
						}
				}
			}
		}
		int num = list.size();
		if (num < 1) {
			return setResultInfo(errMsg);
		}
		Table table = null;
		// No widths are set here, so the four columns use the table's default layout.
		try {
			table = new Table(4);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		Cell cell1 = ReportWordUtils.setTableBlueBy12("表名称");
		Cell cell2 = ReportWordUtils.setTableBlueBy12("表行数");
		Cell cell3 = ReportWordUtils.setTableBlueBy12("表大小");
		Cell cell4 = ReportWordUtils.setTableBlueBy12("表空间大小");
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		table.addCell(cell4);
		for (int i = 0; i < list.size(); i++) {
			Cell tablenamecell = ReportWordUtils.setTableBy12(list.get(i).getTablename());
			Cell total = ReportWordUtils.setTableBy12(list.get(i).getRownums());
			Cell tablesizecell = ReportWordUtils.setTableBy12(list.get(i).getTablesize());
			Cell specesizecell = ReportWordUtils.setTableBy12(list.get(i).getSpacesize());
			table.addCell(tablenamecell);
			table.addCell(total);
			table.addCell(tablesizecell);
			table.addCell(specesizecell);
		}
		return table;
	}

	/**
	 * 输出附件大小情况统计
	 * @param result
	 * @return
	 */
	private Element setFileSystemTable(InspectResultVO result) {
		List<AppFilesystemInfoVO> list = new ArrayList<>();
		// 根据apptargetvalue获取的文件如果不存在则尝试获取报错信息，并输出至word
		String fileName = result.getApptargetvalue();
		String errMsg = null;
		if (fileName == null) {
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();
			if (!StringUtils.isEmpty(failmsg)) {
				errMsg += failmsg;
			}
		} else {
			File f = new File(filePath + "/" + fileName);
			if (!f.exists()) {
				errMsg = "体检结果记录文件丢失！";
			} else {
				int length = (int) f.length();
				byte[] dd = new byte[length];
				FileInputStream in = null;
				try {
					in = new FileInputStream(f);
					in.read(dd);
					String d = new String(dd);
					JSONArray jsonArr = JSONArray.parseArray(d, new Feature[0]);
					for (int i = 0; i < jsonArr.size(); i++) {
						JSONObject json = jsonArr.getJSONObject(i);
						if (json.isEmpty()) {
							break;
						}
						AppFilesystemInfoVO info = new AppFilesystemInfoVO();
						info.setTablename(json.getString(AppFilesystemInfoVO.TABLENAME));
						info.setTablesize(json.getString(AppFilesystemInfoVO.TABLESIZE));
						info.setFilenum(json.getString(AppFilesystemInfoVO.FILENUM));
						list.add(info);
					}
				} catch (Exception e) {
					errMsg = "读取体检结果记录文件失败：" + e.getMessage();
					logger.error(errMsg, e);
				} finally {
					if (in != null)
						try {
							in.close();
						} catch (Exception e) {
							logger.error("[文件读取输入流关闭]-存在异常: " + e.getMessage());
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
			table = new Table(3);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		Cell cell1 = ReportWordUtils.setTableBlueBy12("表名称");
		Cell cell2 = ReportWordUtils.setTableBlueBy12("表大小");
		Cell cell3 = ReportWordUtils.setTableBlueBy12("附件个数");
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		for (int i = 0; i < list.size(); i++) {
			Cell dbTableSpaceName = ReportWordUtils.setTableBy12(list.get(i).getTablename());
			Cell tablesize = ReportWordUtils.setTableBy12(list.get(i).getTablesize());
			Cell filenum = ReportWordUtils.setTableBy12(list.get(i).getFilenum());
			table.addCell(dbTableSpaceName);
			table.addCell(tablesize);
			table.addCell(filenum);
		}
		return table;
	}

	// 输出总账模块
	private Element setGlModuleTable(InspectResultVO result) {
		List<AppGlMouldeInfoVO> list = new ArrayList<>();
		// 根据apptargetvalue获取的文件如果不存在则尝试获取报错信息，并输出至word
		String fileName = result.getApptargetvalue();
		String errMsg = null;
		if (fileName == null) {
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();
			if (!StringUtils.isEmpty(failmsg)) {
				errMsg += failmsg;
			}
		} else {
			File f = new File(filePath + "/" + fileName);
			if (!f.exists()) {
				errMsg = "体检结果记录文件丢失！";
			} else {
				int length = (int) f.length();
				byte[] dd = new byte[length];
				FileInputStream in = null;
				try {
					in = new FileInputStream(f);
					in.read(dd);
					String d = new String(dd);
					JSONArray jsonArr = JSONArray.parseArray(d, new Feature[0]);
					for (int i = 0; i < jsonArr.size(); i++) {
						JSONObject json = jsonArr.getJSONObject(i);
						if (json.isEmpty()) {
							break;
						}
						AppGlMouldeInfoVO info = new AppGlMouldeInfoVO();
						info.setOrgcode(json.getString(AppGlMouldeInfoVO.ORGCODE));
						info.setOrgname(json.getString(AppGlMouldeInfoVO.ORGNAME));
						info.setBookcode(json.getString(AppGlMouldeInfoVO.BOOKCODE));
						info.setBookname(json.getString(AppGlMouldeInfoVO.BOOKNAME));
						info.setPeriod(json.getString(AppGlMouldeInfoVO.PERIOD));
						list.add(info);
					}
				} catch (Exception e) {
					errMsg = "读取体检结果记录文件失败：" + e.getMessage();
					logger.error(errMsg, e);
				} finally {
					if (in != null)
						try {
							in.close();
						} catch (Exception e) {
							logger.error("[文件读取输入流关闭]-存在异常: " + e.getMessage());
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
			table = new Table(5);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		Cell cell1 = null;
		Cell cell2 = null;
		if(vflag) {
			cell1 = ReportWordUtils.setTableBlueBy12("公司编码");
			cell2 = ReportWordUtils.setTableBlueBy12("公司名称");
		}else {
			cell1 = ReportWordUtils.setTableBlueBy12("组织编码");
			cell2 = ReportWordUtils.setTableBlueBy12("组织名称");
		}
		Cell cell3 = ReportWordUtils.setTableBlueBy12("账簿编码");
		Cell cell4 = ReportWordUtils.setTableBlueBy12("账簿名称");
		Cell cell5 = ReportWordUtils.setTableBlueBy12("启用期间");
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		table.addCell(cell4);
		table.addCell(cell5);

		for (int i = 0; i < list.size(); i++) {
			Cell orgCode = ReportWordUtils.setTableBy12(list.get(i).getOrgcode());
			Cell orgName = ReportWordUtils.setTableBy12(list.get(i).getOrgname());
			Cell bookCode = ReportWordUtils.setTableBy12(list.get(i).getBookcode());
			Cell bookName = ReportWordUtils.setTableBy12(list.get(i).getBookname());
			Cell duringUse = ReportWordUtils.setTableBy12(list.get(i).getPeriod());
			table.addCell(orgCode);
			table.addCell(orgName);
			table.addCell(bookCode);
			table.addCell(bookName);
			table.addCell(duringUse);
		}
		return table;
	}

}
