/*
 * Accepts paths whose name ends in .class or .jar, checked case-sensitively, whether the path is a
 * file or a directory.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;
import java.io.FileFilter;

public class PatchClassFileFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        boolean ismatch = false;
        String name=pathname.getName();
        if(name.endsWith(".class")||name.endsWith(".jar")){
        	ismatch = true;
        }
        return ismatch;
    }
}
