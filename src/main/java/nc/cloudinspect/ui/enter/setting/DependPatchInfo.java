/*
 * Opens a blocking 600 by 400 window for the dependency details of one patch. The FXML is loaded
 * through an explicit loader so its controller can be fetched and given the patch record and the
 * parent table before the scene is built; the shared and table stylesheets then apply, the window
 * is centred on the main controller's point when one exists, and errors are logged only.
 */
package nc.cloudinspect.ui.enter.setting;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import nc.cloudinspect.service.vo.InspectResultPatchVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.setting.DependPatchInfoController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DependPatchInfo {
	private static Logger logger = LogManager.getLogger(DependPatchInfo.class);

	public static void start(Stage primaryStage, InspectResultPatchVO patchinfo,
			TableView<InspectResultPatchVO> parenttv) {
		try {
			FXMLLoader loader = new FXMLLoader();
			String fxmlStr = "fxml/setting/DependPatchInfo.fxml";
			loader.setLocation(CloudInspect.class.getResource(fxmlStr));
			Parent root = (Parent) loader.load();
			// getController is only meaningful after load, which creates the controller named by
			// the FXML; calling dealdata before showAndWait means the data reaches the controller
			// before the window appears.
			DependPatchInfoController controller = loader.getController();
			controller.dealdata(patchinfo, parenttv);
			Scene scene = new Scene(root);
			scene.getStylesheets().add(CloudInspect.class.getResource("css/CloudInspect.css").toExternalForm());
			scene.getStylesheets().add(CloudInspect.class.getResource("css/Table.css").toExternalForm());
			primaryStage.setScene(scene);
			double width = 600d;
			double height = 400d;
			primaryStage.setWidth(width);
			primaryStage.setHeight(height);
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			primaryStage.getIcons()
					.add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
			if (CloudInspect.cloudInspectController != null) {
				primaryStage.setX(CloudInspect.cloudInspectController.getScrennX() - width / 2d);
				primaryStage.setY(CloudInspect.cloudInspectController.getScrennY() - height / 2d);
			}
			primaryStage.showAndWait();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
