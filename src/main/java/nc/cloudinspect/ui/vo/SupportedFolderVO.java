package nc.cloudinspect.ui.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

/**
 * @description SupportedFolderVO.java
 */
@Data
@XStreamAlias("support")
public class SupportedFolderVO {
    /**
     * 目录名称
     */
    @XStreamAlias("folder")
    private String folder;
}
