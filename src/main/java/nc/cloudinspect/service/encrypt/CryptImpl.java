/*
 * Applies a repeating XOR of KEY over the input, with byte i using KEY[i % KEY.length]. Encryption
 * and decryption are therefore the same operation, and the caller's array is changed in place and
 * returned.
 */
package nc.cloudinspect.service.encrypt;

public class CryptImpl implements ICrypt {

	private byte[] KEY = ("placeholder").getBytes();

	@Override
	public byte[] encryptByte(byte[] in) throws Exception {
		int pos = 0;
		int keylen = KEY.length;
		for (int i = 0; i < in.length; i++) {
			in[i] ^= KEY[pos];
			if (++pos == keylen)
				pos = 0;
		}
		return in;
	}

	@Override
	public byte[] decryptByte(byte[] in) throws Exception {
		int pos = 0;
		int keylen = KEY.length;
		for (int i = 0; i < in.length; i++) {
			in[i] ^= KEY[pos];
			if (++pos == keylen)
				pos = 0;
		}
		return in;
	}

}
