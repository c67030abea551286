/*
 * Starts the program through AppTestSupport and checks the version label on the main window, then
 * checks that CMDUtils.runcmd returns a command's stdout even when the command writes a large
 * amount to stderr.
 */
package nc.cloudinspect.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import javafx.scene.control.Label;
import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.service.VersionService;
import nc.cloudinspect.service.utils.CMDUtils;
import nc.cloudinspect.service.vo.CurrentVersionVO;
import nc.cloudinspect.ui.controller.CloudInspectController;

/** The program starts: the main view loads and initPage shows the version from VersionService. */
class MainWindowTest {

	@Test
	void mainWindowShowsVersionAfterStart() throws Exception {
		CloudInspectController cic = AppTestSupport.startApp();
		assertNotNull(cic);
		String version = ((CurrentVersionVO) new VersionService().getCurrentVersion().getObject()).getVersion();
		// Scene lookups and label reads run on the JavaFX thread through runFx.
		String text = AppTestSupport.runFx(() -> ((Label) cic.root.getScene().lookup("#versionLb")).getText());
		assertTrue(text.contains(version) && text.contains("标准版"), text);
		assertNotNull(AppTestSupport.runFx(() -> cic.root.getScene().lookup("#title")));
	}

	@Test
	void processListAtStartReadsPastMuchOutputOnStderr() {
		// the start's duplicate-start check reads a command's output through CMDUtils
		List<String> lines = assertTimeoutPreemptively(Duration.ofSeconds(60),
				() -> CMDUtils.runcmd("head -c 1000000 /dev/zero >&2; echo done", false));
		// Exactly one line, "done", proves that the stderr bytes are not part of the returned
		// lines.
		assertEquals(List.of("done"), lines);
	}
}
