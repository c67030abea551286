/*
 * Loads the EnvConfigChoose layout into a small 400 by 130 transparent window and blocks until it
 * closes. It is centred on the main controller's reported point only when that controller exists;
 * otherwise JavaFX picks the position. Errors are logged and start returns normally.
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

public class EnvConfigChoose {
	private static Logger logger =  LogManager.getLogger(EnvConfigChoose.class);
	
	public static void start(Stage primaryStage) {
		try {
			Parent root = FXMLLoader.load(CloudInspect.class.getResource("fxml/setting/EnvConfigChoose.fxml"));
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			primaryStage.setScene(scene);
			double width = 400D;
			double height = 130D;
			primaryStage.setWidth(width);
			primaryStage.setHeight(height);
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons()
					.add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			if (CloudInspect.cloudInspectController != null) {
				// With width 400 the window's left edge sits 200 to the left of the controller's x
				// value.
				primaryStage.setX(CloudInspect.cloudInspectController.getScrennX() - width/2 );
				primaryStage.setY(CloudInspect.cloudInspectController.getScrennY() - height/2 );
			}
			primaryStage.showAndWait();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
