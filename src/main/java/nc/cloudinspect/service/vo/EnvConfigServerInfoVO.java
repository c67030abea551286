/*
 * Describes one server of an environment: static strings name the columns of
 * envconfig_server_info, matching fields hold one row, and envid holds the owning environment's
 * id. Lombok supplies accessors, and its equality and toString both include the BaseVO part.
 */
package nc.cloudinspect.service.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class EnvConfigServerInfoVO extends BaseVO{
	public static String PREFIX = "ENVS";
	public static String TABLENAME = "envconfig_server_info";
	public static String ENVSID = "envsid";
	public static String ENVID = "envid";
	public static String ENVSIP = "envsip";
	public static String ENVSPORT = "envsport";
	public static String ISMAIN = "ismain";
	public static String ISUMPSTARTED = "isumpstarted";
	public static String NEEDUPDATE = "needupdate";
	public static String UMPVERSION = "umpversion";
	public static String JREVERSION = "jreversion";
	private String envsid;
	private String envid;
	private String envsip;
	private String envsport;
	private String ismain;
	private String isumpstarted;
	private String needupdate;
	private String umpversion;
	private String jreversion;
	/**
	 * Returns the nine own column names in declaration order, then DEF1 to DEF5 and TS,
	 * comma-separated with no spaces.
	 */
	public static String getFiledNames() {
    	return ENVSID + "," + ENVID + "," + ENVSIP + "," + ENVSPORT + "," + ISMAIN + "," + ISUMPSTARTED + "," + NEEDUPDATE + "," + UMPVERSION + ","
    			+ JREVERSION + "," + DEF1 + "," + DEF2 + "," + DEF3 + "," + DEF4 + "," + DEF5 + "," + TS;
    }
}
