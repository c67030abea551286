/*
 * Shows the update-check layout in a 366 by 230 transparent window that is centred on the main
 * controller's reported point and blocks the caller until closed. Its title pane goes to
 * InterfaceUtils.setTitleDrage after loading; any exception, including one from a null controller,
 * is logged and ends the method.
 */
package nc.cloudinspect.ui.enter.setting;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckUpdate {
	private static Logger logger = LogManager.getLogger(CheckUpdate.class);

	public static void start(Stage primaryStage) {
		try {
			Parent root = FXMLLoader.load(CloudInspect.class.getResource("fxml/setting/CheckUpdate.fxml"));
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			primaryStage.setScene(scene);
			double height = 230D;
			double width = 366D;
			primaryStage.setHeight(height);
			primaryStage.setWidth(width);
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons()
					.add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			GridPane title = (GridPane) root.lookup("#title");
			InterfaceUtils.setTitleDrage(primaryStage, title);
			// width/2 is a double division, so the 366 wide window shifts left by exactly 183.
			primaryStage.setX(CloudInspect.cloudInspectController.getScrennX() - width/2);
			primaryStage.setY(CloudInspect.cloudInspectController.getScrennY() - height/2);
			primaryStage.showAndWait();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
