/*
 * Wraps one ICrypt and passes bytes through it in both directions. A null crypt, which
 * CryptFactory returns on failure, makes both calls throw NullPointerException.
 */
package nc.cloudinspect.service.encrypt;

import lombok.Data;

@Data
public class CryptContext {

	private ICrypt crypt;

	public CryptContext(ICrypt crypt) {
		this.crypt = crypt;
	}

	public byte[] encrypt(byte[] in) throws Exception {
		byte[] buffer = crypt.encryptByte(in);
		return buffer;
	}

	public byte[] decrypt(byte[] in) throws Exception {
		byte[] buffer = crypt.decryptByte(in);
		return buffer;
	}

}
