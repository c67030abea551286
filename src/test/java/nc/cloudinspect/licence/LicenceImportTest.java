/*
 * Writes a response file and hands it to LicenseFileHandler.importLicenseForProduct for the
 * product cloudInspect. Both cases must throw, and PLSDMO must then hold no licence data for
 * cloudInspect.
 */
package nc.cloudinspect.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nc.cloudinspect.va.bs.pl.pub.Base64;
import nc.cloudinspect.va.impl.pl.c.PLSDMO;
import nc.cloudinspect.va.vo.licence.LicenseFileHandler;
import nc.cloudinspect.va.vo.licence.LicenseVerifier;

/**
 * Importing a licence response file (EnterpriseAuthorizeController.onImportResp): without the issuer's public key
 * every response is refused, and nothing is stored.
 */
public class LicenceImportTest {

	@TempDir
	Path dir;

	private Path resp(String productCode) throws Exception {
		// The file's six lines are three copies of Base64 over 128 zero bytes, then "~", the
		// product code and "1".
		String b = java.util.Base64.getEncoder().encodeToString(new byte[128]);
		return Files.write(dir.resolve(productCode + ".resp"), List.of(b, b, b, "~", productCode, "1"));
	}

	@Test
	public void responseForCloudInspectIsRefused() throws Exception {
		Exception e = assertThrows(Exception.class,
				() -> LicenseFileHandler.importLicenseForProduct(resp("cloudInspect").toString(), "cloudInspect"));
		// The expected text comes from the verifier's own message table, entry 6 decoded as GBK.
		assertEquals(Base64.decode(LicenseVerifier.encodedMessages[6], "GBK"), e.getMessage());
		assertNull(new PLSDMO().queryLicData("cloudInspect"));
	}

	@Test
	public void responseForAnotherProductIsRefusedAsNotMatching() throws Exception {
		// The file names a different product than the one importing, which yields the message
		// "-1".
		Exception e = assertThrows(Exception.class,
				() -> LicenseFileHandler.importLicenseForProduct(resp("otherProduct").toString(), "cloudInspect"));
		// the controller shows "Licence文件和当前产品不匹配！" for this code
		assertEquals("-1", e.getMessage());
		assertNull(new PLSDMO().queryLicData("cloudInspect"));
	}
}
