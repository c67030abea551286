/*
 * File filter that keeps every path that is not a directory.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;
import java.io.FileFilter;

public class ExportFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        boolean ismatch = true;
        // Paths that do not exist also pass, because isDirectory is false for them.
        if (pathname.isDirectory()) {
            ismatch = false;
        }
        return ismatch;
    }
}
