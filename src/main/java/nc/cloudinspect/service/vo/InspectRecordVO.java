/*
 * Describes one inspection record as a value object: the static strings name the columns of the
 * inspect_record table, and the instance fields hold one row's values under matching names.
 * getFiledNames joins those column names with the base columns inherited from BaseVO into one
 * comma-separated list. Each field gets its getter from Lombok and a hand-written setter.
 * resultList holds the related InspectResultVO children and is not part of the column list.
 */
package nc.cloudinspect.service.vo;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Lombok's generated equals and hashCode first consult BaseVO's versions, then compare every
 * instance field declared here, including resultList. The static column names take no part.
 */
@EqualsAndHashCode(callSuper = true)
public class InspectRecordVO extends BaseVO {


    /**
     * Table name that goes with the column-name constants below; each constant's text equals the
     * name of the instance field it describes.
     */
    public static String TABLENAME = "inspect_record";

    public static String RECORDID ="recordid";

    public static String MODELID ="modelid";

    public static String SERVERIDS ="serverids";

    public static String DBSERVERIP ="dbserverip";

    public static String TYPE ="type";

    public static String ITEMS ="items";

    public static String MODELINFO ="modelinfo";

    public static String SCORE ="score";

    public static String INSPECTTIME ="inspecttime";

    public static String STARTTIME ="starttime";

    public static String ENDTIME ="endtime";

    public static String REPORTDIR ="reportdir";

    public static String REPORTFILE ="reportfile";

    public static String ISUPLOADED ="isuploaded";

    public static String ISREPAIRED ="isrepaired";

    public static String STATUS ="status";

    public static String PK_ORGS ="pk_orgs";
    public static String CHECKYEAR ="checkyear";

    public static String CHECKMONTH ="checkmonth";

    public static String COMPAREYEAR ="compareyear";

    public static String COMPAREMONTH ="comparemonth";

    public static String NCVERSION ="ncversion";

    public static String SERVICENUM ="servicenum";

    public static String SERVICEPWD ="servicepwd";

    public static String LINKMAN ="linkman";

    public static String LINKPHONE ="linkphone";

    public static String LINKMAIL ="linkmail";

    public static String OFFLINEID ="offlineid";

    public static String DSPID ="dspid";

    public static String ISFEEDBACK ="isfeedback";

    public static String CANUPLOAD ="canupload";

    public static String SPVERSION ="spversion";






    /**
     * Builds the column list afresh from the current static values on each call, so it reflects
     * any reassignment of those strings.
     */
    public static String getFiledNames() {

        // Produces 38 names in a fixed order: the 32 constants of this class, then BaseVO's DEF1
        // to DEF5 and TS. Separators appear only between names, so the result starts
        // "recordid,modelid,serverids," and has no trailing comma. A new column must be added both
        // here and as a constant, or it will be missing from the list.
        return RECORDID+","+MODELID+","+SERVERIDS+","+DBSERVERIP+","+TYPE+","+ITEMS+","+MODELINFO+","+SCORE+","+INSPECTTIME+","+STARTTIME+","+ENDTIME+","+REPORTDIR+","+REPORTFILE+","+ISUPLOADED+","+ISREPAIRED+","+STATUS+","+PK_ORGS
                +","+ CHECKYEAR+","+CHECKMONTH+","+COMPAREYEAR+","+COMPAREMONTH+","+ NCVERSION+","+SERVICENUM+","+SERVICEPWD+","+LINKMAN
                +","+LINKPHONE+","+LINKMAIL+","+OFFLINEID+","+DSPID+","+ISFEEDBACK+","+ CANUPLOAD+","+SPVERSION+","+BaseVO.DEF1+","+BaseVO.DEF2+","+BaseVO.DEF3+","+BaseVO.DEF4
                +","+BaseVO.DEF5+","+ BaseVO.TS;
    }

