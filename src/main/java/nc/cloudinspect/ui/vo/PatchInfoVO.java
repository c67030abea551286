package nc.cloudinspect.ui.vo;

import java.util.Date;

import lombok.Data;

/**
 * Description:补丁包中读取的补丁信息，安装前在补丁详情界面补全后填入PatchInstallVO
 *
 */
@Data
public class PatchInfoVO {

	private String patchid;          //补丁ID
	private String proid;            //项目ID
	private String code;             //补丁编码
	private String name;             //补丁名称
	private String version;          //补丁版本
	private String provider;         //提供者
	private String depart;           //提供部门
	private String patchts;          //提交日期
	private String moduleList;       //模块列表
	private String modulename;       //模块名称
	private String desc;             //补丁描述
	private String dependinfo;       //补丁安装说明
	private String promdesc;         //问题描述
	private String patchdesc;        //补丁使用说明
	private int patchtype;           //补丁类型，0为未设置
	/**
	 * 1 需要部署，0 不需要，-1 补丁未说明
	 */
	private int needDeploy = -1;
	private String patchpriority;    //补丁级别编码
	private String issp;             //是否安全补丁（是/否）
	private String ismp;             //是否必须安装（是/否）
	private String patchSource;      //补丁来源
	private String installgenerate;  //升级基线生成类型
	private String ismbillno;        //ism单据号
	private String patchKey;         //NCCFE补丁标识
	private String funcVerifyInfo;   //功能验证信息
	private String patchPath;        //补丁文件路径
	private Date downloadtime;       //下载时间

}
