/*
 * Serializable record of one patch install or uninstall on a server, keyed by server code, patch
 * name and MAC address, with its time; Lombok generates accessors.
 */
package nc.cloudinspect.service.umpvo;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class PatchActionRecordVO implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String servicenum;//服务器编码
	private String patchpk;//补丁包名字
	private String mac;//mac地址
	private String actiontype;//安装,卸载
	private Date actiontime;//操作时间
	/**
	 * The ten dummy fields have no meaning in this class and are only held as plain text.
	 */
	private String dummy1;
	private String dummy2;
	private String dummy3;
	private String dummy4;
	private String dummy5;
	private String dummy6;
	private String dummy7;
	private String dummy8;
	private String dummy9;
	private String dummy10;
	

}
