/*
 * Recognises an EHP patch from a properties file that lists required directories under
 * ehpzip.directory and required files under ehpzip.file, each separated by commas. The base path
 * is the prefix before "setup.bat" in the first file path that contains it, or empty if no path
 * does. Each listed directory must appear, after that base, as a substring of some path. Each
 * listed file must equal the base plus its name exactly. A missing or empty configuration gives
 * false, and an empty list counts as satisfied.
 */
package nc.cloudinspect.ui.patch.validjudge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.ui.patch.utils.PropertiesOptUtils;
import nc.cloudinspect.ui.vo.NoXMLVO;

import org.apache.commons.collections4.MapUtils;

public class EhpPatchValidJudge extends IVersionValidJudge {
    String CONFIG_FILE_PATH="config/ehpdirdef.properties";

  @Override
  /**
   * pluginzip与ehpzip分文件夹存放，包含ehpzip特征文件即认为是ehpzip
   */
  public boolean validJudge(ArrayList<NoXMLVO> listNoXMLVO, Map<String, String> map) {
    // EHP补丁的标志位
    boolean valid = false;
    HashMap<String, String> supportedDirMap=PropertiesOptUtils.getAllProperties(CONFIG_FILE_PATH);
    if(MapUtils.isEmpty(supportedDirMap)){
        return valid;
    }
    String supDirsTemp=supportedDirMap.get("ehpzip.directory");
    String supFilesTemp=supportedDirMap.get("ehpzip.file");
    String supDirs[]=null;
    String supFiles[]=null;
    HashMap<String, Boolean> supDirsMap=new HashMap<String, Boolean>();
    HashMap<String, Boolean> supFilesMap=new HashMap<String, Boolean>();
    if(supDirsTemp!=null&&!"".equals(supDirsTemp)){
        supDirs=supDirsTemp.split(",");
        for(String supDir:supDirs){
            supDirsMap.put(supDir, false);
        }
    }
    if(supFilesTemp!=null&&!"".equals(supFilesTemp)){
        supFiles=supFilesTemp.split(",");
        for(String supFile:supFiles){
            supFilesMap.put(supFile, false);
        }
    }

    String ehpPath="";
    for (NoXMLVO nxvos : listNoXMLVO) {
        String filepath = FileUtils.replaceSeparator(nxvos.getFilePath());
        if (filepath.contains("setup.bat")) {
            // Example: "tmp/ehp/setup.bat" gives the base "tmp/ehp/", so a directory entry
            // "modules" matches any path containing "tmp/ehp/modules", and a file entry "x.txt"
            // matches only "tmp/ehp/x.txt".
            ehpPath=filepath.substring(0, filepath.lastIndexOf("setup.bat"));
            break;
        }
    }
    for (NoXMLVO nxvos : listNoXMLVO) {
        String filepath = FileUtils.replaceSeparator(nxvos.getFilePath());
        for (Map.Entry<String, Boolean> entry1 : supDirsMap.entrySet()) {
            String key=entry1.getKey();
            if(filepath.contains(ehpPath + key)){
                supDirsMap.put(key, true);
            }
        }
            // File names are matched whether or not any directory is configured.
            for (Map.Entry<String, Boolean> entry2 : supFilesMap.entrySet()) {
                String key=entry2.getKey();
                if((ehpPath + key).equals(filepath)){
                    supFilesMap.put(key, true);
                }
                
            }
    }
    //都为true，则验证通过
    if(ifMapAllTrue(supDirsMap)&&ifMapAllTrue(supFilesMap)){
        valid=true;
    }
    return valid;
  }
  
  
  /**
   * 判断map中的Boolean值是否都为true，如果map中有一个为false则返回false
   * @param map
   * @return
   */
  private boolean ifMapAllTrue(HashMap<String, Boolean> map){
      boolean result = true;
      Collection<Boolean> values = map.values();
      for(Boolean value:values){
          if(!value){
              result=false;
              break;
          }
      }
      return result;
  }
}
