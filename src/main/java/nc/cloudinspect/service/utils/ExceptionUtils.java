package nc.cloudinspect.service.utils;

/**
 * 异常工具：通用方法继承自 commons-lang3 的 ExceptionUtils
 */
public class ExceptionUtils extends org.apache.commons.lang3.exception.ExceptionUtils {

	/**
	 * 可展示给用户的异常信息：取异常（无 message 时取类名描述），并去掉其中 URL 的查询参数，
	 * 以免把请求中加密的密钥、路径等参数带到界面上
	 */
	public static String getMaskMessage(Throwable e) {
		String msg = StringUtils.getExceptionMsg(e);
		return msg.replaceAll("(https?://[^\\s?]*)\\?\\S*", "$1");
	}
}
