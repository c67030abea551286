/*
 * Serves as a node in an organisation tree. It holds the code, name and key of an organisation and
 * of its parent, a list of child nodes and a JavaFX boolean property for selection. Nodes sort by
 * code, then by name, then by primary key.
 */
package nc.cloudinspect.service.vo;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;

import lombok.Data;

import nc.cloudinspect.service.utils.StringUtils;

@Data
public class OrgInfoVO implements Comparable<OrgInfoVO>{
    private String orgcode; //机构编码
    private String orgname; //机构名称
    private String pkorg; //机构主键
    private String parentpk; //父机构主键
    private String parentcode; //父机构编码
    private String parentname; //父机构名称

    private List<OrgInfoVO> children;//子节点

    private SimpleBooleanProperty boo = new SimpleBooleanProperty();//是否选中

    public OrgInfoVO() {
    }

    public OrgInfoVO(String orgcode, String orgname, String pkorg) {
        this.orgcode = orgcode;
        this.orgname = orgname;
        this.pkorg = pkorg;
    }

    /**
     * The plain setter and getter read and write the property's value. getBooBproperty exposes the
     * property itself so that it can be bound.
     */
    public void setBoo(boolean boo) {
        this.boo.set(boo);
    }

    public boolean getBoo() {
        return boo.get();
    }

    public SimpleBooleanProperty getBooBproperty() {
        return boo;    }

    @Override
    public int compareTo(OrgInfoVO info) {
        // Ties fall through to the next field: two orgs coded "01" are ordered by name, and if the
        // names also match they are ordered by pkorg.
        int result = StringUtils.compare(this.getOrgcode(), info.getOrgcode());
        if (result == 0) {
            result = StringUtils.compare(this.getOrgname(), info.getOrgname());
            if (result == 0) {
                result = StringUtils.compare(this.getPkorg(), info.getPkorg());
            }
        }
        return result;
    }

}
