/*
 * Decides whether an unpacked patch is acceptable and explains why when it is not. validJudge
 * tries each format checker listed in the supported-version register, which are loaded by class
 * name, and marks the patch valid at the first one whose layout check and optional source check
 * both pass. It then reads the patch's creation time and patchKey from its XML files. Each
 * patchKey directory under replacement is checked for an ncc_patch marker, and, when enabled, the
 * front-end source folder and .map files are checked too. Problems from this later stage are
 * gathered and thrown as one exception; otherwise the format result is returned.
 */
package nc.cloudinspect.ui.patch.validjudge;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nc.cloudinspect.service.utils.ConfigureParserUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.ui.patch.utils.PropertiesOptUtils;
import nc.cloudinspect.ui.patch.utils.SupportedFolderService;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.vo.NoXMLVO;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PatchValidJudge {

    private Logger logger = LogManager.getLogger(getClass());

    /**
     * Notice folder names from the supported-folder service, each stored as both key and value. It
     * is built on the first validJudge call and reused by this instance afterwards.
     */
    Map<String, String> map = null;

    /**
     * name is the patch's folder under the unzip path, and listNoXMLVO is its file list. Returns
     * true when a registered checker accepts the patch. Throws with a message that lists missing
     * patchKey directories, ncc_patch markers, the source folder or .map files, or with
     * PATCH_VALID_IGNORE when the user declines an older patch.
     */
    public boolean validJudge(String name, ArrayList<NoXMLVO> listNoXMLVO) throws Exception {
        if (map == null){
        	String folder = new SupportedFolderService().getPatchNotice();
        	// Entries are split on commas without trimming, so spaces around a comma stay part of
        	// the folder name.
        	String[] folderArray = folder.split(",");
        	if (folderArray != null){
        		map = new HashMap<String, String>();
        		for (String f : folderArray){
        			map.put(f, f);
        		}
        	}
        }
        boolean valid = false;
        boolean versionValid = false;   //单补丁中，其他内容校验结果。 为true 表示验证通过
        boolean sourceValid  = false;   //源码目录校验结果，如果为false, 则继续校验适用版本

        
        SupportedVersions versions = this.parseXML();
        List<SupportedVersionVO> supportedVersionList = versions.getSupportedVersions();
        // If the register cannot be loaded, parseXML returns an empty holder whose list is null.
        // An empty list leaves valid false, but the patchKey checks below still run.
        if (supportedVersionList == null)
            supportedVersionList = new ArrayList<SupportedVersionVO>();
        
        
        for(SupportedVersionVO version : supportedVersionList){
            String className = version.getClassName();
            // Any text other than true (case ignored), including a missing value, turns the source
            // check off for this entry.
            boolean ifNeedSourceCheck = Boolean.parseBoolean(version.getIfNeedSourceCheck());
            
            IVersionValidJudge supportedVersion = null;
            try {
                // Each registered class needs an accessible no-argument constructor and must be an
                // IVersionValidJudge. If loading, construction or the cast fails, the error is
                // logged and alerted, and the loop moves to the next entry.
                Class<?> validJudgeClazz = Class.forName(className);
                supportedVersion = (IVersionValidJudge)validJudgeClazz.getDeclaredConstructor().newInstance();
            }catch(Exception e){
                logger.error("根据类名查找相应的补丁格式校验类失败：" + e.getMessage() , e);
                Platform.runLater(() -> AlertUtils.displayError("补丁格式校验时出现错误，请确认安装目录下config/supportedVersionRegister.xml是否被误修改！"));
                continue;
            }
            
            /* 对补丁的文件清单、packmetadata.xml校验 */
            versionValid = supportedVersion.validJudge(listNoXMLVO, map);
            // A checker that rejects the layout skips the source check. The first entry passing
            // both checks stops the loop, so later entries are not tried.
            if(!versionValid)
                continue;
            
            /* 源码校验 */
            if(ifNeedSourceCheck){
                sourceValid = IVersionValidJudge.sourceCheck(name, listNoXMLVO);
            }else{
                sourceValid = true;
            }
            
            
            if(sourceValid){
                valid = true;
                break;
            }
        }
        

        //读取补丁描述中的创建时间。
        String pdXmlPath = FileUtils.getUnzipPath() + name + File.separator + "PatchDesc.xml";
        File pdXmlFile = FileUtils.createFile(pdXmlPath);
        NodeList timeNode = null;
        // A missing or unparsable PatchDesc.xml leaves timeNode null, and parse errors are only
        // logged, so the time can still come from packmetadata.xml below.
        if(pdXmlFile.exists()){
            try{
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                //补丁包中的XML不加载外部实体
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document docPD = db.parse(new File(pdXmlPath));
                Element rootPDElement = docPD.getDocumentElement();
                timeNode = rootPDElement.getElementsByTagName("createTime");
            }catch (Exception e){
                logger.error(e.getMessage() , e);
            }
        }

        //获取补丁包的信息。 其中，patchKey就是对应要更新的目录。
        String xmlPath = FileUtils.getUnzipPath() + name + File.separator + "packmetadata.xml";
        // Parse errors here are only logged. Without a patchKey node the method returns the format
        // result and does no directory checks.
        File xmlFile = FileUtils.createFile(xmlPath);
        NodeList patchKeyNode = null;
        if(xmlFile.exists()){
            try{
                DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
                //补丁包中的XML不加载外部实体
                fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
                fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                fac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                fac.setExpandEntityReferences(false);
                DocumentBuilder builder = fac.newDocumentBuilder();
                Document doc = builder.parse(xmlFile);
                Element rootElement = doc.getDocumentElement();
                patchKeyNode = rootElement.getElementsByTagName("patchKey");
                // The time element is used only when PatchDesc.xml gave no createTime.
                if (null == timeNode || timeNode.getLength()<1) {
                	timeNode = rootElement.getElementsByTagName("time");
                }
            }catch (Exception e){
                logger.error(e.getMessage() , e);
            }
        }

        if(null == patchKeyNode || patchKeyNode.getLength() < 1 )
            return valid;
        // The key text is the first child of the first patchKey element. An empty element or blank
        // text also ends the checks with the format result.
        Object patchKeyObj = ((Element)patchKeyNode.item(0)).getChildNodes().item(0);
        if(null == patchKeyObj)
            return valid;

        String sPatchKey = ((Node)patchKeyObj).getNodeValue();
        if(StringUtils.isEmpty(sPatchKey))
            return valid;

        if (null != timeNode && timeNode.getLength() > 0) {
        	Object timeObj = ((Element)timeNode.item(0)).getChildNodes().item(0);
        	if (null != timeObj) {
        		String ptime = ((Node)timeObj).getNodeValue();
				// The time is compared as text against a fixed cutoff. For an older patch,
				// confirming returns the format result and skips the directory checks, while
				// declining throws PATCH_VALID_IGNORE for the caller to handle.
				if (!StringUtils.isEmpty(ptime) && StringUtils.compare(ptime, "2023-07-01 00:00:00")<0){
					boolean flag = AlertUtils.displayConfirmationBack("此前端补丁有相互冲突的风险，建议项目客开再次确认下是否冲突，确认没冲突后的点击确认安装，有冲突的找研发老师合并补丁后再安装！");
					if (flag) {
						return valid;
					}else{
						throw new Exception("PATCH_VALID_IGNORE");
					}
				}
			}
		}
        // The front-end resources path relative to the patch root. It ends with a separator so
        // that names can be appended directly.
        String subPath = "replacement" + File.separator + "hotwebs" + File.separator + "nccloud" + File.separator + "resources" + File.separator;
       String[] patchKeysArray = StringUtils.split(sPatchKey, ",");
       String prefixDir = FileUtils.getUnzipPath() + name + File.separator + "replacement";
       List<String> errDirList = new ArrayList<String>();
	    List<String> errMarkList = new ArrayList<String>();
       String srcDirName = "__SOURCE__CODE__";
       String keydir = null;
	    String unzipKeydir = null;
	    File keyDirFile = null;
	    File keyDirMarkFile = null;
       //查看patchkey中对应的目录中，是否有ncc_patch 文件。
       for(int i=0; i < patchKeysArray.length; i++) {
       	keydir = patchKeysArray[i];
       	// Keys naming the source folder skip the marker check.
       	if (StringUtils.contains(keydir, srcDirName)) {
       		continue;
			}

       	keydir = StringUtils.pathFormat(keydir);
       	// The formatted key is appended to prefixDir with no separator added here. For example,
       	// name p1 gives the unzip path, then p1, a separator and replacement, followed directly by
       	// the key.
       	unzipKeydir = prefixDir + keydir;
       	keyDirFile = FileUtils.createFile(unzipKeydir);
       	// An existing directory without an ncc_patch file goes to errMarkList, and a missing
       	// directory goes to errDirList, so each key is reported at most once.
       	if (keyDirFile.exists()) {
       		keyDirMarkFile = FileUtils.createFile(unzipKeydir + File.separator + "ncc_patch");
       		if (!keyDirMarkFile.exists()) {
       			errMarkList.add(keydir);
       		}
       	}else {
       		errDirList.add(keydir);
       	}
       }
       
       // Messages from all checks are accumulated so that one exception reports every problem
       // together.
       StringBuffer sb = new StringBuffer();
       if (CollectionUtils.isNotEmpty(errDirList)) {
       	sb.append("patchKey中以下目录在补丁文件中找不到：\n" + StringUtils.join(errDirList, "\n") + "\n");
       }
       if (CollectionUtils.isNotEmpty(errMarkList)) {
       	sb.append("patchKey中以下目录中找不到【ncc_patch】文件：\n" + StringUtils.join(errMarkList, "\n") + "\n");
       }
       // The source folder and .map checks run only when this property equals true.
       String checkwebpatch = PropertiesOptUtils.getValueByKey("config/PatchVerify.properties", "checkwebpatch");
       if (StringUtils.equals("true", checkwebpatch)) {
       	String sourecDir = FileUtils.getUnzipPath() + name + File.separator + subPath + srcDirName;
       	File sourecDirFile = FileUtils.createFile(sourecDir);
       	if (!sourecDirFile.exists()) {
       		// The message shows the path with the replacement part removed.
       		sb.append("缺少前端补丁源码目录【" + StringUtils.pathFormat(StringUtils.replace(subPath, "replacement", "")+ srcDirName) +"】\n");
       	}
       	String checkRootDir = FileUtils.getUnzipPath() + name + File.separator + subPath;
       	File checkRootDirFile = FileUtils.createFile(checkRootDir);
       	if (checkRootDirFile.exists() && checkRootDirFile.isDirectory()) {
       		// Only the top-level source folder is filtered out; folders with that name deeper down
       		// are still scanned. The filter's name parameter is the listed entry, not the patch
       		// name.
       		File[] subFiles = checkRootDirFile.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					if (StringUtils.equals(srcDirName, name)) {
						return false;
					}
					return true;
				}
			});
       	   if (ArrayUtils.isNotEmpty(subFiles)) {
       	   	List<String> missMapList = new ArrayList<String>();
       	   	for (File item : subFiles) {
       	   		checkMapFiles(item, missMapList, prefixDir);
				}
       	   	if (CollectionUtils.isNotEmpty(missMapList)) {
					sb.append("以下文件找不到对应的.map映射文件：\n" + StringUtils.join(missMapList, "\n") + "\n");
				}
			 }
		  }
		}
       
       String errMsg = sb.toString();
       if (StringUtils.isNotEmpty(errMsg)) {
			// This is thrown even when valid is true, so a correct format does not hide these
			// problems.
			throw new Exception(errMsg);
		}
        return valid;
    }
     
     /**
      * Walks subFile depth-first. Each file named index., then something, then .js, other than
      * plain index.js, must have a sibling with .map appended; for example, index.a1b2.js needs
      * index.a1b2.js.map. Each missing one is added to missMapList with prefixDir removed from its
      * absolute path.
      */
     private void checkMapFiles(File subFile, List<String> missMapList, String prefixDir) {
    	 if (subFile.isDirectory()) {
    		 File[] files = subFile.listFiles();
    		 // listFiles gives null for an unreadable directory, and this check skips that case as
    		 // well as empty directories.
    		 if (ArrayUtils.isNotEmpty(files)) {
    			 for (File file : files) {
    				 checkMapFiles(file, missMapList, prefixDir);
    			}
    		 }
    		return;
		}
    	 
    	 String fileName = subFile.getName();
    	 if (StringUtils.startsWith(fileName, "index.") && StringUtils.endsWith(fileName, ".js") && !StringUtils.equals(fileName, "index.js")) {
    		 String filePath = subFile.getAbsolutePath();
    		 File mapFile = FileUtils.createFile(filePath + ".map");
    		 if(!mapFile.exists()) {
    			 missMapList.add(StringUtils.replace(filePath, prefixDir, ""));
    		 }
    	 }
    	 return;
     }
    
     /**
      * Reads the register from a path relative to the working directory. A missing file only
      * raises an alert, and loading is still attempted. If loading throws, the empty
      * SupportedVersions created above is returned, so load errors do not leave this method.
      */
     private SupportedVersions parseXML(){
         String xmlPath = "config/SupportedVersionRegister.xml";
         SupportedVersions versions = new SupportedVersions();
         File xmlFile = new File(xmlPath);
         
         ConfigureParserUtils xml = new ConfigureParserUtils(xmlPath);

         if(!xmlFile.exists() || !xmlFile.isFile()) {
                logger.error("读取补丁格式校验文件错误"  );
                // Alerts go through Platform.runLater so they are shown on the JavaFX application
                // thread.
                Platform.runLater(() -> AlertUtils.displayError("读取补丁格式校验文件错误,可能文件被误删除。"));
         }
         try{
        	 versions = xml.LoadBeanFromXml(SupportedVersions.class,null);
         }catch (Exception e){
                logger.error("读取补丁格式校验文件错误：" + e.getMessage(), e);
                Platform.runLater(() -> AlertUtils.displayError("读取补丁格式校验文件错误：" + e.getMessage()));
         }

         return versions;
     }
    
     /**
      * Each call returns a fresh instance, so the notice-folder map is rebuilt for each instance.
      */
     public static PatchValidJudge getInstance(){
         return new PatchValidJudge();
     }
    
}
