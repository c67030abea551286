/*
 * Checks that rolling back an installed patch works on a two-server cluster and on a lone server,
 * and that an installed patch can be exported as a zip. setUp builds three server homes, starts an
 * agent for each and registers the servers. APP02 is tied to APP01 as its cluster member, and
 * APP03 stands alone. It installs GL on both cluster servers and AR on APP03 before the single
 * test runs. The test then drives the patch record tab. It uninstalls on the cluster row, checking
 * each server's record status and patch file. It then switches the combo box to APP03, exports AR
 * through that server's agent, and uninstalls it there.
 */
package nc.cloudinspect.patch;

import static nc.cloudinspect.patch.PatchManageSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.control.ComboBox;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.vo.ServerVO;

/** Job: uninstall (roll back) an installed patch on a cluster and on one server; export an installed patch file. */
class PatchManageUninstallTest {
	/**
	 * GL is installed on both cluster servers and AR only on the lone server; record(...) looks up
	 * each server's record by these codes.
	 */
	static final String GL = "PT2026110100000001", AR = "PT2026112000000003";
	/**
	 * Path relative to a server home; the test checks it exists before the rollback and is gone
	 * from every cluster home after it.
	 */
	static final String GL_FILE = "modules/gl/classes/nc/bs/gl/voucher/VoucherBalanceCheck.class";
	/**
	 * Set once in setUp and read by the test, so setUp must finish its installs first.
	 */
	static ServerVO main, node, single;

	@BeforeAll
	static void setUp() throws Exception {
		startCloud();
		// a horizontal cluster (its second node's address is reachable only through the agent of that node)
		File home1 = home("home1", true, true, "master,127.0.0.1,18088,true", "node2,0.0.0.2,18089,false");
		File home2 = home("home2", true, true, "node2,0.0.0.2,18089,false");
		File home3 = home("home3", true, false, "master,127.0.0.1,18086,true");
		startAgent(18091, home1);
		startAgent(18094, home2);
		startAgent(18095, home3);
		app();
		String prod = ServerClassify.PRODUCTSERVER.getDesc();
		main = server("APP01", prod, 18091, 18088, home1, null, "Y", null);
		node = server("APP02", prod, 18094, 18089, home2, main.getServerid(), "N", "0.0.0.2");
		single = server("APP03", prod, 18095, 18086, home3, null, "N", null);
		install(main, GL, "downloadCommon");
		install(node, GL, "downloadCommon");
		install(single, AR, "downloadCommon");
	}

	@AfterAll
	static void tearDown() {
		stopStubs();
	}

	static List<String> codes() throws Exception {
		return column("patchRecordTv", "code2Tc");
	}

	@Test
	void uninstallOnClusterAndServerAndExport() throws Exception {
		openPage();
		tab("prTab");
		ComboBox<ServerVO> servers = node("server2Cb");
		// Although GL is installed on both cluster servers, the cluster view is expected to show
		// exactly one row.
		waitFor("cluster records", () -> List.of("NC65_GL_20261101_01").equals(codes()));
		assertEquals("APP01", fx(() -> servers.getValue().getServercode()));
		assertTrue(new File(main.getNchome(), GL_FILE).isFile());
		rowButton("patchRecordTv", 0, "卸载");
		dialog("您当前选择了卸载补丁【总账凭证保存借贷平衡校验安全补丁】");
		dialog("卸载成功");
		// A single uninstall on the cluster row sets status 2 on the records of both main and
		// node.
		assertEquals(2, record(main, GL).getPatchstatus());
		assertEquals(2, record(node, GL).getPatchstatus());
		assertFalse(new File(main.getNchome(), GL_FILE).exists());
		assertFalse(new File(node.getNchome(), GL_FILE).exists());
		// The row stays listed after rollback; only its status text changes.
		waitFor("rolled back row", () -> List.of("已卸载").equals(column("patchRecordTv", "status2Tc")));

		// Picks APP03 by its index in the combo items; get() throws, failing the test, if no such
		// server is listed.
		select("server2Cb", fx(() -> servers.getItems().indexOf(servers.getItems().stream()
				.filter(s -> "APP03".equals(s.getServercode())).findFirst().get())));
		waitFor("server records", () -> List.of("NC65_AR_20261120_01").equals(codes()));
		// export: what exportPatch writes into the chosen folder for a zip patch
		File exported = new File(DATA, "应收核销查询性能优化补丁.zip");
		// Talks to APP03's agent directly on its port 18095, not through the page.
		AgentService agent = new AgentService("127.0.0.1", "18095");
		// isConnected returns the key that exportPatch takes as its first argument.
		String key = (String) agent.isConnected(single.getNchome()).getObject();
		assertEquals(0, agent.exportPatch(key, single.getNchome(), AR, false, true, exported.getPath()).getStatus());
		// try-with-resources closes the zip after the entry check.
		try (ZipFile zip = new ZipFile(exported)) {
			assertNotNull(zip.getEntry("replacement/modules/ar/META-INF/ar_writeoff_query.xml"));
		}
		// Row 0 is now the AR row of APP03.
		rowButton("patchRecordTv", 0, "卸载");
		dialog("您当前选择了卸载补丁");
		dialog("卸载成功");
		assertEquals(2, record(single, AR).getPatchstatus());
		assertFalse(new File(single.getNchome(), "modules/ar/META-INF/ar_writeoff_query.xml").exists());
	}
}
