package nc.cloudinspect.service.parser;

/**
 * Maps an XML tag to a field of a VO class (XStream aliasField).
 */
public class XmlFieldMapVO {
	private String tagName = null;// 标签名称
	private Class<?> fieldClazz = null;// 字段所属类
	private String fieldName = null;// 字段名称

	public XmlFieldMapVO(String tagName, Class<?> fieldClazz, String fieldName) {
		this.tagName = tagName;
		this.fieldClazz = fieldClazz;
		this.fieldName = fieldName;
	}

	public String getTagName() {
		return tagName;
	}

	public Class<?> getFieldClazz() {
		return fieldClazz;
	}

	public String getFieldName() {
		return fieldName;
	}
}
