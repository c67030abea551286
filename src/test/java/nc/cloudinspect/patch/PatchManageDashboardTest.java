package nc.cloudinspect.patch;

import static nc.cloudinspect.patch.PatchManageSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.vo.ServerVO;

/** Job: open the patch manager; the header shows the cloud's counts and the production main server is synced. */
class PatchManageDashboardTest {
	static final String GL = "PT2026110100000001";
	static ServerVO prod;

	@BeforeAll
	static void setUp() throws Exception {
		startCloud();
		File home = home("home1", true, false, "master,127.0.0.1,18088,true");
		startAgent(18091, home);
		app();
		prod = server("APP01", ServerClassify.PRODUCTSERVER.getDesc(), 18091, 18088, home, null, "N", null);
		// installed on the server, not yet reported to the cloud
		install(prod, GL, "downloadCommon");
	}

	@AfterAll
	static void tearDown() {
		stopStubs();
	}

	@Test
	void headerShowsCloudCountsAndSyncsTheProductionServer() throws Exception {
		fire("pmbtn");
		waitFor("the page", () -> node("tabroot") != null && node("totalPatchLb") != null);
		waitFor("counts", () -> "3".equals(text("totalPatchLb")));
		assertEquals("0", text("installPatchLb"));
		assertEquals("3", text("uninstallPatchLb"));
		assertEquals("1", text("mustinstallPatchLb"));
		assertTrue(text("msgLb").contains("请尽快"));
		// the background sync told the cloud about the installed patch; a refresh shows it
		waitFor("the sync", () -> record(prod, GL).getSynchronizeflag() == 1);
		fire("refreshInfoBtn");
		waitFor("installed count", () -> "1".equals(text("installPatchLb")));
		assertEquals("2", text("uninstallPatchLb"));
		assertEquals("0", text("mustinstallPatchLb"));
	}
}
