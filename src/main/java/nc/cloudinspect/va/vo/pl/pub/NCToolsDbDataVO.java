/*
 * Holds one database information record; Lombok @Data generates the accessors, equals, hashCode
 * and toString, and underscore names become getters such as getProduct_code.
 */
package nc.cloudinspect.va.vo.pl.pub;

import java.io.Serializable;

import lombok.Data;

/*
 *
 * 数据库信息表:VO
 *
 */
@Data
public class NCToolsDbDataVO implements Serializable{
    private static final long serialVersionUID = 1L;
    
    private String dbid;

    private String product_code;

    private String pk_tools_dbinfo;

    private String ts;

    private String def1;

    private String def2;

    private String def3;

    private String def4;

    private String def5;

}
