/*
 * Serves as the base modal dialog for the licence request form. It holds protected form
 * components, per-field check labels and validity flags for subclasses, plus a result code the
 * caller reads after showModal returns. Cltt builds a PLicInputDialog_Y, calls showModal, and
 * compares the result with ID_REQ or 1. Closing the window goes through closeOK, so the result
 * becomes 1.
 */
package nc.cloudinspect.va.ui.pl.c;

import java.awt.Dimension;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class PLicInputDialog extends JDialog {




    private static final long            serialVersionUID = 1L;

	/**
	 * Protected static so subclasses share it; nothing in this class reads it.
	 */
	protected static String[]             encodedStrings=new String[100];

	static {
		encodedStrings[0] = "suLK1A==";
		encodedStrings[1] = "1f3KvQ==";
		encodedStrings[2] = "vdjWucjVxtqyu8Tczqq/1aOh";
		encodedStrings[3] = "ytrIqMr91rvE3MrHyv3X1qOh";
		encodedStrings[4] = "yNXG2rjxyr2yu9X9yLejoQ==";
		encodedStrings[5] = "vdjWuSDKsbzksdjQ69TatbHHsMqxvOTWrrrzo6E=";
		encodedStrings[6] = "suLK1L3Y1rnKudPDyrG85LHY0OvU2jE1zOzS1MTao6E=";
		encodedStrings[7] = "suLK1L3Y1rnKudPDyrG85LHY0OvU2jHE6tLUxNqjoQ==";
		encodedStrings[8] = "y87M5Q==";
		encodedStrings[9] = "v827p8P7s8ayu8Tczqq/1aOh";
		encodedStrings[10] = "warPtbXnu7Cyu8Tczqq/1aOh";
		encodedStrings[11] = "warPtbXnu7DWu8TcysfK/dfWo6E=";
		encodedStrings[12] = "vdO/2sjLsrvE3M6qv9WjoQ==";
		encodedStrings[13] = "ytrIqMr9srvE3M6qv9WjoQ==";
		encodedStrings[14] = "xOLJ6sfrytrIqNDFz6I=";
		encodedStrings[15] = "zfi/qNGh1PGjug==";
		encodedStrings[16] = "zOW87Lf+zvHG98r9wb+jug==";
		encodedStrings[17] = "yerH69PDzb6jug==";
		encodedStrings[18] = "vdjWucqxvOSjug==";
		encodedStrings[19] = "vdO/2sjLo7o=";
		encodedStrings[20] = "warPtbXnu7Cjug==";
		encodedStrings[21] = "yerH68jL08rP5KO6";
		encodedStrings[22] = "sbjXoqO6";
		encodedStrings[23] = "yfqzycnqx+vOxLz+";
		encodedStrings[24] = "yKHP+8n6s8k=";
		encodedStrings[25] = "v827p8P7s8bJ+rPJ0MXPorLJvK8=";
		encodedStrings[26] = "tO3O8w==";
		encodedStrings[27] = "zt63qLvxyKG4w8r9vt2/4sGsvdOjrMfrvOyy6crkyOvQxc+itcTV/ci30NSjoQ==";
		encodedStrings[28] = "08rP5Ljxyr23x7eoo6E=";
		encodedStrings[29] = "08rP5LK7xNzOqr/Vo6E=";
	}

    protected JLabel                      headMsg;
    protected JLabel                      cusNameTag;
    protected JComboBox<String>           cusName;
    protected JTextField                       offlineNum;
    protected JLabel                      offlineNumTag;
    protected JTextField                       cc;
    protected JLabel                      ccTag;
    protected JLabel                      usePlaceTag;
    protected JLabel                      endtimeTag;
    protected JTextField                       endtime;
    protected JLabel                      userNameTag;
    protected JTextField                       userName;
    protected JLabel                      phoneNumTag;
    protected JTextField                       phoneNum;
    protected JLabel                      umailTag;
    protected JTextField                       umail;
    protected JLabel                      remarkTag;
    protected JTextArea                       remark;
    protected JComboBox<String>           usePlace;
    protected JLabel                      cusNameCheck;
    protected JLabel                      offlineNumCheck;
    protected JLabel                      endtimecheck;
    protected JLabel                      usernamecheck;
    protected JLabel                      phocheck;
    protected JLabel                      emailcheck;

    protected JButton                     btnCreate;
    protected JButton                     btnreq;
    protected JButton                     btnClose;
    protected String                      p;
    /**
     * Validity flags start true and errMsg starts null, so a form counts as valid until something
     * clears a flag.
     */
    protected boolean                     cusNameFlag      = true;
    protected boolean                     offlineNumFlag   = true;
    protected boolean                     endtimeFlag      = true;
    protected boolean                     phoneFlag        = true;
    protected boolean                     userNameFlag     = true;
    protected boolean                     emailFlag        = true;
    protected String                      errMsg           = null;

    protected JTextField                       corpPK;
    protected JTextField                       corpCode;
    
    public JComboBox<String> getCusName() {
		return cusName;
	}

	public void setCusName(JComboBox<String> cusName) {
		this.cusName = cusName;
	}

	public JTextField getCorpPK() {
		return corpPK;
	}

	public JTextField getCorpCode() {
		return corpCode;
	}

	public JTextField getOfflineNum() {
		return offlineNum;
	}

	public JTextField getCc() {
		return cc;
	}

	public JTextField getEndtime() {
		return endtime;
	}

	public JTextField getUserName() {
		return userName;
	}

	public JTextField getPhoneNum() {
		return phoneNum;
	}

	public JTextField getUmail() {
		return umail;
	}

	public JTextArea getRemark() {
		return remark;
	}

	public JComboBox<String> getUsePlace() {
		return usePlace;
	}

    /**
     * Result code for the request action; Cltt compares showModal's return value with it.
     */
    public static final int ID_REQ     = 21;


	@Override
    protected void processWindowEvent(WindowEvent e) {

        // 201 is WindowEvent.WINDOW_CLOSING. Because super is never called, window listeners and
        // the default close handling get no events, and the dialog's own close logic runs instead.
        if (e.getID() == 201 ) {
            closeOK();
        }
    }

    /**
     * Stays 0 until setResult runs, so a dialog hidden without setting a result reports 0.
     */
    private int m_nResult = 0;

    public void closeOK() {
        // The result is set before hiding, because hiding a modal dialog unblocks showModal, which
        // reads it next.
        setResult(1);
        close();
    }

    public int getResult() {
        return m_nResult;
    }

    protected void setResult(int n) {
        m_nResult = n;
    }

    /**
     * Does nothing if the dialog is not showing. It disposes only when modal and set to
     * DISPOSE_ON_CLOSE; under JDialog's default HIDE_ON_CLOSE it just hides.
     */
    protected void close() {
        if (!isShowing()) {
            return;
        }
        setVisible(false);
        if (isModal() && getDefaultCloseOperation() == DISPOSE_ON_CLOSE) {
            destroy();
        }
    }

    public void destroy() {
        dispose();
    }

    /**
     * show() on a modal dialog blocks until the dialog is hidden, so the returned result is the
     * one set by the action that closed it. If the dialog is already showing, it returns the
     * current result at once.
     */
    public int showModal() {
        setModal(true);
        if (!isShowing()) {
            java.awt.Dimension dlgsize = getSize();
            // Example: a 400x300 dialog lands at ((730+400)/2, (350+300)/2) = (565, 325).
            setLocation((730 + dlgsize.width) / 2, (350 + dlgsize.height) / 2);
            show();
        }
        return getResult();
    }

    /**
     * The body is empty and the title is not passed on, so every component field stays null until
     * assigned elsewhere.
     */
    public PLicInputDialog(String title) {
    }

}
