package nc.cloudinspect.ui.controller;
import com.jfoenix.controls.JFXButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ModuleVO;
import nc.cloudinspect.service.vo.PatchStyle;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.setting.EnvConfigChooseController;
import nc.cloudinspect.ui.controller.setting.PatchInstallController;
import nc.cloudinspect.ui.enter.setting.EnvConfigChoose;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.patch.utils.FileCompressUtils;
import nc.cloudinspect.ui.patch.utils.PatchFileUtils;
import nc.cloudinspect.ui.patch.utils.PatchVOFromXml;
import nc.cloudinspect.ui.patch.validjudge.PatchValidJudge;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.NoXMLVO;
import nc.cloudinspect.ui.vo.Patch;
import nc.cloudinspect.ui.vo.PatchInfoVO;
import nc.cloudinspect.ui.vo.PatchInstallVO;
import nc.cloudinspect.ui.vo.PatchRecordTableVO;
import nc.cloudinspect.ui.vo.SearchPatchTableVO;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 补丁处理
 */
public class PatchManageController {

	private Logger logger = LogManager.getLogger(this.getClass());
	
	// 补丁管理-全部补丁-按钮
	@FXML
	private Button showNBtn, showIBtn, showMBtn, showLocalBtn;
	@FXML
	private TextField search1Tf;
	
	// 补丁管理-补丁记录-按钮
	@FXML
	private Tab prTab;
	@FXML
	private ComboBox<ServerVO> server2Cb;
	@FXML
	private ComboBox<ModuleVO> module2Cb;
	@FXML
	private ComboBox<String> status2Cb, source2Cb, sync2Cb;
	@FXML
	private DatePicker fromdateDp, todateDp;
	@FXML
	private TextField search2Tf;
	@FXML
	private JFXButton query2Btn, reset2Btn, sync2Btn, export2Btn;
	@FXML
	private TableView<PatchRecordTableVO> patchRecordTv;
	@FXML
	private Button fpBtn2, ppBtn2, npBtn2, lpBtn2;
	
	// 补丁管理-补丁查询-按钮
	@FXML
	private Tab psTab;
	@FXML
	private TextField search3Tf;
	@FXML
	private TableView<SearchPatchTableVO> searchPatchTv;
	@FXML
	private Button fpBtn3, ppBtn3, npBtn3, lpBtn3;
	@FXML
	private Label cpLb3, tpLb3;
	
	private boolean isShowNormal = false;	// 所有补丁
	private boolean isShowManual = false;	// 手动安装补丁
	private String lastQryStr1 = "";
	private String lastQryStr3 = "";	// 补丁查询
	private int psSize = 0;
	private int	tpNum3 = 1;		// 查询页中当前页的总页数
	private int	currPage3 = 1;	// 查询页中当前页码
	
	private boolean searchflag;
	
	@FXML
	private void onChangeRecordTab() {
		if (prTab.isSelected()) {
			server2Cb.setItems(null);
			InterfaceUtils.select(module2Cb, 0);
			InterfaceUtils.select(status2Cb, 0);
			InterfaceUtils.select(source2Cb, 0);
			InterfaceUtils.select(sync2Cb, 0);
			fromdateDp.setValue(null);
			todateDp.setValue(null);
			search2Tf.setText(null);
			
			// A single empty row is shown until a query fills the table.
			PatchRecordTableVO vo = new PatchRecordTableVO();
			ObservableList<PatchRecordTableVO> objList = FXCollections.observableArrayList();
			objList.add(vo);
			patchRecordTv.setItems(objList);
			
			ServerService service = new ServerService();
			// Only servers flagged as main servers are offered.
			ReturnMsgVO rmv = service.getServerListByCondition(ServerVO.ISMAINSERVER + "='Y'");
			if (rmv.getStatus() == 0) {
				@SuppressWarnings("unchecked")
				List<ServerVO> voList = (List<ServerVO>) rmv.getObject();
				if (voList != null && voList.size() > 0) {
					ObservableList<ServerVO> objList1 = FXCollections.observableArrayList();
					objList1.addAll(voList);
					InterfaceUtils.setItems(server2Cb, objList1);

					InterfaceUtils.select(server2Cb, 0);
				} else {
					// With no main server, every query action is disabled. The paging buttons
					// below are disabled in every case.
					InterfaceUtils.disableItems(new Node[] { query2Btn, reset2Btn, sync2Btn, export2Btn }, true);
				}
			} else {
				InterfaceUtils.disableItems(new Node[] { query2Btn, reset2Btn, sync2Btn, export2Btn }, true);
				AlertUtils.displayError(rmv.getMessage());
			}
			
			InterfaceUtils.disableItems(new Node[] { fpBtn2, ppBtn2, npBtn2, lpBtn2 }, true);
		}
	}
	
