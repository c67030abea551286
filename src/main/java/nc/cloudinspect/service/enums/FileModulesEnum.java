/*
 * Gives each file module a base folder. getFilePath appends a folder derived from the current
 * product's service number, so files are kept apart per service number.
 */
package nc.cloudinspect.service.enums;

import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.ui.CloudInspect;

public enum FileModulesEnum {
    // 安全补丁程序包下载
    patchDownLoad("download/patch/"),
    // 安全补丁程序包安装
    patchInstall("install/patch/");

    private String filePath;

    private FileModulesEnum(String filePath) {
        this.filePath = filePath;
    }

    /**
     * 获取当前服务号对应的文件目录
     */
    public String getFilePath() {
        // CloudInspect.cloudInspectController and its current product info must be set up before
        // this is called.
        String serviceNum = CloudInspect.cloudInspectController.getCurrProductInfo().getServicenum();
        return filePath + "/" + EncodeUtils.encodeByMD5(serviceNum);
    }
}
