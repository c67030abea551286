/*
 * Names the kinds of check steps (technical, application, advanced application and security), each
 * with its display text.
 */
package nc.cloudinspect.service.enums;

public enum StepType {
    TECH("技术环境"),
    APP("应用指标"),
    SAPP("高级应用指标"),
    PATCH("安全检测指标");

    private String desc;

    private StepType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

}
