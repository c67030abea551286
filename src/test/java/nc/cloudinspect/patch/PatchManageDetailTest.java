/*
 * Opens the detail dialog by double-clicking a patch row, once in the to-install table and once on
 * the search tab, and checks what it shows for a security patch and for an ordinary one. detail
 * finds the dialog's window by a node only that dialog holds, and label reads a label of its scene
 * through fx. The first dialog's closing is awaited before the second is opened.
 */
package nc.cloudinspect.patch;

import static nc.cloudinspect.patch.PatchManageSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TabPane;
import javafx.stage.Window;

/** Job: the patch detail dialog on a double-click of a patch row. */
class PatchManageDetailTest {

	@BeforeAll
	static void setUp() throws Exception {
		startCloud();
		app();
	}

	@AfterAll
	static void tearDown() {
		stopStubs();
	}

	/** The detail window's scene, once it shows. */
	static Scene detail() throws Exception {
		Scene[] found = new Scene[1];
		waitFor("the detail", () -> fx(() -> {
			for (Window w : Window.getWindows()) {
				// A showing window with the checksum box replaces any earlier find, and any other
				// window leaves the last find in place.
				found[0] = w.isShowing() && w.getScene().lookup("#pjymHb") != null ? w.getScene() : found[0];
			}
			return found[0] != null;
		}));
		return found[0];
	}

	static String label(Scene s, String id) throws Exception {
		return fx(() -> ((Labeled) s.lookup("#" + id)).getText());
	}

	@Test
	void doubleClickShowsTheDetail() throws Exception {
		openPage();
		waitFor("to install", () -> column("instPatchTv", "code1Tc").size() == 3);
		doubleClick("instPatchTv", column("instPatchTv", "code1Tc").indexOf("NC65_GL_20261101_01"));
		Scene s = detail();
		assertEquals("总账凭证保存借贷平衡校验安全补丁", label(s, "pnameLb"));
		assertEquals("总账", label(s, "pmoduleLb"));
		assertEquals("是", label(s, "pisspLb"));
		// a security patch: vulnerability wording and its checksum, no install button outside the wizard
		assertEquals("漏洞信息", fx(() -> ((TabPane) s.lookup("#tabroot")).getTabs().get(0).getText()));
		assertEquals(64, label(s, "pjymLb").length());
		assertFalse(fx(() -> s.lookup("#btnHb").isVisible()));
		Node copy = s.lookup("#copyCode");
		Platform.runLater(((ButtonBase) copy)::fire);
		assertTrue(dialog("已复制补丁编码").contains("NC65_GL_20261101_01"));
		Platform.runLater(((ButtonBase) s.lookup("#closeBtn"))::fire);
		// Waiting for the close keeps detail from returning this window again for the second
		// patch.
		waitFor("closed", () -> !fx(() -> s.getWindow().isShowing()));

		tab("psTab");
		fire("qrySearchBtn");
		// The search tab lists the cloud's two common patches, AR and GL.
		waitFor("search", () -> column("searchPatchTv", "code3Tc").size() == 2);
		doubleClick("searchPatchTv", column("searchPatchTv", "code3Tc").indexOf("NC65_AR_20261120_01"));
		Scene s2 = detail();
		assertEquals("NC65_AR_20261120_01", label(s2, "pcodeLb"));
		assertEquals("问题描述：", label(s2, "pissueHLb"));
		// AR is not a security patch, so its checksum row stays hidden.
		assertFalse(fx(() -> s2.lookup("#pjymHb").isVisible()));
		Platform.runLater(((ButtonBase) s2.lookup("#closeBtn"))::fire);
	}
}
