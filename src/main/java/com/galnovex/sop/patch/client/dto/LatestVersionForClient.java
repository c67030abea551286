/*
 * Groups the current version, the target version, an upgrade description and the raw patch package
 * bytes; Lombok @Data generates the getters, setters, equals and hashCode.
 */
package com.galnovex.sop.patch.client.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * <p> 版本更新查询，客户端展示
 */
@Data
public class LatestVersionForClient implements Serializable {

	private static final long serialVersionUID = -7498244299618516309L;
	
	/**
	 * 版本号
	 */
	private String version;
	
	/**
	 * 待升级到的目标版本
	 */
	private String needUpdateVersion;
	
	/**
	 * 版本升级描述
	 */
	private String upgradeDesc;
	
	/**
	 * 补丁包
	 */
	private byte[] upgradeData;
		
}
