/*
 * Checks the installed client version against the latest version on the remote patch service
 * through DSPService, downloads client and per-JRE server upgrade zips under the download
 * directory, and applies them. The JSON that checkVersoinUpdate returns is passed to
 * downloadNewVersion, which adds clientFilePath. clientUpdate then reads that path, unpacks the
 * zip into the tmp directory, launches the update script and exits. After a restart,
 * dealUpdateScript reads script.json from that tmp directory, compares it with the version saved
 * in oldversion.info and runs ClientDataUpdate. serverUpdate picks the newest local server zip for
 * each JRE version and upgrades every related application server in parallel; ReturnMsgVO status 1
 * is treated as failure throughout.
 */
package nc.cloudinspect.service.update;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.galnovex.sop.patch.client.dto.LatestVersionForClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.stage.Stage;

import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.VersionService;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.enums.ToolType;
import nc.cloudinspect.service.task.ServerUpdateSingleTask;
import nc.cloudinspect.service.utils.ArrayUtils;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.OsTypeCheck;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.utils.ThreadUtils;
import nc.cloudinspect.service.vo.CurrentVersionVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/***
 * 
 *         版本检查与更新
 * 
 */
public class VersionUpdate {

	private Logger logger = LogManager.getLogger(this.getClass());
	/**
	 * These are relative paths. Client zips sit directly in this directory, and server zips sit
	 * one level deeper under a JRE-version subdirectory of serverDir.
	 */
	private String clientDir = "download" + File.separator + "client";
	/**
	 * clientUpdate extracts the client zip here, and dealUpdateScript later reads script.json from
	 * here and rebuilds and removes the directory.
	 */
	private String clietTmpFir = this.clientDir + File.separator + "tmp";
	private String serverDir = "download" + File.separator + "server";
	/**
	 * checkVersoinUpdate writes the encoded full version here before any download, so that after
	 * the upgrade dealUpdateScript still knows which version it started from.
	 */
	private String oldVersionFilePath = "download" + File.separator + "oldversion.info";
	/**
	 * Zip names are prefix plus version plus ".zip"; getLocalUpdateInfo strips the prefix and the
	 * suffix to recover the version.
	 */
	private String clientPrefix = "CloudInspect_";
	private String serverPrefix = "CloudInspectServer_";
	private VersionService versionService;
	/**
	 * Each entry names a subdirectory of serverDir and a key of toolTypeMap; downloads run in this
	 * order, 8 first and then 17.
	 */
	private String[] jreVersions = new String[]{"8","17"};

	/**
	 * Links each JRE key to the ToolType used to request its server pack; a key missing from the
	 * map gives null.
	 */
	private Map<String,ToolType> toolTypeMap = new HashMap<>();
	{
		toolTypeMap.put("8", ToolType.inspectServer);
		toolTypeMap.put("17", ToolType.inspectServer17);
	}

	public VersionUpdate() {
	}

	/**
	 * Creates the service lazily, so setVersionService must be called before the first use for an
	 * injected instance to take effect.
	 */
	public VersionService getVersionService() {
		if (this.versionService == null) {
			this.versionService = new VersionService();
		}
		return this.versionService;
	}

	public void setVersionService(VersionService versionService) {
		this.versionService = versionService;
	}

