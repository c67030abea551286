/*
 * Hooks into an editable ComboBox's key events to narrow its items while the user types. On each
 * key release, the editor text is compared with the text of every item in a saved full list. The
 * matches become the box's item list, and the popup opens if there is at least one. Because
 * replacing the items and the text moves the caret, it is put back at the end of the text, or at
 * the deletion point after Backspace or Delete.
 */
package nc.cloudinspect.ui.utils;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * 可编辑下拉框的输入联想：按输入内容（前缀，不区分大小写）过滤下拉选项。
 * 监听器保存全部选项的副本，下拉框的选项更换后需调用setData同步。
 */
public class AutoCompleteComboBoxListener<T> implements EventHandler<KeyEvent> {

	private ComboBox<T> comboBox;

	private ObservableList<T> data;

	/**
	 * Set by Backspace or Delete so that the next caret placement keeps caretPos; every moveCaret
	 * clears it again.
	 */
	private boolean moveCaretToPos = false;

	/**
	 * -1 means place the caret at the end of the text; any other value is an exact caret index.
	 */
	private int caretPos;

	public AutoCompleteComboBoxListener(final ComboBox<T> comboBox) {
		this.comboBox = comboBox;
		// Copied so that later setItems calls with filtered lists never shrink the source that
		// filtering starts from.
		this.data = FXCollections.observableArrayList(comboBox.getItems());
		this.comboBox.setEditable(true);
		// The popup is hidden on key press and reopened on release with the filtered list.
		this.comboBox.setOnKeyPressed(event -> comboBox.hide());
		this.comboBox.setOnKeyReleased(this);
	}

	/**
	 * 设置全部选项（保存副本）
	 */
	public void setData(ObservableList<T> data) {
		this.data = FXCollections.observableArrayList(data);
	}

	@Override
	public void handle(KeyEvent event) {
		KeyCode code = event.getCode();
		TextField editor = comboBox.getEditor();
		// Up and Down move through the open popup, so they only put the caret at the end and skip
		// filtering.
		if (code == KeyCode.UP || code == KeyCode.DOWN) {
			caretPos = -1;
			moveCaret(editor, editor.getText().length());
			return;
		}
		if (code == KeyCode.BACK_SPACE || code == KeyCode.DELETE) {
			moveCaretToPos = true;
			caretPos = editor.getCaretPosition();
		}
		if (code == KeyCode.RIGHT || code == KeyCode.LEFT || code == KeyCode.HOME || code == KeyCode.END
				|| code == KeyCode.TAB || code == KeyCode.ENTER || code == KeyCode.SHIFT || event.isControlDown()) {
			return;
		}
		String text = editor.getText() == null ? "" : editor.getText();
		ObservableList<T> list = FXCollections.observableArrayList();
		for (T item : data) {
			// Uses the converter when one is set, so items are matched by the text the box
			// displays.
			String itemText = comboBox.getConverter() == null ? String.valueOf(item)
					: comboBox.getConverter().toString(item);
			if (itemText != null && itemText.toLowerCase().startsWith(text.toLowerCase())) {
				list.add(item);
			}
		}
		comboBox.setItems(list);
		// 更换选项会清空选择，恢复用户输入的内容
		editor.setText(text);
		// Example: "abcd" with the caret at 4, then Backspace, gives caretPos 3 from the editor,
		// so the caret returns to 3 and not to the end.
		if (!moveCaretToPos) {
			caretPos = -1;
		}
		moveCaret(editor, text.length());
		if (!list.isEmpty()) {
			comboBox.show();
		}
	}

	private void moveCaret(TextField editor, int textLength) {
		if (caretPos == -1) {
			editor.positionCaret(textLength);
		} else {
			editor.positionCaret(caretPos);
		}
		moveCaretToPos = false;
	}
}
