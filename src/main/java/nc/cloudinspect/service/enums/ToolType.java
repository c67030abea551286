/*
 * Tags each upgrade package or tool library with a string type code and a display text. The codes
 * are the strings "1" to "6" and then "10" to "12", with none in between. They are strings, so
 * matching them is a text comparison.
 */
package nc.cloudinspect.service.enums;

public enum ToolType {
    // 云管家客户端升级包
    umpClient("1", "云管家客户端升级包"),
    // 云管家服务端升级包
    umpServer("2", "云管家服务端升级包"),
    // 云巡检客户端升级包
    inspectClient("3", "云巡检客户端升级包"),
    // 云巡检服务端升级包
    inspectServer("4", "云巡检服务端升级包"),
    // 安全补丁工具库
    inspectPatchTool("5", "安全补丁库升级包"),
    // 安全补丁程序包md5值
    inspectPatchMD5("6", "安全补丁MD5值"),
    // 云巡检客户端（jre17）升级包
    inspectClient17("10", "云巡检客户端（jre17）升级包"),
    // 云巡检服务端（jre17）升级包
    inspectServer17("11", "云巡检服务端（jre17）升级包"),
    // 安全补丁工具库
    inspectPatchUltTool("12", "安全补丁库（）升级包");
    
    private String type;

    private String desc;

    private ToolType(String type, String desc) {
        // The type is set through setType while desc is assigned directly; both end up stored in
        // their fields the same way.
        this.setType(type);
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
