/*
 * Holds one row of per-organisation check data as six JavaFX string properties, each paired with a
 * public key constant that spells the field's name. A value can be reached in three ways: the
 * plain getter returns the current string, the xxxProperty() accessor returns the observable
 * object itself, and the String setter changes the value in place so existing listeners are
 * notified. The overloads that take a SimpleStringProperty swap in a new object instead, which
 * detaches anything bound to the old one.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

public class SAppMonthCheckInfoVO {
	
	/**
	 * Each key equals its field name, so a by-name lookup of "<key>Property", as JavaFX's
	 * PropertyValueFactory does, lands on the matching accessor below.
	 */
	public static String ORGCODE = "orgcode";
	public static String ORGNAME = "orgname";
	public static String BILLTYPE = "billType";
	public static String CHECKVALUE = "checkValue";
	public static String COMPAREVALUE = "compareValue";
	public static String DIFVALUE = "difValue";
	
	
	/**
	 * Every property starts with a null value, so the getters return null until a setter runs.
	 */
	private SimpleStringProperty orgcode = new SimpleStringProperty();
	private SimpleStringProperty orgname = new SimpleStringProperty();
	private SimpleStringProperty billType = new SimpleStringProperty();
	private SimpleStringProperty checkValue = new SimpleStringProperty();
	private SimpleStringProperty compareValue = new SimpleStringProperty();
	private SimpleStringProperty difValue = new SimpleStringProperty();
	
	
	public String getOrgcode() {
		return orgcode.get();
	}
	public SimpleStringProperty orgcodeProperty() {
		return orgcode;
	}
	/**
	 * Replaces the property object, so call it before anything binds to orgcodeProperty();
	 * otherwise that binding keeps watching the discarded object.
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
	public String getBillType() {
		return billType.get();
	}
	public SimpleStringProperty billTypeProperty() {
		return billType;
	}
	public void setBillType(SimpleStringProperty billType) {
		this.billType = billType;
	}
	public void setBillType(String billType) {
		this.billType.set(billType);
	}
	public String getCheckValue() {
		return checkValue.get();
	}
	public SimpleStringProperty checkValueProperty() {
		return checkValue;
	}
	public void setCheckValue(SimpleStringProperty checkValue) {
		this.checkValue = checkValue;
	}
	public void setCheckValue(String checkValue) {
		this.checkValue.set(checkValue);
	}
	public String getCompareValue() {
		return compareValue.get();
	}
	public SimpleStringProperty compareValueProperty() {
		return compareValue;
	}
	public void setCompareValue(SimpleStringProperty compareValue) {
		this.compareValue = compareValue;
	}
	public void setCompareValue(String compareValue) {
		this.compareValue.set(compareValue);
	}
	public String getDifValue() {
		return difValue.get();
	}
	public SimpleStringProperty difValueProperty() {
		return difValue;
	}
	public void setDifValue(SimpleStringProperty difValue) {
		this.difValue = difValue;
	}
	public void setDifValue(String difValue) {
		this.difValue.set(difValue);
	}

}
