/*
 * Holds one row of an environment-module table: code, name and version, each an observable string
 * property. The String setters update the existing property so bound cells refresh. The property
 * setters replace the object, leaving any earlier binding attached to the old one.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

public class EnvConfigModuleTableVO {

    /**
     * Column keys, each spelled like its field and its xxxProperty() accessor.
     */
    public static String ENVMCODE = "envmcode";
    public static String ENVMNAME = "envmname";
    public static String ENVMVERSION = "envmversion";

    private SimpleStringProperty envmcode = new SimpleStringProperty();
    private SimpleStringProperty envmname = new SimpleStringProperty();
    private SimpleStringProperty envmversion = new SimpleStringProperty();

    public String getEnvmcode() {
        return envmcode.get();
    }

    public SimpleStringProperty envmcodeProperty() {
        return envmcode;
    }

    public void setEnvmcode(String envmcode) {
        this.envmcode.set(envmcode);
    }

    /**
     * After this replacement, getEnvmcode reads the new object; passing null makes later getter
     * and String-setter calls throw NullPointerException.
     */
    public void setEnvmcode(SimpleStringProperty envmcode) {
        this.envmcode = envmcode;
    }

    public String getEnvmname() {
        return envmname.get();
    }

    public SimpleStringProperty envmnameProperty() {
        return envmname;
    }

    public void setEnvmname(String envmname) {
        this.envmname.set(envmname);
    }

    public void setEnvmname(SimpleStringProperty envmname) {
        this.envmname = envmname;
    }

    public String getEnvmversion() {
        return envmversion.get();
    }

    public SimpleStringProperty envmversionProperty() {
        return envmversion;
    }

    public void setEnvmversion(String envmversion) {
        this.envmversion.set(envmversion);
    }

    public void setEnvmversion(SimpleStringProperty envmversion) {
        this.envmversion = envmversion;
    }

}
