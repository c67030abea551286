/*
 * Holds one row of file system data: a table name, its size and a file count, as JavaFX string
 * properties. Each field has a getter, a property accessor for table binding, and two setters.
 * Every getter returns null until a value is set.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

/**
 * 文件系统信息
 *
 */
public class AppFilesystemInfoVO {

    /**
     * Each constant's value equals the name of the matching field. Size and count are stored as
     * text, so no number format is enforced.
     */
    public static String TABLENAME = "tablename";
    public static String TABLESIZE = "tablesize";
    public static String FILENUM = "filenum";

    private SimpleStringProperty tablename = new SimpleStringProperty();
    private SimpleStringProperty tablesize = new SimpleStringProperty();
    private SimpleStringProperty filenum = new SimpleStringProperty();

    public String getTablename() {
        return tablename.get();
    }

    public SimpleStringProperty tablenameProperty() {
        return tablename;
    }

    public void setTablename(SimpleStringProperty tablename) {
        this.tablename = tablename;
    }

    public void setTablename(String tablename) {
        this.tablename.set(tablename);
    }

    public String getTablesize() {
        return tablesize.get();
    }

    public SimpleStringProperty tablesizeProperty() {
        return tablesize;
    }

    /**
     * The property overload replaces the object and detaches earlier bindings. The String overload
     * sets the value on the existing property.
     */
    public void setTablesize(SimpleStringProperty tablesize) {
        this.tablesize = tablesize;
    }

    public void setTablesize(String tablesize) {
        this.tablesize.set(tablesize);
    }

    public String getFilenum() {
        return filenum.get();
    }

    public SimpleStringProperty filenumProperty() {
        return filenum;
    }

    public void setFilenum(SimpleStringProperty filenum) {
        this.filenum = filenum;
    }

    public void setFilenum(String filenum) {
        this.filenum.set(filenum);
    }
}
