/*
 * Accepts any path whose name ends in .upm, checked case-sensitively.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;
import java.io.FileFilter;

public class PatchUpmFileFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        boolean ismatch = false;
        String name=pathname.getName();
        if(name.endsWith(".upm")){
        	ismatch = true;
        }
        return ismatch;
    }
}
