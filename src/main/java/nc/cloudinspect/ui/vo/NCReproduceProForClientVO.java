/*
 * Holds one record's key strings, a description text and a description object, ten def strings and
 * an open key/value map, and travels as a Serializable object. Lombok @Data generates accessors,
 * equals, hashCode and toString over all fields. Serialization therefore needs viewdescription and
 * every map value to be serializable at run time.
 */
package nc.cloudinspect.ui.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class NCReproduceProForClientVO implements Serializable {

    private static final long serialVersionUID = -5466936233729310049L;

    private String pk_patch;

    private String pk_reproduceprobleminof;
    private String wordsdescription; // 问题描述文字内容
    private Object viewdescription;// 问题描述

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

    private Map<String, Object> attributeMap = new HashMap<>();

    public void setAttribute(String key, Object value) {
        this.attributeMap.put(key, value);
    }
    /**
     * A repeated key in setAttribute replaces the earlier value. Because HashMap returns null for
     * a missing key, this getter cannot tell an absent key from one stored with null.
     */
    public Object getAttribute(String key) {
        return this.attributeMap.get(key);
    }
}
