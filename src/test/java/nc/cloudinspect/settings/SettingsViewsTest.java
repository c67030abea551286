package nc.cloudinspect.settings;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.CloudInspectController;
import nc.cloudinspect.ui.controller.setting.ServerChangeController;

/**
 * The settings pages load as the main window's settings menu loads them: every control and handler of the view
 * binds to its controller, and the title bar (and tabs) the main window looks up are there.
 */
class SettingsViewsTest {

	private static CloudInspectController main;

	@BeforeAll
	static void setUp() throws Exception {
		main = SettingsSupport.currentProduct();
	}

	private static VBox load(String view) throws Exception {
		return AppTestSupport.runFx(() -> (VBox) FXMLLoader.load(CloudInspect.class.getResource("fxml/setting/" + view)));
	}

	@Test
	void settingsPagesLoad() throws Exception {
		assertNotNull(load("ServerSet.fxml").lookup("#tabroot"));
		assertNotNull(load("StandardValue.fxml").lookup("#tabroot"));
		JSONObject json = new JSONObject();
		json.put("freeNum", 1);
		json.put("takenNum", 0);
		json.put("allNum", 1);
		ServerChangeController.json = json;
		assertNotNull(load("ServerChange.fxml").lookup("#title"));
		ServerChangeController.json = null;
		assertNotNull(load("ModelSet.fxml").lookup("#title"));
		assertNotNull(load("ModelChange.fxml").lookup("#title"));
	}

	/** 设置 › 关于我们 opens the About window, and its title bar's close button closes it. */
	@Test
	void aboutWindowClosesFromItsButton() throws Exception {
		Stage about = AppTestSupport.runFx(() -> {
			List<Window> before = new ArrayList<>(Window.getWindows());
			main.aboutmenu.fire();
			return (Stage) Window.getWindows().stream().filter(w -> !before.contains(w)).findFirst().orElse(null);
		});
		assertNotNull(about);
		assertTrue(AppTestSupport.runFx(about::isShowing));
		AppTestSupport.runFx(() -> {
			((Button) about.getScene().lookup("#closeBtn")).fire();
			return null;
		});
		assertFalse(AppTestSupport.runFx(about::isShowing));
	}
}
