package nc.cloudinspect.ui.utils;

import java.io.OutputStream;
import java.util.Collection;

/**
 * Steps for building an Excel export. Director delegates only exportExcel to it.
 */
public interface Builder {	
	/**
	 * 创建表头方法
	 * @throws Exception
	 */
	public void builderHeader(String header) throws Exception;
	
	/**
	 * 创建内容主题
	 * @throws Exception
	 */
	public void biulderBody(Collection<?> dataset,OutputStream out) throws Exception;
	
	
	/**
	 * 创建脚注行
	 * @param footer
	 * @throws Exception
	 */
	public void biuderFooter(String[] footer) throws Exception;
	
	/**
	 * 导出Excel
	 * @throws Exception
	 */
	public void exportExcel(String title, Class<?> pojoClass, Collection<?> dataset, OutputStream out, String[] footer)
            throws Exception;

}
