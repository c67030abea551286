/*
 * Maps one detailFileInfo XML element for XStream: a filename child plus any number of
 * baselineFileInfo elements, written side by side with no wrapping list element. Lombok @Data
 * supplies the accessors, equals, hashCode and toString.
 */
package nc.cloudinspect.ui.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

/**
 * <p>
 * 二级操作对象
 */
@XStreamAlias(value = "detailFileInfo")
@Data
public class DetailFileInfoVO {
    /**
     * 文件名
     */
    @XStreamAlias(value = "filename")
    private String filename;
    /**
     * 文件比对信息
     */
    @XStreamImplicit(itemFieldName = "baselineFileInfo")
    private List<BaselineFileInfoVO> baselineFileInfo;

    public DetailFileInfoVO() {
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list also show up here.
     */
    public DetailFileInfoVO(String filename, List<BaselineFileInfoVO> baselineFileInfo) {
        this.filename = filename;
        this.baselineFileInfo = baselineFileInfo;
    }
}
