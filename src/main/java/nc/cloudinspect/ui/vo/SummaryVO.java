package nc.cloudinspect.ui.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description 工程总结果总VO
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XStreamAlias("summary")
public class SummaryVO {
    /**
     * 文件对应报错问题集合信息
     */
    @XStreamImplicit(itemFieldName = "detailFileInfo")
    private List<DetailFileInfoVO> detailFileInfo;
}
