/*
 * The root of the supported-version register as mapped by XStream, with version elements as an
 * implicit list and no wrapper element. The list stays null until it is set or until
 * addSupportedVersionVO creates it on the first add, so readers such as PatchValidJudge check for
 * null. A list passed in is kept as given.
 */
package nc.cloudinspect.ui.patch.validjudge;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("supportedversions")
public class SupportedVersions {
    @XStreamImplicit(itemFieldName = "version")
    private  List<SupportedVersionVO> versions;

    public SupportedVersions(){}

    public void addSupportedVersionVO(SupportedVersionVO vo){
        if(versions == null)
            versions = new ArrayList<SupportedVersionVO>();
        versions.add(vo);
    }

    public SupportedVersions(List<SupportedVersionVO> supportedVersions) {
        this.versions = supportedVersions;
    }
    
    public List<SupportedVersionVO> getSupportedVersions() {
        return versions;
    }

    public void setSupportedVersions(List<SupportedVersionVO> supportedVersions) {
        this.versions = supportedVersions;
    }
    
}
