/*
 * Holds one row of the template table as JavaFX properties: four string columns and two boolean
 * flags. Each column has a getT_...Property accessor that returns the live property, a setter that
 * writes into that property and a getter that returns its current value. A change made through a
 * setter is therefore seen by anything bound to the property.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * fxml对照实体，属性全部为Property类型
 */
public class ModelTableViewVO {

    /**
     * 模版主键
     */
    private SimpleStringProperty t_modelid=new SimpleStringProperty();
    /**
     * 模版编码
     */
    private SimpleStringProperty t_modelcode=new SimpleStringProperty();
    /**
     * 模版名称
     */
    private SimpleStringProperty t_modelname=new SimpleStringProperty();
    /**
     * 目标系统
     */
    private SimpleStringProperty t_targetinfo=new SimpleStringProperty();
    /**
     * 预制版本
     */
    private SimpleBooleanProperty t_ispreset=new SimpleBooleanProperty();
    /**
     * 是否选中
     */
    private SimpleBooleanProperty t_isselected=new SimpleBooleanProperty();

    /**
     * Leaves the string columns null and both flags false.
     */
    public ModelTableViewVO() {
    }

    public ModelTableViewVO(String t_modelid) {
        // Sets only the id; the other columns keep the defaults of the no-argument constructor.
        this.t_modelid.set(t_modelid);
    }

    public SimpleStringProperty getT_modelidProperty() {
        // Returns the same property object every time, and no method replaces it, so bindings made
        // on it stay valid for the life of this object.
        return t_modelid;
    }

    public void setT_modelid(String t_modelid) {
        this.t_modelid.set(t_modelid);
    }

    public SimpleStringProperty getT_modelcodeProperty() {
        return t_modelcode;
    }

    public void setT_modelcode(String t_modelcode) {
        this.t_modelcode.set(t_modelcode);
    }

    public SimpleStringProperty getT_modelnameProperty() {
        return t_modelname;
    }

    public void setT_modelname(String t_modelname) {
        this.t_modelname.set(t_modelname);
    }

    public SimpleStringProperty getT_targetinfoProperty() {
        return t_targetinfo;
    }

    public void setT_targetinfo(String t_targetinfo) {
        this.t_targetinfo.set(t_targetinfo);
    }

    public SimpleBooleanProperty getT_ispresetProperty() {
        return t_ispreset;
    }

    public void setT_ispreset(boolean t_ispreset) {
        this.t_ispreset.set(t_ispreset);
    }

    public SimpleBooleanProperty getT_isselectedProperty() {
        return t_isselected;
    }

    public void setT_isselected(boolean t_isselected) {
        this.t_isselected.set(t_isselected);
    }

    public String getT_modelid() {
        // The id is kept as a string here, so a numeric id must be converted to text before it is
        // stored.
        return this.t_modelid.get();
    }

    public String getT_modelcode() {
        return this.t_modelcode.get();
    }

    public String getT_modelname() {
        return this.t_modelname.get();
    }

    public String getT_targetinfo() {
        return this.t_targetinfo.get();
    }

    public boolean getT_ispreset() {
        return this.t_ispreset.get();
    }

    public boolean getT_isselected() {
        return this.t_isselected.get();
    }


}
