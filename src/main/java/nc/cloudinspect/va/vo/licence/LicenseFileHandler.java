package nc.cloudinspect.va.vo.licence;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import nc.cloudinspect.va.bs.pl.pub.Base64;
import nc.cloudinspect.va.impl.pl.c.PISImpl;
import nc.cloudinspect.va.impl.pl.c.PLSImpl;
import nc.cloudinspect.va.itf.pl.c.IPIS;
import nc.cloudinspect.va.itf.pl.c.IPLS;
import nc.cloudinspect.va.vo.pl.pub.ContactRecord;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseFileHandler {

	private static Logger logger = LogManager.getLogger(LicenseFileHandler.class);
	
	
	/**
	 * 生成授权请求文件。根据传递入来的授权产品集合生成请求数据，并写入指定的文件。
	 * 
	 * @param licenseFilePath
	 *            请求文件路径
	 * @param productCodeMap
	 *            授权产品集合
	 * @return 生成成功返回<code>true</code>，否则<code>false</code>.
	 */
	public static boolean writeRequestFile(
			String licenseFilePath, Map<String,String> productCodeMap) {
		FileWriter fw = null;
		try {
			IPIS requestGenerator = new PISImpl();
			ContactRecord contact = requestGenerator.genRequest(productCodeMap);
			
			// The platform separator ends every line including the last, so the file holds exactly
			// thirteen lines, and their order defines the file layout.
			String lineSeparator = System.getProperty("line.separator");
			StringBuilder data = new StringBuilder(256);

			data.append(Base64.encode(contact.getRequestData())).append(lineSeparator);
			data.append(Base64.encode(contact.getRequestProduct())).append(lineSeparator);
			data.append(Base64.encode(contact.getRequestKey())).append(lineSeparator);

			data.append(Base64.encode(contact.getCp()))
					.append(lineSeparator);
			data.append(Base64.encode(contact.getCc())).append(
					lineSeparator);
			data.append(Base64.encode(contact.getCn())).append(
					lineSeparator);
			data.append(Base64.encode(contact.getProductLine())).append(
					lineSeparator);
			data.append(Base64.encode(contact.getTrialTag())).append(
					lineSeparator);
			data.append(Base64.encode(contact.getUt())).append(
					lineSeparator);
			data.append(Base64.encode(contact.getPer())).append(lineSeparator);
			data.append(Base64.encode(contact.getPho())).append(lineSeparator);
			data.append(Base64.encode(contact.getMail())).append(lineSeparator);
			data.append(Base64.encode(contact.getRem())).append(lineSeparator);


			File licenseFile = new File(licenseFilePath);
			if (!licenseFile.exists()){
				licenseFile.createNewFile();
			}
			logger.debug(licenseFile.getAbsolutePath());
			// FileWriter truncates an existing file and writes with the platform default charset.
			fw = new FileWriter(licenseFile);
			fw.write(data.toString());
			fw.flush();
			return true;
		} catch (Exception e) {
			// Any failure, from generating the request through to writing, is logged and turned
			// into false instead of being thrown.
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * 通过传递入来的授权文件路径、产品代码，将授权文件导入系统。
	 * 
	 * @param licenseFilePath
	 *            授权文件路径
	 * @param productCode
	 *            产品代码
	 * @return 导入成功返回<code>true</code>，否则<code>false</code>.
	 * @throws Exception
	 * 
	 */
	public static boolean importLicenseForProduct(String licenseFilePath,
			String productCode) throws Exception {
		BufferedReader reader = null;
		try {
			String lineSeparator = System.getProperty("line.separator");
			reader = new BufferedReader(new FileReader(licenseFilePath));
			String line = null;
			StringBuilder content = new StringBuilder(256);
			int lineNumber = 0;
			String fileProductCode = null;
			// '~' stays the product line when the file has fewer than four lines.
			String productLine = "~";
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				// Lines are rejoined with the platform separator, so the content passed on uses
				// this platform's line endings and always ends with one, whatever the file used.
				content.append(line).append(lineSeparator);
				if (lineNumber == 4){
					productLine = line;
				}
				if (lineNumber == 5) {
					fileProductCode = line;
				}
			}
			// With fewer than five lines fileProductCode is null and equalsIgnoreCase returns
			// false, so a short file and a mismatched code both throw "-1". A null productCode
			// argument throws NullPointerException instead.
			if (!productCode.equalsIgnoreCase(fileProductCode)) {
				throw new Exception("-1");
			}
			IPLS licenseService = new PLSImpl();
			String checkFile = LicenseVerifier.queryLicenseMessageFromData(
					productCode, content.toString(), productLine);
			// Successful checks come back as a trial tag and a date joined by '@'. Any other
			// non-null text is a rejection message, so false is returned before the licence is
			// imported.
			if (checkFile != null && !checkFile.contains("@"))
				return false;
			return licenseService.impProductLicKey(
					productCode, content.toString(), productLine);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// The exception is logged and rethrown, so callers receive the "-1" code as the
			// exception message.
			throw e;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}


	/**
	 * 通过传递入来的授权文件路径，将授权文件导入系统。产品代码取自文件的第五行。
	 * 
	 * @param licenseFilePath 授权文件路径
	 * @return 导入成功返回<code>true</code>，否则<code>false</code>.
	 * @throws Exception
	 */
	public static boolean importLicenseFile(String licenseFilePath)
			throws Exception {
		BufferedReader reader = null;
		try {
			String lineSeparator = System.getProperty("line.separator");
			reader = new BufferedReader(new FileReader(licenseFilePath));
			String line = null;
			StringBuilder content = new StringBuilder(256);
			int lineNumber = 0;
			String productCode = null;
			String productLine ="~";
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				content.append(line).append(lineSeparator);
				if (lineNumber == 4){
					productLine = line;
				}
				if (lineNumber == 5) {
					productCode = line;
				}
			}
			// A missing or blank fifth line throws "-2". Otherwise the file's own code becomes the
			// product to import, unlike importLicenseForProduct, which compares it with the
			// caller's code.
			if (productCode == null || productCode.trim().length() <= 0) {
				//文件错误！
				throw new Exception("-2");
			}

			IPLS licenseService = new PLSImpl();
			String checkFile = LicenseVerifier.queryLicenseMessageFromData(
					productCode, content.toString(), productLine);
			if (checkFile != null && !checkFile.contains("@"))
				return false;

			return licenseService.impProductLicKey(
					productCode, content.toString(), productLine);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}
}
