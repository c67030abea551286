/*
 * Holds an organisation's code, name and local currency for one row, each in a JavaFX
 * SimpleStringProperty that reads null until set. The static constants equal the field names,
 * which are also the prefixes of the xxxProperty methods, so name-based lookups find them.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

public class AppLocalCurrencyCheckInfoVO {
    public static String ORGCODE = "orgcode";
    public static String ORGNAME = "orgname";
    public static String LOCALCURRENCY= "localcurrency";
	private SimpleStringProperty orgcode = new SimpleStringProperty();
	private SimpleStringProperty orgname = new SimpleStringProperty();
	private SimpleStringProperty localcurrency = new SimpleStringProperty();
	/**
	 * 组织编码
	 */
	public String getOrgcode() {
		return orgcode.get();
	}
	public SimpleStringProperty orgcodeProperty() {
		return orgcode;
	}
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
	 * 本位币
	 * @return
	 */
	public String getLocalcurrency() {
		return localcurrency.get();
	}
	public SimpleStringProperty localcurrencyProperty() {
		return localcurrency;
	}
	/**
	 * Swaps the property object itself, so listeners on the object returned earlier by
	 * localcurrencyProperty() stay attached to that old object. setLocalcurrency(String) instead
	 * keeps the same object and notifies them.
	 */
	public void setLocalcurrency(SimpleStringProperty localcurrency) {
		this.localcurrency = localcurrency;
	}
	public void setLocalcurrency(String localcurrency){
		this.localcurrency.set(localcurrency);
	}
	
	
}
