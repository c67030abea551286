package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

/**
 * 启用模块信息
 *
 */
public class EnabledModulesInfoVO {

	/**
	 * One row of code, name and modules. Each constant holds its field name, which is also the
	 * JSON key the rows are written and read back under.
	 */
	public static String CODE = "code";
	public static String NAME = "name";
	public static String MODULES = "modules";

	private SimpleStringProperty code = new SimpleStringProperty();
	private SimpleStringProperty name = new SimpleStringProperty();
	private SimpleStringProperty modules = new SimpleStringProperty();

	public String getCode() {
		return code.get();
	}

	public void setCode(String code) {
		this.code.set(code);
	}

	public String getName() {
		return name.get();
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public String getModules() {
		return modules.get();
	}

	public void setModules(String modules) {
		this.modules.set(modules);
	}
}
