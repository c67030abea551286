package nc.cloudinspect.service.enums;

/**
 * 体检结果比较，desc is stored as the result text and shown in reports.
 */
public enum CompareResult {
    // 无结果
    NULL("无"),
    // 正常
    NORMAL("正常"),
    // 偏低
    LOW("偏低"),
    // 偏高
    HIGH("偏高"),
    // 异常
    ERROR("异常"),
    // 已取消
    CANCEL("已取消");

    private String desc;

    private CompareResult(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
