/*
 * Describes one inspection step row of the inspect_step table. Static constants name its columns,
 * and getFiledNames joins them into a comma-separated list. Lombok generates accessors, equals and
 * hashCode, with the last two including the base class's fields. compareTo sorts steps by stepid.
 */
package nc.cloudinspect.service.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class InspectStepVO extends BaseVO implements Comparable<InspectStepVO> {
    /********************表名与字段名******************************/
    public static String TABLENAME = "inspect_step";
    public static String STEPID = "stepid";
    public static String STEPCODE = "stepcode";
    public static String STEPNAME = "stepname";
    public static String STEPTYPE = "steptype";
    public static String STEPICON = "stepicon";
    public static String STATUS = "status";
    public static String ERRORNUM = "errornum";

    /********************字段名******************************/
    private Long stepid;
    private String stepcode; //步骤code
    private String stepname; //步骤名称
    private String steptype; //步骤类型
    private String stepicon; //步骤图标
    private Integer status; //步骤状态
    private Integer errornum; //执行错误结果数

    /**
     * Returns stepid through errornum in field order, followed by DEF1 to DEF5 and TS inherited
     * from the base class.
     */
    public static String getFiledNames(){
        String fileds = STEPID + "," + STEPCODE + "," + STEPNAME + "," +
                STEPTYPE + "," + STEPICON + "," + STATUS + "," + ERRORNUM + "," +
                DEF1 + "," + DEF2 + "," + DEF3 + "," + DEF4 + "," + DEF5 + "," + TS;
        return fileds;
    }

    @Override
    public int compareTo(InspectStepVO step){
        // Sorts in ascending stepid order, and both stepids must be non-null or a
        // NullPointerException is thrown.
        return this.getStepid().compareTo(step.getStepid());
    }

}
