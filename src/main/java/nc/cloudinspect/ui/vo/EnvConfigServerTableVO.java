/*
 * Holds one row of an environment-server table: address, port and several status and version
 * columns, each an observable string property. Every column has a getter, an xxxProperty()
 * accessor and two setters. The String setter updates the existing property so anything bound to
 * it refreshes. The property setter replaces the object, so earlier bindings keep pointing at the
 * old property.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

public class EnvConfigServerTableVO {

    /**
     * Column keys, each spelled like its field and the matching xxxProperty() method.
     */
    public static String ENVSIP = "envsip";
    public static String ENVSPORT = "envsport";
    public static String ISMAIN = "ismain";
    public static String UMPSTATUS = "umpstatus";
    public static String NEEDUPDATE = "needupdate";
    public static String UMPVERSION = "umpversion";
    public static String JREVERSION = "jreversion";

    private SimpleStringProperty envsip = new SimpleStringProperty();
    private SimpleStringProperty envsport = new SimpleStringProperty();
    /**
     * ismain and needupdate are text, not booleans, so their values are whatever strings the
     * caller supplies; nothing here maps them to true or false.
     */
    private SimpleStringProperty ismain = new SimpleStringProperty();
    private SimpleStringProperty umpstatus = new SimpleStringProperty();
    private SimpleStringProperty needupdate = new SimpleStringProperty();
    private SimpleStringProperty umpversion = new SimpleStringProperty();
    private SimpleStringProperty jreversion = new SimpleStringProperty();

    public String getEnvsip() {
        return envsip.get();
    }

    public SimpleStringProperty envsipProperty() {
        return envsip;
    }

    public void setEnvsip(String envsip) {
        this.envsip.set(envsip);
    }

    /**
     * Swaps the property object itself; a null argument makes getEnvsip and setEnvsip(String)
     * throw NullPointerException afterwards.
     */
    public void setEnvsip(SimpleStringProperty envsip) {
        this.envsip = envsip;
    }

    public String getEnvsport() {
        return envsport.get();
    }

    public SimpleStringProperty envsportProperty() {
        return envsport;
    }

    public void setEnvsport(String envsport) {
        this.envsport.set(envsport);
    }

    public void setEnvsport(SimpleStringProperty envsport) {
        this.envsport = envsport;
    }

    public String getIsmain() {
        return ismain.get();
    }

    public SimpleStringProperty ismainProperty() {
        return ismain;
    }

    public void setIsmain(String ismain) {
        this.ismain.set(ismain);
    }

    public void setIsmain(SimpleStringProperty ismain) {
        this.ismain = ismain;
    }

    public String getUmpstatus() {
        return umpstatus.get();
    }

    public SimpleStringProperty umpstatusProperty() {
        return umpstatus;
    }

    public void setUmpstatus(String umpstatus) {
        this.umpstatus.set(umpstatus);
    }

    public void setUmpstatus(SimpleStringProperty umpstatus) {
        this.umpstatus = umpstatus;
    }

    public String getNeedupdate() {
        return needupdate.get();
    }

    public SimpleStringProperty needupdateProperty() {
        return needupdate;
    }

    /**
     * Only the text changes here; whether an update is actually needed is decided by whoever calls
     * this.
     */
    public void setNeedupdate(String needupdate) {
        this.needupdate.set(needupdate);
    }

    public void setNeedupdate(SimpleStringProperty needupdate) {
        this.needupdate = needupdate;
    }

    public String getUmpversion() {
        return umpversion.get();
    }

    public SimpleStringProperty umpversionProperty() {
        return umpversion;
    }

    public void setUmpversion(String umpversion) {
        this.umpversion.set(umpversion);
    }

    public void setUmpversion(SimpleStringProperty umpversion) {
        this.umpversion = umpversion;
    }

    public String getJreversion() {
        return jreversion.get();
    }

    public SimpleStringProperty jreversionProperty() {
        return jreversion;
    }

    public void setJreversion(String jreversion) {
        this.jreversion.set(jreversion);
    }

    /**
     * Like every other property setter here, this detaches the row from any binding made to the
     * previous jreversion property.
     */
    public void setJreversion(SimpleStringProperty jreversion) {
        this.jreversion = jreversion;
    }
}
