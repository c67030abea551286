/*
 * Walks an object graph by reflection and collects XStream alias information into one XmlToVOMap:
 * class aliases, field aliases and implicit-collection item names. parserObjectAnnotation handles
 * a single value and fans out over collection elements and over map keys and values.
 * parserFieldsAnnotation visits each declared field of a plain object and calls back into
 * parserObjectAnnotation, so the two methods recurse into each other. Every nested result is
 * merged into its caller's map in visiting order, and duplicates are not removed.
 */
package nc.cloudinspect.service.parser;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class XmlBeanAnnotationMap {

	/**
	 * Objects on the current recursion path; meeting one again returns null instead of recursing
	 * forever. It is shared by all calls on one instance and shrinks again as each call unwinds.
	 * Membership uses equals, so equal but distinct objects also count as repeats.
	 */
	private Collection<Object> cyclicChecker = new ArrayList<Object>();

	public XmlToVOMap parserObjectAnnotation(Object obj) throws Exception {
		if (obj == null) {
			return null;
		}
		XmlToVOMap xmlTovoMap = new XmlToVOMap();
		XmlToVOMap tempxmlTovoMap = new XmlToVOMap();
		XStreamAlias tagName = null;
		String elementName = null;
		if (cyclicChecker.contains(obj)) {
			return null;
		}
		cyclicChecker.add(obj);
		if (obj instanceof Collection) { // 处理List,Set

			Iterator<?> i = ((Collection<?>) obj).iterator();
			while (i.hasNext()) {
				tempxmlTovoMap = parserObjectAnnotation(i.next());
				if (tempxmlTovoMap == null) {
					continue;
				}
				addClassMapToList(tempxmlTovoMap, xmlTovoMap);
			}
		} else if (obj instanceof Map) { // 处理Map
			Iterator<?> i = ((Map<?, ?>) obj).keySet().iterator();
			while (i.hasNext()) {
				Object key = i.next();
				tempxmlTovoMap = parserObjectAnnotation(key);
				if (tempxmlTovoMap == null) {
				} else {
					addClassMapToList(tempxmlTovoMap, xmlTovoMap);
				}
				tempxmlTovoMap = parserObjectAnnotation(((Map<?, ?>) obj).get(key));
				if (tempxmlTovoMap == null) {
					continue;
				}
				addClassMapToList(tempxmlTovoMap, xmlTovoMap);
			}
		} else {
			// Class-level alias: a non-empty XStreamAlias value becomes the element name for this
			// class.
			tagName = (XStreamAlias) obj.getClass().getAnnotation(XStreamAlias.class);
			if (tagName != null && tagName.value().length() > 0) {
				elementName = tagName.value();
			}

			// 类未声明别名注解
			if (tagName == null || elementName.length() == 0) {
				// Without a class alias and without XStreamImplicit, the class is recorded under
				// its fully qualified name and its fields are not visited. This also covers values
				// such as String that are reached through fields.
				XStreamImplicit ignoreTagName = (XStreamImplicit) obj.getClass().getAnnotation(XStreamImplicit.class);
				if (ignoreTagName == null) {
					xmlTovoMap.addClassMapToList(new XmlClassMapVO(obj.getClass().getName(), obj.getClass()));
					cyclicChecker.remove(obj);
					return xmlTovoMap;
				}
				// An XStreamImplicit item name is recorded as an omit entry for this class, and
				// processing continues to the fields.
				if (ignoreTagName.itemFieldName().length() > 0) {
					XmlOmitFieldMapVO ignoretag = new XmlOmitFieldMapVO(ignoreTagName.itemFieldName(), obj.getClass());
					xmlTovoMap.addOmitFieldMapToList(ignoretag);
				}
			}
			// On this path elementName is null when the class carries XStreamImplicit but no
			// alias.
			xmlTovoMap.addClassMapToList(new XmlClassMapVO(elementName, obj.getClass()));
			tempxmlTovoMap = parserFieldsAnnotation(obj);
			if (tempxmlTovoMap == null) {
			} else {
				this.addClassMapToList(tempxmlTovoMap, xmlTovoMap);
			}
		}

		// Removing the object once it is done lets it be mapped again when it is reached through a
		// different branch.
		cyclicChecker.remove(obj);

		return xmlTovoMap;
	}

	/**
	 * 获取映射关系
	 * 
	 * @param obj
	 *            Object
	 * @return XmlToVOMap 映射
	 */
	public XmlToVOMap parserFieldsAnnotation(Object obj) throws Exception {

		XmlToVOMap xmlTovoMap = new XmlToVOMap();
		XmlToVOMap tempxmlTovoMap = new XmlToVOMap();
		// getDeclaredFields returns only the fields declared on this class, so inherited fields
		// are not mapped.
		Field[] fildes = obj.getClass().getDeclaredFields();
		XmlFieldMapVO xmlFieldMapVo = null;
		// A field alias produces a field entry of alias, owning class and field name; only fields
		// without XStreamAlias are checked for XStreamImplicit.
		for (Field field : fildes) {
			XStreamAlias fieldAnnotation = (XStreamAlias) field.getAnnotation(XStreamAlias.class);
			if (fieldAnnotation != null) {
				if (fieldAnnotation.value().length() > 0) {
					xmlFieldMapVo = new XmlFieldMapVO(fieldAnnotation.value(), obj.getClass(), field.getName());
					xmlTovoMap.addFieldMapList(xmlFieldMapVo);
				}
			} else {
				XStreamImplicit ignoreTagName = (XStreamImplicit) field.getAnnotation(XStreamImplicit.class);
				if (ignoreTagName != null && ignoreTagName.itemFieldName().length() > 0) {
					XmlOmitFieldMapVO ignoretag = new XmlOmitFieldMapVO(ignoreTagName.itemFieldName(), obj.getClass());
					xmlTovoMap.addOmitFieldMapToList(ignoretag);
				}
			}
			field.setAccessible(true);
			// For collection and map fields the runtime contents are ignored. Each generic type
			// argument, for example Foo in List<Foo>, is instantiated through its no-argument
			// constructor and that sample is parsed, so element types are mapped even when the
			// collection is empty. A raw type has no arguments and adds nothing.
			if (field.get(obj) instanceof Collection || field.get(obj) instanceof Map) {
				Field field1 = obj.getClass().getDeclaredField(field.getName());
				ParameterizedType paratype = null;
				if (field1.getGenericType() instanceof ParameterizedType) {
					paratype = (ParameterizedType) field1.getGenericType();
				}
				Type[] types = paratype == null ? new Type[0] : paratype.getActualTypeArguments();
				for (Type type : types) {
					@SuppressWarnings("rawtypes")
					Class clazz = (Class) type;
					tempxmlTovoMap = parserObjectAnnotation(clazz.getDeclaredConstructor().newInstance());
					if (tempxmlTovoMap == null) {
						continue;
					}
					this.addClassMapToList(tempxmlTovoMap, xmlTovoMap);
				}
			} else {
				// Other values are parsed directly; a null field value makes
				// parserObjectAnnotation return null and is skipped.
				tempxmlTovoMap = parserObjectAnnotation(field.get(obj));
				if (tempxmlTovoMap == null) {
					continue;
				}
				this.addClassMapToList(tempxmlTovoMap, xmlTovoMap);
			}
		}
		return xmlTovoMap;
	}

	/**
	 * 将解析注释的整合结果添加到映射中间对象
	 * 
	 * @param tempxmlTovoMap
	 *            XmlToVOMap
	 * @param xmlTovoMap
	 *            XmlToVOMap
	 */
	private void addClassMapToList(XmlToVOMap tempxmlTovoMap, XmlToVOMap xmlTovoMap) {

		// Copies all three lists from the nested result into the target, keeping their order; null
		// or empty lists are skipped.
		if (tempxmlTovoMap != null && tempxmlTovoMap.getClassMapList() != null && tempxmlTovoMap.getClassMapList().size() > 0) {
			for (XmlClassMapVO vo : tempxmlTovoMap.getClassMapList()) {
				xmlTovoMap.addClassMapToList(vo);
			}
		}

		if (tempxmlTovoMap != null && tempxmlTovoMap.getFieldMapList() != null && tempxmlTovoMap.getFieldMapList().size() > 0) {
			this.addFieldMapList(tempxmlTovoMap, xmlTovoMap);
		}
		if (tempxmlTovoMap != null && tempxmlTovoMap.getOmitFieldMapList() != null && tempxmlTovoMap.getOmitFieldMapList().size() > 0) {
			this.addIgnoreTagToList(tempxmlTovoMap, xmlTovoMap);
		}
	}

	/**
	 * 表示需要忽略的指定标签级
	 */
	private void addIgnoreTagToList(XmlToVOMap tempxmlTovoMap, XmlToVOMap xmlTovoMap) {
		for (XmlOmitFieldMapVO vo : tempxmlTovoMap.getOmitFieldMapList()) {
			xmlTovoMap.addOmitFieldMapToList(vo);
		}
	}

	/**
	 * 类属性注释保存到映射
	 */
	private void addFieldMapList(XmlToVOMap tempxmlTovoMap, XmlToVOMap xmlTovoMap) {
		for (XmlFieldMapVO vo : tempxmlTovoMap.getFieldMapList()) {
			xmlTovoMap.addFieldMapList(vo);
		}
	}
}
