/*
 * Turns one PatchDisplayForClient record into a display row of twenty JavaFX string properties,
 * each named by a matching public key constant, and keeps a PatchVO built from the same record.
 * The converting constructor reads each field once and replaces empty text with the "--"
 * placeholder. It maps the priority, install-state and type codes to the names held by the
 * PatchPriority, PatchStatus and PatchType enums, and turns three integer flags into one of two
 * fixed literals. After construction the row holds only strings, so callers that need the source
 * data go through getPvo(). The no-argument constructor leaves every value null and pvo unset.
 */
package nc.cloudinspect.ui.vo;

import com.galnovex.sop.patch.client.dto.PatchDisplayForClient;

import java.util.Date;

import javafx.beans.property.SimpleStringProperty;

import nc.cloudinspect.service.enums.PatchPriority;
import nc.cloudinspect.service.enums.PatchStatus;
import nc.cloudinspect.service.enums.PatchType;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.PatchVO;

public class SearchPatchTableVO {
	/**
	 * The keys spell the field names exactly, so a by-name lookup of "<key>Property" resolves to
	 * the accessor of the same field.
	 */
	public static String ID = "id";
	public static String NAME = "name";
	public static String CODE = "code";
	public static String ISSUEDES = "issuedes";
	public static String ISSUEINF = "issueinf";
	public static String VERSION = "version";
	public static String REALM = "realm";
	public static String MODULE = "module";
	public static String LEVEL = "level";
	public static String STATUS = "status";
	public static String TYPE = "type";
	public static String DEPLOY = "deploy";
	public static String ISSP = "issp";
	public static String SPTYPE = "sptype";
	public static String ISMP = "ismp";
	public static String DATE = "date";
	public static String AUTHOR = "author";
	public static String DEPT = "dept";
	public static String USENOTE = "usenote";
	public static String DOWNLOAD = "download";
	
	/**
	 * All properties begin with null values, and only the converting constructor fills every one
	 * of them.
	 */
	private SimpleStringProperty  id = new SimpleStringProperty ();
	private SimpleStringProperty  name = new SimpleStringProperty ();
	private SimpleStringProperty  code = new SimpleStringProperty ();
	private SimpleStringProperty  issuedes = new SimpleStringProperty ();
	private SimpleStringProperty  issueinf = new SimpleStringProperty ();
	private SimpleStringProperty  version = new SimpleStringProperty ();
	private SimpleStringProperty  realm = new SimpleStringProperty ();
	private SimpleStringProperty  module = new SimpleStringProperty ();
	private SimpleStringProperty  level = new SimpleStringProperty ();
	private SimpleStringProperty  status = new SimpleStringProperty ();
	private SimpleStringProperty  type = new SimpleStringProperty ();
	private SimpleStringProperty  deploy = new SimpleStringProperty ();
	private SimpleStringProperty  issp = new SimpleStringProperty ();
	private SimpleStringProperty  sptype = new SimpleStringProperty ();
	private SimpleStringProperty  ismp = new SimpleStringProperty ();
	private SimpleStringProperty  date = new SimpleStringProperty ();
	private SimpleStringProperty  author = new SimpleStringProperty ();
	private SimpleStringProperty  dept = new SimpleStringProperty ();
	private SimpleStringProperty  usenote = new SimpleStringProperty ();
	private SimpleStringProperty  download = new SimpleStringProperty ();
	
	/**
	 * A non-display object built from the source record, for code that needs more than the
	 * formatted strings. It is null after the no-argument constructor.
	 */
	private PatchVO pvo;
	
