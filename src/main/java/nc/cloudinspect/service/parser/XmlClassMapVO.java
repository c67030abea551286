/*
 * Holds one tag-to-class pairing. For classes without an alias, XmlBeanAnnotationMap uses the
 * fully qualified class name as the tag, and it can also store a null tag.
 */
package nc.cloudinspect.service.parser;

public class XmlClassMapVO {
	private String tagName = null;// 标签名称
	private Class<?> voClazz = null;

	public XmlClassMapVO() {
		super();
	}

	public XmlClassMapVO(String tagName, Class<?> clazz) {
		this.tagName = tagName;
		this.voClazz = clazz;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public Class<?> getVoClazz() {
		return voClazz;
	}

	public void setVoClazz(Class<?> voClazz) {
		this.voClazz = voClazz;
	}
}