    /**
     * Uses Long for the two id columns and boxed types elsewhere, so each can hold null for a
     * value that was never set.
     */
    @Getter
    private Long recordid;
    @Getter
    private Long modelid;
    @Getter
    private String serverids;
    @Getter
    private String dbserverip;
    @Getter
    private String type;
    @Getter
    private String items;
    @Getter
    private String modelinfo;
    @Getter
    private String score;
    /**
     * The time values, including the year and month pairs below, are kept as plain strings; the
     * class neither parses nor checks their format.
     */
    @Getter
    private String inspecttime;
    @Getter
    private String starttime;
    @Getter
    private String endtime;
    @Getter
    private String reportdir;
    @Getter
    private String reportfile;
    /**
     * Yes/no style values such as isuploaded, isrepaired, isfeedback and canupload are stored as
     * strings rather than booleans, so comparisons must use whatever text the table holds.
     */
    @Getter
    private String isuploaded;
    @Getter
    private String isrepaired;
    /**
     * status is the only Integer column, so a setter caller passing null leaves it unset rather
     * than zero.
     */
    @Getter
    private Integer status;
    @Getter
    private String pk_orgs;
    @Getter
    private String checkyear;
    @Getter
    private String checkmonth;
    @Getter
    private String compareyear;
    @Getter
    private String comparemonth;
    @Getter
    private String ncversion;
    @Getter
    private String servicenum;
    @Getter
    private String servicepwd;
    @Getter
    private String linkman;
    @Getter
    private String linkphone;
    @Getter
    private String linkmail;
    @Getter
    private String offlineid;
    @Getter
    private String dspid;
    @Getter
    private String isfeedback;
    @Getter
    private String canupload;
    @Getter
    private String spversion;
    /**
     * Child results kept beside the row; getFiledNames leaves this out, so it is not one of the
     * listed columns.
     */
    @Getter
    private List<InspectResultVO> resultList;




    /**
     * Each setter only assigns its field, with no checks or conversion, so null and empty values
     * are kept as given.
     */
    public void setRecordid(Long recordid) {
        this.recordid = recordid;
    }
    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }
    public void setServerids(String serverids) {
        this.serverids = serverids;
    }
    public void setDbserverip(String dbserverip) {
        this.dbserverip = dbserverip;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setItems(String items) {
        this.items = items;
    }
    public void setModelinfo(String modelinfo) {
        this.modelinfo = modelinfo;
    }
    public void setScore(String score) {
        this.score = score;
    }
    public void setInspecttime(String inspecttime) {
        this.inspecttime = inspecttime;
    }
    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }
    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }
    public void setReportdir(String reportdir) {
        this.reportdir = reportdir;
    }
    public void setReportfile(String reportfile) {
        this.reportfile = reportfile;
    }
    public void setIsuploaded(String isuploaded) {
        this.isuploaded = isuploaded;
    }
    public void setIsrepaired(String isrepaired) {
        this.isrepaired = isrepaired;
    }
    public void setStatus(Integer status) {
        this.status = status;
    }
    public void setPk_orgs(String pk_orgs) {
        this.pk_orgs = pk_orgs;
    }
    public void setCheckyear(String checkyear) {
        this.checkyear = checkyear;
    }
    public void setCheckmonth(String checkmonth) {
        this.checkmonth = checkmonth;
    }
    public void setCompareyear(String compareyear) {
        this.compareyear = compareyear;
    }
    public void setComparemonth(String comparemonth) {
        this.comparemonth = comparemonth;
    }
    public void setNcversion(String ncversion) {
        this.ncversion = ncversion;
    }
    public void setServicenum(String servicenum) {
        this.servicenum = servicenum;
    }
    public void setServicepwd(String servicepwd) {
        this.servicepwd = servicepwd;
    }
    public void setLinkman(String linkman) {
        this.linkman = linkman;
    }
    public void setLinkphone(String linkphone) {
        this.linkphone = linkphone;
    }
    public void setLinkmail(String linkmail) {
        this.linkmail = linkmail;
    }
    public void setOfflineid(String offlineid) {
        this.offlineid = offlineid;
    }
    public void setDspid(String dspid) {
        this.dspid = dspid;
    }
    public void setIsfeedback(String isfeedback) {
        this.isfeedback = isfeedback;
    }
    public void setCanupload(String canupload) {
        this.canupload = canupload;
    }
    public void setSpversion(String spversion) {
        this.spversion = spversion;
    }
    /**
     * Stores the caller's list reference as given, so later changes the caller makes to that list
     * show through getResultList.
     */
    public void setResultList(List<InspectResultVO> resultList) {
        this.resultList = resultList;
    }

    /**
     * Relies on BaseVO's no-argument constructor; every field here stays null until a setter
     * assigns it.
     */
    public InspectRecordVO() {
        super();
    }

}
