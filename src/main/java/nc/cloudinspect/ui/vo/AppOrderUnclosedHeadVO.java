/*
 * Holds one row of eight text values (orgcode, orgname, username, dmakedate, dbilldate, vbillcode,
 * custsupcode and custsupname), each in a JavaFX SimpleStringProperty that reads null until a
 * setter stores a value. Its first six fields and constants match AppOrderUnclosedBodyVO by name
 * and text, so code that handles both classes can use the same keys for those six. Each constant
 * equals its field name and the prefix of the matching xxxProperty method.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

public class AppOrderUnclosedHeadVO {
    public static String ORGCODE = "orgcode";
    public static String ORGNAME = "orgname";
    public static String USERNAME = "username";
    public static String DMAKEDATE= "dmakedate";
    public static String DBILLDATE = "dbilldate";
    public static String VBILLCODE = "vbillcode";
    /**
     * CUSTSUPCODE and CUSTSUPNAME are the fields this class has in place of the other row's
     * marcode, marname, billnum and num1 through num7.
     */
    public static String CUSTSUPCODE= "custsupcode";
    public static String CUSTSUPNAME = "custsupname";

	private SimpleStringProperty orgcode = new SimpleStringProperty();
	private SimpleStringProperty orgname = new SimpleStringProperty();
	private SimpleStringProperty username = new SimpleStringProperty();
	/**
	 * dmakedate and dbilldate are separate plain strings, and nothing here parses them or checks
	 * one against the other.
	 */
	private SimpleStringProperty dmakedate = new SimpleStringProperty();
	private SimpleStringProperty dbilldate = new SimpleStringProperty();
	private SimpleStringProperty vbillcode = new SimpleStringProperty();
	private SimpleStringProperty custsupcode = new SimpleStringProperty();
	private SimpleStringProperty custsupname = new SimpleStringProperty();

	public String getOrgcode() {
		return orgcode.get();
	}
	public SimpleStringProperty orgcodeProperty() {
		return orgcode;
	}
	/**
	 * Swaps in a different property object, so bindings made earlier through orgcodeProperty()
	 * keep pointing at the old one, and a null argument leaves getOrgcode() throwing
	 * NullPointerException. The other property-typed setters behave the same way.
	 */
	public void setOrgcode(SimpleStringProperty orgcode) {
		this.orgcode = orgcode;
	}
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

	public String getCustsupcode() {
		return custsupcode.get();
	}
	public SimpleStringProperty custsupcodeProperty() {
		return custsupcode;
	}
	public void setCustsupcode(SimpleStringProperty custsupcode) {
		this.custsupcode = custsupcode;
	}
	public void setCustsupcode(String custsupcode){
		this.custsupcode.set(custsupcode);;
	}

	public String getCustsupname() {
		return custsupname.get();
	}
	public SimpleStringProperty custsupnameProperty() {
		return custsupname;
	}
	public void setCustsupname(SimpleStringProperty custsupname) {
		this.custsupname = custsupname;
	}
	/**
	 * Keeps the existing object and fires its change listeners only when the new value is not
	 * equal to the old one. If custsupnameProperty() has been bound to another observable, this
	 * call throws RuntimeException instead.
	 */
	public void setCustsupname(String custsupname){
		this.custsupname.set(custsupname);;
	}


}
