/*
 * Holds one row of the "module" table, filled from a patch-client module DTO. The static
 * column-name constants are joined by getFiledNames with the DEF1 to DEF5 and TS names inherited
 * from BaseVO to give a comma-separated column list. toString shows only the module name.
 */
package nc.cloudinspect.service.vo;

import com.galnovex.sop.patch.client.dto.ModuleDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import nc.cloudinspect.service.utils.DateUtils;

@EqualsAndHashCode(callSuper = true)
@Data
@NoArgsConstructor
public class ModuleVO extends BaseVO {

    public static String TABLENAME = "module";

    public static String PK = "pk";
    public static String CODE = "code";
    public static String NAME = "name";
    public static String PPK = "ppk";
    public static String PNAME = "pname";
    public static String VCODE = "vcode";
    public static String VNAME = "vname";


    /**
     * Returns "pk,code,name,ppk,pname,vcode,vname," followed by the inherited DEF1 to DEF5 and TS
     * names, with no trailing comma.
     */
    public static String getFiledNames(){
        return  PK+","
                +CODE+","
                +NAME+","
                +PPK+","
                +PNAME+","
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
        // Only the name is shown, so this is null when the name is unset.
        return name;
    }

    private String pk;
    private String code;
    private String name;
    private String ppk;
    private String pname;
    private String vcode;
    private String vname;

    /**
     * Code and name are upper-cased, so a code "ab" is stored as "AB", and a null code or name
     * throws NullPointerException. ts is stamped with the current date string from DateUtils.
     */
    public ModuleVO(ModuleDto module){
        setPk(module.getId());
        setCode(module.getCode().toUpperCase());
        setName(module.getName().toUpperCase());
        setPpk(module.getPkDomain());
        setPname(module.getDomainName());
        setVcode(module.getVersionCode());
        setVname(module.getVersionName());
        setTs(DateUtils.getDateString());
    }

}
