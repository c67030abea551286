/*
 * Observable record of one voucher check result: account book code and name, year, period, voucher
 * type, number, detail, debit and credit amounts each with a local variant, and an explanation.
 * Every value is a JavaFX text property created in the constructor, and the static constants hold
 * the matching field names. Each field has a value getter, a property getter, a value setter that
 * writes into the existing property, and a setter that replaces the property object itself.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

public class AppVoucherCheckInfoVO {
	
	/**
	 * Each constant's text equals its field's name, for example DEBITAMOUNT is "debitamount", so
	 * the two can be matched by string.
	 */
	public static String BOOKCODE = "bookcode";
	public static String BOOKNAME = "bookname";
	public static String YEAR = "year";
	public static String PERIOD = "period";
	public static String VOUCHERTYPE = "vouchertype";
	public static String NO = "no";
	public static String DETAIL = "detail";
	public static String DEBITAMOUNT = "debitamount";
	public static String LOCALDEBITAMOUNT = "localdebitamount";
	public static String CREDITAMOUNT = "creditamount";
	public static String LOCALCREDITAMOUNT = "localcreditamount";
	public static String EXPLANATION = "explanation";
	
	private SimpleStringProperty bookcode;
	private SimpleStringProperty bookname;
	/**
	 * Year and period are plain text with no range check; any string, empty included, is stored
	 * unchanged.
	 */
	private SimpleStringProperty year;
	private SimpleStringProperty period;
	private SimpleStringProperty vouchertype;
	private SimpleStringProperty no;
	private SimpleStringProperty detail;
	/**
	 * Amounts are strings, so no rounding or summing happens here, and they compare as text:
	 * "9.00" orders after "100.00".
	 */
	private SimpleStringProperty debitamount;
	private SimpleStringProperty localdebitamount;
	private SimpleStringProperty creditamount;
	private SimpleStringProperty localcreditamount;
	private SimpleStringProperty explanation;
	
	/**
	 * Each property starts with a null value, so every value getter returns null until its setter
	 * runs.
	 */
	public AppVoucherCheckInfoVO() {
		super();
		this.bookcode = new SimpleStringProperty();
		this.bookname = new SimpleStringProperty();
		this.year = new SimpleStringProperty();
		this.period = new SimpleStringProperty();
		this.vouchertype = new SimpleStringProperty();
		this.no = new SimpleStringProperty();
		this.detail = new SimpleStringProperty();
		this.debitamount = new SimpleStringProperty();
		this.localdebitamount = new SimpleStringProperty();
		this.creditamount = new SimpleStringProperty();
		this.localcreditamount = new SimpleStringProperty();
		this.explanation = new SimpleStringProperty();
	}

	public String getBookcode() {
		return bookcode.get();
	}

	public SimpleStringProperty bookcodeProperty() {
		return bookcode;
	}

	/**
	 * Swapping the property object leaves listeners and bindings on the old one behind, and a
	 * later bookcodeProperty() call returns the new object; passing null here makes later get and
	 * set calls throw NullPointerException.
	 */
	public void setBookcode(SimpleStringProperty bookcode) {
		this.bookcode = bookcode;
	}
	
	/**
	 * Writes into the current property, so it notifies that property's listeners only when the
	 * text differs, and throws if that property has been bound.
	 */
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
	
	public String getPeriod() {
		return period.get();
	}

	public SimpleStringProperty periodProperty() {
		return period;
	}

	public void setPeriod(SimpleStringProperty period) {
		this.period = period;
	}

	public void setPeriod(String period) {
		this.period.set(period);
	}
	
	public String getVouchertype() {
		return vouchertype.get();
	}

	public SimpleStringProperty vouchertypeProperty() {
		return vouchertype;
	}

	public void setVouchertype(SimpleStringProperty vouchertype) {
		this.vouchertype = vouchertype;
	}
	
	public void setVouchertype(String vouchertype) {
		this.vouchertype.set(vouchertype);
	}
	
	public String getNo() {
		return no.get();
	}

	public SimpleStringProperty noProperty() {
		return no;
	}

	public void setNo(SimpleStringProperty no) {
		this.no = no;
	}
	
	public void setNo(String no) {
		this.no.set(no);
	}
	
	public String getDetail() {
		return detail.get();
	}

	public SimpleStringProperty detailProperty() {
		return detail;
	}

	public void setDetail(SimpleStringProperty detail) {
		this.detail = detail;
	}
	
	public void setDetail(String detail) {
		this.detail.set(detail);
	}
	
	public String getDebitamount() {
		return debitamount.get();
	}

	public SimpleStringProperty debitamountProperty() {
		return debitamount;
	}

	public void setDebitamount(SimpleStringProperty debitamount) {
		this.debitamount = debitamount;
	}
	
	public void setDebitamount(String debitamount) {
		this.debitamount.set(debitamount);
	}
	
	public String getLocaldebitamount() {
		return localdebitamount.get();
	}

	public SimpleStringProperty localdebitamountProperty() {
		return localdebitamount;
	}

	public void setLocaldebitamount(SimpleStringProperty localdebitamount) {
		this.localdebitamount = localdebitamount;
	}
	
	public void setLocaldebitamount(String localdebitamount) {
		this.localdebitamount.set(localdebitamount);
	}

	public String getCreditamount() {
		return creditamount.get();
	}

	public SimpleStringProperty creditamountProperty() {
		return creditamount;
	}

	public void setCreditamount(SimpleStringProperty creditamount) {
		this.creditamount = creditamount;
	}
	
	public void setCreditamount(String creditamount) {
		this.creditamount.set(creditamount);
	}

	public String getLocalcreditamount() {
		return localcreditamount.get();
	}

	public SimpleStringProperty localcreditamountProperty() {
		return localcreditamount;
	}

	public void setLocalcreditamount(SimpleStringProperty localcreditamount) {
		this.localcreditamount = localcreditamount;
	}
	
	public void setLocalcreditamount(String localcreditamount) {
		this.localcreditamount.set(localcreditamount);
	}
	
	public String getExplanation() {
		return explanation.get();
	}

	public SimpleStringProperty explanationProperty() {
		return explanation;
	}

	public void setExplanation(SimpleStringProperty explanation) {
		this.explanation = explanation;
	}
	
	/**
	 * A bare null literal passed to any of these overloaded setters fails to compile as ambiguous;
	 * a null typed as String clears the value instead.
	 */
	public void setExplanation(String explanation) {
		this.explanation.set(explanation);
	}

	
	
}
