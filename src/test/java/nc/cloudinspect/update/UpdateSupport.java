package nc.cloudinspect.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.controller.CloudInspectController;
import nc.cloudinspect.ui.patch.utils.PropertiesOptUtils;
import stubs.cloud.CloudStub;

/**
 * Steps the update tests share: private copies of the stand-ins' data, the cloud stand-in on the configured port,
 * the product and an application server, and a user's clicks and answers to the program's alerts.
 */
final class UpdateSupport {

	static final String SERVICENUM = "CI2026000001";

	private UpdateSupport() {
	}

	/** A private copy of a folder, made under the working directory. */
	static File copy(String src) throws Exception {
		File target = Files.createTempDirectory(new File(".").toPath(), new File(src).getName() + "-").toFile();
		FileUtils.copyFolder(src, target.getPath());
		return target.getCanonicalFile();
	}

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The cloud stand-in over the data, on the port of config/config.properties; waits while another run holds it. */
	static CloudStub startCloud(File data) throws Exception {
		int port = new URL(PropertiesOptUtils.getValueByKey("config/config.properties", "cloudurl")).getPort();
		for (int i = 0;; i++) {
			try {
				return CloudStub.start(port, data);
			} catch (BindException e) {
				if (i > 300) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
	}

	/** The product made current and an application server (main node) served by the agent on the port. */
	@SuppressWarnings("unchecked")
	static ServerVO addServer(CloudInspectController app, File home, int port, String code) throws Exception {
		ProductInfoService products = new ProductInfoService();
		ProductInfoVO current = AppTestSupport.sampleProduct();
		AppTestSupport.runFx(() -> {
			products.updateLastVisited(current);
			app.initPage();
			return null;
		});
		closeDialogs(app);
		ServerVO vo = new ServerVO();
		vo.setServercode(code);
		vo.setServername(code);
		vo.setServertype(ServerType.APPSERVER.getDesc());
		vo.setServerclassify(ServerClassify.PRODUCTSERVER.getDesc());
		vo.setMiddlewaretype("IUFO");
		vo.setServiceport("18088");
		vo.setServerip("127.0.0.1");
		vo.setAgentport(String.valueOf(port));
		vo.setDatasourcename("design");
		vo.setNchome(home.getPath());
		vo.setIscluster("N");
		vo.setIsmainserver("Y");
		vo.setIsipmap("N");
		vo.setIsselected("Y");
		ServerService servers = new ServerService();
		assertEquals(0, servers.saveServerInfo(vo).getStatus());
		return ((List<ServerVO>) servers.getServerListByCondition(ServerVO.SERVERCODE + "='" + code + "'").getObject()).get(0);
	}

	/** Polls (on the FX thread) until the check gives something other than null or false. */
	static <T> T waitFor(long seconds, Callable<T> check) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (true) {
			T value = AppTestSupport.runFx(check);
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting on the program");
			}
			Thread.sleep(300);
		}
	}

	/** The node of the newest showing window that holds one for the selector. */
	@SuppressWarnings("unchecked")
	static <T extends Node> T node(String selector) throws Exception {
		return waitFor(30, () -> {
			List<Window> windows = new ArrayList<Window>(Window.getWindows());
			Collections.reverse(windows);
			for (Window w : windows) {
				Node n = w.isShowing() && w.getScene() != null ? w.getScene().lookup(selector) : null;
				if (n != null) {
					return (T) n;
				}
			}
			return null;
		});
	}

	/** Presses a button later on the FX thread, as its handler may wait on a dialog. */
	static void press(ButtonBase button) {
		Platform.runLater(button::fire);
	}

	/** Waits for the alert holding the words, confirms it and gives its text. */
	static String answerAlert(long seconds, String words) throws Exception {
		TextArea text = waitFor(seconds, () -> {
			for (Window w : Window.getWindows()) {
				Node n = w.isShowing() && w.getScene() != null ? w.getScene().lookup("#msgta") : null;
				if (n != null && ((TextArea) n).getText().contains(words)) {
					return (TextArea) n;
				}
			}
			return null;
		});
		press((ButtonBase) text.getScene().lookup("#confirmBtn"));
		return text.getText();
	}

	/** Closes every window but the main one, as a user would: an alert that asks is answered with its cancel button. */
	static void closeDialogs(CloudInspectController app) throws Exception {
		AppTestSupport.runFx(() -> {
			Window main = app.root.getScene().getWindow();
			for (Window w : new ArrayList<Window>(Window.getWindows())) {
				if (w != main && w instanceof Stage && w.isShowing()) {
					Node cancel = w.getScene().lookup("#cancelBtn");
					if (cancel != null && cancel.isVisible()) {
						((ButtonBase) cancel).fire();
					} else {
						((Stage) w).close();
					}
				}
			}
			return null;
		});
	}
}
