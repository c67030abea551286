/*
 * Builds the java.net.Proxy used for cloud requests from a properties file that is read again on
 * every call, so edits apply without a restart.
 */
package nc.cloudinspect.service.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 访问云端的代理设置，读取工作目录下的 config/proxy.properties（每次调用时读取）：
 * <pre>
 * proxyHost=代理服务器地址（为空或文件不存在时不使用代理）
 * proxyPort=代理端口，默认 8080
 * proxyType=HTTP 或 SOCKS，默认 HTTP
 * </pre>
 */
public class ProxyUtils {
	private static Logger logger = LogManager.getLogger(ProxyUtils.class);

	public static final String PROXY_FILE = "config/proxy.properties";

	/**
	 * 配置的代理；未配置或配置有误时返回 null（调用方直连）
	 */
	public static Proxy getProxy() {
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(PROXY_FILE)) {
			prop.load(in);
		} catch (Exception e) {
			// A missing or unreadable file quietly means a direct connection. Only bad port values
			// are logged.
			return null;
		}
		String host = StringUtils.trim(prop.getProperty("proxyHost"));
		if (StringUtils.isEmpty(host)) {
			return null;
		}
		try {
			int port = Integer.parseInt(prop.getProperty("proxyPort", "8080").trim());
			String type = prop.getProperty("proxyType", "HTTP").trim();
			Proxy.Type proxyType = "SOCKS".equalsIgnoreCase(type) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
			// createUnresolved leaves the DNS lookup of the proxy host to connection time. Any
			// proxyType other than SOCKS, ignoring case, gives HTTP. A non-numeric or out-of-range
			// port ends up in the catch.
			return new Proxy(proxyType, InetSocketAddress.createUnresolved(host, port));
		} catch (Exception e) {
			logger.error("代理配置【" + PROXY_FILE + "】有误，不使用代理：" + e.getMessage(), e);
			return null;
		}
	}
}
