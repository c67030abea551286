/*
 * Gathers constants used across the application: directory names, yes/no flags, status codes, a
 * row limit, remote path segments, user tip messages and patch descriptor file names.
 */
package nc.cloudinspect.service.vo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description 常量
 */
public class ConstantVO {
	public static final String PRODUCT_CODE = "cloudInspect";

	public static final String REPORT_BASE_DIR = "report";

	public static final String DOWNLOAD_BASE_DIR = "download";

	public static final String TARGET_METHOD = "execTarget";

	public static final String YES = "Y";

	public static final String NO = "N";

	/**
	 * The expiry pair and the success pair both use 0 and 1, so a status value means something
	 * only alongside the pair it is compared against.
	 */
	public static final int STATUS_NOT_EXPIRED = 0;

	public static final int STATUS_EXPIRED = 1;

	public static final int STATUS_SUCCESS = 0;

	public static final int STATUS_FAILURE = 1;
	
	public static final int SUCCESS_CODE = 200;

	public static final int MAX_ROWS = 100000;

	public static final String DSPURL = "https://dsp.vendor.example/";
	/**
	 * These segments are relative and end with a slash, so a following segment can be appended
	 * directly.
	 */
	public static final String DSPINSPECTPATH = "sysback/inspect/inspect/client/";
	public static final String DSPPATCHPATH = "sysback/patch/client/";
	public static final String AGENTPATH ="service/";

	public static final String TEMP_DIR_PATH = "TempData";

	/**
	 * Double-brace initialisation fills an anonymous HashMap subclass, which is then wrapped
	 * read-only, so any put throws UnsupportedOperationException. It maps 0 to the success text
	 * and 1 to the failure text.
	 */
	public static final Map<Integer, String> ReturnStatusMap = Collections.unmodifiableMap(new HashMap<Integer, String>() {
		private static final long serialVersionUID = 1L;
		{
			this.put(STATUS_SUCCESS, "成功");
			this.put(STATUS_FAILURE, "失败");
		}
	});

	public static final String PATCH_VALID_TIP = "补丁格式校验失败，不是有效补丁；请联系提供补丁的研发老师，重新提供符合规范的补丁！";
	public static final String PATCH_VALID_IGNORE = "PATCH_VALID_IGNORE";
	public static final String LOG_TIP = "请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
	public static final String NET_TIP = "麻烦联系网络管理员检查下云巡检客户端与服务端之间的网络环境，抓取数据包分析下导致异常的原因！";

	public static final String PatchDescxml = "PatchDesc.xml";// 描述文件名
    public static final String ProjectIDxml = "ProjectID.xml";// 版本类型文件
    public static final String PatchFileInfosxml = "patchfileInfos.xml" ;// 更新文件信息
	
	
}
