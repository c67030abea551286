/*
 * Holds one product_info row: each constant names a column matching the same-named field, Lombok
 * generates accessors and equality including BaseVO state, and getFiledNames joins the column
 * names. Display text and two product checks derive from the fields.
 */
package nc.cloudinspect.service.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

import nc.cloudinspect.service.utils.StringUtils;

@Data
@EqualsAndHashCode(callSuper = true)
public class ProductInfoVO extends BaseVO {
    public static String TABLENAME = "product_info";
    public static String SERVICENUM = "servicenum";
    public static String SERVICEPWD = "servicepwd";
    public static String CUSTOMERNAME = "customername";
    public static String SERVICEORGAN = "serviceorgan";
    public static String PRODUCTNAME = "productname";
    public static String EXPIREDATE = "expiredate";
    public static String CLIENTMAC = "clientmac";
    public static String LINKMAN = "linkman";
    public static String LINKPHONE = "linkphone";
    public static String LINKMAIL = "linkmail";
    public static String UMPPROJECTPK = "umpprojectpk";
    public static String LATESTCLIENTVERSION = "latestclientversion";
    public static String LASTVISITED = "lastvisited";
    public static String AUTOUPLOAD = "autoupload";

    private String servicenum;//服务号
    private String servicepwd;//服务号密钥
    private String customername;//客户名称
    private String serviceorgan;//服务组织
    private String productname;//产品名
    private String expiredate;//服务号过期时间
    private String clientmac;//客户端安装机
    private String linkman;//联系人
    private String linkphone;//联系电话
    private String linkmail;//联系邮箱
    private String umpprojectpk;//ump项目主键
    private String latestclientversion;
    private String lastvisited;
    private String autoupload;


    /**
     * Rebuilt from the current constant values on each call: the fourteen columns above in field
     * order, then DEF1 to DEF5 and TS, which come through BaseVO. There is no trailing comma, so
     * the result starts servicenum,servicepwd.
     */
    public static String getFiledNames() {
        return SERVICENUM + ","
                + SERVICEPWD + ","
                + CUSTOMERNAME + ","
                + SERVICEORGAN + ","
                + PRODUCTNAME + ","
                + EXPIREDATE + ","
                + CLIENTMAC + ","
                + LINKMAN + ","
                + LINKPHONE + ","
                + LINKMAIL + ","
                + UMPPROJECTPK + ","
                + LATESTCLIENTVERSION + ","
                + LASTVISITED + ","
                + AUTOUPLOAD + ","
                + DEF1 + ","
                + DEF2 + ","
                + DEF3 + ","
                + DEF4 + ","
                + DEF5 + ","
                + TS;
    }

    @Override
    public String toString() {
        // Customername A with servicenum S1 gives A（S1） in full-width parentheses; an empty
        // servicenum gives only customername.
        if (StringUtils.isEmpty(servicenum)) {
            return customername;
        }
        return customername + "（" + servicenum + "）";
    }

    public boolean hasServiceNum() {
        // Checks productname and expiredate, not servicenum: false when productname is exactly ~
        // or expiredate starts with ~.
        if (StringUtils.equals("~", getProductname()) || StringUtils.startsWith(getExpiredate(), "~")) {
            return false;
        }
        return true;
    }

    public boolean isUltimate() {
        // True only on an exact match with one of these four names.
        return StringUtils.equalsAny(productname, "YonBIP202208", "YonBIP202302", "YonBIP202312", "YonBIP202407");
    }

}