	/**
	 * This is an instance field, so its initializer runs before the constructor body and the
	 * placeholder is ready when the fallbacks below read it.
	 */
	private String defaultStr = "--";
	
	
	public String getId() {
		return id.get();
	}
	public SimpleStringProperty idProperty() {
		return id;
	}
	public void setId(String id) {
		this.id.set(id);
	}
	/**
	 * Unlike setId(String), this swaps the property object, so listeners on the previous
	 * idProperty() result stop receiving updates. The other property-typed setters behave the same
	 * way.
	 */
	public void setId(SimpleStringProperty id) {
		this.id = id;
	}
	public String getName() {
		return name.get();
	}
	public SimpleStringProperty nameProperty() {
		return name;
	}
	public void setName(String name) {
		this.name.set(name);
	}
	public void setName(SimpleStringProperty name) {
		this.name = name;
	}
	public String getCode() {
		return code.get();
	}
	public SimpleStringProperty codeProperty() {
		return code;
	}
	public void setCode(String code) {
		this.code.set(code);
	}
	public void setCode(SimpleStringProperty code) {
		this.code = code;
	}
	public String getIssuedes() {
		return issuedes.get();
	}
	public SimpleStringProperty issuedesProperty() {
		return issuedes;
	}
	public void setIssuedes(String issuedes) {
		this.issuedes.set(issuedes);
	}
	public void setIssuedes(SimpleStringProperty issuedes) {
		this.issuedes = issuedes;
	}
	public String getIssueinf() {
		return issueinf.get();
	}
	public SimpleStringProperty issueinfProperty() {
		return issueinf;
	}
	public void setIssueinf(String issueinf) {
		this.issueinf.set(issueinf);
	}
	public void setIssueinf(SimpleStringProperty issueinf) {
		this.issueinf = issueinf;
	}
	public String getVersion() {
		return version.get();
	}
	public SimpleStringProperty versionProperty() {
		return version;
	}
	public void setVersion(String version) {
		this.version.set(version);
	}
	public void setVersion(SimpleStringProperty version) {
		this.version = version;
	}
	public String getRealm() {
		return realm.get();
	}
	public SimpleStringProperty realmProperty() {
		return realm;
	}
	public void setRealm(String realm) {
		this.realm.set(realm);
	}
	public void setRealm(SimpleStringProperty realm) {
		this.realm = realm;
	}
	public String getModule() {
		return module.get();
	}
	public SimpleStringProperty moduleProperty() {
		return module;
	}
	public void setModule(String module) {
		this.module.set(module);
	}
	public void setModule(SimpleStringProperty module) {
		this.module = module;
	}
	public String getLevel() {
		return level.get();
	}
	public SimpleStringProperty levelProperty() {
		return level;
	}
	public void setLevel(String level) {
		this.level.set(level);
	}
	public void setLevel(SimpleStringProperty level) {
		this.level = level;
	}
	public String getStatus() {
		return status.get();
	}
	public SimpleStringProperty statusProperty() {
		return status;
	}
	public void setStatus(String status) {
		this.status.set(status);
	}
	public void setStatus(SimpleStringProperty status) {
		this.status = status;
	}
	public String getType() {
		return type.get();
	}
	public SimpleStringProperty typeProperty() {
		return type;
	}
	public void setType(String type) {
		this.type.set(type);
	}
	public void setType(SimpleStringProperty type) {
		this.type = type;
	}
	public String getDeploy() {
		return deploy.get();
	}
	public SimpleStringProperty deployProperty() {
		return deploy;
	}
	public void setDeploy(String deploy) {
		this.deploy.set(deploy);
	}
	public void setDeploy(SimpleStringProperty deploy) {
		this.deploy = deploy;
	}
	public String getIssp() {
		return issp.get();
	}
	public SimpleStringProperty isspProperty() {
		return issp;
	}
	public void setIssp(String issp) {
		this.issp.set(issp);
	}
	public void setIssp(SimpleStringProperty issp) {
		this.issp = issp;
	}
	public String getSptype() {
		return sptype.get();
	}
	public SimpleStringProperty sptypeProperty() {
		return sptype;
	}
	public void setSptype(String sptype) {
		this.sptype.set(sptype);
	}
	public void setSptype(SimpleStringProperty sptype) {
		this.sptype = sptype;
	}
	public String getIsmp() {
		return ismp.get();
	}
	public SimpleStringProperty ismpProperty() {
		return ismp;
	}
	public void setIsmp(String ismp) {
		this.ismp.set(ismp);
	}
	public void setIsmp(SimpleStringProperty ismp) {
		this.ismp = ismp;
	}
	public String getDate() {
		return date.get();
	}
	public SimpleStringProperty dateProperty() {
		return date;
	}
	public void setDate(String date) {
		this.date.set(date);
	}
	public void setDate(SimpleStringProperty date) {
		this.date = date;
	}
	public String getAuthor() {
		return author.get();
	}
	public SimpleStringProperty authorProperty() {
		return author;
	}
	public void setAuthor(String author) {
		this.author.set(author);
	}
	public void setAuthor(SimpleStringProperty author) {
		this.author = author;
	}
	public String getDept() {
		return dept.get();
	}
	public SimpleStringProperty deptProperty() {
		return dept;
	}
	public void setDept(String dept) {
		this.dept.set(dept);
	}
	public void setDept(SimpleStringProperty dept) {
		this.dept = dept;
	}
	public String getUsenote() {
		return usenote.get();
	}
	public SimpleStringProperty usenoteProperty() {
		return usenote;
	}
	public void setUsenote(String usenote) {
		this.usenote.set(usenote);
	}
	public void setUsenote(SimpleStringProperty usenote) {
		this.usenote = usenote;
	}
	public String getDownload() {
		return download.get();
	}
	public SimpleStringProperty downloadProperty() {
		return download;
	}
	public void setDownload(String download) {
		this.download.set(download);
	}
	public void setDownload(SimpleStringProperty download) {
		this.download = download;
	}
	public PatchVO getPvo() {
		return pvo;
	}
	public void setPvo(PatchVO pvo) {
		this.pvo = pvo;
	}
	/**
	 * Leaves every property value null and pvo null, so callers fill the row through the setters.
	 */
	public SearchPatchTableVO() {
		
	}
	
