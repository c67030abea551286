package nc.cloudinspect.service.umpvo;

import java.io.Serializable;

import lombok.Data;

/**
 * 应用服务器已安装模块，read by the agent from the install history.
 */
@Data
public class InstalledModuleVO implements Serializable {
	private static final long serialVersionUID = 1L;
	private String code;// 模块编码
	private String name;// 模块名称
	private String realVersion;// 模块版本
	private String moduledir;// 模块目录
}
