/*
 * Keeps the path of an XML file that holds a SummaryVO, and reads, writes or edits that object
 * through ConfigureParserUtils. Each method makes a fresh parser on xmlPath, so no parser state is
 * carried from one call to the next. dealWithXml runs two update passes. The first looks for
 * existing detail entries whose file name matches and adds a baseline to each, using a captured
 * list to carry "found" out of the callback. Only when nothing matched does a second pass create a
 * new detail entry for the file.
 */
package nc.cloudinspect.ui.patch.utils;

import java.util.ArrayList;
import java.util.List;

import nc.cloudinspect.service.parser.IXMLOperatorCallback;
import nc.cloudinspect.service.utils.ConfigureParserUtils;
import nc.cloudinspect.ui.vo.BaselineFileInfoVO;
import nc.cloudinspect.ui.vo.DetailFileInfoVO;
import nc.cloudinspect.ui.vo.SummaryVO;

public class BaseInfoOprerator {

	/**
	 * Read again by every method; set once in the constructor and never replaced.
	 */
	private String xmlPath = null;

	public BaseInfoOprerator(String xmlpath) {
		this.xmlPath = xmlpath;
	}

	public SummaryVO getBaseinfos() throws Exception {
		ConfigureParserUtils util = new ConfigureParserUtils(xmlPath);
		return util.LoadBeanFromXml(SummaryVO.class, null);
	}

	public void saveBasinfo(SummaryVO vo) throws Exception {
		ConfigureParserUtils util = new ConfigureParserUtils(xmlPath);
		util.SaveBeanToXml(vo);
	}

	/**
	 * The callback gets the loaded SummaryVO and edits it in place; dealWithXml relies on those
	 * edits being what this update applies.
	 */
	public void updateBaseinfo(IXMLOperatorCallback<SummaryVO> back) throws Exception {
		ConfigureParserUtils util = new ConfigureParserUtils(xmlPath);
		util.updateOrDeleteXML(back, SummaryVO.class, null);
	}
	
	
	/**
	 * Records the baseline (patchpk, md5, ismerge) for fileName. If an entry for the file exists,
	 * the baseline is appended unless an identical one is present. Otherwise a new entry is
	 * created whose single baseline carries the given ismerge.
	 */
	public static void dealWithXml(final String md5, final String patchpk, final boolean ismerge,BaseInfoOprerator operator,final String fileName) throws Exception {
		// Locals captured by the anonymous callback must be final, so this list stands in for a
		// "matched" flag. It gets one element per matching entry and is only checked for
		// emptiness.
		final List<String> list = new ArrayList<String>();
		operator.updateBaseinfo(new IXMLOperatorCallback<SummaryVO>() {

			@Override
			public void xmlOperatorCallback(SummaryVO operatorXmlData) throws Exception {
				List<DetailFileInfoVO> detaleinfos = operatorXmlData.getDetailFileInfo();
				if(detaleinfos != null && detaleinfos.size() > 0){
					for(DetailFileInfoVO detaol : detaleinfos){
						// Only the stored name has '/' turned into '\', so fileName must already
						// use backslashes. For example, stored "a/b.class" matches fileName
						// "a\b.class", but not "a/b.class".
						if(detaol.getFilename().replace("/", "\\").equals(fileName)){
							list.add(fileName);
							List<BaselineFileInfoVO> baseinfos = detaol.getBaselineFileInfo();
							// Set when any existing baseline equals the new one on all three of
							// patchpk, md5 and ismerge. The loop does not stop early, but the
							// result is the same.
							boolean is = false;
							if(baseinfos != null && baseinfos.size() > 0){
								for(BaselineFileInfoVO b : baseinfos){
									// Called on patchpk and md5, so a null in either throws
									// NullPointerException as soon as a matching entry has
									// baselines.
									if(patchpk.equals(b.getPatchpk())
											&& md5.equals(b.getMd5())
											&& (b.isIsmerge() == ismerge)) {
										is = true;
									}
								}
							}
							if(!is){
								BaselineFileInfoVO baseinfo = new BaselineFileInfoVO(patchpk, ismerge, md5);
								// A null list is replaced with a new one holding the baseline. An
								// empty but non-null list is simply appended to.
								if(baseinfos == null){
									List<BaselineFileInfoVO> baselineFileInfo = new ArrayList<BaselineFileInfoVO>();
									baselineFileInfo.add(baseinfo);
									detaol.setBaselineFileInfo(baselineFileInfo);
								}else{
									baseinfos.add(baseinfo);
								}
							}
						}
					}
				}
			}
		});
		// Runs a second, separate load-and-update cycle, only when the first pass found no entry
		// for fileName.
		if(list.size() == 0){
			operator.updateBaseinfo(new IXMLOperatorCallback<SummaryVO>() {

				@Override
				public void xmlOperatorCallback(SummaryVO operatorXmlData) throws Exception {
					List<DetailFileInfoVO> detaleinfos = operatorXmlData.getDetailFileInfo();
					// A SummaryVO with no detail list gets a new one attached, so the added entry
					// is kept on the object.
					if(detaleinfos == null){
						detaleinfos = new ArrayList<DetailFileInfoVO>();
						operatorXmlData.setDetailFileInfo(detaleinfos);
					}
					List<BaselineFileInfoVO> baselineFileInfo = new ArrayList<BaselineFileInfoVO>();
					BaselineFileInfoVO vo1 = new BaselineFileInfoVO(patchpk,ismerge, md5);
					baselineFileInfo.add(vo1);
				
					// The new entry stores fileName as passed in, so later calls match it in its
					// backslash form.
					DetailFileInfoVO detail = new DetailFileInfoVO(fileName, baselineFileInfo);
					detaleinfos.add(detail);
				}
			});
		}
	}
}
