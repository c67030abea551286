/*
 * Generic wrapper that pairs a result code and message with a typed payload; Lombok @Data supplies
 * the accessors, equals and hashCode.
 */
package com.galnovex.sop.patch.client.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * <p> 补丁服务返回值，code为200时成功，data为业务数据
 */
@Data
public class ResultVOForClient<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 返回码
	 */
	private Integer code;

	/**
	 * 返回信息
	 */
	private String message;

	/**
	 * 返回数据
	 */
	private T data;

}
