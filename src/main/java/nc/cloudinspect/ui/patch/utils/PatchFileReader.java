/*
 * Reads a whole file into a byte array through java.nio Files.readAllBytes.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;
import java.nio.file.Files;

/**
 * 读取补丁文件内容
 */
public class PatchFileReader {

	/**
	 * 读取文件的全部字节，空文件返回长度为0的数组
	 */
	public byte[] getContent(String filePath) throws Exception {
		// Any I/O error, such as a missing file, propagates to the caller.
		return Files.readAllBytes(new File(filePath).toPath());
	}
}
