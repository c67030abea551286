/*
 * Drives each row action of the to-install table on one production server and checks that each is
 * undone by its opposite, using a scheme patch that setUp adds beside the cloud's three patches.
 * Each step clicks a row button and then polls the table or the installed count, because the
 * helpers post their clicks and return at once. The last step reads the agent's own record for the
 * scheme to check the status the resolved action stores.
 */
package nc.cloudinspect.patch;

import static nc.cloudinspect.patch.PatchManageSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.vo.ServerVO;

/** Job: download and re-download, ignore and un-ignore, installed offline and back, a scheme marked resolved. */
class PatchManageActionsTest {
	static final String AR = "NC65_AR_20261120_01", AP = "NC65_AP_20261115_01", GL = "NC65_GL_20261101_01";
	static final String SCHEME = "NC65_GL_20261126_FA";
	static ServerVO prod;

	@BeforeAll
	static void setUp() throws Exception {
		startCloud();
		// Copies AR's description into a new cloud patch flagged as a scheme, so the to-install
		// list holds four rows: the cloud's three patches plus this one.
		cloudPatch("PT2026112600000013", "PT2026112000000003", "code=" + SCHEME, "name=总账期末结转方案", "isProgramme=1",
				"supplyTime=2026-11-26 09:00:00");
		File home = home("home1", true, false, "master,127.0.0.1,18088,true");
		startAgent(18091, home);
		app();
		prod = server("APP01", ServerClassify.PRODUCTSERVER.getDesc(), 18091, 18088, home, null, "N", null);
	}

	@AfterAll
	static void tearDown() {
		stopStubs();
	}

	/**
	 * Reads the list afresh on each call, so every row index is taken just before its click, after
	 * earlier actions have removed or restored rows.
	 */
	static List<String> codes() throws Exception {
		return column("instPatchTv", "code1Tc");
	}

	@Test
	void rowActions() throws Exception {
		openPage();
		waitFor("to install", () -> codes().size() == 4);
		rowButton("instPatchTv", codes().indexOf(AR), "下载");
		waitFor("the download", () -> FileUtils.findDownloadPatch(AR, false));
		rowButton("instPatchTv", codes().indexOf(AR), "重新下载");
		dialog("补丁下载完成");

		rowButton("instPatchTv", codes().indexOf(AP), "忽略");
		waitFor("ignored", () -> codes().size() == 3 && !codes().contains(AP));
		fire("showIBtn");
		waitFor("ignored list", () -> List.of(AP).equals(codes()));
		rowButton("instPatchTv", 0, "取消忽略");
		waitFor("un-ignored", () -> codes().isEmpty());

		fire("showNBtn");
		waitFor("to install again", () -> codes().size() == 4);
		rowButton("instPatchTv", codes().indexOf(GL), "线下已安装");
		waitFor("installed offline", () -> "1".equals(text("installPatchLb")) && !codes().contains(GL));
		fire("showMBtn");
		waitFor("offline list", () -> List.of(GL).equals(codes()));
		rowButton("instPatchTv", 0, "取消线下已安装");
		waitFor("offline taken back", () -> "0".equals(text("installPatchLb")) && codes().isEmpty());

		fire("showNBtn");
		waitFor("to install again", () -> codes().size() == 4);
		rowButton("instPatchTv", codes().indexOf(SCHEME), "已解决");
		assertTrue(dialog("请确认是否已按方案说明进行操作").contains("方案"));
		waitFor("resolved", () -> !codes().contains(SCHEME) && "1".equals(text("installPatchLb")));
		assertEquals(5, record(prod, "PT2026112600000013").getPatchstatus());
	}
}
