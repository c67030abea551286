/*
 * Starts the JavaFX desktop window. Before loading the UI, it removes a stale database lock file,
 * restores the last patch directory into CloudInspect.lastPatchPath and applies the config file to
 * CloudInspect.connectcloud. It then loads the main FXML, publishes its controller through
 * CloudInspect.cloudInspectController, builds an undecorated fixed-size stage and centres it.
 * Errors the controller collected while loading are shown only after the window appears. Any
 * failure during UI setup is logged and reported in an error dialog instead of ending the program.
 */
package nc.cloudinspect.ui;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.ui.controller.CloudInspectController;
import nc.cloudinspect.ui.patch.utils.PropertiesOptUtils;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.InterfaceUtils;
import nc.cloudinspect.ui.vo.UIConstantVO;

import org.apache.commons.collections4.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CloudInspectStart extends Application {
    private Logger logger = LogManager.getLogger(this.getClass());

    @Override
    public void start(Stage primaryStage) {
        // 删除数据库锁文件
        try {
            // A failure here is only logged, so startup continues even if the lock file cannot be
            // removed.
            File dbLockFile = FileUtils.createFile("resources/db/cidb.lock.db");
            if (dbLockFile.exists()) {FileUtils.deleteFile(dbLockFile);}
        } catch (Exception e) { logger.error(e.getMessage(), e); }
        // 读取上次访问目录
        try {
            File lppFile = FileUtils.createFile(CloudInspect.lastPatchPathFile);
            if (lppFile.exists()) {
                // The whole file is read as one string with the platform default charset; a
                // missing or empty file leaves lastPatchPath at its default "".
                int fileLength = (int) lppFile.length();
                byte[] buffer = new byte[fileLength];

                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(lppFile);
                    inputStream.read(buffer);
                    String lastPath = new String(buffer);

                    if (!StringUtils.isEmpty(lastPath)) {CloudInspect.lastPatchPath = lastPath;}
                } catch (Exception e) {
                    logger.error("获取上次访问补丁目录异常：" + e.getMessage(), e);
                } finally {FileUtils.closeInputStream(inputStream);}
            }
            // 读取配置信息
            readConfig();
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("fxml/CloudInspect.fxml"));
            Parent root = loader.load();

            // Stored in the static field before setQuickWay and show, so other classes reach the
            // main controller through CloudInspect from then on.
            CloudInspect.cloudInspectController = loader.getController();

            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("css/CloudInspect.css").toExternalForm());
            scene.getStylesheets().add(getClass().getResource("css/Table.css").toExternalForm());
            CloudInspect.cloudInspectController.setQuickWay(scene);
            primaryStage.setScene(scene);

            primaryStage.setHeight(UIConstantVO.HEIGHT);
            primaryStage.setWidth(UIConstantVO.WIDTH);
            // JavaFX allows initStyle only before the stage is first shown; TRANSPARENT gives no
            // native title bar, and the #title grid is handed to setTitleDrage below.
            primaryStage.initStyle(StageStyle.TRANSPARENT);
            primaryStage.getIcons().add(new Image(CloudInspect.class.getResourceAsStream("img/icon_homepage_pic.png")));
            InterfaceUtils.setTitleDrage(primaryStage, (GridPane) root.lookup("#title"));

            // 窗口显示后提示加载时的错误信息
            primaryStage.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {
                @SuppressWarnings("static-access")
                @Override
                public void handle(WindowEvent event) {
                    // Reading the error in WINDOW_SHOWN means the alert opens over a visible main
                    // window rather than during loading.
                    CloudInspectController cic = loader.getController();
                    String errMsg = cic.getErrMsg();
                    if (errMsg != null) { AlertUtils.displayError(errMsg); }
                }
            });
            primaryStage.show();
            // 截取屏幕大小，设置窗口居中
            Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
            // Positioning happens after show, using the configured size; for example, a 1920-wide
            // visual area and a 1200-wide window give x = (1920 - 1200) / 2 = 360.
            primaryStage.setX((screenBounds.getWidth() - UIConstantVO.WIDTH) /2);
            primaryStage.setY((screenBounds.getHeight() - UIConstantVO.HEIGHT) /2);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AlertUtils.displayError("程序启动异常：" + e.getMessage());
        }
    }

    /**
     * If the config file yields no entries, it returns with no change and writes nothing. A
     * present connectcloud key turns cloud connection off unless its value is exactly "true", so
     * "false" or "TRUE" both give false. A missing key is written back as "true", and the default
     * stays in effect.
     */
    public void readConfig() {
        HashMap<String, String> configMap = PropertiesOptUtils.getAllProperties(CloudInspect.configPath);
        if (MapUtils.isEmpty(configMap)) { return; }

        if (configMap.containsKey("connectcloud")) {
            String connectcloud = configMap.get("connectcloud");
            if (!StringUtils.equals("true", connectcloud)) { CloudInspect.connectcloud = false; }
        } else {
            PropertiesOptUtils.writeProperties(CloudInspect.configPath, "connectcloud", "true");
        }
    }

    public static void main(String[] args) {
        launch(args);
    }
}
