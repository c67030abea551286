/*
 * Hands Excel export to the Builder passed in at construction, and opens a finished report with
 * the system's default application. Lombok's @Data also generates a setter for the builder.
 */
package nc.cloudinspect.ui.utils;

import java.awt.Desktop;
import java.io.File;
import java.io.OutputStream;
import java.util.Collection;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
public class Director {
	private Logger logger = LogManager.getLogger(getClass());
	
	private Builder biulder;
	
	public Director(Builder biulder) {
		this.biulder = biulder;
	}
	
	public void exportExcel(String title, Class<?> pojoClass, Collection<?> dataset, OutputStream out, String[] footer)
            throws Exception {
		biulder.exportExcel(title, pojoClass, dataset, out, footer);
	}

	
	/*	
	 * 打开报告 @param file
	 */
	public void openFile(String file) {
		/*调用系统默认程序打开指定文件。*/		
		logger.debug(file);		
		// Failures, such as a missing file, no associated program or no desktop support, are
		// logged rather than thrown.
		try {													
			Desktop.getDesktop().open(new File(file));				
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} 
	}
}
