package nc.cloudinspect.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javafx.collections.FXCollections;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.vo.InspectResultPatchVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.patch.action.PatchBatchInstall;
import nc.cloudinspect.ui.vo.ServerPatchInfoVO;

/**
 * One-click install of the security patches a scan found missing: the patch is fetched from the
 * cloud stand-in and installed through the install steps on the agent stand-in.
 */
class PatchBatchInstallTest {
	private static final String CODE = "NC65_GL_20261101_01";
	private static InstallFixture fixture;

	@BeforeAll
	static void setUp() throws Exception {
		fixture = InstallFixture.start("batch");
		fixture.startCloud();
	}

	@AfterAll
	static void tearDown() {
		fixture.stop();
	}

	@Test
	void installsTheMissingSecurityPatch() throws Exception {
		ServerVO server = fixture.server;
		ServerPatchInfoVO spi = new ServerPatchInfoVO();
		spi.setServerinfo(server.toString());
		InspectResultPatchVO missing = new InspectResultPatchVO();
		missing.setServerid(server.getServerid());
		missing.setServerinfo(server.toString());
		missing.setPatchcode(CODE);
		missing.setPatchname("总账凭证保存借贷平衡校验安全补丁");
		missing.setHasinstalled(5);
		missing.setCheck(true);
		new File(FileUtils.getDownloadPath() + CODE + ".zip").delete();
		TableView<ServerPatchInfoVO> serverTv = InstallFixture.fx(() -> new TableView<>(FXCollections.observableArrayList(spi)));
		TableView<InspectResultPatchVO> patchTv = InstallFixture.fx(() -> new TableView<>(FXCollections.observableArrayList(missing)));

		Thread run = new Thread(() -> new PatchBatchInstall(serverTv, patchTv).batchInstall());
		run.start();
		InstallFixture.confirmAlert("一键安装执行完成");
		run.join(60000);

		assertTrue(missing.getBatchmessage().startsWith("安装成功"), missing.getBatchmessage());
		assertTrue(new File(fixture.home, "modules/gl/classes/nc/bs/gl/voucher/VoucherBalanceCheck.class").isFile());
		AgentService agent = new AgentService(server.getServerip(), server.getAgentport());
		String key = (String) agent.isConnected(server.getNchome()).getObject();
		PatchRecordVO record = (PatchRecordVO) agent.getPatchRecordByCode(key, server.getNchome(), InstallFixture.SERVICENUM, CODE).getObject();
		assertEquals(1, record.getPatchstatus().intValue());
		assertTrue(spi.getBatchmessage().contains("成功1个"), spi.getBatchmessage());
	}
}
