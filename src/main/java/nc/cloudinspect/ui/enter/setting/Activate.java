/*
 * Loads the Activate FXML layout into a 366 by 180 transparent window, centres it on a point
 * reported by the main controller when that controller exists, and blocks until the window closes.
 * Any failure is only logged, so callers cannot tell it from a normal close.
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

public class Activate {
	private static Logger logger = LogManager.getLogger(Activate.class);

	public static void start(Stage primaryStage) {
		try {
			Parent root = FXMLLoader.load(CloudInspect.class.getResource("fxml/setting/Activate.fxml"));
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			primaryStage.setScene(scene);
			double height = 180d;
			double width = 366d;
			primaryStage.setHeight(height);
			primaryStage.setWidth(width);
			// Must run before the stage is first shown, since JavaFX rejects a style change on a
			// stage that has been shown; the stage passed in has to be fresh.
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons()
					.add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			if (CloudInspect.cloudInspectController != null) {
				primaryStage.setX(CloudInspect.cloudInspectController.getScrennX() - width / 2d);
				primaryStage.setY(CloudInspect.cloudInspectController.getScrennY() - height / 2d);
			}
			primaryStage.showAndWait();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
