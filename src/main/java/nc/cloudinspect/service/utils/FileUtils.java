/*
 * File helpers shared by the patch and report features. The patch download, unzip, export and
 * force-install directories all come from UMPFileDir, and report directories sit under
 * ConstantVO.REPORT_BASE_DIR relative to the working directory. Deletion always goes through the
 * recursive deleteAllFile, which logs instead of throwing when a file cannot be removed, so a
 * failure shows only in the log or in deleteFile's result. The write and save methods all go
 * through writeFile, which creates missing parent directories and overwrites existing files.
 */
package nc.cloudinspect.service.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import nc.cloudinspect.service.enums.FileModulesEnum;
import nc.cloudinspect.service.vo.ConstantVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alibaba.fastjson.JSONArray;

/**
 * 文件工具：本地目录约定、文件读写/复制/删除、流的关闭、对象序列化。
 * 补丁目录按当前产品区分（见 UMPFileDir）：下载目录 download/patch/{md5(服务识别码)}/，
 * 安装目录 install/patch/{md5(服务识别码)}/ 下的 UNZIP（解压）、EXPORT（冲突导出）、FORCEINSTALL（强制安装标记）。
 */
public class FileUtils {
	private static Logger logger = LogManager.getLogger(FileUtils.class);

	// ---------------- 目录 ----------------

	/**
	 * 补丁下载目录（绝对路径，以分隔符结尾）
	 */
	public static String getDownloadPath() {
		return UMPFileDir.getInstance().getFileDirPath(FileModulesEnum.patchDownLoad, null);
	}

	/**
	 * 补丁解压目录（绝对路径，以分隔符结尾）
	 */
	public static String getUnzipPath() {
		return UMPFileDir.getInstance().getFileDirPath(FileModulesEnum.patchInstall, "UNZIP");
	}

	/**
	 * 补丁冲突导出目录（绝对路径，以分隔符结尾）
	 */
	public static String getExportPath() {
		return UMPFileDir.getInstance().getFileDirPath(FileModulesEnum.patchInstall, "EXPORT");
	}

	/**
	 * 强制安装标记目录（绝对路径，以分隔符结尾），其下按补丁名存放 DownLoadFileSummary.xml
	 */
	public static String getForceInstallPath() {
		return UMPFileDir.getInstance().getFileDirPath(FileModulesEnum.patchInstall, "FORCEINSTALL");
	}

	/**
	 * 补丁是否已下载：下载目录下存在 补丁编码.patch（加密补丁）或 补丁编码.zip
	 */
	public static boolean findDownloadPatch(String patchCode, boolean encoded) {
		// encoded selects the extension. For example, code P001 with encoded=true checks {download
		// dir}P001.patch. isFile is false for a directory of that name.
		return new File(getDownloadPath() + patchCode + (encoded ? ".patch" : ".zip")).isFile();
	}

	/**
	 * 删除补丁缓存：清空解压目录和强制安装标记目录
	 */
	public static void delete() {
		// Both directories are recreated empty. The download and export directories are left
		// untouched.
		rebuildDir(getUnzipPath());
		rebuildDir(getForceInstallPath());
	}

