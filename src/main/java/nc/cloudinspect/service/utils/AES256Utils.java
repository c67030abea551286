/*
 * Symmetric string encryption in the format the class comment gives. aesEncryptStr draws a new
 * random IV on every call, so the same text and key produce a different result each time.
 * aesDecodeStr takes the IV back off the front before decrypting. Both get their key from getKey,
 * so key text of any length becomes a 256-bit AES key.
 */
package nc.cloudinspect.service.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES256 加解密：密钥 = 密钥文本 UTF-8 字节的 SHA-256（32 字节），AES/CBC/PKCS5Padding，
 * 密文 = Base64(16 字节随机 IV + 密文字节)
 */
public class AES256Utils {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * 加密：明文按 UTF-8 加密，返回 Base64 文本
	 */
	public static String aesEncryptStr(String content, String key) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(key), new IvParameterSpec(iv));
		byte[] enc = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
		// copyOf puts the IV first and pads to full length; the ciphertext then fills from index
		// 16. For example, 5 text bytes pad to 16 cipher bytes, giving 32 bytes and 44 Base64
		// characters.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + enc.length);
		System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
		return Base64.getEncoder().encodeToString(out);
	}

	/**
	 * 解密：aesEncryptStr 的逆运算，返回 UTF-8 明文
	 */
	public static String aesDecodeStr(String content, String key) throws Exception {
		byte[] in = Base64.getDecoder().decode(content);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// Input shorter than 16 bytes fails when the IV spec is built. A wrong key or altered text
		// normally fails at padding removal with BadPaddingException.
		cipher.init(Cipher.DECRYPT_MODE, getKey(key), new IvParameterSpec(in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static SecretKeySpec getKey(String key) throws Exception {
		// The SHA-256 digest is always 32 bytes, which fixes the key size at 256 bits.
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(k, "AES");
	}
}
