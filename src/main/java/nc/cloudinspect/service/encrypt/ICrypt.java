/*
 * Contract for a byte-array cipher that CryptFactory instantiates and CryptContext calls.
 */
package nc.cloudinspect.service.encrypt;

public interface ICrypt {

	public byte[] encryptByte(byte[] in) throws Exception;

	public byte[] decryptByte(byte[] in) throws Exception;

}
