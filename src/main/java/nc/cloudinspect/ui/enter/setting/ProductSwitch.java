/*
 * Opens the product switch window from its FXML layout as a 580 by 130 undecorated stage with the
 * shared stylesheet, and blocks in start until it closes. Exceptions are logged and swallowed.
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

public class ProductSwitch {

	private static Logger logger = LogManager.getLogger(ProductSwitch.class);

	public static void start(Stage primaryStage) {
		try {
			Parent root = FXMLLoader.load(CloudInspect.class.getResource("fxml/setting/ProductSwitch.fxml"));
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			primaryStage.setScene(scene);
			double width = 580;
			double height = 130;
			primaryStage.setWidth(width);
			primaryStage.setHeight(height);
			// Has to precede the first show of the stage, so the caller must hand in an unused
			// stage.
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons().add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			// Moves the window left and up from the controller's point by half its size, e.g. 683
			// - 290 = 393 for X. This is skipped if no controller is set.
			if (CloudInspect.cloudInspectController != null) {
				primaryStage.setX(CloudInspect.cloudInspectController.getScrennX() - width / 2);
				primaryStage.setY(CloudInspect.cloudInspectController.getScrennY() - height / 2);
			}
			primaryStage.showAndWait();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
