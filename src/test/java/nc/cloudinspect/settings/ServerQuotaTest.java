/*
 * Checks that with no licence imported, the licensed-server check run before choosing servers
 * refuses with status 1 and its no-licence message, after SettingsSupport has made a product
 * current.
 */
package nc.cloudinspect.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.cloudinspect.service.baseinfo.AuthorizedServerService;
import nc.cloudinspect.service.vo.ReturnMsgVO;

/** Settings > choose servers: the licensed server count is checked first (CloudInspectController.changeServer). */
class ServerQuotaTest {

	@BeforeAll
	static void setUp() throws Exception {
		SettingsSupport.currentProduct();
	}

	@Test
	void withoutImportedLicenceTheQuotaIsRefused() {
		// No licence is imported by any setup here, so the check must fail rather than report a
		// count.
		ReturnMsgVO rmv = new AuthorizedServerService().checkAuthorizedServerNum();
		assertEquals(1, rmv.getStatus());
		assertTrue(rmv.getMessage().contains("未获取到有效的云巡检授权"), rmv.getMessage());
	}
}
