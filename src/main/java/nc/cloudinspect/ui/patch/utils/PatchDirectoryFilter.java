/*
 * Accepts only paths that exist and are directories.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;
import java.io.FileFilter;

class PatchDirectoryFilter implements FileFilter {
	
    @Override
    public boolean accept(File pathname) {
    	return pathname.exists() && pathname.isDirectory();
    }
}