	/**
	 * 体检报告根目录（绝对路径，不存在时创建）
	 */
	public static String getReportBaseDir() {
		// The mkdirs result is not checked: an existing directory is the normal case, and a
		// failure shows up only when the path is used later.
		File dir = new File(ConstantVO.REPORT_BASE_DIR);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * 新建一次体检的报告目录 report/{类型}_{yyyyMMddHHmmssSSS}（相对工作目录，并创建该目录）
	 */
	public static String getReportDir(String typename, Date date) {
		// The millisecond timestamp keeps two runs of the same type in separate directories. The
		// returned path is relative, unlike getReportBaseDir.
		String dir = ConstantVO.REPORT_BASE_DIR + File.separator + typename + "_"
				+ DateUtils.getDateString("yyyyMMddHHmmssSSS", date);
		new File(dir).mkdirs();
		return dir;
	}

	/**
	 * 清理报告根目录：删除名称不在 keepList 中的子目录（目录下的普通文件保留）
	 */
	public static void cleanDir(String baseDir, List<String> keepList) {
		// listFiles returns null when baseDir is missing or is not a directory, and then nothing
		// is deleted. keepList must not be null, and names are compared exactly, case included.
		File[] files = new File(baseDir).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory() && !keepList.contains(file.getName())) {
				deleteAllFile(file);
			}
		}
	}

	// ---------------- 文件与目录操作 ----------------

	public static File createFile(String path) {
		return new File(path);
	}

	/**
	 * 重建为空目录：先删除（含内容）再创建
	 */
	public static void rebuildDir(String path) {
		File dir = new File(path);
		// Deleting first removes any leftover content, or a plain file sitting at the path, before
		// the directory is created.
		deleteAllFile(dir);
		dir.mkdirs();
	}

	/**
	 * 删除文件或目录（含内容），返回是否已不存在
	 */
	public static boolean deleteFile(File file) {
		deleteAllFile(file);
		// This is also true when the file never existed.
		return !file.exists();
	}

	public static boolean deleteFile(String path) {
		return deleteFile(new File(path));
	}

	/**
	 * 删除文件或目录（含内容），不返回结果
	 */
	public static void deleteFileVoid(String path) {
		deleteAllFile(new File(path));
	}

	public static void deleteFileVoid(File file) {
		deleteAllFile(file);
	}

	/**
	 * 递归删除文件或目录
	 */
	public static void deleteAllFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// listFiles is null for a plain file. For a directory, the children are removed first and
		// the directory itself last, because File.delete cannot remove a non-empty directory. A
		// failed child delete is logged and the walk goes on, so the parent's delete then fails
		// and is logged as well.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAllFile(child);
			}
		}
		if (!file.delete()) {
			logger.error("文件【" + file.getAbsolutePath() + "】删除失败！");
		}
	}

	/**
	 * 复制文件（覆盖目标，自动创建目标目录）
	 */
	public static void copyFile(File src, File dest) throws IOException {
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		// REPLACE_EXISTING overwrites a file already at dest. Without it, Files.copy throws
		// FileAlreadyExistsException.
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * 递归复制目录内容到目标目录
	 */
	public static void copyFolder(String srcDir, String destDir) throws IOException {
		File src = new File(srcDir);
		File dest = new File(destDir);
		dest.mkdirs();
		// A missing or non-directory src gives null here, which leaves only the newly created
		// destination directory.
		File[] files = src.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			File target = new File(dest, file.getName());
			if (file.isDirectory()) {
				copyFolder(file.getPath(), target.getPath());
			} else {
				copyFile(file, target);
			}
		}
	}

	/**
	 * 把单个文件压缩为 zip，条目名为 entryName
	 */
	public static void doZip(String srcFile, String entryName, String zipPath) throws IOException {
		// The zip holds exactly one entry. An existing file at zipPath is overwritten, and its
		// parent directory must already exist.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
			zos.putNextEntry(new ZipEntry(entryName));
			Files.copy(new File(srcFile).toPath(), zos);
			zos.closeEntry();
		}
	}

	/**
	 * 文件全部字节
	 */
	public static byte[] getContent(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * 文件校验码：存在云端下载时保存的同名 .sha 文件则取其内容，否则计算文件的 SHA-256（小写十六进制）；
	 * 失败返回 null
	 */
	public static String getHashval(String path) {
		try {
			// When the .sha file exists, its trimmed content is returned as it is, read with the
			// platform charset, and the patch file is not hashed.
			File shaFile = new File(path + ".sha");
			if (shaFile.isFile()) {
				return new String(Files.readAllBytes(shaFile.toPath())).trim();
			}
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(Files.readAllBytes(new File(path).toPath()));
			StringBuilder sb = new StringBuilder();
			// Each byte becomes two lowercase hex digits, so byte 0x0a gives "0a" rather than "a",
			// and a SHA-256 result is always 64 characters.
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			logger.error("文件【" + path + "】校验码生成失败：" + e.getMessage(), e);
			// Any failure, including a missing file, ends here, so callers must check for null.
			return null;
		}
	}

	/**
	 * 路径分隔符统一为 "/"
	 */
	public static String replaceSeparator(String path) {
		return StringUtils.replace(path, "\\", "/");
	}

	// ---------------- 写文件 ----------------

	/**
	 * 字节写入文件（覆盖，自动创建目录）
	 */
	public static void writeFile(byte[] content, String path) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		Files.write(file.toPath(), content);
	}

	/**
	 * 文本按指定字符集写入文件（覆盖）
	 */
	public static void writeStrToFile(String path, String str, String charset) throws IOException {
		// Charset.forName throws for an unknown charset name, and a null str throws
		// NullPointerException.
		writeFile(str.getBytes(Charset.forName(charset)), path);
	}

	/**
	 * XML 文本按 GBK 写入文件（与 ConfigureParserUtils 写的 GBK 声明一致）
	 */
	public static void saveFile(String xmlStr, String path) throws IOException {
		writeStrToFile(path, xmlStr, "GBK");
	}

	/**
	 * 指标结果 JSON 数组写入报告目录下的文件（平台默认字符集，与读取方一致）
	 */
	public static void writeJSONArrayToFile(String dir, String fileName, JSONArray jsonArray) throws IOException {
		writeFile(jsonArray.toJSONString().getBytes(), dir + File.separator + fileName);
	}

	// ---------------- 序列化 ----------------

	/**
	 * Java 序列化为字节
	 */
	public static byte[] toByteArray(Object obj) throws IOException {
		// The bytes are taken after the object stream is closed, so all buffered serialized data
		// has been flushed into bos.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(obj);
		}
		return bos.toByteArray();
	}

	/**
	 * Java 反序列化
	 */
	public static Object byteArr2Obj(byte[] bytes) throws IOException, ClassNotFoundException {
		// The object's classes must be on the classpath, or ClassNotFoundException is thrown. The
		// caller casts the result.
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return ois.readObject();
		}
	}

	// ---------------- 关闭（null 忽略，异常只记日志） ----------------

	public static void closeInputStream(InputStream in) {
		close(in);
	}

	public static void closeOutputStream(OutputStream out) {
		close(out);
	}

	public static void closeBufferedReader(Reader reader) {
		close(reader);
	}

	public static void closeOutputStreamWriter(Writer writer) {
		close(writer);
	}

	public static void closeZipFile(ZipFile zipFile) {
		close(zipFile);
	}

	public static void closeConnection(HttpURLConnection conn) {
		if (conn != null) {
			conn.disconnect();
		}
	}

	/**
	 * Only IOException is caught, so a RuntimeException thrown by close still reaches the caller.
	 */
	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
}
