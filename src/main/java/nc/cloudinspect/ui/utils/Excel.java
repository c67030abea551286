/*
 * Field-level marker kept at runtime so that export code can read it by reflection; all four
 * elements must be given, since none has a default.
 */
package nc.cloudinspect.ui.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Excel {
	/**
	 * 导出的标题
	 * @return
	 */
	String exportName();
	
	/**
	 * 导出宽度
	 * @return
	 */
	int exportFieldWidth();
	
	/**
	 * 导出格式
	 * @return
	 */
	int exportConvertSign();
	
	/**
	 * 导入格式
	 */
	int importConvertSign();
}
