package nc.cloudinspect.install;

import static nc.cloudinspect.install.InstallFixture.await;
import static nc.cloudinspect.install.InstallFixture.confirmAlert;
import static nc.cloudinspect.install.InstallFixture.fx;
import static nc.cloudinspect.install.InstallFixture.node;
import static nc.cloudinspect.install.InstallFixture.press;
import static nc.cloudinspect.install.InstallFixture.read;
import static nc.cloudinspect.install.InstallFixture.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.ehcache.Cache;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.utils.CacheUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.vo.PatchVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.controller.setting.PatchInstallController;
import nc.cloudinspect.ui.patch.action.PatchInstall;
import nc.cloudinspect.ui.vo.EnvConfigServerTableVO;

/**
 * Installs patches the way a user does from the patch-management page (PatchInstall.installPatch):
 * environment choice, node check, detail, confirmation and the install steps as
 * PatchInstallController runs them against the agent stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PatchInstallWizardTest {
	/**
	 * Primary key of the first patch; the agent's record is read by it after the install (status
	 * 1) and after the uninstall (status 2).
	 */
	private static final String P1 = "citestp1000000000001";
	private static InstallFixture fixture;
	/**
	 * The file patch P1 edits; its starting value 0 is what the backup and the uninstall are
	 * checked against.
	 */
	private static File demo;

	@BeforeAll
	static void setUp() throws Exception {
		fixture = InstallFixture.start("wizard");
		fixture.startCloud();
		demo = new File(fixture.home, "modules/uap/config/demo.properties");
		// The folder is created before writing so the write cannot fail for a missing parent.
		demo.getParentFile().mkdirs();
		FileUtils.writeStrToFile(demo.getPath(), "demo.value=0\n", "UTF-8");
	}

	@AfterAll
	static void tearDown() {
		fixture.stop();
	}

	/** Runs the wizard for one patch; returns the step texts once the install view has finished. */
	private List<String> runWizard(String name, String code, String pk) throws Exception {
		// The encrypted ump_<name>.patch is copied into the download folder under the patch code,
		// the same code set on the PatchVO with encodeFlag true.
		File patch = fixture.buildPatch(name, true);
		FileUtils.copyFile(patch, new File(FileUtils.getDownloadPath() + code + ".patch"));
		PatchVO pvo = new PatchVO();
		pvo.setId(pk);
		pvo.setCode(code);
		pvo.setName(name);
		pvo.setEncodeFlag(true);
		// These are static, so a previous run's controllers would still be held here; clearing
		// them makes each wizard start fresh.
		PatchInstallController.pmCtr = null;
		PatchInstallController.dpCtr = null;
		new PatchInstall().installPatch(pvo);

		Parent choose = view("envCb", "chooseBtn");
		fx(() -> {
			JFXComboBox<ServerVO> envCb = node(choose, "envCb");
			// The saved server is matched by id; if it is not among the items, nothing gets
			// selected.
			envCb.getItems().stream().filter(s -> s.getServerid().equals(fixture.server.getServerid())).findFirst()
					.ifPresent(s -> envCb.getSelectionModel().select(s));
			return null;
		});
		press(choose, "chooseBtn");
		// Choosing a production server raises a message box naming 正式服务器, and the wizard goes on
		// only once it is confirmed.
		confirmAlert("正式服务器");

		Parent confirm = view("serverTv", "nostopImg", "confirmPBtn");
		// The server table is filled asynchronously; confirming before the first row has its IP
		// would move on without the node check's data.
		await(() -> {
			TableView<EnvConfigServerTableVO> tv = node(confirm, "serverTv");
			return tv.getItems().size() > 0 && tv.getItems().get(0).getEnvsip() != null;
		});
		press(confirm, "confirmPBtn");
		// The detail window (pcodeLb) is confirmed as is; the agreement window after it needs
		// agreeCk ticked before its confirm.
		press(view("pcodeLb", "confirmPBtn"), "confirmPBtn");
		Parent agree = view("agreeCk", "confirmPBtn");
		fx(() -> {
			((JFXCheckBox) node(agree, "agreeCk")).setSelected(true);
			return null;
		});
		press(agree, "confirmPBtn");

		// Either end button turns visible once the steps finish; await polls up to two minutes.
		Parent install = view("stepVb", "installSuccessBtn", "installFailBtn");
		await(() -> node(install, "installSuccessBtn").isVisible() || node(install, "installFailBtn").isVisible());
		List<String> steps = fx(() -> {
			List<String> texts = new ArrayList<>();
			// Labels step1Lb to step13Lb go in order, so list index i holds step i+1; for example,
			// index 10 is step11Lb, the install result.
			for (int i = 1; i <= 13; i++) {
				texts.add(((Label) node(install, "step" + i + "Lb")).getText());
			}
			return texts;
		});
		// Whichever end button shows is pressed to close the install view, so the next run's view
		// lookups do not find this one.
		String done = fx(() -> node(install, "installSuccessBtn").isVisible()) ? "installSuccessBtn" : "installFailBtn";
		press(install, done);
		return steps;
	}

	/**
	 * Connects afresh for a key on each call; the result is null when the agent holds no record
	 * for the key, as tests 2, 4 and 5 assert.
	 */
	private PatchRecordVO record(String pk) throws Exception {
		ServerVO s = fixture.server;
		AgentService agent = new AgentService(s.getServerip(), s.getAgentport());
		String key = (String) agent.isConnected(s.getNchome()).getObject();
		return (PatchRecordVO) agent.getPatchRecordByPK(key, s.getNchome(), InstallFixture.SERVICENUM, pk).getObject();
	}

	@Test
	@Order(1)
	void installsPatchAndTakesBackup() throws Exception {
		List<String> steps = runWizard("CITEST_P1", "CITEST-P1", P1);

		assertEquals("补丁安装：成功。", steps.get(10), steps.toString());
		assertEquals("demo.value=1", read(demo));
		// The backup mirrors the file's path relative to the home under ump/patchmng/<pk>/backup.
		assertEquals("demo.value=0", read(new File(fixture.home, "ump/patchmng/" + P1 + "/backup/modules/uap/config/demo.properties")));
		assertEquals(1, record(P1).getPatchstatus().intValue());
	}

	@Test
	@Order(2)
	void conflictStepFindsConflictWithInstalledPatch() throws Exception {
		List<String> steps = runWizard("CITEST_P2", "CITEST-P2", "citestp2000000000002");

		assertEquals("补丁冲突检测：存在冲突！", steps.get(8), steps.toString());
		assertTrue(steps.get(10).contains("取消执行"), steps.toString());
		// The conflict check writes its log to the export folder under the patch name.
		assertTrue(new File(FileUtils.getExportPath() + "CITEST_P2/checklog.xls").isFile());
		assertEquals("demo.value=1", read(demo));
		assertNull(record("citestp2000000000002"));
	}

	@Test
	@Order(3)
	void uninstallPutsBackupBack() throws Exception {
		ServerVO s = fixture.server;
		AgentService agent = new AgentService(s.getServerip(), s.getAgentport());
		String key = (String) agent.isConnected(s.getNchome()).getObject();
		PatchRecordVO installed = record(P1);
		@SuppressWarnings("unchecked")
		Cache<String, PatchRecordVO> cache = (Cache<String, PatchRecordVO>) CacheUtils
				.getCache(InstallFixture.SERVICENUM + "-" + s.getServercode() + "-PR", String.class, PatchRecordVO.class);
		// The cache is named from service number, server code and "-PR"; uninstallPatchs is then
		// given the first and fourth entries of the returned array.
		ReturnMsgVO rmv = agent.getReferencePatchs(s, List.of(s), key, s.getNchome(), installed, false, cache);
		Object[] refs = (Object[]) rmv.getObject();
		@SuppressWarnings("unchecked")
		ReturnMsgVO done = agent.uninstallPatchs(s, List.of(s), key, s.getNchome(), false, (List<PatchRecordVO>) refs[0],
				(List<PatchRecordVO>) refs[3], cache, false);

		assertEquals(0, done.getStatus(), done.getMessage());
		assertEquals("demo.value=0", read(demo));
		assertEquals(2, record(P1).getPatchstatus().intValue());
	}

	@Test
	@Order(4)
	void legalityStepRefusesPatchOfAnotherServiceNumber() throws Exception {
		List<String> steps = runWizard("CITEST_BAD", "CITEST-BAD", "citestbad00000000003");

		assertEquals("权限检测：未通过！", steps.get(1), steps.toString());
		assertTrue(steps.get(10).contains("取消执行"), steps.toString());
		assertFalse(read(demo).endsWith("3"));
		assertNull(record("citestbad00000000003"));
	}

	@Test
	@Order(5)
	void metaInfOnlyPatchIsStoppedWhileTheApplicationRuns() throws Exception {
		List<String> steps;
		// the application's port (18088 in the home's prop.xml) is open
		try (ServerSocket application = new ServerSocket(18088, 50, InetAddress.getByName("127.0.0.1"))) {
			steps = runWizard("CITEST_P3", "CITEST-P3", "citestp3000000000003");
		}

		assertTrue(steps.contains("应用服务器环境未停机，不能打入补丁！"), steps.toString());
		assertFalse(new File(fixture.home, "modules/uap/META-INF/citest_p3.xml").exists());
		assertNull(record("citestp3000000000003"));
	}
}
