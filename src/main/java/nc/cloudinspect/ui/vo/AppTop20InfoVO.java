/*
 * Observable record of a table name with its row count, table size and space size, each held as a
 * JavaFX text property. Constants match the field names; each field has value and property getters
 * plus a value setter and a setter that swaps the property object.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

public class AppTop20InfoVO {
	public static String TABLENAME = "tablename";
	public static String ROWNUMS = "rownums";
	public static String TABLESIZE = "tablesize";
	public static String SPACESIZE = "spacesize";
	
	private SimpleStringProperty tablename;
	private SimpleStringProperty rownums;
	private SimpleStringProperty tablesize;
	private SimpleStringProperty spacesize;
	
	/**
	 * All four properties are created here, so a fresh record reads null for each value rather
	 * than throwing.
	 */
	public AppTop20InfoVO() {
		super();
		this.tablename = new SimpleStringProperty();
		this.rownums = new SimpleStringProperty();
		this.tablesize = new SimpleStringProperty();
		this.spacesize = new SimpleStringProperty();
	}

	public String getTablename() {
		return tablename.get();
	}

	public SimpleStringProperty tablenameProperty() {
		return tablename;
	}

	public void setTablename(SimpleStringProperty tablename) {
		this.tablename = tablename;
	}
	
	public void setTablename(String tablename) {
		this.tablename.set(tablename);
	}
	
	/**
	 * Counts and sizes are text: nothing here parses them, and compared as strings "9" sorts after
	 * "10".
	 */
	public String getRownums() {
		return rownums.get();
	}

	public SimpleStringProperty rownumsProperty() {
		return rownums;
	}

	public void setRownums(SimpleStringProperty rownums) {
		this.rownums = rownums;
	}
	
	public void setRownums(String rownums) {
		this.rownums.set(rownums);
	}
	
	public String getTablesize() {
		return tablesize.get();
	}

	public SimpleStringProperty tablesizeProperty() {
		return tablesize;
	}

	public void setTablesize(SimpleStringProperty tablesize) {
		this.tablesize = tablesize;
	}
	
	public void setTablesize(String tablesize) {
		this.tablesize.set(tablesize);
	}

	public String getSpacesize() {
		return spacesize.get();
	}

	public SimpleStringProperty spacesizeProperty() {
		return spacesize;
	}

	public void setSpacesize(SimpleStringProperty spacesize) {
		this.spacesize = spacesize;
	}

	public void setSpacesize(String spacesize) {
		this.spacesize.set(spacesize);
	}
	
}
