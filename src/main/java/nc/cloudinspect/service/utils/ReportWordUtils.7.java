package nc.cloudinspect.service.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.rtf.style.RtfParagraphStyle;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.ui.vo.SAppMonthCheckInfoVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportWordUtils {
	private static Logger logger = LogManager.getLogger(ReportWordUtils.class);

	private String filePath = "";

	private boolean vflag = false;

	private Element setResultInfo(String errMsg) {
		Paragraph resultTxt = null;
		// Null or empty means nothing went wrong but nothing was found, so the neutral no-data
		// text is shown rather than a red error.
		if(StringUtils.isEmpty(errMsg)) {
			resultTxt = new Paragraph("         体检未查询到数据！", setFont(10));
		}else {
			resultTxt = new Paragraph("         "+errMsg, setFont(10, Font.NORMAL,Color.RED));
		}
		// Every result paragraph uses the same indentation and trailing spacing, so the sections
		// line up under their titles.
		resultTxt.setIndentationLeft(12f);
		resultTxt.setSpacingAfter(10f);
		return resultTxt;
	}

	private Element setResultInfo(InspectResultVO result) {
		Paragraph resultTxt = new Paragraph("         "+result.getApptargetvalue(), setFont(10));
		resultTxt.setIndentationLeft(12f);
		resultTxt.setSpacingAfter(10f);
		return resultTxt;
	}

	private Element setResultInfo(InspectResultVO result,String dirPath) {
		String fileName = result.getApptargetvalue();
		String errMsg = null;
		// A null file name means no result file was recorded. The stored failure message, when
		// present, is appended to the error text.
		if(fileName == null) {
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();
			if(!StringUtils.isEmpty(failmsg)) {
				errMsg += failmsg;
			}
		}else {
			File f = new File(filePath + "/" + fileName);
			if(!f.exists()) {
				errMsg = "体检结果记录文件丢失！";
			}else {
				// The source path joins with "/" but the target does not, so dirPath must already
				// end with a separator. For example, "out/" plus "a.txt" gives "out/a.txt".
				File nf = new File(dirPath + fileName);
				try {
					// A failed copy is only logged, and the paragraph still points the reader to
					// the file in the archive.
					FileUtils.copyFile(f, nf);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		Paragraph resultTxt = null;
		if(StringUtils.isEmpty(errMsg)) {
			resultTxt = new Paragraph("         （详细信息请查看体检报告压缩包中"+fileName+"的内容）", setFont(10));
		}else {
			resultTxt = new Paragraph("         "+errMsg, setFont(10, Font.NORMAL,Color.RED));
		}
		resultTxt.setIndentationLeft(12f);
		resultTxt.setSpacingAfter(10f);
		return resultTxt;
	}

	private Element setSAPPInspTable(InspectResultVO result){
		List<SAppMonthCheckInfoVO> list = new ArrayList<>();
		String fileName = result.getApptargetvalue();
		String errMsg = null;
		// Same null and missing-file handling as the file-copy variant above. Here the file is
		// parsed rather than copied.
		if(fileName == null) {
			errMsg = "体检结果记录文件不存在！";
			String failmsg = result.getFailmessage();
			if(!StringUtils.isEmpty(failmsg)) {
				errMsg += failmsg;
			}
		}else {
			File f = new File(filePath + "/" + fileName);
			if(!f.exists()) {
				errMsg = "体检结果记录文件丢失！";
			}else {
				// The whole file is read into a single buffer sized from its length and decoded
				// with the platform default charset.
				int length = (int)f.length();
				byte[] dd = new byte[length];
				// 读入多个字节到字节数组中
				FileInputStream in = null;
				try {
					in = new FileInputStream(f);
					in.read(dd);
					String d = new String(dd);
					JSONArray jsonArr = JSONArray.parseArray(d, new Feature[0]);
					for(int i=0;i<jsonArr.size();i++){
						JSONObject json = jsonArr.getJSONObject(i);
						// The first empty object ends the read; any entries after it are ignored.
						if(json.isEmpty()){
							break;
						}
						SAppMonthCheckInfoVO info = new SAppMonthCheckInfoVO();
						info.setOrgcode(json.getString(SAppMonthCheckInfoVO.ORGCODE));
						info.setOrgname(json.getString(SAppMonthCheckInfoVO.ORGNAME));
						info.setBillType(json.getString(SAppMonthCheckInfoVO.BILLTYPE));
						info.setCheckValue(json.getString(SAppMonthCheckInfoVO.CHECKVALUE));
						info.setCompareValue(json.getString(SAppMonthCheckInfoVO.COMPAREVALUE));
						info.setDifValue(json.getString(SAppMonthCheckInfoVO.DIFVALUE));
						list.add(info);
					}
				} catch (Exception e) {
					// Any read or parse failure becomes the displayed message. Rows parsed before
					// the failure are still kept in the list.
					errMsg = "读取体检结果记录文件失败："+e.getMessage();
					logger.error(errMsg,e);
				} finally{
					if(in != null) {
						try {
							in.close();
						} catch (Exception e2) {
							logger.error("[文件读取输入流关闭]-存在异常: "+e2.getMessage());
						}
					}
				}
			}
		}
		//业务数据不为空，则生成表格
		int num = list.size();
		// With no rows, the reader shows errMsg in red. A null errMsg, as with a parsed but empty
		// array, shows the fixed no-data text instead.
		if(num < 1) {
			return setResultInfo(errMsg);
		}
		Table table = null;
		try {
			table = new Table(6);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		Cell cell1;
		Cell cell2;
		// vflag only switches the first two headers between company and organization wording.
		if(vflag) {
			cell1 = setTableBlueBy12("公司编码");
			cell2 = setTableBlueBy12("公司名称");
		}else {
			cell1 = setTableBlueBy12("组织编码");
			cell2 = setTableBlueBy12("组织名称");
		}
		Cell cell3 = setTableBlueBy12("单据类型");
		Cell cell4 = setTableBlueBy12("检查业务量");
		Cell cell5 = setTableBlueBy12("比较业务量");
		Cell cell6 = setTableBlueBy12("增减量");
		table.addCell(cell1);
		table.addCell(cell2);
		table.addCell(cell3);
		table.addCell(cell4);
		table.addCell(cell5);
		table.addCell(cell6);
		String targetCode = result.getTargetcode();
		boolean flag = true;
		// For these three target codes every row gets its own code and name cells instead of the
		// paired rowspan layout.
		if(StringUtils.equals(targetCode, "SAPPFIFA001")
				|| StringUtils.equals(targetCode, "SAPPFIERM001")
				|| StringUtils.equals(targetCode, "SAPPFIERM002")){
			flag = false;
		}
		int len = 2;
		for (int j = 0; j < list.size(); j++) {
			Cell codeCell = setTableBy12(list.get(j).getOrgcode());
			Cell nameCell = setTableBy12(list.get(j).getOrgname());
			Cell billTypeCell = setTableBy12(list.get(j).getBillType());
			Cell checkCell = setTableBy12(list.get(j).getCheckValue());
			Cell compareCell = setTableBy12(list.get(j).getCompareValue());
			Cell dValueCell = setTableBy12(list.get(j).getDifValue());
			// Code and name cells are added only on every second row (j = 0, 2, 4, …) with a
			// rowspan of 2, so the rows must come in pairs per organization. Rows 0 and 1 share
			// one code/name cell, and row 1 adds only its last four cells. An odd row count leaves
			// the last spanned cell reaching past the final row.
			if(flag) {
				if (j % len == 0) {
					codeCell.setRowspan(len);
					nameCell.setRowspan(len);
					table.addCell(codeCell);
					table.addCell(nameCell);
				}
			}else {
				table.addCell(codeCell);
				table.addCell(nameCell);
			}
			table.addCell(billTypeCell);
			table.addCell(checkCell);
			table.addCell(compareCell);
			table.addCell(dValueCell);
		}
		return table;
	}

	private void addElement(Document document,String titleStr,Element element) {
		Paragraph title = new Paragraph(titleStr);
		title.setIndentationLeft(6f);
		title.setFont(heading_4());
		try {
			// A Paragraph goes in as its own block after the title. Anything else, such as a
			// table, is nested inside the title paragraph. Add failures are logged and the
			// remaining report continues.
			if(element instanceof Paragraph){
				document.add(title);
				document.add(element);
			}else{
				title.add(element);
				document.add(title);
			}
		} catch (Exception e1) {
			logger.error(e1.getMessage(),e1);
		}
	}

	private Document appPdf(InspectResultVO result,Document document, String dirPath) {
		String prefix = "      ";
		// Chooses the section title and builder by target id from 53 to 91. Several ids share a
		// builder, and any other id adds nothing to the document.
		if (result.getTargetid().longValue() == 53) {
			addElement(document, prefix + "功能节点操作时间分析", setNcOnlinetimeDis(result));
		} else if (result.getTargetid().longValue() == 54) {
			addElement(document, prefix + "在线时段分布", setNcOnlinetimeDis(result));
		} else if (result.getTargetid().longValue() == 55) {
			addElement(document, prefix + "产品版本", setResultInfo(result));
		} else if (result.getTargetid().longValue() == 56) {
			addElement(document, prefix + "模块启用情况", setEnabledModulesTable(result));
		} else if (result.getTargetid().longValue() == 57) {
			addElement(document, prefix + "业务表数据量大小top20", setTableSpace(result));
		} else if (result.getTargetid().longValue() == 58) {
			addElement(document, prefix + "附件表使用情况", setFileSystemTable(result));
		} else if (result.getTargetid().longValue() == 59) {
			addElement(document, prefix + "总账模块启用情况", setGlModuleTable(result));
		} else if (result.getTargetid().longValue() == 60) {
			addElement(document, prefix + "各公司本位币检查", setLocalCurrency(result));
		} else if (result.getTargetid().longValue() == 61) {
			addElement(document, prefix + "各账簿自建科目检查",
					setResultInfo(result,dirPath));
		} else if (result.getTargetid().longValue() == 62) {
			addElement(document, prefix + "各账簿凭证数量情况", setBookNumTable(result));
		} else if (result.getTargetid().longValue() == 63) {
			addElement(document, prefix + "凭证原币本币不一致的数据检查", setLocalCurInconsist(result));
		} else if (result.getTargetid().longValue() == 64) {
			addElement(document, prefix + "导入凭证数据不规则小数检查", setImportDataIrregular(result));
		} else if (result.getTargetid().longValue() == 65) {
			addElement(document, prefix + "账簿期初建账及结账情况", setBookandClosing(result));
		} else if (result.getTargetid().longValue() == 66) {
			addElement(document, prefix + "各公司应收管理模块启用情况", setReceManage(result));
		} else if (result.getTargetid().longValue() == 67) {
			addElement(document, prefix + "各公司应付管理模块启用情况", setReceManage(result));
		} else if (result.getTargetid().longValue() == 68) {
			addElement(document, prefix + "各公司固定资产模块启用情况",
					setReceManage(result));
		} else if (result.getTargetid().longValue() == 69) {
			addElement(document, prefix + "各公司固定资产卡片数量", setFixedAssetCards(result));
		} else if (result.getTargetid().longValue() == 70) {
			addElement(document, prefix + "存货核算模块启用情况",
					setReceManage(result));
		} else if (result.getTargetid().longValue() == 71) {
			addElement(document, prefix + "各公司月末结账情况", setAccountsCheck(result));
		} else if (result.getTargetid().longValue() == 72) {
			addElement(document, prefix + "存货核算业务单据数量分布",
					setInventoryNum(result));
		} else if (result.getTargetid().longValue() == 73) {
			addElement(document, prefix + "存货核算业务单据按公司分布情况",
					setinventoryOrderByOrg(result));
		} else if (result.getTargetid().longValue() == 74) {
			addElement(document, prefix + "存货核算业务单据按年度分布情况",
					setOrderWithYear(result));
		} else if (result.getTargetid().longValue() == 75) {
			addElement(document, prefix + "采购管理模块启用情况", setReceManage(result));
		} else if (result.getTargetid().longValue() == 76) {
			addElement(document, prefix + "采购订单总量", setOrderInfo(result));
		} else if (result.getTargetid().longValue() == 77) {
			addElement(document, prefix + "采购订单按公司分布情况",
					setinventoryOrderByOrg(result));
		} else if (result.getTargetid().longValue() == 78) {
			addElement(document, prefix + "采购订单按年度分布情况",
					setOrderWithYear(result));
		} else if (result.getTargetid().longValue() == 79) {
			addElement(document, prefix + "未关闭采购订单数量（总体）",
					setResultInfo(result,dirPath));
		} else if (result.getTargetid().longValue() == 80) {
			addElement(document, prefix + "未关闭采购订单数量（明细）",
					setResultInfo(result, dirPath));
		} else if (result.getTargetid().longValue() == 81) {
			addElement(document, prefix + "销售管理模块启用情况", setReceManage(result));
		} else if (result.getTargetid().longValue() == 82) {
			addElement(document, prefix + "销售订单总量", setOrderInfo(result));
		} else if (result.getTargetid().longValue() == 83) {
			addElement(document, prefix + "销售订单按公司分布情况",
					setinventoryOrderByOrg(result));
		} else if (result.getTargetid().longValue() == 84) {
			addElement(document, prefix + "销售订单按年度分布情况",
					setOrderWithYear(result));
		} else if (result.getTargetid().longValue() == 85) {
			addElement(document, prefix + "未关闭销售订单数量（总体）",
					setResultInfo(result,dirPath));
		} else if (result.getTargetid().longValue() == 86) {
			addElement(document, prefix + "未关闭销售订单数量（明细）",
					setResultInfo(result,dirPath));
		} else if (result.getTargetid().longValue() == 87) {
			addElement(document, prefix + "库存管理模块启用情况", setReceManage(result));
		} else if (result.getTargetid().longValue() == 88) {
			addElement(document, prefix + "库存业务单据数量分布",
					setInventoryNum(result));
		} else if (result.getTargetid().longValue() == 89) {
			addElement(document, prefix + "库存业务单据按公司分布情况",
					setinventoryOrderByOrg(result));
		} else if (result.getTargetid().longValue() == 90) {
			addElement(document, prefix + "库存业务单据按年度分布情况",
					setOrderWithYear(result));
		} else if (result.getTargetid().longValue() == 91) {
			addElement(document, prefix + "库存月结预警是否启用",
					setResultInfo(result));
		}
		return document;
	}

	private RtfParagraphStyle RtfStyle1() {
		// This configures the library's shared STYLE_HEADING_1 instance rather than a copy, so the
		// settings stay on that style for later uses too. The same holds for the heading 2 and 3
		// styles below.
		RtfParagraphStyle rtfGsBt1 = RtfParagraphStyle.STYLE_HEADING_1;
		rtfGsBt1.setAlignment(0);
		rtfGsBt1.setStyle(Font.BOLD);
		rtfGsBt1.setSize(20f);
		return rtfGsBt1;
	}

	private RtfParagraphStyle RtfStyle2() {
		RtfParagraphStyle rtfGsBt1 = RtfParagraphStyle.STYLE_HEADING_2;
		rtfGsBt1.setAlignment(0);
		rtfGsBt1.setStyle(Font.BOLD);
		rtfGsBt1.setSize(18f);
		return rtfGsBt1;
	}

	private RtfParagraphStyle RtfStyle3() {
		RtfParagraphStyle rtfGsBt1 = RtfParagraphStyle.STYLE_HEADING_3;
		rtfGsBt1.setAlignment(0);
		rtfGsBt1.setStyle(Font.BOLD);
		rtfGsBt1.setSize(16f);
		return rtfGsBt1;
	}

	private RtfParagraphStyle heading_4() {
		// Builds a new style on each call, based on "Normal", so callers do not share one
		// instance.
		RtfParagraphStyle heading_4 = new RtfParagraphStyle("heading 4","Normal");
		heading_4.setAlignment(0);
		heading_4.setStyle(Font.BOLD);
		heading_4.setSize(14f);
		return heading_4;
	}

	private RtfParagraphStyle heading_5() {
		RtfParagraphStyle heading_5 = new RtfParagraphStyle("heading 5","Normal");
		heading_5.setAlignment(0);
		heading_5.setStyle(Font.BOLD);
		heading_5.setSize(12f);
		return heading_5;
	}

	/**
	 * Header cell with bold 11 pt white text on a blue background, centered both ways.
	 */
	private static Cell setTableBlueBy12(String name) {
		Cell cell = null;
		try {
			cell = new Cell(new Phrase(name, setFont(11, Font.BOLD, Color.WHITE)));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBackgroundColor(new Color(43,188,224));
		return cell;
	}

	private static Cell setTableBy12(String name) {
		Cell cell = null;
		try {
			cell = new Cell(new Phrase(name, setFont(10)));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBackgroundColor(Color.WHITE);
		return cell;
	}

	private static Cell setTableBy12(String name, Color color) {
		Cell cell = null;
		try {
			cell = new Cell(new Phrase(name, setFont(10,Font.NORMAL, color)));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBackgroundColor(Color.WHITE);
		return cell;
	}
}
