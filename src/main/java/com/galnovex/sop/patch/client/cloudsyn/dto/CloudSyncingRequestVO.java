/*
 * Carries a cloud sync request: an identifier, a server key and the list of patch records, with
 * Lombok generating the accessors.
 */
package com.galnovex.sop.patch.client.cloudsyn.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class CloudSyncingRequestVO implements Serializable {

	private static final long serialVersionUID = 618603489507588660L;
	
	private String identifyno;
	
	private String serverpk;
	
	private List<PatchRecordVO> records;
		
}
