/*
 * Describes one environment record: static strings name the columns of the envconfig_info table,
 * matching private fields hold one row, and serverList and moduleList hold its server and module
 * records. Lombok generates accessors, and equality also compares the BaseVO state.
 */
package nc.cloudinspect.service.vo;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class EnvConfigInfoVO extends BaseVO{
	public static String PREFIX = "ENVC";
	public static String TABLENAME = "envconfig_info";
	public static String ENVID = "envid";
	public static String SERVICENUM = "servicenum";
	public static String ENVNAME = "envname";
	public static String ENVIP = "envip";
	public static String ENVPORT = "envport";
	public static String ENVDATAPORT = "envdataport";
	public static String ISUSED = "isused";
	public static String ISPRESET = "ispreset";
	private String envid;
	private String servicenum;
	private String envname;
	private String envip;
	private String envport;
	private String envdataport;
	private String isused;
	private String ispreset;
	private List<EnvConfigServerInfoVO> serverList;
	private List<EnvConfigModuleInfoVO> moduleList;
	/**
	 * Joins this class's eight column names, then the inherited DEF1 to DEF5 and TS, with commas
	 * and no spaces; serverList and moduleList are left out.
	 */
	public static String getFiledNames() {
    	return ENVID + "," + SERVICENUM + "," + ENVNAME + "," + ENVIP + "," + ENVPORT + "," + ENVDATAPORT + "," + ISUSED + ","
    			+ ISPRESET + "," + DEF1 + "," + DEF2 + "," + DEF3 + "," + DEF4 + "," + DEF5 + "," + TS;
    }
	
	@Override
    public String toString() {
        return envname;
    }
}
