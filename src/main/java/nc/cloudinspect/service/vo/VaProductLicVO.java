/*
 * Maps va_product_lic rows: the constants name its columns, the fields mirror them one to one, and
 * getFiledNames joins the names.
 */
package nc.cloudinspect.service.vo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class VaProductLicVO {
    public static String TABLENAME = "va_product_lic";
    public static String PKPRODUCTLIC = "pk_product_lic";
    public static String PRODUCTCODE = "product_code";
    public static String LICENCEDATA = "licence_data";
    public static String PLN = "pln";
    /**
     * This constant is also exposed below as RESERVED, so both names refer to one column.
     */
    public static String XXXXXXXXXXXX = "xxxxxxxxxxxx";
    // 保留列（the xxxxxxxxxxxx column）
    public static String RESERVED = XXXXXXXXXXXX;
    public static String DR = "dr";
    public static String TS = "ts";

    private String pk_product_lic;
    private String product_code;
    private String licence_data;
    private String pln;
    private String xxxxxxxxxxxx;
    private Integer dr;
    private String ts;

    /**
     * Lists the seven columns in declaration order with no trailing comma; RESERVED is not added,
     * as it repeats XXXXXXXXXXXX.
     */
    public static String getFiledNames() {
        return PKPRODUCTLIC + ","
                + PRODUCTCODE + ","
                + LICENCEDATA + ","
                + PLN + ","
                + XXXXXXXXXXXX + ","
                + DR + ","
                + TS;
    }
}
