/*
 * Holds one row of book and closing data as six JavaFX string properties: account code and name,
 * whether the book was created, the earliest creation year, the earliest checkout period and the
 * checkout time. Each field has a getter, a property accessor for table binding, and two setters.
 * Every getter returns null until a value is set. The public static constants give the key names,
 * each equal to its field name.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

/**
 * //账簿-经营成本-账簿以及结账信息
 *
 */
public class AppBookandClosingInfoVO {

    public static String BOOKACCOUNTCODE = "bookAccountCode";
    public static String BOOKACCOUNTNAME = "bookAccountName";
    public static String ISBOOKCREATE = "isBookCreate";
    public static String MINBOOKCREATEYEAR = "minBookCreateYear";
    /**
     * MIINCHECKOUTPERIOD holds the value minCheckoutPeriod, the same as the field name, and the
     * code uses it under that constant name.
     */
    public static String MIINCHECKOUTPERIOD = "minCheckoutPeriod";
    public static String CHECKOUTTIME = "checkoutTime";

    private SimpleStringProperty bookAccountCode = new SimpleStringProperty();
    private SimpleStringProperty bookAccountName = new SimpleStringProperty();
    /**
     * The created flag is kept as text, so the class does not interpret it as a boolean.
     */
    private SimpleStringProperty isBookCreate = new SimpleStringProperty();
    private SimpleStringProperty minBookCreateYear = new SimpleStringProperty();
    private SimpleStringProperty minCheckoutPeriod = new SimpleStringProperty();
    private SimpleStringProperty checkoutTime = new SimpleStringProperty();

    public String getBookAccountCode() {
        return bookAccountCode.get();
    }

    public SimpleStringProperty bookAccountCodeProperty() {
        return bookAccountCode;
    }

    /**
     * Passing a property replaces the field object, so listeners or bindings on the previous
     * property no longer see changes to this row.
     */
    public void setBookAccountCode(SimpleStringProperty bookAccountCode) {
        this.bookAccountCode = bookAccountCode;
    }

    public void setBookAccountCode(String bookAccountCode) {
        this.bookAccountCode.set(bookAccountCode);
    }

    public String getBookAccountName() {
        return bookAccountName.get();
    }

    public SimpleStringProperty bookAccountNameProperty() {
        return bookAccountName;
    }

    public void setBookAccountName(SimpleStringProperty bookAccountName) {
        this.bookAccountName = bookAccountName;
    }

    public void setBookAccountName(String bookAccountName) {
        this.bookAccountName.set(bookAccountName);
    }

    public String getIsBookCreate() {
        return isBookCreate.get();
    }

    public SimpleStringProperty isBookCreateProperty() {
        return isBookCreate;
    }

    public void setIsBookCreate(SimpleStringProperty isBookCreate) {
        this.isBookCreate = isBookCreate;
    }

    /**
     * String setters write into the existing property, which notifies anything bound to it.
     */
    public void setIsBookCreate(String isBookCreate) {
        this.isBookCreate.set(isBookCreate);
    }

    public String getMinBookCreateYear() {
        return minBookCreateYear.get();
    }

    public SimpleStringProperty minBookCreateYearProperty() {
        return minBookCreateYear;
    }

    public void setMinBookCreateYear(SimpleStringProperty minBookCreateYear) {
        this.minBookCreateYear = minBookCreateYear;
    }

    public void setMinBookCreateYear(String minBookCreateYear) {
        this.minBookCreateYear.set(minBookCreateYear);
    }

    public String getMinCheckoutPeriod() {
        return minCheckoutPeriod.get();
    }

    public SimpleStringProperty minCheckoutPeriodProperty() {
        return minCheckoutPeriod;
    }

    public void setMinCheckoutPeriod(SimpleStringProperty minCheckoutPeriod) {
        this.minCheckoutPeriod = minCheckoutPeriod;
    }

    public void setMinCheckoutPeriod(String minCheckoutPeriod) {
        this.minCheckoutPeriod.set(minCheckoutPeriod);
    }

    public String getCheckoutTime() {
        return checkoutTime.get();
    }

    public SimpleStringProperty checkoutTimeProperty() {
        return checkoutTime;
    }

    public void setCheckoutTime(SimpleStringProperty checkoutTime) {
        this.checkoutTime = checkoutTime;
    }

    public void setCheckoutTime(String checkoutTime) {
        this.checkoutTime.set(checkoutTime);
    }
}
