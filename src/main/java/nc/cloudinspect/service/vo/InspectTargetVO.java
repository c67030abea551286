/*
 * Describes one inspection check item of the inspect_target table, linked to a step through
 * stepid. Static constants name its columns, and getFiledNames joins them into a comma-separated
 * list in field order. Lombok generates accessors, equals and hashCode, with the last two
 * including the base class's fields. compareTo sorts items by targetid.
 */
package nc.cloudinspect.service.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class InspectTargetVO extends BaseVO implements Comparable<InspectTargetVO> {
    /********************表名与字段名******************************/
    public static String TABLENAME = "inspect_target";
    public static String TARGETID = "targetid";
    public static String STEPID = "stepid";
    public static String TARGETCODE = "targetcode";
    public static String TARGETNAME = "targetname";
    public static String TARGETTYPE = "targettype";
    public static String TARGETSCOPE = "targetscope";
    public static String TARGETMODEL = "targetmodel";
    public static String TARGETNODE = "targetnode";
    public static String TARGETIMPORTANCE = "targetimportance";
    public static String TARGETSVALUE = "targetsvalue";
    public static String TARGETDESC = "targetdesc";
    public static String TARGETIMPLCLASS = "targetimplclass";
    public static String ISEDITABLE = "iseditable";

    /********************字段名******************************/
    private Long targetid;
    /**
     * Uses the same column name as InspectStepVO.STEPID, which ties a check item to its step.
     */
    private Long stepid;
    private String targetcode; //检查项编码
    private String targetname; //检查项名称
    private String targettype; //检查项类型
    private String targetscope; //检查项作用域
    private String targetmodel; //所属模块
    private String targetnode; //所属节点
    private Integer targetimportance; //重要性，数字类型
    private String targetsvalue; //检查参考标准值
    private String targetdesc; //检查项描述
    private String targetimplclass; //检查实现类
    private String iseditable;

    /**
     * Returns the thirteen own columns from targetid to iseditable, then DEF1 to DEF5 and TS
     * inherited from the base class, for nineteen names in all.
     */
    public static String getFiledNames(){
        String fileds = TARGETID + "," + STEPID + "," + TARGETCODE + "," +
                TARGETNAME + "," + TARGETTYPE + "," + TARGETSCOPE + "," +
                TARGETMODEL + "," + TARGETNODE + "," + TARGETIMPORTANCE + "," +
                TARGETSVALUE + "," + TARGETDESC + "," + TARGETIMPLCLASS + "," +
                ISEDITABLE + "," + DEF1 + "," + DEF2 + "," +
                DEF3 + "," + DEF4 + "," + DEF5 + "," + TS;
        return fileds;
    }

    @Override
    public int compareTo(InspectTargetVO target){
        // Sorts by targetid ascending, so items from different steps are mixed by id rather than
        // grouped by step. targetid must be non-null on both sides.
        return this.getTargetid().compareTo(target.getTargetid());
    }

}
