/*
 * Serializable Lombok @Data bean that names a patch attachment by its id and display name.
 */
package com.galnovex.sop.patch.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * <p> 补丁附件信息
 */
@Data
public class SimpleAttach implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;          //附件id
	private String name;        //附件名称

}
