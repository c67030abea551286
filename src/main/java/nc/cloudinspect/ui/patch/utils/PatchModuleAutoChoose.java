/*
 * Picks a default module name for a patch archive from its unzipped folder under
 * FileUtils.getUnzipPath(). A packmetadata.xml at the top marks the layout with
 * replacement/modules and replacement/hotwebs; without it, modules and hotwebs sit at the top. The
 * first entry under modules is used, or the first under hotwebs if modules has none, lower-cased.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;

import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;

public class PatchModuleAutoChoose {
    private final static String OPERATEMODULEDIR_6 = "replacement" + File.separator
        + "modules" + File.separator;

    private final static String OPERATEMODULEDIR_5 = "modules" + File.separator;

    private final static String HOTWBES_DIR_6 = "replacement" + File.separator + "hotwebs"
        + File.separator;

    private final static String HOTWBES_DIR_5 = "hotwebs" + File.separator;

    private final static String OPERATEXMLFILE = "packmetadata.xml";

    /**
     * 获取默认模块名称
     * 
     * @param patchPath
     * @return
     */
    public String getDefaultModule(String patchPath) {
        patchPath = StringUtils.pathFormat(patchPath);
        // The folder name is the file name without its extension: ".../p1.zip" gives "p1". The
        // path needs a '.' after the last '/', otherwise substring throws.
        String nameNoExt = patchPath.substring(patchPath.lastIndexOf("/") + 1,
            patchPath.lastIndexOf("."));
        String patchSuffix = FileUtils.getUnzipPath()
            + nameNoExt + File.separator;
        String xmlPath = patchSuffix + OPERATEXMLFILE;
        String moduleDirPath = patchSuffix + OPERATEMODULEDIR_6;
        String hotwebsDirPath = patchSuffix + HOTWBES_DIR_6;
        File xmlFile = new File(xmlPath);
        if (!(xmlFile.exists() && xmlFile.isFile())) {
            xmlPath = patchSuffix + "META-INF" + File.separator + OPERATEXMLFILE;
            moduleDirPath = patchSuffix + OPERATEMODULEDIR_5;
            hotwebsDirPath = patchSuffix + HOTWBES_DIR_5;
        }
        return judgeDefaultModule(moduleDirPath, hotwebsDirPath);
    }

    /**
     * 获取默认模块名称
     * 
     * @param moduleDirPath
     * @param hotwebsDirPath
     * @return
     */
    private String judgeDefaultModule(String moduleDirPath,
        String hotwebsDirPath) {
        String modifiedModules = getModifiedModule(moduleDirPath);
        // null means the modules folder is missing or empty, and only then is hotwebs tried; if
        // both are empty the result is null.
        if (modifiedModules == null) {
            // 没有模块目录
            String hotwebsmodules = getModifiedModule(hotwebsDirPath);
            if (StringUtils.isEmpty(hotwebsmodules)) {
                return null;
            }
            modifiedModules = hotwebsmodules;
        }
        return modifiedModules.toLowerCase();
    }

    /**
     * 获取第一个有效的模块名称
     * 
     * @param moduleDirPath
     * @return
     */
    private String getModifiedModule(String moduleDirPath) {
        // Takes the first entry returned by listFiles, whose order the file system decides, so
        // with several modules the choice is not sorted.
        String moduleName = null;
        File dirFile = new File(moduleDirPath);
        File[] files = dirFile.listFiles();
        if (files != null && files.length > 0) {
            for (File f : files) {
                moduleName = f.getName();
                break;
            }
        }
        return moduleName;
    }
}
