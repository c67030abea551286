/*
 * Decides whether an unpacked patch directory needs a redeploy. Any file accepted by
 * PatchUpmFileFilter settles it at once. Otherwise every file accepted by PatchClassFileFilter is
 * examined: jars count straight away, and class bytes are parsed with ASM to find interfaces.
 * Empty class files stop the check with an exception that lists them. The three lists are instance
 * fields filled during checkNeedRedeploy, so the getters are meaningful only after a call.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;

public class CheckPatchIsNeedRedeploy {

    /**
     * Null until checkNeedRedeploy reaches the class scan. An early upm return leaves them as the
     * previous call set them.
     */
    private List<File> interfaceFileList = null;
    private List<File> upmlist = null;
    private List<File> jarlist = null;
    
    public boolean checkNeedRedeploy(File patchFile) throws Exception {
    	// Only the file name's extension is checked. Archive-named inputs are rejected before any
    	// search.
    	if(patchFile.getName().endsWith(".jar") || patchFile.getName().endsWith(".rar") || patchFile.getName().endsWith(".zip") || patchFile.getName().endsWith(".patch")){
    		throw new Exception("不支持传入压缩文件的检查，只支持对压缩文件解压后的文件夹目录检查");
    	}
        boolean need = false;
        upmlist = PatchFileSearch.listFiles(patchFile, new PatchUpmFileFilter());
        // Any upm file alone means a redeploy, and class and jar scanning are skipped.
        if(upmlist != null && upmlist.size() > 0) return true;
        List<File> classlist = PatchFileSearch.listFiles(patchFile, new PatchClassFileFilter());
        // Taken whenever listFiles returns a list, including an empty one. An empty list falls
        // through the loop and returns false.
        if(classlist != null && classlist.size() >= 0){
            interfaceFileList = new ArrayList<File>();
            jarlist = new ArrayList<File>();
            PatchFileReader reader = new PatchFileReader();
            List<String> emptyFileList = new ArrayList<String>();
            for(File file : classlist){
            	// Jars returned by the class filter are not parsed. Each one alone makes the
            	// result true.
            	if(file.getName().endsWith(".jar")){
            		jarlist.add(file);
            		continue;
            	}
                // A new visitor for each file, because the visitor keeps the flag of the class it
                // last visited.
                ClassTypeCheckVisior cp = new ClassTypeCheckVisior(Opcodes.ASM7);
                String filepath = file.getPath();
                byte[] data = reader.getContent(filepath);
                if(data != null && data.length > 0){
                	ClassReader cr = new ClassReader(data);
                    cr.accept(cp, 0);
                    // The visitor masks access with ACC_INTERFACE, so this equals ACC_INTERFACE
                    // only for types carrying that flag. That means interfaces, and annotation
                    // types, which carry it too.
                    int accss = cp.getAcc_type();
                    if(Opcodes.ACC_INTERFACE == accss){
                        interfaceFileList.add(file);
                    }
                }else{
                	// Stores the path relative to the patch directory, one per line. For patchFile
                	// "/p", the file "/p/a/B.class" becomes "a/B.class\n".
                	emptyFileList.add(filepath.replace(patchFile.getPath() + File.separator, "") + "\n");
                }
            }
            // Empty files are reported only after the whole loop, so every one is named together.
            // This exception takes the place of any true or false result.
            if(emptyFileList != null && emptyFileList.size() > 0){
            	String fileStr = "";
            	for(String eFile : emptyFileList){
            		fileStr += eFile;
            	}
            	throw new Exception("\n补丁文件:\n" + fileStr + "是空文件！");
            }
            if((interfaceFileList != null && interfaceFileList.size() > 0)
            		|| (jarlist != null && jarlist.size() > 0)){
                need = true;
            }
            return need;
        }
        return false;
    }
    
    public List<File> getInterfaceFileList(){
    	return interfaceFileList;
    }
    
    public List<File> getUpmlist(){
    	return upmlist;
    }
    
    public List<File> getJarlist(){
    	return jarlist;
    }
}
