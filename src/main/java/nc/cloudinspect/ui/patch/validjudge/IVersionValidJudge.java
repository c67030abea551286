/*
 * Base for patch-type validators; each one implements validJudge over the unpacked file list and
 * the supported-folder map. The shared static sourceCheck runs SourceCodeCheck. When that check
 * fails, it still accepts the patch if any entry whose path contains "PatchDesc" parses to a
 * hassrc of "0". Otherwise it throws SourceNotFoundException carrying the check text.
 */
package nc.cloudinspect.ui.patch.validjudge;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import nc.cloudinspect.service.utils.ConfigureParserUtils;
import nc.cloudinspect.ui.patch.utils.SourceCodeCheck;
import nc.cloudinspect.ui.vo.NoXMLVO;
import nc.cloudinspect.ui.vo.PatchDescVO;
import nc.cloudinspect.ui.vo.SourceCodeCheckVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 版本的合法性判断
 */
public abstract class IVersionValidJudge {

  private static Logger logger = LogManager.getLogger(IVersionValidJudge.class);

  /**
   * 版本的合法性判断
   * 
   * @param listNoXMLVO ： 无需解析XML的文件
   * @param map ： 支持的文件夹
   * @return
   */
  public abstract boolean validJudge(ArrayList<NoXMLVO> listNoXMLVO, Map<String, String> map);
  
  
  /**
   * 源文件检查
   * 
   * @param name 文件名称
   * @param listNXVO 解压文件缓存
   * @return 检查是否通过
   * @throws SourceNotFoundException 
   */
  public static boolean sourceCheck(String name, ArrayList<NoXMLVO> listNXVO) throws SourceNotFoundException{
    // 校验源代码.java是否存在
    String cniName = "";

    if (name.endsWith(".patch") || name.endsWith(".zip")) {
      cniName = name.substring(0, name.lastIndexOf("."));
    } else {
      cniName = name;
    }
    SourceCodeCheckVO sourceCodeCheckVO = new SourceCodeCheck().check(listNXVO);
    if (!sourceCodeCheckVO.isPass()) {
      // 遍历所有文件，如果存在PatchDesc.xml文件且值为0的服务包可以不需要源码
      for (NoXMLVO noXMLVO : listNXVO) {

        /*
         * 如果包含PatchDesc且其hassrc为0则验证通过
         */
        if (noXMLVO.getFilePath().contains("PatchDesc")) {

          if (getSpecialPatchFlag(noXMLVO.getFilePath())) {
            return true;
          }

        }
      }
      // The message holds the comma-separated class names that have no source, followed by the
      // fixed notice that SourceCodeCheck builds.
      throw new SourceNotFoundException(sourceCodeCheckVO.getCheckResult().toString());
    }
    return true;
  }

 /**
  * 如果pathchdesc.xml文件的hassrc属性值为0,则验证通过
  * @param xmlPath
  * @return
  */
  private static boolean getSpecialPatchFlag(String xmlPath) {

    PatchDescVO patchDescVO = new PatchDescVO();
    File xmlFile = new File(xmlPath);
    ConfigureParserUtils xml = new ConfigureParserUtils(xmlPath);
    // The existence test only logs. Parsing still runs, and if it fails, the PatchDescVO created
    // above is kept, so its hassrc decides the result.
    if (!xmlFile.exists() || !xmlFile.isFile()) {
      IVersionValidJudge.logger.error("读取PatchDesc.xml文件错误");
    }
    try {
      patchDescVO = xml.LoadBeanFromXml(PatchDescVO.class, null);
    }
    catch (Exception e) {
      IVersionValidJudge.logger.error("读取PatchDesc.xml文件错误：" + e.getMessage(), e);
    }
    if ("0".equals(patchDescVO.getHassrc())) {
      return true;
    }
    return false;
  }
}
