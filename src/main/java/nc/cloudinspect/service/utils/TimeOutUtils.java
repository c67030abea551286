/*
 * Supplies HTTP connect and read timeouts. Each getter reads the properties file again, so a
 * changed value applies to the next request without a restart.
 */
package nc.cloudinspect.service.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * HTTP 超时设置，读取工作目录下的 config/timeout.properties（单位毫秒，0 为不超时）：
 * <pre>
 * connectTimeout=连接超时，默认 60000
 * readTimeout=读取超时，默认 300000
 * </pre>
 * 文件或键不存在、值不是非负整数时使用默认值。
 */
public class TimeOutUtils {
	private static Logger logger = LogManager.getLogger(TimeOutUtils.class);

	public static final String TIMEOUT_FILE = "config/timeout.properties";

	public static final int DEFAULT_CONNECT_TIMEOUT = 60000;
	public static final int DEFAULT_READ_TIMEOUT = 300000;

	/**
	 * 连接超时（毫秒）
	 */
	public static int getConnectionTimeOut() {
		return getValue("connectTimeout", DEFAULT_CONNECT_TIMEOUT);
	}

	/**
	 * 读取超时（毫秒）
	 */
	public static int getReadTimeOut() {
		return getValue("readTimeout", DEFAULT_READ_TIMEOUT);
	}

	private static int getValue(String key, int defaultValue) {
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(TIMEOUT_FILE)) {
			prop.load(in);
		} catch (Exception e) {
			// A missing or unreadable file falls back quietly to the default. Only values that
			// fail to parse are logged.
			return defaultValue;
		}
		String value = StringUtils.trim(prop.getProperty(key));
		if (StringUtils.isEmpty(value)) {
			return defaultValue;
		}
		try {
			int timeout = Integer.parseInt(value);
			// A negative number falls back to the default without a log entry, while 0 is passed
			// through and means no timeout. For example, readTimeout=-1 gives 300000.
			return timeout < 0 ? defaultValue : timeout;
		} catch (NumberFormatException e) {
			logger.error("超时配置【" + TIMEOUT_FILE + "】中 " + key + " 的值【" + value + "】有误，使用默认值 " + defaultValue);
			return defaultValue;
		}
	}
}
