/*
 * Renders one inspection record as an RTF document, saved under a .doc name, through iText's
 * RtfWriter2. createWord writes the cover, the score page with its star rating and legend, and
 * optional per-server patch pie charts. It then writes an abnormal-indicators chapter, a
 * normal-indicators chapter and a closing page with a page-number footer. Each section body comes
 * from a helper that returns an iText Table or Paragraph, which createWord or addElement nests
 * under a heading. The application table builders read instance state that createWord sets at its
 * start: the record, the result-file directory, the check and compare periods, the version flag
 * and the edition flag. Application indicators are dispatched by target id in appPdf; most of
 * their builders parse a JSON array file named by the result's apptargetvalue and fall back to a
 * one-line message when no row is read.
 */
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
import java.util.Collections;
import java.util.HashMap;
import nc.cloudinspect.service.enums.PatchPriority;
import com.alibaba.fastjson.parser.Feature;
import java.io.FileInputStream;
import nc.cloudinspect.ui.vo.AppFilesystemInfoVO;
import nc.cloudinspect.ui.vo.AppGlMouldeInfoVO;
import nc.cloudinspect.ui.vo.AppTop20InfoVO;
import nc.cloudinspect.ui.vo.EnabledModulesInfoVO;
import nc.cloudinspect.ui.vo.AppBookVoucherNumInfoVO;
import nc.cloudinspect.ui.vo.AppLocalCurrencyCheckInfoVO;
import nc.cloudinspect.ui.vo.AppVoucherCheckInfoVO;
import nc.cloudinspect.ui.vo.AppBookandClosingInfoVO;
import nc.cloudinspect.ui.vo.AppCardInfoVO;
import nc.cloudinspect.ui.vo.AppInventoryNumInfoVO;
import nc.cloudinspect.ui.vo.AppSettleAccountInfoVO;
import nc.cloudinspect.ui.vo.AppOrderByNumInfoVO;
import nc.cloudinspect.ui.vo.AppOrderByYearInfoVO;
import nc.cloudinspect.ui.vo.OperateLogVO;
import com.lowagie.text.rtf.style.RtfParagraphStyle;
import nc.cloudinspect.ui.vo.SAppMonthCheckInfoVO;

/**
 * Builds the inspection report as a Word (RTF) document, from the cover page through the
 * inspection sections to the closing notes.
 */
public class ReportWordUtils {

	/**
	 * Shared by the static and instance builders: most exceptions raised while building a table,
	 * reading a result file or rendering a chart are logged here and not rethrown, so report
	 * generation goes on past that piece.
	 */
	private static Logger logger = LogManager.getLogger(ReportWordUtils.class);

	/**
	 * Record of the current createWord call, assigned before any section is built; its report
	 * directory, periods, product version and type drive the later steps.
	 */
	private InspectRecordVO lastrc = null;

	/**
	 * Directory that holds the per-indicator JSON result files, taken from the record's reportdir;
	 * every file-reading builder joins it with apptargetvalue using a "/" separator.
	 */
	private String filePath = "";
	
	/**
	 * Check period as year and month joined by a hyphen, e.g. year "2023" and month "05" give
	 * "2023-05"; printed in the heading line of every advanced application indicator.
	 */
	private String checkperiod = "";
	
	/**
	 * Comparison period, built the same way as checkperiod and shown next to it in the advanced
	 * application headings.
	 */
	private String compareperiod = "";
	
	/**
	 * Set when the product version starts with "5." or "NC5."; the organisation-based tables then
	 * title their first two columns as company code and company name instead of organisation code
	 * and name.
	 */
	private boolean vflag = false;
	
	/**
	 * Edition flag read from the controller during createWord. When true, the patch sections use
	 * the table with a product-disk column, drop the patch-status tips and the log table, and
	 * shorten the server info block.
	 */
	private boolean isUltimate = false;

	/**
	 * Text colour for severe states: critical and high patch levels, high vulnerabilities, and the
	 * not installed, pending update and other install states.
	 */
	private static Color hColor = new Color(241, 43, 50);

	/**
	 * Text colour for medium patch and vulnerability levels and for the doubtful install state.
	 */
	private static Color mColor = new Color(255, 166, 0);

	/**
	 * Text colour for low levels and for the installed install states.
	 */
	private static Color lColor = new Color(32, 178, 170);