	@FXML
	private void onChangeSearchTab() {
		// Cleared on every tab change, whether or not this tab is the one selected.
		this.searchflag = false;
		
		if (psTab.isSelected()) {
			setSearchPatchCb();
			search3Tf.setText(null);
			lastQryStr3 = "init";
			psSize = 0;
			tpNum3 = 1;
			tpLb3.setText("" + tpNum3);
			currPage3 = 1;
			cpLb3.setText("" + currPage3);
			SearchPatchTableVO vo = new SearchPatchTableVO();
			ObservableList<SearchPatchTableVO> objList = FXCollections.observableArrayList();
			objList.add(vo);
			searchPatchTv.setItems(objList);
			InterfaceUtils.disableItems(new Node[] { fpBtn3, ppBtn3, npBtn3, lpBtn3 }, true);
		}
	}
	
	// 补丁管理-所有补丁-按钮
	@FXML
	private void onShowNormalPatches() {
		// Runs unless the normal view is already showing. Leaving the manual view also counts,
		// because onShowManualInstallPatches leaves isShowNormal unchanged.
		if (isShowManual || !isShowNormal) {
			isShowNormal = true;
			isShowManual = false;
			clearSearch1();
			showNBtn.setStyle("-fx-text-fill:#0E67DC;");
			showIBtn.setStyle("-fx-text-fill:#000000A6;");
			showMBtn.setStyle("-fx-text-fill:#000000A6;");
			lastQryStr1 = "init";
			// The list is only queried while connected to the cloud. Otherwise only the styles and
			// flags change.
			if(CloudInspect.connectcloud)
				onInstallSearch();
		}
	}
	
	@FXML
	private void onShowIgnorePatches() {
		// The ignored view is the state where both flags are false. That is also the initial
		// state, so the first click here does nothing.
		if (isShowManual || isShowNormal) {
			isShowNormal = false;
			isShowManual = false;
			clearSearch1();
			showNBtn.setStyle("-fx-text-fill:#000000A6;");
			showIBtn.setStyle("-fx-text-fill:#0E67DC;");
			showMBtn.setStyle("-fx-text-fill:#000000A6;");
			lastQryStr1 = "init";
			if(CloudInspect.connectcloud)
				onInstallSearch();
		}
	}
	
	@FXML
	private void onShowManualInstallPatches() {
		if (!isShowManual) {
			isShowManual = true;
			clearSearch1();
			showNBtn.setStyle("-fx-text-fill:#000000A6;");
			showIBtn.setStyle("-fx-text-fill:#000000A6;");
			showMBtn.setStyle("-fx-text-fill:#0E67DC;");
			lastQryStr1 = "init";
			if(CloudInspect.connectcloud)
				onInstallSearch();
		}
	}
	
