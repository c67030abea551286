/*
 * Holds one row pairing a table name and type with a year and a count, all as JavaFX string
 * properties whose values are null until set. The constants hold the field names, which are the
 * prefixes of the matching xxxProperty methods.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

public class AppOrderByYearInfoVO {
    public static String TABLENAME = "tableName";
    public static String TABLETYPE = "tableType";
    public static String YEAR = "year";
    public static String NUM = "num";
	private SimpleStringProperty tableName = new SimpleStringProperty();
    private SimpleStringProperty tableType = new SimpleStringProperty();
	/**
	 * The year is kept as text, with no check on its format or range, and a value that differs
	 * only by a space counts as a different year.
	 */
	private SimpleStringProperty year = new SimpleStringProperty();
	private SimpleStringProperty num = new SimpleStringProperty();

	public String getTableName() {
		return tableName.get();
	}
	public SimpleStringProperty tableNameProperty() {
		return tableName;
	}
	public void setTableName(SimpleStringProperty tableName) {
		this.tableName = tableName;
	}
	public void setTableName(String tableName){
		this.tableName.set(tableName);;
	}

	public String getTableType() {
		return tableType.get();
	}
	public SimpleStringProperty tableTypeProperty() {
		return tableType;
	}
	public void setTableType(SimpleStringProperty tableType) {
		this.tableType = tableType;
	}
	public void setTableType(String tableType){
		this.tableType.set(tableType);;
	}

	/**
	 * 年份
	 */
	public String getYear() {
		return year.get();
	}
	public SimpleStringProperty yearProperty() {
		return year;
	}
	/**
	 * Replacing the property object leaves earlier listeners on the old one. Use setYear(String)
	 * to change the value while keeping bindings.
	 */
	public void setYear(SimpleStringProperty year) {
		this.year = year;
	}
	public void setYear(String year){
	    this.year.set(year);
    }
	/**
	 * 条数
	 */
	public String getNum() {
		return num.get();
	}
	public SimpleStringProperty numProperty() {
		return num;
	}
	public void setNum(SimpleStringProperty num) {
		this.num = num;
	}
	public void setNum(String num){
		this.num.set(num);
	}
	
	
}
