/*
 * Holds one row of the authorized server table. Static constants name the table and its columns,
 * while the private fields, with Lombok-generated accessors, carry the values. Equality also
 * compares the fields inherited from BaseVO.
 */
package nc.cloudinspect.service.vo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * @Description 认证服务器信息
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper=true)
public class AuthorizedServerVO extends BaseVO {
    //表名
    public static String TABLENAME = "authorized_server"; 
	//认证信息客户端表主键
    public static String AUTHORITYID = "authorityid";	
    //超级用户流水号
    public static String SERVICENUM = "servicenum";
    //服务器IP
    public static String SERVERIP = "serverip";
    //服务器MAC
    public static String SERVERMAC = "servermac";
    //服务器名称
    public static String SERVERNAME = "servername";
    //服务器类型
    public static String SERVERTYPE = "servertype";
    //服务器类别
    public static String SERVERCLASSIFY = "serverclassify";
    
    
    //认证信息客户端表主键
    private Long authorityid;
    //超级用户流水号
    private String servicenum; 
    //服务器IP
    private String serverip;
    //服务器MAC
    private String servermac;
    //服务器名称
    private String servername;
    //服务器类型
    private String servertype;
    //服务器类别
    private String serverclassify;
	
	/**
	 * @Description 以逗号分隔的字段名列表
	 */
	public static String getFiledNames(){
		// Lists the seven own columns first, then the five inherited def columns and ts, thirteen
		// names in all, joined by commas with no spaces and no trailing comma.
		return AUTHORITYID + "," +
		       SERVICENUM + "," +
		       SERVERIP + "," +
		       SERVERMAC + "," +
		       SERVERNAME + "," +
		       SERVERTYPE + "," +
		       SERVERCLASSIFY + "," +
		       DEF1 + "," +
		       DEF2 + "," +
		       DEF3 + "," +
		       DEF4 + "," +
		       DEF5 + "," +
		       TS;
	}
	
}
