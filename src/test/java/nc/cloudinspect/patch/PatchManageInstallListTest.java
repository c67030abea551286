/*
 * Checks paging of the to-install list, its ignored and installed-offline views and its code
 * search, with ten cloud patches added so the list runs past one page. setUp has the cloud hold AP
 * as ignored and GL as installed offline, which leaves AR and the ten new patches to install.
 */
package nc.cloudinspect.patch;

import static nc.cloudinspect.patch.PatchManageSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.cloudinspect.service.DSPService;

/** Job: the cloud-recommended patches to install, ignored, installed offline; search and paging. */
class PatchManageInstallListTest {

	@BeforeAll
	static void setUp() throws Exception {
		startCloud();
		for (int i = 10; i < 20; i++) {
			// Ten copies of AR whose supplyTime minutes run 10 to 19.
			cloudPatch("PT20261125000000" + i, "PT2026112000000003", "code=NC65_IC_20261125_" + i, "name=库存现存量查询补丁" + i,
					"pkModule=MD0004", "supplyTime=2026-11-25 10:" + i + ":00");
		}
		app();
		// the cloud holds one patch ignored and one installed offline for the product
		DSPService dsp = new DSPService();
		// Status 0 is the success each cloud call must return.
		assertEquals(0, dsp.setIgnore(SN, "PT2026111500000002", "1", "忽略").getStatus());
		assertEquals(0, dsp.setManualInstall(SN, "PT2026110100000001", "1", "设置线下已安装").getStatus());
	}

	@AfterAll
	static void tearDown() {
		stopStubs();
	}

	@Test
	void viewsSearchAndPaging() throws Exception {
		openPage();
		// Ten new patches plus AR make 11, ten to a page: two pages, AR alone on the second, and
		// NC65_IC_20261125_19, the copy with the highest minute, leading page one.
		waitFor("to install", () -> "11".equals(text("sizeLb1")) && column("instPatchTv", "code1Tc").size() == 10);
		assertEquals("2", text("tpLb1"));
		assertEquals("NC65_IC_20261125_19", column("instPatchTv", "code1Tc").get(0));
		fire("npBtn1");
		waitFor("page 2", () -> List.of("NC65_AR_20261120_01").equals(column("instPatchTv", "code1Tc")));
		fire("showIBtn");
		waitFor("ignored", () -> List.of("NC65_AP_20261115_01").equals(column("instPatchTv", "code1Tc")));
		fire("showMBtn");
		waitFor("offline", () -> List.of("NC65_GL_20261101_01").equals(column("instPatchTv", "code1Tc")));
		fire("showNBtn");
		waitFor("to install again", () -> column("instPatchTv", "code1Tc").size() == 10);
		type("search1Tf", "NC65_AR");
		fire("insSearchBtn");
		waitFor("search", () -> List.of("NC65_AR_20261120_01").equals(column("instPatchTv", "code1Tc")));
		assertEquals("1", text("sizeLb1"));
	}
}
