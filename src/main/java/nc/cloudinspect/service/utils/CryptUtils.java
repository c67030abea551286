/*
 * Writes a byte array to a named file in a directory and reads a whole file back into bytes. It
 * also joins two arrays with the second argument placed first and checks that a path names an
 * existing file. Failures log a message and throw a plain Exception.
 */
package nc.cloudinspect.service.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CryptUtils {
	private static Logger logger = LogManager.getLogger(CryptUtils.class);
	/**
	 * 
	 * 功能描述:写出字节文件为文件
	 * @param in
	 * @return 所加密的实际文件
	 */
	public static File write(byte[] in, String encryptName, String encryptAddress) throws Exception {
		File dirFile = new File( encryptAddress);
		// mkdir creates only the last path level, so a missing parent leaves the directory absent
		// and the check below throws.
		dirFile.mkdir();
		if(!dirFile.exists() || !dirFile.isDirectory()) {
			logger.error("存储目录不存在");
			throw new Exception("存储目录不存在");
		}
		//创建所加密文件的输出
		File file = new File(dirFile, encryptName);
		if (!file.exists()) {
			file.createNewFile();
		}
		// FileOutputStream truncates an existing file, so its old contents are replaced.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(in);
		} finally {
			out.close();
		}
		return file;
	}
	/**
	 * 
	 * 功能描述:合并数组
	 * @param a
	 * @param b
	 * @return
	 */
	public static byte[] mergeByte(byte[] a,byte[] b) {
		// When only one side is null, that other array itself is returned, not a copy. Example:
		// a={1,2}, b={3} gives {3,1,2}, because b fills the front.
		if(a == null && b == null) {
			return null;
		}
		if(a == null) {
			return b;
		}
		if(b == null) {
			return a;
		}
		byte[] newBuffer = new byte[a.length + b.length];
		int j = 0;
		for(int i = 0; i < newBuffer.length; i++) {
			if(i < b.length) {
				newBuffer[i] = b[i];
			}else {
				newBuffer[i] = a[j];
				j++;
			}
		}
		return newBuffer;
	}
	/**
	 * 
	 * 功能描述:合并数组
	 * @param a
	 * @param b
	 * @return
	 */
	public static PatchRecordVO[] mergeRecord(PatchRecordVO[] a,PatchRecordVO[] b) {
		if(a == null && b == null) {
			return null;
		}
		if(a == null) {
			return b;
		}
		if(b == null) {
			return a;
		}
		PatchRecordVO[] newBuffer = new PatchRecordVO[a.length + b.length];
		int j = 0;
		for(int i = 0; i < newBuffer.length; i++) {
			// As in mergeByte, b's records come first: an a of length 2 and a b of length 1 give
			// b[0], a[0], a[1].
			if(i < b.length) {
				newBuffer[i] = b[i];
			}else {
				newBuffer[i] = a[j];
				j++;
			}
		}
		return newBuffer;
	}
	
	public static byte[] readFile(File file) throws Exception {
		if(!file.exists() || !file.isFile()) {
			logger.error("文件不存在");
			throw new Exception("文件不存在");
		}
		//创建文件的输入
		FileInputStream in = new FileInputStream(file);
		try {
			int total = in.available();// 计算输入流所能读取的字节数
			byte[] bufferarray = new byte[total];// 创建合适文件大小的数组
			in.read(bufferarray);// 读取文件中的内容到bufferarray[]数组中
			return bufferarray;
		} finally {
			in.close();
		}
	}


	/**
	 * 
	 * 功能描述:验证文件路径
	 * @param oldFileName
	 * @throws Exception
	 */
	public static File validateParameter(String oldFileName) throws Exception {
		//验证旧文件的路径
		if(oldFileName == null || oldFileName.trim().equals("")) {
			logger.error("待加密文件路径不正确");
			throw new Exception("待加密文件路径不正确");
		}
		File oldFile = new File(oldFileName);
		// A null or blank path has already thrown above; here a missing path or a directory throws
		// too.
		if(!oldFile.exists() || !oldFile.isFile()) {//首先验证旧文件不存在
			logger.error("文件不存在");
			throw new Exception("文件不存在");
		}
		return oldFile;
	}
}
