/*
 * Holds one row of patch_md5_info, which records an MD5 value for a file path within a patch code.
 * getFiledNames gives patchcode, filepath and md5, then the inherited DEF1 to DEF5 and TS,
 * separated by commas.
 */
package nc.cloudinspect.service.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PatchMD5InfoVO extends BaseVO {

    public static String TABLENAME = "patch_md5_info";

    public static String PATCHCODE = "patchcode";
    public static String FILEPATH = "filepath";
    public static String MD5 = "md5";

    public static String getFiledNames(){
        return PATCHCODE+","
                +FILEPATH+","
                +MD5+","
                +DEF1+","
                +DEF2+","
                +DEF3+","
                +DEF4+","
                +DEF5+","
                +TS;
    }

    private String patchcode;
    private String filepath;
    private String md5;
}
