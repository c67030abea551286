/*
 * Symmetric DES encryption and decryption of whole byte arrays under the key bytes in KEY. Each
 * call builds and initialises its own Cipher through getCipher, so calls share no cipher state.
 */
package nc.cloudinspect.service.encrypt;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CryptDes implements ICrypt {

	private byte[] KEY = ("placeholder").getBytes();

	@Override
	public byte[] encryptByte(byte[] in) throws Exception {
		return getCipher(Cipher.ENCRYPT_MODE).doFinal(in);
	}

	@Override
	public byte[] decryptByte(byte[] in) throws Exception {
		return getCipher(Cipher.DECRYPT_MODE).doFinal(in);
	}

	private Cipher getCipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("DES");
		// DESKeySpec takes the first 8 bytes of KEY as the key material.
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
		return cipher;
	}

}
