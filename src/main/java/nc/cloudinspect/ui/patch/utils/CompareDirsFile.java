/*
 * Compares "out" and "in" maps of file key to FileMd5 JSON. It reports files found on only one
 * side as missing, and files whose md5 differs as conflicting. It returns null when both maps are
 * empty. Handled keys are removed from the caller's maps, and leftovers are converted afterwards.
 * Unlike CompareDirs, it changes the freshly parsed FileMd5 objects directly and touches no
 * counters.
 */
package nc.cloudinspect.ui.patch.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.umpvo.FileMd5;

public class CompareDirsFile {

	public static final String ADD_STATUS = "新增";
	public static final String DISACCORD_STATUS = "缺失";
	public static final String CONFLICTING_STATUS = "不一致";

	public List<FileMd5> compareFile(Map<String, JSONObject> outMap,
			Map<String, JSONObject> inMap, String outip, String inip) {
		Map<String, JSONObject> comparemap = new HashMap<String, JSONObject>();
		List<FileMd5> list = new ArrayList<FileMd5>();
		// Both sides null or empty means there is nothing to compare, so the result is null and
		// not an empty list.
		if ((outMap == null || outMap.size() <= 0)
				&& (inMap == null || inMap.size() <= 0))
			return null;
		if ((outMap != null && outMap.size() > 0)
				&& (inMap != null && inMap.size() > 0)) {
			// Iterating a copy lets the loop remove keys from outMap safely.
			comparemap.putAll(outMap);
			for (String key : comparemap.keySet()) {
				JSONObject jo = outMap.get(key);
				FileMd5 outfileMd5 = jo == null ? null : (FileMd5) JSONObject
						.parseObject(jo.toJSONString(), FileMd5.class);
				JSONObject ji = inMap.get(key);
				FileMd5 infileMd5 = ji == null ? null : (FileMd5) JSONObject
						.parseObject(ji.toJSONString(), FileMd5.class);
				// 比较那个里面有这个文件
				if (infileMd5 == null && outfileMd5 != null) {
					String description = generatOneServerHadFileDescription(
							outfileMd5, inip);
					outfileMd5.setCompareResultDesc(description);
					list.add(outfileMd5);
					outMap.remove(key);
				} else if (infileMd5 != null && outfileMd5 == null) {
					String description = generatOneServerHadFileDescription(
							infileMd5, outip);
					infileMd5.setCompareResultDesc(description);
					list.add(infileMd5);
					inMap.remove(key);
				} else if (!outfileMd5.getMd5().equals(infileMd5.getMd5())) {
					String description = generatNotConsistenceFileDescription(
							outfileMd5, infileMd5);
					// Only the in-side object is reported for a mismatch. It carries the out
					// side's ip and path as its other side.
					infileMd5.setCompareResultDesc(description);
					infileMd5.setOtherSideIp(outfileMd5.getIp());
					infileMd5.setOtherSideFilePath(outfileMd5.getFilePath());
					list.add(infileMd5);
					// 不一致的文件拿一个作为输出，不重复增加
					outMap.remove(key);
					inMap.remove(key);
				}else{
					//文件一致的处理
					outMap.remove(key);
					inMap.remove(key);
				}
			}
			// Converts the remaining entries of outMap if any are left, otherwise those of inMap.
			List<FileMd5> templist = handleNotNullMap(outMap, inMap, outip, inip);
			if(templist != null && templist.size()>0){
				list.addAll(templist);
			}
			return list;
		}
		
		return handleNotNullMap(outMap, inMap, outip, inip);
	}

	// 处理其中一个服务器有文件，另外一个没有
	private List<FileMd5> mapToList(Map<String, JSONObject> pathMap,
			String otherSideIp) {
		List<FileMd5> list = new ArrayList<FileMd5>();
		for (Map.Entry<String, JSONObject> entry : pathMap.entrySet()) {
			JSONObject jo = entry.getValue();
			FileMd5 file = (FileMd5) JSONObject.parseObject(jo.toJSONString(),
					FileMd5.class);
			String str = generatOneServerHadFileDescription(file, otherSideIp);
			file.setCompareResultDesc(str);
			file.setOtherSideIp(otherSideIp);
			list.add(file);
		}
		return list;
	}

	private String generatNotConsistenceFileDescription(FileMd5 outfile, FileMd5 infile) {
		StringBuffer result = new StringBuffer();
		// Each side gets the other's length and time, and both are marked conflicting, though the
		// caller reports only infile.
		outfile.setOtherfilelen(infile.getFilelen());
		outfile.setOtherlastmodifytime(infile.getLastmodifytime());
		outfile.setStatus(CONFLICTING_STATUS);
		infile.setOtherfilelen(outfile.getFilelen());
		infile.setOtherlastmodifytime(outfile.getLastmodifytime());
		infile.setStatus(CONFLICTING_STATUS);
		result = result.append("文件").append(outfile.getFilename())
				.append("在生产环境").append(outfile.getIp()).append("和")
				.append(infile.getIp()).append("中都存在,").append("但不一致,请检测");
		return result.toString();
	}

	private String generatOneServerHadFileDescription(FileMd5 file,
			String otherSideIp) {
		StringBuffer result = new StringBuffer();
		// Besides returning the text, this marks the file as missing and records otherSideIp on
		// it.
		file.setOtherSideIp(otherSideIp);
		file.setStatus(DISACCORD_STATUS);
		result = result.append("文件")
				.append(file.getFilename())
				.append("在生产环境服务器").append(file.getIp())
				.append("中存在,").append("但在服务器").append(otherSideIp)
				.append("中不存在");
		return result.toString();
	}
	
	private List<FileMd5> handleNotNullMap(Map<String, JSONObject> outMap, Map<String, JSONObject> inMap, String outip, String inip){
		if ((outMap != null && outMap.size() > 0)) {
			return mapToList(outMap, inip);
		} else if ((inMap != null && inMap.size() > 0)) {
			return mapToList(inMap, outip);
		}
		return null;
	}	
}
