/*
 * Holds process-wide static settings, config file paths and the shared main controller, which
 * other classes read and assign, and hands the program entry point to the JavaFX start class.
 */
package nc.cloudinspect.ui;

import nc.cloudinspect.ui.controller.CloudInspectController;

public class CloudInspect {
    /** 是否开启连接云端 */
    public static boolean connectcloud = true;
    public static boolean showUpdate = false;
    public static boolean checkVersion = true;

    public static CloudInspectController cloudInspectController;

    public static String lastPatchPath = "";
    public static final String lastPatchPathFile = "config/lastPatchPath.info";
    public static final String configPath = "config/config.properties";

    public static void main(String[] args) {
        CloudInspectStart.main(args);
    }
}