	/**
	 * Expects a non-null patch, because the first statement dereferences it.
	 */
	public SearchPatchTableVO(PatchDisplayForClient patch) {
		
		// The id is copied without a placeholder, so it stays null or empty if the record has
		// none, unlike the displayed text fields below.
		this.setId(patch.getPk_patch());
		
		String name = patch.getPatch_name();
		// Name text that StringUtils.isEmpty reports as empty falls back to "--". The same pattern
		// repeats for code, description, influence, version, domain, module, safety type, author
		// and department.
		if(StringUtils.isEmpty(name))
			name = defaultStr;
		this.setName(name);
		
		String code = patch.getPatch_code();
		if(StringUtils.isEmpty(code))
			code = defaultStr;
		this.setCode(code);
		
		String promdesc = patch.getProb_desc();
		if(StringUtils.isEmpty(promdesc))
			promdesc = defaultStr;
		this.setIssuedes(promdesc);
		
		String prominf = patch.getProb_influence();
		if(StringUtils.isEmpty(prominf))
			prominf = defaultStr;
		this.setIssueinf(prominf);
		
		String version = patch.getVersion_name();
		if(StringUtils.isEmpty(version))
			version = defaultStr;
		this.setVersion(version);
		
		String realm = patch.getDomain_name();
		if(StringUtils.isEmpty(realm))
			realm = defaultStr;
		this.setRealm(realm);
		
		String module = patch.getModule_name();
		if(StringUtils.isEmpty(module))
			module = defaultStr;
		this.setModule(module);
		
		// Priority is shown by name, not by code: a value equal to the CRITICAL code becomes
		// CRITICAL's name, and so on down to LOW. Any value that matches none of the four codes
		// shows "--".
		String level = patch.getPriority();
		if(StringUtils.equals(PatchPriority.CRITICAL.getCode(), level)){
			level = PatchPriority.CRITICAL.getName();
		}else if(StringUtils.equals(PatchPriority.HIGH.getCode(), level)){
			level = PatchPriority.HIGH.getName();
		}else if(StringUtils.equals(PatchPriority.MIDDLE.getCode(), level)){
			level = PatchPriority.MIDDLE.getName();
		}else if(StringUtils.equals(PatchPriority.LOW.getCode(), level)){
			level = PatchPriority.LOW.getName();
		}else {
			level = defaultStr;
		}
		this.setLevel(level);
		
		
		String status =  patch.getInstall_state();
		// Unlike priority, a missing install state is not shown as "--". Empty text is treated
		// like the UNINSTALL code and displayed with UNINSTALL's name, and only a non-empty value
		// that matches none of the five codes falls to "--".
		if(StringUtils.isEmpty(status)||StringUtils.equals(PatchStatus.UNINSTALL.getCode(), status)){
			status = PatchStatus.UNINSTALL.getName();
		}else if(StringUtils.equals(PatchStatus.INSTALLED.getCode(), status)){
			status = PatchStatus.INSTALLED.getName();
		}else if(StringUtils.equals(PatchStatus.ROLLBACK.getCode(), status)){
			status = PatchStatus.ROLLBACK.getName();
		}else if(StringUtils.equals(PatchStatus.IGNORED.getCode(), status)){
			status = PatchStatus.IGNORED.getName();
		}else if(StringUtils.equals(PatchStatus.MANUALINSTALL.getCode(), status)){
			status = PatchStatus.MANUALINSTALL.getName();
		}else {
			status = defaultStr;
		}
		this.setStatus(status);
		
		
		String type = patch.getPatch_type();
		// Only the SPECIAL and COMMON codes get a name; every other value, empty included, shows
		// "--".
		if(StringUtils.equals(PatchType.SPECIAL.getCode(), type)){
			type = PatchType.SPECIAL.getName();
		}else if(StringUtils.equals(PatchType.COMMON.getCode(), type)){
			type = PatchType.COMMON.getName();
		}else{
			type = defaultStr;
		}
		this.setType(type);
		
		
		
		Integer deploy =  patch.getIs_needdeploy();
		// The null check must come first, because comparing an Integer with 1 unboxes it and would
		// throw on null. Only exactly 1 yields the first literal, while 0, any other number or
		// null yields the second.
		if(deploy!=null&&deploy==1){
			this.setDeploy("是");
		}else{
			this.setDeploy("否");
		}
		
		
		Integer safety = patch.getIs_safety();
		// Applies the same two-literal rule as the deploy flag, here to the safety flag.
		if(safety!=null&&safety==1){
			this.setIssp("是");
		}else{
			this.setIssp("否");
		}
		
		
		String sptype = patch.getSafety_type_name();
		if(StringUtils.isEmpty(sptype))
			sptype = defaultStr;
		this.setSptype(sptype);
		
		

		Integer necessary = patch.getIs_necessary();
		// Applies the same rule again to the necessity flag, so only 1 gives the first literal.
		if(necessary!=null&&necessary==1){
			this.setIsmp("是");
		}else{
			this.setIsmp("否");
		}
		
	
		// A present supply time is formatted by DateUtils.getDateString, while a null time shows
		// the placeholder instead of being passed on.
		Date ct = patch.getSupply_time();
		if(ct != null){
			this.setDate(DateUtils.getDateString(ct));
		}else {
			this.setDate(defaultStr);
		}
		
		String author = patch.getDeveloper();
		if(StringUtils.isEmpty(author))
			author = defaultStr;
		this.setAuthor(author);
		
		String dept = patch.getDeveloper_dept();
		if(StringUtils.isEmpty(dept))
			dept = defaultStr;
		this.setDept(dept);
		
		
		String direction = patch.getDirection();
		// Missing directions get a longer fixed message instead of the "--" placeholder used for
		// the other text fields.
		if(StringUtils.isEmpty(direction))
			direction = "暂无补丁使用说明信息"  ;
		this.setUsenote(direction);
		
		
		// The count is kept as text, so 42 becomes "42" through string concatenation. The null
		// check makes a missing count show "--" rather than the literal "null" that concatenation
		// would produce.
		Integer download =  patch.getDownload_count();
		if(download == null)
			this.setDownload(defaultStr);
		else {
			this.setDownload(download+"");
		}
		
		// Built from the same record after all the display values are set, so getPvo() gives
		// callers the data behind this row.
		PatchVO pvo = new PatchVO(patch);
		this.setPvo(pvo);
	}

}
