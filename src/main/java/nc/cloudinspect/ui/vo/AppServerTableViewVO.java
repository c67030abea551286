/*
 * Observable record of one application server's settings: every value lives in its own JavaFX
 * property, created once per instance and never replaced, so a binding or listener attached to one
 * keeps tracking that same object for the instance's life. Each field has three accessors:
 * getT_xxxProperty hands out the property itself, setT_xxx writes through that property so
 * listeners hear about a change, and getT_xxx reads the current value. Text fields start as null
 * and flag fields as false until a setter runs.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

public class AppServerTableViewVO {
	
	private  SimpleStringProperty    t_serverid   	= new SimpleStringProperty();	//服务器PK
	private  SimpleStringProperty    t_servercode 	= new SimpleStringProperty();	//服务器编码
	private  SimpleStringProperty    t_servername 	= new SimpleStringProperty();	//服务器别名
	private  SimpleStringProperty    t_servertype 	= new SimpleStringProperty();	//服务器类型
	private  SimpleStringProperty    t_middleware 	= new SimpleStringProperty();	//中间件类型
	/**
	 * Ports are held as text, so no number or range check happens here; a value such as "abc" or
	 * "70000" is stored exactly as given.
	 */
	private  SimpleStringProperty    t_serviceport	= new SimpleStringProperty();	//服务端口
	private  SimpleStringProperty    t_jmxport    	= new SimpleStringProperty();	//JMX端口
	private  SimpleStringProperty    t_manageport 	= new SimpleStringProperty();  //远程管理端口
	private  SimpleStringProperty    t_soapport		= new SimpleStringProperty();	//SOAP服务端口
	private  SimpleStringProperty    t_patagentport = new SimpleStringProperty();   //打补丁代理端口
	private  SimpleStringProperty    t_serviceip    = new SimpleStringProperty();   //服务ip
	private  SimpleStringProperty    t_datasource	= new SimpleStringProperty();	//使用的数据源
	private  SimpleStringProperty    t_agentport	= new SimpleStringProperty();		//巡检代理端口
	private  SimpleStringProperty    t_nchome		= new SimpleStringProperty();	//开发环境下有效，NC安装目录
	/**
	 * Boolean properties default to false, so a record built by either constructor reads as not
	 * clustered, not selected, not a main server and not IP-mapped until a setter says otherwise.
	 */
	private  SimpleBooleanProperty   t_iscluster	= new SimpleBooleanProperty();	//是否为集群服务器
	/**
	 * The flag belongs to this object, so it moves with the record when a list holding it is
	 * reordered or filtered.
	 */
	private  SimpleBooleanProperty   t_isselected	= new SimpleBooleanProperty();	//表示该行是否被选中
	private  SimpleBooleanProperty   t_ismainserver = new SimpleBooleanProperty();//是否为主服务器
	/**
	 * Nothing in this class ties this value to t_ismainserver; a caller that changes one must keep
	 * the other in step itself.
	 */
	private  SimpleStringProperty	 t_mainserverid = new SimpleStringProperty(); //若本服务器不是主服务器，则记录所属的主服务器id
	private  SimpleBooleanProperty   t_isipmap = new SimpleBooleanProperty(); 	  //是否和ip映射？
	/**
	 * Likewise independent of t_isipmap: setting one leaves the other unchanged.
	 */
	private  SimpleStringProperty    t_lanip		= new SimpleStringProperty();   //ipmap了之后的内网ip
	private  SimpleStringProperty    t_remark		= new SimpleStringProperty();   //备注
	
	/**
	 * Leaves t_serverid null as well, for a record whose key is filled in later through
	 * setT_serverid.
	 */
	public AppServerTableViewVO() {
		super();
	}
	
	/**
	 * Sets only the key; every other field keeps its null or false default.
	 */
	public AppServerTableViewVO(String id) {
		super();
		this.t_serverid.set(id);
	}
	
	/**
	 * Returns the live property object held by this record, so anything attached here sees every
	 * later setT_serverid call.
	 */
	public SimpleStringProperty getT_serveridProperty() {
		return t_serverid;
	}
	/**
	 * Writing the same text as before fires no change event, because a JavaFX property only
	 * notifies when the value differs; the call throws a RuntimeException if the property has been
	 * bound to another value.
	 */
	public void setT_serverid(String t_serverid) {
		this.t_serverid.set(t_serverid);
	}
	public SimpleStringProperty getT_servercodeProperty() {
		return t_servercode;
	}
	public void setT_servercode(String t_servercode) {
		this.t_servercode.set(t_servercode);
	}
	public SimpleStringProperty getT_servernameProperty() {
		return t_servername;
	}
	public void setT_servername(String t_servername) {
		this.t_servername.set(t_servername);
	}
	public SimpleStringProperty getT_servertypeProperty() {
		return t_servertype;
	}
	public void setT_servertype(String t_servertype) {
		this.t_servertype.set(t_servertype);
	}
	public SimpleStringProperty getT_middlewareProperty() {
		return t_middleware;
	}
	public void setT_middleware(String t_middleware) {
		this.t_middleware.set(t_middleware);
	}
	public SimpleStringProperty getT_serviceportProperty() {
		return t_serviceport;
	}
	public void setT_serviceport(String t_serviceport) {
		this.t_serviceport.set(t_serviceport);
	}
	public SimpleStringProperty getT_jmxportProperty() {
		return t_jmxport;
	}
	public void setT_jmxport(String t_jmxport) {
		this.t_jmxport.set(t_jmxport);
	}
	public SimpleStringProperty getT_manageportProperty() {
		return t_manageport;
	}
	public void setT_manageport(String t_manageport) {
		this.t_manageport.set(t_manageport);
	}
	public SimpleStringProperty getT_soapportProperty() {
		return t_soapport;
	}
	public void setT_soapport(String t_soapport) {
		this.t_soapport.set(t_soapport);
	}
	public SimpleStringProperty getT_patagentportProperty() {
		return t_patagentport;
	}
	public void setT_patagentport(String t_patagentport) {
		this.t_patagentport.set(t_patagentport);
	}
	public SimpleStringProperty getT_serviceipProperty() {
		return t_serviceip;
	}
	public void setT_serviceip(String t_serviceip) {
		this.t_serviceip.set(t_serviceip);
	}
	public SimpleStringProperty getT_datasourceProperty() {
		return t_datasource;
	}
	public void setT_datasource(String t_datasource) {
		this.t_datasource.set(t_datasource);
	}
	public SimpleStringProperty getT_agentportProperty() {
		return t_agentport;
	}
	public void setT_agentport(String t_agentport) {
		this.t_agentport.set(t_agentport);
	}
	public SimpleStringProperty getT_nchomeProperty() {
		return t_nchome;
	}
	public void setT_nchome(String t_nchome) {
		this.t_nchome.set(t_nchome);
	}
	public SimpleBooleanProperty getT_isclusterProperty() {
		return t_iscluster;
	}
	/**
	 * Flag setters take a primitive boolean, so a null cannot reach these properties through them.
	 */
	public void setT_iscluster(boolean  t_iscluster) {
		this.t_iscluster.set(t_iscluster);
	}
	public SimpleBooleanProperty getT_isselectedProperty() {
		return t_isselected;
	}
	public void setT_isselected(boolean  t_isselected) {
		this.t_isselected.set(t_isselected);
	}
	public SimpleBooleanProperty getT_ismainserverProperty() {
		return t_ismainserver;
	}
	public void setT_ismainserver(boolean  t_ismainserver) {
		this.t_ismainserver.set(t_ismainserver);
	}
	public SimpleStringProperty getT_mainserveridProperty() {
		return t_mainserverid;
	}
	public void setT_mainserverid(String t_mainserverid) {
		this.t_mainserverid.set(t_mainserverid);
	}
	public SimpleBooleanProperty getT_isipmapProperty() {
		return t_isipmap;
	}
	public void setT_isipmap(boolean  t_isipmap) {
		this.t_isipmap.set(t_isipmap);
	}
	public SimpleStringProperty getT_lanipProperty() {
		return t_lanip;
	}
	public void setT_lanip(String t_lanip) {
		this.t_lanip.set(t_lanip);
	}
	public SimpleStringProperty getT_remarkProperty() {
		return t_remark;
	}
	public void setT_remark(String t_remark) {
		this.t_remark.set(t_remark);
	}
	
	/**
	 * Plain value getters unwrap the properties; a text getter returns null for any field never
	 * set.
	 */
	public String getT_serverid() {
		return t_serverid.get();
	}

	public String getT_servercode() {
		return t_servercode.get();
	}

	public String getT_servername() {
		return t_servername.get();
	}

	public String getT_servertype() {
		return t_servertype.get();
	}

	public String getT_middleware() {
		return t_middleware.get();
	}

	public String getT_serviceport() {
		return t_serviceport.get();
	}

	public String getT_jmxport() {
		return t_jmxport.get();
	}

	public String getT_manageport() {
		return t_manageport.get();
	}

	public String getT_soapport() {
		return t_soapport.get();
	}

	public String getT_patagentport() {
		return t_patagentport.get();
	}

	public String getT_serviceip() {
		return  t_serviceip.get();
	}

	public String getT_datasource() {
		return t_datasource.get();
	}

	public String getT_agentport() {
		return t_agentport.get();
	}

	public String getT_nchome() {
		return t_nchome.get();
	}

	/**
	 * Boolean getters use the get prefix rather than is, and return false for a flag never set.
	 */
	public boolean getT_iscluster() {
		return t_iscluster.get();
	}

	public boolean getT_isselected() {
		return t_isselected.get();
	}
	
	public boolean getT_ismainserver() {
		return t_ismainserver.get();
	}

	public String getT_mainserverid() {
		return t_mainserverid.get();
	}
	
	public boolean getT_isipmap() {
		return t_isipmap.get();
	}
	
	public String getT_lanip() {
		return t_lanip.get();
	}
	
	public String getT_remark() {
		return t_remark.get();
	}
	
}
