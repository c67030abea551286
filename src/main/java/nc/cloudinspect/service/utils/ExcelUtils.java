/*
 * Helpers for .xlsx output. getXSSFWorkbook opens an existing file or starts an empty workbook.
 * writeArrayToExcel fills a sheet of a streaming SXSSFWorkbook from a two-dimensional array, and
 * writeWorkbook saves that workbook and then disposes of it. Every sheet must be filled before
 * writeWorkbook is called, because the workbook cannot be used after it returns.
 */
package nc.cloudinspect.service.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel(.xlsx) 导出工具，配合 SXSSF 流式工作簿使用
 */
public class ExcelUtils {

	/**
	 * 取 .xlsx 工作簿：文件已存在则读入，否则新建空工作簿
	 */
	public static XSSFWorkbook getXSSFWorkbook(String filePath) throws IOException {
		File file = new File(filePath);
		if (!file.exists()) {
			return new XSSFWorkbook();
		}
		// The input stream is closed by try-with-resources once POI has parsed the file. A file
		// that is not valid .xlsx surfaces as an exception to the caller.
		try (InputStream in = new FileInputStream(file)) {
			return new XSSFWorkbook(in);
		}
	}

	/**
	 * 二维数组写入工作表：第 0 行为表头（加粗），数字写为数值单元格，null 留空，其余写文本
	 */
	public static void writeArrayToExcel(SXSSFWorkbook wb, Sheet sheet, int rows, int cols, Object[][] value) {
		// Only one bold style is created per call, and every header cell shares it.
		Font font = wb.createFont();
		font.setBold(true);
		CellStyle titleStyle = wb.createCellStyle();
		titleStyle.setFont(font);
		for (int i = 0; i < rows; i++) {
			Row row = sheet.createRow(i);
			for (int j = 0; j < cols; j++) {
				Cell cell = row.createCell(j);
				// rows and cols must not exceed the array's dimensions, or value[i][j] throws
				// ArrayIndexOutOfBoundsException.
				Object v = value[i][j];
				if (v instanceof Number) {
					cell.setCellValue(((Number) v).doubleValue());
				} else if (v != null) {
					cell.setCellValue(v.toString());
				}
				if (i == 0) {
					cell.setCellStyle(titleStyle);
				}
			}
		}
	}

	/**
	 * 工作簿写出到文件，并清理 SXSSF 的临时文件
	 */
	public static void writeWorkbook(SXSSFWorkbook wb, String filePath) throws IOException {
		try (OutputStream out = new FileOutputStream(filePath)) {
			wb.write(out);
		} finally {
			// dispose runs even when writing fails, so the streaming workbook's temporary files
			// are removed in both cases.
			wb.dispose();
		}
	}
}
