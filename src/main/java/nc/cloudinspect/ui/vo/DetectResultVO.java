/*
 * Holds one row of a file consistency or conflict check, all as strings: both sides' IPs, paths,
 * sizes and modification times, a result description and a status. Lombok generates the accessors
 * and both constructors. The @Excel marks are what ExcelBiulder reads to export the rows.
 */
package nc.cloudinspect.ui.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import nc.cloudinspect.ui.utils.Excel;

/**
 * 文件一致性/冲突检测结果，一行对应一个文件；字段顺序即全参构造器参数顺序和导出列顺序
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DetectResultVO {

	/**
	 * exportConvertSign 0 makes ExcelBiulder read the field itself rather than a getXxxConvert
	 * method; exportFieldWidth is the column width in characters.
	 */
	@Excel(exportName = "序号", exportFieldWidth = 6, exportConvertSign = 0, importConvertSign = 0)
	private String rowNum;

	@Excel(exportName = "本方IP", exportFieldWidth = 16, exportConvertSign = 0, importConvertSign = 0)
	private String serverIp;

	@Excel(exportName = "对方IP", exportFieldWidth = 16, exportConvertSign = 0, importConvertSign = 0)
	private String otherSideIp;

	@Excel(exportName = "文件名称", exportFieldWidth = 30, exportConvertSign = 0, importConvertSign = 0)
	private String fileName;

	@Excel(exportName = "本方文件路径", exportFieldWidth = 60, exportConvertSign = 0, importConvertSign = 0)
	private String filePath;

	@Excel(exportName = "对方文件路径", exportFieldWidth = 60, exportConvertSign = 0, importConvertSign = 0)
	private String otherfilePath;

	@Excel(exportName = "对比结果描述", exportFieldWidth = 30, exportConvertSign = 0, importConvertSign = 0)
	private String description;

	/**
	 * Sizes are strings, so the exported cells are text and Excel will not sum them.
	 */
	@Excel(exportName = "本方文件大小", exportFieldWidth = 14, exportConvertSign = 0, importConvertSign = 0)
	private String fileLen;

	@Excel(exportName = "对方文件大小", exportFieldWidth = 14, exportConvertSign = 0, importConvertSign = 0)
	private String otherfileLen;

	/**
	 * Times are strings and are exported as they are, not through ExcelBiulder's date pattern.
	 */
	@Excel(exportName = "本方文件最后修改时间", exportFieldWidth = 20, exportConvertSign = 0, importConvertSign = 0)
	private String lastModifyTime;

	@Excel(exportName = "对方文件最后修改时间", exportFieldWidth = 20, exportConvertSign = 0, importConvertSign = 0)
	private String otherlastModifyTime;

	@Excel(exportName = "状态", exportFieldWidth = 10, exportConvertSign = 0, importConvertSign = 0)
	private String status;

}
