/*
 * Holds one row of sixteen text values: orgcode, orgname, username, dmakedate, dbilldate,
 * vbillcode, marcode, marname, billnum and num1 through num7, each in a JavaFX
 * SimpleStringProperty so controls can observe it. Its first six fields and their constants match
 * AppOrderUnclosedHeadVO by name and text; that class has custsupcode and custsupname where this
 * one has the rest. Each constant's text equals its field name and the prefix of the matching
 * xxxProperty method. Every value reads null until a setter stores one.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

public class AppOrderUnclosedBodyVO {
    public static String ORGCODE = "orgcode";
    public static String ORGNAME = "orgname";
    public static String  USERNAME = "username";
    public static String DMAKEDATE= "dmakedate";
    public static String  DBILLDATE = "dbilldate";
    public static String VBILLCODE = "vbillcode";
    public static String MARCODE= "marcode";
    public static String  MARNAME = "marname";
    /**
     * BILLNUM and NUM1 through NUM7 differ only in their suffix. Each NUMn's text is "num"
     * followed by the same digit, matching num1Property() through num7Property().
     */
    public static String BILLNUM = "billnum";
    public static String NUM1 = "num1";
    public static String NUM2 = "num2";
    public static String NUM3= "num3";
    public static String  NUM4 = "num4";
    public static String NUM5 = "num5";
    public static String NUM6 = "num6";
    public static String NUM7 = "num7";

	private SimpleStringProperty orgcode = new SimpleStringProperty();
	private SimpleStringProperty orgname = new SimpleStringProperty();
	private SimpleStringProperty username = new SimpleStringProperty();
	/**
	 * Both dates are stored as plain text with no parsing, so their format is whatever the caller
	 * passes. Ordering them as Strings follows date order only when every value uses the same
	 * zero-padded year-month-day layout.
	 */
	private SimpleStringProperty dmakedate = new SimpleStringProperty();
	private SimpleStringProperty dbilldate = new SimpleStringProperty();
	private SimpleStringProperty vbillcode = new SimpleStringProperty();
	private SimpleStringProperty marcode = new SimpleStringProperty();
	private SimpleStringProperty marname = new SimpleStringProperty();
	private SimpleStringProperty billnum = new SimpleStringProperty();
	/**
	 * The seven numbered values and billnum are Strings, so comparing them as text puts "9" after
	 * "10". Parse them before arithmetic or numeric ordering.
	 */
	private SimpleStringProperty num1 = new SimpleStringProperty();
	private SimpleStringProperty num2= new SimpleStringProperty();
	private SimpleStringProperty num3= new SimpleStringProperty();
	private SimpleStringProperty num4 = new SimpleStringProperty();
	private SimpleStringProperty num5 = new SimpleStringProperty();
	private SimpleStringProperty num6 = new SimpleStringProperty();
	private SimpleStringProperty num7 = new SimpleStringProperty();

	public String getOrgcode() {
		return orgcode.get();
	}
	public SimpleStringProperty orgcodeProperty() {
		return orgcode;
	}
	/**
	 * Replaces the property object instead of its value. Controls or listeners attached through
	 * orgcodeProperty() beforehand stay on the discarded object, and a null argument makes every
	 * later getOrgcode() or setOrgcode(String) throw NullPointerException. Every other
	 * property-typed setter in this class behaves the same way.
	 */
	public void setOrgcode(SimpleStringProperty orgcode) {
		this.orgcode = orgcode;
	}
	/**
	 * Changes the value inside the existing property, so anything bound to orgcodeProperty() is
	 * notified; null is accepted and reads back as null. If orgcodeProperty() has been bound to
	 * another observable, this call throws RuntimeException.
	 */
	public void setOrgcode(String orgcode){
	    this.orgcode.set(orgcode);
    }

	public String getOrgname() {
		return orgname.get();
	}
	public SimpleStringProperty orgnameProperty() {
		return orgname;
	}
	public void setOrgname(SimpleStringProperty orgname) {
		this.orgname = orgname;
	}
	public void setOrgname(String orgname){
		this.orgname.set(orgname);
	}

	public String getUsername() {
		return username.get();
	}
	public SimpleStringProperty usernameProperty() {
		return username;
	}
	public void setUsername(SimpleStringProperty username) {
		this.username = username;
	}
	public void setUsername(String username){
		this.username.set(username);;
	}

	public String getDmakedate() {
		return dmakedate.get();
	}
	public SimpleStringProperty dmakedateProperty() {
		return dmakedate;
	}
	public void setDmakedate(SimpleStringProperty dmakedate) {
		this.dmakedate = dmakedate;
	}
	public void setDmakedate(String dmakedate){
		this.dmakedate.set(dmakedate);;
	}

	public String getDbilldate() {
		return dbilldate.get();
	}
	public SimpleStringProperty dbilldateProperty() {
		return dbilldate;
	}
	public void setDbilldate(SimpleStringProperty dbilldate) {
		this.dbilldate = dbilldate;
	}
	public void setDbilldate(String dbilldate){
		this.dbilldate.set(dbilldate);;
	}

	public String getVbillcode() {
		return vbillcode.get();
	}
	public SimpleStringProperty vbillcodeProperty() {
		return vbillcode;
	}
	public void setVbillcode(SimpleStringProperty vbillcode) {
		this.vbillcode = vbillcode;
	}
	public void setVbillcode(String vbillcode){
		this.vbillcode.set(vbillcode);;
	}

	public String getMarcode() {
		return marcode.get();
	}
	public SimpleStringProperty marcodeProperty() {
		return marcode;
	}
	public void setMarcode(SimpleStringProperty marcode) {
		this.marcode = marcode;
	}
	public void setMarcode(String marcode){
		this.marcode.set(marcode);;
	}

	public String getMarname() {
		return marname.get();
	}
	public SimpleStringProperty marnameProperty() {
		return marname;
	}
	public void setMarname(SimpleStringProperty marname) {
		this.marname = marname;
	}
	public void setMarname(String marname){
		this.marname.set(marname);;
	}

	public String getBillnum() {
		return billnum.get();
	}
	public SimpleStringProperty billnumProperty() {
		return billnum;
	}
	public void setBillnum(SimpleStringProperty billnum) {
		this.billnum = billnum;
	}
	public void setBillnum(String billnum){
		this.billnum.set(billnum);;
	}

	public String getNum1() {
		return num1.get();
	}
	public SimpleStringProperty num1Property() {
		return num1;
	}
	/**
	 * The numbered values use the same pair of setters: this one swaps the object, and
	 * setNum1(String) just below updates its value.
	 */
	public void setNum1(SimpleStringProperty num1) {
		this.num1 = num1;
	}
	public void setNum1(String num1){
		this.num1.set(num1);;
	}

	public String getNum2() {
		return num2.get();
	}
	public SimpleStringProperty num2Property() {
		return num2;
	}
	public void setNum2(SimpleStringProperty num2) {
		this.num2 = num2;
	}
	public void setNum2(String num2){
		this.num2.set(num2);;
	}

	public String getNum3() {
		return num3.get();
	}
	public SimpleStringProperty num3Property() {
		return num3;
	}
	public void setNum3(SimpleStringProperty num3) {
		this.num3 = num3;
	}
	public void setNum3(String num3){
		this.num3.set(num3);;
	}

	public String getNum4() {
		return num4.get();
	}
	public SimpleStringProperty num4Property() {
		return num4;
	}
	public void setNum4(SimpleStringProperty num4) {
		this.num4 = num4;
	}
	public void setNum4(String num4){
		this.num4.set(num4);;
	}

	public String getNum5() {
		return num5.get();
	}
	public SimpleStringProperty num5Property() {
		return num5;
	}
	public void setNum5(SimpleStringProperty num5) {
		this.num5 = num5;
	}
	public void setNum5(String num5){
		this.num5.set(num5);;
	}

	public String getNum6() {
		return num6.get();
	}
	public SimpleStringProperty num6Property() {
		return num6;
	}
	public void setNum6(SimpleStringProperty num6) {
		this.num6 = num6;
	}
	public void setNum6(String num6){
		this.num6.set(num6);;
	}

	/**
	 * num7 is the last numbered value. A new one needs a field, a constant whose text equals the
	 * field name, and get, Property and both set methods named to match, so it lines up like the
	 * others.
	 */
	public String getNum7() {
		return num7.get();
	}
	public SimpleStringProperty num7Property() {
		return num7;
	}
	public void setNum7(SimpleStringProperty num7) {
		this.num7 = num7;
	}
	public void setNum7(String num7){
		this.num7.set(num7);;
	}

}
