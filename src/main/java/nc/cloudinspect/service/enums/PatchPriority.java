package nc.cloudinspect.service.enums;

/**
 * 补丁级别。Codes are strings and match the patch level numbers 4 to 1 used in the reports.
 */
public enum PatchPriority {
    // 高危(一级)
    CRITICAL("4", "高危(一级)"),
    // 高危
    HIGH("3", "高危"),
    // 中危
    MIDDLE("2", "中危"),
    // 低危
    LOW("1", "低危");

    private String code;
    private String name;

    private PatchPriority(String code, String name) {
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
