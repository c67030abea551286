/*
 * Opens the report upload window for one inspection record. Callers set the static inspectRecord
 * and pStage before start, which passes both to the loaded FXML controller. start then shows a 366
 * by 400 undecorated window, draggable by its title pane, without blocking. Once the window
 * appears, any controller error message is shown in a dialog. Failures while opening are only
 * logged.
 */
package nc.cloudinspect.ui.enter.setting;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.setting.ReportUploadController;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportUpload {

	private static Logger logger = LogManager.getLogger(ReportUpload.class);
	/**初始化参数*/
	public static InspectRecordVO inspectRecord;
	/**
	 * Stage handed to the controller; like inspectRecord, it is read on each start, so it must be
	 * set before that call.
	 */
	public static Stage pStage;
	
	private static ReportUploadController controller;
	
	public static void start(Stage primaryStage) {
		try {
			FXMLLoader loader=new FXMLLoader();
			loader.setLocation(CloudInspect.class.getResource("fxml/setting/ReportUpload.fxml"));
			Parent root = loader.load();
			controller=loader.getController();
			controller.setInspectRecord(inspectRecord);
			controller.setpStage(pStage);
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			primaryStage.setScene(scene);
			double height = 400, width = 366;
			primaryStage.setHeight(height);
			primaryStage.setWidth(width);
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons().add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			InterfaceUtils.setTitleDrage(primaryStage, (GridPane) root.lookup("#title"));
			// The handler reads the controller from this loader, not the static field, so a later
			// start that replaces the field does not change which message this window checks. A
			// null message shows no dialog.
			primaryStage.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {

				@Override
				public void handle(WindowEvent event) {
					String errMsg=((ReportUploadController)loader.getController()).getErrMsg();
					if(errMsg!=null) {
						AlertUtils.displayError(errMsg);
					}
				}
			});
			// cloudInspectController must be set; if it is null, the exception is logged and the
			// window is never shown.
			primaryStage.setX(CloudInspect.cloudInspectController.getScrennX() - width / 2);
			primaryStage.setY(CloudInspect.cloudInspectController.getScrennY() - height / 2);
			primaryStage.show();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
