package nc.cloudinspect.service.enums;

/**
 * 体检类型。ordinal is passed as the inspect type and desc is stored in inspect_record.type, so
 * the order of the constants must stay.
 */
public enum InspectType {
    // 全面体检
    ALL("全面体检"),
    // 应用体检
    APP("应用体检"),
    // 安全检测
    SP("安全检测"),
    // 技术体检
    TECH("技术体检");

    private String desc;

    private InspectType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
