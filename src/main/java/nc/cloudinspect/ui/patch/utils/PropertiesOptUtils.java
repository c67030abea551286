/*
 * Reads and writes key/value properties files. Every operation starts from readProperties, which
 * goes through ConfigureParserUtils and falls back to an empty Properties when the file is missing
 * or unreadable, so reads never return null maps.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;

import nc.cloudinspect.service.utils.ConfigureParserUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * properties配置文件（如config/config.properties）的读写，路径相对于工作目录
 */
public class PropertiesOptUtils {

	private static Logger logger = LogManager.getLogger(PropertiesOptUtils.class);

	/**
	 * 读取配置文件的全部键值；文件不存在或读取失败时返回空Map
	 */
	public static HashMap<String, String> getAllProperties(String filePath) {
		HashMap<String, String> map = new HashMap<String, String>();
		Properties p = readProperties(filePath);
		for (String key : p.stringPropertyNames()) {
			map.put(key, p.getProperty(key));
		}
		return map;
	}

	/**
	 * 读取配置文件中指定键的值，不存在时返回null
	 */
	public static String getValueByKey(String filePath, String key) {
		// A missing file or an unreadable one returns null, the same as an absent key.
		return readProperties(filePath).getProperty(key);
	}

	/**
	 * 写入（新增或修改）配置文件中的一个键值，其他键值保留
	 */
	public static void writeProperties(String filePath, String key, String value) {
		// The whole file is rewritten from the loaded set: Properties.store keeps no original
		// comments or key order and adds a timestamp comment.
		Properties p = readProperties(filePath);
		p.setProperty(key, value);
		File file = new File(filePath);
		// Missing parent directories are created first; a path without a parent is written in the
		// working directory.
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, null);
		} catch (Exception e) {
			// Write errors are only logged, so callers cannot tell whether the value was saved.
			logger.error("写入配置文件【" + filePath + "】失败：" + e.getMessage(), e);
		}
	}

	private static Properties readProperties(String filePath) {
		Properties p = null;
		if (new File(filePath).isFile()) {
			p = new ConfigureParserUtils(filePath).getProperties(filePath);
		}
		return p == null ? new Properties() : p;
	}
}
