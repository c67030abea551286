/*
 * Reports whether the patch entries from PatchVOFromXml touch client code. It returns true on the
 * first entry under "modules" whose folder after the module name is META-INF or classes, or on the
 * first entry outside that prefix ending in .jar or .class. With no entries, or none that match,
 * it returns false.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;
import java.util.ArrayList;

import nc.cloudinspect.ui.vo.NoXMLVO;

public class ClientCodeCheck {
	
	private String privateStr = "META-INF";
	
	private String publicStr = "classes";
	
	public boolean check(){
		ArrayList<NoXMLVO> listNXVO = PatchVOFromXml.getInstance().getCNIVO().getListNoXML();
		if (listNXVO != null && listNXVO.size() > 0) {
			for (NoXMLVO vo : listNXVO) {
				String patch = vo.getInitFilePath();
				if (patch != null
						&& (patch.startsWith("replacement" + File.separator + "modules") || patch
								.startsWith("modules"))) {
					String moduleStr = getModuleStr(patch);
					if(privateStr.equals(moduleStr) || publicStr.equals(moduleStr)){
						return true;
					}
				}else if(patch != null && (patch.endsWith(".jar") || patch.endsWith(".class"))){
					//如果有客户端的包的补充或者class文件的补充也返回true
					return true;
				}
			}
		}
		return false;
	}

	public String getModuleStr(String patch) {
		// The +8 skips "modules" plus the separator. For "modules/m1/classes/a/B.class", this step
		// gives "m1/classes/a/B.class", the next gives "classes/a/B.class", and the last gives
		// "classes".
		patch = patch.substring(patch.indexOf("modules"+ File.separator) + 8);
		if (patch.contains(File.separator)) {
			patch = patch.substring(patch.indexOf(File.separator) + 1,
					patch.length());
		}
		if(patch.contains(File.separator)){
			patch = patch.substring(0, patch.indexOf(File.separator));
		}
		return patch;
	}

}
