/*
 * Carries the install information of a patch as a serializable bean. Lombok's @Data generates the
 * getters, setters, equals, hashCode and toString for every field, attributeMap included. Values
 * that have no fixed field go into attributeMap through setAttribute and getAttribute.
 */
package nc.cloudinspect.ui.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * 补丁安装信息交互VO
 */
@Data
public class NCInstallInfoForClientVO implements Serializable {


    private static final long serialVersionUID = -6927661461274799931L;

    private String pk_patch;

    private String pk_patchinstallinfo;

    private String pk_job;

    private String pk_handler;

    /**
     * 安装状态
     */
    private Integer installstatue;


    /**
     * 同步状态
     */
    private Integer synstate;

    /**
     * 处理时间
     */
    private String handingtime;

    private String def1;

    private String def2;

    private String def3;

    private String def4;

    private String def5;

    private String def6;

    private String def7;

    private String def8;

    private String def9;

    private String def10;

    private String def11;

    private String def12;

    private String def13;

    private String def14;

    private String def15;

    private String def16;

    private String def17;

    private String def18;

    private String def19;

    private String def20;


    /**
     * 用于对VO添加任意属性或附加属性
     */
    private Map<String, Object> attributeMap = new HashMap<>();

    /**
     * 设置附加属性
     */
    public void setAttribute(String attributeName, Object attributeValue) {
        // Replaces any earlier value stored under the same name. A value that is not serializable
        // makes serializing the whole object fail.
        attributeMap.put(attributeName, attributeValue);
    }

    /**
     * 获取附加属性
     */
    public Object getAttribute(String attributeName) {
        // Returns null both for an unknown name and for a name stored with a null value.
        return attributeMap.get(attributeName);
    }
}
