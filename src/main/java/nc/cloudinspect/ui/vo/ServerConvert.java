/*
 * Models one server row as JavaFX properties: a long id, eight string fields describing the
 * server, and a boolean check flag, each with a public key constant naming its field. Values are
 * read through the plain getters and observed through the xxxProperty() accessors. The primitive-
 * or String-typed setters change values in place, so bound controls update. The setters that take
 * a property object replace the field outright, so anything bound to the earlier object stops
 * following it.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;

public class ServerConvert {
	/**
	 * Each key matches a field name, so a by-name lookup of "<key>Property" finds the accessor for
	 * that field; for example, CHECK pairs with checkProperty().
	 */
	public static String SERVERID = "serverid";
	public static String SERVERNAME = "servername";
	public static String SERVERTYPE = "servertype";
	public static String SERVERCLASSIFY = "serverclassify";
	public static String SERVERIP = "serverip";
	public static String SERVICEPORT = "serviceport";
	public static String MWTYPE = "mwtype";
	public static String DBTYPE = "dbtype";
	public static String AUTHORIZESTATUS = "authorizestatus";
	public static String CHECK = "check";
	
	
	/**
	 * Unlike the string properties, which start null, this id starts at 0, so getServerid() cannot
	 * tell an unset id from a real id of 0.
	 */
	private SimpleLongProperty serverid = new SimpleLongProperty ();
	private SimpleStringProperty  servername = new SimpleStringProperty ();
	private SimpleStringProperty  servertype = new SimpleStringProperty ();
	private SimpleStringProperty  serverclassify = new SimpleStringProperty ();
	private SimpleStringProperty  serverip = new SimpleStringProperty ();
	/**
	 * The port is held as text, so no numeric range is checked here.
	 */
	private SimpleStringProperty  serviceport = new SimpleStringProperty ();
	private SimpleStringProperty  mwtype = new SimpleStringProperty ();
	private SimpleStringProperty  dbtype = new SimpleStringProperty ();
	private SimpleStringProperty  authorizestatus = new SimpleStringProperty ();
	/**
	 * Starts false. Because checkProperty() returns this same object, a control bound two-way to
	 * it and setCheck(boolean) both change one shared value.
	 */
	private SimpleBooleanProperty check = new SimpleBooleanProperty();
	
	
	public long getServerid() {
		return serverid.get();
	}
	public SimpleLongProperty serveridProperty() {
		return serverid;
	}
	/**
	 * Swaps in a new id property, so earlier listeners on serveridProperty() keep the old object
	 * and miss later changes.
	 */
	public void setServerid(SimpleLongProperty serverid) {
		this.serverid = serverid;
	}
	public void setServerid(long serverid) {
		this.serverid.set(serverid);
	}
	public String getServername() {
		return servername.get();
	}
	public SimpleStringProperty servernameProperty() {
		return servername;
	}
	public void setServername(SimpleStringProperty servername) {
		this.servername = servername;
	}
	public void setServername(String servername) {
		this.servername.set(servername);
	}
	public String getServertype() {
		return servertype.get();
	}
	public SimpleStringProperty servertypeProperty() {
		return servertype;
	}
	public void setServertype(SimpleStringProperty servertype) {
		this.servertype = servertype;
	}
	public void setServertype(String servertype) {
		this.servertype.set(servertype);
	}
	public String getServerclassify() {
		return serverclassify.get();
	}
	public SimpleStringProperty serverclassifyProperty() {
		return serverclassify;
	}
	public void setServerclassify(SimpleStringProperty serverclassify) {
		this.serverclassify = serverclassify;
	}
	public void setServerclassify(String serverclassify) {
		this.serverclassify.set(serverclassify);
	}
	public String getServerip() {
		return serverip.get();
	}
	public SimpleStringProperty serveripProperty() {
		return serverip;
	}
	public void setServerip(SimpleStringProperty serverip) {
		this.serverip = serverip;
	}
	public void setServerip(String serverip) {
		this.serverip.set(serverip);
	}
	public String getServiceport() {
		return serviceport.get();
	}
	public SimpleStringProperty serviceportProperty() {
		return serviceport;
	}
	public void setServiceport(SimpleStringProperty serviceport) {
		this.serviceport = serviceport;
	}
	public void setServiceport(String serviceport) {
		this.serviceport.set(serviceport);
	}
	public String getMwtype() {
		return mwtype.get();
	}
	public SimpleStringProperty mwtypeProperty() {
		return mwtype;
	}
	public void setMwtype(SimpleStringProperty mwtype) {
		this.mwtype = mwtype;
	}
	public void setMwtype(String mwtype) {
		this.mwtype.set(mwtype);
	}
	public String getDbtype() {
		return dbtype.get();
	}
	public SimpleStringProperty dbtypeProperty() {
		return dbtype;
	}
	public void setDbtype(SimpleStringProperty dbtype) {
		this.dbtype = dbtype;
	}
	public void setDbtype(String dbtype) {
		this.dbtype.set(dbtype);
	}
	public String getAuthorizestatus() {
		return authorizestatus.get();
	}
	public SimpleStringProperty authorizestatusProperty() {
		return authorizestatus;
	}
	public void setAuthorizestatus(SimpleStringProperty authorizestatus) {
		this.authorizestatus = authorizestatus;
	}
	public void setAuthorizestatus(String authorizestatus) {
		this.authorizestatus.set(authorizestatus);
	}
	/**
	 * Named with get rather than is, and returns false until a value is set.
	 */
	public boolean getCheck() {
		return check.get();
	}
	public SimpleBooleanProperty checkProperty() {
		return check;
	}
	/**
	 * Replaces the boolean property, so a control already bound to the old one keeps toggling that
	 * object, and getCheck() no longer sees its changes.
	 */
	public void setCheck(SimpleBooleanProperty check) {
		this.check = check;
	}
	/**
	 * Like the other value setters here, this sets the value on the existing property. Listeners
	 * or bindings attached to an earlier checkProperty() result see this value.
	 */
	public void setCheck(boolean check) {
		this.check.set(check);
	}

}
