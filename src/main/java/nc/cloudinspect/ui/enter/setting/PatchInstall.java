/*
 * Opens the patch install window as a 500 by 500 undecorated stage, built from its FXML layout and
 * the shared stylesheet, and waits in start until that window closes. Any exception from loading
 * or showing is logged and dropped.
 */
package nc.cloudinspect.ui.enter.setting;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import nc.cloudinspect.ui.CloudInspect;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PatchInstall {

	private static Logger logger = LogManager.getLogger(PatchInstall.class);

	public static void start(Stage primaryStage) {
		try {
			FXMLLoader loader=new FXMLLoader();
			loader.setLocation(CloudInspect.class.getResource("fxml/setting/PatchInstall.fxml"));
			Parent root = loader.load();
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			primaryStage.setScene(scene);
			double width = 500;
			double height = 500;
			primaryStage.setWidth(width);
			primaryStage.setHeight(height);
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons().add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			// Centres on the main controller's point when there is one: a point of (683, 384) puts
			// the corner at (433, 134).
			if (CloudInspect.cloudInspectController != null) {
				primaryStage.setX(CloudInspect.cloudInspectController.getScrennX() - width / 2);
				primaryStage.setY(CloudInspect.cloudInspectController.getScrennY() - height / 2);
			}
			// showAndWait must be called on the JavaFX application thread and returns only once
			// the stage is hidden.
			primaryStage.showAndWait();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
