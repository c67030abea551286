/*
 * Computes MD5 digests of files or byte arrays as 32-character lowercase hex strings, and reads
 * whole streams into byte arrays. Both generateDigest methods feed MessageDigest and pass the
 * 16-byte result to byteToHexString. Failures are logged rather than thrown, so callers get null
 * instead of an exception. readInput gathers 512-byte chunks and joins them only after the stream
 * ends, because the total length is not known until then.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DigestUtils {
	/**
	 * Shared by every static method here; errors go to the log and are not rethrown.
	 */
	private static Logger logger = LogManager.getLogger(DigestUtils.class);
	public static final String DIGEST_ALG_NAME = "MD5";
	/**
	 * Index n maps to the lowercase hex character for the nibble value n.
	 */
	public static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * 生成文件摘要信息
	 * 
	 * @param f
	 * @return
	 */
	public static String generateDigest(File f) {
		// Returns null if the algorithm lookup, opening or reading fails, since digestStr is only
		// set after the whole file has been read.
		FileInputStream fis = null;
		// The file is streamed in 1 KB blocks, so memory use does not grow with file size.
		byte[] buffer = new byte[1024];
		MessageDigest md = null;
		byte[] digest = null;
		String digestStr = null;
		int len = -1;
		try {
			md = MessageDigest.getInstance(DIGEST_ALG_NAME);
			// 将文件转换成输入流:
			fis = new FileInputStream(f);
			// 读取字节数组:
			while ((len = fis.read(buffer)) != -1) {
				// 摘要运算
				md.update(buffer, 0, len);
			}
			// 摘要运算:
			digest = md.digest();
			// 转换成摘要字符串:
			digestStr = byteToHexString(digest);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			// fis stays null when opening the file failed, so close is only tried on a stream that
			// was opened.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		return digestStr;
	}

	/**
	 * 生成字节数组的摘要字符串
	 * 
	 * @param bytes
	 * @return
	 */
	public static String generateDigest(byte[] bytes) {
		// Same as the File variant but for in-memory data; a null array or a failure leaves
		// digestStr null.
		MessageDigest md = null;
		byte[] digest = null;
		String digestStr = null;
		try {
			md = MessageDigest.getInstance(DIGEST_ALG_NAME);
			md.update(bytes);
			// 摘要运算:
			digest = md.digest();
			// 转换成摘要字符串:
			digestStr = byteToHexString(digest);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return digestStr;
	}

	/**
	 * Expects at least 16 bytes, which is the MD5 length, and reads only the first 16, giving two
	 * hex characters each. Example: byte -85 (0xAB) is widened to an int, >>> 4 & 0xf gives 10,
	 * which is 'a', and & 0xf gives 11, which is 'b'.
	 */
	protected static String byteToHexString(byte[] digest) {
		char[] str = new char[32];
		int k = 0;
		for (int i = 0; i < 16; i++) {
			byte b = digest[i];
			str[k++] = hexDigits[b >>> 4 & 0xf]; // >>>表示无符号右移
			str[k++] = hexDigits[b & 0xf];
		}
		String s = new String(str);
		return s;
	}

	/**
	 * 将文件转换成字节流
	 * 
	 * @param f
	 * @return
	 * @throws IOException
	 */
	public byte[] getByteFromFile(File f) throws IOException {
		// Delegates to readInput, which logs IOExceptions during reading itself, so only a failure
		// to open the file reaches the caller.
		InputStream stream = null;
		stream = new FileInputStream(f);
		byte[] b = readInput(stream);
		stream.close();
		return b;
	}

	/**
	 * 获取文件对应的字节流
	 * 
	 * @param in
	 * @return
	 */
	public static byte[] readInput(InputStream in) {
		// 用于缓存读出来的字节流
		Vector<byte[]> tempv = new Vector<byte[]>();
		// 读出来的字节流
		byte[] byteread = new byte[512];
		// Stays null if reading throws, so callers must handle a null result; an empty stream
		// gives a zero-length array.
		byte[] filedata = null;
		int datanum = 0;
		int readnum = 0;
		try {
			while ((readnum = in.read(byteread)) != -1) {
				// Copies only the bytes read this time, because byteread is reused and a short
				// read leaves stale data in its tail.
				byte[] tempdata = Arrays.copyOf(byteread, readnum);
				datanum = datanum + readnum;
				tempv.add(tempdata);
			}
			// 创建大小为文件长度的byte数组
			filedata = new byte[datanum];
			// 重置为0，以在下面使用
			datanum = 0;
			for (int i = 0; i < tempv.size(); i++) {
				byte[] tempdata = tempv.get(i);
				// datanum now serves as the write offset; for chunks of 512 and 100 bytes the
				// copies land at offsets 0 and 512 in a 612-byte array.
				System.arraycopy(tempdata, 0, filedata, datanum,  tempdata.length);
				// 累加拷贝长度，作为arraycopy方法的起始位置
				datanum += tempdata.length;
			}
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
		}
		return filedata;
	}
}
