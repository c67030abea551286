/*
 * Holds one vulnerability-check result row of the inspect_result_vul table. Static constants name
 * its columns, and getFiledNames joins them into a comma-separated list. Lombok generates getters,
 * setters, equals and hashCode, with equals and hashCode including the base class's fields.
 * compareTo sorts results by result id, then by severity, then by scan id.
 */
package nc.cloudinspect.service.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class InspectResultVulVO extends BaseVO implements Comparable<InspectResultVulVO> {
    /********************表名与字段名******************************/
    public static String TABLENAME = "inspect_result_vul";
    public static String SCANID = "scanid";
    public static String RECORDID = "recordid";
    public static String RESULTID = "resultid";
    public static String SERVERINFO = "serverinfo";
    public static String VULNAME = "vulname";
    public static String VULLEVEL = "vullevel";
    public static String VULTYPE = "vultype";
    public static String VULDESC = "vuldesc";
    public static String CHECKTIME = "checktime";
    public static String ISFAILED = "isfailed";
    public static String FAILMESSAGE = "failmessage";


    /********************字段名******************************/
    private Long scanid;
    private Long recordid;
    private Long resultid;
    private String serverinfo;
    private String vulname;
    private Integer vullevel;
    private String vultype;
    private String vuldesc;
    private String checktime;
    private String isfailed;
    private String failmessage;
    /**
     * Has no column constant, so getFiledNames leaves it out.
     */
    private String nchome;

    /**
     * Returns the eleven own columns from scanid to failmessage in field order, followed by DEF1
     * to DEF5 and TS inherited from the base class.
     */
    public static String getFiledNames(){
        String fileds = SCANID + "," + RECORDID + "," + RESULTID + "," + SERVERINFO + "," + VULNAME + "," +
                VULLEVEL + "," + VULTYPE + "," + VULDESC + "," + CHECKTIME + "," + ISFAILED + "," + FAILMESSAGE + "," +
                DEF1 + "," + DEF2 + "," + DEF3 + "," + DEF4 + "," + DEF5 + "," + TS;
        return fileds;
    }

    public InspectResultVulVO(){}

    /**
     * Sets only the two ids, so scanid, vullevel and every other field stay null.
     */
    public InspectResultVulVO(Long recordid,Long resultid){
        this.recordid = recordid;
        this.resultid = resultid;
    }


    @Override
    public int compareTo(InspectResultVulVO result){
        // Sorts by resultid ascending first, and resultid must be non-null on both sides or a
        // NullPointerException is thrown.
        int i = this.resultid.compareTo(result.getResultid());
        if(i == 0){
            // The arguments are swapped so that a higher vullevel sorts first: if this.vullevel is
            // 3 and the other is 1, Integer.compare(1, 3) gives -1 and this comes first. Both
            // values are unboxed, so neither may be null, and scanid must be set for the final
            // tie-break.
            int j = Integer.compare(result.getVullevel(),this.vullevel);
            if(j == 0)
                return this.scanid.compareTo(result.getScanid());
            else
                return j;
        } else {
            return i;
        }
    }
}
