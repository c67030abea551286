/*
 * Holds one table row for books, with their account codes and names, as four JavaFX string
 * properties. Each field has a getter, a property accessor for binding, and two setters. A new
 * instance returns null from every getter until a value is set. The static constants hold key
 * names equal to the field names.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

/**
 * 账簿-经营成本-账户点个数
 *
 */
public class AppBookAccountNumInfoVO {

    public static String BOOKCODE = "bookcode";
    public static String BOOKNAME = "bookname";
    public static String ACCOUNTCODE = "accountcode";
    public static String ACCOUNTNAME = "accountname";

    private SimpleStringProperty bookcode = new SimpleStringProperty();
    private SimpleStringProperty bookname = new SimpleStringProperty();
    private SimpleStringProperty accountcode = new SimpleStringProperty();
    private SimpleStringProperty accountname = new SimpleStringProperty();

    public String getBookcode() {
        return bookcode.get();
    }

    public SimpleStringProperty bookcodeProperty() {
        return bookcode;
    }

    /**
     * This overload replaces the property object itself, so bindings made on the old property stop
     * following this field. The String overload keeps the object and notifies its listeners.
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

    public String getAccountcode() {
        return accountcode.get();
    }

    public SimpleStringProperty accountcodeProperty() {
        return accountcode;
    }

    public void setAccountcode(SimpleStringProperty accountcode) {
        this.accountcode = accountcode;
    }

    public void setAccountcode(String accountcode) {
        this.accountcode.set(accountcode);
    }

    public String getAccountname() {
        return accountname.get();
    }

    public SimpleStringProperty accountnameProperty() {
        return accountname;
    }

    public void setAccountname(SimpleStringProperty accountname) {
        this.accountname = accountname;
    }

    public void setAccountname(String accountname) {
        this.accountname.set(accountname);
    }
}
