package nc.cloudinspect.service.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import nc.cloudinspect.ui.patch.utils.DigestUtils;

/**
 * 存储值编码工具：encode/decode 为可逆编码（UTF-8 字节的 Base64），encodeByMD5 为单向 MD5 摘要
 */
public class EncodeUtils {

	/**
	 * 编码：UTF-8 字节的 Base64 文本，null 仍为 null
	 */
	public static String encode(String str) {
		if (str == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 解码：encode 的逆运算；MIME 解码器忽略文件末尾的换行等非 Base64 字符
	 */
	public static String decode(String str) {
		if (str == null) {
			return null;
		}
		return new String(Base64.getMimeDecoder().decode(str), StandardCharsets.UTF_8);
	}

	/**
	 * MD5 摘要：UTF-8 字节的 32 位小写十六进制 MD5
	 */
	public static String encodeByMD5(String str) {
		if (str == null) {
			return null;
		}
		return DigestUtils.generateDigest(str.getBytes(StandardCharsets.UTF_8));
	}
}
