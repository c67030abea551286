/*
 * Shows the environment check result layout in a blocking 600 by 410 transparent window and
 * publishes the loader's controller in a static field for other code to reach. The controller is
 * stored before the window opens, so it is available while the window is showing; positioning
 * depends on the main controller being present, and errors are logged.
 */
package nc.cloudinspect.ui.enter.setting;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.setting.EnvCheckResultController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * 环境配置检查结果
 * 
 */
public class EnvCheckResult {
	private static Logger logger = LogManager.getLogger(EnvCheckResult.class);
	
	/**
	 * Null until start has loaded the FXML once; each later call replaces it, and it keeps
	 * pointing at the last controller after its window closes.
	 */
	public static EnvCheckResultController ecrController;
	
	public static void start(Stage primaryStage) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(CloudInspect.class.getResource("fxml/setting/EnvCheckResult.fxml"));
			Parent root = (Parent) loader.load();
			ecrController = loader.getController();
			
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			primaryStage.setScene(scene);
			double width = 600d;
			double height = 410d;
			primaryStage.setWidth(width);
			primaryStage.setHeight(height);
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons()
					.add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			if (CloudInspect.cloudInspectController != null) {
				//设置位置
				primaryStage.setX(CloudInspect.cloudInspectController.getScrennX() - width / 2d);
				primaryStage.setY(CloudInspect.cloudInspectController.getScrennY() - height / 2d);
			}
			primaryStage.showAndWait();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
