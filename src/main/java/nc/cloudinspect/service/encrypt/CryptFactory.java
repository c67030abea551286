/*
 * Creates ICrypt instances by reflection from the class name held in a CryptEnum entry. The entry
 * is picked either by its algorithm flag or by its algorithm bytes as stored in an encrypted
 * buffer. Any failure is logged and null is returned. This includes a missing match, which leaves
 * the class name null so that Class.forName throws.
 */
package nc.cloudinspect.service.encrypt;

import nc.cloudinspect.service.enums.CryptEnum;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CryptFactory {
	private static Logger logger = LogManager.getLogger(CryptFactory.class);
	public static ICrypt getCrypt(CryptEnum alg) {
		ICrypt crypt = null;
		try {
			String CryptStr = null;
			for (CryptEnum cryptEnum : CryptEnum.values()) {
				if (alg.getAlgFlag().equals(cryptEnum.getAlgFlag())) {
					CryptStr = cryptEnum.getCryptAlgClassName();
					break;
				}
			}
			// Needs an accessible no-argument constructor; each call builds a new instance.
			crypt = (ICrypt) Class.forName(CryptStr).getDeclaredConstructor().newInstance();
			return crypt;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return crypt;
	}
	
	public static ICrypt getCrypt(byte[] algByte) {
		ICrypt crypt = null;
		try {
			String CryptStr = null;
			for (CryptEnum cryptEnum : CryptEnum.values()) {
				if (IsEquals(algByte,cryptEnum.getAlgByte())) {
					CryptStr = cryptEnum.getCryptAlgClassName();
					break;
				}
			}
			crypt = (ICrypt) Class.forName(CryptStr).getDeclaredConstructor().newInstance();
			return crypt;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return crypt;
	}

	/**
	 * 两数组比较是否相同
	 * 
	 * @param first
	 * @param second
	 * @return true：相同；false：不相同
	 */
	public static boolean IsEquals(byte[] first, byte[] second) {
		// Arrays of different lengths are unequal at once, and two empty arrays are equal. Null
		// arguments throw NullPointerException.
		boolean isEquel = true;
		if (first.length != second.length)
			return false;
		for (int i = 0; i < first.length; i++) {
			if (first[i] != second[i]) {
				isEquel = false;
				break;
			}
		}
		return isEquel;
	}
}
