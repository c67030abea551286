/*
 * Checks a patch package's file list against the rules for version 6 patches. validJudge runs two
 * passes: the first normalises each entry's path and marks that entry's own flags, and the second
 * folds those flags into a package-level result. The package passes only when at least one entry
 * meets condition one and at least one entry meets condition two. validate checks one path against
 * folder and suffix lists read from config/PatchVerify.properties, and throws an Exception with a
 * message on the first rule the path breaks.
 */
package nc.cloudinspect.ui.patch.validjudge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.ui.patch.utils.PropertiesOptUtils;
import nc.cloudinspect.ui.vo.NoXMLVO;

public class Version6ValidJudge extends IVersionValidJudge {
	
	/**
	 * 针对非标准补丁包的验证
	 * 
	 * 1.一级目录为middleware，framework，langlib的补丁文件，或在map中的模块目录下（去掉replacement/后）>=2级目录的补丁文件，
	 * 或者为 patchfileInfos.xml，则满足条件一
	 * 
	 * 2.packmetadata.xml在根目录下，则满足条件二
	 * 
	 * 两个条件都满足时验证通过
	 */
	@Override
	public boolean validJudge(ArrayList<NoXMLVO> listNoXMLVO, Map<String, String> map) {
		boolean valid = false;
		boolean validOne = false;
		boolean validTwo = false;
		
		for (NoXMLVO nxvos : listNoXMLVO) {
			String filepath = nxvos.getInitFilePath();
			// Backslashes become "/" so that paths from Windows and Unix archives are split the
			// same way.
			if (filepath.contains("\\")) {
				filepath = filepath.replace("\\", "/");
			}
			
			String fold = "";
			// A path with no "/" keeps fold empty and skips the folder rules; it can still match
			// the root-file checks below.
			if (filepath.contains("/")) {
				fold = filepath.substring(0, filepath.indexOf("/"));
				if (StringUtils.equals("middleware", fold) || StringUtils.equals("framework", fold)
						|| StringUtils.equals("langlib", fold)) {
					nxvos.setValidOne(true);
				} else {
					if (map.get(fold) != null) {
						// Every occurrence of "fold/" is removed, along with "replacement/". For
						// example, with "mod" as a map key, "mod/replacement/a/b.class" becomes
						// "a/b.class", and the "/" left in it means the file sits at least two
						// levels inside the module.
						filepath = filepath.replace(fold + "/", "");
						if (filepath.contains("replacement/")) {
							filepath = filepath.replace("replacement/", "");
						}
						if (filepath.contains("/")) {
							nxvos.setValidOne(true);
						}
					}
				}
			}
			if (StringUtils.equals("patchfileInfos.xml", filepath)) {
				nxvos.setValidOne(true);
			}
			if (filepath.contains("packmetadata.xml")) {
				filepath = filepath.replace("packmetadata.xml", "");
			}
			if (filepath.equals("")) {
				nxvos.setValidTwo(true);
			}

		}
		// The flags are only ever set to true here, never reset, so any single marked entry is
		// enough for each condition.
		for (NoXMLVO nxvos : listNoXMLVO) {
			if (nxvos.isValidOne() == true) {
				validOne = true;
			}
			if (nxvos.isValidTwo() == true) {
				validTwo = true;
			}
		}
		if (validOne == true && validTwo == true) {
			valid = true;
		}
		return valid;
	}
	
