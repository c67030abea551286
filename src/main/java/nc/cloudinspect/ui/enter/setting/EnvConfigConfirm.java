/*
 * Displays the EnvConfigConfirm layout in a 700 by 500 transparent window styled by both the
 * shared and the table stylesheets, then waits for it to close. The window is centred on the main
 * controller's point when that controller exists, and any exception is logged without reaching the
 * caller.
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

public class EnvConfigConfirm {

	private static Logger logger =  LogManager.getLogger(EnvConfigConfirm.class);
	
	public static void start(Stage primaryStage) {
		try {
			Parent root = FXMLLoader.load(CloudInspect.class.getResource("fxml/setting/EnvConfigConfirm.fxml"));
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			scene.getStylesheets().add(CloudInspect.class.getResource("css/Table.css").toExternalForm());

			primaryStage.setScene(scene);
			double width = 700D;
			double height = 500D;
			primaryStage.setWidth(width);
			primaryStage.setHeight(height);
			// initStyle is accepted only before the stage is first shown, so the stage passed in
			// must not have been shown before.
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons()
					.add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			if (CloudInspect.cloudInspectController != null) {
				primaryStage.setX(CloudInspect.cloudInspectController.getScrennX() - width/2 );
				primaryStage.setY(CloudInspect.cloudInspectController.getScrennY() - height/2 );
			}
			primaryStage.showAndWait();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
