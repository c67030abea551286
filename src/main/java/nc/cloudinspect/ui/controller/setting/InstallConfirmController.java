/*
 * Confirmation dialog shown before a patch is installed. The confirm button is enabled only while
 * the agree checkbox is ticked. Confirming closes the dialog and records in the shared
 * patchInstallVO whether the unzipped patch holds SQL files. It then opens the PatchInstall window
 * as an application-modal stage on the JavaFX thread, first warning the user if SQL is present.
 * Closing instead deletes the patch cache directory.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXCheckBox;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.ui.enter.setting.PatchInstall;
import nc.cloudinspect.ui.patch.utils.SqlFileHandle;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

/**
 * 安装提示界面 - 确认及取消按钮点击事件
 */
public class InstallConfirmController {
	
	@FXML
    private GridPane root;
	
	@FXML
    private Button closeBtn;
	
	@FXML
    private JFXCheckBox agreeCk;
	
	@FXML
    private Button confirmPBtn;
	
	@FXML
    public void onClose(){
		close();
		
		//删除补丁缓存目录
		FileUtils.delete();
	}
	
	private void close(){
		Stage stage = (Stage) root.getScene().getWindow();
        stage.close();
	}
	
	@FXML
	private void initialize() {
		// The box is set to true before the listener is added and then cleared to false, so the
		// listener fires once and disables the confirm button from the start.
		agreeCk.setSelected(true);
		agreeCk.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    			InterfaceUtils.disableItems(new Node[] { confirmPBtn }, !newValue);
            }
        });
		agreeCk.setSelected(false);
	}
	
	@FXML
    public void onConfirm(){
		close();
		boolean flag;
		// The scan path is the unzip path joined directly to the patch name, with no separator
		// added.
		List<File> sqlFiles = SqlFileHandle.getSqlFiles(FileUtils.getUnzipPath() + PatchInstallController.patchInstallVO.getPatchName());
		if(sqlFiles !=null && sqlFiles.size()>0){
			PatchInstallController.patchInstallVO.setContainssql(1);
			flag = true;
		}else{
			PatchInstallController.patchInstallVO.setContainssql(0);
			flag = false;
		}
		//安装补丁
		Platform.runLater(() -> {
			if(flag){
				AlertUtils.displayWarning("补丁包含SQL文件，需要手动去数据库上执行！");
			}
			Stage stage = new Stage();
	    	stage.initModality(Modality.APPLICATION_MODAL);
			PatchInstall.start(stage);
	    });
	}
	
	
}