	/***
	 * 
	 * @param checkDate
	 *            是否选择日期检查
	 */
	public ReturnMsgVO checkVersoinUpdate(boolean checkDate) {
		ReturnMsgVO rmv = null;
		// A failure from getCurrentVersion is returned unchanged, before any file is written.
		rmv = this.getVersionService().getCurrentVersion();
		if (rmv.getStatus() == 1) {
			return rmv;
		} else {
			String version = null;
			String versionDate = null;
			CurrentVersionVO currentVersionVO = (CurrentVersionVO) rmv.getObject();
			if (currentVersionVO != null) {
				version = currentVersionVO.getVersion();
				versionDate = currentVersionVO.getVersionDate();
			}
			// The full version is the version and the versionDate text joined by one space, for
			// example "V5.2" and "b7" give "V5.2 b7"; this is the form compared with the remote
			// full version.
			String fullVersion = version + " " + versionDate;

			// A version or versionDate that is null or empty stops the check with status 1.
			if (StringUtils.isAnyEmpty(version, versionDate)) {
				return new ReturnMsgVO(1, "版本号【" + fullVersion + "】无效，无法更新！");
			}
			this.logger.debug("当前版本为：" + fullVersion);
			// oldversion.info is deleted and recreated, so it only ever holds the version that was
			// current at the latest check; any I/O failure aborts the check with status 1.
			byte[] buff = new byte[0];
			FileOutputStream out = null;
			try {
				File parentDirFile = FileUtils.createFile("download");
				if (!parentDirFile.exists()) {
					parentDirFile.mkdirs();
				}
				File vfile = FileUtils.createFile(this.oldVersionFilePath);
				if (vfile.exists()) {
					vfile.delete();
				}
				vfile.createNewFile();
				buff = EncodeUtils.encode(fullVersion).getBytes();
				out = new FileOutputStream(this.oldVersionFilePath);
				out.write(buff, 0, buff.length);
			} catch (Exception e) {
				this.logger.error(e.getMessage(), e);
				return new ReturnMsgVO(1, e.getMessage());
			} finally {
				FileUtils.closeOutputStream(out);
			}

			String newFVersion = null;
			String needUpdateVersion = null;
			String upgradeDesc = null;
			int updateMode = 0;
			DSPService dsp = new DSPService();
			// When the patch service is unreachable, online upgrade is refused with a message
			// pointing to manual download.
			rmv = dsp.isPatchConnected();
			if (rmv.getStatus() == 1) {
				return new ReturnMsgVO(1, "离线模式不支持在线升级，请到DSP或iSM Cloud首页右侧下载云巡检升级包，根据升级说明升级。\na）机构顾问请登录DSP（https://portal-one.example）首页右侧《云巡检下载》\nb）伙伴及客户请登录iSM Cloud（https://portal-two.example）首页右侧《云巡检下载》");
			}
			// The remote latest version is always requested for the inspectClient17 tool type.
			rmv = dsp.getLatestVersion(ToolType.inspectClient17.getType());
			if (rmv.getStatus() == 1) {
				return rmv;
			} else {
				LatestVersionForClient lvc = (LatestVersionForClient) rmv.getObject();
				newFVersion = lvc.getVersion();
				needUpdateVersion = lvc.getNeedUpdateVersion();
				upgradeDesc = lvc.getUpgradeDesc();
				String newVersion = newFVersion;
				// Drops everything from the last space on, so "V5.2 b7" becomes "V5.2"; a string
				// with no space, or with its only space at index 0, stays whole.
				int endindex = StringUtils.lastIndexOf(newVersion, " ");
				if (endindex > 0) {
					newVersion = StringUtils.substring(newVersion, 0, endindex);
				}
				String msg = "版本更新检查完成！";
				JSONObject json = new JSONObject();
				json.put("localVersion", version);
				json.put("localFVersion", fullVersion);
				json.put("remoteVersion", newVersion);
				json.put("remoteFVersion", newFVersion);
				json.put("needUpdateVersion", needUpdateVersion);
				json.put("upgradeDesc", upgradeDesc);
				// updateMode is always 0 here, so downloadNewVersion downloads packs unless the
				// caller changes the value to 1.
				json.put("updateMode", updateMode);
				json.put("checkDate", checkDate);
				// An upgrade is forced when the minimum required version ranks above the local
				// full version under StringUtils.compare.
				boolean forceUpdate = StringUtils.compare(needUpdateVersion, fullVersion) > 0;
				json.put("needForceUpdate", forceUpdate);
				// checkDate chooses whether the versionDate part counts. With local "V5.2 a1" and
				// remote "V5.2 b7", true compares the full strings and can flag an update; false
				// compares "V5.2" with "V5.2" and does not. needShow always compares the full
				// strings.
				boolean flag = checkDate ? StringUtils.compare(newFVersion, fullVersion) > 0
						: StringUtils.compare(newVersion, version) > 0;
				json.put("needUpdate", flag);
				boolean needShow = StringUtils.compare(newFVersion, fullVersion) > 0;
				json.put("needShow", needShow);
				this.logger.debug(json.toJSONString());
				rmv = new ReturnMsgVO(0, msg, json);
			}
		}

		return rmv;
	}

	/**
	 * Returns the version part of the newest client zip in clientDir.
	 */
	private String getLocalClientUpdateInfo() {
		return this.getLocalUpdateInfo(this.clientDir, this.clientPrefix);
	}

	/**
	 * Looks in serverDir/<jreDir>; for example "8" reads download/server/8.
	 */
	public String getLocalServerUpdateInfo(String jreDir) {
		return this.getLocalUpdateInfo(this.serverDir + File.separator + jreDir, this.serverPrefix);
	}

