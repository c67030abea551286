/*
 * genKeyPair stores both keys in a map under PUBLIC_KEY and PRIVATE_KEY, and getPublicKey and
 * getPrivateKey turn them into Base64 text. The encrypt and decrypt methods rebuild the keys from
 * that text and pass the data through doCipher one block at a time. Because each block is
 * encrypted on its own, plaintext of any length fits, and ciphertext length is always a multiple
 * of the modulus size.
 */
package nc.cloudinspect.service.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * RSA 加解密：2048 位密钥，公钥为 Base64(X.509)，私钥为 Base64(PKCS#8)；
 * RSA/ECB/PKCS1Padding 分段加密（每段至多 模长-11 字节），密文 = Base64(各段密文依次拼接)
 */
public class RSAUtils {
	private static final String KEY_ALGORITHM = "RSA";
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final String PUBLIC_KEY = "RSAPublicKey";
	private static final String PRIVATE_KEY = "RSAPrivateKey";
	private static final int KEY_SIZE = 2048;

	/**
	 * 生成密钥对，放入 Map（公钥、私钥对象）
	 */
	public static Map<String, Object> genKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
		generator.initialize(KEY_SIZE);
		KeyPair keyPair = generator.generateKeyPair();
		Map<String, Object> keyMap = new HashMap<String, Object>(2);
		keyMap.put(PUBLIC_KEY, keyPair.getPublic());
		keyMap.put(PRIVATE_KEY, keyPair.getPrivate());
		return keyMap;
	}

	/**
	 * 取公钥文本：Base64(X.509 编码)
	 */
	public static String getPublicKey(Map<String, Object> keyMap) {
		return Base64.getEncoder().encodeToString(((Key) keyMap.get(PUBLIC_KEY)).getEncoded());
	}

	/**
	 * 取私钥文本：Base64(PKCS#8 编码)
	 */
	public static String getPrivateKey(Map<String, Object> keyMap) {
		return Base64.getEncoder().encodeToString(((Key) keyMap.get(PRIVATE_KEY)).getEncoded());
	}

	/**
	 * 公钥加密：明文 UTF-8 分段加密，返回 Base64 文本
	 */
	public static String encryptedDataOnJava(String data, String publicKey) throws Exception {
		Key key = KeyFactory.getInstance(KEY_ALGORITHM)
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
		// 11 is the PKCS#1 v1.5 padding overhead. A 2048-bit key has a 256-byte modulus, so each
		// block holds at most 245 bytes. For example, 500 bytes of UTF-8 split into 245, 245 and
		// 10, which gives 768 bytes of ciphertext.
		byte[] out = doCipher(Cipher.ENCRYPT_MODE, key, data.getBytes(StandardCharsets.UTF_8), 11);
		return Base64.getEncoder().encodeToString(out);
	}

	/**
	 * 私钥解密：Base64 密文分段解密，返回 UTF-8 明文
	 */
	public static String decryptDataOnJava(String data, String privateKey) throws Exception {
		Key key = KeyFactory.getInstance(KEY_ALGORITHM)
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
		// Padding 0 makes every block the full 256 bytes. Ciphertext whose length is not a whole
		// number of blocks fails in doFinal.
		byte[] out = doCipher(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(data), 0);
		return new String(out, StandardCharsets.UTF_8);
	}

	// 按块处理：块长 = 模长字节数 - padding（加密 11，解密 0）
	private static byte[] doCipher(int mode, Key key, byte[] data, int padding) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key);
		// Block size comes from the key's own modulus, and (bits + 7) / 8 rounds up to whole
		// bytes. Empty data skips the loop and returns an empty array.
		int block = (((RSAKey) key).getModulus().bitLength() + 7) / 8 - padding;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset < data.length; offset += block) {
			out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
		}
		return out.toByteArray();
	}
}
