/*
 * Packs a file or directory tree into a zip and unpacks a zip into a directory, using GBK
 * entry-name encoding on Windows and UTF-8 elsewhere on both sides. compressFile opens the output
 * chain and picks the base path, then zipFile recurses over the tree and writes one entry per
 * regular file. deCompressFile walks the entries, rejects any whose resolved path falls outside
 * the destination, and writes each file's data. Public methods log failures and rethrow them.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.OsTypeCheck;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class FileCompressUtils {
    private static Logger logger = LogManager.getLogger(FileCompressUtils.class);

    /**
     * Written by copyFile's loop with the byte count from available(); it is instance state shared
     * by copyFile calls on the same object.
     */
    int count = 0;

    public void compressFile(String sourceDir, String zipFile) throws Exception {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ZipOutputStream zos = null;
        try {
            // Stream order is file, then buffer, then zip; the finally block closes them in
            // reverse so the zip trailer is flushed through the buffer first.
            fos = new FileOutputStream(FileUtils.replaceSeparator(zipFile));
            bos = new BufferedOutputStream(fos);
            zos = new ZipOutputStream(bos);
            if (OsTypeCheck.isWindows()) {
                // 解决中文问题，linux下中文文件名打包后解压缩有问题
                zos.setEncoding("GBK");
            } else {
                zos.setEncoding("UTF-8");
            }
            File file = new File(FileUtils.replaceSeparator(sourceDir));
            String basePath = null;
            // For a directory, entries are named relative to its inside; for a single file, the
            // base is its parent, so the entry name is just the file name.
            if (file.isDirectory()) {
                basePath = FileUtils.replaceSeparator(file.getPath());
            } else {
                basePath = FileUtils.replaceSeparator(file.getParent());
            }
            zipFile(file, basePath, zos);
        } catch (Exception e) {
            String msg = "压缩文件失败：" + e.getMessage();
            logger.error(msg, e);
            // Callers get a new Exception that carries only the message text; the full cause goes
            // to the log.
            throw new Exception(msg);
        } finally {
            FileUtils.closeOutputStream(zos);
            FileUtils.closeOutputStream(bos);
            FileUtils.closeOutputStream(fos);
        }
    }

    /**
     * Only regular files become entries, so empty directories are not stored. Subdirectories are
     * recursed with the same basePath, which keeps entry names relative to the top-level source.
     */
    private static void zipFile(File source, String basePath, ZipOutputStream zos)
        throws Exception {
        File[] files = new File[0];
        if (source.isDirectory()) {
            files = source.listFiles();
        } else {
            files = new File[1];
            files[0] = source;
        }
        byte[] buf = new byte[1024];
        int length = 0;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            for (File file : files) {
                if (file.isDirectory()) {
                    zipFile(file, basePath, zos);
                } else {
                    String pathName = FileUtils.replaceSeparator(file.getPath());
                    fis = new FileInputStream(file);
                    bis = new BufferedInputStream(fis);
                    // Entry name is the path with the base text removed. For example, base a/b and
                    // file a/b/c/x.txt leave the separator followed by c/x.txt.
                    String zipEntryPath = pathName.replace(basePath, "");
                    ZipEntry z = new ZipEntry(zipEntryPath);
                    if (!OsTypeCheck.isWindows()) {
                        // On non-Windows systems each entry is given Unix mode rwxr-xr-x so
                        // extracted files keep execute permission.
                        z.setUnixMode(0755);
                    }
                    z.setTime(file.lastModified());
                    zos.putNextEntry(z);
                    while ((length = bis.read(buf)) > 0) {
                        zos.write(buf, 0, length);
                    }
                    // Closed per file so handles do not build up while looping over many files.
                    FileUtils.closeInputStream(bis);
                    FileUtils.closeInputStream(fis);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            FileUtils.closeInputStream(bis);
            FileUtils.closeInputStream(fis);
        }
    }

    public void deCompressFile(String zipfile, String destDir)
        throws Exception {

        // A trailing separator is needed so that destDir + entry name forms a path inside it, and
        // so that isInsideDir compares against base plus separator.
        destDir = destDir.endsWith(File.separator) ? destDir : destDir + File.separator;
        byte[] b = new byte[1024];
        ZipFile zipFile = null;
        FileOutputStream fos = null;
        InputStream in = null;

        ZipInputStream zin = null;
        try {
            zipFile = new ZipFile(new File(zipfile));
            FileUtils.closeZipFile(zipFile);
            if (OsTypeCheck.isWindows()) {
                zipFile = new ZipFile(new File(zipfile), Charset.forName("GBK"));
                zin = new ZipInputStream(new FileInputStream(zipfile), Charset.forName("GBK"));
            } else {
                zipFile = new ZipFile(new File(zipfile), Charset.forName("UTF-8"));
                zin = new ZipInputStream(new FileInputStream(zipfile), Charset.forName("UTF-8"));
            }
            java.util.zip.ZipEntry ze;
            // Entries are listed from the ZipInputStream, while their data is read through the
            // ZipFile by the same entry.
            while ((ze = zin.getNextEntry()) != null) {
                File loadFile = new File(destDir + ze.getName());
                // Names such as ../x resolve outside destDir after canonicalisation, and the whole
                // extraction then stops with an exception.
                if (!isInsideDir(destDir, loadFile)) {
                    throw new Exception("压缩文件条目路径无效：" + ze.getName());
                }
                if (ze.isDirectory()) {
                    loadFile.mkdirs();
                } else {
                    // Parent folders are created first, because file entries can come before, or
                    // without, their directory entries.
                    if (!loadFile.getParentFile().exists()) {
                        loadFile.getParentFile().mkdirs();
                    }
                    fos = new FileOutputStream(loadFile);
                    in = zipFile.getInputStream(ze);
                    int length;
                    while ((length = in.read(b)) > 0) {
                        fos.write(b, 0, length);
                    }
                    FileUtils.closeOutputStream(fos);
                    FileUtils.closeInputStream(in);
                }
            }
        } catch (Exception e) {
            String msg = "解压压缩文件失败：" + e.getMessage();
            logger.error(msg, e);
            throw new Exception(msg);
        } finally {
            FileUtils.closeInputStream(in);
            FileUtils.closeInputStream(zin);
            FileUtils.closeOutputStream(fos);
            FileUtils.closeZipFile(zipFile);
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links before comparing. The separator is added to
     * the prefix so a sibling does not match: for base /data/out, /data/outx/f fails the
     * /data/out/ prefix test.
     */
    private static boolean isInsideDir(String destDir, File target) throws Exception {
        String base = new File(destDir).getCanonicalPath();
        String path = target.getCanonicalPath();
        if (path.equals(base)) {
            return true;
        }
        String prefix = base;
        if (destDir.endsWith(File.separator) && !prefix.endsWith(File.separator)) {
            prefix = prefix + File.separator;
        }
        return path.startsWith(prefix);
    }

    /**
     * to must contain a \ or / separator, because the target folder is taken as the text before
     * the last one and is created if it is missing. Bytes are copied one at a time while
     * available() reports data.
     */
    public void copyFile(String from, String to) throws Exception {
        File file = new File(from);
        int end = -1;
        end = to.lastIndexOf("\\");
        if (end == -1) {
            end = to.lastIndexOf("/");
        }
        File target = new File(to.substring(0, end));
        if (!target.exists()) {
            target.mkdirs();
        }
        PrintStream pout = null;
        BufferedOutputStream bout = null;
        FileInputStream fin = null;
        BufferedInputStream bin = null;
        try {
            fin = new FileInputStream(file);
            bin = new BufferedInputStream(fin);
            pout = new PrintStream(to);
            bout = new BufferedOutputStream(pout);

            while ((count = bin.available()) != 0) {

                int c = bin.read();
                bout.write((char) c);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            FileUtils.closeOutputStream(bout);
            FileUtils.closeOutputStream(pout);
            FileUtils.closeInputStream(bin);
            FileUtils.closeInputStream(fin);
        }
    }
}
