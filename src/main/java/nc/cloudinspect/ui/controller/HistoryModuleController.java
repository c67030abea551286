/*
 * Drives one row of the inspection history list: the FXML labels show a stored record, and each
 * link handler acts on that record through the shared main controller, the record service, the
 * cloud service or the report upload window. The owner must call setInspectRecord and then
 * changeByIsuploaded before the links are used, because handlers read inspectRecord and isSP and
 * isSP is set only there. The hidden recordid label's text is the guard most handlers check before
 * acting. Network calls run on a new thread behind a waiting stage, and the save dialog in
 * onDownloadyy goes back to the FX thread.
 */
package nc.cloudinspect.ui.controller;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.enums.InspectType;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.enter.setting.ReportUpload;
import nc.cloudinspect.ui.enter.setting.WaitingStage;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HistoryModuleController {
    private Logger logger = LogManager.getLogger(this.getClass());

    @FXML public VBox roothm;
    @FXML public Label serverip;
    @FXML public Label inspecttype;
    @FXML public Label modelinfo;
    @FXML public Label score;
    @FXML public Label inspecttime;
    @FXML public Label recordid;
	@FXML public Label reportname;
    @FXML public Hyperlink detail;
    @FXML public Hyperlink download;
    @FXML public Hyperlink downloaddata;
    @FXML public Hyperlink upload2yy;
    @FXML public Hyperlink submityy;
    @FXML public Hyperlink downloadyy;
    @FXML public Hyperlink delete;
    /**
     * Kept across clicks so a second submit reuses the window that is still open instead of
     * opening another one.
     */
    private Stage reportUploadStage;

    private InspectRecordVO inspectRecord;
    public InspectRecordVO getInspectRecord() { return inspectRecord; }
    public void setInspectRecord(InspectRecordVO inspectRecord) { this.inspectRecord = inspectRecord; }
    
    /**
     * Stays false until changeByIsuploaded compares the record type with InspectType.SP; download
     * and export handlers pass it on to choose report or data handling.
     */
    private boolean isSP = false;
    public boolean getIsSP() { return isSP; }
    
    private InspectRecordService recordService = new InspectRecordService();

    @FXML
    private void initialize() {
        // Both labels are unmanaged and invisible, so they take no layout space but still carry
        // text the handlers read.
        recordid.setManaged(false);
        recordid.setVisible(false);
        reportname.setManaged(false);
        reportname.setVisible(false);
    }

    @FXML private void onDetail() {
        detail.setUnderline(false);
        InterfaceUtils.setFocused(recordid);
        String recordidStr = recordid.getText();
        // Blank or null id text does nothing; text that is not a whole number makes Long.parseLong
        // throw NumberFormatException.
        if (recordidStr == null || "".equals(recordidStr.trim())) { return; }
        long recordId = Long.parseLong(recordidStr);
        CloudInspect.cloudInspectController.historyDetail(recordId);
    }

    @FXML private void onDownload() {
        download.setUnderline(false);
        InterfaceUtils.setFocused(recordid);
        String recordidStr = recordid.getText();
        if (recordidStr == null || "".equals(recordidStr.trim())) { return; }
        
        // The guard reads the label, but the download uses inspectRecord's id and time, so both
        // must describe the same record.
        InterfaceUtils.downloadLocalReport(inspectRecord.getRecordid(), inspectRecord.getInspecttime(), isSP);
    }
    @FXML private void onSubmityy() {
        submityy.setUnderline(false);
        InterfaceUtils.setFocused(recordid);
        String recordidStr = recordid.getText();
        if (recordidStr == null || "".equals(recordidStr.trim())) { return; }
        // A window that is still showing is restored from its minimised state. A closed or
        // never-opened one is replaced by a new application-modal stage, and ReportUpload's static
        // record and parent stage are assigned before start runs.
        if (reportUploadStage != null && reportUploadStage.isShowing()) {
			reportUploadStage.setIconified(false); //避免二次提交的时候提交窗口已经展开了
		} else {
			Stage stage = (Stage)roothm.getScene().getWindow();		
			reportUploadStage = new Stage();
			reportUploadStage.initModality(Modality.APPLICATION_MODAL);
			ReportUpload.inspectRecord = getInspectRecord();
			ReportUpload.pStage = stage;
	        ReportUpload.start(reportUploadStage);
        }
    }
    @FXML private void onDownloadyy() {
        downloadyy.setUnderline(false);
        InterfaceUtils.setFocused(recordid);
        // This handler has no recordid guard. It needs inspectRecord's dspid and runs on a
        // background thread: connectivity check, key request, report download, marking the record,
        // then the save dialog on the FX thread. Each step treats status 1 as failure and closes
        // the waiting stage with that message.
        DSPService dspService = new DSPService();
        
        new Thread(() -> {
    		WaitingStage waitingStage = InterfaceUtils.showNewWaiting("恒远体检报告下载检查中……");
			// 检查网络是否连通云端
			ReturnMsgVO returnMsg = dspService.isInspectConnected();
            if (returnMsg.getStatus() == 1) {
            	InterfaceUtils.closeWaitingErr(waitingStage, returnMsg.getMessage());
                return;
            }
            
    	    //获取对称加密密钥
            returnMsg = dspService.getAES256Key();
    		if(returnMsg.getStatus() == 1) {
    			InterfaceUtils.closeWaitingErr(waitingStage, returnMsg.getMessage());
    			return;
    		}
    		//对称加密密钥   			
    		String cloudPubKey = (String) returnMsg.getObject();
    		
    		//下载体检报告内容
            returnMsg = dspService.downloadreport(cloudPubKey,inspectRecord.getDspid());
    		if(returnMsg.getStatus() == 1) {
    			InterfaceUtils.closeWaitingErr(waitingStage, returnMsg.getMessage());
    			return;
    		}
    		//标记已下载反馈报告
    		InspectRecordService recordservice = new InspectRecordService();
            // The feedback flag is saved before the user picks a target file, so cancelling the
            // dialog still leaves the record marked "Y".
            inspectRecord.setIsfeedback("Y");
            recordservice.saveInspectRecord(inspectRecord);
            String data = String.valueOf(returnMsg.getObject());
    		// FileChooser dialogs must be opened on the JavaFX application thread, so file
    		// generation is queued there instead of running on the worker thread.
    		Platform.runLater(() -> {
    			// Same showOrHide(..., false) call that changeByIsuploaded makes for a record
    			// whose isfeedback is "Y", so the row matches its updated state.
    			InterfaceUtils.showOrHide(new Node[]{downloaddata, upload2yy},false);    			
    			try {
    				//生成体检报告文件
            		generateReportFile(data);
            		InterfaceUtils.closeWaiting(waitingStage);
            	} catch(Exception e) {
            		logger.error(e.getMessage(), e);
            		InterfaceUtils.closeWaitingErr(waitingStage, e.getMessage());
            	}
            }); 
        }).start();
                
    }
    /**
     * 生成体检报告文件
     * @param data
     * @throws Exception 
     */
    private void generateReportFile(String data) throws Exception {
    	// The caller must run this on the FX thread because it opens a save dialog. If the dialog
    	// is cancelled, nothing is written and the caller still closes the waiting stage as a
    	// success.
    	String serverNumStr = inspectRecord.getServicenum();
        String dateStr = DateUtils.getDateString();
        // Spaces become underscores and colons become hyphens, so "a b:c" turns into "a_b-c" and
        // the suggested file name contains no characters invalid in Windows file names.
        dateStr = dateStr.replaceAll(" ","_");
        dateStr = dateStr.replaceAll(":","-");
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("下载恒远体检报告");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("ZIP", "*.zip"));
        File defaultpath = new File(FileUtils.getReportBaseDir());
        fileChooser.setInitialDirectory(defaultpath);
        fileChooser.setInitialFileName("恒远体检报告_" + serverNumStr + "_" + dateStr +".zip" );
        Stage stage = (Stage) roothm.getScene().getWindow();
        File file = fileChooser.showSaveDialog(stage);
        
        if (file != null) {
        	//用户选择的是zip
        	String filePath = file.getParent();
        	String fullName = file.getName();
        	int dot = fullName.lastIndexOf('.');
        	// Only the last extension is dropped before ".zip" is appended: "report.v2.txt"
        	// becomes "report.v2.zip" and "report" becomes "report.zip".
        	String fileName = dot < 0 ? fullName : fullName.substring(0, dot);
        	String zipPath = filePath + File.separator + fileName + ".zip"; //生成zip路径
        	
        	//Base64解码
        	byte[] zipBytes = Base64.getDecoder().decode(data);
          	File targetfile = new File(zipPath);         
          	if (file.exists()) { FileUtils.deleteFile(targetfile); }
          	
          	FileOutputStream  out= null;
          	try {
          		// FileOutputStream truncates an existing file at this path, so earlier contents
          		// are replaced.
          		out = new FileOutputStream(zipPath);
          		out.write(zipBytes, 0, zipBytes.length);
          	} catch (Exception e) { 
          		// Rethrown so the caller reports the error, while finally still closes the stream.
          		throw e; 
          	} finally {
          		// 关闭文件输出流
                FileUtils.closeOutputStream(out);
          	} 
        }  
        
    }
    
    /**
     * Asks for the target .zip path on the calling thread, then downloads on a background thread.
     * The value passed to dsp.downloadReport as the key is the object returned by the connectivity
     * check. Cancelling the dialog skips the download entirely.
     */
    private void downloadReport(String id) {
        String serverNumStr = inspectRecord.getServicenum();
        String dateStr = DateUtils.getDateString();
        dateStr = dateStr.replaceAll(" ","_");
        dateStr = dateStr.replaceAll(":","-");
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("下载恒远体检报告");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("ZIP", "*.zip"));
        File defaultpath = new File(FileUtils.getReportBaseDir());
        fileChooser.setInitialDirectory(defaultpath);
        fileChooser.setInitialFileName("恒远体检报告_" + serverNumStr + "_" + dateStr +".zip" );
        Stage stage = (Stage) roothm.getScene().getWindow();
        File file = fileChooser.showSaveDialog(stage);

        if (file != null) {
        	//用户选择的是zip
        	String filePath = file.getParent();
        	String fullName = file.getName();
        	int dot = fullName.lastIndexOf('.');
        	String fileName = dot < 0 ? fullName : fullName.substring(0, dot);
        	String zipPath = filePath + File.separator + fileName + ".zip"; //生成zip路径
        	DSPService dsp = new DSPService();
        	
	    	new Thread(() -> {
	            WaitingStage waitingStage = InterfaceUtils.showNewWaiting("恒远体检报告下载中……");
	            // 检查网络是否连通云端
	            ReturnMsgVO returnMsg = dsp.isInspectConnected();
	            if(returnMsg.getStatus() == 1) {
	            	InterfaceUtils.closeWaitingErr(waitingStage, returnMsg.getMessage());
	            	return;
	            }
	        			
				String cloudPubKey = (String)returnMsg.getObject();
	                        
	            returnMsg = dsp.downloadReport(cloudPubKey,id,zipPath);
	            if(returnMsg.getStatus() == 1) {
	            	InterfaceUtils.closeWaitingErr(waitingStage, returnMsg.getMessage());
	            	return;
	            }
	            
	            // On success, the waiting stage closes with a message that includes the full saved
	            // path.
	            InterfaceUtils.closeWaiting(waitingStage,"恒远体检报告已下载：" + zipPath);	                
			}).start();
        } 	
    	
    }

    @FXML private void onDelete() {
        delete.setUnderline(false);
        InterfaceUtils.setFocused(recordid);
        // Nothing happens unless the user confirms. The service's status picks an error or an
        // information dialog.
        boolean flag = AlertUtils.displayConfirmation("确定要删除该记录？");
        if (flag) {
            String recordidStr = recordid.getText();
            if (recordidStr != null && !"".equals(recordidStr.trim())) {
                long recordId = Long.parseLong(recordidStr);
                ReturnMsgVO returnMsg = recordService.dropInspectRecord(recordId);
                if (returnMsg.getStatus() == 1) {
                    AlertUtils.displayError(returnMsg.getMessage());
                } else {
                    AlertUtils.displayInformation(returnMsg.getMessage());
                }
            }

            // 返回首页，刷新检测历史
            CloudInspect.cloudInspectController.onReturnMain();
            CloudInspect.cloudInspectController.historyInspect();
        }
    }
    
    /**
     * 根据 canupload、isuploaded、isfeedback修改按钮显示
     */
    public void changeByIsuploaded(String versionMark) {
    	
    	// Requires setInspectRecord to have been called, since inspectRecord is read here and by
    	// every later handler. SP records get their link texts relabelled for test reports and
    	// test data.
    	isSP = StringUtils.equals(InspectType.SP.getDesc(), inspectRecord.getType());
    	if (isSP) {
        	download.setText("下载检测报告");
        	downloaddata.setText("导出检测数据");
        }
        
    	// After this initial call, the flags choose which links receive showOrHide(..., false).
    	// With canupload "Y", isuploaded "Y" adds downloadyy and isfeedback "Y" adds downloaddata
    	// and upload2yy. Any other canupload adds all three. For example, canupload "Y",
    	// isuploaded "N", isfeedback "Y" affects only downloaddata and upload2yy beyond the first
    	// call.
    	InterfaceUtils.showOrHide(new Node[]{submityy, downloadyy},false);
    	String canupload = inspectRecord.getCanupload();
    	if (StringUtils.equals("Y", canupload)) {
    		String isuploaded = inspectRecord.getIsuploaded();     		
    		if (StringUtils.equals("Y", isuploaded)) {
    			InterfaceUtils.showOrHide(new Node[]{downloadyy},false);  
    		}
    		String isfeedback = inspectRecord.getIsfeedback();
    		if (StringUtils.equals("Y", isfeedback)) {
    			InterfaceUtils.showOrHide(new Node[]{downloaddata, upload2yy},false);
    		}
    	} else {
    		InterfaceUtils.showOrHide(new Node[]{downloaddata, upload2yy, downloadyy},false); 
    	}	
    }
    
    @FXML private void onDownloadData() {
        downloaddata.setUnderline(false);
        InterfaceUtils.setFocused(recordid);

        String typeName = "体检";
        if (isSP) { typeName = "检测"; }
        // Export is refused when the record's ncversion differs from the current product name, so
        // data from a different product version is never exported. This check runs before the
        // recordid guard.
        String verisonName = CloudInspect.cloudInspectController.getCurrProductInfo().getProductname();
        String ncVersion = inspectRecord.getNcversion();
        if (!StringUtils.equals(verisonName, ncVersion)) {
            AlertUtils.displayWarning("当前" + typeName + "记录上的产品版本，与当前产品的产品版本不一致，不予导出！请重新执行"
                    + typeName + "后，导出最新的" + typeName + "数据！");
            return;
        }

        String recordidStr = recordid.getText();
        if (recordidStr == null || "".equals(recordidStr.trim())) { return; }

        // Passes isSP so the main controller can tell test records from inspection records.
        CloudInspect.cloudInspectController.inspectTargetSelectForDownload(inspectRecord.getRecordid(), isSP);
    }

    @FXML private void onUploadyy() {
        upload2yy.setUnderline(false);
        InterfaceUtils.setFocused(recordid);
        String typeName = "体检";
        if (isSP) { typeName = "检测"; }
        String verisonName = CloudInspect.cloudInspectController.getCurrProductInfo().getProductname();
        String ncVersion = inspectRecord.getNcversion();
        if (!StringUtils.equals(verisonName, ncVersion)) {
            AlertUtils.displayWarning("当前" + typeName + "记录上的产品版本，与当前产品的产品版本不一致，不予上传！请重新执行"
                    + typeName + "后，上传最新的" + typeName + "数据！");
            return;
        }

        String isUploaded = inspectRecord.getIsuploaded();
        // A record already uploaded asks before overwriting the data held in the cloud; declining
        // stops here.
        if ("Y".equals(isUploaded)) {
            boolean flag = AlertUtils.displayConfirmation("本次" + typeName + "数据已上传至恒远云巡检中心，再次上传将覆盖历史上传数据，是否覆盖上传？");
            if (!flag) { return; }
        }

        String recordidStr = recordid.getText();
        if (recordidStr == null || "".equals(recordidStr.trim())) { return; }
        // Unlike onDownloadData, this passes a fixed true rather than isSP as the second argument.
        CloudInspect.cloudInspectController.inspectTargetSelectForUploadyy(inspectRecord.getRecordid(), true);
    }
}
