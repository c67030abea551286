/*
 * Serializable result of checking one source file: a pass flag plus accumulated error text, with
 * Lombok-generated accessors.
 */
package nc.cloudinspect.ui.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * @description 单个文件检查结果VO
 * @ClassName SourceCodeCheckVO.java
 */
@Data
public class SourceCodeCheckVO implements Serializable {
    private static final long serialVersionUID = 4571238260395728857L;

    /**
     * 文件-代码检查是否通过
     */
    private boolean isPass;

    /**
     * 文件-代码检查错误信息
     */
    private StringBuffer checkResult;

    /**
     * Starts as passing with an empty buffer that messages can be appended to.
     */
    public SourceCodeCheckVO(){
        isPass = true;
        checkResult = new StringBuffer();
    }
}
