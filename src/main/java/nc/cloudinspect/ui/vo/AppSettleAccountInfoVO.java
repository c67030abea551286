/*
 * Observable record holding one organisation's code, name and earliest unsettled year and month as
 * JavaFX text properties. The static constants spell each field's name, and each field has a value
 * getter, a property getter and two setters: one writes a value into the current property, the
 * other swaps in a whole new property object.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

public class AppSettleAccountInfoVO {
	
	public static String ORGCODE = "orgcode";
	public static String ORGNAME = "orgname";
	public static String MINYEARUNSETTLE = "minYearUnSettle";
	public static String MINMONTHUNSETTLE = "minMonthUnSettle";
	
	private SimpleStringProperty orgcode;//组织编码
	private SimpleStringProperty orgname; //组织名称
	private SimpleStringProperty minYearUnSettle; //最小未结账年
	private SimpleStringProperty minMonthUnSettle; //最小未结账月
	
	
	public AppSettleAccountInfoVO() {
		super();
		this.orgcode = new SimpleStringProperty();
		this.orgname = new SimpleStringProperty();
		this.minYearUnSettle = new SimpleStringProperty();
		this.minMonthUnSettle = new SimpleStringProperty();
	}
	
	public String getOrgcode() {
		return orgcode.get();
	}
	public SimpleStringProperty orgcodeProperty() {
		return orgcode;
	}
	/**
	 * Replacing the property drops this record's link to listeners and bindings on the old one,
	 * and a null argument makes later get and set calls throw NullPointerException; a bare null
	 * literal passed to setOrgcode does not compile, as both overloads fit it.
	 */
	public void setOrgcode(SimpleStringProperty orgcode) {
		this.orgcode = orgcode;
	}
	public void setOrgcode(String orgcode) {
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
	public void setOrgname(String orgname) {
		this.orgname.set(orgname);
	}
	public String getMinYearUnSettle() {
		return minYearUnSettle.get();
	}
	public SimpleStringProperty minYearUnSettleProperty() {
		return minYearUnSettle;
	}
	public void setMinYearUnSettle(SimpleStringProperty minYearUnSettle) {
		this.minYearUnSettle = minYearUnSettle;
	}
	public void setMinYearUnSettle(String minYearUnSettle) {
		this.minYearUnSettle.set(minYearUnSettle);
	}
	
	public String getMinMonthUnSettle() {
		return minMonthUnSettle.get();
	}
	public SimpleStringProperty minMonthUnSettleProperty() {
		return minMonthUnSettle;
	}
	public void setMinMonthUnSettle(SimpleStringProperty minMonthUnSettle) {
		this.minMonthUnSettle = minMonthUnSettle;
	}
	public void setMinMonthUnSettle(String minMonthUnSettle) {
		this.minMonthUnSettle.set(minMonthUnSettle);
	}
	
}
