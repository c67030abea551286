/*
 * Decides whether an unpacked file list looks like a downloaded patch. Each initial path is
 * changed to forward slashes, "replacement/" is removed, and a leading folder is removed when the
 * supported-folder map has it. An entry is flagged when a folder still remains after this. The
 * list passes only when at least one entry is flagged and DownLoadFileSummary.xml, ProjectID.xml
 * and PatchDesc.xml all sit at the root after this stripping.
 */
package nc.cloudinspect.ui.patch.validjudge;

import java.util.ArrayList;
import java.util.Map;

import nc.cloudinspect.ui.vo.NoXMLVO;

public class DownPatchValidJudge extends IVersionValidJudge {

  
  
  @Override
  public  boolean validJudge(ArrayList<NoXMLVO> listNoXMLVO, Map<String, String> map) {
    boolean valid = false;
    // 判断补丁文件满足其中一个即可
    boolean validOneResult = false;
    boolean validTwoResult = false;

    // 判断补丁文件时,现定义数组，如果都满足必定为true
    boolean[] validTwo = new boolean[4];
    for (NoXMLVO nxvos : listNoXMLVO) {
      String filepath = nxvos.getInitFilePath();
      if (filepath.contains("\\")) {
        filepath = filepath.replace("\\", "/");
      }
      // 第一个NC或者Module的标志
      String fold = "";
      if (filepath.contains("/")) {
        if (filepath.contains("replacement/")) {
          filepath = filepath.replace("replacement/", "");
        }

        // Example: "replacement/modules/uap/a.jar", with "modules" in the map, becomes
        // "uap/a.jar", which still has a slash, so it is flagged; "modules/a.jar" becomes "a.jar"
        // and is not.
        if (filepath.contains("/")) {
          fold = filepath.substring(0, filepath.indexOf("/"));
          if (map.get(fold) != null) {
            filepath = filepath.replace(fold + "/", "");
            if (filepath.contains("/")) {
              nxvos.setValidOne(true);
            }
          }

        } else {
          nxvos.setValidOne(true);
        }

      }
      // 标志判断
      if (filepath.contains("DownLoadFileSummary.xml")) {
        filepath = filepath.replace("DownLoadFileSummary.xml", "");
        if (filepath.equals("")) {
          validTwo[0] = true;
        }
      }
      if (filepath.contains("ProjectID.xml")) {
        filepath = filepath.replace("ProjectID.xml", "");
        if (filepath.equals("")) {
          validTwo[1] = true;
        }
      }

      if (filepath.contains("PatchDesc.xml")) {
        filepath = filepath.replace("PatchDesc.xml", "");
        if (filepath.equals("")) {
          validTwo[2] = true;
        }
      }
      if (filepath.contains("packmetadata.xml")) {
        filepath = filepath.replace("packmetadata.xml", "");
        if ((filepath.equals("META-INF/")) || (filepath.equals(""))) {
          validTwo[3] = true;
        }
      }
    }
    for (NoXMLVO nxvos : listNoXMLVO) {
      if (nxvos.isValidOne()) {
        validOneResult = true;
        break;
      }
    }

    // 补丁文件校验合法性的综合结果：DownLoadFileSummary.xml、ProjectID.xml和PatchDesc.xml都存在时通过
    // packmetadata.xml不参与判断
    int count = 0;
    for (int i = 0; i < 3; i++) {
      if (validTwo[i]) {
        count++;
      }
    }
    if (count == 3) {
      validTwoResult = true;
    }
    if (validOneResult && validTwoResult) {
      valid = true;
    }
    return valid;
  }

}
