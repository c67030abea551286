/*
 * Loads one of two patch-detail layouts into the caller's stage and shows it as a 900 by 450
 * undecorated window. showAndWait makes start return only after the window closes. Failures while
 * loading or showing are logged and swallowed.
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

public class PatchDetail {

	private static Logger logger = LogManager.getLogger(PatchDetail.class);

	public static void start(Stage primaryStage,boolean isThree) {
		try {
			FXMLLoader loader=new FXMLLoader();
			String fxmlStr="fxml/setting/PatchDetail.fxml";
			// Both layouts share the same stage size and styling; only the FXML resource differs.
			if(isThree) {
				fxmlStr="fxml/setting/PatchDetail3.fxml";
			}
			loader.setLocation(CloudInspect.class.getResource(fxmlStr));
			Parent root = loader.load();
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			primaryStage.setScene(scene);
			double width = 900;
			double height = 450;
			primaryStage.setWidth(width);
			primaryStage.setHeight(height);
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons().add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			// Centring is skipped when no main controller exists, leaving the window at its
			// default position. With a screen point of (683, 384), the corner is (233, 159).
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
