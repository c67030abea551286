/*
 * Builds a map from MD5 value to baseline file info. When DownLoadFileSummary.isExit accepts the
 * patch name, the summary at xmlpath adds the entries of the detail for one file. A
 * DownLoadFileSummary.xml in that patch's force-install folder then adds entries for all of its
 * files. Later entries overwrite earlier ones with the same MD5.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.ui.vo.BaselineFileInfoVO;
import nc.cloudinspect.ui.vo.DetailFileInfoVO;
import nc.cloudinspect.ui.vo.SummaryVO;

public class XmlReadUtils {
	/**
	 * 初始化md5加载
	 * @param xmlpath
	 * @return
	 */
	public HashMap<String,BaselineFileInfoVO> initMd5(String xmlpath,String patchname,String filepath) throws Exception{
		HashMap<String,BaselineFileInfoVO> md5Map = new HashMap<String,BaselineFileInfoVO>();
		//原有的patch文件
		if(DownLoadFileSumary.isExit(patchname)){
			BaseInfoOprerator bio = new BaseInfoOprerator(xmlpath);
			SummaryVO result = bio.getBaseinfos();
			List<DetailFileInfoVO> details = result.getDetailFileInfo();
			if(details != null)
				for(DetailFileInfoVO detail: details){
					// The whole path is compared without regard to case, so only details for the
					// requested file add entries here.
					if(filepath.toLowerCase().equals(detail.getFilename().toLowerCase())){
						List<BaselineFileInfoVO> list = detail.getBaselineFileInfo();
						if(list !=null)
							for(BaselineFileInfoVO bflist : list){
								md5Map.put(bflist.getMd5(), bflist);
							}
					}
				}
		}
		String inforce = FileUtils.getForceInstallPath()+patchname+File.separator+"DownLoadFileSummary.xml";
		File f = new File(inforce);
		//存在,那么需要重补丁下载目录中取值
		if(f.exists()){
			InForceXml(inforce, md5Map);
		}
		return md5Map;
	}
	/**
	 * 从InForce里面取md5，写入md5Map中
	 * @param xmlpath
	 * @throws Exception
	 */
	public void InForceXml(String xmlpath,HashMap<String,BaselineFileInfoVO> md5Map)throws Exception{
		BaseInfoOprerator bio = new BaseInfoOprerator(xmlpath);
		SummaryVO result = bio.getBaseinfos();
		List<DetailFileInfoVO> details = result.getDetailFileInfo();
		if(details!=null)
		for(DetailFileInfoVO detail: details){
			List<BaselineFileInfoVO> list = detail.getBaselineFileInfo();
			if(list !=null)
				for(BaselineFileInfoVO bflist : list){
					md5Map.put(bflist.getMd5(), bflist);
				}
		}
	}
}
