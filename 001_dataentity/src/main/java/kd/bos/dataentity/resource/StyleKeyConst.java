/*
 * Holds interface style keys as string constants, so code can name a style through a checked field
 * instead of a literal. Each value is the same text as its field name. The class has no state or
 * methods and is only read.
 */
package kd.bos.dataentity.resource;

/**
 * <p>
 * 模块名 ：平台
 * <p>
 * 界面样式key常量
 */

public class StyleKeyConst {

    /**
     * 头部主菜单按钮样式
     */
    public static final String HeadMenuButtonStyle = "HeadMenuButtonStyle";

    /**
     * 头部灰色系标准菜单按钮
     */
    public static final String HeadMenuGrayButtonStyle = "HeadMenuGrayButtonStyle";

    /**
     * 工作台图片功能按钮样式
     */
    public static final String ConsoleFunctionButtonStyle = "ConsoleFunctionButtonStyle";

    /**
     * 按钮功能全面样式
     */
    public static final String FullImageButtonStyle = "FullImageButtonStyle";

    /**
     * 蓝色按钮样式
     */
    public static final String BlueButtonStyle = "BlueButtonStyle";

    /**
     * 白色按钮样式
     */
    public static final String WhiteButtonStyle = "WhiteButtonStyle";

    /**
     * Orange button style, next to the blue and white button styles above. As with every other key
     * here, its value is its own field name.
     */
    public static final String OrangeButtonStyle = "OrangeButtonStyle";

    /**
     * 按钮显示串样式——图片链接类型
     */
    public static final String ImageHyperlinkButtonStyle = "ImageHyperlinkButtonStyle";

    /**
     * 按钮显示串样式——自定义对象类型
     */
    public static final String ObjectHyperlinkButtonStyle = "ObjectHyperlinkButtonStyle";

    /**
     * 按钮显示串样式——焦点链接类型
     */
    public static final String TextHyperlinkButtonStyle = "TextHyperlinkButtonStyle";

    /**
     * 按钮显示串样式——图片（仅图标）
     */
    public static final String OnlyImageHyperlinkButtonStyle = "OnlyImageHyperlinkButtonStyle";

    /**
     * 按钮显示串样式——图片（含下划线）
     */
    public static final String UnderlineImageHyperlinkButtonStyle = "UnderlineImageHyperlinkButtonStyle";

    /**
     * 按钮显示串样式——短邮图标
     */
    public static final String ShotMailImageHyperlinkButtonStyle = "ShotMailImageHyperlinkButtonStyle";

    /**
     * 按钮显示串样式——微博图标
     */
    public static final String ConsleWeiBoHyperlinkButtonStyle = "ConsleWeiBoHyperlinkButtonStyle";

    /**
     * 透明饼图样式
     */
    public static final String KDChartControlPieStyle = "KDChartControlPieStyle";

    /**
     * 透明柱状图样式
     */
    public static final String KDChartControlPillarStyle = "KDChartControlPillarStyle";

    /**
     * 堆积柱形图
     */
    public static final String KDChartControlStackStyle = "KDChartControlStackStyle";

    /**
     * 堆积条形图样式
     */
    public static final String KDChartControlBarStackedStyle = "KDChartControlBarStackedStyle";

    /**
     * 分组堆积图样式
     */
    public static final String KDChartControlSideBySideStackedStyle =
        "KDChartControlSideBySideStackedStyle";

    /**
     * 表单图表样式－单图
     */
    public static final String KDChartControlImageStyle = "KDChartControlImageStyle";

    /**
     * 工作台图表样式
     */
    public static final String KDChartControlConsoleImageStyle =
        "KDChartControlConsoleImageStyle";

    /**
     * 左侧竖向爬榜图
     */
    public static final String KDHRankingCustomChart = "KDHRankingCustomChart";

    /**
     * 顶部横向爬榜图
     */
    public static final String KDVRankingCustomChart = "KDVRankingCustomChart";

    /***
     * 环形进度条
     */
    public static final String KDProgressBarCircleStyle = "KDProgressBarCircleStyle";

    /**
     * “个人主页--计划”一级布局区域
     */
    public static final String KDLayoutContentStyle = "KDLayoutContentStyle";

    /**
     * “个人主页--计划”二级布局区域
     */
    public static final String KDLayoutSolutionStyle = "KDLayoutSolutionStyle";

    /**
     * “个人主页--计划”三级布局区域
     */
    public static final String KDLayoutTemplateStyle = "KDLayoutTemplateStyle";
	

}
