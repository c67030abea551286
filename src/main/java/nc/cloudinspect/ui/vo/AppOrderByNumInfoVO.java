/*
 * Holds one row of counts tied to a table name and type and an organisation, each value kept as
 * text in a JavaFX SimpleStringProperty. Each static constant's text equals its field name, camel
 * case included, so TABLENAME is "tableName" and matches tableNameProperty(); changing a
 * constant's text without renaming the field breaks that match. The two setters for each value
 * differ: the String form updates the existing property, and the property form replaces it.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

public class AppOrderByNumInfoVO {
    /**
     * The constants are public, static and not final, so any code can reassign them and every
     * later reader sees the new text.
     */
    public static String TABLENAME = "tableName";
    public static String TABLETYPE = "tableType";
    public static String ORGCODE = "orgcode";
    public static String ORGNAME = "orgname";
    public static String ORDERDETAILNUM = "orderDetailNum";
    public static String ORDERNUM = "orderNum";
	private SimpleStringProperty tableName = new SimpleStringProperty();
	private SimpleStringProperty tableType = new SimpleStringProperty();
    private SimpleStringProperty orgcode = new SimpleStringProperty();
    private SimpleStringProperty orgname = new SimpleStringProperty();
    /**
     * Both counts are Strings, so ordering them as text puts "100" before "20". Convert them to
     * numbers before comparing or summing.
     */
    private SimpleStringProperty orderDetailNum = new SimpleStringProperty();
    private SimpleStringProperty orderNum = new SimpleStringProperty();

	public String getTableName() {
		return tableName.get();
	}
	public SimpleStringProperty tableNameProperty() {
		return tableName;
	}
	/**
	 * After this call, listeners attached earlier through tableNameProperty() watch a detached
	 * object. Passing null here makes getTableName() throw NullPointerException.
	 */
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
	 * 单据明细数
	 */
	public String getOrderDetailNum() {
		return orderDetailNum.get();
	}
	public SimpleStringProperty orderDetailNumProperty() {
		return orderDetailNum;
	}
	public void setOrderDetailNum(SimpleStringProperty orderDetailNum) {
		this.orderDetailNum = orderDetailNum;
	}
	public void setOrderDetailNum(String orderDetailNum){
		this.orderDetailNum.set(orderDetailNum);;
	}

	/**
	 * 单据数
	 */
	public String getOrderNum() {
		return orderNum.get();
	}
	public SimpleStringProperty orderNumProperty() {
		return orderNum;
	}
	public void setOrderNum(SimpleStringProperty orderNum) {
		this.orderNum = orderNum;
	}
	public void setOrderNum(String orderNum){
		this.orderNum.set(orderNum);;
	}


}
