package nc.cloudinspect.service.enums;

/**
 * 节点授权状态，desc is stored in server.authorizestatus.
 */
public enum AuthorizeStatus {
    // 已授权
    AUTHORIZED("已授权"),
    // 未授权
    UNAUTHORIZED("未授权");

    private String desc;

    private AuthorizeStatus(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
