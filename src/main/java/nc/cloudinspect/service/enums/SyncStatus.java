/*
 * Cloud sync state of a patch record; each constant carries its Chinese display text.
 */
package nc.cloudinspect.service.enums;

/**
 * 补丁记录云同步状态
 */
public enum SyncStatus {
    // 已同步
    YES("已同步"),
    // 未同步
    NO("未同步");

    private String desc;

    private SyncStatus(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
