/*
 * Adds listeners that strip unwanted characters from a TextField as soon as they are entered. The
 * setText inside a listener fires the listener again, which then finds a valid value and does
 * nothing.
 */
package nc.cloudinspect.ui.utils;

import javafx.scene.control.TextField;

/**
 * 输入框内容限制
 */
public class CheckDataUtils {

	/**
	 * 只允许输入数字，其他字符输入后即被去掉
	 */
	public static void dateJustNumInput(TextField textField) {
		textField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null && !newValue.matches("\\d*")) {
				textField.setText(newValue.replaceAll("[^\\d]", ""));
			}
		});
	}

	/**
	 * 只允许输入数字和一个小数点，其他字符及多余的小数点输入后即被去掉
	 */
	public static void dateJustNumAndPointInput(TextField textField) {
		textField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null && !newValue.matches("\\d*(\\.\\d*)?")) {
				String text = newValue.replaceAll("[^\\d.]", "");
				int point = text.indexOf('.');
				if (point >= 0) {
					// Keeps the first point and drops later ones. Example: "12.3.4a" becomes
					// "12.3.4" after stripping, the first point is at 2, and the result is "12." +
					// "34" = "12.34".
					text = text.substring(0, point + 1) + text.substring(point + 1).replace(".", "");
				}
				textField.setText(text);
			}
		});
	}
}
