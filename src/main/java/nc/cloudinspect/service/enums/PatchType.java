package nc.cloudinspect.service.enums;

/**
 * 补丁类型，codes match the patch record's patchType: 1 特殊, 2 通用.
 */
public enum PatchType {
    // 特殊补丁
    SPECIAL("1", "特殊补丁"),
    // 通用补丁
    COMMON("2", "通用补丁");

    private String code;
    private String name;

    private PatchType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
