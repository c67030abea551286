/*
 * Shows the patch export window. Its layout is loaded into the caller's stage with the shared
 * stylesheet, sized 400 by 130 and made undecorated. It is shown with showAndWait, so start blocks
 * until the user closes it. Failures are logged rather than thrown.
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

public class PatchExport {

	private static Logger logger = LogManager.getLogger(PatchExport.class);

	public static void start(Stage primaryStage) {
		try {
			FXMLLoader loader=new FXMLLoader();
			String fxmlStr="fxml/setting/PatchExport.fxml";
			loader.setLocation(CloudInspect.class.getResource(fxmlStr));
			Parent root = loader.load();
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			primaryStage.setScene(scene);
			double width = 400;
			double height = 130;
			primaryStage.setWidth(width);
			primaryStage.setHeight(height);
			// Must run before the stage is first shown, so the stage passed in has to be new.
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons().add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			// Without a main controller, the window keeps its default position instead of being
			// centred.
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
