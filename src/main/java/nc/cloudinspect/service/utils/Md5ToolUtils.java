/*
 * Instance helpers used in two steps: getByteFromFile reads the whole file into memory, then
 * hexString passes the bytes to DigestUtils.generateDigest. A null result from a failed read
 * should be checked before hashing.
 */
package nc.cloudinspect.service.utils;

import java.io.File;
import java.nio.file.Files;

import nc.cloudinspect.ui.patch.utils.DigestUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 文件 MD5 工具：读出文件字节，再求其 MD5 十六进制串
 */
public class Md5ToolUtils {
	private static Logger logger = LogManager.getLogger(Md5ToolUtils.class);

	/**
	 * 读取文件全部字节，读取失败记日志并返回 null
	 */
	public byte[] getByteFromFile(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * 字节数组的 32 位小写十六进制 MD5，与 DigestUtils 的文件摘要一致
	 */
	public String hexString(byte[] b) {
		return DigestUtils.generateDigest(b);
	}
}
