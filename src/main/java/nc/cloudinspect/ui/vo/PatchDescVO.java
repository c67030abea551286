package nc.cloudinspect.ui.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

/**
 * 补丁介绍
 */
@Data
@XStreamAlias("patchDesc")
public class PatchDescVO {

    /**
     * 补丁唯一标识
     */
    @XStreamAlias("pk_patch")
    private String pk_patch;
    /**
     * 补丁名称
     */
    @XStreamAlias("patchName")
    private String patchName;

    /**
     * 补丁编号
     */
    @XStreamAlias("patchCode")
    private String patchCode;

    /**
     * Patch版本
     */
    @XStreamAlias("version")
    private String version;


    /**
     * 补丁模块id
     */
    @XStreamAlias("pk_module")
    private String pk_module;

    /**
     * 补丁模块号
     */
    @XStreamAlias("module")
    private String module;

    /**
     * 补丁类型
     */
    @XStreamAlias("patchType")
    private String patchType;


    /**
     * 补丁优先级
     */
    @XStreamAlias("priority")
    private String priority;

    /**
     * 开发人员
     */
    @XStreamAlias("developer")
    private String developer;

    /**
     * 开发人员所属部门
     */
    @XStreamAlias("department")
    private String department;

    /**
     * Patch创建时间
     */
    @XStreamAlias("createTime")
    private String createTime;

    /**
     * Patch描述
     */
    @XStreamAlias("promdesc")
    private String promdesc;

/**
     * 是否包含源代码
     */
    @XStreamAlias("hassrc")
    private String hassrc;

    /**
     * 向前兼容，向后兼容
     */
    @XStreamAlias("direction")
    private String direction;

    /**
     * 补丁来源
     */
    @XStreamAlias("patchSource")
    private String patchSource;


    /**
     * Patch是否必须打补丁
     */
    @XStreamAlias("isNecessary")
    private String isNecessary;

    /**
     * 补丁是否安全
     */
    @XStreamAlias("isSafety")
    private String isSafety;

    /**
     * 外部系统号
     */
    @XStreamAlias("extsysNO")
    private String extsysNO;

    /**
     * 安装包生成方式
     */
    @XStreamAlias("installGenerate")
    private String installGenerate;


    /**
     * 补丁交付时间
     */
    @XStreamAlias("supplyTime")
    private String supplyTime;

    /**
     * 功能验证信息
     */
    @XStreamAlias("funcVerifyInfo")
    private String funcVerifyInfo;
}
