/*
 * Opens the enterprise authorisation layout in a 366 by 300 undecorated window, passes its title
 * pane to InterfaceUtils.setTitleDrage and shows it without waiting, so start returns immediately.
 * Placement always reads the main controller, so that controller must exist before the call.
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

public class EnterpriseAuthorize {
	private static Logger logger = LogManager.getLogger(EnterpriseAuthorize.class);

	public static void start(Stage primaryStage) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(CloudInspect.class.getResource("fxml/setting/EnterpriseAuthorize.fxml"));
			Parent root = (Parent) loader.load();
			
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			primaryStage.setScene(scene);
			double height = 300d;
			double width = 366d;
			primaryStage.setHeight(height);
			primaryStage.setWidth(width);
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons()
					.add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			// Found by id after loading; the node must be a GridPane, otherwise a
			// ClassCastException is logged by the catch and the window is not shown.
			GridPane title = (GridPane) root.lookup("#title");
			InterfaceUtils.setTitleDrage(primaryStage,title);
			
			// Centres on the controller's point: a y of 400 with height 300 puts the top edge at
			// 250.
			primaryStage.setX(CloudInspect.cloudInspectController.getScrennX() - width / 2d);
			primaryStage.setY(CloudInspect.cloudInspectController.getScrennY() - height / 2d);
			primaryStage.show();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
