/*
 * Checks licence text for a product and turns the outcome into a message string. A LicenceRecord
 * comes either from the stored licence or from raw file text through PLSImpl. buildLicenseMessage
 * then decrypts the record's first three lines with an RSA public key read from the class resource
 * public.k, and tests product code, key membership and date in that order. A passing licence
 * yields a trial tag joined to its date with '@'. Each failure yields one of the Base64-encoded
 * GBK texts in encodedMessages, which is how LicenseFileHandler tells rejection from success.
 */
package nc.cloudinspect.va.vo.licence;

import java.io.BufferedReader;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;

import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.va.bs.pl.pub.Base64;
import nc.cloudinspect.va.impl.pl.c.PLSImpl;
import nc.cloudinspect.va.itf.pl.c.IPLS;
import nc.cloudinspect.va.vo.pl.pub.ContactRecord;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 提供产品导入时的授权信息校验功能
 * 
 */
public class LicenseVerifier implements Serializable {

	private static final long serialVersionUID = 8118102115885640453L;
	private static Logger logger = LogManager.getLogger(LicenseVerifier.class);
	public static String trialTrueTag = "istrialequalstrue";
	public static String trialFalseTag = "istrialequalsfalse";
	/**
	 * Base64-encoded GBK message texts indexed by outcome. Only slots 0 to 6 are filled; the rest
	 * stay null.
	 */
	public static String[] encodedMessages = new String[100];

	static {
		encodedMessages[0] = "srvGpcXktcS3/s7xsvrGt8Dg0M3K2sio0MXPoiE=";
		encodedMessages[1] = "uMO3/s7xxvfDu9PQsbvK2sioIQ==";
		encodedMessages[2] = "ytrIqNLRuf3G2iE=";
		encodedMessages[3] = "ytTTw8ba0tG94cr4IQ==";
		encodedMessages[4] = "x+vJ6sfrytrIqCE=";
		encodedMessages[5] = "w7vT0Leiz9bK1NPDxtrK2sio0MXPoiE=";
		encodedMessages[6] = "tsHIobmr1L/KsbeiyfrS7LOjIQ==";
	}
	/**
	 * 获取指定产品代码的授权校验信息。
	 * 
	 * 
	 * @param productCode
	 *            产品代码
	 * @return String 授权校验信息
	 * @throws Exception
	 */
	public static String queryLicenseMessage(String productCode) throws Exception {

		IPLS service = new PLSImpl();
		LicenceRecord record = service.queryProductLicence(productCode);
		if (record != null) {
			return LicenseVerifier.buildLicenseMessage(record, productCode);
		}
		// No stored licence for the product yields message 4, the same text buildLicenseMessage
		// gives for blank licence data.
		return Base64.decode(encodedMessages[4], "GBK");
	}
	
	/**
	 * 获取指定产品代码的授权截止日期
	 * 
	 * 
	 * @param productCode
	 *            产品代码
	 * @return String 授权截止日期
	 * @throws Exception
	 */
	public static String queryLicenseDate(String productCode) throws Exception {

		IPLS service = new PLSImpl();
		LicenceRecord record = service.queryProductLicence(productCode);
		// The result is the decrypted first line of the stored licence, message 4 when no record
		// exists, or null when the record's data is blank, so callers face three kinds of result.
		if (record != null) {
			return LicenseVerifier.buildLicenseDate(record, productCode);
		}
		return Base64.decode(encodedMessages[4], "GBK");
	}

	/**
	 * 通过传递授权文件的内容，信息处理后返回授权校验信息 。
	 * 
	 * @param productCode
	 *            产品代码
	 * @param licenseData
	 *            授权文件的内容
	 * @param productLine
	 *            产品线
	 * @return 授权校验信息 。
	 * @throws Exception
	 */
	public static String queryLicenseMessageFromData(String productCode, String licenseData,
			String productLine) throws Exception {

		IPLS service = new PLSImpl();
		// Unlike queryLicenseMessage, the record comes from createProductLicence applied to the
		// supplied text and product line.
		LicenceRecord record = service.createProductLicence(productCode, licenseData, productLine);
		if (record != null) {
			return LicenseVerifier.buildLicenseMessage(record, productCode);
		}
		return Base64.decode(encodedMessages[4], "GBK");
	}

