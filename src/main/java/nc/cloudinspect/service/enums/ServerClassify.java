/*
 * Separates servers into test use and production use, each with its display text.
 * getAllServerClassifyDesc returns a fresh array of those texts in declaration order, with the
 * test server first.
 */
package nc.cloudinspect.service.enums;

public enum ServerClassify {
    TESTSERVER("测试服务器"),
    PRODUCTSERVER("正式服务器");

    private String desc;

    private ServerClassify(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
    
    public static String[] getAllServerClassifyDesc(){
        ServerClassify[] serverClassifyArray = ServerClassify.values();
        int length = serverClassifyArray.length;
        String[] descArray = new String[length];
        for(int i=0; i<length; i++){
            descArray[i] = serverClassifyArray[i].getDesc();
        }
        return descArray;
    }
}
