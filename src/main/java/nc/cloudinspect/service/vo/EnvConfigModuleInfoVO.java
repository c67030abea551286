/*
 * Describes one module record: static strings name the envconfig_module_info columns, matching
 * fields hold one row, and envid holds the owning environment's id; equality includes BaseVO
 * state.
 */
package nc.cloudinspect.service.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class EnvConfigModuleInfoVO extends BaseVO{
	public static String PREFIX = "ENVM";
	public static String TABLENAME = "envconfig_module_info";
	public static String ENVMID = "envmid";
	public static String ENVID = "envid";
	public static String ENVMCODE = "envmcode";
	public static String ENVMNAME = "envmname";
	public static String ENVMVERSION = "envmversion";
	private String envmid;
	private String envid;
	private String envmcode;
	private String envmname;
	private String envmversion;
	/**
	 * Lists the five own columns, then DEF1 to DEF5 and TS.
	 */
	public static String getFiledNames() {
    	return ENVMID + "," + ENVID + "," + ENVMCODE + "," + ENVMNAME + "," + ENVMVERSION + "," + DEF1 + ","
    			+ DEF2 + "," + DEF3 + "," + DEF4 + "," + DEF5 + "," + TS;
    }
	@Override
    public String toString() {
        return envmname;
    }
}
