package nc.cloudinspect;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.CloudInspectStart;
import nc.cloudinspect.ui.controller.CloudInspectController;
import nc.cloudinspect.ui.patch.utils.PropertiesOptUtils;

/**
 * Starts the program once per test JVM, as CloudInspect.main does (CloudInspectStart on the FX thread),
 * and runs code on the FX thread.
 */
public final class AppTestSupport {
	private static boolean started;

	private AppTestSupport() {
	}

	public static synchronized CloudInspectController startApp() throws Exception {
		if (!started) {
			// every test JVM starts in online mode, whatever an earlier test answered
			PropertiesOptUtils.writeProperties(CloudInspect.configPath, "connectcloud", "true");
			Platform.startup(() -> {
			});
			Platform.setImplicitExit(false);
			started = true;
			runFx(() -> {
				new CloudInspectStart().start(new Stage());
				return null;
			});
		}
		return CloudInspect.cloudInspectController;
	}

	public static <T> T runFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(120, TimeUnit.SECONDS);
	}
}