	/**
	 * Writes the whole report to docPath/fileName.doc. The t*list key lists select groups in the
	 * matching t*map. pnoMap and pyesMap are read under key "PATCHSP001", and vnoMap under
	 * "PATCHVUL001"; these three maps must be non-null because their size is read directly.
	 * resultem is the module-enabled result, and its iserror "Y" or "N" decides which chapter
	 * shows it. countnum and falsenum appear only in the greeting text. Exceptions outside the
	 * locally caught pieces propagate after the finally block deletes the partial file.
	 */
	public void createWord(InspectRecordVO record, boolean hasNormal, boolean hasError, List<String> tnolist, Map<String, List<InspectResultVO>> tnomap, 
			List<String> tyeslist, Map<String, List<InspectResultVO>> tyesmap, InspectResultVO resultem, boolean emflag, boolean patchflag, JSONArray pNumArr, 
			Map<String, List<InspectResultPatchVO>> pnoMap, Map<String, List<InspectResultPatchVO>> pyesMap, Map<String, List<InspectResultVulVO>> vnoMap,
			List<InspectResultVO> anolist, List<InspectResultVO> ayeslist, List<InspectResultVO> snolist, List<InspectResultVO> syeslist,
			int countnum, int falsenum, String docPath, String fileName) throws Exception {

		Document document = new Document(PageSize.A4); // 创建空的Word文件对象(A4纸张大小)
		// The file keeps a .doc extension while RtfWriter2 writes RTF content, which Word opens as
		// a document.
		String wordPath = docPath + File.separator + fileName + ".doc";
		String dirPath = docPath + File.separator;
		// Parent directories are created when missing, so that the FileOutputStream below can
		// create the file.
		if (!new File(dirPath).isDirectory()) {
			new File(dirPath).mkdirs();
		}
		// The stream is opened before the try block so that the finally block can close it
		// whatever happens after this point.
		FileOutputStream wordOut = new FileOutputStream(wordPath);
		// Becomes true only after document.close() returns; any earlier exception leaves it false,
		// and the finally block then deletes the half-written file.
		boolean written = false;
		try {
		// The writer must be bound before open() because the paragraph styles are registered on
		// its document settings below.
		RtfWriter2 writer = RtfWriter2.getInstance(document, wordOut);
		document.open();

		// The logo is loaded from the classpath next to CloudInspect; the URL string form is what
		// Image.getInstance receives here.
		String headerImagePath = CloudInspect.class.getResource("img/image001.png").toString();
		Image headerImage = Image.getInstance(headerImagePath); // 加入图片
		// scalePercent runs after scaleAbsolute and sets the final size, so the absolute 141 by
		// 165 dimensions do not decide the rendered size.
		headerImage.scaleAbsolute(141, 165);// 自定义大小
		headerImage.scalePercent(20);
		Paragraph head = new Paragraph();
		head.add(headerImage);
		head.setAlignment(2);
		// Despite the variable name, this object carries the logo and is installed as the page
		// header, with a border line on one side.
		RtfHeaderFooter footer = new RtfHeaderFooter(head);
		footer.enableBorderSide(2);
		document.setHeader(footer);

		// The two custom heading styles are registered once per document so that paragraphs later
		// set with heading_4() or heading_5() refer to named styles in the output.
		RtfDocumentSettings settings = writer.getDocumentSettings();
		settings.registerParagraphStyle(this.heading_4());
		settings.registerParagraphStyle(this.heading_5());
		// This CJK font with a UCS-2 encoding is needed for Chinese text to render; setFont falls
		// back to a font without it when STSong-Light cannot be loaded.
		setFont(10, Font.BOLD, Color.BLACK);

		// These fields must be set before any section builder runs, because the application tables
		// read filePath, the periods and vflag from the instance.
		this.lastrc = record;
		this.filePath = this.lastrc.getReportdir();
		this.checkperiod=this.lastrc.getCheckyear()+"-"+this.lastrc.getCheckmonth();
		this.compareperiod=this.lastrc.getCompareyear()+"-"+this.lastrc.getComparemonth();
		String ncversion=this.lastrc.getNcversion();
		// An NC 5.x version string switches organisation headers to company wording; any other
		// value, including null, leaves vflag false.
		if(StringUtils.startsWithAny(ncversion, new CharSequence[]{"5.","NC5."})) {
			this.vflag=true;
		}
		// changeDate needs the inspect time to start with yyyy-MM-dd. For example "2023-05-06
		// 10:11:12" becomes the Chinese-formatted date used on the cover, in the greeting and on
		// the closing page.
		String time = this.lastrc.getInspecttime();
		String date = changeDate(time);
		// Supplies the customer name for the cover and the product name and info text for the
		// patch section.
		ProductInfoVO currProductInfo = CloudInspect.cloudInspectController.getCurrProductInfo();
		
		String docName = "系统体检";
		// The SP type renames the report to a security check and switches the star thresholds and
		// legend ranges to the stricter scale.
		boolean isSP = StringUtils.equals(InspectType.SP.getDesc(), this.lastrc.getType());
		if(isSP) {
			docName = "安全检测";
		}
		
		// Cover page: customer name and title at 25pt bold, then issuer and date at 20pt. The
		// spacing values push the issuer block toward the lower part of the page.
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
		// Ends the cover page, so the greeting always starts on page two.
		document.newPage();
		
		//第二页
		Paragraph secondPageTitle = new Paragraph("尊敬的客户，您好！", setFont(12));
		document.add(secondPageTitle);
		// The score is stored as text; a non-numeric value makes Double.valueOf throw, which
		// aborts the report and removes the output file.
		String rscore = this.lastrc.getScore();
		double score=Double.valueOf(rscore);
		// The score is printed as a double, so a stored "85" appears as "85.0" both here and in
		// the large score chunk.
		Paragraph bodyTitle = new Paragraph(20f, "    贵公司在"+date+"进行了"+docName+"，共检测"+countnum+"项指标，发现了"+falsenum+"个风险项。本次体检得分"+score+"。", setFont(12));
		document.add(bodyTitle);
		// A borderless two-column row: the large score on the left, the star image on the right.
		Table scoreStarsTable = new Table(2);
		scoreStarsTable.getDefaultCell().setBorder(0);
		Chunk scoreChunk;
		// The colour cut-off is 70 for both report types, e.g. 65 is orange and 70 is green,
		// independent of the star scale below.
		if (score >= 70) {
			scoreChunk = new Chunk(score+"", setFont(25, Font.NORMAL, Color.GREEN));
		} else {
			scoreChunk = new Chunk(score+"", setFont(25, Font.NORMAL, Color.ORANGE));
		}
		Cell scoreCell = new Cell(scoreChunk);
		scoreCell.setHorizontalAlignment(Element.ALIGN_CENTER);
		scoreStarsTable.addCell(scoreCell);
		String scoreStatsPath = null;

		// Star thresholds per type. SP reports use 90/80/70/60 and other reports 90/70/50/30. For
		// example, a score of 75 gives three stars on an SP report and four stars otherwise. These
		// ranges match the legend from createScoreStatsTable.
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
		// Every branch above assigns a path, so the star image cell is added whenever this point
		// is reached.
		if(scoreStatsPath!=null) {
			Image scoreStatsImage = Image.getInstance(scoreStatsPath);
			scoreStatsImage.setAlignment(8);
			Cell startsImageCell = new Cell();
			startsImageCell.add(scoreStatsImage);
			startsImageCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			scoreStarsTable.addCell(startsImageCell);
		}
		document.add(scoreStarsTable);
		// Adds the legend that explains the star ranges, built for the same report type.
		document.add(this.createScoreStatsTable(isSP));
		
		// Read here, before the patch and safety sections, because those sections and the patch
		// table builders depend on it.
		this.isUltimate = CloudInspect.cloudInspectController.getIsUltimate();
		// The patch overview is written only when patch checking ran and at least one per-server
		// count object exists.
		if(patchflag && null != pNumArr && pNumArr.size()>0) {
			Paragraph pNumTitle = new Paragraph(20f, "安全补丁安装信息：", setFont(14, Font.BOLD, Color.BLACK));
			pNumTitle.setSpacingBefore(20f);
			document.add(pNumTitle);

			// A product name of "~" is treated as no name, so only the info text remains in
			// prodinfo.
			String currProductVersion = currProductInfo.getProductname();
			if (StringUtils.equals("~", currProductVersion))
				currProductVersion = "";
			// All spaces are stripped from the combined product name and info text before it is
			// printed.
			String prodinfo = StringUtils.replace(currProductVersion + currProductInfo.toString(), " ", "");
			for(int i=0;i<pNumArr.size();i++) {
				JSONObject pNum = pNumArr.getJSONObject(i);
				// Servers whose allNum is zero or missing get neither a chart nor an info block.
				int allNum = pNum.getIntValue("allNum");
				if(allNum>0) {
					DefaultPieDataset datas = new DefaultPieDataset();
					datas.setValue("未安装", pNum.getIntValue("uninsNum"));
					// Doubtful patches are counted as installed in the chart. For example uninsNum
					// 3, insNum 10 and doubtNum 2 give slices of 3 and 12.
					datas.setValue("已安装", pNum.getIntValue("insNum")+pNum.getIntValue("doubtNum"));

					// The two colours are listed in the same order in which the slices were added
					// above: uninstalled first, installed second.
					List<Color> colorList = new ArrayList<Color>();
					colorList.add(0, new Color(0xFF, 0x66, 0x66));
					colorList.add(1, new Color(0xCC, 0xFF, 0x66));
					JFreeChart chart = JFreeChartUtils.createPieChart("", datas, colorList);
					// The chart is rendered to a 500x200 image and encoded to PNG in memory, and
					// those bytes are embedded as the iText image.
					BufferedImage bImage = chart.createBufferedImage(500, 200);
					ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
					// A failure for one server is logged and the loop continues with the next
					// server; the memory stream is closed in every case.
					try {
						ImageIO.write(bImage, "png", out);
						Image patchImg = Image.getInstance(out.toByteArray());
						patchImg.setSpacingBefore(20f);
						document.add(patchImg);
						
						int allHnum = pNum.getIntValue("allHnum");
						int uninsHnum = pNum.getIntValue("uninsHnum");
						int insHnum = pNum.getIntValue("insHnum");
						float percent = 0.0f;
						if(allHnum>0) {
							// Installed share of high-risk patches rounded to two decimals. For
							// example 7 installed of 9 gives round(70000/9)=7778, then 7778/100 =
							// 77.78.
							percent = Math.round((insHnum * 10000.0f) / allHnum)/100f;
						}
						// Equal counts force 100, which includes the case of no high-risk patches
						// at all (0 of 0), where the branch above leaves percent at 0.
						if(allHnum==insHnum)
							percent=100.0f;
						Paragraph pServerTitle = new Paragraph(20f, "产品信息：" + prodinfo + "\n应用服务器：" + pNum.getString("serverinfo")
							+ "\n是否正式环境：" + pNum.getString("isprod")+"\n产品目录："+pNum.getString("nchome")
							+ "\n安全补丁库版本：" + pNum.getString("spversion")
							+ "\n高危补丁类型：已安装"+insHnum+"个，未安装"+uninsHnum+"个，安装百分比"+percent+"%", setFont(12));
						// The ultimate variant rebuilds the block without the product directory
						// line; all other lines are the same.
						if(this.isUltimate) {
							pServerTitle = new Paragraph(20f, "产品信息：" + prodinfo + "\n应用服务器：" + pNum.getString("serverinfo")
								+ "\n是否正式环境：" + pNum.getString("isprod")
								+ "\n安全补丁库版本：" + pNum.getString("spversion")
								+ "\n高危补丁类型：已安装"+insHnum+"个，未安装"+uninsHnum+"个，安装百分比"+percent+"%", setFont(12));
						}
						pServerTitle.setAlignment(Element.ALIGN_LEFT);
						// The 100pt indent places the server info block under the chart, not at
						// the page margin.
						pServerTitle.setIndentationLeft(100f);
						document.add(pServerTitle);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					} finally {
						FileUtils.closeOutputStream(out);
					}
				}
			}
			// The webshell cleanup notice is added once after all servers, and only outside the
			// ultimate edition.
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
				// An empty paragraph is added to leave a blank line before the bold notice.
				document.add(new Paragraph());
				document.add(sptip1);
			}
		}
		
		// Indent string placed before third-level titles, in addition to their 6pt left
		// indentation.
		String prefix = "      ";
		// firstLevel counts the chapters actually written and secondLevel numbers the subsections
		// inside the current chapter. Both advance only when a block is emitted. For example, with
		// no technical errors but patch errors, the first subsection is "1.1.安全检测".
		int firstLevel = 0;
		if (hasError) {// 只有存在异常指标才输出
			document.newPage();
			firstLevel = firstLevel + 1;
			Paragraph catalogTitle = new Paragraph(firstLevel + ".异常指标");
			catalogTitle.setFont(RtfStyle1());
			document.add(catalogTitle);
		}
		
		int secondLevel = 1;
		// The technical block appears when abnormal technical results exist or when the
		// module-enabled result is flagged "Y"; either part may appear alone under the shared
		// heading.
		if ((tnolist != null && tnolist.size() > 0)||(emflag && resultem!=null && resultem.getIserror().equals("Y"))) {// 只有存在异常指标才输出
			Paragraph technoTitle = new Paragraph("  "+firstLevel + "." + secondLevel + ".技术体检指标");
			technoTitle.setFont(RtfStyle2());
			document.add(technoTitle);
			secondLevel = secondLevel + 1;
			if (tnolist != null && tnolist.size() > 0) {
				Paragraph technoTitle1 = new Paragraph(prefix + "技术环境");
				technoTitle1.setFont(heading_4());
				technoTitle1.setIndentationLeft(6F);
				// The table is nested inside the heading paragraph, so it is written right after
				// the heading text in one add call.
				technoTitle1.add(this.setTechInspecErrorTable(tnolist,tnomap));
				document.add(technoTitle1);
			}
			if (emflag && resultem!=null && resultem.getIserror().equals("Y")) {
				Paragraph technoTitle2 = new Paragraph(prefix + "模块启用情况");
				technoTitle2.setFont(heading_4());
				technoTitle2.setIndentationLeft(6F);
				// For an abnormal module result, only its fail message is shown, centred in red;
				// the enabled-modules table is used only in the normal chapter.
				Paragraph textem = new Paragraph(resultem.getFailmessage(), setFont(10, Font.NORMAL, Color.RED));
				textem.setAlignment(Element.ALIGN_CENTER);
				technoTitle2.add(textem);
				document.add(technoTitle2);
			}
		}
		if (pnoMap.size() > 0 ||vnoMap.size()>0) {
			Paragraph patchnoTitle = new Paragraph("  "+firstLevel + "." + secondLevel + ".安全检测");
			patchnoTitle.setFont(RtfStyle2());
			document.add(patchnoTitle);
			secondLevel = secondLevel + 1;
			
			// Only the "PATCHSP001" entry is rendered from the abnormal patch map; other keys only
			// make the section heading appear.
			List<InspectResultPatchVO> spList = pnoMap.get("PATCHSP001");
			if (spList != null && spList.size() > 0) {
				// The ultimate title drops the doubtful wording, matching its shorter tip text
				// below.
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
				
				// The acquisition and doubtful-status notes are set to an empty string in the
				// ultimate edition, so that version adds an empty 8pt paragraph.
				String statusTip = "\n            安全补丁获取方式：\n            1.云巡检客户端：补丁管理->通版补丁->勾选安全补丁->根据补丁编码搜索；\n"
	            		+ "            2.DSP平台：访问https://dsp.vendor.example，补丁管理->补丁搜索->高级搜索->类型选择安全补丁->根据补丁编码搜索；\n"
	            		+ "            3.iSM Cloud平台：访问https://ismcloud.vendor.example，补丁管理->补丁搜索->高级搜索->类型选择安全补丁->根据补丁编码搜索。\n\n"
	            		+ "            【补丁存疑】状态说明：\n"
	            		+ "            1、如果没有客开过，可直接安装补丁。\n"
	            		+ "            2、如果客开过，需要客开研发适配后再安装补丁。\n"
	            		+ "            3、如果客开适配补丁并安装后，补丁安装状态仍为【补丁存疑】，则表示补丁已安装。";
				if(this.isUltimate) {
					statusTip = "";
				}
				Paragraph sptip = new Paragraph(statusTip,setFont(8));
				sptip.setIndentationLeft(10F);
				// The tips, the patch table and, outside ultimate, the log table are all nested in
				// spnotip, which is added after its title below.
				spnotip.add(sptip);
				
				if(this.isUltimate) {
					// setPatchScanTable may return a Paragraph that wraps its table with a
					// footnote when install times are missing; either form nests here.
					spnotip.add(this.setPatchScanTableUlt(spList));
				}else {
					spnotip.add(this.setPatchScanTable(spList));
				}
				
				// The log table repeats the same patches with their file messages; its placeholder
				// time refers to the footnote that setPatchScanTable adds.
				if(!this.isUltimate) {
					Paragraph splogtip = new Paragraph("\n        以上未安装或存疑补丁异常日志信息：",setFont(10));
					splogtip.setIndentationLeft(10F);
					spnotip.add(splogtip);
					spnotip.add(this.setPatchScanLogTable(spList));
				}
				
				// The title is added before its body so that it is rendered above it, because the
				// body was assembled separately.
				document.add(spnoTitle1);
				document.add(spnotip);
			}
			
			// Vulnerabilities are read only from "PATCHVUL001"; the table is nested in its heading
			// in the same way as the technical tables.
			List<InspectResultVulVO> vulList = vnoMap.get("PATCHVUL001");
			if (vulList != null && vulList.size() > 0) {
				Paragraph vulTitle = new Paragraph(prefix + "安全漏洞检测-存在安全漏洞");
				vulTitle.setFont(heading_4());
				vulTitle.setIndentationLeft(6F);
				vulTitle.add(this.setVulScanTable(vulList));
				document.add(vulTitle);
			}	
			
		}
		// Abnormal ordinary application results are listed as name and fail message only, with no
		// per-indicator detail tables.
		if (anolist != null && anolist.size() > 0) {
			Paragraph anoTitle = new Paragraph("  "+firstLevel + "." + secondLevel + ".应用体检指标");
			anoTitle.setFont(RtfStyle2());
			anoTitle.add(setAppNoInspecTableRed(anolist));
			document.add(anoTitle);
			secondLevel = secondLevel + 1;
		}
		// Abnormal advanced application results use the same two-column table as ordinary ones.
		if (snolist != null && snolist.size() > 0) {
			Paragraph snoTitle = new Paragraph("  "+firstLevel + "." + secondLevel + ".高级应用体检指标");
			snoTitle.setFont(RtfStyle2());
			snoTitle.add(setAppNoInspecTableRed(snolist));
			document.add(snoTitle);
			secondLevel = secondLevel + 1;
		}
		// The normal chapter starts on a new page when normal results exist or installed patches
		// were found, and it takes the next chapter number.
		if (hasNormal || pyesMap.size()>0) {// 只有存在正常指标才输出
			document.newPage();
			firstLevel = firstLevel + 1;
			Paragraph catalogTitle1 = new Paragraph(firstLevel + ".正常指标");
			catalogTitle1.setFont(RtfStyle1());
			document.add(catalogTitle1);
		}
		// Subsection numbering restarts for the normal chapter while firstLevel keeps counting,
		// e.g. "2.1." when an abnormal chapter came first.
		secondLevel = 1;
		// A module result flagged "N" places the enabled-modules table in this block; that table
		// reads its rows from the file in filePath.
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
		// Installed patches come only from "PATCHSP001". Here the table, or the table wrapped with
		// its footnote, is added directly to the document rather than nested.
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
		// appPdf writes a titled section for each normal application result by target id and
		// returns the same document instance, so the reassignment keeps pointing at one document.
		if (ayeslist != null && ayeslist.size() > 0) {
			Paragraph ayesTitle = new Paragraph("  "+firstLevel + "." + secondLevel + ".应用体检指标");
			ayesTitle.setFont(RtfStyle2());
			document.add(ayesTitle);
			secondLevel = secondLevel + 1;
			for (InspectResultVO result : ayeslist) {
				document = this.appPdf(result, document, dirPath);
			}
		}
		// Each advanced result gets a title, a line with both periods, and the comparison table
		// nested in that line.
		if (syeslist != null && syeslist.size() > 0) {
			Paragraph syesTitle = new Paragraph("  "+firstLevel + "." + secondLevel + ".高级应用体检指标");
			syesTitle.setFont(RtfStyle2());
			document.add(syesTitle);
			secondLevel = secondLevel + 1;
			for (InspectResultVO result : syeslist) {
				Paragraph title = new Paragraph(prefix + result.getTargetname());
				title.setFont(heading_4());
				title.setIndentationLeft(6F);
				Paragraph titlebb=new Paragraph("【检查期间："+this.checkperiod+" 比较期间："+this.compareperiod+"】",setFont(10)); 
				titlebb.add(this.setSAPPInspTable(result));
				// The period line and its table are indented 48pt, deeper than the 6pt title above
				// them.
				titlebb.setIndentationLeft(12*4);
				document.add(title);
				document.add(titlebb);
			}
		}
		
		//温馨提示页
		document.newPage();
		// Closing page with numbered notes, issuer and generation date; the leading spaces in some
		// lines push the text toward the right.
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
		// The 380pt spacing pushes the centred red slogan near the bottom of the page.
		endPageTitle5.setSpacingBefore(380f);		
		document.add(endPageTitle5);
		// The closing banner is loaded from the classpath like the header logo; scalePercent runs
		// last, so it sets the final size.
		String endImagesPath = CloudInspect.class.getResource("img/image002.png").toString();
		Image endImage = Image.getInstance(endImagesPath); // 加入图片
		endImage.setAbsolutePosition(0, 0);
		endImage.setAlignment(Image.ALIGN_CENTER);
		endImage.scaleAbsolute(845, 201);// 自定义大小
		endImage.scalePercent(60);
		document.add(endImage);

		// The footer combines literal text with RTF page-number and total-page fields, so the
		// numbers are computed by the program that displays the file.
		Paragraph parafooter = new Paragraph();
		parafooter.setFont(this.setFont(10));
		parafooter.add(new Phrase("第"));
		parafooter.add(new RtfPageNumber());
		parafooter.add(new Phrase("页 " + "共"));
		parafooter.add(new RtfTotalPageNumber());
		parafooter.add(new Phrase("页"));
		RtfHeaderFooter footers = new RtfHeaderFooter(parafooter);
		// Alignment 1 is the library's centre value, and border 0 removes the footer rule.
		footers.setAlignment(1);
		footers.setBorder(0);
		document.setFooter(footers);

		// Closing the document flushes the RTF to the stream; only after this succeeds is the
		// report marked as written.
		document.close(); // 关闭Word文件
		written = true;
		} finally {
			// Runs on success and on failure: it closes the stream, then deletes the file if it
			// was not completed, while any exception still propagates to the caller.
			FileUtils.closeOutputStream(wordOut);
			if (!written) {
				new File(wordPath).delete();
			}
		}
	}

	
	/**
	 * Builds a font on the Chinese base font STSong-Light with horizontal UCS-2 encoding, without
	 * embedding it. Nearly every paragraph and cell calls this, so when the base font cannot be
	 * created an error is logged on each call.
	 */
	public static Font setFont(float size, int style, Color color) {
		BaseFont baseFont = null;
		try {
			baseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		Font font = new Font(baseFont, size, style, color);
		return font;
	}

	/**
	 * Shorthand for plain black text at the given size, used for the body text and the 10pt table
	 * cells.
	 */
	public static Font setFont(float size) {
		return setFont(size, Font.NORMAL, Color.BLACK);
	}
	
	//将 yyyy-MM-dd 开头的时间转换为 yyyy年MM月dd日
	private String changeDate(String time) {
		// Takes the first ten characters and splits them on "-"; input shorter than ten characters
		// or with fewer than three date parts throws and aborts createWord.
		String resultDate = "";
		resultDate = time.substring(0, 10);
		String[] sp = resultDate.split("-");
		resultDate = sp[0]+"年"+sp[1]+"月"+sp[2]+"日";
		return resultDate;
	}
	
	//评分等级说明表
	private static Table createScoreStatsTable(boolean isSP) {

		// Three equal relative column widths for the star legend.
		float[] widths = { 100f, 100f, 100f };

		Table secondStartsTable = null;
		try {
			secondStartsTable = new Table(3);
			secondStartsTable.setWidths(widths);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		// Header row of the legend in the blue header style; five rows follow, from one star to
		// five stars.
		Cell startsTableCell1 = setTableBlueBy12("系统运行级别");
		Cell startsTableCell2 = setTableBlueBy12("对应实际评价值区间");
		Cell startsTableCell3 = setTableBlueBy12("评价");

		secondStartsTable.addCell(startsTableCell1);
		secondStartsTable.addCell(startsTableCell2);
		secondStartsTable.addCell(startsTableCell3);

		Cell startsTableCell21 = setTableBy12("一星");
		Cell startsTableCell22;
		// Lower bound of the scale: below 60 for SP reports and below 30 otherwise, matching the
		// one-star branch in createWord.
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
		// The two-star range differs by type: 60 to 70 for SP and 30 to 50 otherwise.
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
		// The three-star range is 70 to 80 for SP and 50 to 70 otherwise.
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
		// The four-star range is 80 to 90 for SP and 70 to 90 otherwise; five stars start at 90
		// for both types.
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
		// Nine columns for abnormal technical results; the last column, for the indicator
		// description, is wider than the rest.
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
		
		// Sorts the caller's key list in place, so groups are printed in key order and the
		// caller's list remains sorted after the call.
		Collections.sort(tnolist);
		//循环拿各数据
		for(int i=0; i<tnolist.size(); i++) {
			String key = tnolist.get(i);
			// Each key must map to a list; the server type and IP cells span all of its rows. For
			// example, 3 results give one row with 9 cells followed by two rows with 7 cells.
			List<InspectResultVO> list = tnomap.get(key);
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
				Cell cellTargetimportance ;
				int importance = result.getTargetimportance();
				// Importance above 1 is shown as severe in red, and 1 or lower as general in blue;
				// e.g. 2 prints "严重".
				if(importance>1) {
					cellTargetimportance = setTableBy12("严重", Color.RED);
				}else {
					cellTargetimportance = setTableBy12("一般", Color.BLUE);
				}
				// In the abnormal table, the comparison result is always red.
				Cell cellCompareresult = setTableBy12(result.getCompareresult(), Color.RED);
				String errMsg = result.getFailmessage();
				// A fail message that only reports successful execution is blanked, so that the
				// error column shows real errors only.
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
		// Seven columns for normal technical results; importance and error message are left out
		// compared with the abnormal table.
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
		
		// Same in-place sort and rowspan grouping as in the abnormal table, but with black
		// comparison text.
		Collections.sort(tyeslist);
		//循环拿各数据
		for(int i=0; i<tyeslist.size(); i++) {
			String key = tyeslist.get(i);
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
		// Set when any row needs the missing-install-time placeholder; it decides whether a
		// footnote paragraph wraps the table.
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
		
		// Sorts the caller's list in place using the patch VO's own ordering before grouping.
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
				
				// The server cell spans all rows of its group, so only the first patch row of each
				// server has nine cells.
				if(j==0) {
					Cell cellServer = setTableBy12(patch.getServerinfo());
					cellServer.setRowspan(num);
					table.addCell(cellServer);
				}
				Cell cellCode = setTableBy12(patch.getPatchcode());
				Cell cellName = setTableBy12(patch.getPatchname());
				Cell cellDesc = setTableBy12(patch.getPatchdesc());
				
				Cell cellInstallStatus;
				// Status codes: 1 installed, 2 installed with an asterisk, 3 pending update, 4
				// doubtful, 5 not installed. Code 0 and any other value print "其它" in the severe
				// colour.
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
				// Level 4 is critical and 3 is high, both in the severe colour; 2 is medium; any
				// other value, including 1 or 0, is shown as low.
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
				
				String installtime = patch.getInstalltime();
				// Only installed, pending or doubtful patches without a time get the placeholder
				// that points to the footnote; e.g. status 5 with no time leaves the cell blank.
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
		
		// With any placeholder, a Paragraph holding the footnote and the table is returned in
		// place of the bare Table, so callers accept it as an Element.
		if(needTipFlag) {
			String installtimeTip = "【注释①】未获取到补丁安装时间，可能的原因如下：\n"
					+ "            1、补丁不是通过云巡检工具安装（如手动替换补丁文件或补丁为方案类型）\n"
					+ "            2、获取补丁安装时间异常（详见云巡检客户端日志文件）\n"
					+ "            3、当前检测记录是历史数据\n";
			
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
		// Ultimate-edition patch table: it adds a product-disk column, drops the dependency
		// column, and prints the install time as stored with no placeholder or footnote.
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
		
		// Sorting and server grouping follow setPatchScanTable, so both tables list the same
		// patches in the same order.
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
					cellServer.setRowspan(num);
					table.addCell(cellServer);
				}
				Cell cellDisk = setTableBy12(patch.getDiskinfo());
				Cell cellCode = setTableBy12(patch.getPatchcode());
				Cell cellName = setTableBy12(patch.getPatchname());
				Cell cellDesc = setTableBy12(patch.getPatchdesc());
				
				Cell cellInstallStatus;
				int status = patch.getHasinstalled();
				// Same status-to-text and colour mapping as in setPatchScanTable.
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
				// Same level mapping as in setPatchScanTable: 4 critical, 3 high, 2 medium, others
				// low.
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
	}// 低

	/**
	 * Per-server log table for abnormal patches: code, name, status, install time and the patch's
	 * file message, grouped and spanned by server like the main patch table. It adds the
	 * missing-time placeholder but no footnote of its own; the footnote comes from
	 * setPatchScanTable in the same section.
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
		// Sorts the same list in place again, which keeps the row order of the main patch table
		// above.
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
					cellServer.setRowspan(num);
					table.addCell(cellServer);
				}
				Cell cellCode = ReportWordUtils.setTableBy12(patch.getPatchcode());
				Cell cellName = ReportWordUtils.setTableBy12(patch.getPatchname());
				Cell cellInstallStatus = null;
				int status = patch.getHasinstalled();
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
	 * One row per vulnerability, with no grouping. Level 3 is high, 2 is medium and anything else
	 * is low. The def1 field fills the information column and def2 the detection-time column.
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
		// Sorts the caller's list in place using the vulnerability VO's own ordering.
		Collections.sort(vulList);
		for(InspectResultVulVO vul : vulList) {
			int level = vul.getVullevel();
			Cell cellLevel = null;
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
			table.addCell(ReportWordUtils.setTableBy12(vul.getDef1()));
			table.addCell(ReportWordUtils.setTableBy12(vul.getDef2()));
		}
		return table;
	}

	/**
	 * Two-column table of indicator name and fail message, used for both abnormal ordinary and
	 * abnormal advanced application results; the message column is about three and a half times
	 * wider.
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
		// Every file-reading builder works like this. A null file name yields a not-exist message
		// plus any fail message. A missing file yields a lost message. Otherwise the whole file is
		// parsed as a JSON array and mapped to one VO per object. With no rows, setResultInfo
		// shows the error, or a no-data note when there was no error.
		List<EnabledModulesInfoVO> list = new ArrayList<>();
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
			// The file name is resolved against filePath, the record's report directory, so this
			// builder only works after createWord has set that field.
			File f = new File(filePath + "/" + fileName);
			if (!f.exists()) {
				errMsg = "体检结果记录文件丢失！";
			} else {
				// The buffer is sized to the file length, and the bytes are decoded with the
				// platform default charset before parsing.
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
						// Stops at the first empty object, so the entries after it are ignored;
						// e.g. [{row},{},{row}] yields one row.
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
		int num = list.size();
		// No rows means a message paragraph instead of a table; e.g. a file holding "[]" gives the
		// grey no-data note because errMsg stays null.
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
		// Centres the table; the module column is the widest of the three.
		table.setAlignment(1);
		Cell cell1 = null;
		Cell cell2 = null;
		// vflag, set from the product version in createWord, picks the company or organisation
		// wording for the first two headers.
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
		// Rows for the top-20 business tables by data size: name, row count, table size and space
		// size; read with the shared file pattern.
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
		try {
			// No widths are set, so the four columns keep the library's default equal widths.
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
		// Rows for the attachment tables: name, size and attachment count, read with the shared
		// file pattern.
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
		// Rows for the general-ledger enablement check: organisation, book and enabled period; the
		// organisation headers follow vflag.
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
	
	//写入本位币表格
	private Element setLocalCurrency(InspectResultVO result) {
		// Rows of organisation and local currency for the per-company currency check, read with
		// the shared file pattern.
		List<AppLocalCurrencyCheckInfoVO> list = new ArrayList<AppLocalCurrencyCheckInfoVO>();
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
						AppLocalCurrencyCheckInfoVO info = new AppLocalCurrencyCheckInfoVO();
						info.setOrgcode(json.getString(AppLocalCurrencyCheckInfoVO.ORGCODE));
						info.setOrgname(json.getString(AppLocalCurrencyCheckInfoVO.ORGNAME));
						info.setLocalcurrency(json.getString(AppLocalCurrencyCheckInfoVO.LOCALCURRENCY));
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
		// Rows of book code, book name, year and voucher count; here the headers do not depend on
		// vflag.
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

		// Rows are grouped by book code, keeping the order of first appearance; the key list
		// serves both for that order and for the no-data check.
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
						// The book code from the row is both stored in the VO and used as the
						// group key; rows of the same book later share spanned code and name
						// cells.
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
			// Eleven columns: two spanned book columns plus nine per-entry columns that compare
			// original and local debit and credit amounts.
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
			List<AppVoucherCheckInfoVO> infolist = map.get(key);
			int len = infolist.size();
			for(int j = 0; j < len; j++){
				AppVoucherCheckInfoVO info = infolist.get(j);
				// The code and name cells of each book span all of its entries, so only the first
				// entry row carries eleven cells; e.g. a book with 4 entries adds 11, 9, 9 and 9
				// cells.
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

		// Groups irregular imported voucher rows by book code in the same way as
		// setLocalCurInconsist, keeping year, period, number and explanation.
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
				// The book code and name span every row of the group; each row then adds its year,
				// period, voucher number and summary.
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
	
	
	

	

	/*
	  账簿和结账信息
	 */
	private Element setBookandClosing(InspectResultVO result){
		// Rows of book opening and closing status: whether the book was initially set up, the
		// earliest opening year, the earliest closing period and the closing time.
		List<AppBookandClosingInfoVO> list = new ArrayList<>();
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
							// BOOKACCOUNTCODE、BOOKACCOUNTNAME、ISBOOKCREATE、MINBOOKCREATEYEAR、MIINCHECKOUTPERIOD、CHECKOUTTIME
							AppBookandClosingInfoVO info = new AppBookandClosingInfoVO();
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
		// Shared builder for several module-enablement indicators (receivables, payables, fixed
		// assets, inventory costing, purchasing, sales and inventory); each row is organisation
		// plus enabled period.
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
		// Rows of organisation and fixed-asset card count, with vflag-dependent headers.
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
		// Rows of organisation with the earliest unsettled year and month, for the month-end
		// closing check.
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
		// Two-column name and count table, used for both the inventory-costing and the inventory
		// document-count indicators.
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
	
	/*
	 *  单表单据量按组织统计表（表名称、表类型按表合并单元格）
	 */
	private Element setinventoryOrderByOrg( InspectResultVO result ){
		// Rows are grouped by table name; the name and type cells span all organisation rows of
		// that table. Used for the by-company distribution of inventory costing, purchasing, sales
		// and inventory documents.
		List<String> list = new ArrayList<String>();
		Map<String, List<AppOrderByNumInfoVO>> map = new HashMap<String, List<AppOrderByNumInfoVO>>();
		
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

						// The table name is the group key, so rows with the same name merge into
						// one block even when they are not adjacent in the file.
						String tablename = json.getString( AppOrderByNumInfoVO.TABLENAME );

						AppOrderByNumInfoVO info = new AppOrderByNumInfoVO();
						info.setTableName( tablename );
						info.setTableType( json.getString( AppOrderByNumInfoVO.TABLETYPE ) );
						info.setOrgcode( json.getString( AppOrderByNumInfoVO.ORGCODE ) );
						info.setOrgname( json.getString( AppOrderByNumInfoVO.ORGNAME ) );
						info.setOrderNum( json.getString( AppOrderByNumInfoVO.ORDERNUM ) );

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
			table = new Table(5);        
		} catch (Exception e) {
			logger.error( e.getMessage(), e );
		}

		Cell cell1 = setTableBlueBy12("表名称");
		Cell cell2 = setTableBlueBy12("表类型");
		Cell cell3 = null;
		Cell cell4 = null;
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
			
			int len = infolist.size();
			for( int j=0; j < len; j++ ){
				AppOrderByNumInfoVO info = infolist.get( j );
				
				// The first row of each group adds the spanned name and type cells; e.g. 3
				// organisations for one table add 5, 3 and 3 cells.
				if( j == 0 ){
					Cell cellname = setTableBy12( info.getTableName() );
					Cell celltype = setTableBy12( info.getTableType() );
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
		// Yearly counts grouped by table name in the same way as setinventoryOrderByOrg, with year
		// and count per row; used for the by-year distribution indicators.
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
		// Reads only the detail-line count and the total order count of each object; used for both
		// the purchase and the sales order totals.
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
		// Hourly distribution table with 27 columns: a label, a total, the peak slot and 24 hourly
		// values. Used for both the function-node usage and the online-period indicators.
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
			table = new Table(27);        
		} catch (Exception e) {
			logger.error( e.getMessage(), e );
		}

		Cell cell1 = null;
		Cell cell2 = null;
		// Target 54 labels the first two columns as date and online total; any other target, here
		// 53, labels them as function node and usage total.
		if( result.getTargetid() == 54 ){
			cell1 = setTableBlueBy12("日期");
			cell2 = setTableBlueBy12("在线总计");
		}
		else{
			cell1 = setTableBlueBy12("功能节点");
			cell2 = setTableBlueBy12("功能使用总计");		
		}
		Cell cell3 = setTableBlueBy12("时段最多");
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

	/**
	 * Fallback body for the builders that read result files: a null or empty error gives the grey
	 * no-data note, and anything else is printed in red. Both are indented and followed by 10pt of
	 * space.
	 */
	private Element setResultInfo(String errMsg) {
		Paragraph resultTxt = null;
		if(StringUtils.isEmpty(errMsg)) {
			resultTxt = new Paragraph("         体检未查询到数据！", setFont(10));
		}else {
			resultTxt = new Paragraph("         "+errMsg, setFont(10, Font.NORMAL,Color.RED));
		}
		resultTxt.setIndentationLeft(12f);
		resultTxt.setSpacingAfter(10f);
		return resultTxt;
	}

	/**
	 * Prints apptargetvalue itself as the body text, for indicators whose result is a short value
	 * rather than a file name.
	 */
	private Element setResultInfo(InspectResultVO result) {
		Paragraph resultTxt = new Paragraph("         "+result.getApptargetvalue(), setFont(10));
		resultTxt.setIndentationLeft(12f);
		resultTxt.setSpacingAfter(10f);
		return resultTxt;
	}

	/**
	 * For indicators whose detail stays in a file: the result file is copied from filePath into
	 * dirPath, which ends with a separator, and the body text refers the reader to that file. A
	 * copy failure is only logged, and the reference text is still printed.
	 */
	private Element setResultInfo(InspectResultVO result,String dirPath) {
		String fileName = result.getApptargetvalue();
		String errMsg = null;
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
				File nf = new File(dirPath + fileName);
				try {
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

	/**
	 * Builds the advanced application comparison table of organisation, bill type, check volume,
	 * compare volume and difference, read from the result file with the shared pattern.
	 */
	private Element setSAPPInspTable(InspectResultVO result){
		List<SAppMonthCheckInfoVO> list = new ArrayList<>();
		String fileName = result.getApptargetvalue();
		String errMsg = null;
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
		// Three indicator codes list one row per organisation. For all others the file is expected
		// to hold two consecutive rows per organisation, whose code and name cells are merged.
		String targetCode = result.getTargetcode();
		boolean flag = true;
		if(StringUtils.equals(targetCode, "SAPPFIFA001")
				|| StringUtils.equals(targetCode, "SAPPFIERM001")
				|| StringUtils.equals(targetCode, "SAPPFIERM002")){
			flag = false;
		}
		// Rows at even indexes open a two-row span. For example, four rows give spans starting at
		// rows 0 and 2, and rows 1 and 3 add only their four value cells.
		int len = 2;
		for (int j = 0; j < list.size(); j++) {
			Cell codeCell = setTableBy12(list.get(j).getOrgcode());
			Cell nameCell = setTableBy12(list.get(j).getOrgname());
			Cell billTypeCell = setTableBy12(list.get(j).getBillType());
			Cell checkCell = setTableBy12(list.get(j).getCheckValue());
			Cell compareCell = setTableBy12(list.get(j).getCompareValue());
			Cell dValueCell = setTableBy12(list.get(j).getDifValue());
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

	/**
	 * Writes a third-level title followed by its body. A Paragraph body, such as a message or a
	 * wrapped table, is added after the title as its own element; a Table is nested inside the
	 * title. Failures are logged and do not stop the report.
	 */
	private void addElement(Document document,String titleStr,Element element) {
		Paragraph title = new Paragraph(titleStr);
		title.setIndentationLeft(6f);
		title.setFont(heading_4());
		try {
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

	/**
	 * Maps the target ids of normal application results to a fixed title and builder. Some ids
	 * share a builder with a different title, e.g. 73, 77, 83 and 89 all use the by-company table.
	 * Any id not listed adds nothing. The document passed in is returned unchanged.
	 */
	private Document appPdf(InspectResultVO result,Document document, String dirPath) {
		String prefix = "      ";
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

	/**
	 * Returns the library's shared heading-1 style after setting it to left, bold and 20pt. The
	 * changes apply to that shared object, so every later use of the constant sees them.
	 */
	private RtfParagraphStyle RtfStyle1() {
		RtfParagraphStyle rtfGsBt1 = RtfParagraphStyle.STYLE_HEADING_1;
		rtfGsBt1.setAlignment(0);
		rtfGsBt1.setStyle(Font.BOLD);
		rtfGsBt1.setSize(20f);
		return rtfGsBt1;
	}

	/**
	 * Same as RtfStyle1 for the shared heading-2 style at 18pt; used for the numbered subsection
	 * headings.
	 */
	private RtfParagraphStyle RtfStyle2() {
		RtfParagraphStyle rtfGsBt1 = RtfParagraphStyle.STYLE_HEADING_2;
		rtfGsBt1.setAlignment(0);
		rtfGsBt1.setStyle(Font.BOLD);
		rtfGsBt1.setSize(18f);
		return rtfGsBt1;
	}

	/**
	 * Same pattern for the shared heading-3 style at 16pt.
	 */
	private RtfParagraphStyle RtfStyle3() {
		RtfParagraphStyle rtfGsBt1 = RtfParagraphStyle.STYLE_HEADING_3;
		rtfGsBt1.setAlignment(0);
		rtfGsBt1.setStyle(Font.BOLD);
		rtfGsBt1.setSize(16f);
		return rtfGsBt1;
	}

	/**
	 * Creates a new "heading 4" style based on "Normal": left, bold, 14pt. A new object is created
	 * on each call, and createWord registers one of these on the document settings.
	 */
	private RtfParagraphStyle heading_4() {
		RtfParagraphStyle heading_4 = new RtfParagraphStyle("heading 4","Normal");
		heading_4.setAlignment(0);
		heading_4.setStyle(Font.BOLD);
		heading_4.setSize(14f);
		return heading_4;
	}

	/**
	 * Creates a new "heading 5" style based on "Normal": left, bold, 12pt. It is registered in
	 * createWord.
	 */
	private RtfParagraphStyle heading_5() {
		RtfParagraphStyle heading_5 = new RtfParagraphStyle("heading 5","Normal");
		heading_5.setAlignment(0);
		heading_5.setStyle(Font.BOLD);
		heading_5.setSize(12f);
		return heading_5;
	}

	/**
	 * Header cell: white bold 11pt text centred on a fixed light-blue background.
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

	/**
	 * Body cell: black 10pt text, centred both ways, on a white background.
	 */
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

	/**
	 * Body cell with coloured text, used for status, level, importance and comparison values.
	 */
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
