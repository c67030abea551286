/*
 * Accepts directories whose parent folder is named exactly "modules", which are the module folders
 * directly under a modules directory.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;
import java.io.FileFilter;

public class PatchModuleFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        boolean ismatch = false;
        if (pathname.isDirectory() && "modules".equals(pathname.getParentFile().getName())) {
            ismatch = true;
        }
        return ismatch;
    }
}
