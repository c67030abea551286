/*
 * Reads a whole file into a String and overwrites a file with a String, both as UTF-8, so text
 * that is read, edited and written back keeps its characters.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 以UTF-8字符读写补丁中的xml文件
 */
public class XmlFileProcesser {

	/**
	 * 以字符方式读取文件全部内容
	 */
	public static String readFileByChars(String filePath) throws Exception {
		// The String constructor replaces malformed UTF-8 byte sequences with the replacement
		// character rather than throwing.
		return new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * 用content覆盖文件原有内容
	 */
	public static void override(String content, String filePath) throws Exception {
		// With no open options, Files.write creates the file or truncates it before writing.
		Files.write(new File(filePath).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
}
