/*
 * Opens the product add window, a 600 by 420 undecorated stage loaded from its FXML layout with
 * the shared stylesheet, and blocks in start until it closes. Failures are only logged.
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

public class ProductAdd {

	private static Logger logger = LogManager.getLogger(ProductAdd.class);

	public static void start(Stage primaryStage) {
		try {
			Parent root = FXMLLoader.load(CloudInspect.class.getResource("fxml/setting/ProductAdd.fxml"));
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			primaryStage.setScene(scene);
			double width = 600;
			double height = 420;
			primaryStage.setWidth(width);
			primaryStage.setHeight(height);
			// Allowed only while the stage has never been shown, so each call needs a new stage.
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons().add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			// Centring needs the main controller; for a point of (683, 384), the corner lands at
			// (383, 174).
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
