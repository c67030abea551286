package nc.cloudinspect.service.enums;

/**
 * 安装步骤状态
 */

public enum InstallStepStatus {
    // 等待执行
    WAIT,
    // 正在执行
    RUN,
    // 取消执行
    CANCEL,
    // 执行成功
    PASS,
    // 警告
    WARN,
    // 执行失败
    ERROR;
}
