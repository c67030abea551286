/*
 * Holds one row of database-server settings for a JavaFX table, with every column value kept in
 * its own observable property created when the object is built. Setters write into those existing
 * property objects and never replace them, so anything bound through the ...Property accessors
 * keeps seeing later updates. Plain getters read the current value, which is null for each string
 * until it is set and false for the selection flag.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Values are stored exactly as given, with no checking or conversion: port, memory and version
 * stay as text, so a caller that parses them must handle null or non-numeric strings itself.
 */
public class DbServerTableViewVO {
	private SimpleStringProperty t_dbid=new SimpleStringProperty();
	private SimpleStringProperty t_dbcode=new SimpleStringProperty();
	private SimpleStringProperty t_dbname=new SimpleStringProperty();	
	private SimpleStringProperty t_dbclassify=new SimpleStringProperty();	
	private SimpleStringProperty t_dbtype=new SimpleStringProperty();
	private SimpleStringProperty t_dbversion=new SimpleStringProperty();	
	private SimpleStringProperty t_dbip=new SimpleStringProperty();	
	private SimpleStringProperty t_dbport=new SimpleStringProperty();
	private SimpleStringProperty t_dbinstance=new SimpleStringProperty();
	
	private SimpleStringProperty t_dbuser=new SimpleStringProperty();
	private SimpleStringProperty t_dbpwd=new SimpleStringProperty();
	private SimpleStringProperty t_clustertypedb=new SimpleStringProperty();
	/**
	 * Unlike the string properties, this one starts at false rather than null, so
	 * getT_isselecteddb returns false on a fresh row without needing a null check.
	 */
	private SimpleBooleanProperty t_isselecteddb=new SimpleBooleanProperty();
	private SimpleStringProperty t_dbmemory=new SimpleStringProperty();
	private SimpleStringProperty t_dbremark=new SimpleStringProperty();
	
	public DbServerTableViewVO() {}
	
	/**
	 * Only the id is filled here; every other string property stays null until its setter runs.
	 */
	public DbServerTableViewVO(String dbid) {
		this.t_dbid.set(dbid);		
	}
	
	public void setT_dbid(String dbid) {
		this.t_dbid.set(dbid);
	}
	
	public void setT_dbcode(String dbcode) {
		this.t_dbcode.set(dbcode);
	}
	
    public void setT_dbname(String dbname){
        this.t_dbname.set(dbname);
    }
    
    public void setT_dbclassify(String dbclassify){
        this.t_dbclassify.set(dbclassify);
    }
    
    public void setT_dbtype(String dbtype){
        this.t_dbtype.set(dbtype);
    }
    
    public void setT_dbversion(String dbversion){
        this.t_dbversion.set(dbversion);
    }

    public void setT_dbip(String dbip){
        this.t_dbip.set(dbip);
    }
    
    public void setT_dbport(String dbport){
        this.t_dbport.set(dbport);
    }
    
    public void setT_dbinstance(String dbinstance){
        this.t_dbinstance.set(dbinstance);
    }
    
    public void setT_dbuser(String dbuser){
        this.t_dbuser.set(dbuser);
    }
    
    public void setT_dbpwd(String dbpwd){
        this.t_dbpwd.set(dbpwd);
    }
    
    public void setT_clustertypedb(String clustertypedb){
        this.t_clustertypedb.set(clustertypedb);
    }
    
    /**
     * Both branches store the argument itself, so the property ends up equal to isselecteddb; a
     * change listener on it fires only when the stored value actually changes.
     */
    public void setT_isselecteddb(boolean isselecteddb){
    	if(isselecteddb)
    		this.t_isselecteddb.set(true);
    	else
    		this.t_isselecteddb.set(false);
    }
    
    public void setT_dbmemory(String dbmemory){
        this.t_dbmemory.set(dbmemory);
    }
    
    public void setT_dbremark(String dbremark){
        this.t_dbremark.set(dbremark);
    }
    
    
    /**
     * Each getter unwraps its property's current value; for a string field that was never set, the
     * result is null.
     */
    public String getT_dbid(){
       return this.t_dbid.get();
    }
    
    public String getT_dbcode() {
        return this.t_dbcode.get();
    }

    public String getT_dbname() {
        return this.t_dbname.get();
    }
    
    public String getT_dbclassify() {
        return this.t_dbclassify.get();
    }
    
    public String getT_dbtype() {
        return this.t_dbtype.get();
    }
    
    public String getT_dbversion() {
        return this.t_dbversion.get();
    }
    
    public String getT_dbip() {
        return this.t_dbip.get();
    }
    
    public String getT_dbport() {
        return this.t_dbport.get();
    }
    
    public String getT_dbinstance() {
        return this.t_dbinstance.get();
    }
    
    public String getT_dbuser() {
        return this.t_dbuser.get();
    }
    
    public String getT_dbpwd() {
        return this.t_dbpwd.get();
    }
    
    public String getT_clustertypedb() {
        return this.t_clustertypedb.get();
    }
    
    /**
     * Returns a primitive boolean, so unlike the string getters there is no null case.
     */
    public boolean getT_isselecteddb() {
        return this.t_isselecteddb.get();
    }
    
    public String getT_dbmemory() {
        return this.t_dbmemory.get();
    }
    
    public String getT_dbremark() {
        return this.t_dbremark.get();
    }
    
    /**
     * The ...Property accessors hand out this row's own property instances rather than copies, so
     * callers can bind or listen to them, and calling set() on a returned property changes this
     * row exactly as the matching setter would.
     */
    public SimpleStringProperty getT_dbidProperty() {
        return this.t_dbid;
    }
    
	public SimpleStringProperty getT_dbcodeProperty() {
        return this.t_dbcode;
    }
	
    public SimpleStringProperty getT_dbnameProperty() {
    	return this.t_dbname;
    }
    
    public SimpleStringProperty getT_dbclassifyProperty() {
    	return this.t_dbclassify;
    }
    
    public SimpleStringProperty getT_dbtypeProperty() {
    	return this.t_dbtype;
    }
    
    public SimpleStringProperty getT_dbversionProperty() {
    	return this.t_dbversion;
    }
    
    public SimpleStringProperty getT_dbipProperty() {
    	return this.t_dbip;
    }
    
    public SimpleStringProperty getT_dbportProperty() {
    	return this.t_dbport;
    }
    
    public SimpleStringProperty getT_dbinstanceProperty() {
    	return this.t_dbinstance;
    }
    
    public SimpleStringProperty getT_dbuserProperty() {
    	return this.t_dbuser;
    }
    
    public SimpleStringProperty getT_dbpwdProperty() {
    	return this.t_dbpwd;
    }
    
    public SimpleStringProperty getT_clustertypedbProperty() {
    	return this.t_clustertypedb;
    }
    
    /**
     * The selection flag is exposed as a boolean property, the form a check-box cell can bind to
     * in both directions so that ticking the box updates this row.
     */
    public SimpleBooleanProperty getT_isselecteddbProperty() {
    	return this.t_isselecteddb;
    }
    
    public SimpleStringProperty getT_dbmemoryProperty() {
    	return this.t_dbmemory;
    }
    
    public SimpleStringProperty getT_dbremarkProperty() {
    	return this.t_dbremark;
    }

}
