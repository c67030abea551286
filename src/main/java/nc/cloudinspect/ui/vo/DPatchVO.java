package nc.cloudinspect.ui.vo;

import lombok.Data;

import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.PatchVO;

/**
 * 依赖补丁tableView值对象，按补丁编码排序
 */
@Data
public class DPatchVO implements Comparable<DPatchVO> {

	/**
	 * Keys equal the field names, as PropertyValueFactory looks the getters up by them.
	 */
	public static String CODE = "code";
	public static String NAME = "name";
	public static String STATUS = "status";

	private String code;    //补丁编码
	private String name;    //补丁名称
	private String status;  //安装状态
	private PatchVO pvo;    //云端补丁信息，未获取到时为null

	@Override
	public int compareTo(DPatchVO o) {
		return StringUtils.compare(this.getCode(), o.getCode());
	}
}
