/*
 * XStream maps this to a baselineFileInfo element carrying patchpk, ismerge and md5 as attributes;
 * Lombok @Data supplies accessors, equals, hashCode and toString.
 */
package nc.cloudinspect.ui.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import lombok.Data;

@XStreamAlias("baselineFileInfo")
@Data
public class BaselineFileInfoVO {
	@XStreamAsAttribute
	private String patchpk;
	@XStreamAsAttribute
	private boolean ismerge;
	@XStreamAsAttribute
	private String md5;
	
	public BaselineFileInfoVO() {
		super();
	}

	/**
	 * pkPatch fills patchpk.
	 */
	public BaselineFileInfoVO(String pkPatch, boolean ismerge, String md5) {
		super();
		this.patchpk = pkPatch;
		this.ismerge = ismerge;
		this.md5 = md5;
	}
	
	
}