	/**
	 * 根据输入的产品代码产品授权信息及时间节点比较信息来判断产品的授权有效性。
	 * 
	 * @param record
	 *            产品授权信息
	 * @param productCode
	 *            产品代码。如出现产品代码不一致的情况将返回提示信息。
	 * @return
	 * @throws Exception
	 */
	private static String buildLicenseMessage(LicenceRecord record, String productCode)
			throws Exception {
		if (record.getLicenseData() == null || record.getLicenseData().trim().length() <= 0) {
			return Base64.decode(encodedMessages[4], "GBK");
		}
		ContactRecord contact = LicenseVerifier.parseLicenseData(record.getLicenseData());
		String productName = contact.getProductCode();
		String date = contact.getDate();
		String key = contact.getLicenseKey();
		String trialTag = contact.getTrialTag();

		if (!productCode.equalsIgnoreCase(productName)) {
			return Base64.decode(encodedMessages[0], "GBK");
		}

		if (!record.getKeys().contains(key)) {
			return Base64.decode(encodedMessages[1], "GBK");
		}

		// A day count of zero or more from getDayBetweenNow rejects the licence. The decrypted
		// date is given a midnight time before it is passed in.
		if (DateUtils.getDayBetweenNow(date + " 00:00:00") >= 0) {
			return Base64.decode(encodedMessages[2], "GBK");
		}
		// Only a trial tag of exactly "0" counts as trial. With date D the result is
		// "istrialequalstrue@D"; any other tag, null included, gives "istrialequalsfalse@D".
		if ("0".equalsIgnoreCase(trialTag)) {
			return LicenseVerifier.trialTrueTag + "@" + date;
		} else {
			return LicenseVerifier.trialFalseTag + "@" + date;
		}
	}
	
	
		/**
		 * Decrypts the licence only to read the date on its first line. No product, key or date
		 * check is applied.
		 */
		private static String buildLicenseDate(LicenceRecord record, String productCode)
				throws Exception {
			if (record.getLicenseData() == null || record.getLicenseData().trim().length() <= 0) {
				return null;
			}
			ContactRecord contact = LicenseVerifier.parseLicenseData(record.getLicenseData());
			String date = contact.getDate();
			return date;
		}
	/**
	 * 解析授权信息内容。
	 * 
	 * @param licData
	 *            授权信息内容
	 * @return 授权信息：授权日期、产品代码、产品授权码及试用标记
	 * @throws Exception
	 */
	public static ContactRecord parseLicenseData(String licData) throws Exception {

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new StringReader(licData));
			// Decrypting with the public key means only lines produced with the matching RSA
			// private key decode. One Cipher serves every line because doFinal returns it to its
			// initialised state.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, getPubK());
			int lineNumber = 0;
			ContactRecord contact = new ContactRecord();
			String line = null;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				line = line.trim();
				if (line.length() <= 0) {
					continue;
				}
				if (lineNumber == 1) {
					byte[] bytes = Base64.decode(line.getBytes("ASCII"));
					// new String decodes the decrypted bytes with the platform default charset.
					String key = new String(cipher.doFinal(bytes));
					contact.setDate(key);
				} else if (lineNumber == 2) {
					byte[] bytes = Base64.decode(line.getBytes("ASCII"));
					String key = new String(cipher.doFinal(bytes));
					contact.setProductCode(key);
				} else if (lineNumber == 3) {
					byte[] bytes = Base64.decode(line.getBytes("ASCII"));
					String key = new String(cipher.doFinal(bytes));
					contact.setLicenseKey(key);
				} else if (lineNumber == 4) {
					// 第四行不解析
				} else if (lineNumber == 5) {
					contact.setTrialTag(line);
				} else if (lineNumber == 6) {
					contact.setTrialTag(line);
				}
			}
			return contact;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Base64 or decryption errors, such as a line not produced with the matching private
			// key, are logged and rethrown to the caller.
			throw e;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * 读取公钥文件。
	 * 
	 * @return
	 * @throws Exception
	 */
	private static PublicKey getPubK() throws Exception {
		ObjectInputStream ois = null;
		try {
			// The resource is resolved relative to this class's package. It must hold a serialized
			// String of the form modulus@exponent in decimal, and it is read again on every parse.
			ois = new ObjectInputStream(LicenseVerifier.class.getResourceAsStream("public.k"));
			String keyStr = (String) ois.readObject();
			String[] keys = keyStr.split("@");
			KeySpec publicKeySpec = new RSAPublicKeySpec(new BigInteger(keys[0]),
					new BigInteger(keys[1]));
			KeyFactory factory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = factory.generatePublic(publicKeySpec);
			return publicKey;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any load failure, including a missing resource or a malformed key string, surfaces
			// as a RuntimeException carrying message 6, with the cause attached.
			throw new RuntimeException(Base64.decode(encodedMessages[6], "GBK"), e);
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}
	/**
	 * Only the keys of productCodeMap are used. Each product is looked up separately, and an
	 * exception for one product aborts the whole map.
	 */
	public static Map<String, String> queryLicenseMessageMap(Map<String, String> productCodeMap)
			throws Exception {
		Map<String, String> messageMap = new HashMap<String, String>();
		for (Iterator<String> iterator = productCodeMap.keySet().iterator(); iterator.hasNext();) {
			String productCode = iterator.next();
			String message = LicenseVerifier.queryLicenseMessage(productCode);
			messageMap.put(productCode, message);
		}
		return messageMap;
	}
}
