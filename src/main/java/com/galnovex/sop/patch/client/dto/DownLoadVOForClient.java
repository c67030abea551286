/*
 * Pairs the downloaded file bytes with a hash string, so a client can check the content after
 * transfer.
 */
package com.galnovex.sop.patch.client.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class DownLoadVOForClient implements Serializable {
	
	private static final long serialVersionUID = 2507112895183566693L;
	
	/**
	 * 文件hash值,作校验
	 */
	private String hashval;
	
	/**
	 * 下载内容
	 */
	private byte[] downLoadFile;
		
}
