/*
 * One version element of the register: a checker class name and a text flag that turns the source
 * check on.
 */
package nc.cloudinspect.ui.patch.validjudge;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

@Data
@XStreamAlias("version")
public class SupportedVersionVO {
    
    @XStreamAlias("classname")
    private String className;
    
    @XStreamAlias("ifneedsourcecheck")
    private String ifNeedSourceCheck;
    
}
