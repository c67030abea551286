package nc.cloudinspect.service.enums;

/**
 * 体检记录状态。Stored in inspect_record.status by ordinal, so the order of the constants must
 * stay.
 */
public enum RecordStatus {
    // 等待执行
    WAIT,
    // 正在执行
    RUN,
    // 执行完成
    DONE,
    // 取消执行
    CANCEL;
}