	/**
	 * Scans only plain files named prefix + version + ".zip" and keeps the version that ranks
	 * highest under StringUtils.compare. For example, "CloudInspectServer_V5.2_b7.zip" yields
	 * "V5.2_b7". It returns null when the directory is missing or empty, or when no file matches.
	 */
	private String getLocalUpdateInfo(String dir, String prefix) {
		File updateDirFile = FileUtils.createFile(dir);
		if (!updateDirFile.exists() || !updateDirFile.isDirectory()) {
			return null;
		} else {
			File[] files = updateDirFile.listFiles();
			if (ArrayUtils.isEmpty(files)) {
				return null;
			} else {
				String maxName = null;
				for (File file : files) {
					if (!file.isDirectory()) {
						String fileName = file.getName();
						if (StringUtils.endsWith(fileName, ".zip")) {
							fileName = StringUtils.replace(fileName, ".zip", "");
							if (StringUtils.startsWith(fileName, prefix)) {
								fileName = StringUtils.replace(fileName, prefix, "");
								// maxName starts as null, so the first match is kept only if
								// StringUtils.compare ranks it above null.
								if (StringUtils.compare(fileName, maxName) > 0) {
									maxName = fileName;
								}
							}
						}
					}
				}

				return maxName;
			}
		}
	}

	/**
	 * With updateMode 1 the client zip is taken as already present and only its path is added.
	 * Otherwise the client pack is downloaded first, and then a server pack for each JRE version.
	 */
	public ReturnMsgVO downloadNewVersion(JSONObject json) {
		int updateMode = json.getIntValue("updateMode");
		String remoteFVersion = json.getString("remoteFVersion");
		// Spaces become underscores in file names, so "V5.2 b7" gives CloudInspect_V5.2_b7.zip;
		// serverUpdate turns underscores back into spaces.
		remoteFVersion = StringUtils.replace(remoteFVersion, " ", "_");
		String clientFilePath = this.clientDir + File.separator + this.clientPrefix + remoteFVersion + ".zip";
		if (updateMode == 1) {
			json.put("clientFilePath", clientFilePath);
			return new ReturnMsgVO(0, json);
		} else {
			ReturnMsgVO rmv = null;
			DSPService dsp = new DSPService();
			rmv = dsp.isPatchConnected();
			if (rmv.getStatus() == 1) {
				return rmv;
			} else {
				rmv = dsp.getToolUpgradePack(ToolType.inspectClient17);
				if (rmv.getStatus() == 1) {
					return rmv;
				} else {
					LatestVersionForClient lvc = (LatestVersionForClient) rmv.getObject();
					byte[] dataClient = lvc.getUpgradeData();
					json.put("clientFilePath", clientFilePath);
					File clientFile = FileUtils.createFile(clientFilePath);
					FileOutputStream fosClient = null;
					try {
						// clientDir is rebuilt before writing, and an existing file with the same
						// name is deleted and recreated.
						FileUtils.rebuildDir(this.clientDir);
						if (clientFile.exists()) {
							clientFile.delete();
						}

						clientFile.createNewFile();
						fosClient = new FileOutputStream(clientFile);
						ByteArrayInputStream sbs = new ByteArrayInputStream(dataClient);
						byte[] buffer = new byte[2048];

						int len;
						// Copies the in-memory pack in chunks of 2048 bytes; the loop body is
						// empty because the write happens in the loop's update clause.
						for (len = -1; (len = sbs.read(buffer)) != -1; fosClient.write(buffer, 0, len)) {
							;
						}

						fosClient.flush();
					} catch (Exception e) {
						this.logger.error(e.getMessage(), e);
						return new ReturnMsgVO(1, e.getMessage());
					} finally {
						FileUtils.closeOutputStream(fosClient);
					}

					// The file's existence is the final success test for the client download.
					if (!clientFile.exists()) {
						return new ReturnMsgVO(1, "客户端新版本升级包下载失败！");
					} else {
						// A failure to rebuild serverDir is only logged; the per-JRE downloads
						// still run.
						try {
							FileUtils.rebuildDir(this.serverDir);
						} catch (Exception e1) {
							this.logger.error(e1.getMessage(), e1);
						}
						
						// The server file name uses the version reported by each pack itself, so
						// it can differ from the client version. The first failed request returns
						// at once, and zips already written stay on disk.
						for (String jreVersion:jreVersions) {
							rmv = dsp.getToolUpgradePack(this.toolTypeMap.get(jreVersion));
							if (rmv.getStatus() == 1) {
								return rmv;
							}
							LatestVersionForClient lvs = (LatestVersionForClient) rmv.getObject();
							byte[] dataServer = lvs.getUpgradeData();
							String remoteSFVersion = lvs.getVersion();
							remoteSFVersion = StringUtils.replace(remoteSFVersion, " ", "_");
							String serverFilePath = this.serverDir + File.separator + jreVersion + File.separator+ this.serverPrefix + remoteSFVersion + ".zip";
							File serverFile = FileUtils.createFile(serverFilePath);
							FileOutputStream fosServer = null;
							try {
								FileUtils.rebuildDir(this.serverDir + File.separator + jreVersion);
								if (serverFile.exists()) {
									serverFile.delete();
								}
								serverFile.createNewFile();
								fosServer = new FileOutputStream(serverFile);
								ByteArrayInputStream sbs = new ByteArrayInputStream(dataServer);
								byte[] buffer = new byte[2048];
								int len = -1;
								while ((len = sbs.read(buffer)) != -1) {
									fosServer.write(buffer, 0, len);
								}
								fosServer.flush();
							} catch (Exception e) {
								this.logger.error(e.getMessage(), e);
								FileUtils.closeOutputStream(fosServer);
								serverFile.delete();
								return new ReturnMsgVO(1, e.getMessage());
							} finally {
								FileUtils.closeOutputStream(fosServer);
							}
							if (!serverFile.exists()) {
								return new ReturnMsgVO(1, "服务端新版本升级包下载失败！");
							}
						}
						// The returned JSON now carries clientFilePath, which clientUpdate needs.
						return new ReturnMsgVO(0, json);
					}
				}
			}
		}
	}

