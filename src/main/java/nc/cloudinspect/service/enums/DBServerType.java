/*
 * Names the supported database server kinds with their display texts, and getAllDBServerTypeDesc
 * returns those texts in declaration order. DBServerVersion compares against these display texts,
 * not the enum names, when it picks versions.
 */
package nc.cloudinspect.service.enums;

public enum DBServerType {
    Oracle("Oracle数据库"),
    SqlServer("SqlServer数据库");

    private String desc;

    private DBServerType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
    
    public static String[] getAllDBServerTypeDesc(){
        DBServerType[] dbServerTypeArray = DBServerType.values();
        int length = dbServerTypeArray.length;
        String[] descArray = new String[length];
        for(int i=0; i<length; i++){
            descArray[i] = dbServerTypeArray[i].getDesc();
        }
        return descArray;
    }
}
