/*
 * Accepts a patch layout when its file list has two kinds of entry. One is a path that still has a
 * subdirectory after a leading notice folder from the map is stripped. The other reduces to
 * META-INF/ once packmetadata.xml is removed. Backslashes become slashes first. Matches are
 * recorded as flags on the entries, and a second pass requires each flag on some entry.
 */
package nc.cloudinspect.ui.patch.validjudge;

import java.util.ArrayList;
import java.util.Map;

import nc.cloudinspect.ui.vo.NoXMLVO;

/**
 * 判断是否是NC5 补丁包的格式。
 */
public class Version5ValidJudge extends IVersionValidJudge{

    public Version5ValidJudge(){
    }

    /**
     * Flags are only ever set to true here, so flags left on the entries by an earlier call still
     * count. For example, with the map key patch, patch/lib/a.jar becomes lib/a.jar and sets
     * validOne, while patch/a.txt becomes a.txt and sets nothing.
     */
    @Override
    public boolean validJudge(ArrayList<NoXMLVO> listNoXMLVO, Map<String, String> map){
        boolean valid = false;
        boolean validOne = false;
        boolean validTwo = false;
        for(NoXMLVO nxvos : listNoXMLVO){
            String filepath = nxvos.getInitFilePath();
            if(filepath.contains("\\")){
                filepath = filepath.replace("\\","/");
            }
            
            String fold = "";
            if (filepath.contains("/")){
                // Only the first segment is looked up, but replace then removes every occurrence
                // of that folder plus slash from the path.
                fold = filepath.substring(0,filepath.indexOf("/"));
                if (map.get(fold) != null){
                    filepath = filepath.replace(fold + "/","");
                    if (filepath.contains("/")){
                        nxvos.setValidOne(true);
                    }
                }
            }
            
            if(filepath.contains("packmetadata.xml")){
                filepath = filepath.replace("packmetadata.xml","");
            }
            if(filepath.equalsIgnoreCase("META-INF/")){
                nxvos.setValidTwo(true);
            }
        }
        
        for(NoXMLVO nxvos : listNoXMLVO){
            if(nxvos.isValidOne())
                validOne = true;
            if(nxvos.isValidTwo())
                validTwo = true;		
        }
        if(validOne && validTwo)
            valid = true;

        return valid;
    }

}
