/*
 * Lists the .sql files under a patch directory by passing a suffix filter to PatchFileSearch.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;
import java.util.List;

/**
 * 计算补丁目录中的SQL文件
 */
public class SqlpathComputer {

	/**
	 * 返回目录下（含各级子目录）所有.sql文件，后缀不区分大小写
	 */
	public static List<File> computeSql(File dir) {
		// Only regular files match, so a directory ending in ".sql" is skipped; "A.SQL" matches.
		return PatchFileSearch.listFiles(dir,
				file -> file.isFile() && file.getName().toLowerCase().endsWith(".sql"));
	}
}
