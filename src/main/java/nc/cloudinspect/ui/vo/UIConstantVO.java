/*
 * Holds fixed UI settings shared across screens: main window, alert and registration dialog sizes,
 * table row height and offset, two web colors, the table operation-button id, and Chinese captions
 * for company and organization codes and names. WIDTH and HEIGHT are not final, so code may
 * reassign the main window size.
 */
package nc.cloudinspect.ui.vo;

import javafx.scene.paint.Color;

/**
 * @description UI-常量配置
 */
public class UIConstantVO {

    /**
     * UI界面 宽度
     */
    public static double WIDTH = 1080;

    /**
     * UI界面 高度
     */
    public static double HEIGHT = 700;

    /**
     * 弹出框 宽度
     */
    public static final double ALERT_WIDTH = 450;

    /**
     * 弹出框 高度
     */
    public static final double ALERT_HEIGHT = 220;

    /**
     * 注册框 宽度
     */
    public static final double REGISTER_WIDTH = 600;

    /**
     * 注册框 高度
     */
    public static final double REGISTER_HEIGHT = 420;

    /**
     * 表格-高度
     */
    public static final double TABLECELLHEIGHT = 35.5;

    /**
     * 偏移-高度
     */
    public static final int OFFSETHEIGHT = 20;

    /**
     * 颜色：深灰
     */
    public static final Color COLOR_B = Color.web("#222222");

    /**
     * 颜色：红色
     */
    public static final Color COLOR_R = Color.web("#ED6363");

    /**
     * 表格操作按钮的id
     */
    public static final String OPTBTNID = "optBtn";
    // TODO 多语化处理
    public static final String orgcode5 = "公司编码";
    public static final String orgname5 = "公司名称";
    /**
     * The 6 pair labels organizations; the 5 pair above labels companies.
     */
    public static final String orgcode6 = "组织编码";
    public static final String orgname6 = "组织名称";
}
