/*
 * Separates application servers from database servers, each with a display text.
 * getAllServerTypeDesc returns a new array holding those texts in declaration order, with the
 * application server first.
 */
package nc.cloudinspect.service.enums;

public enum ServerType {
    APPSERVER("应用服务器"),
    DBSERVER("数据库服务器");

    private String desc;

    private ServerType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public static String[] getAllServerTypeDesc(){
        ServerType[] serverTypeArray = ServerType.values();
        int length = serverTypeArray.length;
        String[] descArray = new String[length];
        for(int i=0; i<length; i++){
            descArray[i] = serverTypeArray[i].getDesc();
        }
        return descArray;
    }
}
