/*
 * Holds one row of book voucher counts per year as JavaFX string properties. Each field has a
 * getter, a property accessor for table binding, and two setters. Year and num are stored as text,
 * so the row does no numeric checks. Every getter returns null until a value is set.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

/**
 * //账簿-经营成本-凭证数
 *
 */
public class AppBookVoucherNumInfoVO {

    public static String BOOKCODE = "bookcode";
    public static String BOOKNAME = "bookname";
    public static String YEAR = "year";
    public static String NUM = "num";

    private SimpleStringProperty bookcode = new SimpleStringProperty();
    private SimpleStringProperty bookname = new SimpleStringProperty();
    private SimpleStringProperty year = new SimpleStringProperty();
    private SimpleStringProperty num = new SimpleStringProperty();

    public String getBookcode() {
        return bookcode.get();
    }

    public SimpleStringProperty bookcodeProperty() {
        return bookcode;
    }

    /**
     * This swaps in a new property object, so earlier bindings keep the old one. The String setter
     * updates the existing property in place.
     */
    public void setBookcode(SimpleStringProperty bookcode) {
        this.bookcode = bookcode;
    }

    public void setBookcode(String bookcode) {
        this.bookcode.set(bookcode);
    }

    public String getBookname() {
        return bookname.get();
    }

    public SimpleStringProperty booknameProperty() {
        return bookname;
    }

    public void setBookname(SimpleStringProperty bookname) {
        this.bookname = bookname;
    }

    public void setBookname(String bookname) {
        this.bookname.set(bookname);
    }

    public String getYear() {
        return year.get();
    }

    public SimpleStringProperty yearProperty() {
        return year;
    }

    public void setYear(SimpleStringProperty year) {
        this.year = year;
    }

    public void setYear(String year) {
        this.year.set(year);
    }

    public String getNum() {
        return num.get();
    }

    public SimpleStringProperty numProperty() {
        return num;
    }

    public void setNum(SimpleStringProperty num) {
        this.num = num;
    }

    public void setNum(String num) {
        this.num.set(num);
    }
}
