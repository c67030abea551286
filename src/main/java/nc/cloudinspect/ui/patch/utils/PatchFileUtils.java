/*
 * Validates patch archives against folder, file-type and naming rules read from
 * config/PatchVerify.properties, finds the archive that CryptHelper decrypts into a transit
 * folder, and maps patch data into database and display records. The two checkPatchFormat
 * overloads apply the same entry-by-entry rules, one reading a file on disk and one reading bytes
 * in memory; both take their rule lists from getPatchCheckInfo, test names with isContainChinese,
 * and rethrow any failure as a plain Exception carrying only the message. convert2PatchRecord
 * copies Patch attributes into a PatchRecordVO, filling defaults and translating install state,
 * while mapToArray sorts FileMd5 comparison results into numbered DetectResultVO rows with sizes
 * in KB.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.encrypt.CryptHelper;
import nc.cloudinspect.service.umpvo.FileMd5;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.OsTypeCheck;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.vo.DetectResultVO;
import nc.cloudinspect.ui.vo.NCInstallInfoForClientVO;
import nc.cloudinspect.ui.vo.NCReproduceProForClientVO;
import nc.cloudinspect.ui.vo.Patch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PatchFileUtils {
	
	private static Logger logger = LogManager.getLogger(PatchFileUtils.class);
	
	/**
	 * Decrypts patchfile into transit_dir, then looks there for a file named like the patch's base
	 * name with a .zip or .jar suffix, returning transit_dir plus "//" plus that name, or null if
	 * none matches or the folder is missing. Example: "/tmp/a/p1.enc" yields the candidates
	 * "p1.zip" and "p1.jar", and a file "P1.ZIP" matches because the name comparison ignores case.
	 */
	public static String getZipFilePath(String patchfile,String transit_dir) throws Exception{
		try {
			CryptHelper cryptHelper = new CryptHelper();
			cryptHelper.decryptFile(patchfile, transit_dir);
			// 获取解密后的 .zip 文件路径
			String fileName = patchfile.substring(patchfile.lastIndexOf("/") + 1, patchfile.lastIndexOf(".")) + ".zip";
			String fileJarName =  patchfile.substring(patchfile.lastIndexOf("/") + 1, patchfile.lastIndexOf(".")) + ".jar";
			String zipfile = null;
			
			File f = new File(transit_dir);
			if (f.exists() && f.isDirectory()) {
				// File.listFiles gives no order guarantee, so if both a .zip and a .jar candidate
				// exist, whichever is listed first is returned.
				File[] listFiles = f.listFiles();
				for (File file : listFiles) {
					// The suffix test is case-sensitive for jar, so a file ending in ".JAR" is
					// never returned even though the name comparison after it ignores case.
					if ((file.getName().contains(".zip") || file.getName().contains(".ZIP") || file.getName().contains(".jar"))
							&& (fileName.equalsIgnoreCase(file.getName()) || fileJarName.equalsIgnoreCase(file.getName()))){
						zipfile = transit_dir + "//"  + file.getName();
						return zipfile;
					}
						
				}
			}
			return zipfile;
		} catch (Exception e) {
			// Logged only at debug level, and the same exception object is rethrown unchanged.
			logger.debug("解密过程异常："+e.getMessage(),e);
			throw e;
		}
	}
	
	
	/**
	 * 检查补丁包格式
	 * @param filepatch
	 * @throws Exception
	 */
	public static void checkPatchFormat(String filepatch) throws Exception{
		// This existence check runs before the try block, so a missing file throws without being
		// logged by the catch below.
		File zipfile = new File(filepatch);
		if(!zipfile.exists()){
			throw new Exception("文件" + filepatch + "不存在");
		}
		
		InputStream fin = null;
		InputStream in = null;
		ZipInputStream zin = null;
		
		try {
			// Each key holds a comma-separated list; a missing key yields null, and a null list
			// switches its check off.
			String[] oneLevelFolders = getPatchCheckInfo("onelevel");
			String[] replacementFolders = getPatchCheckInfo("replacementfolder");
			String[] checkSuffixFlag = getPatchCheckInfo("ischecksuffix");
			
			List<String> oneLevelFlodersList = null;	//文件夹级别
			if(oneLevelFolders != null && oneLevelFolders.length > 0){
				oneLevelFlodersList = Arrays.asList(oneLevelFolders);
			}
			
			List<String> replacementFoldersList = null;	//二级目录
			if(replacementFolders != null && replacementFolders.length > 0){
				replacementFoldersList = Arrays.asList(replacementFolders);
			}
			
			List<String> suffixsList = null;	//检查后缀
			boolean needCheckSuffix = false;
			// Suffix checking is on only when the first ischecksuffix value is exactly "Y"; if the
			// suffix key is missing, needCheckSuffix stays true but suffixsList stays null, so no
			// suffix is checked.
			if(checkSuffixFlag != null && checkSuffixFlag.length > 0 && "Y".equals(checkSuffixFlag[0])){
				//判断范围是否继续收缩
				needCheckSuffix = true;
				String[] suffixs = getPatchCheckInfo("suffix");
				if(suffixs != null && suffixs.length > 0){
					suffixsList = Arrays.asList(suffixs);
				}
			}
			
			boolean hasReplacement = false; //是否有replacement文件夹并且文件夹不为空
			boolean hasExtendInfos = false; //是否有patchfileInfos.xml
			
			fin=new FileInputStream(filepatch);
			in =new BufferedInputStream(fin);
			// Entry names are decoded as GBK on Windows and UTF-8 elsewhere, which decides how
			// non-ASCII names come out and therefore what the Chinese-character test sees.
			if (OsTypeCheck.isWindows()) {
				zin = new ZipInputStream(in, Charset.forName("GBK"));
			} else {
				zin = new ZipInputStream(in, Charset.forName("UTF-8"));
			}
			
			ZipEntry ze;
			// Every rule is applied per file entry, and the scan stops at the first violation by
			// throwing.
			while((ze = zin.getNextEntry())!=null){
				String name = ze.getName();
				logger.debug("unzip " + name);
				if(ze.isDirectory()){
					continue;	//跳过目录条目
				}else{
					//非文件夹
					if(name.contains("\\")){
						name = name.replace("\\", "/");
					}
					
					// Only a slash after position 0 counts as being inside a folder; a name
					// starting with "/" falls into the root-file branch.
					if(name.indexOf("/") > 0){
						//在文件夹内
						//检查文件夹级别
						int index = name.indexOf("/");
						String patchOneLevelFolder = name.substring(0, index);
						// Example: with onelevel set to "replacement,sql", the entry "bin/a.jar"
						// has top folder "bin", which is not in the list, so the check fails.
						if(oneLevelFlodersList != null && ! oneLevelFlodersList.contains(patchOneLevelFolder)){
							//不符合规范
							throw new Exception("补丁文件路径：【" + name + "】不合法，补丁包根目录下只允许存在以下文件夹：" 
									+ oneLevelFlodersList.toString());
						}
						
						//replacement组件合规校验
						String first = "replacement/";
						// Example: "replacement/modules/x.class" gives "modules/x.class" and
						// second-level folder "modules", which must appear in the
						// replacementfolder list when that list is set; a file directly under
						// replacement/ only sets hasReplacement.
						if(name.startsWith(first) && name.length() > first.length()){
							//replacement文件夹下存在文件
							String secondPathInReplacement = name.substring(first.length());
							hasReplacement = true;
							
							if(secondPathInReplacement.indexOf("/") > 0){
								//存在二层或以上目录
								String secondLevelFolderInReplacement = secondPathInReplacement.substring(0, secondPathInReplacement.indexOf("/"));
								if(replacementFoldersList != null && replacementFoldersList.size() > 0){
									if(!replacementFoldersList.contains(secondLevelFolderInReplacement)){
										throw new Exception("补丁文件路径：【" + name + "】不合法，replacement目录下只允许存在以下文件夹：" 
												+ replacementFoldersList.toString());
									}
								}
							}
						}
						
						//sql组件合规校验
						String sqlFolder = "sql/";
						// Files under sql/ must end in ".sql", compared case-sensitively, and must
						// contain no Chinese characters anywhere in the path.
						if(name.startsWith(sqlFolder) && name.length() > sqlFolder.length()){
							if(! name.endsWith(".sql")){
								//不符合规范
								throw new Exception("补丁文件路径：【" + name + "】不合法，sql目录下只允许.sql类型文件存在，且文件名字不能包含中文");
							}
							if(isContainChinese(name)){
								//路径或文件中有中文
								throw new Exception("补丁文件或路径：【" + name + "】不合法，补丁包内的路径或文件名中不允许使用中文");
							}
						}
						
					}else{
						//在根文件夹下
						String fileSuffix = name.lastIndexOf(".") >= 0 ? name.substring(name.lastIndexOf(".")) : name;
						if(fileSuffix != null && fileSuffix.trim().length() > 0){
							if(!".txt".equalsIgnoreCase(fileSuffix)
									&& ! ".xml".equalsIgnoreCase(fileSuffix)){
								// A bare .patch file gets its own message telling the user to
								// install it unzipped rather than the generic extra-file message.
								if(fileSuffix != null && fileSuffix.trim().length() > 0 && ".patch".equalsIgnoreCase(fileSuffix)){
									throw new Exception("补丁文件：【" + name + "】不用压缩到.zip文件中，请解压后安装该文件！");
								}else{
									throw new Exception("补丁文件：【" + name + "】不合法，该文件为多余文件，不允许存在");
								}
							}
						}
						
						if(isContainChinese(name)){
							//路径或文件中有中文
							throw new Exception("补丁文件：【" + name + "】不合法，补丁包内的路径或文件名中不允许使用中文");
						}
						
						// Only an exact, case-sensitive root entry named patchfileInfos.xml counts
						// as the extension info file.
						if(StringUtils.equals("patchfileInfos.xml", name)){
							hasExtendInfos = true;
						}
					}
					
					//后缀合规性检查
					if(name.indexOf("/") > 0 && name.indexOf(".") > 0 && needCheckSuffix && suffixsList != null && suffixsList.size() > 0){
						String fileSuffix = name.substring(name.lastIndexOf("."));
						if(! suffixsList.contains(fileSuffix)){
							//不符合规范
							throw new Exception("补丁文件格式：【" + name + "】类型不符合规范，补丁文件后缀名称范围为：" + suffixsList.toString());
						}
					}
				}
			}
			
			// An archive passes only with at least one file under replacement/ or a root
			// patchfileInfos.xml, so an empty archive fails here.
			if(! hasReplacement && ! hasExtendInfos){
				//补丁无效，补丁必须带有替换文件
				throw new Exception("补丁包无效，补丁内容文件夹replacement不存在或为空");
			}
		}catch(Exception e) {
			logger.error(e.getMessage(),e);
			// The caller gets a new Exception with only the message, so the original stack trace
			// survives only in the log.
			throw new Exception(e.getMessage());
		}finally{
			// closeEntry has its own try so that a failure there cannot skip closing the three
			// streams below, which are closed from outermost to innermost.
			try{
				if(zin!=null){
					zin.closeEntry();
				}
			}catch(Exception e){
				logger.error(e.getMessage(),e);
			}
			FileUtils.closeInputStream(zin);
			FileUtils.closeInputStream(in);
			FileUtils.closeInputStream(fin);
		}
	}
	
	/**
	 * 检查补丁包格式
	 * @param data
	 * @throws Exception
	 */
	public static void checkPatchFormat(byte[] data) throws Exception{
		// Applies the same rules as the file-path overload to an in-memory archive, but takes the
		// entry-name charset from a JVM property instead of the OS, omits the brackets around
		// names in its messages, and writes no per-entry debug log.
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		
		ZipEntry entry = null;
		String name;
		
		String zipEncoding = System.getProperty("sun.zip.encoding");
		String zipAltEncoding = System.getProperty("sun.zip.altEncoding");
		// These JVM-wide properties are overwritten with GBK together when either one is unset,
		// and they stay set for the rest of the process. The stream below is built with the
		// sun.zip.encoding value.
		if(zipEncoding == null || zipAltEncoding == null){
			System.setProperty("sun.zip.encoding", "GBK");
			System.setProperty("sun.zip.altEncoding", "GBK");
		}
		// An unknown charset name in the property makes Charset.forName throw here, outside the
		// try block, so that failure is not logged by the catch below.
		ZipInputStream zis = new ZipInputStream( bis, Charset.forName(System.getProperty("sun.zip.encoding")) );
		
		try {
			String[] oneLevelFolders = getPatchCheckInfo("onelevel");
			String[] replacementFolders = getPatchCheckInfo("replacementfolder");
			String[] checkSuffixFlag = getPatchCheckInfo("ischecksuffix");
			
			List<String> oneLevelFlodersList = null;	//文件夹级别
			if(oneLevelFolders != null && oneLevelFolders.length > 0){
				oneLevelFlodersList = Arrays.asList(oneLevelFolders);
			}
			
			List<String> replacementFoldersList = null;	//二级目录
			if(replacementFolders != null && replacementFolders.length > 0){
				replacementFoldersList = Arrays.asList(replacementFolders);
			}
			
			List<String> suffixsList = null;	//检查后缀
			boolean needCheckSuffix = false;
			if(checkSuffixFlag != null && checkSuffixFlag.length > 0 && "Y".equals(checkSuffixFlag[0])){
				//判断范围是否继续收缩
				needCheckSuffix = true;
				String[] suffixs = getPatchCheckInfo("suffix");
				if(suffixs != null && suffixs.length > 0){
					suffixsList = Arrays.asList(suffixs);
				}
			}
			
			boolean hasReplacement = false; //是否有replacement文件夹并且文件夹不为空
			boolean hasExtendInfos = false; //是否有patchfileInfos.xml
			
			while((entry = zis.getNextEntry()) != null){
				name = entry.getName();
				if(entry.isDirectory()){
					continue;	//跳过目录条目
				}else{
					//非文件夹
					if(name.contains("\\")){
						name = name.replace("\\", "/");
					}
					
					if(name.indexOf("/") > 0){
						//在文件夹内
						//检查文件夹级别
						int index = name.indexOf("/");
						String patchOneLevelFolder = name.substring(0, index);
						if(oneLevelFlodersList != null && ! oneLevelFlodersList.contains(patchOneLevelFolder)){
							//不符合规范
							throw new Exception("补丁文件路径：" + name + "不合法，补丁包根目录下只允许存在以下文件夹：" 
									+ oneLevelFlodersList.toString());
						}
						
						//replacement组件合规校验
						String first = "replacement/";
						if(name.startsWith(first) && name.length() > first.length()){
							//replacement文件夹下存在文件
							String secondPathInReplacement = name.substring(first.length());
							hasReplacement = true;
							
							if(secondPathInReplacement.indexOf("/") > 0){
								//存在二层或以上目录
								String secondLevelFolderInReplacement = secondPathInReplacement.substring(0, secondPathInReplacement.indexOf("/"));
								if(replacementFoldersList != null && replacementFoldersList.size() > 0){
									if(!replacementFoldersList.contains(secondLevelFolderInReplacement)){
										throw new Exception("补丁文件路径：" + name + "不合法，replacement目录下只允许存在以下文件夹：" 
												+ replacementFoldersList.toString());
									}
								}
							}
						}
						
						//sql组件合规校验
						String sqlFolder = "sql/";
						if(name.startsWith(sqlFolder) && name.length() > sqlFolder.length()){
							if(! name.endsWith(".sql")){
								//不符合规范
								throw new Exception("补丁文件路径：" + name + "不合法，sql目录下只允许.sql文件存在，且文件名字不能包含中文");
							}
							if(isContainChinese(name)){
								//路径或文件中有中文
								throw new Exception("补丁文件或路径：" + name + "不合法，补丁包内的路径或文件名中不允许使用中文");
							}
						}
						
					}else{
						//在根文件夹下
						String fileSuffix = name.lastIndexOf(".") >= 0 ? name.substring(name.lastIndexOf(".")) : name;
						if(fileSuffix != null && fileSuffix.trim().length() > 0){
							if(!".txt".equalsIgnoreCase(fileSuffix)
									&& ! ".xml".equalsIgnoreCase(fileSuffix)){
								if(fileSuffix != null && fileSuffix.trim().length() > 0 && ".patch".equalsIgnoreCase(fileSuffix)){
									throw new Exception("补丁文件：" + name + "不用压缩到.zip文件中，请解压后安装该文件！");
								}else{
									throw new Exception("补丁文件：" + name + "不合法，该文件为多余文件，不允许存在");
								}
								
							}
						}
						
						if(isContainChinese(name)){
							//路径或文件中有中文
							throw new Exception("补丁文件：" + name + "不合法，补丁包内的路径或文件名中不允许使用中文");
						}
						
						if(StringUtils.equals("patchfileInfos.xml", name)){
							hasExtendInfos = true;
						}
					}
					
					//后缀合规性检查
					if(name.indexOf("/") > 0 && name.indexOf(".") > 0 && needCheckSuffix && suffixsList != null && suffixsList.size() > 0){
						String fileSuffix = name.substring(name.lastIndexOf("."));
						if(! suffixsList.contains(fileSuffix)){
							//不符合规范
							throw new Exception("补丁文件格式：" + name + "类型不符合规范，补丁文件后缀名称范围为：" + suffixsList.toString());
						}
					}
				}
			}
			
			if(! hasReplacement && ! hasExtendInfos){
				//补丁无效，补丁必须带有替换文件
				throw new Exception("补丁包无效，补丁内容文件夹replacement不存在或为空");
			}
			// Reached only when every entry passed; the finally block closes the stream on both
			// the success and failure paths.
			zis.closeEntry();
			
		}catch(Exception e) {
			// Logs the two encoding properties in effect, since a wrong charset changes decoded
			// entry names and can make a valid archive fail the folder or Chinese-character
			// checks.
			logger.error("sun.zip.encoding="+System.getProperty("sun.zip.encoding"));
			logger.error("sun.zip.altEncoding="+System.getProperty("sun.zip.altEncoding"));
			logger.error(getStackTrace(e));
			throw new Exception(e.getMessage());
		}finally{
			FileUtils.closeInputStream(zis);
		}
	}
	
	/**
	 * 获取异常信息
	 * @param throwable
	 * @return
	 */
	public static String getStackTrace(Throwable throwable) {
	    // Renders the full trace, causes included, into a string by printing into a StringWriter;
	    // only the PrintWriter is closed, as a StringWriter holds no resource.
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    try {
	        throwable.printStackTrace(pw);
	        return sw.toString();
	    } finally {
	        pw.close();
	    }
	}
	
	/**
	 * 判断字符串是否含有中文
	 * @param text
	 * @return
	 */
	public static boolean isContainChinese(String text){
		// Matches any character in the CJK Unified Ideographs range U+4E00 to U+9FA5, so
		// "sql/补丁.sql" returns true while full-width punctuation alone does not; the pattern is
		// recompiled on every call.
		String CHINESE_REGEX = "[\\u4e00-\\u9fa5]";
		
		Pattern p = Pattern.compile(CHINESE_REGEX);
		Matcher m = p.matcher(text);
		if(m.find()){
			//有中文
			return true;
		}
		return false;
	}
	
	/**
	 * 获取模块校验信息
	 * @param sendType
	 * @return
	 */
	public static String[] getPatchCheckInfo(String sendType){
		// Returns null when the key is absent, otherwise the value split on commas without
		// trimming, so "replacement,sql" gives two entries and "a, b" gives "a" and " b".
		String result = PropertiesOptUtils.getValueByKey("config/PatchVerify.properties", sendType);
		if (null==result) {
			return null;
		}
		return result.split("\\,");
	}
	
	/**
	 * 补丁信息与补丁数据库字段匹配
	 * @param patch
	 * @return
	 * @throws Exception
	 */
	public static PatchRecordVO convert2PatchRecord(Patch patch) throws Exception{
		// Parses def2 install and rollback times below; a string in any other layout makes parse
		// throw, and the exception reaches the caller.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		PatchRecordVO data = new PatchRecordVO();
		// The primary key is read from patchpk, falling back to pk_patch when the first is absent.
		String pk = (String) patch.getAttribute("patchpk");
		if(pk == null){
			pk = (String) patch.getAttribute("pk_patch");
		}
		data.setPatchpk(pk);//补丁主键
		
		// The current product's service number fills both the project key and the service number.
		String serviceNum = CloudInspect.cloudInspectController.getCurrProductInfo().getServicenum();
		data.setProjectpk(serviceNum);
		data.setServicenum(serviceNum);
		
		String patchname = (String) patch.getAttribute("patchname"); //补丁名称
		data.setPatchname(ReplaceStr.replace(patchname));
		
		data.setPatchcode((String) patch.getAttribute("patchcode")); //补丁code
		data.setPatchVersion( (String) patch.getAttribute("version")); //产品版本
		data.setModulename( (String) patch.getAttribute("module"));   //模块名称
		data.setModuleList( (String) patch.getAttribute("pk_module"));   //模块pk
		
		String patchtype = (String) patch.getAttribute("patchtype");  
		// Patch type defaults to 1 when absent; a non-numeric value throws NumberFormatException
		// to the caller.
		data.setPatchType( (patchtype == null) ? 1 : Integer.parseInt(patchtype));
		
		String priority = (String) patch.getAttribute("patchpriority");  
		data.setPatchpriority(priority);
		
		data.setPkauthor((String) patch.getAttribute("pk_author")); //作者
		data.setDeparment( (String) patch.getAttribute("department")); //部门id
		
		String cttime = (String) patch.getAttribute("createtime");
		String sptime = (String) patch.getAttribute("supplyTime");
		// Create time prefers supplyTime when it is non-empty and falls back to createtime
		// otherwise.
		if(StringUtils.isEmpty(sptime)){
			data.setCreateTime(cttime);
		}else{
			data.setCreateTime(sptime); //补丁制作时间
		}
		
		String promdesc = (String) patch.getAttribute("promdesc");
		data.setPromdesc( (promdesc == null ? "暂无问题描述" : promdesc) ); //问题描述
		
		String direction = (String) patch.getAttribute("direction");
		data.setPatchdesc((direction == null ? "暂无使用方法和注意事项" : direction));
		
		data.setIsmbillno( (String) patch.getAttribute("extsysNO")); //工单编号
		data.setPatchSource((String) patch.getAttribute("patchSource"));
		
		String patchpath = (String) patch.getAttribute("patchpath");
		data.setPatchPath(patchpath);
		// The download time is the patch file's last-modified time and is left unset when the file
		// does not exist.
		File file = new File(data.getPatchPath());
		if (file.exists()) {
			long lastModified = file.lastModified();
			Date date = new Date(lastModified);
			data.setDownloadtime(date);
		}
		
		// Keeps the text after the first dot, so "fix.v2.zip" gives "v2.zip"; with no dot indexOf
		// returns -1 and the whole name is kept.
		data.setDummy1(patchname.substring(patchname.indexOf(".")+1));
		
		// Only the numeric value 1 maps to "是" (yes); empty or any other number maps to "否" (no),
		// and non-numeric text throws NumberFormatException.
		String issp = (String) patch.getAttribute("isSafety"); //安全补丁
		if(StringUtils.isEmpty(issp)){
			data.setIssp("否");
		} else{
			int i = Integer.parseInt(issp);
			if(i==1){
				data.setIssp("是");
			}else{
				data.setIssp("否");
			}
		}
		
		String ismp = (String) patch.getAttribute("isNecessary"); //必做补丁
		if(StringUtils.isEmpty(ismp)){
			data.setIsmp("否");
		} else{
			int i = Integer.parseInt(ismp);
			if(i==1){
				data.setIsmp("是");
			}else{
				data.setIsmp("否");
			}
		}
		
		//补丁状态：  "已安装",	"已回退"
		NCInstallInfoForClientVO installVO = (NCInstallInfoForClientVO) patch.getAttribute("installInfoForClientVO".toLowerCase());
		if(installVO != null){
			if (installVO.getInstallstatue()!=null) {
				int installState = installVO.getInstallstatue().intValue();
				switch (installState) {
				case 2:
					data.setPatchstatus(1); //已安装
					if(installVO.getDef2() != null){
						//def2 安装时间
						data.setInstalltime(df.parse(installVO.getDef2()));
						data.setHandletime(df.parse(installVO.getDef2()));
					}else{
						data.setInstalltime(new Date());
						data.setHandletime(new Date());
					}
					
					break;
				case 3:
					data.setPatchstatus(2);//已回退
					if(installVO.getDef2() != null){
						//def2 卸载时间
						data.setRollbacktime(df.parse(installVO.getDef2()));
						data.setHandletime(df.parse(installVO.getDef2()));
					}else{
						data.setRollbacktime(new Date());
						data.setHandletime(new Date());
					}
					break;
				default:
					data.setPatchstatus(0);
					break;
				}
			}
		}else{
			data.setPatchstatus(0);
		}
		
		// Each attribute is read twice, once for the null test and once for the value, with fixed
		// placeholder text used when it is null.
		data.setTestcase((String) patch.getAttribute("funcVerifyInfo")== null ? "暂无建议验证功能信息" : (String) patch.getAttribute("funcVerifyInfo")); //(建议验证)
		data.setLog(  (String) patch.getAttribute("log")==null ? "暂无日志信息" : (String) patch.getAttribute("log")); //(日志)
		
		
		//修复过程在补丁包中
		NCReproduceProForClientVO reProduceVO = (NCReproduceProForClientVO) patch.getAttribute("reproduceProForClientVO".toLowerCase());
		// A reproduce-process VO in the patch takes precedence; otherwise the plain patchhandleinf
		// attribute is used, falling back to placeholder text when it is null.
		if(reProduceVO != null){
			data.setPatchhandleinf(reProduceVO.getWordsdescription() ); //补丁修复过程
		}else{
			data.setPatchhandleinf(  (String) patch.getAttribute("patchhandleinf")==null ? "暂无重现过程" : (String) patch.getAttribute("patchhandleinf".toLowerCase())); //补丁修复过程
		}
		
		data.setInstallgenerate((String) patch.getAttribute("installGenerate"));
		return data;
	}
	
	
	/**
	 * Map<String, FileMd5>转List<DetectResultVO>
	 * @param result
	 * @return
	 * @throws Exception 
	 */
	public static List<DetectResultVO> mapToArray(Map<String, FileMd5> result) throws Exception{
		// Returns an empty list for a null or empty map; otherwise one row per map value, in the
		// order ListSorts gives.
		List<DetectResultVO> datas = new ArrayList<DetectResultVO>();
		if (result!=null && result.size()>0) {
			List<FileMd5> list = new ArrayList<FileMd5>();
			//Map转ArrayList
			for (Map.Entry<String, FileMd5> entry : result.entrySet()) {
				FileMd5 file = entry.getValue();
				list.add(file);
			}
			//排序
			FileMd5[] files = list.toArray(new FileMd5[1]);
			Arrays.sort(files, new ListSorts());
			
			int rownum = 0;
			//ArrayList转value
			DetectResultVO vo = null;
			for (FileMd5 file : files) {
				vo =new  DetectResultVO();
				// Row numbers start at 1 and follow the sorted order.
				vo.setRowNum(String.valueOf(rownum + 1));
				vo.setServerIp(file.getIp());
				vo.setOtherSideIp(file.getOtherSideIp());
				vo.setFileName(file.getFilename());
				vo.setStatus(file.getStatus());
				vo.setFilePath(file.getFilePath());
				vo.setOtherfilePath(file.getOtherSideFilePath());
				vo.setDescription(file.getCompareResultDesc());
				// Sizes are bytes divided by 1024 and rounded half-up to two places, so 1000 bytes
				// gives 0.9765625 and then "0.98 KB", while 1536 bytes gives "1.5 KB" because
				// Double.toString drops trailing zeros.
				Double lenth = file.getFilelen()/1024.0;
				BigDecimal bg = new BigDecimal(lenth);  
			    Double value1 = bg.setScale(2, RoundingMode.HALF_UP).doubleValue();  
			    String len = value1.toString();
				vo.setFileLen(len+" KB");
				// The counterpart file's size goes through the same KB conversion and rounding as
				// the local size above.
				Double otherlenth = file.getOtherfilelen()/1024.0;
				BigDecimal bgother = new BigDecimal(otherlenth);  
				otherlenth = bgother.setScale(2, RoundingMode.HALF_UP).doubleValue();
				String otherlen = otherlenth.toString();
				vo.setOtherfileLen(otherlen+" KB");
				vo.setLastModifyTime(file.getLastmodifytime());
				vo.setOtherlastModifyTime(file.getOtherlastmodifytime());
				
				rownum++;
				datas.add(vo);
			}
		}
		return datas;
	}
	
}
