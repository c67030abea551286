/*
 * Names the states of a step (initial, waiting, running, done and cancelled), each with the
 * display text shown for it.
 */
package nc.cloudinspect.service.enums;

public enum StepStatus {
    // 初始态
    INIT("初始态"),
    // 等待执行
    WAIT("等待执行"),
    // 正在执行
    RUN("执行中"),
    // 执行完成
    DONE("执行完成"),
    // 取消执行
    CANCEL("取消执行");

    private String desc;

    private StepStatus(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

}
