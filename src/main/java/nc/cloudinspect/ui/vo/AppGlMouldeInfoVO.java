/*
 * Holds one row of five text values (organisation code and name, book code and name, and period),
 * each in a JavaFX SimpleStringProperty so UI controls can observe or bind to it. Each public
 * static constant holds its field's exact name, which is also the prefix of the matching
 * xxxProperty method, so code that looks members up by that name reaches them. Values read null
 * until a String setter stores one.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

public class AppGlMouldeInfoVO {
    public static String ORGCODE = "orgcode";
    public static String ORGNAME = "orgname";
    public static String BOOKCODE= "bookcode";
    public static String BOOKNAME = "bookname";
    public static String PERIOD="period";
	/**
	 * Each property object is created once per instance, and the String setters change its value
	 * in place, so listeners attached through orgcodeProperty() and the other property methods
	 * keep seeing updates.
	 */
	private SimpleStringProperty orgcode = new SimpleStringProperty();
	private SimpleStringProperty orgname = new SimpleStringProperty();
	private SimpleStringProperty bookcode = new SimpleStringProperty();
	private SimpleStringProperty bookname = new SimpleStringProperty();
	private SimpleStringProperty period = new SimpleStringProperty();;
	/**
	 * 组织编码
	 */
	public String getOrgcode() {
		return orgcode.get();
	}
	public SimpleStringProperty orgcodeProperty() {
		return orgcode;
	}
	/**
	 * Replaces the whole property object, not its value. Anything bound to the old object stays on
	 * it and misses later changes, and a null argument makes later get or set calls throw
	 * NullPointerException.
	 */
	public void setOrgcode(SimpleStringProperty orgcode) {
		this.orgcode = orgcode;
	}
	public void setOrgcode(String orgcode){
	    this.orgcode.set(orgcode);
    }
	/**
	 * 组织名称
	 */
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
	/**
	 * 账簿编码
	 * @return
	 */
	public String getBookcode() {
		return bookcode.get();
	}
	public SimpleStringProperty bookcodeProperty() {
		return bookcode;
	}
	public void setBookcode(SimpleStringProperty bookcode) {
		this.bookcode = bookcode;
	}
	public void setBookcode(String bookcode){
		this.bookcode.set(bookcode);
	}
	
	/**
	 * 账簿名称
	 * @return
	 */
	public String getBookname() {
		return bookname.get();
	}
	public SimpleStringProperty booknameProperty() {
		return bookname;
	}
	public void setBookname(SimpleStringProperty bookname) {
		this.bookname = bookname;
	}
	public void setBookname(String bookname){
		this.bookname.set(bookname);;
	}
	
	/**
	 * 期间
	 * @return
	 */
	public String getPeriod() {
		return period.get();
	}
	public SimpleStringProperty periodProperty() {
		return period;
	}
	public void setPeriod(SimpleStringProperty period) {
		this.period = period;
	}
	public void setPeriod(String period){
		this.period.set(period);
	}
	
	
}
