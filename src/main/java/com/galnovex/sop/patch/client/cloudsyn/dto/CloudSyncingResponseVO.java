/*
 * Carries a cloud sync reply: an identifier, a server key, record keys sorted into success, fail
 * and undo lists, and a text message.
 */
package com.galnovex.sop.patch.client.cloudsyn.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class CloudSyncingResponseVO implements Serializable {

	private static final long serialVersionUID = 4095132728718876335L;
	
	private String identifyno;
	
	private String serverpk;
	
	private List<String> successpks;
	
	private List<String> failpks;
	
	private List<String> undopks;
	
	private String message;
		
}
