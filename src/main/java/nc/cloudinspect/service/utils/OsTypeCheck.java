/*
 * Reads os.name once at class load. A missing property counts as not Windows.
 */
package nc.cloudinspect.service.utils;

/**
 * 操作系统类型判断
 */
public class OsTypeCheck {

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

	/**
	 * 当前是否为 Windows 系统
	 */
	public static boolean isWindows() {
		return OS_NAME.startsWith("windows");
	}
}