	public void clearSearch1() {
		search1Tf.setText(null);
	}
	
	
	// 本地安装补丁
	@FXML
	private void onShowAndInstallLocalPatch() {
		// The button stays disabled until resetBtn(), which blocks a second install from starting
		// while one is running.
		InterfaceUtils.disableItems(new Node[] {showLocalBtn},true);
		PatchInstallController.serviceNum = CloudInspect.cloudInspectController.getCurrProductInfo().getServicenum();
		PatchInstallController.installStrategy = 1;
		String title = "选择要安装的补丁包";
		showLocalBtn.setStyle("-fx-text-fill:#0E67DC;");
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("zip&patch", "*.zip", "*.patch");
		fileChooser.getExtensionFilters().add(filter);
		fileChooser.setTitle(title);
		// The saved directory is used only if it still exists and is a directory; otherwise the
		// chooser opens at its default location.
		if (!StringUtils.isEmpty(CloudInspect.lastPatchPath)) {
			File lppfile = new File(CloudInspect.lastPatchPath);
			if (lppfile.exists() && lppfile.isDirectory()) {
				fileChooser.setInitialDirectory(lppfile);
			}
		}
		
		final File file = fileChooser.showOpenDialog(InterfaceUtils.getWindow());
		
		if (file != null) {
			
			String zipname = file.getName(); 	// 补丁文件名
			String parentPath = file.getParent();
			// A parent path starting with two backslashes is a Windows network share, and such
			// paths are refused.
			if( StringUtils.startsWith(parentPath, "\\\\")){
				AlertUtils.displayWarning("不支持网络共享目录【"+parentPath+"】下的补丁文件，请将补丁文件拷贝到客户端所在系统中使用。");
				resetBtn();
				return;
			}
			// Double suffixes such as "a.zip.zip" are refused here instead of failing later while
			// the name is stripped.
			if( StringUtils.endsWithAny(zipname, ".patch.patch", ".zip.patch", ".patch.zip", ".zip.zip") ){
				AlertUtils.displayWarning("补丁文件【"+zipname+"】后缀名重复，请修改后再使用。");
				resetBtn();
				return;
			}
			
			// The directory is remembered for the next chooser and written to
			// config/lastPatchPath.info in the platform default charset. A write failure is only
			// logged.
			CloudInspect.lastPatchPath = parentPath;
			byte[] buff = new byte[0];
			FileOutputStream out = null;
			try {
				buff = parentPath.getBytes();
				out = new FileOutputStream("config/lastPatchPath.info");
				out.write(buff, 0, buff.length);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}finally{
				FileUtils.closeOutputStream(out);
			}
				
			// Everything below runs off the FX thread. Each failure path calls resetBtn() before
			// returning, and the success path reaches resetBtn() at the end, so the local-install
			// button is re-enabled either way.
			new Thread(() -> {
				boolean encoded = false;
				PatchVOFromXml.getInstance().getCnivoMap().clear();	// 清空补丁资源信息Map
				FileUtils.delete();
				String zipPath = file.getAbsolutePath();	// 补丁全路径
				String spec = File.separator;

				if (!StringUtils.isEmpty(zipPath)) {
					PatchInstallController.patchInstallVO = new PatchInstallVO();	// 构造实体类
					// 补丁文件解析检测
					WaitingStage ws = InterfaceUtils.showNewWaiting("补丁文件解析检测中……");
					// 标准补丁下载路径生成
					String downloadPath = FileUtils.getDownloadPath()
							+ zipPath.substring(zipPath.lastIndexOf(spec) + 1, zipPath.length());
					boolean copyFlag = false;
					String hashval = FileUtils.getHashval(zipPath);
					// The base name without its last extension, e.g. "fix01.zip" becomes "fix01".
					// This is later replaced by the XML patch name for UMP patches.
					PatchInstallController.unZipDir = zipname.substring(zipname.lastIndexOf("/") + 1, zipname.lastIndexOf("."));
					PatchInstallController.hashval = hashval;

					String unzipPatchPath;	//补丁包解压路径
					// A .patch file is used directly from the download path and marked encoded.
					// Any other file is format-checked first and then copied into both the
					// download and the unzip directories.
					if (zipPath.endsWith(".patch")) {
						unzipPatchPath = downloadPath;
						PatchInstallController.patchInstallVO.setPatchstyle(PatchStyle.UMP);
						encoded = true;
					} else {
						copyFlag = true;	// 需要拷贝
						// 校验补丁格式后生成解压路径
						try {
							PatchFileUtils.checkPatchFormat(zipPath);
							logger.debug("补丁格式校验通过");
						} catch (Exception e) {
							logger.error("补丁包格式校验失败:"+e.getMessage(), e);
							InterfaceUtils.closeWaitingErr(ws, "补丁包格式校验失败："+e.getMessage()
									+"\n若补丁为方案包，请解压后根据方案说明操作；否则请联系提供补丁的研发老师，重新提供符合规范的补丁！");
							resetBtn();
							return;
						}
						unzipPatchPath = FileUtils.getUnzipPath()
								+ zipPath.substring(zipPath.lastIndexOf(spec) + 1, zipPath.length());
						PatchInstallController.patchInstallVO.setPatchstyle(PatchStyle.COMMONISNTALL);
					}
					
					PatchInstallController.patchInstallVO.setZipPath(unzipPatchPath);
					// 拷贝补丁到下载目录和解压目录
					FileCompressUtils util = new FileCompressUtils();
					try {
						// The download copy is skipped when the chosen file already is the
						// download target, so a file is never copied onto itself.
						if( copyFlag && !StringUtils.equals(zipPath, downloadPath) ) {
							util.copyFile(zipPath, downloadPath);
						}
						util.copyFile(zipPath, unzipPatchPath);
					} catch (Exception e) {
						logger.error("拷贝第三方补丁时出错:"+e.getMessage(), e);
						InterfaceUtils.closeWaitingErr(ws, "拷贝第三方补丁时出错:"+e.getMessage());
						resetBtn();
						return;
					}
					
					if (!unzipPatchPath.equals("")) {
						String name = unzipPatchPath.substring(unzipPatchPath.lastIndexOf(spec) + 1, unzipPatchPath.length());

						// Strips one extension: "abc.zip" becomes "abc".
						if ( name.endsWith(".patch") || name.endsWith(".zip")) {
							name = name.substring(0, name.lastIndexOf("."));
						}
						// Names with leading or trailing spaces are rejected before unpacking,
						// e.g. "abc " versus "abc".
						if( !StringUtils.equals(name, StringUtils.trim(name) ) ) {
							String msg = "补丁解压异常：【"+name+"】补丁包文件名前后不能有空格，请调整后重新安装！";
							logger.error(msg);
							InterfaceUtils.closeWaitingErr(ws, msg);
							resetBtn();
							return;
						}
						
						try {
							PatchVOFromXml.getInstance().decrypAndUnzip(unzipPatchPath,name);
						} catch (Exception e) {
							String msg = "补丁解压异常："+e.getMessage();
							logger.error(msg, e);
							InterfaceUtils.closeWaitingErr(ws, msg);
							resetBtn();
							return;
						}
						// 校验源目录文件
						ArrayList<NoXMLVO> listNXVO = PatchVOFromXml.getInstance().getCNIVO().getListNoXML();
						// validJudge may fail with an exception; its message is kept.
						// "PATCH_VALID_IGNORE" closes the wait dialog silently, and any other
						// message is appended to the error text.
						boolean valid = false;
						String sourceCheckResult = "";
						try {
							valid = PatchValidJudge.getInstance().validJudge(name,listNXVO);
						} catch (Exception e) {
							sourceCheckResult = e.getMessage();
						}
						
						if (valid) {
							String patchDescFile = FileUtils.getUnzipPath() + name + File.separator + "PatchDesc.xml";
							File patchdesc = new File(patchDescFile);              
							// A PatchDesc.xml in the unpacked directory marks a UMP patch. Without
							// it the package goes down the third-party path.
							if (patchdesc.exists()) {
								// umpatch补丁包
								PatchInstallController.patchInstallVO.setPatchstyle(PatchStyle.UMP);
								PatchInstallController.pmCtr = this;
								PatchInstallController.dpCtr = null;
								PatchInstallController.searchFlag = false;
								PatchInstallController.isThreePatch = false;

								Patch patch = null;
								try {
									patch = PatchVOFromXml.getInstance().fetchCloudPatchInfoFromXML(unzipPatchPath, name, encoded);
								} catch (Exception e) {
									logger.error("补丁信息解析错误："+e.getMessage(), e);
									InterfaceUtils.closeWaitingErr(ws,"补丁信息解析错误："+e.getMessage());
									resetBtn();	// 按钮恢复
									return;
								}
								
								// 清除对应补丁包名目录下的内容
								File dir = new File(FileUtils.getUnzipPath() + name);
								try {
									FileUtils.deleteAllFile(dir);
								} catch (Exception e) {
									logger.error(e.getMessage(), e);
								}

								String patchName = (String) patch.getAttribute("patchname");
								if (patchName.endsWith(".patch") || patchName.endsWith(".zip")) {
									patchName = patchName.substring(0, patchName.lastIndexOf("."));
								}
								
								try {
									PatchVOFromXml.getInstance().decrypAndUnzip(unzipPatchPath,patchName);
								} catch (Exception e) {
									String msg = "补丁解压异常："+e.getMessage();
									logger.error(msg, e);
									InterfaceUtils.closeWaitingErr(ws,msg);
									resetBtn();
									return;
								}
								// 重新获取补丁信息
								try {
									patch = PatchVOFromXml.getInstance().fetchCloudPatchInfoFromXML(unzipPatchPath, patchName, encoded);	// 获取补丁信息
								} catch (Exception e) {
									logger.error("补丁信息解析错误："+e.getMessage(), e);
									InterfaceUtils.closeWaitingErr(ws,"补丁信息解析错误："+e.getMessage());
									resetBtn();	// 按钮恢复
									return;
								}
								
								patch.setAttribue("patchpath", StringUtils.pathFormat(downloadPath));
								PatchInstallController.patch = patch;
								PatchInstallController.unZipDir = patchName;
								EnvConfigChooseController.pk_patch = (String) patch.getAttribute("patchpk");
								
							} else {
								// 三方补丁
								PatchInfoVO pivo = new PatchInfoVO();
								try {
									pivo = PatchVOFromXml.getInstance().fetchPatchInfoFromXML(zipPath);	// 获取补丁信息
								} catch (Exception e) {
									logger.error("获取补丁信息错误："+e.getMessage(), e);
									InterfaceUtils.closeWaitingErr(ws,"获取补丁信息错误："+e.getMessage());
									resetBtn();	// 按钮恢复
									return;
								}
								PatchInstallController.isThreePatch = true;
								pivo.setPatchPath(downloadPath);
								PatchInstallController.piVO = pivo;
								EnvConfigChooseController.pk_patch = pivo.getPatchid();
							}

							try {
								// This reads PatchInstallController.unZipDir, so it must come
								// after the branch above. For UMP patches it is the patchname from
								// the XML; for third-party patches it is still the file-derived
								// name set earlier.
								PatchVOFromXml.getInstance().fetchExtendInfosFromXML(PatchInstallController.patchInstallVO, PatchInstallController.unZipDir);
							} catch (Exception e) {
								logger.error("获取补丁扩展信息错误："+e.getMessage(), e);
								InterfaceUtils.closeWaitingErr(ws,"获取补丁信息错误："+e.getMessage());
								resetBtn();	// 按钮恢复
								return;
							}
							
							PatchInstallController.pVO = null;
							InterfaceUtils.closeWaiting(ws);
							
							//打开补丁环境选择对话框
							Platform.runLater(() -> {
								Stage stage = new Stage();
								stage.initModality(Modality.APPLICATION_MODAL);
								EnvConfigChoose.start(stage);
						    });
						} else if( StringUtils.equals("PATCH_VALID_IGNORE", sourceCheckResult ) ) {
							InterfaceUtils.closeWaiting(ws);
						} else {
							String msg = "补丁格式校验失败，不是有效补丁；请联系提供补丁的研发老师，重新提供符合规范的补丁！";
							if( !StringUtils.isEmpty(sourceCheckResult) ){
								msg = msg + sourceCheckResult;
							}
							InterfaceUtils.closeWaitingErr(ws, msg);
						}
					} else {
						InterfaceUtils.closeWaiting(ws);
					}
				}
				
				resetBtn();	// 按钮恢复
			}).start();

		} else {
			resetBtn();	// 按钮恢复
		}
	}

}
