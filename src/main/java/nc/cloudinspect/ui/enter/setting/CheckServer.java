/*
 * Opens the server-check window: loads its FXML, applies the shared stylesheet plus the table
 * stylesheet, sizes it to 1000 by 600 without decorations and passes the title pane to
 * InterfaceUtils.setTitleDrage. The stage is shown without blocking, so start returns while the
 * window stays open.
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

public class CheckServer {
	
	private static Logger logger = LogManager.getLogger(CheckServer.class);
	
	public static void start(Stage primaryStage) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(CloudInspect.class.getResource("fxml/setting/CheckServer.fxml"));
			Parent root = (Parent) loader.load();
			
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			// Added after the shared sheet, so for rules of equal specificity its declarations
			// win.
			scene.getStylesheets().add(CloudInspect.class.getResource("css/Table.css").toExternalForm());
			primaryStage.setScene(scene);
			double height = 600d;
			double width = 1000d;
			primaryStage.setHeight(height);
			primaryStage.setWidth(width);
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons()
					.add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			GridPane title = (GridPane) root.lookup("#title");
			InterfaceUtils.setTitleDrage(primaryStage, title);
			// Requires CloudInspect.cloudInspectController to be set: a null controller throws
			// here, the catch logs it and the stage is never shown. With an x of 960 the window's
			// left edge is 460.
			primaryStage.setX(CloudInspect.cloudInspectController.getScrennX() - width / 2d);
			primaryStage.setY(CloudInspect.cloudInspectController.getScrennY() - height / 2d);
			primaryStage.show();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
