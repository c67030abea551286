/*
 * Encrypts and decrypts files and byte arrays through CryptProxy. Encryption uses the CryptEnum
 * chosen at construction, CryptImpl by default, while decryption takes the algorithm from the
 * buffer itself. Each call creates a new CryptProxy and stores it in cryptProxy, so the instance
 * keeps only the last one.
 */
package nc.cloudinspect.service.encrypt;

import java.io.File;

import nc.cloudinspect.service.enums.CryptEnum;
import nc.cloudinspect.service.utils.CryptUtils;
import nc.cloudinspect.service.vo.CryptVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CryptHelper {
	private Logger logger =LogManager.getLogger(getClass());
	private CryptProxy cryptProxy;
	private CryptEnum cryptEnum = CryptEnum.CryptImpl;
	
	public CryptHelper () {
		
	}
	
	public CryptHelper (CryptEnum cryptEnum) {
		this.cryptEnum = cryptEnum;
	}
	
	public byte[] encryptByte(byte[] bufferarray, String postfix) throws Exception {
		cryptProxy = new CryptProxy(cryptEnum,postfix);
		byte[] encryByte = cryptProxy.encryptByte(bufferarray);
		return encryByte;
	}
	
	public void encryptFile(String oldFileAddress, String encryptAddress) throws Exception {
		File oldFile = CryptUtils.validateParameter(oldFileAddress);
		encryptFile(oldFile, encryptAddress);
	}
	
	public CryptVO decryptByte(byte[] bufferarray) throws Exception {
		CryptVO cryptVO = new CryptVO();
		cryptProxy = new CryptProxy();
		cryptVO.setFilebyte(cryptProxy.decryptByte(bufferarray));
		// Reads the postfix from the original buffer. CryptProxy decrypted copies it made of the
		// bytes, so bufferarray is still unchanged here.
		cryptVO.setPostfix(cryptProxy.getPostfixByte(bufferarray));
		return cryptVO;
	} 

	public void decryptFile(String oldFileAddress, String decryptAddress) throws Exception {
		File oldFile = CryptUtils.validateParameter(oldFileAddress);
		decryptFile(oldFile, decryptAddress);
	}
	
	private File decryptFile(File file,String decryptAddress) throws Exception {
		byte[] bufferarray = CryptUtils.readFile(file);
		CryptVO cryptVO = decryptByte(bufferarray);
		String deencryptName = "";
		String fileName = file.getName();
		// Names must end in .patch. A name without a dot makes lastIndexOf return -1, and
		// substring then throws.
		if (!".patch".equals(fileName.substring(fileName.lastIndexOf("."), fileName.length()))) {
			logger.error("文件类型不合法");
			throw new Exception("文件类型不合法");
		}
        // With postfix xlsx, "ump_report.patch" becomes "report.xlsx", cut after the first
        // underscore, and "data.patch" becomes "data.xlsx".
        if ("ump_".equals(fileName.substring(0, 4))) {
			deencryptName = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("."))
					+ "." + cryptVO.getPostfix();
		}else {
			deencryptName = fileName.substring(0, fileName.lastIndexOf("."))
					+ "." + cryptVO.getPostfix();
		}
		File deencryptFile = CryptUtils.write(cryptVO.getFilebyte(), deencryptName, decryptAddress);
		return deencryptFile;
	}
	
	private File encryptFile(File file,String encryptAddress) throws Exception {
		byte[] bufferarray = CryptUtils.readFile(file);
		int dotIndex = file.getName().lastIndexOf(".");
		// "report.xlsx" gives postfix xlsx and the name "ump_report.patch"; "readme" gives an
		// empty postfix and "ump_readme.patch". The postfix travels inside the encrypted bytes so
		// that decryptFile can restore the extension.
		String postfix = dotIndex < 0 ? "" : file.getName().substring(dotIndex+1);
		String encryptName = "ump_" + (dotIndex < 0 ? file.getName() : file.getName().substring(0, dotIndex)) + ".patch";
		File decryptFile = CryptUtils.write(encryptByte(bufferarray, postfix), encryptName, encryptAddress);
		return decryptFile;
	}
}
