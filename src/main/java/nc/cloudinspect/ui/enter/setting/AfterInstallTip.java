/*
 * Opens the AfterInstallTip FXML layout in a 450 by 250 window without system decorations and
 * waits there until the user closes it. The window is centred on the main controller's reported
 * point when that controller is set; every exception from loading resources or showing the stage
 * is logged and swallowed.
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

public class AfterInstallTip {

	private static Logger logger = LogManager.getLogger(AfterInstallTip.class);

	public static void start(Stage primaryStage) {
		try {
			Parent root = FXMLLoader.load(CloudInspect.class.getResource("fxml/setting/AfterInstallTip.fxml"));
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			primaryStage.setScene(scene);
			double width = 450d;
			double height = 250d;
			primaryStage.setWidth(width);
			primaryStage.setHeight(height);
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons()
					.add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			if (CloudInspect.cloudInspectController != null) {
				// Half the width and height are taken off so the point lands in the middle of the
				// window: 450 wide gives a horizontal offset of 225.
				primaryStage.setX(CloudInspect.cloudInspectController.getScrennX() - width / 2d);
				primaryStage.setY(CloudInspect.cloudInspectController.getScrennY() - height / 2d);
			}
			primaryStage.showAndWait();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
