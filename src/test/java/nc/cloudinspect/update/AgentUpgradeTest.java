/*
 * Runs the server-environment check and the agent upgrade against a copied agent home and a copied
 * cloud data folder, each served on its own port. The newer agent package is written into the
 * cloud data, the node is registered as a server, and the check window is driven through its
 * controls and alerts. An agent refused for its version is raised to an eligible version,
 * upgraded, and its version is re-read. Finally the package download is run into a temporary
 * folder. The finally block closes dialogs and drops the server, then stops both services.
 */
package nc.cloudinspect.update;

import static nc.cloudinspect.update.UpdateSupport.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.update.VersionUpdate;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.controller.CloudInspectController;
import nc.cloudinspect.ui.vo.EnvConfigServerTableVO;
import stubs.agent.AgentStub;
import stubs.cloud.CloudStub;

/**
 * 设置-服务端环境检测 against the stand-ins: 检测 fetches the newest agent packages and reads the node's agent, an
 * agent of V3.4 or older is refused, 升级服务端 sends the package and waits for the agent to come back, and
 * 下载最新服务端 saves the packages to a folder.
 */
class AgentUpgradeTest {

	/**
	 * agent.properties template: version and versionDate are filled per call, while the client
	 * version and date stay fixed.
	 */
	private static final String AGENT = "version=%s\nversionDate=%s\nclientVersion=V3.0.0\nclientVersionDate=2026-12-01\n";

	@Test
	void checkUpgradeAndDownloadAgent() throws Exception {
		CloudInspectController app = AppTestSupport.startApp();
		closeDialogs(app);
		File cloudData = copy("stubs/cloud-data");
		// Tool types 4 and 11 both get the same newer package, so either one the program asks for
		// offers the upgrade.
		for (String type : new String[] { "4", "11" }) {
			write(new File(cloudData, "tools/" + type + "/tool.json"), "{\"version\":\"V3.6.0 2026-12-16\"}");
			write(new File(cloudData, "tools/" + type + "/package/agent.properties"), String.format(AGENT, "V3.6.0", "2026-12-16"));
		}
		File home = copy("stubs/agent-home");
		int port = freePort();
		AgentStub agent = AgentStub.start(port, home);
		CloudStub cloud = startCloud(cloudData);
		ServerVO server = addServer(app, home, port, "UPD-AGENT");
		try {
			// runLater is used because firing the menu opens a window, and the test must go on to
			// find its controls instead of waiting inside the FX call.
			Platform.runLater(app.checkmenu::fire);
			ComboBox<ServerVO> envCb = node("#envCb");
			AppTestSupport.runFx(() -> {
				// Selects the combo entry whose serverid matches the server just added, so the
				// check runs against the AgentStub node.
				envCb.getItems().stream().filter(s -> s.getServerid().equals(server.getServerid())).forEach(envCb::setValue);
				return null;
			});
			Button chooseBtn = node("#chooseBtn");
			press(chooseBtn);
			// The first check must be refused, and the refusal alert has to mention V3.0.0.
			assertTrue(answerAlert(30, "不支持升级处理").contains("V3.0.0"));

			// Raising the home's agent.properties to V3.5.0 makes the node eligible, so the second
			// check fills the table and enables the upgrade button.
			write(new File(home, "ump/agent.properties"), String.format(AGENT, "V3.5.0", "2026-11-01"));
			press(chooseBtn);
			TableView<EnvConfigServerTableVO> serverTv = node("#serverTv");
			Button updateBtn = node("#updateBtn");
			waitFor(60, () -> "V3.5.0 2026-11-01".equals(serverTv.getItems().get(0).getUmpversion()) && !updateBtn.isDisabled());
			// The check also downloads the newest package into download/server/17 under the
			// working folder.
			assertTrue(new File("download/server/17/CloudInspectServer_V3.6.0_2026-12-16.zip").isFile());

			press(updateBtn);
			// The confirmation alert is answered first, then the success alert, and only after
			// that does the table show the new version.
			answerAlert(30, "是否继续执行升级");
			answerAlert(120, "云巡检服务端在线升级成功");
			waitFor(60, () -> "V3.6.0 2026-12-16".equals(serverTv.getItems().get(0).getUmpversion()));
			assertTrue(new String(Files.readAllBytes(new File(home, "ump/agent.properties").toPath())).contains("V3.6.0"));

			// what 下载最新服务端 does with the folder the user picks in the system's folder chooser
			File dir = Files.createTempDirectory(new File(".").toPath(), "agent-packages-").toFile();
			Stage stage = AppTestSupport.runFx(() -> (Stage) serverTv.getScene().getWindow());
			// Runs on its own thread because downloadNewServer raises an alert that this thread
			// must then answer.
			new Thread(() -> new VersionUpdate().downloadNewServer(stage, dir.getAbsolutePath())).start();
			answerAlert(60, "已下载服务端最新版升级包");
			// Packages land in per-type subfolders 8 and 17 under the chosen folder.
			assertTrue(new File(dir, "8/CloudInspectServer_V3.6.0_2026-12-16.zip").isFile());
			assertTrue(new File(dir, "17/CloudInspectServer_V3.6.0_2026-12-16.zip").isFile());
		} finally {
			closeDialogs(app);
			new ServerService().dropServerInfo(server);
			agent.stop();
			cloud.stop();
		}
	}
}
