/*
 * Holds a file's bytes together with its File handle so that the content can travel inside a
 * Serializable object and later be written back to disk. The File and path constructors read the
 * whole file into fileBuff through getContent. A read failure is only logged, which leaves
 * fileBuff null. getFile writes fileBuff to a file of the same name under a local TempData
 * directory.
 */
package nc.cloudinspect.server.ump.vo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;

import lombok.Data;

import nc.cloudinspect.service.utils.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
public class PatchFileVO implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LogManager.getLogger(PatchFileVO.class);
	private File uploadFile; //传递的文件对象
	private byte[] fileBuff; //文件流
	private long lastModifiedTime;
	private String filepath;
	private String patchpk; //补丁主键

	public PatchFileVO() {
	}

	/**
	 * 根据文件对象构造，读取文件内容
	 * @param file
	 */
	public PatchFileVO(File file) {
		// uploadFile is set before the read, so getPath and getFileName still work when the read
		// fails and fileBuff stays null.
		uploadFile = file;
		try {
			this.fileBuff = getContent(file.getAbsolutePath());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 根据文件路径构造，同上，inFilePath为含有文件名的全路径
	 * @param inFilePath
	 */
	public PatchFileVO(String inFilePath) {
		uploadFile = new File(inFilePath);
		try {
			this.fileBuff = getContent(inFilePath);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 根据文件内容构造
	 * @param fileBuff
	 */
	public PatchFileVO(byte[] fileBuff) {
		this.fileBuff = fileBuff;
	}

	/**
	 * Reads the whole file into one array sized from File.length(); a zero-length file yields an
	 * empty array.
	 */
	private byte[] getContent(String filePath) throws Exception {
		FileInputStream fi = null;
		byte[] buffer = null;
		try {
			File file = new File(filePath);
			long fileSize = file.length();
			//文件过大则不读取
			if (fileSize > Integer.MAX_VALUE) {
				logger.error("文件【" + file.getName() + "】过大！");
				return null;
			}
			//输入流对象
			fi = new FileInputStream(file);
			//缓冲区大小初始化
			buffer = new byte[(int) fileSize];
			//保存偏移量
			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than asked and returns -1 at end of stream, so the loop
			// keeps reading; for example, a 10-byte file read as 6 then 4 ends with offset 10.
			while (offset < buffer.length && (numRead = fi.read(buffer, offset, buffer.length - offset)) >= 0) {
				//从流文件中读取到缓冲区
				offset += numRead;
			}
			//检查读取到缓冲区的总字节数
			if (offset != buffer.length) {
				throw new Exception("文件【" + file.getName() + "】读取不全！");
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			// Runs on success and on failure, so the input stream is closed either way.
			FileUtils.closeInputStream(fi);
		}
		return buffer;
	}

	/**
	 * 还原路径
	 * @return
	 */
	public String getPath() {
		if (uploadFile != null) {
			return uploadFile.getPath();
		}
		return null;
	}

	/**
	 * 还原文件名
	 * @return
	 */
	public String getFileName() {
		if (uploadFile != null) {
			return uploadFile.getName();
		}
		return null;
	}

	/**
	 * Needs uploadFile to be set, because its name picks the target file; the byte-array
	 * constructor leaves it null. TempData is a relative path, resolved against the process's
	 * working directory.
	 */
	public File getFile() throws Exception {
		// 临时文件路径
		String tempfilePath = "TempData";
		File tempfileDir = new File(tempfilePath);
		if (!tempfileDir.exists()) {
			tempfileDir.mkdirs();
		}
		String filePath = tempfilePath + File.separator + uploadFile.getName();
		File locationFile = new File(filePath);
		if (!locationFile.exists()) {
			try {
				locationFile.createNewFile();
			} catch (Exception e) {
				logger.error("文件" + filePath + "创建异常：" + e.getMessage(), e);
				throw e;
			}
		}
		this.createFile(locationFile, this.fileBuff);
		return locationFile;
	}

	/**
	 * FileOutputStream truncates an existing file, so content left by an earlier call with the
	 * same name is replaced, not appended to.
	 */
	private void createFile(File path, byte[] content) throws Exception {
		FileOutputStream fos = new FileOutputStream(path);
		try {
			fos.write(content);
		} finally {
			fos.close();
		}
	}

}
