/*
 * Shows a modal Swing dialog with a read-only wrapped message above a column of buttons, and
 * reports which choice was made as an integer code. The constructor stores the trial flag, builds
 * the layout through initialize, then fills the message area. Components are created lazily by
 * getters, and each button registers this dialog as its ActionListener. A button press or the
 * window close box goes through actionPerformed or processWindowEvent to setResult and close,
 * which hides the dialog and lets the blocked showModal call return the stored code.
 */
package nc.cloudinspect.va.ui.pl.c;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;

import nc.cloudinspect.service.utils.StringUtils;

/**
 * 选择授权文件处理方式对话框
 * 
 */
public class PLicSelectDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 6434527903640807157L;

	/**
	 * Result codes returned by showModal: the btnClose button yields ID_OK and the window close
	 * box yields ID_CANCEL. ID_YES and ID_NO are the bit values 4 and 8.
	 */
	public final static int ID_OK = 1;

	public final static int ID_CANCEL = 2;

	public final static int ID_YES = 1 << 2;

	public final static int ID_NO = 1 << 3;

	protected JButton btnIpl = null;
	protected JButton btnApl = null;
	protected JButton btnClose = null;
	protected JButton btnContinueTrial = null;
	protected JTextArea textMessage = null;

	private JPanel buttonPanel = null;

	protected JComponent centerPanel = null;

	private JScrollPane JScrollPane_Message = null;

	/**
	 * Read by initButton to decide whether the continue-trial button is added, so it must be set
	 * before initialize runs.
	 */
	private boolean istrial = true;

	/**
	 * Code returned by showModal. It stays 0 until a button or the close box sets it, and it keeps
	 * its old value if the dialog is shown again.
	 */
	private int m_nResult = 0;

	public PLicSelectDialog(String title, String msg, boolean istrial) {
		// Assigned before initialize because initialize calls initButton, which reads istrial to
		// decide on the fourth button.
		this.istrial = istrial;
		initialize();
		// The text area already exists at this point, because getCenterPanel created it during
		// initialize.
		getUITextMessage().setText(StringUtils.recoverWrapLineChar(msg));
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == btnIpl) {
			closeIpl();
		} else if (evt.getSource() == btnClose) {
			closeOK();
		} else if (evt.getSource() == btnApl) {
			closeApl();
		} else if (evt.getSource() == btnContinueTrial) {
			closeTrial();
		}
	}

	public void closeOK() {
		setResult(ID_OK);
		close();
	}

	/**
	 * With modality on, show blocks the calling thread until close hides the dialog, so getResult
	 * then returns the chosen code. If the dialog is already showing, the current result is
	 * returned at once without blocking.
	 */
	public int showModal() {
		this.setModal(true);
		if (!this.isShowing()) {
			Dimension dlgsize = this.getSize();
			// For the default 300 by 340 size this gives x = (1024 + 276 + 300) / 2 = 800 and y =
			// (675 - 325 + 340) / 2 = 345, whatever the screen size.
			this.setLocation((1024 + 276 + dlgsize.width) / 2,
					(675 - 325 + dlgsize.height) / 2);
			this.show();
		}
		return getResult();
	}

	public int getResult() {
		return m_nResult;
	}

	protected JComponent createCenterPanel() {
		JPanel panel = new JPanel();
		FlowLayout l = new FlowLayout();
		l.setVgap(12);
		l.setAlignment(FlowLayout.CENTER);
		panel.setLayout(l);
		return panel;
	}

	// 按钮
	// /////////////////////////////////////////////////////////////////////////////
	public JButton getBtnIpl() {
		// Each button getter creates its button once at 220 by 24 and registers this dialog as
		// listener, so actionPerformed can match the event source by identity against these
		// fields.
		if (btnIpl == null) {
			btnIpl = new JButton("有授权文件,导入授权文件");
			btnIpl.setPreferredSize(new Dimension(220, 24));
			btnIpl.addActionListener(this);
		}
		return btnIpl;
	}

	public JButton getBtnContinueTrial() {
		if (btnContinueTrial == null) {
			btnContinueTrial = new JButton("我要继续试用");
			btnContinueTrial.setPreferredSize(new Dimension(220, 24));
			btnContinueTrial.addActionListener(this);
		}
		return btnContinueTrial;
	}

	public JButton getBtnClose() {
		if (btnClose == null) {
			btnClose = new JButton("授权文件申请中");
			btnClose.setPreferredSize(new Dimension(220, 24));
			btnClose.addActionListener(this);
		}
		return btnClose;
	}

	public JButton getBtnApl() {
		if (btnApl == null) {
			btnApl = new JButton("没有授权文件,导出授权请求文件");
			btnApl.setPreferredSize(new Dimension(220, 24));
			btnApl.addActionListener(this);
		}
		return btnApl;
	}

	protected JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			// At 250 pixels wide, one 220-pixel button plus two 10-pixel gaps fits per row (240),
			// while two would need 470, so FlowLayout stacks the buttons vertically.
			buttonPanel.setPreferredSize(new Dimension(250, 120));
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.CENTER);
			flowLayout.setHgap(10);
			buttonPanel.setLayout(flowLayout);
		}
		return buttonPanel;
	}

	/**
	 * 获得 UI中心面板区。
	 */
	public JComponent getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = createCenterPanel();
			// Adding the scroll pane here also creates the message text area, through
			// getJScrollPane_Message.
			centerPanel.add(getJScrollPane_Message());
		}
		return centerPanel;
	}

	public Object getResultVO() {
		return null;
	}

	/**
	 * 向按钮面板添加按钮。
	 * 子类可覆盖此方法来自行定义按钮。
	 */
	protected void initButton() {
		// Called from initialize inside the constructor, so a subclass override runs before that
		// subclass's own field initializers have run.
		this.getButtonPanel().add(getBtnApl());
		this.getButtonPanel().add(getBtnIpl());
		this.getButtonPanel().add(getBtnClose());
		if (istrial)
			this.getButtonPanel().add(getBtnContinueTrial());
	}

	public void initialize() {
		getContentPane().setLayout(new java.awt.BorderLayout());
		setSize(300, 340);
		setResizable(true);
		if (getCenterPanel() != null)
			getContentPane().add(getCenterPanel(), BorderLayout.CENTER);
		getContentPane().add(getButtonPanel(), BorderLayout.SOUTH);
		initButton();
		// Removes every key listener currently registered on the root pane, leaving it with none
		// once construction ends.
		KeyListener[] ls = this.getRootPane().getKeyListeners();
		if (ls != null && ls.length > 0)
			for (KeyListener l : ls) {
				this.getRootPane().removeKeyListener(l);
			}
	}

	public void closeApl() {
		setResult(ID_APL);
		close();
	}

	public void closeIpl() {
		setResult(ID_IPL);
		close();
	}

	public void closeTrial() {
		setResult(ID_TRIAL);
		close();
	}

	/**
	 * 关闭窗口
	 */
	protected void close() {
		// Returning early when the dialog is hidden makes a second close, such as a click after
		// the close box, do nothing.
		if (!this.isShowing()) {
			return;
		}
		setVisible(false);
		// Disposal happens only for a modal dialog whose default close operation was set to
		// DISPOSE_ON_CLOSE. With JDialog's default HIDE_ON_CLOSE, the dialog is only hidden and
		// can be shown again.
		if (this.isModal() && this.getDefaultCloseOperation() == WindowConstants.DISPOSE_ON_CLOSE) {
			destroy();
		}
	}

	/**
	 * 销毁对象。
	 */
	public void destroy() {
		this.dispose();
	}

	public void keyPressed(KeyEvent e) {

	}

	protected void setResult(int n) {
		m_nResult = n;
	}

	private JTextArea getUITextMessage() {
		if (textMessage == null) {
			textMessage = new JTextArea();
			textMessage.setName("UITextMessage");
			textMessage.setLineWrap(true);// 自动换行.
			textMessage.setTabSize(4);
			textMessage.setWrapStyleWord(true);
			textMessage.setColumns(36);
			// Zero rows lets the preferred height follow the wrapped text. The scroll pane's 220
			// by 60 preferred size then limits what is visible, and a vertical bar appears when
			// the text is taller.
			textMessage.setRows(0);
			// 余量设置
			// 上左下右
			textMessage.setMargin(new Insets(2, 4, 2, 4));
			textMessage.setBounds(29, 29, 210, 60);
			textMessage.setEditable(false);
			textMessage.setBackground(
					javax.swing.UIManager.getColor("MessageDialog.bgcolor"));
			textMessage.updateUI();
			textMessage.setBorder(null);
			textMessage.setForeground(Color.black);
		}
		return textMessage;
	}

	private javax.swing.JScrollPane getJScrollPane_Message() {
		if (JScrollPane_Message == null) {
			JScrollPane_Message = new javax.swing.JScrollPane();
			JScrollPane_Message.setBorder(null);
			JScrollPane_Message.setOpaque(false);
			JScrollPane_Message.setName("JScrollPane_Message");
			JScrollPane_Message.setPreferredSize(new Dimension(220, 60));
			JScrollPane_Message.setHorizontalScrollBarPolicy(
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			JScrollPane_Message.setVerticalScrollBarPolicy(
					ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			JScrollPane_Message.setViewportView(getUITextMessage());
			JScrollPane_Message.setBorder(null);
		}
		return JScrollPane_Message;
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		// Only WINDOW_CLOSING is acted on: it records ID_CANCEL (2, the same value as ID_CLOSE)
		// and hides the dialog through close. The superclass handler is not called for any window
		// event.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			setResult(ID_CANCEL);
			close();
		}
	}

	/**
	 * Walks the component tree depth-first and detaches every AbstractButton it reaches from its
	 * parent, so each button reached must have a parent. Buttons are Containers too, so their
	 * children are visited after removal.
	 */
	public void removeBtns(Component comp) {
		if (comp instanceof AbstractButton) {
			comp.getParent().remove(comp);
		}
		if (comp instanceof Container) {
			// getComponents returns an array rather than a live view, so removing buttons during
			// the loop does not shift the indexes being iterated.
			Component[] comps = ((Container) comp).getComponents();
			int y = comps.length;
			for (int x = 0; x < y; x++) {
				removeBtns(comps[x]);
			}
		}
	}

	/**
	 * Result codes for the three license choices, set by closeApl, closeIpl and closeTrial.
	 * ID_CLOSE equals ID_CANCEL, the close-box result.
	 */
	public static final int ID_APL = 11;
	public static final int ID_IPL = 12;
	public static final int ID_CLS = 13;
	public static final int ID_TRIAL = 14;
	public static final int ID_CLOSE = 2;

	@Override
	protected JRootPane createRootPane() {
		JRootPane rp = new JRootPane();
		return rp;
	}
}
