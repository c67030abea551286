/*
 * Shows the Alert FXML layout as a blocking 450 by 220 transparent window, reusing the shared
 * stylesheet and icon. Without a main controller the position stays at the JavaFX default; with
 * one, the window is centred on its reported point.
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

public class Alert {

	private static Logger logger = LogManager.getLogger(Alert.class);

	public static void start(Stage primaryStage) {
		try {
			Parent root = FXMLLoader.load(CloudInspect.class.getResource("fxml/setting/Alert.fxml"));
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			primaryStage.setScene(scene);
			double width = 450d;
			double height = 220d;
			primaryStage.setWidth(width);
			primaryStage.setHeight(height);
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons()
					.add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			if (CloudInspect.cloudInspectController != null) {
				primaryStage.setX(CloudInspect.cloudInspectController.getScrennX() - width / 2d);
				primaryStage.setY(CloudInspect.cloudInspectController.getScrennY() - height / 2d);
			}
			// Blocks the calling code until this window is closed, so code after start runs only
			// once the alert is dismissed.
			primaryStage.showAndWait();
		} catch (Exception e) {
			// A resource that is not on the classpath ends up here and is only logged; the stage
			// is then never shown.
			logger.error(e.getMessage(), e);
		}
	}

}
