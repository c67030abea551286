package nc.cloudinspect.product;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.BindException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.ui.patch.utils.PropertiesOptUtils;
import stubs.cloud.CloudStub;

/**
 * Uses the running program as a user does: buttons pressed, fields filled, alerts answered, against the cloud
 * stand-in on the port of config/config.properties (cloudurl).
 */
final class CloudUi {

	private CloudUi() {
	}

	/** The cloud stand-in on the configured port, or null when one already serves that port. */
	static CloudStub startCloud() throws Exception {
		int port = new URL(PropertiesOptUtils.getValueByKey("config/config.properties", "cloudurl")).getPort();
		try {
			return CloudStub.start(port, new File("stubs/cloud-data"));
		} catch (BindException e) {
			return null;
		}
	}

	static void stopCloud(CloudStub stub) {
		if (stub != null) {
			stub.stop();
		}
	}

	static ProductInfoVO product(String serviceNum) {
		return (ProductInfoVO) new ProductInfoService().getProductByServicenum(serviceNum).getObject();
	}

	/** Polls on the FX thread until the check gives a value other than null or false. */
	static <T> T waitFor(Callable<T> check) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			T value = AppTestSupport.runFx(check);
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting on the program");
			}
			Thread.sleep(200);
		}
	}

	/** The node of the newest showing window that holds one for the selector. */
	@SuppressWarnings("unchecked")
	static <T extends Node> T node(String selector) throws Exception {
		return waitFor(() -> {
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

	/** Presses a button later on the FX thread, since its handler may wait for the user in a dialog. */
	static void press(ButtonBase button) {
		Platform.runLater(button::fire);
	}

	static void click(Node node) {
		Platform.runLater(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
				MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
	}

	/** Waits for the alert whose text holds the words, answers it with its confirm button and returns its text. */
	static String answerAlert(String words) throws Exception {
		TextArea text = waitFor(() -> {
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
}
