/*
 * Names the kinds of check targets with their display texts, and maps a display text back to a
 * numeric index.
 */
package nc.cloudinspect.service.enums;

import nc.cloudinspect.service.utils.StringUtils;

public enum TargetType {
    TECH("技术体检指标"),
    APP("应用体检指标"),
    SAPP("高级应用体检指标"),
    PATCH("安全检测指标"),
    ULTTECH("旗舰版技术体检指标");
    
    private String desc;
    
    private TargetType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
    
    /**
     * Returns 1 to 5 in declaration order, which is one more than the ordinal, so "应用体检指标" gives
     * 2. Null or any text that matches no constant gives 0.
     */
    public static int getIndexByDesc(String desc) {
    	if(StringUtils.equals(TECH.getDesc(), desc)) {
    		return 1;
    	}else if(StringUtils.equals(APP.getDesc(), desc)) {
    		return 2;
    	}else if(StringUtils.equals(SAPP.getDesc(), desc)) {
    		return 3;
    	}else if(StringUtils.equals(PATCH.getDesc(), desc)) {
    		return 4;
    	}else if(StringUtils.equals(ULTTECH.getDesc(), desc)) {
    		return 5;
    	}else {
    		return 0;
    	}
    }
}
