/*
 * Builds the Chinese alert texts shown when a patch is already installed on a server. The
 * three-argument form adds the security check result for known status codes and otherwise falls
 * back to the plain text.
 */
package nc.cloudinspect.ui.utils;

/**
 * UI弹出框消息提示工具类
 *
 */
public class MessageUtils {

    /**
     * 【已安装】文字提示
     *
     * @param serverInfo
     * @param patchCode
     * @return
     */
    public static String getPatchInstalledTip(String serverInfo, String patchCode) {
        return "当前环境【" + serverInfo + "】已安装过补丁【" + patchCode
                + "】！如需重新安装，请先到【补丁管理-补丁记录】，选择对应的应用服务器，通过补丁编码搜索并卸载补丁！如果云端补丁有更新，需要重新下载补丁！";
    }

    /**
     * 【已安装】文字提示
     *
     * @param serverInfo
     * @param patchCode
     * @param status
     * @return
     */
    public static String getPatchInstalledTip(String serverInfo, String patchCode, int status) {
        String statusStr = "";
        // Only statuses 5 and 3 get their own wording; any other value, such as 0, returns the
        // two-argument message.
        if (status == 5) {
            statusStr = "未安装";
        } else if (status == 3) {
            statusStr = "补丁待更新";
        } else {
            return getPatchInstalledTip(serverInfo, patchCode);
        }
        return "当前环境【" + serverInfo + "】已安装过补丁【" + patchCode + "】，安全补丁检测结果为【" + statusStr + "】。\n" 
                + "如果补丁不是新下载的，请重新下载补丁，再安装补丁！\n"
                + "如果已重新下载补丁，请先到【补丁管理-补丁记录】，选择对应的应用服务器，通过补丁编码搜索并卸载补丁，再安装补丁！";
    }

}
