/*
 * Turns one PatchRecordVO into a table row made of JavaFX string properties, whose names match the
 * column key constants. The record constructor fills every column. Blank text becomes the "--"
 * placeholder, and numeric status, type and sync codes become enum display names. The handle time
 * is formatted as a date string. A PatchVO built from the same record is kept beside the display
 * strings. Each column has three accessors: a plain getter, a property accessor for binding, and
 * two setters.
 */
package nc.cloudinspect.ui.vo;

import java.util.Date;

import javafx.beans.property.SimpleStringProperty;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.enums.PatchStatus;
import nc.cloudinspect.service.enums.PatchType;
import nc.cloudinspect.service.enums.SyncStatus;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.PatchVO;

public class PatchRecordTableVO {

	//用于设置table的id字段
	public static String ID = "id";
	//用于设置table的name字段
	public static String NAME = "name";
	//用于设置table的code字段
	public static String CODE = "code";
	//用于设置table的status字段
	public static String STATUS = "status";
	//用于设置table的deploy字段
	public static String DEPLOY = "deploy";
	//用于设置table的type字段
	public static String TYPE = "type";
	//用于设置table的issp字段
	public static String ISSP = "issp";
	//用于设置table的ismp字段
	public static String ISMP = "ismp";
	//用于设置table的source字段
	public static String SOURCE = "source";
	//用于设置table的date字段
	public static String DATE = "date";
	//用于设置table的sync字段
	public static String SYNC = "sync";
	
	//id
	private SimpleStringProperty id = new SimpleStringProperty();
	//name
	private SimpleStringProperty name = new SimpleStringProperty();
	//code
	private SimpleStringProperty code = new SimpleStringProperty();
	//status
	private SimpleStringProperty status = new SimpleStringProperty();
	//deploy
	private SimpleStringProperty deploy = new SimpleStringProperty();
	//type
	private SimpleStringProperty type = new SimpleStringProperty();
	//issp
	private SimpleStringProperty issp = new SimpleStringProperty();
	//ismp
	private SimpleStringProperty ismp = new SimpleStringProperty();
	//source
	private SimpleStringProperty source = new SimpleStringProperty();
	//date
	private SimpleStringProperty date = new SimpleStringProperty();
	//sync
	private SimpleStringProperty sync = new SimpleStringProperty();
	
	/**
	 * Set only by the record constructor or setPvo; it stays null after the no-arg constructor.
	 */
	private PatchVO pvo;
	
	//用于无数据显示
	private String defaultStr = "--";


	public String getId() {
		return id.get();
	}


	/**
	 * Returns the live property object, so a table cell bound to it updates whenever setId(String)
	 * changes the value.
	 */
	public SimpleStringProperty idProperty() {
		return id;
	}


	public void setId(String id) {
		this.id.set(id);
	}
	
	/**
	 * Swaps the whole property object rather than its value; a binding attached to the previous
	 * property keeps watching the old object and misses later changes. The other property-typed
	 * setters behave the same way.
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

	public String getSource() {
		return source.get();
	}

	public SimpleStringProperty sourceProperty() {
		return source;
	}


	public void setSource(String source) {
		this.source.set(source);
	}

	public void setSource(SimpleStringProperty source) {
		this.source = source;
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


	public String getSync() {
		return sync.get();
	}


	public SimpleStringProperty syncProperty() {
		return sync;
	}


	public void setSync(String sync) {
		this.sync.set(sync);
	}

	public void setSync(SimpleStringProperty sync) {
		this.sync = sync;
	}


	public PatchVO getPvo() {
		return pvo;
	}


	public void setPvo(PatchVO pvo) {
		this.pvo = pvo;
	}


	/**
	 * Leaves every property holding null and pvo null until setters are called.
	 */
	public PatchRecordTableVO() {
		super();
	}

	/**
	 * Dereferences patch at once, so it must be non-null; the id is copied as is, with no
	 * placeholder.
	 */
	public PatchRecordTableVO(PatchRecordVO patch) {
		this();
		//id
		this.setId(patch.getPatchpk());
		//name
		String name = patch.getPatchname();
		// An empty name, as judged by StringUtils.isEmpty, shows "--" rather than a blank cell.
		if(StringUtils.isEmpty(name)) {
			name = this.defaultStr;
		}
		this.setName(name);
		//code
		String code = patch.getPatchcode();
		if(StringUtils.isEmpty(code)) {
			code = this.defaultStr;
		}
		this.setCode(code);
		//status
		int status = patch.getPatchstatus();
		
		// Codes 0 to 6 map to PatchStatus names; for example 2 shows ROLLBACK's name, while any
		// other value, such as 7 or -1, shows "--".
		if(status == 1)
			this.setStatus(PatchStatus.INSTALLED.getName());
		else if(status == 2)
			this.setStatus(PatchStatus.ROLLBACK.getName());
		else if(status == 3)
			this.setStatus(PatchStatus.IGNORED.getName());
		else if(status == 4)
			this.setStatus(PatchStatus.MANUALINSTALL.getName());
		else if(status == 5)
			this.setStatus(PatchStatus.SCHEMERESOLVED.getName());
		else if(status == 6)
			this.setStatus(PatchStatus.MARKINSTALL.getName());
		else if(status == 0)
			this.setStatus(PatchStatus.UNINSTALL.getName());
		else
			this.setStatus(this.defaultStr);
		//deploy
		String deploy = patch.getNeeddeploy();
		// An empty deploy flag is shown as "否" (no), not as the "--" placeholder.
		if(StringUtils.isEmpty(deploy)) {
			deploy = "否";
		}
		this.setDeploy(deploy);
		//type
		int type = patch.getPatchType();
		
		// Only 1 (special) and 2 (common) have names; every other type code shows "--".
		if(type == 1)
			this.setType(PatchType.SPECIAL.getName());
		else if(type == 2)
			this.setType(PatchType.COMMON.getName());
		else
			this.setType(this.defaultStr);
		//issp
		this.setIssp(patch.getIssp());
		//ismp
		this.setIsmp(patch.getIsmp());
		//source
		String source = patch.getInstallgenerate();
		// The source column reads the install-generation field, with an empty value shown as "--".
		if(StringUtils.isEmpty(source)) {
			source = this.defaultStr;
		}
		this.setSource(source);
		//date
		Date date = patch.getHandletime();
		// A null handle time shows "--"; otherwise DateUtils.getDateString formats it.
		if(date!=null) {
			this.setDate(DateUtils.getDateString(date));
		} else {
			this.setDate(this.defaultStr);
		}
		//sync
		int sync = patch.getSynchronizeflag();
		// Only a flag of exactly 1 counts as synchronized; 0 or any unexpected code shows NO's
		// description.
		if(sync == 1) {
			this.setSync(SyncStatus.YES.getDesc());
		} else {
			this.setSync(SyncStatus.NO.getDesc());
		}
		
		//pvo
		PatchVO pvo = new PatchVO(patch);
		// Keeps a PatchVO built from the same record, so code holding a row can reach more than
		// its display strings through getPvo.
		this.setPvo(pvo);
	}


	
}
