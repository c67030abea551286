/*
 * Maps one row of inspect_model_target, a link that pairs a modelid with a targetid, and lets such
 * links be sorted by targetid.
 */
package nc.cloudinspect.service.vo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 方案目标VO
 *
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class InspectModelTargetVO extends BaseVO implements Comparable<InspectModelTargetVO> {

    public static String TABLENAME = "inspect_model_target";

    public static String ID = "id";
    public static String MODELID = "modelid";
    public static String TARGETID = "targetid";

    public static String getFiledNames() {
        return ID + "," + MODELID + "," + TARGETID + "," + DEF1 + "," + DEF2 + "," + DEF3 + "," + DEF4 + "," + DEF5 + "," + TS;
    }

    /**
     * Gives the same list as getFiledNames but without the id column, so it begins
     * modelid,targetid.
     */
    public static String getFiledNamesWithoutPK() {
        return MODELID + "," + TARGETID + "," + DEF1 + "," + DEF2 + "," + DEF3 + "," + DEF4 + "," + DEF5 + "," + TS;
    }


    /**
     * Orders by targetid alone, so two links with the same targetid compare as equal even when id
     * or modelid differ; a null targetid on either side throws NullPointerException.
     */
    public int compareTo(InspectModelTargetVO modelTarget) {
        return this.getTargetid().compareTo(modelTarget.getTargetid());
    }

    /**
     * 主键
     */
    private Long id;
    /**
     * 方案ID
     */
    private Long modelid;
    /**
     * 目标ID
     */
    private Long targetid;


}
