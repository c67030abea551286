/*
 * Confirm/cancel dialog that shows the static msg and reports the choice in static flag: confirm
 * sets true, close sets false. Callers set msg before loading the view, because initialize reads
 * it once, and read flag after the window closes.
 */
package nc.cloudinspect.ui.controller.setting;

import com.jfoenix.controls.JFXButton;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class CheckUpdateController {

	@FXML
	private GridPane root;
	@FXML
	private GridPane title;
	@FXML
	private Label msglb;

	@FXML
	private Button closebtn;
	@FXML
	private JFXButton cancelBtn;
	@FXML
	private JFXButton confirmBtn;

	public static String msg = "";
	public static boolean flag = true;

	@FXML
	public void initialize() {
		msglb.setText(msg);
	}


	@FXML
	void onClose(ActionEvent event) {
		flag = false;
		closeWin();
	}

	private void closeWin() {
		Stage stage = (Stage) root.getScene().getWindow();
		stage.close();
	}

	@FXML
	void onConfirm(ActionEvent event) {
		flag = true;
		closeWin();
	}

}
