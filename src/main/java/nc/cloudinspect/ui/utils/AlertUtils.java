/*
 * Shows modal alert windows by writing static fields of AlertController, namely the message,
 * button flags, button text and icon path, and then starting Alert on a new application-modal
 * Stage. These fields are shared by every call, so each variant sets them before displayAlert
 * runs. The Back variants hand the work to the JavaFX application thread with Platform.runLater.
 */
package nc.cloudinspect.ui.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.ui.controller.setting.AlertController;
import nc.cloudinspect.ui.enter.setting.Alert;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertUtils {
	private static Logger logger = LogManager.getLogger(AlertUtils.class);

	public static boolean displayAlert(String message) {
		// The result is whatever AlertController.flag holds once Alert.start returns.
		AlertController.msg = message;
		Stage alertStage = new Stage();
		alertStage.initModality(Modality.APPLICATION_MODAL);
		Alert.start(alertStage);
		return AlertController.flag;
	}

	public static void displayInformation(String message) {
		AlertController.btflag=false;
		AlertController.bttxflag=false;
		AlertController.imgPath = "img/icon_xiangqing_pass.png";
		displayAlert(message);
	}

	public static void displayInformationBack(String message) {
		Platform.runLater(() -> displayInformation(message));
	}

	public static void displayError(String message) {
		AlertController.btflag=false;
		AlertController.bttxflag=false;
		AlertController.imgPath = "img/icon_tanchuang_warning.png";
		displayAlert(message);
	}

	/**
	 * bttext 用bttext替换确定 
	 */
	public static void displayError(String message, String bttext) {
		AlertController.btflag=false;
		AlertController.bttxflag=true;
		AlertController.imgPath = "img/icon_tanchuang_warning.png";
		// btTx is read only when bttxflag is true, so the other variants leave it unchanged.
		AlertController.btTx = bttext;
		displayAlert(message);
	}

	public static void displayErrorBack(String message) {
		Platform.runLater(() -> displayError(message));
	}
	

	public static void displayWarning(String message) {
		AlertController.btflag=false;
		AlertController.bttxflag=false;
		AlertController.imgPath = "img/icon_tanchuang_warning.png";
		displayAlert(message);
	}

	public static void displayWarningBack(String message) {
		Platform.runLater(() -> displayWarning(message));
	}

	public static boolean displayConfirmation(String message) {
		AlertController.btflag=true;
		AlertController.bttxflag=false;
		AlertController.imgPath = "img/icon_tanchuang_warning.png";
		return displayAlert(message);
	}

	public static boolean displayConfirmationBack(String message) {
		// The same field setup runs inside the task, so it happens on the FX thread together with
		// the window.
		FutureTask<String> query = new FutureTask<>(new Callable<String>() {
			public String call() throws Exception {
				AlertController.btflag=true;
				AlertController.bttxflag=false;
				AlertController.imgPath = "img/icon_tanchuang_warning.png";
				if (displayAlert(message)) {
					return "Y";
				} else {
					return "N";
				}
			}
		});
		Platform.runLater(query);
		try {
			// get() blocks the caller until the FX thread has run the task. Calling this from the
			// FX thread itself would wait on a task that cannot start.
			String result = query.get();	//TODO 这里会阻塞
			if (!StringUtils.equals("Y", result)) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			// Interruption or a failure inside the task is logged and treated as "N".
			logger.error(e.getMessage(), e);
		}
		return false;
	}
}
