/*
 * Checks whether the unzipped folder of a patch holds a file with a given name. Both methods build
 * the folder path from FileUtils.getUnzipPath() plus the patch name and compare each entry name
 * exactly and case-sensitively.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;

import nc.cloudinspect.service.utils.FileUtils;

public class DownLoadFileSumary {
	/**
	 * 当前补丁是否存在下载文件摘要信息
	 * 
	 * @param patchName
	 * @return
	 */
	public static boolean isExit(String patchName) {
		// Gives false when the folder is missing, is not a directory (list returns null) or is
		// empty.
		boolean isexit = false;
		File file = new File(FileUtils.getUnzipPath() + patchName);
		String[] fileList = file.list();
		if (fileList != null && fileList.length != 0) {
			for (String fileName : fileList) {
				if (fileName.equals("DownLoadFileSummary.xml")) {
					isexit = true;
					break;
				}
			}
			return isexit;
		} else {
			return isexit;
		}
	}

	/**
	 * 当前补丁是否存在配置文件信息
	 * 
	 * @param patchName
	 * @return
	 */
	public static boolean isProjectXmlExit(String patchName) {
		// Same check as isExit, but for ProjectID.xml.
		boolean isexit = false;
		File file = new File(FileUtils.getUnzipPath() + patchName);
		String[] fileList = file.list();
		if (fileList != null && fileList.length != 0) {
			for (String fileName : fileList) {
				if (fileName.equals("ProjectID.xml")) {
					isexit = true;
					break;
				}
			}
			return isexit;
		} else {
			return isexit;
		}
	}
}
