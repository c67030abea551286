/*
 * Names the patch styles as string constants. NeedAddPathRecord returns true only for
 * "commoninstall", compared ignoring case, so "COMMONINSTALL" also matches. Null and every other
 * style, including commoninstall_unrollback, give false.
 */
package nc.cloudinspect.service.vo;

public class PatchStyle {

    public static String UMP = "UMP";
    public static String COMMONISNTALL = "commoninstall";
    public static String COMMONISNTALL_UNROLLBACK = "commoninstall_unrollback";
    public static String CQ = "CQ";//补丁查询页面手工录入补丁
    public static String CQ_IMPORT = "CQ_import";//Excel导入补丁
    public static String ISM = "ISM";//标准产品
    public static String HANDWORK = "handwork";
    public static String CLIENT = "client";
    public static String JIRA = "JIRA";

    public static Boolean NeedAddPathRecord(String patchstyle){
        Boolean is = false;
        if(PatchStyle.COMMONISNTALL.equalsIgnoreCase(patchstyle)){
            is = true;
        }
        return is;
    }

}
