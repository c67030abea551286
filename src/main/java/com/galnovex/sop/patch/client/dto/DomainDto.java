/*
 * Serializable Lombok @Data bean for one domain under a product version, with its key, code and
 * name plus the owning version's code and name.
 */
package com.galnovex.sop.patch.client.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * <p> 产品版本下的领域
 */
@Data
public class DomainDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;              //领域主键
	private String code;            //领域编码
	private String name;            //领域名称
	private String versionCode;     //版本编码
	private String versionName;     //版本名称

}
