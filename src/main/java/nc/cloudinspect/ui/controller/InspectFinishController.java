package nc.cloudinspect.ui.controller;

/**
 * 体检结果详情（fxml/InspectFinish.fxml）
 */
public class InspectFinishController {

	// 体检记录ID
	public static Long recordid;
	// true：体检完成后直接查看；false：从历史记录查看
	public static boolean flag;
}
