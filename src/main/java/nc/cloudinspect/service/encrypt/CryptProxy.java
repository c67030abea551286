/*
 * Frames encrypted data so it can be decrypted without knowing the algorithm in advance.
 * encryptByte encrypts with the algorithm of its CryptEnum and combines the result with the
 * algorithm byte, a "9999" tag and the file postfix. decryptByte reads the algorithm byte back and
 * asks CryptFactory for the matching ICrypt. Encryption needs the two-argument constructor;
 * decryption and getPostfixByte use no fields.
 */
package nc.cloudinspect.service.encrypt;

import nc.cloudinspect.service.enums.CryptEnum;
import nc.cloudinspect.service.utils.CryptUtils;
import nc.cloudinspect.service.vo.CryptVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CryptProxy implements ICrypt {
	private Logger logger =LogManager.getLogger(getClass());
	private CryptEnum cryptEnum;
	private String postfix;
	public CryptProxy() {
		
	}
	public CryptProxy(CryptEnum cryptEnum, String postfix) {
		this.cryptEnum = cryptEnum;
		this.postfix = postfix;
	}

	@Override
	public byte[] encryptByte(byte[] in) throws Exception {
		ICrypt crypt = CryptFactory.getCrypt(cryptEnum);
		CryptContext cryptContext = new CryptContext(crypt);
		byte[] buffer = cryptContext.encrypt(in);
		byte[] finalByte = afterEncryptByte(buffer);
		return finalByte;
	}

	@Override
	public byte[] decryptByte(byte[] in) throws Exception {
		CryptVO cryptVO = beforeDecryptByte(in);
		ICrypt crypt = CryptFactory.getCrypt(cryptVO.getKey());
		CryptContext context = new CryptContext(crypt);
		byte[] buffer = context.decrypt(cryptVO.getFilebyte());
		return buffer;
	}

	private byte[] afterEncryptByte(byte[] buffer) throws Exception {
		byte[] postfixByte = postfix.getBytes();
		byte[] patternByte = cryptEnum.getAlgByte();
		// The reader takes exactly one byte after the tag as the algorithm, so a longer identifier
		// could not be recovered.
		if (patternByte.length > 1) {
			logger.error("加解密算法的标识长度大于1");
			throw new Exception("加解密算法的标识长度大于1");
		}
		byte[] tagByte = "9999".getBytes("UTF-8");
		byte[] newBuffer = CryptUtils.mergeByte(tagByte,postfixByte);
		byte[] newBuffer2 = CryptUtils.mergeByte(patternByte,newBuffer);
		byte[] newBufferFinal = CryptUtils.mergeByte(buffer, newBuffer2);
		return newBufferFinal;
	}
	
	private CryptVO beforeDecryptByte(byte[] bufferarray) {
		int tag = 0;
		for (int i = 0; i < bufferarray.length; i++) {
			// Byte 57 is the UTF-8 encoding of '9', so this finds the first "9999" tag; the bytes
			// before it are the postfix.
			if (bufferarray[i] == (byte) 57 && bufferarray[i + 1] == (byte) 57 && bufferarray[i + 2] == (byte) 57
					&& bufferarray[i + 3] == (byte) 57) {
				tag = i;
				break;
			}
		}
		byte[] postfixByte = new byte[tag];
		int length1 = bufferarray.length - tag;
		byte[] bufferarray1 = new byte[length1];
		for (int j = 0; j < bufferarray.length; j++) {
			if (j < tag) {
				postfixByte[j] = bufferarray[j];
			} else {
				bufferarray1[j - tag] = bufferarray[j];
			}
		}
		// After the tag, position 4 of bufferarray1 is the single algorithm byte and everything
		// from position 5 on is encrypted data. For postfix "xlsx" the tag starts at 4, the
		// algorithm byte is at 8 and the data starts at 9.
		byte[] key = new byte[1];
		key[0] = bufferarray1[4];
		byte[] bufferarrayNew = new byte[bufferarray1.length - 5];
		for (int i = 0; i < bufferarray1.length - 5; i++) {
			bufferarrayNew[i] = bufferarray1[i + 5];
		}
		CryptVO vo = new CryptVO();
		vo.setFilebyte(bufferarrayNew);
		vo.setKey(key);
		vo.setPostfixbyte(postfixByte);
		return vo;
	}
	
	public String getPostfixByte(byte[] bufferarray) {
		int tag = 0;
		for (int i = 0; i < bufferarray.length; i++) {
			if (bufferarray[i] == (byte) 57 && bufferarray[i + 1] == (byte) 57 && bufferarray[i + 2] == (byte) 57
					&& bufferarray[i + 3] == (byte) 57) {
				tag = i;
				break;
			}
		}
		byte[] postfixByte = new byte[tag];
		// Uses the same tag scan as beforeDecryptByte but returns only the postfix, decoded with
		// the platform default charset that postfix.getBytes() also used.
		for (int j = 0; j < bufferarray.length && j < tag; j++) {
			postfixByte[j] = bufferarray[j];
		}
		String strRead = new String(postfixByte);
		return strRead;
	}
	
}
