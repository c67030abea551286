/*
 * exportExcel is the entry point. It collects the class's @Excel fields into the shared fields
 * list, then calls builderHeader, biulderBody and biuderFooter, and then writes the workbook to
 * the stream. All three append rows at the shared rowIndex, so they must run in that order. The
 * header and body take their columns from fields, so calling them before exportExcel has filled it
 * yields no columns.
 */
package nc.cloudinspect.ui.utils;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 导出Excel(.xls)的Builder：列取自数据类中带@Excel注解的字段（按声明顺序），
 * 依次生成标题行、列头行、数据行和脚注行
 */
public class ExcelBiulder implements Builder {

	private HSSFWorkbook workbook;

	private HSSFSheet sheet;

	/** 导出列 */
	private List<Field> fields = new ArrayList<Field>();

	/** 下一行的行号 */
	private int rowIndex = 0;

	public ExcelBiulder(String sheetName) {
		this.workbook = new HSSFWorkbook();
		this.sheet = workbook.createSheet(sheetName);
	}

	/**
	 * 标题行（跨全部列）及列头行
	 */
	@Override
	public void builderHeader(String header) throws Exception {
		// One bold style is shared by the title cell and every column-header cell.
		HSSFCellStyle style = workbook.createCellStyle();
		HSSFFont font = workbook.createFont();
		font.setBold(true);
		style.setFont(font);
		if (StringUtils.isNotEmpty(header)) {
			HSSFCell titleCell = sheet.createRow(rowIndex).createCell(0);
			titleCell.setCellValue(header);
			titleCell.setCellStyle(style);
			// The title is merged across columns 0 to fields.size()-1; with one column or none, no
			// region is added.
			if (fields.size() > 1) {
				sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, 0, fields.size() - 1));
			}
			rowIndex++;
		}
		HSSFRow row = sheet.createRow(rowIndex++);
		for (int i = 0; i < fields.size(); i++) {
			// Each entry in fields carries the annotation, since exportExcel adds only annotated
			// fields.
			Excel excel = fields.get(i).getAnnotation(Excel.class);
			HSSFCell cell = row.createCell(i);
			cell.setCellValue(excel.exportName());
			cell.setCellStyle(style);
			// POI widths are in 1/256 of a character, capped here at 255 characters; for example,
			// exportFieldWidth 60 gives 15360.
			sheet.setColumnWidth(i, Math.min(excel.exportFieldWidth(), 255) * 256);
		}
	}

	/**
	 * 数据行，每个对象一行；out不为空时随后写出工作簿
	 */
	@Override
	public void biulderBody(Collection<?> dataset, OutputStream out) throws Exception {
		// Dates are written as formatted text in this pattern, not as Excel date cells.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (dataset != null) {
			for (Object obj : dataset) {
				HSSFRow row = sheet.createRow(rowIndex++);
				for (int i = 0; i < fields.size(); i++) {
					Object value = getValue(obj, fields.get(i));
					HSSFCell cell = row.createCell(i);
					if (value == null) {
						cell.setCellValue("");
					} else if (value instanceof Number) {
						// Every Number becomes a numeric cell through doubleValue, so long values
						// beyond 2^53 lose precision.
						cell.setCellValue(((Number) value).doubleValue());
					} else if (value instanceof Date) {
						cell.setCellValue(df.format((Date) value));
					} else {
						cell.setCellValue(value.toString());
					}
				}
			}
		}
		// exportExcel passes null here, so the workbook is written once, after the footer.
		if (out != null) {
			workbook.write(out);
		}
	}

	/**
	 * 脚注行，每个元素一列
	 */
	@Override
	public void biuderFooter(String[] footer) throws Exception {
		if (footer == null || footer.length == 0) {
			return;
		}
		HSSFRow row = sheet.createRow(rowIndex++);
		for (int i = 0; i < footer.length; i++) {
			row.createCell(i).setCellValue(footer[i]);
		}
	}

	@Override
	public void exportExcel(String title, Class<?> pojoClass, Collection<?> dataset, OutputStream out, String[] footer)
			throws Exception {
		// fields is rebuilt from pojoClass on each call.
		fields.clear();
		for (Field field : pojoClass.getDeclaredFields()) {
			if (field.isAnnotationPresent(Excel.class)) {
				// Lets field.get in getValue read private fields.
				field.setAccessible(true);
				fields.add(field);
			}
		}
		builderHeader(title);
		biulderBody(dataset, null);
		biuderFooter(footer);
		// out must not be null here; it is flushed but not closed, so the caller owns the stream.
		workbook.write(out);
		out.flush();
	}

	/**
	 * 字段值；exportConvertSign为1时取getXxxConvert()的返回值
	 */
	private Object getValue(Object obj, Field field) throws Exception {
		// Example: for a field named status, getStatusConvert() is called; getMethod finds only
		// public no-argument methods, and a missing one throws NoSuchMethodException.
		if (field.getAnnotation(Excel.class).exportConvertSign() == 1) {
			String name = field.getName();
			return obj.getClass().getMethod("get" + StringUtils.capitalize(name) + "Convert").invoke(obj);
		}
		return field.get(obj);
	}
}
