/*
 * Serializable pair of text settings whose getters, setters, equals and hashCode Lombok generates.
 */
package nc.cloudinspect.service.umpvo;

import java.io.Serializable;

import lombok.Data;

@Data
public class MasterSettingProp implements Serializable {
	private static final long serialVersionUID = 1L;
	private String propSource;//啥来源
	private String needConflictDetect;//是否进行冲突检查
}
