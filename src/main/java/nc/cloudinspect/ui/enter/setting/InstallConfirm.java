/*
 * Loads the install confirmation layout into a wide 800 by 260 transparent window and waits until
 * the user closes it. When the main controller is set the window is centred on its reported point,
 * otherwise JavaFX positions it; exceptions are logged and start simply returns.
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

public class InstallConfirm {

	private static Logger logger = LogManager.getLogger(InstallConfirm.class);

	public static void start(Stage primaryStage) {
		try {
			Parent root = FXMLLoader.load(CloudInspect.class.getResource("fxml/setting/InstallConfirm.fxml"));
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			primaryStage.setScene(scene);
			double width = 800D;
			double height = 260D;
			primaryStage.setWidth(width);
			primaryStage.setHeight(height);
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons()
					.add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			if (CloudInspect.cloudInspectController != null) {
				primaryStage.setX(CloudInspect.cloudInspectController.getScrennX() - width/2d );
				primaryStage.setY(CloudInspect.cloudInspectController.getScrennY() - height/2d );
				
			}
			// showAndWait keeps the caller paused until this window closes, so anything after
			// start runs only after the confirmation.
			primaryStage.showAndWait();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
