/*
 * Names the middleware kinds with their display texts; getAllMiddleWareTypeDesc builds a fresh
 * array of those texts in declaration order, giving [NC中间件, WAS中间件].
 */
package nc.cloudinspect.service.enums;

public enum MiddleWareType {
    // NC中间件
    NC("NC中间件"),
    // WAS中间件
    WAS("WAS中间件");

    private String desc;

    private MiddleWareType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
    
    public static String[] getAllMiddleWareTypeDesc(){
        MiddleWareType[] typeArray = MiddleWareType.values();
        int length = typeArray.length;
        String[] descArray = new String[length];
        for(int i=0; i<length; i++){
            descArray[i] = typeArray[i].getDesc();
        }
        return descArray;
    }
}
