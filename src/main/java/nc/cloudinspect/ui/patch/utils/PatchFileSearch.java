/*
 * Collects files matched by a caller's FileFilter, descending into the subdirectories that
 * PatchDirectoryFilter accepts.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * 在补丁目录下递归查找文件
 */
public class PatchFileSearch {

	/**
	 * 递归查找目录下（含各级子目录）所有被过滤器接受的文件或目录；目录不存在时返回空列表
	 */
	public static List<File> listFiles(File dir, FileFilter filter) {
		List<File> result = new ArrayList<File>();
		search(dir, filter, result);
		return result;
	}

	private static void search(File dir, FileFilter filter, List<File> result) {
		// A null listing, for example when dir is not a directory, ends this branch. Matches from
		// a directory are added before its subdirectories are searched.
		File[] files = dir.listFiles(filter);
		if (files == null) {
			return;
		}
		for (File file : files) {
			result.add(file);
		}
		for (File subDir : dir.listFiles(new PatchDirectoryFilter())) {
			search(subDir, filter, result);
		}
	}
}
