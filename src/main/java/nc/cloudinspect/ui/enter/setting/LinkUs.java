/*
 * Loads the contact layout into the caller's stage and shows it as a small undecorated window,
 * draggable by its title pane and centred on the main window's screen point. Errors are logged and
 * swallowed, so the caller never sees an exception.
 */
package nc.cloudinspect.ui.enter.setting;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.InterfaceUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 联系我们
 * 
 *
 */
public class LinkUs {

	private static Logger logger = LogManager.getLogger(LinkUs.class);

	public static void start(Stage primaryStage) {
		try {
			Parent root = FXMLLoader.load(CloudInspect.class.getResource("fxml/setting/LinkUs.fxml"));
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			primaryStage.setScene(scene);
			double height = 100, width=366;
			primaryStage.setHeight(height);
			primaryStage.setWidth(width);
			// initStyle works only before a stage is first shown, so callers must pass a fresh
			// stage.
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons().add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			InterfaceUtils.setTitleDrage(primaryStage, (GridPane) root.lookup("#title"));
			((Button) root.lookup("#closeBtn")).setOnAction(e -> primaryStage.close());
			// Centres on the controller's point: a screen X of 683 gives 683 - 366/2 = 500.
			// cloudInspectController must already be set; if it is null, the exception skips show
			// and is only logged.
			primaryStage.setX(CloudInspect.cloudInspectController.getScrennX() - width / 2);
			primaryStage.setY(CloudInspect.cloudInspectController.getScrennY() - height / 2);
			primaryStage.show();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
