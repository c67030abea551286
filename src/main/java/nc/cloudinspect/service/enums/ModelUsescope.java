/*
 * Lists the scopes a check model can be used for, each with its display text, from the full check
 * (IMMEDIATELY) down to the security check (PATCH). getAllModelUsescopeDesc returns every text in
 * declaration order as a new array.
 */
package nc.cloudinspect.service.enums;

public enum ModelUsescope {
    IMMEDIATELY("全面体检"),
    TECH("技术环境体检"),
    APP("应用指标体检"),
    PATCH("安全检测");
    
    private String desc;

    private ModelUsescope(String desc) {
        this.desc = desc;
    }

    public static String[] getAllModelUsescopeDesc(){
        ModelUsescope[] modelUsescopeArray = ModelUsescope.values();
        int length = modelUsescopeArray.length;
        String[] descArray = new String[length];
        for(int i=0; i<length; i++){
            descArray[i] = modelUsescopeArray[i].getDesc();
        }
        return descArray;
    }
    
    /**
     * @return the desc
     */
    public String getDesc() {
        return desc;
    }

    /**
     * @param desc the desc to set
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }
    
}
