/*
 * Serializable Lombok @Data bean for one module under a product version. Besides its own key, code
 * and name, it repeats its domain's key and name and the version's code and name.
 */
package com.galnovex.sop.patch.client.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * <p> 产品版本下的模块
 */
@Data
public class ModuleDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;              //模块主键
	private String code;            //模块编码
	private String name;            //模块名称
	private String pkDomain;        //所属领域主键
	private String domainName;      //所属领域名称
	private String versionCode;     //版本编码
	private String versionName;     //版本名称

}
