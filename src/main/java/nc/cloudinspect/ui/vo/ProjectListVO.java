/*
 * XStream data class for a projectids element; each repeated projectid child becomes one list
 * string.
 */
package nc.cloudinspect.ui.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

@Data
@XStreamAlias("projectids")
public class ProjectListVO {

    @XStreamImplicit(itemFieldName="projectid")
    private List<String> projectid;

}
