/*
 * Reads one folder setting from either of two XML files under the relative config directory by
 * loading the file into a SupportedFolderVO. Both methods work the same way and differ only in the
 * file they read.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;

import nc.cloudinspect.service.utils.ConfigureParserUtils;
import nc.cloudinspect.ui.vo.SupportedFolderVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SupportedFolderService {

  private Logger logger = LogManager.getLogger(this.getClass());

  /**
   * 获得支持的文件及其路径
   */
  public String getPatchNotice() {
    String result = null;
    String path = "config" + File.separator + "supportedfolder.xml";

    SupportedFolderVO notice;
    try {
      notice = new ConfigureParserUtils(path).LoadBeanFromXml(SupportedFolderVO.class, null);
      result = notice.getFolder();
    }
    catch (Exception e) {
      // A failure is logged at debug level only, and the method then returns null, so callers must
      // handle a null folder string.
      this.logger.debug("解析文件【" + path + "】异常：" + e.getMessage(), e);
    }

    return result;
  }
  
  
  /**
   * 获取支持模块内的文件及其路径
   */
  public String getModuleSupportedFolders() {
    String result = null;
    String path = "config" + File.separator + "moduleSupportedfolder.xml";

    SupportedFolderVO moduleSupportedFolders;
    try {
      moduleSupportedFolders =
          new ConfigureParserUtils(path).LoadBeanFromXml(SupportedFolderVO.class, null);
      result = moduleSupportedFolders.getFolder();
    }
    catch (Exception e) {
      this.logger.debug("解析文件【" + path + "】异常：" + e.getMessage(), e);
    }

    return result;
  }

}
