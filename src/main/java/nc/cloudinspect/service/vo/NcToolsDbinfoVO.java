/*
 * Holds one row of the nc_tools_dbinfo table, which links a database id to a product code and has
 * an integer dr column. getFiledNames lists the columns in this order: pk, dbid and product_code,
 * then the inherited DEF1 to DEF5, then dr, with TS last.
 */
package nc.cloudinspect.service.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class NcToolsDbinfoVO extends BaseVO {

    public static String TABLENAME = "nc_tools_dbinfo";

    public static String PKTOOLSDBINFO = "pk_tools_dbinfo";
    public static String DBID = "dbid";
    public static String PRODUCTCODE = "product_code";
    public static String DR = "dr";

    public static String getFiledNames() {
        return PKTOOLSDBINFO + ","
                + DBID + ","
                + PRODUCTCODE + ","
                + DEF1 + ","
                + DEF2 + ","
                + DEF3 + ","
                + DEF4 + ","
                + DEF5 + ","
                + DR + ","
                + TS;
    }

    private String pk_tools_dbinfo;
    private String dbid;
    private String product_code;
    private Integer dr;

}
