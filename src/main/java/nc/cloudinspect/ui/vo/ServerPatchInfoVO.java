/*
 * Carries five string values for one server's patch information as JavaFX properties. Each has a
 * public key constant that spells its field name, so a by-name lookup finds the xxxProperty()
 * accessor. Values start null. The String setters update the existing property and notify
 * listeners, while the overloads that take a SimpleStringProperty swap the object and leave
 * earlier bindings attached to the replaced one.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

public class ServerPatchInfoVO {
	
	public static String SERVERINFO = "serverinfo";
	public static String NCHOME = "nchome";
	public static String SPVERSION = "spversion";
	public static String HIGHINFO = "highinfo";
	public static String BATCHMESSAGE = "batchmessage";
	
	
	/**
	 * Each getter returns null until its String setter runs or a replacement property that holds a
	 * value is supplied.
	 */
	private SimpleStringProperty serverinfo = new SimpleStringProperty();
	private SimpleStringProperty nchome = new SimpleStringProperty();
	private SimpleStringProperty spversion = new SimpleStringProperty();
	private SimpleStringProperty highinfo = new SimpleStringProperty();
	private SimpleStringProperty batchmessage= new SimpleStringProperty();
	
	public String getServerinfo() {
		return serverinfo.get();
	}
	public SimpleStringProperty serverinfoProperty() {
		return serverinfo;
	}
	public void setServerinfo(String serverinfo) {
		this.serverinfo.set(serverinfo);
	}
	/**
	 * Call this before binding anything to serverinfoProperty(); afterwards the binding would keep
	 * watching the discarded object.
	 */
	public void setServerinfo(SimpleStringProperty serverinfo) {
		this.serverinfo = serverinfo;
	}
	public String getNchome() {
		return nchome.get();
	}
	public SimpleStringProperty nchomeProperty() {
		return nchome;
	}
	public void setNchome(String nchome) {
		this.nchome.set(nchome);
	}
	public void setNchome(SimpleStringProperty nchome) {
		this.nchome = nchome;
	}
	public String getSpversion() {
		return spversion.get();
	}
	public SimpleStringProperty spversionProperty() {
		return spversion;
	}
	public void setSpversion(String spversion) {
		this.spversion.set(spversion);
	}
	public void setSpversion(SimpleStringProperty spversion) {
		this.spversion = spversion;
	}
	public String getHighinfo() {
		return highinfo.get();
	}
	public SimpleStringProperty highinfoProperty() {
		return highinfo;
	}
	public void setHighinfo(String highinfo) {
		this.highinfo.set(highinfo);
	}
	public void setHighinfo(SimpleStringProperty highinfo) {
		this.highinfo = highinfo;
	}
	public String getBatchmessage() {
		return batchmessage.get();
	}
	public SimpleStringProperty batchmessageProperty() {
		return batchmessage;
	}
	public void setBatchmessage(String batchmessage) {
		this.batchmessage.set(batchmessage);
	}
	public void setBatchmessage(SimpleStringProperty batchmessage) {
		this.batchmessage = batchmessage;
	}

}
