/*
 * Holds one patch row of an inspection result, tied to its scan, record and result ids, with
 * column-name constants for the inspect_result_patch table. getFiledNames joins most of those
 * constants, plus the inherited DEF1 to DEF5 and TS names, into one comma-separated column list.
 * compareTo sorts rows by result first, then by install state, patch level and scan.
 */
package nc.cloudinspect.service.vo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 *
 * 补丁信息 VO
 *
 */
@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
public class InspectResultPatchVO extends BaseVO implements Comparable<InspectResultPatchVO> {

    /**
     * Table name. Each constant below gives the column name for the field of the same name.
     */
    public static String TABLENAME    = "inspect_result_patch";

    public static String SCANID       = "scanid";
    public static String RECORDID     = "recordid";
    public static String RESULTID     = "resultid";
    public static String PATCHID      = "patchid";
    public static String PATCHCODE    = "patchcode";
    public static String PATCHNCODE   = "patchncode";
    public static String PATCHNAME    = "patchname";
    public static String PATCHDESC    = "patchdesc";
    public static String PATCHLEVEL   = "patchlevel";
    public static String HASINSTALLED = "hasinstalled";
    public static String INSTALLMESSAGE = "installmessage";

    public static String DPATCHCODE   = "dpatchcode";
    public static String DPATCHNAME   = "dpatchname";

    public static String PROVIDER     = "provider";
    public static String DOWNLOADLINK = "downloadlink";
    public static String ISFAILED     = "isfailed";
    public static String FAILMESSAGE  = "failmessage";
    public static String FILEMESSAGE  = "filemessage";
    public static String ISMARKED     = "ismarked";

    public static String INSTALLTIME     = "installtime";
    public static String INTEGRATIONTIME = "integrationtime";

    public static String BATCHMESSAGE    = "batchmessage";
    public static String EXTINFO       = "extinfo";
    public static String DISKINFO       = "diskinfo";

    /**
     * SERVERINFO, NCHOME and CHECK are not in the column list that getFiledNames builds.
     */
    public static String SERVERINFO       = "serverinfo";
    public static String NCHOME  = "nchome";
    public static String CHECK  = "check";

    private Long scanid;
    private Long recordid;
    private Long resultid;
    private String patchid;
    private String patchcode;
    private String patchncode;
    private String patchname;
    private String patchdesc;
    private Integer patchlevel;
    private Integer hasinstalled;
    private String installmessage;
    private String dpatchcode;
    private String dpatchname;

    private String provider;
    private String downloadlink;
    private String isfailed;
    private String failmessage;
    private String filemessage;
    private String ismarked;
    private String installtime;
    private String integrationtime;
    private String batchmessage;
    private String extinfo;
    private String diskinfo;
    private Long serverid;
    private String serverinfo;
    private String nchome;
    /**
     * Linked patch object. No column constant names it, so it never appears in the getFiledNames
     * list.
     */
    private PatchVO patch;
    private boolean check;

    /**
     * Builds the list in a fixed order, with DEF1 to DEF5 and TS after the patch columns. The last
     * entry is the TS name with no trailing comma.
     */
    public static String getFiledNames(){
        return
                SCANID + "," +
                        RECORDID + "," +
                        RESULTID + "," +
                        PATCHID + "," +
                        PATCHCODE + "," +
                        PATCHNCODE + "," +
                        PATCHNAME + "," +
                        PATCHDESC + "," +
                        PATCHLEVEL + "," +
                        HASINSTALLED + "," +
                        INSTALLMESSAGE + "," +
                        DPATCHCODE + "," +
                        DPATCHNAME + "," +
                        PROVIDER + "," +
                        DOWNLOADLINK + "," +
                        ISFAILED + "," +
                        FAILMESSAGE + "," +
                        FILEMESSAGE + "," +
                        ISMARKED + "," +
                        INSTALLTIME + "," +
                        INTEGRATIONTIME + "," +
                        BATCHMESSAGE + "," +
                        EXTINFO + "," +
                        DISKINFO + "," +
                        DEF1 + "," +
                        DEF2 + "," +
                        DEF3 + "," +
                        DEF4 + "," +
                        DEF5 + "," +
                        TS + ""
                ;
    }

    public InspectResultPatchVO(){

    }

    /**
     * Starts a row for a result with ismarked set to "N". scanid, hasinstalled and patchlevel stay
     * null, so they must be set before compareTo is used on this object.
     */
    public InspectResultPatchVO(Long recordid, Long resultid){
        this.recordid = recordid;
        this.resultid = resultid;
        this.ismarked = "N";
    }

    /**
     * The order is resultid ascending, then install state, then patchlevel descending, then scanid
     * ascending. All four values must be non-null on both objects, because the Integer unboxing
     * and Long compareTo calls would otherwise throw NullPointerException.
     */
    @Override
    public int compareTo(InspectResultPatchVO result) {
        int i  = resultid.compareTo(result.getResultid());
        if (i == 0) {
            int j = 0;
            // when both install states are 3 or 4 the order is ascending, otherwise descending
            if(((result.getHasinstalled() == 3 || result.getHasinstalled() == 4) &&
                    (hasinstalled == 3 || hasinstalled == 4)) ) {
                // Example: states 3 and 4 compare ascending, so the row with 3 sorts before the
                // row with 4.
                j = Integer.compare(hasinstalled, result.getHasinstalled());
            } else {
                // Example: states 1 and 3 compare descending, so the row with 3 sorts before the
                // row with 1.
                j = Integer.compare(result.getHasinstalled(), hasinstalled);
            }
            if (j == 0) {
                // The arguments are reversed, so a higher patchlevel sorts first.
                int k = Integer.compare(result.getPatchlevel(), patchlevel);
                if (k == 0) {
                    // The last tie-break on scanid puts rows with equal result, state and level in
                    // ascending scan order.
                    return scanid.compareTo(result.getScanid());
                }
                return k;
            }
            return j;
        }
        return i;
    }
}
