/*
 * Finds and creates per-module working directories. getFileDir joins the enum's base path with an
 * optional sub-folder and creates the directory on disk when it is absent. getFileDirPath builds
 * on getFileDir and returns that directory's canonical path as a string. Callers share one
 * instance, obtained through getInstance.
 */
package nc.cloudinspect.service.utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import nc.cloudinspect.service.enums.FileModulesEnum;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UMPFileDir
{   
    /**
     * 日志纪录
     */
    private Logger logger = LogManager.getLogger(getClass());
    private HashMap<String, File> fileMap = new HashMap<String, File>();
    private HashMap<String, String> filePathMap = new HashMap<String, String>();
    public static UMPFileDir instance = new UMPFileDir();
    private UMPFileDir()
    {
    }
    public static UMPFileDir getInstance()
    {
        return instance;
    }

    public File getFileDir(FileModulesEnum fileModulesEnum, String func)
    {
        File file = null;
        String path = fileModulesEnum.getFilePath();
        if (!StringUtils.isEmpty(func))
        {
            // For example, base path "report" with func "x" gives "report/x"; a null or empty func
            // leaves the base path unchanged.
            path = path + "/" + func;
        }
        file = new File(path);
        if (!file.exists())
        {
            file.mkdirs();
        }
        return file;
    }

    public void clear()
    {
        fileMap.clear();
        filePathMap.clear();
    }

    public String getFileDirPath(FileModulesEnum fileModulesEnum, String func)
    {
        File file = null;
        String canonicalPath = null;
        file = getFileDir(fileModulesEnum, func);
        try
        {
            // The trailing separator lets callers append a file name directly. On IOException the
            // error is logged and null is returned, so callers must handle a null path.
            canonicalPath = file.getCanonicalPath() + File.separator;
        }
        catch (IOException e)
        {
            logger.error("创建文件夹错误:" + e.getMessage(), e);
        }
        return canonicalPath;
    }
}
