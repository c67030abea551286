/*
 * Lists audit-trail settings, each with the text form used for it; the extended variants join two
 * words with a comma, as in "DB,EXTENDED". getAllAuditTrailDesc builds a new list of those texts
 * in declaration order, from NONE to XML,EXTENDED.
 */
package nc.cloudinspect.service.enums;

import java.util.ArrayList;
import java.util.List;

public enum AuditTrail {
    NONE("NONE"),
    OS("OS"),
    DB("DB"),
    DBE("DB,EXTENDED"),
    XML("XML"),
    XMLE("XML,EXTENDED");
    
    private String desc;

    private AuditTrail(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public static List<String> getAllAuditTrailDesc(){
        AuditTrail[] auditTrailArray = AuditTrail.values();
        List<String> descList = new ArrayList<String>();
        for(AuditTrail auditTrail : auditTrailArray){
            descList.add(auditTrail.getDesc());
        }
        return descList;
    }
}
