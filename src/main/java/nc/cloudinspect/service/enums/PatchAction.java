/*
 * Lists the actions that can be taken on a patch, each with a display name. MANUALINSTALL,
 * SCHEMERESOLVED and MARKINSTALL carry the same names as the matching PatchStatus values.
 */
package nc.cloudinspect.service.enums;

public enum PatchAction {
    // 安装
    INSTALL("安装"),
    // 卸载
    ROLLBACK("卸载"),
    // 忽略
    IGNORED("忽略"),
    // 线下已安装
    MANUALINSTALL("线下已安装"),
    // 方案已解决
    SCHEMERESOLVED("方案已解决"),
    // 标记已安装
    MARKINSTALL("标记已安装"),
    // 云同步
    CLOUDSYNC("云同步");

    private String name;

    private PatchAction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