	/**
	 * This UI variant writes into basePath/<jre>/ and shows a waiting dialog. For each JRE version
	 * it makes two remote calls: one for the version used in the file name and one for the pack
	 * bytes. Unlike downloadNewVersion, it does not rebuild directories.
	 */
	public void downloadNewServer(Stage stage, String basePath) {
		DSPService dsp = new DSPService();
		ReturnMsgVO rmv = dsp.isPatchConnected();
		if (rmv.getStatus() == 1) {
			AlertUtils.displayInformationBack("未连通云端，无法下载。\n如果使用离线模式请到DSP（https://portal-one.example）或iSM Cloud（https://portal-two.example）首页右侧《云巡检下载》获取升级包，升级客户端后，再执行【服务端在线升级】。\n如果客户端已升级，请直接执行【服务端在线升级】。\n如果要手动更新服务端，请到客户端根目录下的【"+this.serverDir+"】目录获取服务端升级包。");
		} else {
			List<String> serverFilePaths = new ArrayList<>();
			boolean allFlag = true;
			WaitingStage ws = InterfaceUtils.showNewWaiting(stage, "云巡检服务端新版本升级包下载中……");
			for(String jreVersion:this.jreVersions){
				ToolType toolType = this.toolTypeMap.get(jreVersion);
				rmv = dsp.getLatestVersion(toolType.getType());
				if (rmv.getStatus() == 1) {
					// Any remote failure closes the dialog with that message and stops; zips
					// written for earlier JRE versions remain.
					InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
					return;
				}
				LatestVersionForClient lvc = (LatestVersionForClient) rmv.getObject();
				String remoteSFVersion = lvc.getVersion();
				remoteSFVersion = StringUtils.replace(remoteSFVersion, " ", "_");
				String serverFilePath = basePath + File.separator + jreVersion + File.separator+ this.serverPrefix + remoteSFVersion + ".zip";
				File serverFile = FileUtils.createFile(serverFilePath);
				rmv = dsp.getToolUpgradePack(toolType);
				if (rmv.getStatus() == 1) {
					InterfaceUtils.closeWaitingErr(ws, rmv.getMessage());
					return;
				}
				LatestVersionForClient lvs = (LatestVersionForClient) rmv.getObject();
				byte[] dataServer = lvs.getUpgradeData();
				FileOutputStream fosServer = null;
				try {
					if (serverFile.exists()) {
						serverFile.delete();
					}
					// Parent directories are created because basePath/<jre> may not exist yet.
					serverFile.getParentFile().mkdirs();
					serverFile.createNewFile();
					fosServer = new FileOutputStream(serverFile);
					ByteArrayInputStream sbs = new ByteArrayInputStream(dataServer);
					byte[] buffer = new byte[2048];
					int len = -1;
					while ((len = sbs.read(buffer)) != -1) {
						fosServer.write(buffer, 0, len);
					}
					fosServer.flush();
				} catch (Exception e) {
					this.logger.error(e.getMessage(), e);
					InterfaceUtils.closeWaitingErr(ws, e.getMessage());
					return;
				} finally {
					FileUtils.closeOutputStream(fosServer);
				}
				// A missing file only marks the run as partly failed, and the loop moves on to the
				// next JRE version.
				if (serverFile.exists()) {
					serverFilePaths.add("【"+serverFile.getAbsolutePath()+"】");
				}else{
					allFlag = false;
				}
			}
			InterfaceUtils.closeWaiting(ws);
			// The success alert lists every saved path, one per line, in brackets.
			if(allFlag){
				AlertUtils.displayInformationBack("已下载服务端最新版升级包" + StringUtils.join(serverFilePaths, "\n")+ "。\n请根据服务端jre版本选取对应的升级包，按照升级包中的【readme.txt】，手动处理服务端升级。");
			}else{
				AlertUtils.displayErrorBack("服务端新版本升级包下载失败！");
			}
		}
	}

