/*
 * Repairs an XML file after a parse error by cutting the offending text out of the error message,
 * escaping its special characters and putting the escaped text back into the file. doAction
 * removes every XML declaration from the content and writes exactly one back at the top.
 */
package nc.cloudinspect.ui.patch.utils;

/**
 * 功能：用于XML文件内某些一定条件下特殊字符会引起报错，类似＆ > < ” ‘等,进行替换处理
 * 思路：根据通用替换表进行替换 搜索错误信息内易出错字段，进行局部替换
 */

public class OffStandardXmlHandler {

	private static String[][] esc = { { "&", "&amp;" }, { "<", "&lt;" }, { ">", "&gt;" }, { "\"", "&quot;" },
			{ "'", "&apos;" } };

	/**
	 * Escapes only &, " and ', leaving < and > as they are.
	 */
	private static String[][] escR = { { "&", "&amp;" }, { "\"", "&quot;" }, { "'", "&apos;" } };

	private static String tittle = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	public String doAction(String errorDetailMessage, String xmlPath) throws Exception {
		// 获取文件内容
		String content = XmlFileProcesser.readFileByChars(xmlPath);

		// 去除头部重复标识
		content = content.replace(tittle, "");

		// 找寻具体错误信息
		String errorStr = findErrorStr(errorDetailMessage);

		// 通用标识替换
		String rightStr = replaceEsc(errorStr);

		// 替换修饰错误标签
		content = content.replace(errorStr, rightStr);

		// 写入文件
		XmlFileProcesser.override(tittle + content, xmlPath);

		return content;
	}

	public String findErrorStr(String errorMessage) {
		// 以断点标识告警类型为断点进行核心字段查询
		String em = "";
		// The offset 9 skips the seven letters of "end-tag" plus the two characters after it. The
		// text runs up to two characters before the end of the message, with slashes removed; the
		// result is empty when "end-tag" is absent.
		if (errorMessage.indexOf("end-tag") > -1) {
			em = errorMessage.substring(errorMessage.indexOf("end-tag") + 9, errorMessage.length() - 2)
					.replaceAll("/", "");
		}
		return em;
	}

	public String replaceEsc(String errorStr) {
		// & must be replaced first, otherwise the & in later replacements such as &lt; would be
		// escaped again into &amp;lt;.
		for (int i = 0; i < esc.length; i++) {
			errorStr = errorStr.replaceAll(esc[i][0], esc[i][1]);
		}
		return errorStr;
	}

	public String replace(String content) {
		for (int i = 0; i < escR.length; i++) {
			content = content.replaceAll(escR[i][0], escR[i][1]);
		}
		return content;
	}

}
