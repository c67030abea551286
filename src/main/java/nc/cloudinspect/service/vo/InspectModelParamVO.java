/*
 * Maps one row of inspect_model_param, linking a modelid to a dbserverid, organisation keys and
 * check and compare year and month, all four of the latter held as strings. Lombok generates the
 * accessors, a no-arg constructor and equals/hashCode, which also take in BaseVO's fields.
 */
package nc.cloudinspect.service.vo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 方案参数 VO
 *
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class InspectModelParamVO extends BaseVO {

    public static String TABLENAME = "inspect_model_param";

    public static String ID = "id";
    public static String MODELID = "modelid";
    public static String DBSERVERID = "dbserverid";
    public static String PK_ORGS = "pk_orgs";
    public static String CHECKYEAR = "checkyear";
    public static String CHECKMONTH = "checkmonth";
    public static String COMPAREYEAR = "compareyear";
    public static String COMPAREMONTH = "comparemonth";

    /**
     * Joins the eight column names here with DEF1 to DEF5 and TS, which come from BaseVO, into one
     * comma-separated string in a fixed order, so it begins id,modelid,dbserverid and ends with
     * TS.
     */
    public static String getFiledNames() {
        return ID + "," + MODELID + "," + DBSERVERID + "," + PK_ORGS + "," + CHECKYEAR + "," + CHECKMONTH + "," + COMPAREYEAR + "," + COMPAREMONTH + "," + DEF1 + "," + DEF2 + "," + DEF3 + "," + DEF4 + "," + DEF5 + "," + TS;
    }


    /** 主键 */
    private Long id;
    /** 方案ID */
    private Long modelid;
    /** 目标库 */
    private Long dbserverid;
    /** 组织主键 */
    private String pk_orgs;
    /** 检测年 */
    private String checkyear;
    /** 检测月 */
    private String checkmonth;
    /** 对比年 */
    private String compareyear;
    /** 对比月 */
    private String comparemonth;
}
