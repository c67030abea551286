/*
 * Holds one template record as JavaFX observable properties, so UI controls can bind to or listen
 * on each field, and the public string constants carry the lower-case field names. Each field can
 * be reached in four ways: a getter that returns the plain value, an ...Property() accessor that
 * returns the live property object, a value setter that writes into that same property, and a
 * property setter that swaps in a different property object. Values start at the JavaFX defaults:
 * 0 for the id, null for the strings and false for the check flag.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;

public class ModelConvert {
    /**
     * 模板主键字符串常量
     */
    public static String MODELID = "modelid";
    /**
     * 模板名称字符串常量
     */
    public static String MODELNAME = "modelname";
    /**
     * 模板编码字符串常量
     */
    public static String MODELCODE = "modelcode";
    /**
     * 目标系统字符串常量
     */
    public static String TARGETINFO = "targetinfo";
    /**
     * 使用范围字符串常量
     */
    public static String USESCOPE = "usescope";
    /**
     * 是否默认选中字符串常量
     */
    public static String ISSELECTED = "isselected";
    /**
     * 是否预制字符串常量
     */
    public static String ISPRESET = "ispreset";
    /**
     * 是否启用
     */
    public static String ISVALID = "isvalid";
    /**
     * 是否核
     */
    public static String CHECK = "check";

    /**
     * 模版主键
     */
    private SimpleLongProperty modelid = new SimpleLongProperty();
    /**
     * 模版名称
     */
    private SimpleStringProperty modelname = new SimpleStringProperty();
    /**
     * 模版编码
     */
    private SimpleStringProperty modelcode = new SimpleStringProperty();
    /**
     * 目标系统
     */
    private SimpleStringProperty targetinfo = new SimpleStringProperty();
    /**
     * 使用范围
     */
    private SimpleStringProperty usescope = new SimpleStringProperty();
    /**
     * 是否默认选中
     */
    private SimpleStringProperty isselected = new SimpleStringProperty();
    /**
     * 是否预制版本
     */
    private SimpleStringProperty ispreset = new SimpleStringProperty();
    /**
     * 是否启用
     */
    private SimpleStringProperty isvalid = new SimpleStringProperty();
    /**
     * 是否核
     */
    private SimpleBooleanProperty check = new SimpleBooleanProperty();

    public long getModelid() {
        // Returns 0 until a value is set, because a new SimpleLongProperty holds 0.
        return modelid.get();
    }

    public SimpleLongProperty modelidProperty() {
        // Returns the live property, not a copy, so bindings or listeners attached to it follow
        // later calls to the value setter.
        return modelid;
    }

    public void setModelid(SimpleLongProperty modelid) {
        // Replaces the property object itself rather than its value. Listeners or bindings
        // attached to the previous property stay on that object and stop tracking this record. A
        // null argument makes later getModelid and setModelid(long) calls throw
        // NullPointerException.
        this.modelid = modelid;
    }

    public void setModelid(long modelid) {
        // Writes into the current property, so anything observing it sees the change; for example,
        // after setModelid(42L) both getModelid() and modelidProperty().get() return 42.
        this.modelid.set(modelid);
    }

    public String getModelname() {
        // Returns null until a name is set.
        return modelname.get();
    }

    public SimpleStringProperty modelnameProperty() {
        return modelname;
    }

    public void setModelname(SimpleStringProperty modelname) {
        // Like setModelid(SimpleLongProperty), this swaps out the property object instead of
        // setting its value.
        this.modelname = modelname;
    }

    public void setModelname(String modelname) {
        this.modelname.set(modelname);
    }

    public String getModelcode() {
        return modelcode.get();
    }

    public SimpleStringProperty modelcodeProperty() {
        return modelcode;
    }

    public void setModelcode(SimpleStringProperty modelcode) {
        this.modelcode = modelcode;
    }

    public void setModelcode(String modelcode) {
        this.modelcode.set(modelcode);
    }

    public String getTargetinfo() {
        return targetinfo.get();
    }

    public SimpleStringProperty targetinfoProperty() {
        return targetinfo;
    }

    public void setTargetinfo(SimpleStringProperty targetinfo) {
        this.targetinfo = targetinfo;
    }

    public void setTargetinfo(String targetinfo) {
        this.targetinfo.set(targetinfo);
    }

    public String getUsescope() {
        return usescope.get();
    }

    public SimpleStringProperty usescopeProperty() {
        return usescope;
    }

    public void setUsescope(SimpleStringProperty usescope) {
        this.usescope = usescope;
    }

    public void setUsescope(String usescope) {
        this.usescope.set(usescope);
    }

    public String getIsselected() {
        return isselected.get();
    }

    public SimpleStringProperty isselectedProperty() {
        return isselected;
    }

    public void setIsselected(SimpleStringProperty isselected) {
        this.isselected = isselected;
    }

    public void setIsselected(String isselected) {
        this.isselected.set(isselected);
    }

    public String getIspreset() {
        return ispreset.get();
    }

    public SimpleStringProperty ispresetProperty() {
        return ispreset;
    }

    public void setIspreset(SimpleStringProperty ispreset) {
        this.ispreset = ispreset;
    }

    public void setIspreset(String ispreset) {
        this.ispreset.set(ispreset);
    }

    public String getIsvalid() {
        return isvalid.get();
    }

    public SimpleStringProperty isvalidProperty() {
        return isvalid;
    }

    public void setIsvalid(SimpleStringProperty isvalid) {
        // This setter takes a property and replaces it; the setter that takes a String value for
        // this field is named setIsvalide.
        this.isvalid = isvalid;
    }

    public void setIsvalide(String isvalid) {
        this.isvalid.set(isvalid);
    }

    public boolean getCheck() {
        // Returns false until a value is set.
        return check.get();
    }

    public SimpleBooleanProperty checkProperty() {
        return check;
    }

    public void setCheck(SimpleBooleanProperty check) {
        this.check = check;
    }

    public void setCheck(boolean check) {
        // Like the other value setters, this sets the value on the existing property. Anything
        // attached to the property returned earlier by checkProperty() sees the new value.
        this.check.set(check);
    }


}
