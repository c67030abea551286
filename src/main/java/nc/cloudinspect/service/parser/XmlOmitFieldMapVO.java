package nc.cloudinspect.service.parser;

/**
 * A field of a VO class that XStream leaves out (XStream omitField).
 */
public class XmlOmitFieldMapVO {
	private String name = null;// 忽略的字段名称
	private Class<?> clazz = null;// 字段所属类

	public XmlOmitFieldMapVO(String name, Class<?> clazz) {
		this.name = name;
		this.clazz = clazz;
	}

	public String getName() {
		return name;
	}

	public Class<?> getClazz() {
		return clazz;
	}
}
