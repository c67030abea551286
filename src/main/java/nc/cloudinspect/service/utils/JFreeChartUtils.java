/*
 * Builds report pie charts with a white background, no outline and one 12-point SansSerif font for
 * the title, legend and labels.
 */
package nc.cloudinspect.service.utils;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.PieDataset;

/**
 * 报告图表工具（JFreeChart）
 */
public class JFreeChartUtils {
	private static final Font FONT = new Font("SansSerif", Font.PLAIN, 12);

	/**
	 * 饼图：各扇区依数据集顺序取 colorList 中的颜色，标签为“名称：数量（百分比）”，图例在下方
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static JFreeChart createPieChart(String title, PieDataset dataset, List<Color> colorList) {
		// The flags turn on the legend and leave tooltips and URLs off. getLegend below depends on
		// the legend being created.
		JFreeChart chart = ChartFactory.createPieChart(title, dataset, true, false, false);
		chart.setBackgroundPaint(Color.WHITE);
		chart.getTitle().setFont(FONT);
		chart.getLegend().setItemFont(FONT);
		PiePlot plot = (PiePlot) chart.getPlot();
		plot.setBackgroundPaint(Color.WHITE);
		plot.setOutlineVisible(false);
		plot.setLabelFont(FONT);
		plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}：{1}（{2}）"));
		// The loop stops at the shorter of the two. For example, with 4 sections and 3 colors, the
		// fourth section keeps JFreeChart's default paint.
		for (int i = 0; i < dataset.getItemCount() && i < colorList.size(); i++) {
			plot.setSectionPaint(dataset.getKey(i), colorList.get(i));
		}
		return chart;
	}
}
