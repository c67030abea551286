/*
 * Runs the patch-conflict check of a patch install: it compares files that a remote agent reports
 * from the target server against the files in the unzipped patch, then records PASS, WARN or ERROR
 * on the step and a pass flag on the PatchInstallVO. processStep picks one of three paths: a
 * forced-install shortcut, an MD5-based file check (generalConflictCheck, conflictParse,
 * matchFile), or a patch-key check for NCCFE patches (generalConflictCheckForNCCFEPatch,
 * conflictParseForNCCFEPatch). Both checks write checklog.xls through writeCheckLog. On a conflict
 * outside batch installs, they also build an export folder with patch copies, server copies
 * fetched from the agent, JSON hash lists, downloaded sources, a DownLoadFileSummary.xml and a
 * readme. The instance field count is shared by the patch-key parser and the summary copy.
 */
package nc.cloudinspect.ui.patch.install.step;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.Data;

import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.baseinfo.PatchMD5InfoService;
import nc.cloudinspect.service.enums.InstallStepStatus;
import nc.cloudinspect.service.task.DetecteConflictTask;
import nc.cloudinspect.service.umpvo.FileMd5;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.Md5ToolUtils;
import nc.cloudinspect.service.utils.OsTypeCheck;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.controller.setting.PatchInstallController;
import nc.cloudinspect.ui.patch.utils.BaseInfoOprerator;
import nc.cloudinspect.ui.patch.utils.DownLoadFileSumary;
import nc.cloudinspect.ui.patch.utils.PatchVOFromXml;
import nc.cloudinspect.ui.patch.utils.XmlReadUtils;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.Builder;
import nc.cloudinspect.ui.utils.Director;
import nc.cloudinspect.ui.utils.ExcelBiulder;
import nc.cloudinspect.ui.vo.BaselineFileInfoVO;
import nc.cloudinspect.ui.vo.CheckNeedInfoVO;
import nc.cloudinspect.ui.vo.DetectResultVO;
import nc.cloudinspect.ui.vo.PatchInstallVO;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConflictStep extends DefaultStep {
	/**
	 * Logger named after the runtime class; most failures below are logged here rather than
	 * thrown.
	 */
	private Logger logger = LogManager.getLogger(this.getClass());
	/**
	 * Shared counter. conflictParseForNCCFEPatch increments it once per reported patch key and
	 * passes only while it is zero. copyDownloadFileSummary stores available() in it while
	 * copying. conflictParse uses its own local count instead.
	 */
	private int count = 0;

	/**
	 * Sets the step's display name and its index 9. The batch flag is handed to DefaultStep and
	 * read back through isBatchInstall(), which suppresses the conflict export during batch
	 * installs.
	 */
	public ConflictStep(boolean isBatchInstall) {
		super(isBatchInstall);
		this.setStepName("补丁冲突检测");
		this.setIndex(9);
	}

	/**
	 * Decides the step outcome and sets pass on patchInstallVO. Each error branch sets a message,
	 * a detail, a batch message and canRedo, so the user can rerun the step after fixing the
	 * cause.
	 */
	@Override
	public void processStep(PatchInstallVO patchInstallVO) throws Exception {
		CheckNeedInfoVO cnivo = null;
		List<String> pathlist = new ArrayList<String>();
		List<String> initPathList = new ArrayList<String>();
		
		// The check-needed info comes from the PatchVOFromXml singleton and is also stored on the
		// install VO. The init file path of each entry becomes the list of files the agent is
		// asked about.
		cnivo = PatchVOFromXml.getInstance().getCNIVO();
		patchInstallVO.setCnivo(cnivo);
		for (int i = 0; i < cnivo.getListNoXML().size(); i++) {
			pathlist.add(cnivo.getListNoXML().get(i).getFilePath());
			initPathList.add(cnivo.getListNoXML().get(i).getInitFilePath());
		}

		String patchcode=patchInstallVO.getPatchcode();
		String patchname=patchInstallVO.getPatchName();
		// A DownLoadFileSummary.xml under the forced-install folder for this patch name marks a
		// forced install. The step then ends as a warning that passes without contacting the
		// agent, and the marker is deleted so the next run goes through the full check.
		String distFile = FileUtils.getForceInstallPath() + patchname + File.separator + "DownLoadFileSummary.xml";
		File f = FileUtils.createFile(distFile);
		boolean isexist = f.exists();
		if (isexist) {
			this.setStatus(InstallStepStatus.WARN.ordinal());
			this.setMessage("补丁冲突检测：补丁存在冲突，已强制安装。");
			this.setNeedExport(true);
			patchInstallVO.setPass(true);
			f.delete();
		} else {
			ServerVO server = patchInstallVO.getInfo();
			String ip = server.getServerip();
			String port = server.getAgentport();
			String nchome = server.getNchome();
			AgentService service = new AgentService(ip, port);
			// Status 0 means the agent answered. Its object is then the agent's public key, which
			// is passed on to every later agent call in this class.
			ReturnMsgVO rmv = service.isConnected(nchome);
			if (rmv.getStatus() == 0) {
				// NC公钥
				String agentPubKey = (String) rmv.getObject();
	
				// 删除上次解压的源码文件
				String path = getConflictsExportDir() + PatchInstallController.unZipDir;
				// Clears sources unzipped by an earlier run under the conflicts export folder
				// before a new check can fill it.
				FileUtils.deleteAllFile(FileUtils.createFile(path));
	
				// 冲突检测
				ResultVO vo = null;
				if (!patchInstallVO.isNCCFEPatch()) {
					String issp = patchInstallVO.getIssp();
					// The export folder is the conflicts export dir plus the patch name;
					// checklog.xls and the conflict package are written there.
					rmv = generalConflictCheck(service, agentPubKey, nchome, ip, issp,
							initPathList, patchcode, patchname,
							getConflictsExportDir() + patchname, patchInstallVO.getPatchID());
					if (rmv.getStatus() == 0) {
						vo = (ResultVO) rmv.getObject();
					} else {
						this.setStatus(InstallStepStatus.ERROR.ordinal());
						this.setMessage("补丁冲突检测失败！");				
						this.setShowDetail(true);
						this.setDetail("补丁冲突检测失败！" + rmv.getMessage());
						this.setBatchMessage("补丁冲突检测失败！\n" + rmv.getMessage());
						this.setCanRedo(true);
						patchInstallVO.setPass(false);
					}
				} else { // NCCFE补丁
					// The patch key is a comma-separated list. Keys containing __SOURCE__CODE__
					// are dropped, and each remaining key k becomes replaceSeparator(k) +
					// "/ncc_patch". For example, "a,x__SOURCE__CODE__" leaves only "a/ncc_patch",
					// assuming replaceSeparator leaves "a" unchanged. A blank or missing key fails
					// the step directly.
					if(patchInstallVO.getPatchKey() != null && patchInstallVO.getPatchKey().trim().length() > 0) {
						String[] patchKeysArray = patchInstallVO.getPatchKey().split(",");
						String srcDirName = "__SOURCE__CODE__";
						List<String> patchKeysList = new ArrayList<String>();
						for (String key : patchKeysArray) {
							if(!StringUtils.contains(key, srcDirName)) {
								patchKeysList.add(FileUtils.replaceSeparator(key) + "/ncc_patch");
							}
						}
						
						rmv = generalConflictCheckForNCCFEPatch(service, agentPubKey, nchome, ip,
								patchKeysList, patchname, getConflictsExportDir() + patchname, patchInstallVO.getPatchID());
						if (rmv.getStatus() == 0) {
							vo = (ResultVO) rmv.getObject();
						} else {
							this.setStatus(InstallStepStatus.ERROR.ordinal());
							this.setMessage("补丁冲突检测失败！");				
							this.setShowDetail(true);
							this.setDetail("补丁冲突检测失败！" + rmv.getMessage());
							this.setBatchMessage("补丁冲突检测失败！\n" + rmv.getMessage());
							this.setCanRedo(true);
							patchInstallVO.setPass(false);
						}
					} else {
						this.setStatus(InstallStepStatus.ERROR.ordinal());
						this.setMessage("补丁冲突检测失败！");				
						this.setShowDetail(true);
						this.setDetail("补丁冲突检测失败！补丁信息未配置轻量端冲突检查目录信息！");
						this.setBatchMessage("补丁冲突检测失败，补丁信息未配置轻量端冲突检查目录信息！");
						this.setCanRedo(true);
						patchInstallVO.setPass(false);						
					}
				}
	
				// vo stays null only after a failed check, whose error state was already set
				// above. A non-null vo alone decides between PASS and the conflict ERROR.
				if (null != vo) {
					if (vo.isPass()) {
						this.setStatus(InstallStepStatus.PASS.ordinal());
						this.setMessage("补丁冲突检测：不存在冲突。");
						patchInstallVO.setPass(true);
					} else {
						this.setStatus(InstallStepStatus.ERROR.ordinal());
						this.setMessage("补丁冲突检测：存在冲突！");
						this.setShowDetail(true);
						this.setCanRedo(true);
						// With a conflict tip configured, the tip is shown and forceRedo is false;
						// without one, forceRedo is true. Both variants point the user to
						// checklog.xls in the export folder.
						if (patchInstallVO.isHasConflictTip()) {
							this.setDetail(patchInstallVO.getConflictTip()
									+ "\n冲突详情已输出至：" + getConflictsExportDir() + patchname + File.separator + "checklog.xls");
							this.setForceRedo(false);
							this.setNeedExport(true);
						} else {
							this.setDetail("冲突详情已输出至：" + getConflictsExportDir() + patchname + File.separator + "checklog.xls");
							this.setForceRedo(true);
							this.setNeedExport(true);
						}
						this.setBatchMessage("补丁冲突检测，存在冲突！");
						patchInstallVO.setPass(false);
					}
				}
			} else {
				// The agent could not be reached, so no check ran and the step fails with the
				// agent's message.
				this.setStatus(InstallStepStatus.ERROR.ordinal());
				this.setMessage("服务端连接失败！");
				this.setShowDetail(true);
				this.setDetail("服务端连接失败！" + rmv.getMessage());
				this.setBatchMessage("服务端连接失败！\n" + rmv.getMessage());
				this.setCanRedo(true);
				patchInstallVO.setPass(false);
			}
		}
	}

	/**
	 * Runs the agent-side MD5 scan and wraps the parsed ResultVO in a status-0 ReturnMsgVO. A task
	 * result with status 1 is returned unchanged. An exception while parsing or exporting becomes
	 * a status-1 ReturnMsgVO carrying its message.
	 */
	private ReturnMsgVO generalConflictCheck(AgentService agent, String agentPubKey,
			String nchome, String serverip, String issp, List<String> filepaths,
			String patchcode, String patchname, String exportFile, String patchID) {
		List<String> confilctFiles = new ArrayList<String>();

		// When issp equals 是, flag goes to the task and baseline MD5s for patchcode are loaded.
		// checkMD5 turns on only if that map is non-empty, so an empty or failed lookup falls back
		// to plain file comparison.
		boolean flag = StringUtils.equals("是", issp) ? true : false;
		Map<String, List<String>> infoMap = new HashMap<String, List<String>>();
		boolean checkMD5 = false;
		// 是否开启源码包校验文件md5
		if (flag) {
   			PatchMD5InfoService service = new PatchMD5InfoService();
			ReturnMsgVO rmv = service.getPatchMD5Infos(patchcode);
			if (rmv.getStatus() == 0) {
				infoMap = (Map<String, List<String>>) rmv.getObject();
				if (infoMap != null && infoMap.size() > 0) {
					checkMD5 = true;
				}
			}
    		
		}

		DetecteConflictTask dcTask = new DetecteConflictTask(agent, agentPubKey,
				nchome, serverip, flag, filepaths);
		ReturnMsgVO rmv = dcTask.excuteTask();
		if (rmv.getStatus() == 1) {
			return rmv;
		}

		// Keys are the file paths the agent reported and values are its JSON per file, parsed
		// later as FileMd5. The same keys are looked up again in createXml.
		Map<String, JSONObject> resultMap = (Map<String, JSONObject>) rmv
				.getObject();
		try {
			ResultVO resultVO = conflictParse(resultMap, confilctFiles, patchname, checkMD5, infoMap, exportFile);

			// 非批量安装，导出冲突文件信息
			if (!resultVO.isPass() && !isBatchInstall()) {
				exportFile(agent, agentPubKey, nchome, resultMap, confilctFiles, patchname, exportFile, patchID);
			}
			rmv = new ReturnMsgVO(0, resultVO);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			rmv = new ReturnMsgVO(1, e.getMessage());
		}
		return rmv;
	}

	/**
	 * Asks the agent which of patchKeys exist on the server. A non-zero status is returned
	 * unchanged. Otherwise the map is parsed and, on a conflict outside batch install, exported.
	 * Exceptions become a status-1 ReturnMsgVO.
	 */
	private ReturnMsgVO generalConflictCheckForNCCFEPatch(AgentService agent, String agentPubKey,
			String nchome, String serverip, List<String> patchKeys, String patchname,
			String exportFile, String patchID) {
		List<String> confilctPatchKeys = new ArrayList<String>();

		ReturnMsgVO rmv = agent.checkConflictByPatchKeys(agentPubKey, nchome,
				serverip, JSONObject.toJSONString(patchKeys));
		if (rmv.getStatus() == 0) {
			Map<String, JSONObject> resultMap = (Map<String, JSONObject>) rmv
					.getObject();
			try {
				ResultVO resultVO = conflictParseForNCCFEPatch(resultMap, confilctPatchKeys, patchname, exportFile);

				// 非批量安装，导出冲突文件信息
				if (!resultVO.isPass() && !isBatchInstall()) {
					exportFileForNCCFEPatch(agent, agentPubKey, nchome, confilctPatchKeys, patchname, exportFile, patchID);
				}
				rmv = new ReturnMsgVO(0, resultVO);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				rmv = new ReturnMsgVO(1, e.getMessage());
			}
		}

		return rmv;
	}

	/**
	 * Classifies each file the agent reported and adds one check-log row per file. The returned
	 * ResultVO passes only when no file was counted as conflicting, so an empty resultMap passes.
	 * If writing checklog.xls fails, an error dialog is shown and a failed ResultVO is returned
	 * without the message header.
	 */
	@SuppressWarnings("rawtypes")
	private ResultVO conflictParse(Map<String, JSONObject> resultMap,
			List<String> confilctFiles, String patchname, boolean checkMD5, Map<String, List<String>> infoMap,
			String exportPath) throws Exception{
		ResultVO resultVO = new ResultVO();
		boolean isPass = true;
		boolean isE =false;

		List<DetectResultVO> dataset = new ArrayList<DetectResultVO>();
		XmlReadUtils xu = new XmlReadUtils();
		// The local count shadows the field; it counts the files added to confilctFiles and alone
		// decides the pass.
		int count=0;
		int rowNum=0;
		Iterator iterator = resultMap.keySet().iterator();
		// 查看对应补丁包是否存在DownLoadFileSummary.xml
		String distFile = FileUtils.getForceInstallPath() + patchname + File.separator + "DownLoadFileSummary.xml";
		File f = FileUtils.createFile(distFile);
		boolean isexist = f.exists();
		if (isexist) {
			isE=true;
		}

		while (iterator.hasNext()) {
			isPass = false;
			Object key = iterator.next();
			JSONObject jo = resultMap.get(key);
			FileMd5 value = (FileMd5) JSONObject.parseObject(
					jo.toJSONString(), FileMd5.class);
			String filepath = key.toString();
			String filesize = "" + value.getFilelen();
			String lastmdTime = value.getLastmodifytime();
			String md5 = value.getMd5();

			// md5Map is built by XmlReadUtils from the patch's own DownLoadFileSummary.xml for
			// this file path. It is consulted only once a file already looks conflicting.
			String xmlPath = FileUtils.getUnzipPath() + patchname + File.separator + "DownLoadFileSummary.xml";
			HashMap<String, BaselineFileInfoVO> md5Map = null;
			md5Map = xu.initMd5(xmlPath, patchname, filepath);

			// The patch file is looked for first at its plain path in the unzip folder, then under
			// replacement. If neither exists, matchFile reports no conflict.
			String fileInPatch = FileUtils.getUnzipPath() + patchname + File.separator + filepath;
			File patchfiles = FileUtils.createFile(fileInPatch);
			if (!patchfiles.exists()) {
				fileInPatch = FileUtils.getUnzipPath() + patchname + File.separator + "replacement" + File.separator + filepath;
			}
			File xml = FileUtils.createFile(xmlPath);
			boolean isConflict = false;
			// With baseline MD5s, a server MD5 found (uppercased) in the list for this path marks
			// a known version, so no comparison is made; an empty list or a miss compares against
			// the patch file. Example: list [AB12] and server md5 ab12 give no conflict.
			if (checkMD5) {
				List<String> md5List = infoMap.get(FileUtils.replaceSeparator(filepath));
				if (CollectionUtils.isEmpty(md5List)) {
					isConflict = matchFile(fileInPatch, md5);
				} else {
					if (!md5List.contains(md5.toUpperCase())) {
						isConflict = matchFile(fileInPatch, md5);
					}
				}
			} else {
				isConflict = matchFile(fileInPatch, md5);
			}

			String conflictDes;
			if (isConflict) {
				// A conflict is waived when a summary XML is available and md5Map has an entry for
				// the server MD5. Otherwise the file is recorded and counted.
				if ((xml.isFile() && xml.exists()) || isE) {// 强刷补丁时在本地取拆分包文件
					if (md5Map.get(md5) != null) {
						conflictDes = "不冲突，可覆盖";
					} else {
						confilctFiles.add(filepath);
						count++;
						conflictDes = "冲突，不可覆盖";
					}
				} else {
					confilctFiles.add(filepath);
					count++;
					conflictDes = "冲突，不可覆盖";
				}
			} else {
				conflictDes = "不冲突，可覆盖";
			}
			rowNum++;
			generateCheckLogData(resultMap, key, rowNum,dataset,
					fileInPatch,conflictDes);
		}
		try {
			writeCheckLog(dataset, exportPath);
			
		} catch (Exception e) {
			AlertUtils.displayErrorBack("将冲突信息写入冲突文件时错误，请检查冲突文件【" + exportPath + File.separator + "checklog.xls】是否已经打开。");
			logger.error("将冲突信息写入冲突文件时错误，请检查冲突文件【" + exportPath + File.separator + "checklog.xls】是否已经打开。", e);
			resultVO.setPass(false);
			return resultVO;
		}
		// The advice header is prefixed to the conflict message once; the contains check keeps a
		// repeated call from doubling it.
		String begin = "";
		begin = "导出冲突包后 以附件形式通过ISM发回集团，合并补丁后再打入\n";
		if (resultVO.getConflictMessage().contains(begin)) {
			resultVO.setConflictMessage(resultVO.getConflictMessage());
		} else {
			resultVO.setConflictMessage(begin + resultVO.getConflictMessage());
		}

		// isPass turns false as soon as any entry exists, then goes back to true when none of them
		// were counted as conflicts.
		if(count ==0){
			isPass = true;
		}
		resultVO.setPass(isPass);
		return resultVO;
	}

	/**
	 * Every key the agent returns is a patch key found on the server, so each is recorded as a
	 * conflict, counted and logged. The pass decision reads the instance field count, which this
	 * method increments per key.
	 */
	private ResultVO conflictParseForNCCFEPatch(Map<String, JSONObject> resultMap,
			List<String> conflictPatchKeys, String patchname, String exportPath) throws Exception{
		ResultVO resultVO = new ResultVO();
		boolean isPass = true;

		List<DetectResultVO> dataset = new ArrayList<DetectResultVO>();
		String conflictDes = "";
		int rowNum = 0;

		Iterator iterator = resultMap.keySet().iterator();
		while (iterator.hasNext()) {
			isPass = false;
			Object key = iterator.next();
			JSONObject jo = resultMap.get(key);
			FileMd5 fileMd5 = (FileMd5) JSONObject.parseObject(
					jo.toJSONString(), FileMd5.class);
			conflictPatchKeys.add(key.toString());
			count++;

			conflictDes = "检测到有对应的NCC轻量化补丁patchkey标识文件，文件所在目录下的文件可能会存在冲突";

			rowNum ++;
			// The path of the key inside the unzipped patch is built with / under replacement and
			// shown as the local file in the log row.
			String patchKeyInPatch = FileUtils.getUnzipPath() + patchname + "/replacement/" + key.toString();
			generateCheckLogDataForNCCFEPatch(fileMd5, key.toString(), rowNum, dataset, patchKeyInPatch, conflictDes);
		}

		try {
			writeCheckLog(dataset, exportPath);
			
		} catch (Exception e) {
			AlertUtils.displayErrorBack("将冲突信息写入冲突文件时错误，请检查冲突文件【" + exportPath + File.separator + "checklog.xls】是否已经打开。");
			logger.error("将冲突信息写入冲突文件时错误，请检查冲突文件【" + exportPath + File.separator + "checklog.xls】是否已经打开。", e);
			resultVO.setPass(false);
			return resultVO;
		}

		String begin = "导出冲突包后， 以附件形式通过ISM发回集团， 合并补丁后再打入。\n";
		if (resultVO.getConflictMessage().contains(begin)) {
			resultVO.setConflictMessage(resultVO.getConflictMessage());
		} else {
			resultVO.setConflictMessage(begin + resultVO.getConflictMessage());
		}

		if(count ==0){
			isPass = true;
		}
		resultVO.setPass(isPass);
		return resultVO;
	}

	/**
	 * Returns true only when the patch file exists and its MD5 hex string differs from the
	 * server's. A missing patch file counts as no conflict. The comparison is exact, letter case
	 * included.
	 */
	private Boolean matchFile(String filePath, String homeFileMd5){
		Boolean isConflict = false;
		File fileinpatch = FileUtils.createFile(filePath);
		if (fileinpatch.exists()) {
			Md5ToolUtils mu = new Md5ToolUtils();
			byte[] b = mu.getByteFromFile(fileinpatch);
			String zipFileMD5 = mu.hexString(b);
			if (!homeFileMd5.equals(zipFileMD5)) {
				isConflict = true;
			} else {
				isConflict = false;
			}
		}

		return isConflict;
	}

	private List<DetectResultVO> generateCheckLogData(Map<String, JSONObject> resultMap, Object key,int rowNum,List<DetectResultVO> dataset,
			String fileInPatch,String conflictDes){
		String localIP;
		try {
			localIP = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
			logger.error(e.getMessage(),e);
            localIP = "127.0.0.1";
        }

		JSONObject jo = resultMap.get(key);
		FileMd5 value = (FileMd5) JSONObject.parseObject(
				jo.toJSONString(), FileMd5.class);

		File localFile = FileUtils.createFile(fileInPatch);
		String fileLastmdTime;
		String fileSize;
		if (localFile.exists() && localFile.isFile()) {
			Date date = new Date(localFile.lastModified());
			SimpleDateFormat dataf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			fileLastmdTime = dataf.format(date);

			fileSize = "" + localFile.length();
		} else {
			fileLastmdTime = "本地补丁文件缺失，无法获取文件修改时间";
			fileSize = "本地补丁文件缺失，无法获取文件大小";
		}

		dataset.add(new DetectResultVO(rowNum+"",
				localIP, value.getIp(),
				value.getFilename(),
                key.toString(),
				key.toString(),
                conflictDes,
				fileSize,""+value.getFilelen(),fileLastmdTime,value.getLastmodifytime(),"/"));

		return dataset;
	}

	/**
	 * Same row layout as generateCheckLogData, but takes the already parsed FileMd5, skips logging
	 * a failed IP lookup, and puts the path inside the patch and the patch key into the two path
	 * columns.
	 */
	private List<DetectResultVO> generateCheckLogDataForNCCFEPatch(FileMd5 fileMd5, String filePath, int rowNum,
			List<DetectResultVO> dataset, String fileInPatch, String conflictDes) {
		String localIP;
		try {
			localIP = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            localIP = "127.0.0.1";
        }

		File localFile = FileUtils.createFile(fileInPatch);
		String fileLastmdTime;
		String fileSize;
		if (localFile.exists() && localFile.isFile()) {
			Date date = new Date(localFile.lastModified());
			SimpleDateFormat dataf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			fileLastmdTime = dataf.format(date);

			fileSize = "" + localFile.length();
		} else {
			fileLastmdTime = "本地补丁文件缺失，无法获取文件修改时间";
			fileSize = "本地补丁文件缺失，无法获取文件大小";
		}

		dataset.add(new DetectResultVO(rowNum+"",
				localIP, fileMd5.getIp(),
				fileMd5.getFilename(),
				fileInPatch,
				filePath,
				conflictDes,
				fileSize, ""+fileMd5.getFilelen(), fileLastmdTime, fileMd5.getLastmodifytime(),"/"));

		return dataset;
	}

	/**
	 * Writes the rows to exportPath/checklog.xls through the ExcelBiulder builder and Director,
	 * creating parent folders first; an existing file is overwritten. The stream closes in finally
	 * and any export error reaches the caller.
	 */
	private void writeCheckLog(List<DetectResultVO> dataset, String exportPath) throws Exception {
		File file = FileUtils.createFile(exportPath + File.separator + "checklog.xls");
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		if (!file.exists()) {
			file.createNewFile();
		}
		FileOutputStream out = new FileOutputStream(file);
		Builder export = new ExcelBiulder("补丁冲突检测信息导出");
		try {
			Director director = new Director(export);
			director.exportExcel("补丁冲突检测信息导出", DetectResultVO.class, dataset, out,null);
		} finally {
			FileUtils.closeOutputStream(out);
		}
	}

	/**
	 * Builds the conflict package for MD5 conflicts. Each conflicting file is copied from the
	 * unzipped patch (plain path, else replacement) into the patch-files folder of exportFile
	 * under the same relative path. The agent is then asked for its server copy. Any agent error
	 * aborts the export with an exception.
	 */
	private void exportFile(AgentService agent, String agentPubKey,
			String nchome, Map<String, JSONObject> resultMap, List<String> files,
			String name, String exportFile, String patchID) throws Exception {
		File targetFile = FileUtils.createFile(exportFile + File.separator + "补丁文件");
		targetFile.mkdirs();
		List<PatchFileVO> conflictFile = new ArrayList<PatchFileVO>();

		JSONArray jArrPatch = new JSONArray();
		for (int i = 0; i < files.size(); i++) {
			String fileName = files.get(i);			
			String patchFile = FileUtils.getUnzipPath() + name + File.separator + fileName;
			if (!FileUtils.createFile(patchFile).isFile()) {
				patchFile = FileUtils.getUnzipPath() + name + File.separator + "replacement" + File.separator + fileName;
			}
			File file = FileUtils.createFile(patchFile);
			// targetPath starts with a separator, so it can be appended to the folder path and
			// also sent to the agent as the file's path.
			String targetPath = File.separator + fileName;
			String fil = (targetFile.getAbsolutePath() + targetPath);
			createFileNew(file,fil);
			
			// Only top-level classes, whose path has no $, get source handling: their path and
			// hash go into jArrPatch and a .java lying beside them is copied and requested too.
			if (StringUtils.endsWith(patchFile, ".class")
					&& !StringUtils.contains(patchFile, "$")) {
				String srcPatchFile = StringUtils.replace(patchFile, ".class",
						".java");
				JSONObject json = new JSONObject();
				json.put("filePath",
						FileUtils.replaceSeparator(fileName));
				json.put("hashval", FileUtils.getHashval(patchFile));
				jArrPatch.add(json);

				File srcFile = FileUtils.createFile(srcPatchFile);
				if (srcFile.exists()) {
					String targetSrcPath = StringUtils.replace(fil, ".class",
							".java");
					createFileNew(srcFile, targetSrcPath);
				}
			}

			logger.debug(i+" - "+fileName);
			List<String> subList = new ArrayList<String>();
			subList.add(targetPath);
			if (StringUtils.endsWith(targetPath, ".class")
					&& !StringUtils.contains(targetPath, "$")) {
				subList.add(StringUtils.replace(targetPath, ".class", ".java"));
			}
			ReturnMsgVO rmv = agent.getConflictFiles(agentPubKey, nchome,
					JSONObject.toJSONString(subList));
			if (rmv.getStatus() != 0) {
				throw new Exception(rmv.getMessage());
			}
			@SuppressWarnings("unchecked")
			List<PatchFileVO> conflictFileSub = (List<PatchFileVO>) rmv
					.getObject();
			for (PatchFileVO fileVO : conflictFileSub) {
				conflictFile.add(fileVO);
			}
		}
		
		// Patch-side class hashes go to patchFile.json and to dealSrc, which downloads their
		// sources into a folder named like the patch-files folder under the export path.
		if (!jArrPatch.isEmpty()) {
			String jsonstr = jArrPatch.toString();
			JSONObject json = new JSONObject();
			json.put("name", name + "_patch");
			json.put("data", jArrPatch);
			writeJson(json.toJSONString(), name, "patchFile.json");

			dealSrc(jsonstr, name, "补丁文件");
		}
		
		// createFile writes the server copies and fills jArr with their class hashes. A non-empty
		// list goes to conflictFile.json and to dealSrc for the conflict-files folder.
		JSONArray jArr = new JSONArray();
		createFile(jArr, conflictFile,name);
		
		if (!jArr.isEmpty()) {
			String jsonstr = jArr.toString();
			JSONObject json = new JSONObject();
			json.put("name", name + "_conflict");
			json.put("data", jArr);
			writeJson(json.toJSONString(), name, "conflictFile.json");

			dealSrc(jsonstr, name, "冲突文件");
		}
		//删除临时文件夹
		File tmp=FileUtils.createFile("./tempfile");
		// ./tempfile is resolved against the working directory; File.delete removes only a file or
		// an empty folder.
		if(tmp.exists()){
			tmp.delete();
		}
		// The summary copy must come before createXml, which edits the copied
		// DownLoadFileSummary.xml inside exportFile.
		copyDownloadFileSummary(name,exportFile + File.separator + "DownLoadFileSummary.xml");
		createXml(exportFile, files, resultMap, conflictFile, patchID);
		writeReadme(exportFile);
	}

	/**
	 * Writes jsonstr as UTF-8 to fileName under the export path for this patch, replacing any
	 * older file. Errors are logged, not thrown, so the export carries on.
	 */
	private void writeJson(String jsonstr, String name, String fileName){
		OutputStreamWriter writer = null;
		FileOutputStream out = null;
		try {
			String pPath = FileUtils.getExportPath() + name;
			File parentDirFile = FileUtils.createFile(pPath);
			if (!parentDirFile.exists()) {
				parentDirFile.mkdirs();
			}
			String fPath = pPath + File.separator + fileName;
			
			File file = FileUtils.createFile(fPath);
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();

			out = new FileOutputStream(fPath);
			writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
			writer.write(jsonstr);
			writer.close();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			FileUtils.closeOutputStreamWriter(writer);
			FileUtils.closeOutputStream(out);
		}
	}
	
	/**
	 * Downloads sources for the given hash list and unpacks them under the export path for this
	 * patch in the folder named by type. It returns quietly when DSPService reports no connection,
	 * when the download fails or when the returned file is absent. Extraction errors are logged,
	 * not thrown.
	 */
	private void dealSrc(String json, String name, String type) {
		DSPService dsp = new DSPService();
		ReturnMsgVO rmv = dsp.isPatchConnected();
		if (rmv.getStatus() == 1) {
			return;
		}

		rmv = dsp.downloadConflictSources(json);
		if (rmv.getStatus() == 1) {
			return;
		}
		
		File file = (File) rmv.getObject();
		
		String srcTmpFir = FileUtils.getExportPath() + name + File.separator + type;
		ZipFile zipFile = null;
		InputStream in = null;
		FileOutputStream out = null;
		if (!file.exists()) {
			return;
		}
		try {
			if (OsTypeCheck.isWindows()) {
				// Entry names are decoded as GBK on Windows and UTF-8 elsewhere.
				zipFile = new ZipFile(file, Charset.forName("GBK"));
			} else {
				zipFile = new ZipFile(file, Charset.forName("UTF-8"));
			}

			File srcTmpDir = FileUtils.createFile(srcTmpFir);
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String entryPath = srcTmpFir + File.separator + entry.getName();
				File entryFile = FileUtils.createFile(entryPath);
				// An entry whose canonical path falls outside the target folder, for example one
				// holding ../ segments, is logged and skipped.
				if (!isInsideDir(srcTmpDir, entryFile)) {
					logger.error("源码包条目路径超出解压目录，已跳过：" + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					entryFile.mkdirs();
					continue;
				} else {
					if (!entryFile.getParentFile().exists()) {
						entryFile.getParentFile().mkdirs();
					}
					// An existing file at the entry path is replaced with the zip's content.
					if (entryFile.exists()) {
						entryFile.delete();
					}
					entryFile.createNewFile();
				}
				
				in = zipFile.getInputStream(entry);
				out = new FileOutputStream(entryFile);
				byte[] buf = new byte[2048];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				out.close();
				in.close();
			}
			zipFile.close();
		} catch (Exception e) {
			String msg = "解压源码包异常：" + e.getMessage();
			logger.error(msg, e);
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			FileUtils.closeOutputStream(out);
			FileUtils.closeInputStream(in);
		}
	}
	
	/**
	 * Compares canonical paths, so . and .. segments and symbolic links are resolved first. The
	 * appended separator stops a sibling such as /out/src2 from matching base /out/src.
	 */
	private boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	/**
	 * For each patch key, copies the folder that holds the key file from the patch's replacement
	 * folder into the patch-files folder. It then asks the agent for the server paths behind the
	 * keys and writes their files through createFile, followed by the summary and readme; no XML
	 * update or JSON file is made here. A non-zero agent status throws.
	 */
	private void exportFileForNCCFEPatch(AgentService agent, String agentPubKey, String nchome, 
			List<String> patchKeys, String patchname, String exportFile, String patchID) throws Exception {
		File targetFile = FileUtils.createFile(exportFile + File.separator + "补丁文件");
		targetFile.mkdirs();

		for (int i = 0; i < patchKeys.size(); i++) {
			String replacementFolder = FileUtils.getUnzipPath() + patchname + File.separator + "replacement";
			String patchKeyInFile = replacementFolder + "/" + patchKeys.get(i);
			File file = FileUtils.createFile(patchKeyInFile);
			
			File replacementFolderFile = FileUtils.createFile(replacementFolder);
			// Swaps the replacement prefix for the target folder. For example, key a/ncc_patch has
			// parent <unzip>/p/replacement/a, which maps to <target>/a; both sides are absolute,
			// so the prefix matches.
			String newPath = file.getParentFile().getAbsolutePath().replace(
					replacementFolderFile.getAbsolutePath(), targetFile.getAbsolutePath());
			FileUtils.copyFolder(file.getParent(), newPath);
		}

		ReturnMsgVO rmv = agent.getConflictFilePathByPatchKeys(agentPubKey, nchome, 
				JSONObject.toJSONString(patchKeys));
		if (rmv.getStatus() == 0) {
			List<String> fileList = (List<String>) rmv.getObject();
			List<PatchFileVO> conflictFile = new ArrayList<PatchFileVO>();

			for (int i = 0; i < fileList.size(); i++) {
				logger.debug(i+" - "+fileList.get(i));
				// subList(i, i + 1) sends a single path per request, so each server file is
				// fetched on its own.
				List<String> subList = fileList.subList(i, i + 1);
				rmv = agent.getConflictFilesByPatchKeys(agentPubKey, nchome,
						JSONObject.toJSONString(subList));
				if (rmv.getStatus() != 0) {
					throw new Exception(rmv.getMessage());
				}
				@SuppressWarnings("unchecked")
				List<PatchFileVO> conflictFileSub = (List<PatchFileVO>) rmv
						.getObject();
				conflictFile.addAll(conflictFileSub);
			}

			JSONArray jArr = new JSONArray();
			createFile(jArr, conflictFile, patchname);

			copyDownloadFileSummary(patchname, exportFile + "/DownLoadFileSummary.xml");
			writeReadme(exportFile);
		} else {
			throw new Exception(rmv.getMessage());
		}
	}
	
	/**
	 * Copies file to path fil in 1 KB chunks, first creating the folder part before the last
	 * separator. A source that is not a regular file is skipped silently.
	 */
	private void createFileNew(File file,String fil) throws Exception{
		if (file.isFile()) {
			FileInputStream input = new FileInputStream(file);
			File target=FileUtils.createFile(fil.substring(0,fil.lastIndexOf(File.separator)));
			if(!target.exists()){
				target.mkdirs();
			}
			FileOutputStream output = new FileOutputStream(FileUtils.createFile(fil));
			byte[] buf = new byte[1024];  
		    int bytesRead;  
		    while ((bytesRead = input.read(buf)) > 0) {  
		    	output.write(buf, 0, bytesRead);  
		    }
		    
		    FileUtils.closeInputStream(input);
		    FileUtils.closeOutputStream(output);
		}
	}

	/**
	 * Writes each agent-supplied PatchFileVO into the conflict-files folder under the export path
	 * by appending the VO's path as is, so that path is expected to start with a separator.
	 * Entries without data are logged and skipped; write errors are logged and rethrown.
	 */
	private void createFile(JSONArray jArr, List<PatchFileVO> conflictFile, String patchName) throws Exception{
		String exportFile = FileUtils.getExportPath() + patchName;
		File targetFile = FileUtils.createFile(exportFile + File.separator + "冲突文件");
		for (PatchFileVO patchFile : conflictFile) {

			byte[] data=(byte[]) patchFile.getFileBuff();
			if(null==data){
				logger.error("未获取到文件【"+patchFile.getFilepath()+"】数据流。");
				continue;
			}
			String targetPath =patchFile.getFilepath();
			String fil = targetFile+(targetPath);
			File target=FileUtils.createFile(fil);
			if(!target.exists()){
				target.getParentFile().mkdirs();
				target.createNewFile();
			}
			FileOutputStream fos =null;
	        try {  
	        	fos=new FileOutputStream(target);
	 	        fos.write(data); 

	 			// Top-level .class files add their path, without a leading /, and the hash of the
	 			// written copy to jArr.
	 			if (StringUtils.endsWith(targetPath, ".class")
						&& !StringUtils.contains(targetPath, "$")) {
					String filePath = FileUtils.replaceSeparator(targetPath);
					if(StringUtils.startsWith(filePath, "/")) {
						filePath = StringUtils.substring(filePath, 1);
					}
					JSONObject json = new JSONObject();
					json.put("filePath", filePath);
					json.put("hashval", FileUtils.getHashval(fil));
					jArr.add(json);
				}
	 			
	        } catch (Exception e) {  
	            logger.error("冲突文件【" + fil + "】写入异常：" + e.getMessage(), e);
	            throw e;
	        } finally {
	        	FileUtils.closeOutputStream(fos);
	        }
	        // Set after the stream is closed, so the written file carries the server's
	        // modification time.
	        target.setLastModified(patchFile.getLastModifiedTime());

	        logger.debug("冲突文件【"+fil+"】写入完成。");
		}
	}
	
	/**
	 * Copies the patch's own DownLoadFileSummary.xml when DownLoadFileSumary.isExit reports one
	 * for name, else the template in config, to path to. A missing source is logged and skipped.
	 * The copy runs byte by byte while available() is non-zero.
	 */
	private void copyDownloadFileSummary(String name , String to) throws Exception {
		String from ="";
		if(!DownLoadFileSumary.isExit(name)){
			from="config/DownLoadFileSummary.xml";
		}else{
			from = FileUtils.getUnzipPath() + name + "/DownLoadFileSummary.xml";
		}
		
		File file = FileUtils.createFile(from);
		if(!file.exists()){
			logger.error("DownLoadFileSummary.xml不存在！");
			return;
		}
		FileInputStream fin = new FileInputStream(file);
		BufferedInputStream bin = new BufferedInputStream(fin);
		File target=FileUtils.createFile(to.substring(0,to.lastIndexOf(File.separator)));
		if(!target.exists()){
			target.mkdirs();
		}
		PrintStream pout = new PrintStream(to);
		BufferedOutputStream bout = new BufferedOutputStream(pout);
		while ((count = bin.available()) != 0) {
			int c = bin.read();
			bout.write((char) c);
		}
		FileUtils.closeOutputStream(bout);
		FileUtils.closeOutputStream(pout);
		FileUtils.closeInputStream(bin);
		FileUtils.closeInputStream(fin);
	}

	/**
	 * Adds two entries per conflicting file to the exported DownLoadFileSummary.xml. The first
	 * holds the MD5 of the exported patch copy with patchID and true; the second holds the server
	 * MD5 from resultMap with an empty id and false. files must be keys of resultMap, as
	 * conflictParse fills them.
	 */
	private void createXml(String exportFile, List<String> files, Map<String, JSONObject> resultMap, List<PatchFileVO> conflictFile, String patchID) throws Exception{
		BaseInfoOprerator operator = new BaseInfoOprerator(exportFile + "/DownLoadFileSummary.xml");
		for (int i = 0; i < files.size(); i++) {
			String fileName = files.get(i);

			boolean ismerge = true;
			File fileinpatch = FileUtils.createFile(exportFile + File.separator + "补丁文件" + File.separator + fileName);
			Md5ToolUtils mu = new Md5ToolUtils();
			byte[] b = mu.getByteFromFile(fileinpatch);
			String zipFileMD5 = mu.hexString(b);
			BaseInfoOprerator.dealWithXml(zipFileMD5, patchID, true, operator, fileName);

			//冲突文件节点处理
			JSONObject jo = resultMap.get(fileName);
			FileMd5 fileMd5 = (FileMd5) JSONObject.parseObject(
					jo.toJSONString(), FileMd5.class);
			String md5 = fileMd5.getMd5();
			BaseInfoOprerator.dealWithXml(md5, "", false, operator, fileName);
		}
	}

	/**
	 * Writes a fixed description of the package contents to a text file in exportFile, creating
	 * the folder if needed. getBytes() uses the platform default charset.
	 */
	private void writeReadme(String exportFile)throws Exception{
		String fil = exportFile  + File.separator + "补丁冲突包说明.txt";
		File target = FileUtils.createFile(exportFile);
		if (!target.exists()) {
			target.mkdirs();
		}

		PrintStream pout = new PrintStream(fil);
		BufferedOutputStream bout = new BufferedOutputStream(pout);
		String readme = "冲突文件 ——为客户中间件下冲突的文件。\r\n" +
				"补丁文件——打入补丁时冲突的补丁文件。\r\n" +
				"checklog.xls——为打补丁时记录日志。\r\n" +
				"DownLoadFileSummary.xml——基线关系描述文件，生成冲突包时使用。\r\n" +
				"注意：\r\n" +
				"    出完合并补丁时务必将此文件放入到补丁中的replacement文件夹同级目录。";
		bout.write(readme.getBytes());
		
		FileUtils.closeOutputStream(bout);
	}

	@Data
	private class ResultVO {
		private boolean isPass;
		private String conflictMessage = "";
	}
}