	/**
	 * 校验补丁路径合法性
	 * @throws Exception 
	 */
	public void validate(String filePath) throws Exception {
		// A null or blank path is accepted without any check.
		if (filePath == null || filePath.trim().length() <= 0)
			return;
		
		String[] oneLevelFolders = null;
		// Each list is the comma-split property value, with no trimming; if the key is missing or
		// empty, the list stays null and that rule is skipped.
		String onelevelCheckPlan = PropertiesOptUtils.getValueByKey("config/PatchVerify.properties", "onelevel");
		if (onelevelCheckPlan != null && onelevelCheckPlan.length() > 0) {
			oneLevelFolders = onelevelCheckPlan.split("\\,");
		}

		String[] replacementFolders = null;
		String replacementFoldersCheckPlan = PropertiesOptUtils.getValueByKey("config/PatchVerify.properties", "replacementfolder");
		if (replacementFoldersCheckPlan != null && replacementFoldersCheckPlan.length() > 0) {
			replacementFolders = replacementFoldersCheckPlan.split("\\,");
		}

		String checkSuffixFlag = PropertiesOptUtils.getValueByKey("config/PatchVerify.properties", "ischecksuffix");
		
		
		List<String> oneLevelFlodersList = null;
		if (oneLevelFolders != null && oneLevelFolders.length > 0) {
			oneLevelFlodersList = Arrays.asList(oneLevelFolders);
		}
		
		List<String> replacementFoldersList = null;
		if (replacementFolders != null && replacementFolders.length > 0) {
			replacementFoldersList = Arrays.asList(replacementFolders);
		}
		List<String> suffixsList = null;
		
		boolean needCheckSuffix = false;
		// The suffix list is loaded only when ischecksuffix is exactly "Y" after trimming.
		if (checkSuffixFlag != null && checkSuffixFlag.trim().length() > 0 && "Y".equals(checkSuffixFlag.trim())) {
			needCheckSuffix = true;
			String[] suffixs = null;
			String suffixsCheckPlan = PropertiesOptUtils.getValueByKey("config/PatchVerify.properties", "suffix");
			if (suffixsCheckPlan != null && suffixsCheckPlan.length() > 0) {
				suffixs = suffixsCheckPlan.split("\\,");
			}
			
			if (suffixs != null && suffixs.length > 0) {
				suffixsList = Arrays.asList(suffixs);
			}
		}
		
		if(filePath.contains("\\")){
			filePath = filePath.replace("\\", "/");
		}
		
		// Directory entries end with "/" and are never checked.
		boolean isDirectory = filePath.endsWith("/");
		if(isDirectory)
			return;
		
		// indexOf > 0 means a path that starts with "/" or contains no "/" skips every folder
		// rule.
		if (filePath.indexOf("/") >0) { 
			//获取补丁包所在一级目录
			int index = filePath.indexOf("/");
			String patchOneLevelFolder = filePath.substring(0, index);

			if(oneLevelFlodersList != null && !oneLevelFlodersList.contains(patchOneLevelFolder)){
				throw new Exception("补丁路径："+filePath + "不合法，补丁包根目录下只允许存在以下文件夹："+oneLevelFlodersList.toString());
			}
			
			//获取补丁包在replacement目录下的次一级目录
			//如replacement/firm/ehp/src/...的次一级目录为firm							
			String first="replacement/";					
			if(filePath.startsWith(first) && filePath.length() >first.length()){
				
				String secondPathInReplacement = filePath.substring(first.length());	
				
				if (secondPathInReplacement.indexOf("/") >0) { 	
					// For "replacement/firm/ehp/src/x.java", this yields "firm".
					String secondLevelFolderInReplacement = secondPathInReplacement.substring(0, secondPathInReplacement.indexOf("/"));
										
					if(replacementFoldersList != null && replacementFoldersList.size() > 0 && !replacementFoldersList.contains(secondLevelFolderInReplacement)){
						throw new Exception("补丁路径："+filePath + "不合法，replacement目录下只允许存在以下文件夹："+replacementFoldersList.toString());
					}
				}
			}
			
			
			//sql目录下只允许.sql文件
			String sqlFolder = "sql/";				
			// "sql/" alone is not checked; any file below it must end with ".sql".
			if(filePath.startsWith(sqlFolder) && filePath.length() >sqlFolder.length()){

				
				if (!filePath.endsWith(".sql")) { 	
					throw new Exception("补丁路径："+filePath + "不合法，sql目录下只允许.sql文件存在，且文件名称中不能有中文");
				}
			}

		}
			
		
		//验证补丁包类型符合规范
		if (filePath.indexOf("/") >0 && filePath.indexOf(".") >0) { 			
			if(needCheckSuffix && suffixsList != null && suffixsList.size() > 0){
				// The suffix runs from the last "." to the end, so "lib/a.tar.jar" gives ".jar",
				// and it must match a configured entry exactly, dot included.
				String fileSuffix = filePath.substring(filePath.lastIndexOf("."));
				if(!suffixsList.contains(fileSuffix)){
					throw new Exception("补丁文件："+filePath + "类型不符合规范，补丁文件后缀名称范围为："+suffixsList.toString());
				}
			}
		}
	
	}
	
	
}
