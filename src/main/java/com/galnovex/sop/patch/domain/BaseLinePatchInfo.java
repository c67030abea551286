/*
 * Serializable class with no fields; only its serialVersionUID fixes its serialized form.
 */
package com.galnovex.sop.patch.domain;

import java.io.Serializable;

/**
 * <p> 补丁对应的基线信息，随Patch一起序列化
 */
public class BaseLinePatchInfo implements Serializable {

	private static final long serialVersionUID = 1L;

}