	/**
	 * Downloads one server pack with no UI, and errors are only logged. remoteSFVersion goes into
	 * the file name as given, so it must already be in underscore form to be found by
	 * getLocalServerUpdateInfo. When the pack request fails, nothing is written.
	 */
	public void downloadNewServer(String jreVersion,ToolType toolType,String remoteSFVersion) {
				DSPService dsp = new DSPService();
				String serverFilePath = this.serverDir + File.separator + jreVersion + File.separator+ this.serverPrefix + remoteSFVersion + ".zip";
				File serverFile = FileUtils.createFile(serverFilePath);
				ReturnMsgVO rmv = dsp.getToolUpgradePack(toolType);
				if (rmv.getStatus() == 0) {
					LatestVersionForClient lvs = (LatestVersionForClient) rmv.getObject();
					byte[] dataServer = lvs.getUpgradeData();
					FileOutputStream fosServer = null;
					try {
						FileUtils.rebuildDir(this.serverDir + File.separator + jreVersion);						
						if (serverFile.exists()) {
							serverFile.delete();
						}
						serverFile.createNewFile();
						fosServer = new FileOutputStream(serverFile);
						ByteArrayInputStream sbs = new ByteArrayInputStream(dataServer);
						byte[] buffer = new byte[2048];
						int len = -1;
						while ((len = sbs.read(buffer)) != -1) {
							fosServer.write(buffer, 0, len);
						}
						fosServer.flush();
					} catch (Exception e) {
						this.logger.error(e.getMessage(), e);
						// A failed write closes the stream and removes the partial file.
						FileUtils.closeOutputStream(fosServer);
						serverFile.delete();
					} finally {
						FileUtils.closeOutputStream(fosServer);
					}
				}
	}

	/**
	 * Each directory is rebuilt on its own, so a failure on the client directory does not stop the
	 * server one; both failures are only logged.
	 */
	public void rebuidDir() {
		try {
			FileUtils.rebuildDir(this.clientDir);
		} catch (Exception e) {
			this.logger.error("目录【" + this.clientDir + "】清理异常：" + e.getMessage());
		}

		try {
			FileUtils.rebuildDir(this.serverDir);
		} catch (Exception e) {
			this.logger.error("目录【" + this.serverDir + "】清理异常：" + e.getMessage());
		}

	}

