/*
 * Builds a null-layout Swing form, checks its fields when the request button is pressed, and
 * closes with a result code once every check passes. The constructor runs initialize to place all
 * widgets and register this object as action listener, then fills the first combo box from
 * MacUtils.getNetworks(). Focus listeners only flag blank fields while the user types, and
 * actionPerformed reruns the full checks, which share the inherited flags and the single errMsg
 * slot. Picking the other use-place option rewrites the end-date field, and endtimeCheck applies a
 * different day range for each choice. Label and button texts come from entries of the inherited
 * encodedStrings table, decoded as GBK.
 */
package nc.cloudinspect.va.ui.pl.c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.ui.utils.MacUtils;
import nc.cloudinspect.va.bs.pl.pub.Base64;

public class PLicInputDialog_Y extends PLicInputDialog
		implements
			ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Each cached text is overwritten by both a focus listener and the matching check method, so
	 * it holds whatever was last read, not a validated value.
	 */
	private String offlineNumText = null; // 离线天数

	private String endtimeText = null; // 到期时间

	private String userNameText = null;// 使用人

	private String phoneNumText = null; // 手机号码

	private String umailText = null; // 邮箱



	/**
	 * Create the dialog.
	 */
	public PLicInputDialog_Y(String title, String msg,String name,String p) {
		super(title);
		this.p=p;

		// 初始化各组件
		initialize();

		// cusName is created inside initialize, so the model can only be set after that call.
		try {
			//读取系统安装的所有网卡的名字
			cusName.setModel(new DefaultComboBoxModel<>(MacUtils.getNetworks()));

		} catch (Exception e) {
			// errMsg is not cleared here, so the first request click after this failure shows the
			// message again, even when every field is valid, and then clears it.
			errMsg = "获取本机网卡信息失败：" + e.getMessage();
			JOptionPane.showMessageDialog(this, errMsg, "警告",
					JOptionPane.WARNING_MESSAGE);

		}

	}

	// 界面上动作监听
	@Override
	public void actionPerformed(ActionEvent evt) {
		// Every check runs even after an earlier one fails, so each flag is refreshed. Each
		// failing check overwrites errMsg, so the warning shows only the last failure in the order
		// phone, user, end date, offline count, email. Example: a blank phone plus an email
		// without '@' shows only the email message.
		if (evt.getSource() == btnreq) { // 点击申请按钮

			// 验证输入信息的合法性
			phoneNumCheck();
			userNameCheck();
			endtimeCheck();
			offlineNumCheck();
			emailCheck();
			if (!offlineNumFlag || !endtimeFlag || !phoneFlag || !userNameFlag || !emailFlag
					|| errMsg != null) {
				// 提示错误信息

				JOptionPane.showMessageDialog(this, errMsg, "警告",
						JOptionPane.WARNING_MESSAGE);
				// Cleared after display so the next click starts without a stale message.
				errMsg = null;
			} else {

				// 关闭当前界面
				closeIpl();
			}
		} else if (evt.getSource() == btnClose) { // 点击关闭按钮
			closeOK();
		} else if (evt.getSource() == usePlace) {

			// 选择使用场合
			selectUP();
		}
	}

	/**
	 * Always returns null.
	 */
	public Object getResultVO() {
		return null;
	}

	// 初始化各组件
	public void initialize() {

		// Absolute layout: every widget below gets explicit pixel bounds inside the 600 by 350
		// window. Moving a field therefore means moving its label and red marker by hand as well.
		setBounds(0, 0, 600, 350);
		getContentPane().setLayout(null);

		// 大标题
		headMsg = new JLabel(Base64.decode(encodedStrings[14], "GBK"));
		headMsg.setFont(new Font(Base64.decode(encodedStrings[8], "GBK"), Font.BOLD, 20));
		headMsg.setBounds(222, 10, 164, 36);
		getContentPane().add(headMsg);

		// 客户名称 下拉框
		cusName = new JComboBox();
		cusName.setBounds(115, 46, 424, 20);
		cusName.setToolTipText("");
		getContentPane().add(cusName);

		cusNameTag = new JLabel(Base64.decode(encodedStrings[15], "GBK"));
		cusNameTag.setBounds(45, 48, 90, 16);
		getContentPane().add(cusNameTag);

		offlineNumTag = new JLabel(Base64.decode(encodedStrings[16], "GBK"));
		offlineNumTag.setBounds(10, 79, 110, 15);
		getContentPane().add(offlineNumTag);

		offlineNum = new JTextField();
		// Starts at "1", which passes both the blank test and the integer parse in
		// offlineNumCheck.
		offlineNum.setText("1");
		offlineNum.setColumns(10);
		offlineNum.setBounds(115, 76, 163, 21);
		getContentPane().add(offlineNum);

		// 离线数量非空验证
		offlineNumFocusLost();

		userNameTag = new JLabel(Base64.decode(encodedStrings[19], "GBK"));
		userNameTag.setBounds(57, 109, 60, 15);
		getContentPane().add(userNameTag);

		// 使用人输入框
		userName = new JTextField();
		userName.setColumns(10);
		userName.setBounds(115, 106, 163, 21);
		getContentPane().add(userName);
		userNameFocusLost();

		phoneNumTag = new JLabel(Base64.decode(encodedStrings[20], "GBK"));
		phoneNumTag.setBounds(45, 139, 100, 15);
		getContentPane().add(phoneNumTag);

		// 手机号码输入框
		phoneNum = new JTextField();
		phoneNum.setColumns(10);
		phoneNum.setBounds(115, 136, 163, 21);
		getContentPane().add(phoneNum);

		phoneNumFocusLost();

		usePlaceTag = new JLabel(Base64.decode(encodedStrings[17], "GBK"));
		usePlaceTag.setBounds(306, 79, 90, 15);
		getContentPane().add(usePlaceTag);

		endtimeTag = new JLabel(Base64.decode(encodedStrings[18], "GBK"));

		endtimeTag.setBounds(306, 109, 90, 15);
		getContentPane().add(endtimeTag);

		// 离线的到期时间
		endtime = new JTextField();
		endtime.setBounds(376, 106, 163, 21);
		// The default is 15 days from now, the same value selectUP writes for the first use-place
		// option.
		endtime.setText(DateUtils.getDateAfter(new Date(), 15));
		getContentPane().add(endtime);
		endtime.setColumns(10);

		endtimeFocusLost();

		umailTag = new JLabel(Base64.decode(encodedStrings[21], "GBK"));
		umailTag.setBounds(294, 139, 102, 15);
		getContentPane().add(umailTag);

		// 邮箱
		umail = new JTextField();
		umail.setColumns(10);
		umail.setBounds(376, 134, 163, 21);
		getContentPane().add(umail);
		umailFocusLost();
		remarkTag = new JLabel(Base64.decode(encodedStrings[22], "GBK"));
		remarkTag.setBounds(69, 167, 66, 15);
		getContentPane().add(remarkTag);

		remark = new JTextArea();

		remark.setForeground(Color.BLACK);
		remark.setBackground(Color.WHITE);
		remark.setBounds(115, 166, 424, 65);
		remark.setLineWrap(true);
		remark.setWrapStyleWord(true);
		// Wrapping the area in a scroll pane lets long remarks scroll vertically. Horizontal
		// scrolling is off because lines wrap at word boundaries.
		final JScrollPane JScrollPane_Message = new JScrollPane(remark);
		JScrollPane_Message.setBounds(115, 166, 424, 65);
		JScrollPane_Message
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JScrollPane_Message
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		JScrollPane_Message.setBorder(null);

		getContentPane().add(JScrollPane_Message);

		btnreq = new JButton(Base64.decode(encodedStrings[23], "GBK"));
		btnreq.setBackground(Color.LIGHT_GRAY);
		btnreq.setBounds(125, 241, 133, 30);
		getContentPane().add(btnreq);
		btnreq.addActionListener(this);

		btnClose = new JButton(Base64.decode(encodedStrings[24], "GBK"));
		btnClose.setBackground(Color.LIGHT_GRAY);
		btnClose.setBounds(345, 241, 133, 30);
		getContentPane().add(btnClose);
		btnClose.addActionListener(this);

		usePlace = new JComboBox();
		usePlace.setBounds(376, 76, 163, 21);
		// Entries 0 and 1 are the only use-place options. selectUP and endtimeCheck compare the
		// selection against the same decoded entries, so changing this list means changing both of
		// them.
		usePlace.setModel(new DefaultComboBoxModel(new String[] {
				Base64.decode(encodedStrings[0], "GBK"), Base64.decode(encodedStrings[1], "GBK")
				}));
		usePlace.setToolTipText("");
		getContentPane().add(usePlace);
		// The listener is added after setModel, so filling the model cannot trigger selectUP
		// during construction.
		usePlace.addActionListener(this);


		cusNameCheck = new JLabel("*");
		cusNameCheck.setForeground(Color.RED);
		cusNameCheck
				.setFont(new Font(Base64.decode(encodedStrings[8], "GBK"), Font.PLAIN, 13));
		cusNameCheck.setBounds(103, 49, 23, 15);
		getContentPane().add(cusNameCheck);
		// This marker, the offline marker and the end-date marker start hidden. The user, phone
		// and email markers stay visible until their field gains focus, or, for the user marker
		// only, until userNameCheck passes.
		cusNameCheck.setVisible(false);

		offlineNumCheck = new JLabel("*");
		offlineNumCheck.setFont(new Font(Base64.decode(encodedStrings[8], "GBK"), Font.PLAIN, 13));
		offlineNumCheck.setForeground(Color.RED);
		offlineNumCheck.setBounds(107, 79, 23, 15);
		getContentPane().add(offlineNumCheck);
		offlineNumCheck.setVisible(false);

		endtimecheck = new JLabel("*");
		endtimecheck.setForeground(Color.RED);
		endtimecheck.setFont(new Font(Base64.decode(encodedStrings[8], "GBK"), Font.PLAIN, 13));
		endtimecheck.setBounds(376, 109, 23, 15);
		getContentPane().add(endtimecheck);
		endtimecheck.setVisible(false);

		usernamecheck = new JLabel("*");
		usernamecheck.setForeground(Color.RED);
		usernamecheck.setFont(new Font(Base64.decode(encodedStrings[8], "GBK"), Font.PLAIN, 13));
		usernamecheck.setBounds(103, 109, 23, 15);
		getContentPane().add(usernamecheck);

		phocheck = new JLabel("*");
		phocheck.setForeground(Color.RED);
		phocheck.setFont(new Font(Base64.decode(encodedStrings[8], "GBK"), Font.PLAIN, 13));
		phocheck.setBounds(103, 139, 23, 15);
		getContentPane().add(phocheck);

		emailcheck = new JLabel("*");
		emailcheck.setForeground(Color.RED);
		emailcheck.setFont(new Font(Base64.decode(encodedStrings[8], "GBK"), Font.PLAIN, 13));
		emailcheck.setBounds(368, 139, 23, 15);
		getContentPane().add(emailcheck);

		// 移除根面板上的键盘监听，使回车键失效
		KeyListener[] ls = getRootPane().getKeyListeners();
		// Removes the key listeners present on the root pane at this point to disable Enter.
		// Listeners added later are not affected.
		if (ls != null && ls.length > 0) {
			for (KeyListener l : ls) {
				getRootPane().removeKeyListener(l);
			}
		}

	}

	// 关闭当前界面
	public void closeIpl() {
		// Result 21 is handed to the inherited setResult before closing. In this class,
		// actionPerformed reaches this method only after all checks pass.
		setResult(21);
		close();
	}

	// 选择使用场合
	public void selectUP() {
		// A selection matching neither option leaves the end date unchanged. The second option
		// writes a date 365 days ahead, which endtimeCheck accepts because that option has no
		// upper bound.
		String upValue = (String) usePlace.getSelectedItem();
		if (Base64.decode(encodedStrings[0], "GBK").equals(upValue)) {

			endtime.setText(DateUtils.getDateAfter(new Date(), 15));
			endtimecheck.setVisible(false);
		} else if (Base64.decode(encodedStrings[1], "GBK").equals(upValue)) {

			endtime.setText(DateUtils.getDateAfter(new Date(), 365));
			endtimecheck.setVisible(false);
		}

	}

	private void offlineNumFocusLost() {
		// On blank input the focus-lost handler shows the marker and clears the flag, but it never
		// sets the flag back to true. Only the check methods run from actionPerformed restore the
		// flags, and the other four listeners below follow the same pattern.
		offlineNum.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent focusevent) {
				offlineNumText = offlineNum.getText();
				if (null == offlineNumText || "".equals(offlineNumText.trim())) {
					offlineNumCheck.setVisible(true);
					offlineNumFlag = false;
				}

			}

			@Override
			public void focusGained(FocusEvent focusevent) {
				offlineNumCheck.setVisible(false);

			}
		});
	}

	private void endtimeFocusLost() {
		endtime.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent focusevent) {
				endtimeText = endtime.getText();
				if (null == endtimeText || "".equals(endtimeText.trim())) {
					endtimecheck.setVisible(true);
					endtimeFlag = false;
				}

			}

			@Override
			public void focusGained(FocusEvent focusevent) {
				endtimecheck.setVisible(false);

			}
		});

	}

	private void phoneNumFocusLost() {
		phoneNum.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent focusevent) {
				phoneNumText = phoneNum.getText();
				if (null == phoneNumText || "".equals(phoneNumText.trim())) {
					phocheck.setVisible(true);
					phoneFlag = false;
				}

			}

			@Override
			public void focusGained(FocusEvent focusevent) {
				phocheck.setVisible(false);

			}
		});

	}

	private void umailFocusLost() {
		umail.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent focusevent) {
				umailText = umail.getText();
				if (null == umailText || "".equals(umailText.trim())) {
					emailcheck.setVisible(true);
					emailFlag = false;
				}

			}

			@Override
			public void focusGained(FocusEvent focusevent) {
				emailcheck.setVisible(false);

			}
		});

	}

	private void userNameFocusLost() {
		userName.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent focusevent) {
				userNameText = userName.getText();
				if (null == userNameText || "".equals(userNameText.trim())) {
					usernamecheck.setVisible(true);
					userNameFlag = false;
				}

			}

			@Override
			public void focusGained(FocusEvent focusevent) {
				usernamecheck.setVisible(false);

			}
		});

	}

	private void userNameCheck() {
		userNameText = userName.getText();
		if (null != userNameText && !"".equals(userNameText.trim())) {
			usernamecheck.setVisible(false);
			userNameFlag = true;
		} else {
			errMsg = Base64.decode(encodedStrings[12], "GBK");
			usernamecheck.setVisible(true);
			userNameFlag = false;
		}
	}

	// 验证电话号码
	private void phoneNumCheck() {
		phoneNumText = phoneNum.getText();
		// Unlike the focus listener, this check leaves the red phone marker alone and reports only
		// through phoneFlag and errMsg.
		if (null != phoneNumText && !"".equals(phoneNumText.trim())) {
			phoneFlag = true;
			try {
				// Parses the untrimmed text, so digits with an optional sign pass. Spaces, dashes
				// or values beyond the long range throw and fail.
				Long.valueOf(phoneNumText);
			} catch (NumberFormatException ex) {
				errMsg = Base64.decode(encodedStrings[11], "GBK");
				phoneFlag = false;
			}
		} else {
			errMsg = Base64.decode(encodedStrings[10], "GBK");
			phoneFlag = false;
		}
	}

	// 验证邮箱
	private void emailCheck() {
		umailText = umail.getText();
		if (null != umailText && !"".equals(umailText.trim())) {
			emailFlag = true;
			// The only format test is the presence of '@', so "a@" passes.
			if (!umailText.contains("@")) {
				errMsg = Base64.decode(encodedStrings[28], "GBK");
				emailFlag = false;

			}

		} else {
			errMsg = Base64.decode(encodedStrings[29], "GBK");
			emailFlag = false;
		}

	}

	private void offlineNumCheck() {
		offlineNumText = offlineNum.getText();
		if (null != offlineNumText && !"".equals(offlineNumText.trim())) {
			offlineNumFlag = true;
			try {
				// Not trimmed, so " 5" passes the blank test but fails here. "0" and "-3" parse
				// and pass.
				Integer.valueOf(offlineNumText);
			} catch (NumberFormatException ex) {
				errMsg = Base64.decode(encodedStrings[3], "GBK");
				offlineNumFlag = false;
			}

		} else {
			errMsg = Base64.decode(encodedStrings[13], "GBK");
			offlineNumFlag = false;
		}
	}

	private void endtimeCheck() {
		endtimeText = endtime.getText();
		// 判断是否有值
		if (null != endtimeText && !"".equals(endtimeText.trim())) {
			endtimeFlag = true;
			int days = 0;
			try {
				// SimpleDateFormat is lenient by default, so out-of-range month or day values roll
				// over instead of failing. parse also ignores trailing text after a valid prefix.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				format.parse(endtimeText);
				// Math.abs drops the sign, so a date some days in the past gets the same count as
				// one the same distance ahead. Any exception here, including one from DateUtils,
				// returns early with the invalid-date message.
				days = Math.abs(DateUtils
						.getDayBetweenNow(endtimeText + " 00:00:00"));
			} catch (Exception ex) {
				errMsg = Base64.decode(encodedStrings[4], "GBK");
				endtimeFlag = false;
				return;
			}
			// If the selection matches neither option, endtimeFlag keeps the true set above.
			String upValue = (String) usePlace.getSelectedItem();
			if (Base64.decode(encodedStrings[0], "GBK").equals(upValue)) {

				// First option: the accepted range is 1 to 15 days inclusive. For example, 15
				// passes, while 0 and 16 fail.
				if (days < 1) {
					errMsg = Base64.decode(encodedStrings[5], "GBK");
					endtimeFlag = false;

				} else if (days > 15) {
					errMsg = Base64.decode(encodedStrings[6], "GBK");
					endtimeFlag = false;

				} else {
					endtimeFlag = true;
				}
			} else if (Base64.decode(encodedStrings[1], "GBK").equals(upValue)) {

				// Second option: there is only a lower bound, so 365 passes.
				if (days < 1) {
					errMsg = Base64.decode(encodedStrings[5], "GBK");
					endtimeFlag = false;
				} else {
					endtimeFlag = true;
				}
			}

		} else {
			errMsg = Base64.decode(encodedStrings[2], "GBK");
			endtimeFlag = false;
		}
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		// Only delegates to the default window-event handling.
		super.processWindowEvent(e);
	}

	/**
	 * 移除按钮的方法
	 * 
	 * @param comp
	 */
	public void removeBtns(Component comp) {
		// A button is also a Container, so after its removal the method still walks the button's
		// own children.
		if (comp instanceof AbstractButton) {
			comp.getParent().remove(comp);
		}
		if (comp instanceof Container) {
			// getComponents returns an array snapshot, so removing children during the loop does
			// not shift the indices being walked.
			Component[] comps = ((Container) comp).getComponents();
			int y = comps.length;
			for (int x = 0; x < y; x++) {
				removeBtns(comps[x]);
			}
		}
	}
	/**
	 * This class registers no key listener that would call this, and the body is empty.
	 */
	public void keyPressed(KeyEvent e) {
		
	}
	@Override
	protected JRootPane createRootPane() {
		// JDialog calls this factory during construction, before initialize runs. It returns a
		// plain JRootPane with no listeners or bindings added here.
		JRootPane rp = new JRootPane();
		return rp;
	}

}
