/*
 * Compares two maps of file key to FileMd5 JSON, one from the master server and one from another
 * server. It produces one result for each file present on only one side, and one for each file
 * whose md5 differs. Matched keys are removed from the caller's maps as they are handled, and
 * whatever is left over is converted afterwards. Results are clones of the parsed entries. Each
 * missing or conflicting file also bumps a counter on the CompareResult singleton, so those counts
 * build up across calls until cleared.
 */
package nc.cloudinspect.ui.patch.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.umpvo.FileMd5;

public class CompareDirs {
	
	/**
	 * Status for a file that exists only on the other server, so it is absent on the master side.
	 */
	public static final String DISACCORD_SELF_STATUS = "本方缺失";
	/**
	 * Status for a file that exists only on the master server.
	 */
	public static final String DISACCORD_OTHER_STATUS = "对方缺失";
	public static final String CONFLICTING_STATUS = "不一致";
	
	public List<FileMd5> compareFile(Map<String, JSONObject> mastermap, Map<String, JSONObject> otherMap, String masterip, String otherIp) {
		Map<String, JSONObject> comparemap = null;
		List<FileMd5> list = new ArrayList<FileMd5>();
		List<FileMd5> templist = null;
		if ((mastermap != null && mastermap.size() > 0)
				&& (otherMap != null && otherMap.size() > 0)) {
			comparemap = new HashMap<String, JSONObject>();
			// Looping over a copy lets the body remove keys from mastermap without disturbing the
			// iteration.
			comparemap.putAll(mastermap);
			for (String key : comparemap.keySet()) {
				JSONObject jm = mastermap.get(key);
				FileMd5 masterFileMd5 = jm == null ? null : (FileMd5) JSONObject
						.parseObject(jm.toJSONString(), FileMd5.class);
				JSONObject jo = otherMap.get(key);
				FileMd5 otherFileMd5 = jo == null ? null : (FileMd5) JSONObject
						.parseObject(jo.toJSONString(), FileMd5.class);
				// 比较那个里面有这个文件
				if (otherFileMd5 == null && masterFileMd5 != null) {
					FileMd5 result = generatOneServerHadFileDescription(true, masterFileMd5, otherIp);
					list.add(result);
					mastermap.remove(key);
				} else if (otherFileMd5 != null && masterFileMd5 == null) {
					FileMd5 result = generatOneServerHadFileDescription(false, otherFileMd5, masterip);
					list.add(result);
					otherMap.remove(key);
				} else if (!masterFileMd5.getMd5().equals(otherFileMd5.getMd5())) {
					// Counted here and not in the description builder, so each mismatch is counted
					// once.
					CompareResult.getInstance().addNotConsistent();
					FileMd5 result = generatNotConsistenceFileDescription(
							masterFileMd5, otherFileMd5);
					result.setOtherSideIp(otherFileMd5.getIp());
					result.setOtherSideFilePath(otherFileMd5.getFilePath());
					list.add(result);
					mastermap.remove(key);
					otherMap.remove(key);
				}else{
					//文件一致的处理
					mastermap.remove(key);
					otherMap.remove(key);
				}
			}
			// Converts leftovers from only one side: mastermap's if any remain, otherwise
			// otherMap's, which here are keys the master never had.
			templist = handleNotNullMap(mastermap, otherMap, masterip, otherIp);
			if(templist != null && templist.size() > 0){
				list.addAll(templist);
			}
			return list;
		}
		// Reached when either map is null or empty. With master empty and other holding 3 files,
		// this gives 3 self-missing results. With both empty, it returns null.
		return handleNotNullMap(mastermap, otherMap, masterip, otherIp);
	}

	// 处理其中一个服务器有文件，另外一个没有
	private List<FileMd5> mapToList(Map<String, JSONObject> pathMap, boolean isMasterMap, String otherSideIp) {
		List<FileMd5> list = new ArrayList<FileMd5>();
		for (Map.Entry<String, JSONObject> entry : pathMap.entrySet()) {
			JSONObject jo = entry.getValue();
			FileMd5 file = (FileMd5) JSONObject.parseObject(jo.toJSONString(),
					FileMd5.class);
			FileMd5 result = generatOneServerHadFileDescription(isMasterMap, file, otherSideIp);
			list.add(result);
		}
		return list;
	}

	private FileMd5 generatNotConsistenceFileDescription(FileMd5 masterFileMd5, FileMd5 otherFileMd5) {
		StringBuffer result = new StringBuffer();
		// Works on a clone, so the parsed master object is left unchanged. The caller adds the
		// other side's ip and path.
		FileMd5 masterFIleClone = masterFileMd5.clone();
		masterFIleClone.setOtherfilelen(otherFileMd5.getFilelen());
		masterFIleClone.setOtherlastmodifytime(otherFileMd5.getLastmodifytime());
		masterFIleClone.setStatus(CONFLICTING_STATUS);
		result = result.append("文件")
				.append(masterFileMd5.getFilename()).append("在生产环境")
				.append(masterFileMd5.getIp()).append("和")
				.append(otherFileMd5.getIp()).append("中都存在,")
				.append("但不一致,请检测");
		masterFIleClone.setCompareResultDesc(result.toString());
		return masterFIleClone;
	}

	/**
	 * Each call bumps one singleton counter. When isMasterMap is false, the result is rewritten
	 * from the master's view: ip becomes the master's, the file's own path, length and time move
	 * into the other-side fields, and its own fields are cleared. The text still names the server
	 * where the file exists first.
	 */
	private FileMd5 generatOneServerHadFileDescription(boolean isMasterMap, FileMd5 file, String otherSideIp) {
		StringBuffer result = new StringBuffer();
		String ip = file.getIp();
		FileMd5 cloneFile = file.clone();
		if(isMasterMap){
			CompareResult.getInstance().addOtherLost();
			cloneFile.setOtherSideIp(otherSideIp);
			cloneFile.setOtherfilelen(0L);
			cloneFile.setStatus(DISACCORD_OTHER_STATUS);
		}else{
			CompareResult.getInstance().addSelfLost();
			cloneFile.setIp(otherSideIp);
			cloneFile.setOtherSideIp(ip);
			String filepath = file.getFilePath();
			cloneFile.setOtherSideFilePath(filepath);
			cloneFile.setFilePath(null);
			long len = file.getFilelen();
			cloneFile.setOtherfilelen(len);
			cloneFile.setFilelen(0L);
			String time = file.getLastmodifytime();
			cloneFile.setOtherlastmodifytime(time);
			cloneFile.setLastmodifytime(null);
			cloneFile.setStatus(DISACCORD_SELF_STATUS);
		}
		result = result.append("文件")
					.append(file.getFilename())
					.append("在生产环境服务器").append(ip).append("中存在,")
					.append("但在服务器").append(otherSideIp).append("中不存在");
		cloneFile.setCompareResultDesc(result.toString());
		return cloneFile;
	}
	
	/**
	 * Returns null when both maps are null or empty.
	 */
	private List<FileMd5> handleNotNullMap(Map<String, JSONObject> mastermap, Map<String, JSONObject> otherMap, String masterip, String otherIp){
		if ((mastermap != null && mastermap.size() > 0)) {
			return mapToList(mastermap, true, otherIp);
		} else if ((otherMap != null && otherMap.size() > 0)) {
			return mapToList(otherMap, false, masterip);
		}
		return null;
	}
}
