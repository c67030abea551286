package nc.cloudinspect.install;

import java.io.File;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.encrypt.CryptHelper;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.utils.ConfigureParserUtils;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.patch.utils.FileCompressUtils;
import nc.cloudinspect.ui.vo.ProjectListVO;
import stubs.agent.AgentStub;
import stubs.cloud.CloudStub;

/**
 * The install tests' surroundings: the program with a product the cloud stand-in knows, an agent
 * stand-in serving a copy of stubs/agent-home, the production main server that points at it, and
 * patches made from src/test/resources/patches/install with the project's own packer.
 */
final class InstallFixture {
	static final String SERVICENUM = "CI2026000001";

	final File home;
	final ServerVO server;
	private final AgentStub agent;
	private CloudStub cloud;
	private final File work;

	private InstallFixture(File work, File home, AgentStub agent, ServerVO server) {
		this.work = work;
		this.home = home;
		this.agent = agent;
		this.server = server;
	}

	static InstallFixture start(String code) throws Exception {
		ProductInfoVO product = AppTestSupport.sampleProduct();
		AppTestSupport.startApp();
		ProductInfoVO current = product;
		if (CloudInspect.cloudInspectController.getCurrProductInfo() == null
				|| !SERVICENUM.equals(CloudInspect.cloudInspectController.getCurrProductInfo().getServicenum())) {
			AppTestSupport.runFx(() -> {
				CloudInspect.cloudInspectController.setCurrProductInfo(current);
				return null;
			});
		}
		File work = Files.createTempDirectory("inst-" + code).toFile();
		File home = new File(work, "nchome");
		FileUtils.copyFolder("stubs/agent-home", home.getPath());
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		AgentStub agent = AgentStub.start(port, home);
		ServerVO vo = new ServerVO();
		vo.setServercode("CITEST-" + code + "-" + port);
		vo.setServername(vo.getServercode());
		vo.setServertype(ServerType.APPSERVER.getDesc());
		vo.setServerclassify(ServerClassify.PRODUCTSERVER.getDesc());
		vo.setServerip("127.0.0.1");
		vo.setServiceport("18088");
		vo.setAgentport(String.valueOf(port));
		vo.setNchome(home.getAbsolutePath());
		vo.setIsmainserver("Y");
		vo.setIscluster("N");
		vo.setIsipmap("N");
		// as the server settings do before saving: the agent takes the product's project on
		AgentService agentService = new AgentService(vo.getServerip(), vo.getAgentport());
		String key = (String) agentService.isConnected(vo.getNchome()).getObject();
		if ((Boolean) agentService.isNeedUpgrade(key, vo.getNchome(), product.getUmpprojectpk()).getObject()) {
			check(agentService.upgrade(key, vo.getNchome(), SERVICENUM, product.getUmpprojectpk(), product.getProductname()));
		}
		ServerService servers = new ServerService();
		check(servers.saveServerInfo(vo));
		@SuppressWarnings("unchecked")
		List<ServerVO> saved = (List<ServerVO>) servers
				.getServerListByCondition(ServerVO.SERVERCODE + "='" + vo.getServercode() + "'").getObject();
		return new InstallFixture(work, home, agent, saved.get(0));
	}

	/**
	 * Starts the cloud stand-in on the configured port (config/config.properties) over a copy of
	 * its data; when one already listens there (a stand-in started by another run), that one serves.
	 */
	void startCloud() throws Exception {
		File data = new File(work, "cloud-data");
		FileUtils.copyFolder("stubs/cloud-data", data.getPath());
		try {
			cloud = CloudStub.start(18090, data);
		} catch (BindException e) {
			cloud = null;
		}
	}

	void stop() {
		agent.stop();
		if (cloud != null) {
			cloud.stop();
		}
	}

	private static void check(ReturnMsgVO rmv) {
		if (rmv.getStatus() != 0) {
			throw new IllegalStateException(rmv.getMessage());
		}
	}

