/*
 * A TextField skin that shows each character of the field's text as one mask character chosen at
 * construction, such as for password input.
 */
package nc.cloudinspect.ui.skin;

import java.util.Arrays;

import javafx.scene.control.TextField;
import javafx.scene.control.skin.TextFieldSkin;

/**
 * 以指定字符掩码显示输入内容的文本框皮肤，如 new MyTextFieldSkin(pwdField, '*')
 */
public class MyTextFieldSkin extends TextFieldSkin {

	private char maskChar;

	public MyTextFieldSkin(TextField textField, char maskChar) {
		super(textField);
		this.maskChar = maskChar;
	}

	@Override
	protected String maskText(String txt) {
		if (txt == null) {
			return "";
		}
		// One mask character per input character, so the shown length matches the real length;
		// null text shows as nothing.
		char[] masked = new char[txt.length()];
		// 父类构造时掩码字符尚未赋值，此时用默认的圆点
		Arrays.fill(masked, maskChar == 0 ? '\u25cf' : maskChar);
		return new String(masked);
	}
}
