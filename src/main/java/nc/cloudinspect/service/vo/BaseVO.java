/*
 * Supplies five spare def columns and a ts column to subclass VOs, both as static column-name
 * constants and as fields with @Data accessors.
 */
package nc.cloudinspect.service.vo;

import lombok.Data;

/**
 * @Description 值对象基类
 */
@Data
public class BaseVO {
	
    public static String DEF1 = "def1";
    public static String DEF2 = "def2";
    public static String DEF3 = "def3";
    public static String DEF4 = "def4";
    public static String DEF5 = "def5";
    public static String TS = "ts";
    
    private String def1;
    private String def2;
    private String def3;
    private String def4;
    private String def5;
    private String ts;

}
