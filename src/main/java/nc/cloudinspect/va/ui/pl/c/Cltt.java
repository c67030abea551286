/*
 * Runs the product licence dialogs from Swing. It checks a licence code's status through
 * LicenseVerifier, shows a selection dialog, then either collects form data to write a request
 * file or imports a licence file the user picks. doC2 enters doCX, which calls getMsgBycheckPlc
 * first; that call sets the static isTrialContinue flag that the selection dialog and the branch
 * for choice 1 read afterwards. Requests go through setPlcMsg and doGrq0, imports through doIrp0
 * followed by PISImpl.deleteDbInfo. User-facing texts are Base64 strings decoded as GBK at the
 * point of use.
 */
package nc.cloudinspect.va.ui.pl.c;

import com.alibaba.fastjson.JSONObject;

import java.awt.Container;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import javax.swing.JFileChooser;

import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.va.bs.pl.pub.Base64;
import nc.cloudinspect.va.impl.pl.c.PISImpl;
import nc.cloudinspect.va.itf.pl.c.IPIS;
import nc.cloudinspect.va.vo.licence.LicenseFileHandler;
import nc.cloudinspect.va.vo.licence.LicenseVerifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Cltt {
	private static Logger logger = LogManager.getLogger(Cltt.class);
	/**
	 * Indexed message texts, each decoded with Base64.decode(..., "GBK") where used; slots after
	 * 24 stay null.
	 */
	private static String[] encodedStrings = new String[100];

	static {
		encodedStrings[0] = "x+vRodTxTGljZW5jZcfrx/POxLz+tcS05rfFzrvWww==";
		encodedStrings[1] = "zOHKvg==";
		encodedStrings[2] = "vavSqsn6s8m1xM7EvP4odmFsaWNlbmNlLnJlcSnS0b6ttObU2izKx7fxuLK4xz8=";
		encodedStrings[3] = "yfqzyUxpY2VuY2XH68fzzsS8/rPJuaYhCkxpY2VuY2XH68fzzsS8/s671sM6";
		encodedStrings[4] = "x+vRodTxTGljZW5jZc/s06bOxLz+";
		encodedStrings[5] = "y/nRodTxtcTOxLz+sru05tTaLMfr1tjQwtGh1PEh";
		encodedStrings[6] = "tbzI60xpY2VuY2XP7NOmzsS8/rPJuaYh";
		encodedStrings[7] = "tO3O8w==";
		encodedStrings[8] = "TGljZW5jZc7EvP66zbWxx7Cy+sa3srvGpcXkIQ==";
		encodedStrings[9] = "t/7O8bL6xrdMaWNlbmNlvOyy6Q==";
		encodedStrings[10] = "t/7O8bL6xrdMaWNlbmNlvOyy6beiyfrS7LOjo6zH68Gqz7W53MDt1LEh";
		encodedStrings[11] = "tbzI60xpY2VuY2XP7NOmzsS8/sqnsNwh";
		encodedStrings[12] = "0aHU8cHLyKHP+7W8yOtMaWNlbmNlz+zTps7EvP4h";
		encodedStrings[13] = "yerH68rayKjOxLz+0tG+rcn6s8mjrM7EvP7Ct762Og==";
		encodedStrings[14] = "yerH68rayKjOxLz+yfqzycqnsNyjrMfrwarPtbncwO3UsSE=";
		encodedStrings[15] = "x+u1yLT9TGljZW5jZcrayKjOxLz+tcS3orfFIQ==";
		encodedStrings[16] = "vq+45jq4w7f+zvGy+sa3yNTIu9TaytTTw8bao6zK1NPDxtq1xL3Y1rnI1cbazqo6";
		encodedStrings[17] = "u7bTrc/CtM7KudPDo6E=";
		encodedStrings[18] = "zrTM7tC0";
		encodedStrings[19] = "suLK1A==";
		encodedStrings[20] = "ytrIqNDFz6Kyybyv";
		encodedStrings[21] = "zt4=";
		encodedStrings[22] = "ytrIqNLRs8m5prW8yOujrMDrvdjWucjVxtq7udPQo7o=";
		encodedStrings[23] = "zOyjoQ==";
		encodedStrings[24] = "ytrIqNLRuf3G2iE=";
	}

	/**
	 * Static state shared across calls: written by getMsgBycheckPlc on the trial branch and read
	 * by doCX right after that call.
	 */
	private static boolean isTrialContinue = false;

	/**
	 * Wraps doGrq0 and, on success, shows the decoded text at index 3 followed by the written
	 * path, returning that path; null means cancelled, declined or failed.
	 */
	public static String doGrq(Container parent, Map<String, String> plcMap) {
		String strFullName = doGrq0(parent, plcMap);
		if (strFullName != null) {
			String msg = Base64.decode(encodedStrings[3], "GBK") + strFullName;
			AlertUtils.displayWarning(msg);
			return strFullName;
		} else {
			return null;
		}
	}

	/**
	 * Lets the user pick a directory and writes the request map to a fixed file name there. It
	 * returns the full path, or null on cancel, a declined overwrite, or a failed write.
	 */
	public static String doGrq0(Container parent, Map<String, String> plcMap) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(Base64.decode(encodedStrings[0], "GBK"));
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		String strFullName = null;
		if (fileChooser.showDialog(parent, "确定") == JFileChooser.APPROVE_OPTION) {

			File file = fileChooser.getSelectedFile();
			strFullName = file.getAbsolutePath();
			// Adds a trailing separator only when missing, so "/work/dir" and "/work/dir/" both
			// become "/work/dir/valicence.req" where the separator is "/".
			if (!strFullName.endsWith(System.getProperty("file.separator"))) {
				strFullName += System.getProperty("file.separator");
			}
			strFullName += "valicence.req";
			file = new File(strFullName);

			// An existing file is overwritten only when the user confirms; declining returns null
			// before anything is written.
			if (file.exists() && !AlertUtils
					.displayConfirmationBack(Base64.decode(encodedStrings[2], "GBK"))) {
				return null;
			} else {
				if (LicenseFileHandler.writeRequestFile(strFullName, plcMap)) {
					return strFullName;
				} else {
					return null;
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Picks a licence file and imports it for licenceCode. It returns null on success and a
	 * message on any failure, which doCX checks to decide between the success and error paths.
	 */
	public static String doIrp0(Container parent, String licenceCode) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(Base64.decode(encodedStrings[4], "GBK"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		String strFullName = null;
		if (fileChooser.showDialog(parent, "确定") == JFileChooser.APPROVE_OPTION) {

			File file = fileChooser.getSelectedFile();
			// A missing file re-opens the chooser through recursion, repeating until the user
			// picks an existing file or cancels.
			if (!file.exists()) {
				AlertUtils.displayWarning(Base64.decode(encodedStrings[5], "GBK"));
				return doIrp0(parent, licenceCode);
			}

			strFullName = file.getAbsolutePath();
			try {
				boolean bResult = LicenseFileHandler.importLicenseForProduct(strFullName,
						licenceCode);
				if (bResult) {
					return null;
				}
				// importLicenseForProduct returned false without throwing.
				return Base64.decode(encodedStrings[11], "GBK");
			} catch (Exception excep) {
				String msg = excep.getMessage();
				// An exception whose message is "-1" is mapped to a fixed text; any other message
				// is returned as is.
				if ("-1".equalsIgnoreCase(msg)) {
					return Base64.decode(encodedStrings[8], "GBK");
				} else {
					return msg;
				}
			}
		}
		// Reached only when the chooser is cancelled.
		return Base64.decode(encodedStrings[12], "GBK");
	}

	/**
	 * Returns the remaining days for a dated licence message, -1 when the message equals the
	 * decoded text at index 24, and null otherwise or on any exception, which is logged.
	 */
	public static Integer checkPlc(String licenceCode) {
		Integer result = null;
		try {
			String msg = LicenseVerifier.queryLicenseMessage(licenceCode);
			if (msg != null) {
				// The first '@' must be preceded by at least 17 characters; with no '@' indexOf
				// gives -1, so the else branch is tested.
				if (msg.indexOf("@") > 16) {
					String[] ss = msg.split("@");
					int dayBetweenNowFromDate = DateUtils.getDayBetweenNow(ss[1] + " 00:00:00");
					// Negating the day difference gives remaining days: if getDayBetweenNow
					// returns -5, result is 5.
					result = 0 - dayBetweenNowFromDate;
				} else if (Base64.decode(encodedStrings[24], "GBK").equals(msg)) {
					result = -1;
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Same status logic as checkPlc, but errors propagate and the result is a JSON object with
	 * "leftdays" and "expiredate" ("isTest" only for dated messages); both values stay null when
	 * no branch matches.
	 */
	public static JSONObject checkPlcNew(String licenceCode) throws Exception {
		JSONObject jsonDate = new JSONObject();
		Integer result = null;
		String expireDate = null;
		String msg = LicenseVerifier.queryLicenseMessage(licenceCode);
		if (msg != null) {
			if (msg.indexOf("@") > 16) {
				String[] ss = msg.split("@");
                if (ss[0].equalsIgnoreCase(LicenseVerifier.trialTrueTag)) {
                    jsonDate.put("isTest", true);
                } else {
                    jsonDate.put("isTest", false);
                }
				// ss[1] is the text between the first and second '@', padded to a midnight
				// timestamp for DateUtils.
				expireDate = ss[1] + " 00:00:00";
				int dayBetweenNowFromDate = DateUtils.getDayBetweenNow(expireDate);
				result = 0 - dayBetweenNowFromDate;
			} else if (Base64.decode(encodedStrings[24], "GBK").equals(msg)) {
				result = -1;
				// For this status the date comes from a separate LicenseVerifier query instead of
				// the message.
				expireDate = LicenseVerifier.queryLicenseDate(licenceCode);
			}
		}
		jsonDate.put("leftdays", result);
		jsonDate.put("expiredate", expireDate);
		return jsonDate;
	}

	/**
	 * Turns the raw licence message into display text for dated messages and returns other
	 * messages unchanged; null means no message, or an exception that was logged.
	 */
	public static String getMsgBycheckPlc(String licenceCode) {
		String msg = null;
		try {
			msg = LicenseVerifier.queryLicenseMessage(licenceCode);
			if ((msg != null) && (msg.indexOf("@") > 16)) {
				String[] ss = msg.split("@");
				int dayBetweenNowFromDate = 0
						- DateUtils.getDayBetweenNow(ss[1] + " 00:00:00");
				if (ss[0].equalsIgnoreCase(LicenseVerifier.trialTrueTag)) {
					// Three or fewer remaining days, including a negative count, marks the trial
					// as continuing: 2 left gives true, 10 left gives false and the date-and-days
					// text.
					isTrialContinue = dayBetweenNowFromDate <= 3;
					if (isTrialContinue) {
						msg = Base64.decode(encodedStrings[16], "GBK") + ss[1];
					} else {
						msg = "授权已成功导入，截止日期【" + ss[1] + "】，剩余" + dayBetweenNowFromDate + "天！";
					}
				} else {
					msg = "授权已成功导入，截止日期【" + ss[1] + "】，剩余" + dayBetweenNowFromDate + "天！";
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return msg;
	}

	public static String doC2(String licenceCode) {
		return doCX(licenceCode, false, false);
	}

	/**
	 * Shows the selection dialog and dispatches on its result: 11 opens the request form, 12
	 * imports a licence file, 1 and 2 show fixed texts, 14 and other values return null. The
	 * returned string is the message also shown to the user, or null when nothing was shown.
	 */
	private static String doCX(Object licenceCode, boolean isTrial,
			boolean isReApply) {

		try {
			String msg = null;
			msg = getMsgBycheckPlc((String) licenceCode);
			// Without a licence message no dialog is shown at all.
			if (msg == null) {
				return null;
			}
			PLicSelectDialog dialog = new PLicSelectDialog(Base64.decode(encodedStrings[1], "GBK"),
					msg, isTrialContinue);
			int sel = dialog.showModal();
			IPIS s = new PISImpl();
			if (sel == 11) {
				List<String> corpMsg = null;
				PLicInputDialog dialog_input = null;
				int re = 0;
				dialog_input = new PLicInputDialog_Y(
						Base64.decode(encodedStrings[20], "GBK"), msg, null, (String) licenceCode);
				re = dialog_input.showModal();
				// ID_REQ (21) is the request button's result; 1 is what closeOK sets when the
				// window is closed.
				if (re == PLicInputDialog.ID_REQ) {
					Map<String, String> plcMap = setPlcMsg(corpMsg, dialog_input);
					// The licence code travels in the request map under key "p", added after
					// setPlcMsg builds the rest.
					plcMap.put("p", (String) licenceCode);
					String filePath = doGrq0(null, plcMap);
					if (filePath != null) {
						AlertUtils.displayInformation(
								Base64.decode(encodedStrings[13], "GBK") + filePath);
						return Base64.decode(encodedStrings[13], "GBK") + filePath;
					} else {
						AlertUtils.displayError(Base64.decode(encodedStrings[14], "GBK"));
						return Base64.decode(encodedStrings[14], "GBK");
					}
				} else if (re == 1) {
					AlertUtils.displayInformation(Base64.decode(encodedStrings[17], "GBK"));
					return Base64.decode(encodedStrings[17], "GBK");
				} else {
					return null;
				}
			} else if (sel == 12) {
				String retmsg = doIrp0(null, (String) licenceCode);
				if (retmsg == null) {
					// Runs only after a successful import, before the message is re-read so the
					// dialog shows the new licence state.
					s.deleteDbInfo((String) licenceCode);
					retmsg = getMsgBycheckPlc((String) licenceCode);
					AlertUtils.displayInformation(retmsg);
					// Page reload is queued on the JavaFX application thread, since this code runs
					// from a Swing dialog.
					Platform.runLater(() -> CloudInspect.cloudInspectController.reInitPage());
					return retmsg;
				} else {
					AlertUtils.displayError(retmsg);
					return retmsg;
				}

			} else if (sel == 1) {
				// A continuing trial closes silently; otherwise the decoded text at index 15 is
				// shown.
				if (isTrialContinue) {
					return null;
				}
				AlertUtils.displayInformation(Base64.decode(encodedStrings[15], "GBK"));
				return Base64.decode(encodedStrings[15], "GBK");
			} else if (sel == 14) {
				return null;
			} else if (sel == 2) {
				return Base64.decode(encodedStrings[17], "GBK");
			}
			return null;

		} catch (Exception excep) {
			logger.error(excep.getMessage(), excep);
			AlertUtils.displayInformation(Base64.decode(encodedStrings[10], "GBK"));
			return Base64.decode(encodedStrings[10], "GBK");
		}
	}

	/**
	 * Copies the form fields into the map written to the request file. "cp", "cc" and "cn" all get
	 * the same decoded value, and blank mail or remark fields get a decoded placeholder.
	 */
	private static Map<String, String> setPlcMsg(List<String> plcMsg, PLicInputDialog dialog1) {
		Map<String, String> plcMap = new HashMap<String, String>();
		
		String offlineNum = dialog1.getOfflineNum().getText();
		String usePlace = (String) dialog1.getUsePlace().getSelectedItem();
		String endtime = dialog1.getEndtime().getText();
		String userName = dialog1.getUserName().getText();
		String phoneNum = dialog1.getPhoneNum().getText();
		String umail = dialog1.getUmail().getText();
		String remark = dialog1.getRemark().getText();
		
		plcMap.put("cp", Base64.decode(encodedStrings[21], "GBK"));
		plcMap.put("cc", Base64.decode(encodedStrings[21], "GBK"));
		plcMap.put("cn", Base64.decode(encodedStrings[21], "GBK"));
		plcMap.put("offlineNum", offlineNum);
		// The "usePlace" code is "0" only when the selection equals the decoded text at index 19,
		// and "1" for anything else, including no selection.
		if (Base64.decode(encodedStrings[19], "GBK").equals(usePlace)) {
			plcMap.put("usePlace", "0");
		} else {
			plcMap.put("usePlace", "1");
		}
		plcMap.put("endtime", endtime);
		plcMap.put("userName", userName);
		plcMap.put("phoneNum", phoneNum);
		if (umail == null || "".equals(umail.trim())) {
			plcMap.put("umail", Base64.decode(encodedStrings[18], "GBK"));
		} else {
			plcMap.put("umail", umail);
		}
		if (remark == null || "".equals(remark.trim())) {
			plcMap.put("remark", Base64.decode(encodedStrings[18], "GBK"));
		} else {
			plcMap.put("remark", remark);

		}
		// With no selected item, toString throws a NullPointerException, which doCX catches.
		plcMap.put("net", dialog1.getCusName().getSelectedItem().toString());
		return plcMap;
	}

	/**
	 * Throws if the service fails or returns no LicenceMsgVO.
	 */
	public static String getPln(String licenceCode) throws Exception {
		IPIS s = new PISImpl();
		return s.getLicMsg(licenceCode).getPln();
	}
}
