/*
 * Reflection helpers that gather the instance fields of a class and its superclasses and read one
 * field by name, private fields included.
 */
package nc.cloudinspect.service.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 对象反射工具
 */
public class ObjectUtils {
	private static Logger logger = LogManager.getLogger(ObjectUtils.class);

	/**
	 * 类的全部实例字段：本类在前，再依次加上各父类（如 BaseVO 的 def1..def5、ts），不含静态字段
	 */
	public static List<Field> getAllField(Class<?> clazz) {
		List<Field> fieldList = new ArrayList<Field>();
		// The loop ends at Object, or at null for interfaces and primitives. The order of
		// getDeclaredFields within one class is not guaranteed.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					fieldList.add(field);
				}
			}
		}
		return fieldList;
	}

	/**
	 * 按字段名取对象（含父类字段）的值，字段不存在或取值失败时返回 null
	 */
	public static Object getFieldValueByName(String fieldName, Object entity) {
		if (entity == null) {
			return null;
		}
		// Subclass fields come first in the list, so a subclass field wins over a parent field
		// with the same name.
		for (Field field : getAllField(entity.getClass())) {
			if (field.getName().equals(fieldName)) {
				try {
					field.setAccessible(true);
					return field.get(entity);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					return null;
				}
			}
		}
		return null;
	}
}
