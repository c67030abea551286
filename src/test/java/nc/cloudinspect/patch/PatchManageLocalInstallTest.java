/*
 * Builds a third-party patch zip, picks it in the native file dialog, and walks the install
 * windows in turn for one production server: the server choice, the server check, the package
 * detail, the agreement and the install steps. Each window is found by a node only it holds and
 * its buttons are fired on the FX thread, so every next window is awaited rather than assumed. The
 * test then reads the file the install wrote into the server's home and looks for the package's id
 * in the records tab.
 */
package nc.cloudinspect.patch;

import static nc.cloudinspect.patch.PatchManageSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.vo.EnvConfigServerTableVO;

/**
 * The local patch install with a third-party package (packmetadata.xml and replacement/, no PatchDesc.xml): chosen with
 * 安装本地补丁, its description shown in PatchDetail3, installed by the steps, and its record found in 补丁记录.
 */
class PatchManageLocalInstallTest {
	static ServerVO prod;
	static File home;

	@BeforeAll
	static void setUp() throws Exception {
		startCloud();
		home = home("home1", true, false, "master,127.0.0.1,18088,true");
		startAgent(18091, home);
		app();
		prod = server("APP01", ServerClassify.PRODUCTSERVER.getDesc(), 18091, 18088, home, null, "N", null);
	}

	@AfterAll
	static void tearDown() {
		stopStubs();
	}

	@Test
	void thirdPartyPackageShowsItsDescriptionInstallsAndItsRecordIsFound() throws Exception {
		// The zip holds packmetadata.xml at its root and, under replacement/, files laid out as
		// they sit under the home.
		File zip = new File(DATA, "CITEST_TP.zip").getAbsoluteFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("packmetadata.xml"));
			out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<packmetadata><id>citesttp000000000001</id>"
					+ "<patchName>CITEST_TP</patchName><provider>citest</provider><department>citest</department>"
					+ "<time>2026-12-01 10:00:00</time><description>CITEST_TP 三方演示补丁</description>"
					+ "<dependInfo>安装后重启应用服务器</dependInfo><needDeploy>false</needDeploy></packmetadata>").getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("replacement/modules/uap/config/tp.properties"));
			out.write("tp.value=1\n".getBytes(StandardCharsets.UTF_8));
		}

		openPage();
		tab("piTab");
		// The click opens the native file dialog; a background shell then polls up to 60 times,
		// half a second apart, for its window, focuses it, opens the location bar with Ctrl+L,
		// types the zip path and presses Return, which needs sh and xdotool on the program's
		// display.
		fire("showLocalBtn");
		// the native file dialog: its location bar takes the path
		new ProcessBuilder("sh", "-c", "for i in $(seq 60); do w=$(xdotool search --onlyvisible --name '选择要安装的补丁包' | head -1);"
				+ " [ -n \"$w\" ] && break; sleep 0.5; done; sleep 1; xdotool windowfocus --sync $w; xdotool key ctrl+l; sleep 0.5;"
				+ " xdotool type --delay 20 '" + zip.getPath() + "'; sleep 0.5; xdotool key Return").inheritIO().start();

		Scene choose = window("envCb");
		fx(() -> {
			// Picks the server whose id matches prod; get throws if the combo does not offer it.
			ComboBox<ServerVO> envCb = (ComboBox<ServerVO>) choose.lookup("#envCb");
			envCb.getSelectionModel().select(envCb.getItems().stream().filter(s -> s.getServerid().equals(prod.getServerid())).findFirst().get());
			return null;
		});
		Platform.runLater(((ButtonBase) choose.lookup("#chooseBtn"))::fire);
		dialog("正式服务器");
		Scene confirm = window("nostopImg");
		// The server check fills its table in the background, so confirming waits until the first
		// row has an address.
		waitFor("server check", () -> fx(() -> {
			TableView<EnvConfigServerTableVO> tv = (TableView<EnvConfigServerTableVO>) confirm.lookup("#serverTv");
			return tv.getItems().size() > 0 && tv.getItems().get(0).getEnvsip() != null;
		}));
		Platform.runLater(((ButtonBase) confirm.lookup("#confirmPBtn"))::fire);

		// PatchDetail3: the package's description and install notes, then the domain and module chosen
		Scene detail = window("puseinsTa");
		assertEquals("CITEST_TP 三方演示补丁", fx(() -> ((TextInputControl) detail.lookup("#pissueTa")).getText()));
		assertEquals("安装后重启应用服务器", fx(() -> ((TextInputControl) detail.lookup("#puseinsTa")).getText()));
		fx(() -> {
			((ComboBox<?>) detail.lookup("#realmCb")).getSelectionModel().select(0);
			((ComboBox<?>) detail.lookup("#moduleCb")).getSelectionModel().select(0);
			return null;
		});
		Platform.runLater(((ButtonBase) detail.lookup("#confirmPBtn"))::fire);
		Scene agree = window("agreeCk");
		fx(() -> {
			((CheckBox) agree.lookup("#agreeCk")).setSelected(true);
			return null;
		});
		Platform.runLater(((ButtonBase) agree.lookup("#confirmPBtn"))::fire);
		Scene install = window("installSuccessBtn");
		// Either outcome ends the wait; if the failure button shows, the assertion fails with the
		// step label's text as its message.
		waitFor("install steps", () -> fx(() -> install.lookup("#installSuccessBtn").isVisible() || install.lookup("#installFailBtn").isVisible()));
		assertTrue(fx(() -> install.lookup("#installSuccessBtn").isVisible()), fx(() -> ((Labeled) install.lookup("#step11Lb")).getText()));
		Platform.runLater(((ButtonBase) install.lookup("#installSuccessBtn"))::fire);
		// The replacement/ prefix is dropped: the file lands at modules/uap/config under the home,
		// content unchanged.
		assertEquals("tp.value=1", Files.readString(new File(home, "modules/uap/config/tp.properties").toPath()).trim());

		// 补丁记录 finds it under the current product
		tab("prTab");
		fire("query2Btn");
		// The code column shows the id from packmetadata.xml, and the single row's source is
		// client.
		waitFor("the record", () -> column("patchRecordTv", "code2Tc").contains("citesttp000000000001"));
		assertEquals(List.of("client"), column("patchRecordTv", "source2Tc"));
	}
}
