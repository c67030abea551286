package nc.cloudinspect.service.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.rtf.RtfWriter2;
import com.lowagie.text.rtf.document.RtfDocumentSettings;
import com.lowagie.text.rtf.field.RtfPageNumber;
import com.lowagie.text.rtf.field.RtfTotalPageNumber;
import com.lowagie.text.rtf.headerfooter.RtfHeaderFooter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import nc.cloudinspect.service.enums.InspectType;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectResultPatchVO;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectResultVulVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.ui.CloudInspect;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Builds the inspection report as a Word (RTF) document, from the cover page through the
 * inspection sections to the closing notes.
 */
public class ReportWordUtils {

	private static Logger logger = LogManager.getLogger(ReportWordUtils.class);

	private InspectRecordVO lastrc = null;

	private String filePath = "";
	
	private String checkperiod = "";
	
	private String compareperiod = "";
	
	private boolean vflag = false;
	
	private boolean isUltimate = false;

	private static Color hColor = new Color(241, 43, 50);

	private static Color mColor = new Color(255, 166, 0);

	private static Color lColor = new Color(32, 178, 170);

	public void createWord(InspectRecordVO record, boolean hasNormal, boolean hasError, List<String> tnolist, Map<String, List<InspectResultVO>> tnomap, 
			List<String> tyeslist, Map<String, List<InspectResultVO>> tyesmap, InspectResultVO resultem, boolean emflag, boolean patchflag, JSONArray pNumArr, 
			Map<String, List<InspectResultPatchVO>> pnoMap, Map<String, List<InspectResultPatchVO>> pyesMap, Map<String, List<InspectResultVulVO>> vnoMap,
			List<InspectResultVO> anolist, List<InspectResultVO> ayeslist, List<InspectResultVO> snolist, List<InspectResultVO> syeslist,
			int countnum, int falsenum, String docPath, String fileName) throws Exception {

		Document document = new Document(PageSize.A4); // 创建空的Word文件对象(A4纸张大小)
		// RtfWriter2 writes RTF content even though the file gets a .doc extension. An existing
		// file at this path is overwritten.
		String wordPath = docPath + File.separator + fileName + ".doc";
		String dirPath = docPath + File.separator;
		// The target directory is created when missing, so FileOutputStream does not fail on a
		// fresh path.
		if (!new File(dirPath).isDirectory()) {
			new File(dirPath).mkdirs();
		}
		RtfWriter2 writer = RtfWriter2.getInstance(document, new FileOutputStream(wordPath));
		// Headers, styles and content can only be added after open.
		document.open();

		String headerImagePath = CloudInspect.class.getResource("img/image001.png").toString();
		Image headerImage = Image.getInstance(headerImagePath); // 加入图片
		headerImage.scaleAbsolute(141, 165);// 自定义大小
		headerImage.scalePercent(20);
		Paragraph head = new Paragraph();
		head.add(headerImage);
		// Alignment 2 right-aligns the logo in the page header.
		head.setAlignment(2);
		RtfHeaderFooter footer = new RtfHeaderFooter(head);
		footer.enableBorderSide(2);
		document.setHeader(footer);

		RtfDocumentSettings settings = writer.getDocumentSettings();
		settings.registerParagraphStyle(this.heading_4());
		settings.registerParagraphStyle(this.heading_5());
		// This CJK font with a UCS-2 encoding is needed for Chinese text to render.
		BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
		new Font(bfChinese, 10, Font.BOLD);

		this.lastrc = record;
		this.filePath = this.lastrc.getReportdir();
		this.checkperiod=this.lastrc.getCheckyear()+"-"+this.lastrc.getCheckmonth();
		this.compareperiod=this.lastrc.getCompareyear()+"-"+this.lastrc.getComparemonth();
		String ncversion=this.lastrc.getNcversion();
		// Only versions starting with "5." or "NC5." set vflag.
		if(StringUtils.startsWithAny(ncversion, new CharSequence[]{"5.","NC5."})) {
			this.vflag=true;
		}
		String time = this.lastrc.getInspecttime();
		String date = changeDate(time);
		ProductInfoVO currProductInfo = CloudInspect.cloudInspectController.getCurrProductInfo();
		
		String docName = "系统体检";
		// Security-check records rename the report type, and also select the stricter star bands
		// below.
		boolean isSP = StringUtils.equals(InspectType.SP.getDesc(), this.lastrc.getType());
		if(isSP) {
			docName = "安全检测";
		}
		
		Paragraph tableHeaderCustomer = new Paragraph(currProductInfo.getCustomername(), setFont(25, Font.BOLD, Color.BLACK));
		tableHeaderCustomer.setSpacingBefore(100f);
		tableHeaderCustomer.setAlignment(Element.ALIGN_CENTER);
		document.add(tableHeaderCustomer);
		Paragraph tableHeadertitle = new Paragraph(docName+"报告", setFont(25, Font.BOLD, Color.BLACK));
		tableHeadertitle.setSpacingAfter(420f);
		tableHeadertitle.setAlignment(Element.ALIGN_CENTER);
		document.add(tableHeadertitle);
		Paragraph tableEndtitle = new Paragraph("示例厂商", setFont(20));
		tableEndtitle.setAlignment(Element.ALIGN_CENTER);
		document.add(tableEndtitle);
		Paragraph tableEndTitleDate = new Paragraph(date, setFont(20));
		tableEndTitleDate.setAlignment(Element.ALIGN_CENTER);
		tableEndTitleDate.setSpacingAfter(100f);
		document.add(tableEndTitleDate);
		document.newPage();
		
		//第二页
		Paragraph secondPageTitle = new Paragraph("尊敬的客户，您好！", setFont(12));
		document.add(secondPageTitle);
		String rscore = this.lastrc.getScore();
		// The stored score must parse as a number. A null or non-numeric value throws here and
		// aborts the whole report.
		double score=Double.valueOf(rscore);
		Paragraph bodyTitle = new Paragraph(20f, "    贵公司在"+date+"进行了"+docName+"，共检测"+countnum+"项指标，发现了"+falsenum+"个风险项。本次体检得分"+score+"。", setFont(12));
		document.add(bodyTitle);
		Table scoreStarsTable = new Table(2);
		scoreStarsTable.getDefaultCell().setBorder(0);
		Chunk scoreChunk;
		// The colour depends only on the score, not on the report type: 70 or more is green,
		// anything lower is orange.
		if (score >= 70) {
			scoreChunk = new Chunk(score+"", setFont(25, Font.NORMAL, Color.GREEN));
		} else {
			scoreChunk = new Chunk(score+"", setFont(25, Font.NORMAL, Color.ORANGE));
		}
		Cell scoreCell = new Cell(scoreChunk);
		scoreCell.setHorizontalAlignment(Element.ALIGN_CENTER);
		scoreStarsTable.addCell(scoreCell);
		String scoreStatsPath = null;

		// Security-check reports use stricter star bands (90/80/70/60) than system checks
		// (90/70/50/30). A score of 75 gives 3 stars here but 4 stars in the other branch.
		if (isSP) {
			if (score >= 90) {
				scoreStatsPath = CloudInspect.class.getResource("img/5stars.png").toString();
			} else if (score >= 80 && score < 90) {
				scoreStatsPath = CloudInspect.class.getResource("img/4stars.png").toString();
			} else if (score >= 70 && score < 80) {
				scoreStatsPath = CloudInspect.class.getResource("img/3stars.png").toString();
			} else if (score >= 60 && score < 70) {
				scoreStatsPath =  CloudInspect.class.getResource("img/2stars.png").toString();
			} else{
				scoreStatsPath =  CloudInspect.class.getResource("img/1stars.png").toString();
			}
		} else {
			if (score >= 90) {
				scoreStatsPath = CloudInspect.class.getResource("img/5stars.png").toString();
			} else if (score >= 70 && score < 90) {
				scoreStatsPath = CloudInspect.class.getResource("img/4stars.png").toString();
			} else if (score >= 50 && score < 70) {
				scoreStatsPath = CloudInspect.class.getResource("img/3stars.png").toString();
			} else if (score >= 30 && score < 50) {
				scoreStatsPath =  CloudInspect.class.getResource("img/2stars.png").toString();
			} else{
				scoreStatsPath =  CloudInspect.class.getResource("img/1stars.png").toString();
			}
		}
		if(scoreStatsPath!=null) {
			Image scoreStatsImage = Image.getInstance(scoreStatsPath);
			scoreStatsImage.setAlignment(8);
			Cell startsImageCell = new Cell();
			startsImageCell.add(scoreStatsImage);
			startsImageCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			scoreStarsTable.addCell(startsImageCell);
		}
		document.add(scoreStarsTable);
		document.add(this.createScoreStatsTable(isSP));
		
		// This flag is read before the patch summary. It changes the texts and tables in both the
		// error and normal sections below.
		this.isUltimate = CloudInspect.cloudInspectController.getIsUltimate();
		if(patchflag && null != pNumArr && pNumArr.size()>0) {
			Paragraph pNumTitle = new Paragraph(20f, "安全补丁安装信息：", setFont(14, Font.BOLD, Color.BLACK));
			pNumTitle.setSpacingBefore(20f);
			document.add(pNumTitle);

			String currProductVersion = currProductInfo.getProductname();
			// A product name of "~" is treated as empty before it is joined with the product info.
			if (StringUtils.equals("~", currProductVersion))
				currProductVersion = "";
			// All spaces are removed from the combined product text.
			String prodinfo = StringUtils.replace(currProductVersion + currProductInfo.toString(), " ", "");
			for(int i=0;i<pNumArr.size();i++) {
				JSONObject pNum = pNumArr.getJSONObject(i);
				int allNum = pNum.getIntValue("allNum");
				// Servers with no patches get neither a chart nor a description.
				if(allNum>0) {
					DefaultPieDataset datas = new DefaultPieDataset();
					datas.setValue("未安装", pNum.getIntValue("uninsNum"));
					// Patches in the doubtful state are counted as installed in the pie, so the
					// two slices always sum to insNum + uninsNum + doubtNum.
					datas.setValue("已安装", pNum.getIntValue("insNum")+pNum.getIntValue("doubtNum"));

					List<Color> colorList = new ArrayList<Color>();
					colorList.add(0, new Color(0xFF, 0x66, 0x66));
					colorList.add(1, new Color(0xCC, 0xFF, 0x66));
					JFreeChart chart = JFreeChartUtils.createPieChart("", datas, colorList);
					BufferedImage bImage = chart.createBufferedImage(500, 200);
					ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
					// A failure while rendering one server's chart or text is logged and the loop
					// moves on to the next server, so the report still completes. The stream is
					// closed in every case.
					try {
						ImageIO.write(bImage, "png", out);
						Image patchImg = Image.getInstance(out.toByteArray());
						patchImg.setSpacingBefore(20f);
						document.add(patchImg);
						
						int allHnum = pNum.getIntValue("allHnum");
						int uninsHnum = pNum.getIntValue("uninsHnum");
						int insHnum = pNum.getIntValue("insHnum");
						float percent = 0.0f;
						// Without this guard, allHnum of 0 would divide by zero.
						if(allHnum>0) {
							// The result keeps two decimals: round(ins × 10000 / all) / 100, so 7
							// of 9 installed gives round(7777.8) = 7778, shown as 77.78.
							percent = Math.round((insHnum * 10000.0f) / allHnum)/100f;
						}
						// This also covers allHnum and insHnum both being 0, so a server with no
						// high-risk patches shows 100% rather than 0.
						if(allHnum==insHnum)
							percent=100.0f;
						Paragraph pServerTitle = new Paragraph(20f, "产品信息：" + prodinfo + "\n应用服务器：" + pNum.getString("serverinfo")
							+ "\n是否正式环境：" + pNum.getString("isprod")+"\n产品目录："+pNum.getString("nchome")
							+ "\n安全补丁库版本：" + pNum.getString("spversion")
							+ "\n高危补丁类型：已安装"+insHnum+"个，未安装"+uninsHnum+"个，安装百分比"+percent+"%", setFont(12));
						// The ultimate edition builds the same text but leaves out the product
						// directory line.
						if(this.isUltimate) {
							pServerTitle = new Paragraph(20f, "产品信息：" + prodinfo + "\n应用服务器：" + pNum.getString("serverinfo")
								+ "\n是否正式环境：" + pNum.getString("isprod")
								+ "\n安全补丁库版本：" + pNum.getString("spversion")
								+ "\n高危补丁类型：已安装"+insHnum+"个，未安装"+uninsHnum+"个，安装百分比"+percent+"%", setFont(12));
						}
						pServerTitle.setAlignment(Element.ALIGN_LEFT);
						pServerTitle.setIndentationLeft(100f);
						document.add(pServerTitle);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					} finally {
						FileUtils.closeOutputStream(out);
					}
				}
			}
			// The cleanup tip is written once, after all servers, and only outside the ultimate
			// edition.
			if(!this.isUltimate) {
				String tabSpace = "    ";
				//重要提示
				String safeTip = "    重要提示：务必要清理一下任意文件上传的webshell等文件，清理方式如下：\n" + 
				tabSpace + "检查一下以下目录，手工删除掉可疑的文件，如：404.jsp、123.jsp、 7kljfd.jsp、index2.jsp等非标准产品的文件（如果有不确定的可以与标准产品目录对比确认；"
						+ " 另外根据文件创建时间和大小以及命名方式也可以判断），要检查清理的目录如下：\n" + tabSpace+"nchome\n"+
						tabSpace+"nchome\\uapim\n"+
						tabSpace+"nchome\\webapps\\nc_web\n"+
						tabSpace+"nchome\\webapps\\nc_web\\ncupload\n"+
						tabSpace+"nchome\\webapps\\nc_web\\Client\n"+
						tabSpace+"nchome\\hotwebs\\mp\\uploadFileDir\n"+
						tabSpace+"nchome\\hotwebs\\ncchr\n"+
						tabSpace+"nchome\\hotwebs\\nccloud";
				Paragraph sptip1 = new Paragraph(safeTip, setFont(12, Font.BOLD, Color.BLACK));
				sptip1.setIndentationLeft(10f);
				document.add(new Paragraph());
				document.add(sptip1);
			}
		}
		
		String prefix = "      ";
		// Top-level numbers count only the sections actually written. With no error section, the
		// normal section is numbered 1.
		int firstLevel = 0;
		if (hasError) {// 只有存在异常指标才输出
			document.newPage();
			firstLevel = firstLevel + 1;
			Paragraph catalogTitle = new Paragraph(firstLevel + ".异常指标");
			catalogTitle.setFont(RtfStyle1());
			document.add(catalogTitle);
		}
		
		// Second-level numbers increase only after a subsection is emitted, so skipped subsections
		// leave no gaps.
		int secondLevel = 1;
		// The module-enablement result goes under the error section only when iserror is "Y", and
		// under the normal section only when it is "N".
		if ((tnolist != null && tnolist.size() > 0)||(emflag && resultem!=null && resultem.getIserror().equals("Y"))) {// 只有存在异常指标才输出
			Paragraph technoTitle = new Paragraph("  "+firstLevel + "." + secondLevel + ".技术体检指标");
			technoTitle.setFont(RtfStyle2());
			document.add(technoTitle);
			secondLevel = secondLevel + 1;
			if (tnolist != null && tnolist.size() > 0) {
				Paragraph technoTitle1 = new Paragraph(prefix + "技术环境");
				technoTitle1.setFont(heading_4());
				technoTitle1.setIndentationLeft(6F);
				technoTitle1.add(this.setTechInspecErrorTable(tnolist,tnomap));
				document.add(technoTitle1);
			}
			if (emflag && resultem!=null && resultem.getIserror().equals("Y")) {
				Paragraph technoTitle2 = new Paragraph(prefix + "模块启用情况");
				technoTitle2.setFont(heading_4());
				technoTitle2.setIndentationLeft(6F);
				Paragraph textem = new Paragraph(resultem.getFailmessage(), setFont(10, Font.NORMAL, Color.RED));
				textem.setAlignment(Element.ALIGN_CENTER);
				technoTitle2.add(textem);
				document.add(technoTitle2);
			}
		}
		// pnoMap and vnoMap must not be null; unlike the lists, they are used without a null
		// check.
		if (pnoMap.size() > 0 ||vnoMap.size()>0) {
			Paragraph patchnoTitle = new Paragraph("  "+firstLevel + "." + secondLevel + ".安全检测");
			patchnoTitle.setFont(RtfStyle2());
			document.add(patchnoTitle);
			secondLevel = secondLevel + 1;
			
			// Only the PATCHSP001 entry is read from the patch maps. Other keys are ignored.
			List<InspectResultPatchVO> spList = pnoMap.get("PATCHSP001");
			if (spList != null && spList.size() > 0) {
				String titile1 = prefix + "安全补丁检测-未安装或存疑";
				if(this.isUltimate) {
					titile1 = prefix + "安全补丁检测-未安装";
				}
				Paragraph spnoTitle1 = new Paragraph(titile1);
				spnoTitle1.setFont(heading_4());
				spnoTitle1.setIndentationLeft(6F);
				
				String noTip = "        请根据补丁编码到云巡检、DSP&iSM Cloud补丁管理中搜索并下载安装。\n        温馨提示： 建议您按高中低级别的顺序分批部署补丁，在批量打补丁前务必做一次代码备份；建议晚上等非\n    业务高峰期间打补丁，部署后务必要验证一下基本功能（部署、启动、登录、基础业务），以避免影响业务系统\n    的正常使用！要清理干净任意文件上传漏洞导致的webshell等遗留文件，清理规则请详见安全扫描报告中的说明！\n";
				if(this.isUltimate) {
					noTip = "        存在未安装的安全补丁，请根据补丁编码或补丁名称搜索、下载并安装安全补丁。通用安全补丁下载地址：\n"
							+ "    云产品仓库-二三方包补丁；产品安全补丁下载地址：云产品补丁中心。";
				}
				Paragraph spnotip = new Paragraph(noTip,setFont(10));
				spnotip.setIndentationLeft(10F);
				
				String statusTip = "\n            安全补丁获取方式：\n            1.云巡检客户端：补丁管理->通版补丁->勾选安全补丁->根据补丁编码搜索；\n"
	            		+ "            2.DSP平台：访问https://dsp.vendor.example，补丁管理->补丁搜索->高级搜索->类型选择安全补丁->根据补丁编码搜索；\n"
	            		+ "            3.iSM Cloud平台：访问https://ismcloud.vendor.example，补丁管理->补丁搜索->高级搜索->类型选择安全补丁->根据补丁编码搜索。\n\n"
	            		+ "            【补丁存疑】状态说明：\n"
	            		+ "            1、如果没有客开过，可直接安装补丁。\n"
	            		+ "            2、如果客开过，需要客开研发适配后再安装补丁。\n"
	            		+ "            3、如果客开适配补丁并安装后，补丁安装状态仍为【补丁存疑】，则表示补丁已安装。";
				// The ultimate edition drops the doubtful-status explanation, which matches its
				// title that mentions only uninstalled patches.
				if(this.isUltimate) {
					statusTip = "";
				}
				Paragraph sptip = new Paragraph(statusTip,setFont(8));
				sptip.setIndentationLeft(10F);
				spnotip.add(sptip);
				
				if(this.isUltimate) {
					spnotip.add(this.setPatchScanTableUlt(spList));
				}else {
					spnotip.add(this.setPatchScanTable(spList));
				}
				
				// The error-log table is added only outside the ultimate edition.
				if(!this.isUltimate) {
					Paragraph splogtip = new Paragraph("\n        以上未安装或存疑补丁异常日志信息：",setFont(10));
					splogtip.setIndentationLeft(10F);
					spnotip.add(splogtip);
					spnotip.add(this.setPatchScanLogTable(spList));
				}
				
				// The heading is added after its body is assembled, but it is still written before
				// the body.
				document.add(spnoTitle1);
				document.add(spnotip);
			}
			
			// Only the PATCHVUL001 entry of vnoMap is rendered.
			List<InspectResultVulVO> vulList = vnoMap.get("PATCHVUL001");
			if (vulList != null && vulList.size() > 0) {
				Paragraph vulTitle = new Paragraph(prefix + "安全漏洞检测-存在安全漏洞");
				vulTitle.setFont(heading_4());
				vulTitle.setIndentationLeft(6F);
				vulTitle.add(this.setVulScanTable(vulList));
				document.add(vulTitle);
			}	
			
		}
		if (anolist != null && anolist.size() > 0) {
			Paragraph anoTitle = new Paragraph("  "+firstLevel + "." + secondLevel + ".应用体检指标");
			anoTitle.setFont(RtfStyle2());
			anoTitle.add(setAppNoInspecTableRed(anolist));
			document.add(anoTitle);
			secondLevel = secondLevel + 1;
		}
		if (snolist != null && snolist.size() > 0) {
			Paragraph snoTitle = new Paragraph("  "+firstLevel + "." + secondLevel + ".高级应用体检指标");
			snoTitle.setFont(RtfStyle2());
			snoTitle.add(setAppNoInspecTableRed(snolist));
			document.add(snoTitle);
			secondLevel = secondLevel + 1;
		}
		// The normal heading also appears when only installed patches exist, even if hasNormal is
		// false.
		if (hasNormal || pyesMap.size()>0) {// 只有存在正常指标才输出
			document.newPage();
			firstLevel = firstLevel + 1;
			Paragraph catalogTitle1 = new Paragraph(firstLevel + ".正常指标");
			catalogTitle1.setFont(RtfStyle1());
			document.add(catalogTitle1);
		}
		// Numbering restarts for the subsections under the normal-indicators heading.
		secondLevel = 1;
		if((tyeslist != null && tyeslist.size() > 0)||
				(emflag && resultem!=null && resultem.getIserror().equals("N"))) {// 只有存在正常指标才输出
			Paragraph techyesTitle = new Paragraph("  "+firstLevel + "." + secondLevel + ".技术体检指标");
			techyesTitle.setFont(RtfStyle2());
			document.add(techyesTitle);
			secondLevel = secondLevel + 1;
			if (tyeslist != null && tyeslist.size() > 0) {
				Paragraph techyesTitle1 = new Paragraph(prefix + "技术环境");
				techyesTitle1.setFont(heading_4());
				techyesTitle1.setIndentationLeft(6F);
				techyesTitle1.add(this.setTechInspecTableRed(tyeslist, tyesmap));
				document.add(techyesTitle1);
			}
			if (emflag && resultem!=null && resultem.getIserror().equals("N")) {
				Paragraph techyesTitle2 = new Paragraph(prefix + "模块启用情况");
				techyesTitle2.setFont(heading_4());
				techyesTitle2.setIndentationLeft(6F);
				techyesTitle2.add(this.setEnabledModulesTable(resultem));
				document.add(techyesTitle2);
			}
		}
		if (pyesMap.size() > 0) {
			Paragraph patchyesTitle = new Paragraph("  "+firstLevel + "." + secondLevel + ".安全检测");
			patchyesTitle.setFont(RtfStyle2());
			document.add(patchyesTitle);
			secondLevel = secondLevel + 1;
			
			List<InspectResultPatchVO> spList = pyesMap.get("PATCHSP001");
			if (spList != null && spList.size() > 0) {
				Paragraph spyesTitle1 = new Paragraph(prefix + "安全补丁检测-已安装");
				spyesTitle1.setFont(heading_4());
				spyesTitle1.setIndentationLeft(6F);
				document.add(spyesTitle1);
				
				if(this.isUltimate) {
					document.add(this.setPatchScanTableUlt(spList));
				}else {
					document.add(this.setPatchScanTable(spList));
				}	
			}
		}
		if (ayeslist != null && ayeslist.size() > 0) {
			Paragraph ayesTitle = new Paragraph("  "+firstLevel + "." + secondLevel + ".应用体检指标");
			ayesTitle.setFont(RtfStyle2());
			document.add(ayesTitle);
			secondLevel = secondLevel + 1;
			for (InspectResultVO result : ayeslist) {
				// appPdf returns the document it is given, and every later add goes to that
				// returned instance.
				document = this.appPdf(result, document, dirPath);
			}
		}
		if (syeslist != null && syeslist.size() > 0) {
			Paragraph syesTitle = new Paragraph("  "+firstLevel + "." + secondLevel + ".高级应用体检指标");
			syesTitle.setFont(RtfStyle2());
			document.add(syesTitle);
			secondLevel = secondLevel + 1;
			for (InspectResultVO result : syeslist) {
				Paragraph title = new Paragraph(prefix + result.getTargetname());
				title.setFont(heading_4());
				title.setIndentationLeft(6F);
				// Each advanced item is labelled with the check and comparison periods taken from
				// the record.
				Paragraph titlebb=new Paragraph("【检查期间："+this.checkperiod+" 比较期间："+this.compareperiod+"】",setFont(10)); 
				titlebb.add(this.setSAPPInspTable(result));
				// The indent is 48 points, deeper than the 6-point item title above it.
				titlebb.setIndentationLeft(12*4);
				document.add(title);
				document.add(titlebb);
			}
		}
		
		//温馨提示页
		document.newPage();
		Paragraph endPageTitle = new Paragraph(20f, "温馨提示：", setFont(15, Font.BOLD, Color.BLACK));
		document.add(endPageTitle);
		Paragraph endPageTitle1 = new Paragraph(20f, "1、本体检报告由示例厂商出示，供您参考。", setFont(12));
		document.add(endPageTitle1);
		Paragraph endPageTitle2 = new Paragraph(20f, "2、本体检报告中的存在风险的指标与建议，谨供参考。如您希望由示例厂商专家提供相关优化服务，请联系当地示例厂商服务机构。", setFont(12));
		document.add(endPageTitle2);
		Paragraph endPageTitle3 = new Paragraph(30f, "                                                          示例厂商", setFont(12));
		document.add(endPageTitle3);
		Paragraph endPageTitle4 = new Paragraph(30f, "                                                          报告生成日期" + date, setFont(12));
		endPageTitle4.setSpacingAfter(30f);
		document.add(endPageTitle4);
		Paragraph endPageTitle5 = new Paragraph(30f, "示例厂商服务为您提供及时、专业、真诚的服务！", setFont(16, Font.BOLD, Color.RED));
		endPageTitle5.setAlignment(Element.ALIGN_CENTER);
		endPageTitle5.setSpacingBefore(380f);		
		document.add(endPageTitle5);
		String endImagesPath = CloudInspect.class.getResource("img/image002.png").toString();
		Image endImage = Image.getInstance(endImagesPath); // 加入图片
		endImage.setAbsolutePosition(0, 0);
		endImage.setAlignment(Image.ALIGN_CENTER);
		endImage.scaleAbsolute(845, 201);// 自定义大小
		endImage.scalePercent(60);
		document.add(endImage);

		Paragraph parafooter = new Paragraph();
		parafooter.setFont(this.setFont(10));
		parafooter.add(new Phrase("第"));
		// Page number and total-page fields are computed by the word processor when the file is
		// opened.
		parafooter.add(new RtfPageNumber());
		parafooter.add(new Phrase("页 " + "共"));
		parafooter.add(new RtfTotalPageNumber());
		parafooter.add(new Phrase("页"));
		RtfHeaderFooter footers = new RtfHeaderFooter(parafooter);
		// Alignment 1 centres the page-number footer.
		footers.setAlignment(1);
		footers.setBorder(0);
		document.setFooter(footers);

		// Closing the document finishes writing the file. Nothing is written to disk correctly if
		// an exception escapes before this point.
		document.close(); // 关闭Word文件
	}

}
