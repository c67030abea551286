/*
 * Holds one row of card counts per organisation: code, name and num, as JavaFX string properties.
 * Each field has a getter, a property accessor for table binding, and two setters. Every getter
 * returns null until a value is set.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

/**
 * 卡片信息
 *
 */
public class AppCardInfoVO {

    /**
     * Each constant's value equals the name of the matching field.
     */
    public static String ORGCODE = "orgcode";
    public static String ORGNAME = "orgname";
    public static String NUM = "num";

    private SimpleStringProperty orgcode = new SimpleStringProperty();
    private SimpleStringProperty orgname = new SimpleStringProperty();
    private SimpleStringProperty num = new SimpleStringProperty();

    public String getOrgcode() {
        return orgcode.get();
    }

    public SimpleStringProperty orgcodeProperty() {
        return orgcode;
    }

    public void setOrgcode(SimpleStringProperty orgcode) {
        this.orgcode = orgcode;
    }

    public void setOrgcode(String orgcode) {
        this.orgcode.set(orgcode);
    }

    public String getOrgname() {
        return orgname.get();
    }

    public SimpleStringProperty orgnameProperty() {
        return orgname;
    }

    public void setOrgname(SimpleStringProperty orgname) {
        this.orgname = orgname;
    }

    public void setOrgname(String orgname) {
        this.orgname.set(orgname);
    }

    public String getNum() {
        return num.get();
    }

    public SimpleStringProperty numProperty() {
        return num;
    }

    /**
     * This replaces the property object, so bindings to the old one are left behind. The String
     * overload updates it in place.
     */
    public void setNum(SimpleStringProperty num) {
        this.num = num;
    }

    public void setNum(String num) {
        this.num.set(num);
    }

}
