/*
 * Serializable Lombok @Data bean that carries a help document's id, file name and timestamp for
 * display on the client.
 */
package com.galnovex.sop.patch.client.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * <p> 帮助文档，客户端展示
 */
@Data
public class DocDisplayForClient implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 文档id
	 */
	private String id;

	/**
	 * 文档名称
	 */
	private String filename;

	/**
	 * 时间戳
	 */
	private Date ts;

}