	/**
	 * 
	 * 更新客户端
	 *
	 * @param json
	 */
	public void clientUpdate(JSONObject json) {
		// json must hold the clientFilePath set by downloadNewVersion; a missing file stops with
		// an alert before any extraction.
		ZipFile zipFile = null;
		InputStream in = null;
		FileOutputStream out = null;
		String clientFilePath = json.getString("clientFilePath");
		File clientFile = FileUtils.createFile(clientFilePath);
		if (!clientFile.exists()) {
			AlertUtils.displayErrorBack("客户端升级包【" + clientFilePath + "】不存在！");
			return;
		}
		try {
			// Entry names are decoded as GBK on Windows and as UTF-8 elsewhere.
			if (OsTypeCheck.isWindows()) {
				zipFile = new ZipFile(clientFile, Charset.forName("GBK"));
			} else {
				zipFile = new ZipFile(clientFile, Charset.forName("UTF-8"));
			}
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				// Each entry is extracted under clietTmpFir with its relative path kept; directory
				// entries are only created.
				String entryPath = this.clietTmpFir + File.separator + entry.getName();
				File entryFile = FileUtils.createFile(entryPath);
				if (entry.isDirectory()) {
					entryFile.mkdirs();
					continue;
				}
				if (!entryFile.getParentFile().exists()) {
					entryFile.getParentFile().mkdirs();
				}
				entryFile.createNewFile();
				in = zipFile.getInputStream(entry);
				out = new FileOutputStream(entryFile);
				byte[] buf = new byte[2048];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				// Streams are closed for each entry, and the finally block closes the last pair
				// again.
				out.close();
				in.close();
			}
			zipFile.close();
		} catch (Exception e) {
			String msg = "解压客户端升级包异常：" + e.getMessage();
			this.logger.error(msg, e);
			AlertUtils.displayErrorBack(msg);
			// An extraction failure alerts and returns, and the partly extracted tree stays in the
			// tmp directory.
			return;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception e1) {
					this.logger.error(e1.getMessage(), e1);
				}
			}
			FileUtils.closeOutputStream(out);
			FileUtils.closeInputStream(in);
		}
		// For each of these four files, if a local config/<name> exists, the packaged copy under
		// tmp/files/config is deleted from the extracted tree.
		String[] fileNameArr = new String[] { "config.properties", "PatchVerify.properties", "proxy.properties",
				"timeout.properties" };
		for (String fileName : fileNameArr) {
			String configFilePathOld = "config" + File.separator + fileName;
			String configFilePathNew = this.clietTmpFir + File.separator + "files" + File.separator + "config"
					+ File.separator + fileName;
			File oldFile;
			try {
				oldFile = FileUtils.createFile(configFilePathOld);
				if (oldFile.exists()) {
					FileUtils.deleteFile(configFilePathNew);
				}
			} catch (Exception e) {
				this.logger.error(e.getMessage(), e);
			}
		}
		// The script is update.bat on Windows and update.sh elsewhere. A new copy found in
		// tmp/files replaces the one in the working directory, and copy errors are only logged.
		boolean isWin = OsTypeCheck.isWindows();
		String batName = "update.sh";
		if (isWin) {
			batName = "update.bat";
		}
		String batPath = "./" + batName;
		String newBatPath = this.clietTmpFir + File.separator + "files" + File.separator + batName;

		File batFile = FileUtils.createFile(batPath);
		File newBatFile = FileUtils.createFile(newBatPath);
		if (newBatFile.exists()) {
			try {
				FileUtils.deleteFile(batFile);
				FileUtils.copyFile(newBatFile, batFile);
				FileUtils.deleteFile(newBatFile);
			} catch (Exception e) {
				this.logger.error(e.getMessage(), e);
			}
		}
		
		// Without a script in the working directory the upgrade stops with an error alert.
		if (!batFile.exists()) {
			String msg = "未找到可执行文件【" + batFile.getAbsolutePath() + "】，无法更新！";
			this.logger.error(msg);
			AlertUtils.displayErrorBack(msg);
			return;
		}
		
		try {
			if (isWin) {
				// Windows starts update.bat in a new console through cmd; other systems make
				// update.sh executable and run it through bash. The client exits right after the
				// launch, and if exec throws, the exit is skipped.
				Runtime.getRuntime().exec("cmd /k start .\\update.bat");
			} else {
				String[] cmd = new String[] { "/bin/bash", "-c", "chmod 755 update.sh && ./update.sh" };
				Runtime.getRuntime().exec(cmd);
			}
			CloudInspect.cloudInspectController.exit();
		} catch (Exception e) {
			this.logger.error(e.getMessage(), e);
		}

	}

	/**
	 * 服务端在线升级
	 */
	@SuppressWarnings("unchecked")
	public boolean serverUpdate(Stage stage,ServerVO server) {
		// Both JRE versions must have a local server zip; the first one missing stops the upgrade
		// with an alert and returns false.
		String[] jreVersions = new String[]{"8","17"};
		Map<String,JSONObject> infoMap = new HashMap<>();
		for(String jreVersion:jreVersions){
			String newFVersion = this.getLocalServerUpdateInfo(jreVersion);
			String filePath = this.serverDir + File.separator + jreVersion;
			if (StringUtils.isEmpty(newFVersion)) {
				AlertUtils.displayErrorBack(
						"目录【" + filePath + "】下未发现云巡检服务端升级包！请执行【云端下载升级包】或将离线升级包拷贝到该目录下，再执行【服务端升级】。");
				return false;
			}				
			String serverFilePath = filePath + File.separator + this.serverPrefix + newFVersion + ".zip";
			File serverFile = FileUtils.createFile(serverFilePath);
			if (!serverFile.exists()) {
				AlertUtils.displayErrorBack(
						"目录【" + filePath + "】下未发现云巡检服务端升级包！请执行【云端下载升级包】或将离线升级包拷贝到该目录下，再执行【服务端升级】。");
				return false;
			}
			// Underscores go back to spaces, so "V5.2_b7" becomes the updateVersion "V5.2 b7" sent
			// to each task.
			String updateVersion = StringUtils.replace(newFVersion, "_", " ");
			JSONObject json = new JSONObject();
			infoMap.put(jreVersion, json);
			json.put("serverFilePath", serverFilePath);
			json.put("updateVersion", updateVersion);
		}
		Long serverid = server.getServerid();
		// Selects application servers that are either a non-main server whose main server is the
		// given server, or the given server itself when it is marked as main.
		String where = ServerVO.SERVERTYPE + "='" + ServerType.APPSERVER.getDesc() + "' and ("
				+ "(" + ServerVO.MAINSERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='N') or "
				+ "(" + ServerVO.SERVERID + "=" + serverid + " and " + ServerVO.ISMAINSERVER + "='Y')" + ")";
		
		ServerService serverService = new ServerService();
		ReturnMsgVO rmv = serverService.getServerListByCondition(where);
		if (rmv.getStatus() == 1) {
			AlertUtils.displayErrorBack(rmv.getMessage());
			return false;
		}
		
		// An empty result means there is nothing to upgrade, and the method returns false with a
		// hint to check the server settings.
		List<ServerVO> serverList = (List<ServerVO>) rmv.getObject();
		if (CollectionUtils.isEmpty(serverList)) {
			AlertUtils.displayErrorBack("未获取应用服务器信息，请先到【基本设置-体检服务器设置】下检查配置信息！");
			return false;
		}
		
		WaitingStage ws = InterfaceUtils.showNewWaiting(stage, "云巡检服务端升级处理中……");
		List<ServerUpdateSingleTask> taskList = new ArrayList<>();
		for (ServerVO vo : serverList) {
			// Every task receives the same infoMap, which holds the zip path and version for each
			// JRE key.
			ServerUpdateSingleTask task = new ServerUpdateSingleTask(vo,infoMap);
			taskList.add(task);
		}

		ExecutorService pool = null;
		try {
			// The pool has one thread per server, so all upgrades run at once; invokeAll blocks
			// until every task has finished.
			pool = ThreadUtils.getFixedThreadPool(serverList.size(), "ServerUpdateSingleTask");
			List<Future<ReturnMsgVO>> futureList = pool.invokeAll(taskList);
			pool.shutdown();
			List<String> succList = new ArrayList<>();
			List<String> failList = new ArrayList<>();
			// Futures come back in task order, and each message is sorted into the success or
			// failure list by its status.
			for (Future<ReturnMsgVO> future : futureList) {
				ReturnMsgVO frmv = future.get();
				if (frmv.getStatus() == 0) {
					succList.add(frmv.getMessage());
				} else {
					failList.add(frmv.getMessage());
				}
			}
			StringBuffer sb = new StringBuffer();
			boolean success = true;
			// Failed servers' messages are joined with "、" into one error telling the user to
			// upgrade those servers by hand from serverDir.
			if (CollectionUtils.isNotEmpty(failList)) {
				success = false;
				sb.append(StringUtils.join(failList, "、"));
				sb.append("服务器上的云巡检服务端在线升级失败，");
				sb.append("请到云巡检客户端目录【" + this.serverDir + "】下获取服务端升级包，");
				sb.append("解压后根据里边的readme.txt说明手动升级对应的服务端。");
			}
			if (success) {				
				InterfaceUtils.closeWaiting(ws, "云巡检服务端在线升级成功！");
			} else {
				InterfaceUtils.closeWaitingErr(ws, sb.toString());
			}
		} catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			InterfaceUtils.closeWaitingErr(ws, e.getMessage());
			return false;
		} finally {
			// The pool is shut down here as well, so it is also closed on the exception path.
			ThreadUtils.shutdown(pool);
		}
		
		return true;

	}

	/**
	 * Runs after a client upgrade. It returns false when tmp has no script.json; otherwise it
	 * reports versions, runs data updates and returns the final value of
	 * CloudInspect.checkVersion.
	 */
	@SuppressWarnings("unchecked")
	public boolean dealUpdateScript() {
		// 升级信息拨测
		String scriptFilePath = this.clietTmpFir + File.separator + "script.json";
		File scriptFile = FileUtils.createFile(scriptFilePath);
		if (!scriptFile.exists()) {
			return false;
		} else {
			// With a valid current version, the full version is reported for the inspectClient
			// type, using the servicenum of every product whose productname is not "~".
			ReturnMsgVO rmv = getVersionService().getCurrentVersion();
			if (rmv.getStatus() == 0) {
				String version = null;
				String versionDate = null;
				CurrentVersionVO currentVersionVO = (CurrentVersionVO) rmv.getObject();
				if (currentVersionVO != null) {
					version = currentVersionVO.getVersion();
					versionDate = currentVersionVO.getVersionDate();
				}
				String fullVersion = version + " " + versionDate;
				this.logger.debug("当前版本为：" + fullVersion);
				DSPService dsp = new DSPService();
				if (StringUtils.isNotEmpty(version) && StringUtils.isNotEmpty(versionDate)) {
					ProductInfoService pi = new ProductInfoService();
					rmv = pi.getAllProducts();
					if (rmv.getStatus() == 0) {
						List<ProductInfoVO> voList = (List<ProductInfoVO>) rmv.getObject();
						List<String> idList = new ArrayList<>();
						if (CollectionUtils.isNotEmpty(voList)) {
							for (ProductInfoVO pivo : voList) {
								String currProductVersion = pivo.getProductname();
								if (!StringUtils.equals("~", currProductVersion)) {
									idList.add(pivo.getServicenum());
								}
							}
							if (CollectionUtils.isNotEmpty(idList)) {
								dsp.synProductClientVersion(idList, ToolType.inspectClient.getType(), fullVersion);
							}
						}
					}
				}
				// When the patch service is reachable and the latest inspectClient17 version
				// differs from the running full version, checkVersion is set to false, which leads
				// to the error alert at the end; otherwise the flag is left as it is.
				rmv = dsp.isPatchConnected();
				if (rmv.getStatus() == 0) {
					rmv = dsp.getLatestVersion(ToolType.inspectClient17.getType());
					if (rmv.getStatus() == 0) {
						LatestVersionForClient lvc = (LatestVersionForClient) rmv.getObject();
						String newFVersion = lvc.getVersion();
						if (!StringUtils.equals(newFVersion, fullVersion)) {
							CloudInspect.checkVersion = false;
						}
					}
				}
			}

			// 版本更新
			int length = (int) scriptFile.length();
			// The whole of script.json is read into a buffer sized by the file's length.
			byte[] dd = new byte[length];
			FileInputStream in = null;
			try {
				in = new FileInputStream(scriptFile);
				in.read(dd);
				String d = new String(dd);
				if (!StringUtils.isEmpty(d)) {
					File oldVersionFile = FileUtils.createFile(this.oldVersionFilePath);
					// "V0.0" is used when oldversion.info is missing, empty or unreadable.
					String oldVersion = "V0.0";
					if (oldVersionFile.exists()) {
						int lengthO = (int) oldVersionFile.length();
						byte[] ddO = new byte[lengthO];
						FileInputStream inO = null;
						try {
							inO = new FileInputStream(oldVersionFile);
							inO.read(ddO);
							String dO = new String(ddO);
							if (!StringUtils.isEmpty(dO)) {
								// The saved text is decoded and its part after the last space
								// dropped, as in checkVersoinUpdate, so "V5.1 a1" becomes "V5.1".
								oldVersion = EncodeUtils.decode(dO);
								int endindex = StringUtils.lastIndexOf(oldVersion, " ");
								if (endindex > 0) {
									oldVersion = StringUtils.substring(oldVersion, 0, endindex);
								}
							}
						} catch (Exception e) {
							String msg = "获取旧版本信息失败：" + e.getMessage();
							this.logger.error(msg, e);
						} finally {
							FileUtils.closeInputStream(inO);
						}
					}
					JSONObject json = JSONObject.parseObject(d);
					// Entries run in array order, and each one whose version ranks at or above the
					// old version under StringUtils.compare runs. For example, with old version
					// V5.1 and entries V5.0, V5.1 and V5.2, only V5.1 and V5.2 run. A missing
					// updateInfos key throws, and the exception is caught and logged below.
					JSONArray updateInfos = JSONArray.parseArray(json.get("updateInfos").toString(), new Feature[0]);
					if (updateInfos != null && updateInfos.size() > 0) {
						for (Object o : updateInfos) {
							JSONObject j = (JSONObject) o;
							String version = j.getString("version");
							boolean flag = StringUtils.compare(version, oldVersion) >= 0;
							if (flag) {
								ClientDataUpdate update = new ClientDataUpdate();
								update.execUpdate(oldVersion, version);
							}
						}
					}
				}
				in.close();
				// script.json is deleted only after processing succeeds.
				FileUtils.deleteFile(scriptFilePath);
				this.logger.debug("新版本更新，脚本文件处理完成！");
			} catch (Exception e) {
				String msg = "新版本更新，脚本文件处理失败：" + e.getMessage();
				this.logger.error(msg, e);
			} finally {
				FileUtils.closeInputStream(in);
				try {
					// The tmp directory is rebuilt and then deleted whether processing succeeded
					// or not.
					FileUtils.rebuildDir(this.clietTmpFir);
					FileUtils.deleteFileVoid(this.clietTmpFir);
				} catch (Exception e1) {
					this.logger.error("旧版本信息文件删除异常：" + e1.getMessage());
				}
			}
			// The result depends only on CloudInspect.checkVersion; a failure while processing the
			// script does not change the return value.
			if (CloudInspect.checkVersion) {
				return true;
			}
			AlertUtils.displayErrorBack("云巡检客户端在线升级失败！\n可能的原因是当前用户权限不足或者安全软件拦截，可以尝试使用管理员账户登录系统进行升级，并在升级时关闭安全软件。\n如果还是失败，请到DSP（https://portal-one.example）或iSM Cloud（https://portal-two.example）首页右侧《云巡检下载》获取升级包，手动处理升级。");
			return false;
		}
	}
}
