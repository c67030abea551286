/*
 * Wraps one check target as JavaFX properties (id, name, value, description and a checked flag)
 * for binding in the UI. Targets sort by the TargetType index of their value string, then by id.
 * The public string constants match the field names. Most fields have a plain getter, a
 * ...Property accessor and two setters: one replaces the property object, the other sets its
 * value.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;

import nc.cloudinspect.service.enums.TargetType;
import nc.cloudinspect.service.utils.StringUtils;

public class TargetConvert implements Comparable<TargetConvert> {
    public static String TARGETID = "targetid";
    public static String TARGETNAME = "targetname";
    public static String TARGETSVALUE = "targetsvalue";
    public static String TARGETDESC = "targetdesc";

    private SimpleLongProperty targetid = new SimpleLongProperty();
    private SimpleStringProperty targetname = new SimpleStringProperty();
    private SimpleStringProperty targetsvalue = new SimpleStringProperty();
    private SimpleStringProperty targetdesc = new SimpleStringProperty();
    private SimpleBooleanProperty check = new SimpleBooleanProperty();

    public long getTargetid() {
        return targetid.get();
    }

    public SimpleLongProperty targetidProperty() {
        return targetid;
    }

    /**
     * Replaces the property object itself, so bindings or listeners on the old property no longer
     * see later changes; the same holds for the other property-taking setters.
     */
    public void setTargetid(SimpleLongProperty targetid) {
        this.targetid = targetid;
    }

    public void setTargetid(long targetid) {
        this.targetid.set(targetid);
    }

    public String getTargetname() {
        return targetname.get();
    }

    public SimpleStringProperty targetnameProperty() {
        return targetname;
    }

    public void setTargetname(SimpleStringProperty targetname) {
        this.targetname = targetname;
    }

    public void setTargetname(String targetname) {
        this.targetname.set(targetname);
    }

    public String getTargetsvalue() {
        return targetsvalue.get();
    }

    public SimpleStringProperty targetsvalueProperty() {
        return targetsvalue;
    }

    public void setTargetsvalue(SimpleStringProperty targetsvalue) {
        this.targetsvalue = targetsvalue;
    }

    public void setTargetsvalue(String targetsvalue) {
        this.targetsvalue.set(targetsvalue);
    }

    public String getTargetdesc() {
        return targetdesc.get();
    }

    public SimpleStringProperty targetdescProperty() {
        return targetdesc;
    }

    public void setTargetdesc(SimpleStringProperty targetdesc) {
        this.targetdesc = targetdesc;
    }

    public void setTargetdesc(String targetdesc) {
        this.targetdesc.set(targetdesc);
    }

    /**
     * The checked flag has only a value getter and setter, with no property accessor.
     */
    public boolean getCheck() {
        return check.get();
    }

    /**
     * Sets the value on the existing property, so anything holding it sees the new value.
     */
    public void setCheck(boolean check) {
        this.check.set(check);
    }

    @Override
    public int compareTo(TargetConvert tc) {
        // Equal value strings fall back to ascending id, e.g. ids 5 and 3 with the same value give
        // a positive result; otherwise the TargetType index of each value decides the order.
        if (StringUtils.equals(this.getTargetsvalue(), tc.getTargetsvalue())) {
            return Long.compare(getTargetid(), tc.getTargetid());
        }
        return Integer.compare(TargetType.getIndexByDesc(this.getTargetsvalue()), TargetType.getIndexByDesc(tc.getTargetsvalue()));
    }
}