	/**
	 * The patch of folder patches/install/&lt;name&gt;, zipped by the project's packer and, when
	 * encrypt, made into ump_&lt;name&gt;.patch by CryptHelper. A patch without ProjectID.xml gets
	 * one naming the current service number.
	 */
	File buildPatch(String name, boolean encrypt) throws Exception {
		File src = new File(work, "src/" + name);
		FileUtils.copyFolder(new File(getClass().getResource("/patches/install/" + name).toURI()).getPath(), src.getPath());
		File projectXml = new File(src, "ProjectID.xml");
		if (!projectXml.exists()) {
			ProjectListVO projects = new ProjectListVO();
			projects.setProjectid(Collections.singletonList(EncodeUtils.encodeByMD5(SERVICENUM).toUpperCase()));
			Files.write(projectXml.toPath(), ConfigureParserUtils.generatorXml(projects, null).getBytes("GBK"));
		}
		File out = new File(work, "out");
		out.mkdirs();
		File zip = new File(out, name + ".zip");
		new FileCompressUtils().compressFile(src.getPath(), zip.getPath());
		if (!encrypt) {
			return zip;
		}
		new CryptHelper().encryptFile(zip.getPath(), out.getPath());
		return new File(out, "ump_" + name + ".patch");
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
	}

	// ---------------- the windows of the running program ----------------

	/** Waits up to a minute for a shown window holding nodes with all these ids; returns its root. */
	static Parent view(String... ids) throws Exception {
		for (int i = 0; i < 300; i++) {
			Parent root = fx(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w.getScene() != null && hasAll(w.getScene().getRoot(), ids)) {
						return w.getScene().getRoot();
					}
				}
				return null;
			});
			if (root != null) {
				return root;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no window with " + String.join(", ", ids) + "; shown: " + fx(InstallFixture::shownTexts));
	}

	/** The texts of the shown windows, for failure messages. */
	private static String shownTexts() {
		StringBuilder sb = new StringBuilder();
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w.getScene() != null) {
				sb.append("[");
				for (Node n : w.getScene().getRoot().lookupAll("*")) {
					if (n instanceof javafx.scene.control.Labeled && ((javafx.scene.control.Labeled) n).getText() != null) {
						sb.append(((javafx.scene.control.Labeled) n).getText()).append("|");
					} else if (n instanceof javafx.scene.control.TextInputControl) {
						sb.append(((javafx.scene.control.TextInputControl) n).getText()).append("|");
					}
				}
				sb.append("] ");
			}
		}
		return sb.toString();
	}

	private static boolean hasAll(Parent root, String[] ids) {
		for (String id : ids) {
			if (root.lookup("#" + id) == null) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T node(Parent root, String id) {
		return (T) root.lookup("#" + id);
	}

	/** Presses a button later on the FX thread, since its handler may wait for a dialog. */
	static void press(Parent root, String id) {
		Platform.runLater(() -> ((ButtonBase) root.lookup("#" + id)).fire());
	}

	/** Answers the message box whose text holds the fragment with its confirm button. */
	static void confirmAlert(String fragment) throws Exception {
		for (int i = 0; i < 300; i++) {
			Parent alert = fx(() -> {
				for (Window w : Window.getWindows()) {
					Parent root = w.isShowing() && w.getScene() != null ? w.getScene().getRoot() : null;
					if (root != null && hasAll(root, new String[] { "msgta", "cancelBtn", "confirmBtn" })
							&& ((TextArea) root.lookup("#msgta")).getText().contains(fragment)) {
						return root;
					}
				}
				return null;
			});
			if (alert != null) {
				press(alert, "confirmBtn");
				return;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no message box with " + fragment + "; shown: " + fx(InstallFixture::shownTexts));
	}

	static <T> T fx(Callable<T> call) throws Exception {
		return AppTestSupport.runFx(call);
	}

	/** Waits up to two minutes for the condition, checked on the FX thread. */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			if (fx(condition)) {
				return;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("timed out");
	}
}
