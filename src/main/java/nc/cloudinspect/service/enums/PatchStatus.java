/*
 * Gives each patch state a string code and a display name. The codes are "0" followed by "2" to
 * "7", so "1" belongs to no state. No method here maps a code back to a constant.
 */
package nc.cloudinspect.service.enums;

public enum PatchStatus {
    // 未安装
    UNINSTALL("0", "未安装"),
    // 已安装
    INSTALLED("2", "已安装"),
    // 已卸载
    ROLLBACK("3", "已卸载"),
    // 已忽略
    IGNORED("4", "已忽略"),
    // 线下已安装
    MANUALINSTALL("5", "线下已安装"),
    // 方案已解决
    SCHEMERESOLVED("6", "方案已解决"),
    // 标记已安装
    MARKINSTALL("7", "标记已安装");


    private String code;
    private String name;

    private PatchStatus(String code, String name) {
        this.code = code;
        this.name = name;
    }


    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
    	this.name = name;
    }
}
