/*
 * Holds one server record as a value object: each lowercase name constant matches a field below,
 * Lombok generates the accessors, and equals/hashCode also take in the BaseVO state. getFiledNames
 * joins these names with the DEF1 to DEF5 and TS names, which are not declared in this class, into
 * one comma-separated list. toString and getServerInfo build display and connection strings from
 * the code, IP, LAN IP, IP-map flag and service port.
 */
package nc.cloudinspect.service.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

import nc.cloudinspect.service.utils.StringUtils;

/**
 * 服务器
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ServerVO extends BaseVO {

    /**
     * The table name is kept apart from the field name constants and is not part of the list that
     * getFiledNames returns.
     */
    public static String TABLENAME = "server";

    /**
     * Each name constant has the same text as the field it labels, so a caller can use it as a key
     * for that property.
     */
    public static String SERVERID = "serverid";           // 流水号
    public static String SERVICENUM = "servicenum";       // 服务编码
    public static String SERVERCODE = "servercode";       // 服务简称
    public static String SERVERNAME = "servername";       // 服务名称
    public static String SERVERTYPE = "servertype";       // 服务类型
    public static String SERVERCLASSIFY = "serverclassify";// 服务分类
    public static String SERVERIP = "serverip";           // 服务ip
    public static String SERVERMAC = "servermac";         // 服务mac地址
    public static String SERVICEPORT = "serviceport";     // 服务端口
    public static String SNMPPORT = "snmpport";           // SNMP端口
    public static String JMXPORT = "jmxport";             // JMX端口
    public static String MANAGEPORT = "manageport";       // 管理端口
    public static String SOAPPORT = "soapport";           // SOAP端口
    public static String PATAGENTPORT = "patagentport";   // 补丁Agent端口
    public static String MIDDLEWARETYPE = "middlewaretype";// 中间件类型
    public static String DATASOURCENAME = "datasourcename";// 数据源名称
    public static String DBTYPE = "dbtype";               // 数据库类型
    public static String DBMEMORY = "dbmemory";           // 数据库内存
    public static String DBVERSION = "dbversion";         // 数据库版本
    public static String DBINSTANCE = "dbinstance";         // 数据库实例名
    public static String DBUSER = "dbuser";               // 数据库用户
    public static String DBPWD = "dbpwd";                 // 数据库密码
    public static String NCHOME = "nchome";               // NC_HOME目录
    public static String SERVERDESC = "serverdesc";       // 服务描述
    public static String COMMUNITYNAME = "communityname"; // 服务所属CommunityName
    public static String ISSELECTED = "isselected";       // 是否选中
    public static String ISCLUSTER = "iscluster";         // 是否集群环境
    public static String CLUSTERTYPE = "clustertype";     // 集群类型
    public static String ISPATCHED = "ispatched";         // 是否参与补丁升级
    public static String PATCHDBSERVERID = "patchdbserverid";// 集群环境补丁升级数据库节点
    public static String PARENTSERVERID = "parentserverid";// 集群环境父节点
    public static String LINKSERVERID = "linkserverid";   // 备节点
    public static String AUTHORIZESTATUS = "authorizestatus"; // 节点授权状态
    public static String AGENTPORT = "agentport";         // 代理端口
    public static String ISMAINSERVER = "ismainserver";   // 是否是主节点
    public static String MAINSERVERID = "mainserverid";   // 主节点
    public static String ISIPMAP = "isipmap";             // 是否需要内网IP映射
    public static String LANIP = "lanip";                 // 内网IP地址

    /**
     * 流水号
     */
    private Long serverid;
    /**
     * 服务编码
     */
    private String servicenum;
    /**
     * 服务简称
     */
    private String servercode;
    /**
     * 服务名称
     */
    private String servername;
    /**
     * 服务类型
     */
    private String servertype;
    /**
     * 服务分类
     */
    private String serverclassify;
    /**
     * 服务ip
     */
    private String serverip;
    /**
     * 服务mac地址
     */
    private String servermac;
    /**
     * 服务端口
     */
    private String serviceport;
    /**
     * SNMP端口
     */
    private String snmpport;
    /**
     * JMX端口
     */
    private String jmxport;
    /**
     * 管理端口
     */
    private String manageport;
    /**
     * SOAP端口
     */
    private String soapport;
    /**
     * 补丁Agent端口
     */
    private String patagentport;
    /**
     * 中间件类型
     */
    private String middlewaretype;
    /**
     * 数据源名称
     */
    private String datasourcename;
    /**
     * 数据库类型
     */
    private String dbtype;
    /**
     * 数据库内存
     */
    private Integer dbmemory;
    /**
     * 数据库版本
     */
    private String dbversion;
    /**
     * 数据库实例名
     */
    private String dbinstance;
    /**
     * 数据库用户
     */
    private String dbuser;
    /**
     * 数据库密码
     */
    private String dbpwd;
    /*
     * NC_HOME目录
     */
    private String nchome;
    /**
     * 服务描述
     */
    private String serverdesc;
    /**
     * 服务所属CommunityName
     */
    private String communityname;
    /**
     * 是否选中
     */
    private String isselected;
    /**
     * 是否集群
     */
    private String iscluster;
    /**
     * 集群类型
     */
    private String clustertype;
    /**
     * 是否参与补丁升级
     */
    private String ispatched;
    /**
     * 补丁升级数据库节点
     */
    private Long patchdbserverid;
    /**
     * 集群环境父节点
     */
    private Long parentserverid;
    /**
     * 备节点
     */
    private Long linkserverid;
    /**
     * 授权状态
     */
    private String authorizestatus;
    /**
     * 代理端口
     */
    private String agentport;
    /**
     * 是否是主节点
     */
    private String ismainserver;
    /**
     * 主节点serverid
     */
    private Long mainserverid;
    /**
     * 是否有IP映射
     */
    private String isipmap;
    /**
     * 内网IP
     */
    private String lanip;

    /**
     * Written out by hand with the body Lombok would generate; Lombok skips any setter that
     * already exists, so this one is used for isipmap.
     */
    public void setIsipmap(String isipmap) {
        this.isipmap = isipmap;
    }

    /**
     * The constants are static but not final, so the list is rebuilt on each call and shows any
     * value they hold at that time.
     */
    public static String getFiledNames() {
        // Lists the 38 field names in declaration order, then DEF1 to DEF5 and TS, for 44 names in
        // all, with no spaces and no trailing comma; a field added above must also be added here
        // to appear in the list.
        String filedNames = SERVERID + "," + SERVICENUM + "," + SERVERCODE + "," + SERVERNAME + "," + SERVERTYPE + "," +
                SERVERCLASSIFY + "," + SERVERIP + "," + SERVERMAC + "," + SERVICEPORT + "," + SNMPPORT + "," + JMXPORT + "," + MANAGEPORT + "," + SOAPPORT + "," +
                PATAGENTPORT + "," + MIDDLEWARETYPE + "," + DATASOURCENAME + "," + DBTYPE + "," + DBMEMORY + "," + DBVERSION + "," +
                DBINSTANCE + "," + DBUSER + "," + DBPWD + "," + NCHOME + "," +
                SERVERDESC + "," + COMMUNITYNAME + "," + ISSELECTED + "," + ISCLUSTER + "," + CLUSTERTYPE + "," + ISPATCHED + "," +
                PATCHDBSERVERID + "," + PARENTSERVERID + "," + LINKSERVERID + "," + AUTHORIZESTATUS + "," + AGENTPORT + "," + ISMAINSERVER + "," + MAINSERVERID + "," +
                ISIPMAP + "," + LANIP + "," + DEF1 + "," + DEF2 + "," + DEF3 + "," + DEF4 + "," + DEF5 + "," + TS;
        return filedNames;
    }

    @Override
    public String toString() {
        if (StringUtils.isBlank(getServiceport())) {
            return getServercode() + "(" + getServerip() + ")";
        } else {
            // This uses serverip even when IP mapping is on, unlike getServerInfo.
            return getServercode() + "(" + getServerip() + ":" + getServiceport() + ")";
        }
    }

    /**
     * 获取服务器 IP:port
     *
     * @return IP:port，有IP映射时为内网IP:port
     */
    public String getServerInfo() {
        // serverip is the default address, used unless the mapping flag below is set.
        String checkIP = getServerip();
        if (StringUtils.equals("Y", getIsipmap())) {
            checkIP = getLanip();
        }
        String serviceport = getServiceport();
        // This checks isEmpty while toString checks isBlank, so the two methods may not leave out
        // the port for the same values.
        if (StringUtils.isEmpty(serviceport)) {
            // With no port, the result is just the chosen IP with no colon.
            return checkIP;
        } else {
            return checkIP + ":" + serviceport;
        }
    }
}
