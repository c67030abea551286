/*
 * Holds a name and a count as JavaFX string properties for one observable row. TARGETNAME and NUM
 * match the field names and the prefixes of their xxxProperty methods.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

public class AppInventoryNumInfoVO {
    public static String TARGETNAME= "targetname";
    public static String NUM = "num";

	private SimpleStringProperty targetname = new SimpleStringProperty();
	private SimpleStringProperty num = new SimpleStringProperty();

	public String getTargetname() {
		return targetname.get();
	}
	public SimpleStringProperty targetnameProperty() {
		return targetname;
	}
	public void setTargetname(SimpleStringProperty targetname) {
		this.targetname = targetname;
	}
	public void setTargetname(String targetname){
		this.targetname.set(targetname);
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
	/**
	 * The count is kept as text, so comparing two values as Strings puts "10" before "9".
	 */
	public void setNum(String num){
		this.num.set(num);;
	}
	
	
}
