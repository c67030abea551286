/*
 * Hashes a string's UTF-8 bytes through DigestUtils.generateDigest. A null argument throws
 * NullPointerException at getBytes.
 */
package nc.cloudinspect.service.utils;

import java.nio.charset.StandardCharsets;

import nc.cloudinspect.ui.patch.utils.DigestUtils;

/**
 * 字符串 MD5 工具
 */
public class MD5Utils {

	/**
	 * 字符串（UTF-8）的 32 位小写十六进制 MD5
	 */
	public static String MD5Encrypt(String str) {
		return DigestUtils.generateDigest(str.getBytes(StandardCharsets.UTF_8));
	}
}
