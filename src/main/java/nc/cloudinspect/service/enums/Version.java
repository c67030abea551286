package nc.cloudinspect.service.enums;

/**
 * 客户端版本，desc is the version mark the client compares.
 */
public enum Version {
    // 标准版
    STANDARD("标准版"),
    // 企业版
    ENTERPRISE("企业版");

    private String desc;

    private Version(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
