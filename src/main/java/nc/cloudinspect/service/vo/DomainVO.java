/*
 * Row object for the domain table, built from a cloud DomainDto and stamped with the local time in
 * ts. The column-name constants, followed by BaseVO's DEF1–DEF5 and TS, give getFiledNames its
 * column order.
 */
package nc.cloudinspect.service.vo;

import com.galnovex.sop.patch.client.dto.DomainDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import nc.cloudinspect.service.utils.DateUtils;

/**
 * 领域，table domain filled from the cloud's product domains.
 */
@EqualsAndHashCode(callSuper = true)
@Data
@NoArgsConstructor
public class DomainVO extends BaseVO {

    public static String TABLENAME = "domain";

    public static String PK = "pk";
    public static String CODE = "code";
    public static String NAME = "name";
    public static String VCODE = "vcode";
    public static String VNAME = "vname";

    /**
     * Comma-separated column list: this class's five columns, then DEF1–DEF5 and TS.
     */
    public static String getFiledNames(){
        return  PK+","
                +CODE+","
                +NAME+","
                +VCODE+","
                +VNAME+","
                +DEF1+","
                +DEF2+","
                +DEF3+","
                +DEF4+","
                +DEF5+","
                +TS;
    }

    @Override
    public String toString() {
        // Only the name shows wherever the object is turned into text. A VO with no name gives
        // null.
        return name;
    }

    private String pk;
    private String code;
    private String name;
    private String vcode;
    private String vname;

    public DomainVO(DomainDto domain){
        setPk(domain.getId());
        setCode(domain.getCode());
        setName(domain.getName());
        setVcode(domain.getVersionCode());
        setVname(domain.getVersionName());
        // ts records when this object was built locally, not a time taken from the cloud.
        setTs(DateUtils.getDateString());
    }

}
