/*
 * Maps one row of inspect_model, keyed by modelid, and also carries four lists of related objects:
 * targets, steps, model-target links and model parameters. The flags isselected, ispreset and
 * isvalid are held as strings. The Lombok equals/hashCode covers these lists as well as the
 * columns and BaseVO's fields.
 */
package nc.cloudinspect.service.vo;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 方案检测VO
 *
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class InspectModelVO extends BaseVO {

    public static String TABLENAME = "inspect_model";

    public static String MODELID = "modelid";
    public static String MODELCODE = "modelcode";
    public static String MODELNAME = "modelname";
    public static String USESCOPE = "usescope";
    public static String TARGETINFO = "targetinfo";
    public static String ISSELECTED = "isselected";
    public static String ISPRESET = "ispreset";
    public static String ISVALID = "isvalid";


    /**
     * Unlike the other VOs, this list starts with modelid because the class has no id column. The
     * four list fields are left out, so the string names only the scalar columns followed by DEF1
     * to DEF5 and TS.
     */
    public static String getFiledNames() {
        return MODELID + "," + MODELCODE + "," + MODELNAME + "," + USESCOPE + "," + TARGETINFO + "," + ISSELECTED + "," + ISPRESET + "," + ISVALID + "," + DEF1 + "," + DEF2 + "," + DEF3 + "," + DEF4 + "," + DEF5 + "," + TS;
    }


    /** 方案检测ID */
    private Long modelid;
    /** 方案检测编号 */
    private String modelcode;
    /** 方案检测名称 */
    private String modelname;
    /** 使用目的 */
    private String usescope;
    /** 目标信息 */
    private String targetinfo;
    /** 是否选中 */
    private String isselected;
    /** 是否预设方案 */
    private String ispreset;
    /** 是否有效 */
    private String isvalid;


    /** 检测目标列表 */
    private List<InspectTargetVO> targetList;
    /** 检测步骤列表 */
    private List<InspectStepVO> stepList;
    /** 检测目标-方案中间表 */
    private List<InspectModelTargetVO> modelTargetList;
    /** 检测参数 */
    private List<InspectModelParamVO> modelParamList;


}
