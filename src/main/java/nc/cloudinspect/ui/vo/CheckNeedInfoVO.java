/*
 * Holds a zip directory, a name and a NoXMLVO list that starts empty.
 */
package nc.cloudinspect.ui.vo;

import java.util.ArrayList;

import lombok.Data;

@Data
public class CheckNeedInfoVO {
	String zipDir;
	String Name;
	
	ArrayList<NoXMLVO> listNoXML =new ArrayList<>();

}
