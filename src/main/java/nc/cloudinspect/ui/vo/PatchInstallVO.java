/*
 * Holds the state of one patch package as it is installed, and maps it between the patch info from
 * UMP, a copy of itself and a patch record. Lombok's @Data generates the accessors, and the
 * setters assign fields directly. fillVO overwrites the identity and description fields from a
 * PatchInfoVO and takes the patch name from the static PatchInstallController.unZipDir.
 * convert2PatchRecord reads those same fields back into a new PatchRecordVO. It also depends on
 * static state in PatchInstallController and CloudInspect, which must already be set. clone builds
 * a field-by-field copy, and getPatchName rewrites its own field.
 */
package nc.cloudinspect.ui.vo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.umpvo.MasterSettingProp;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.setting.PatchInstallController;
import nc.cloudinspect.ui.utils.MacUtils;

/**
 * Description:打完补丁后，补丁包中xml信息Vo
 *
 */
@Data
public class PatchInstallVO {
    /** 记录详情 **/
    private String reployDetailMessage;
    /**
     * 是否包含SQL.
     */
    private int containssql;

    /**
     * 模块列表.
     */
    private String moduleList;

    /**
     * 模块名称.
     */
    private String modulename;

    /**
     * 大版本名称.
     */
    private String  ehpversion;

    /**
     * 大版本号.
     */
    private String ehpversioncode;
    /**
     * 补丁创建时间.
     */
    private String createTime;

    /**
     * 补丁描述.
     */
    private String promdesc;

    /**
     * 存储冲突的补丁标识
     */
    public String cloneConflictBag = "";
    /**
     * 检查xml是否通过 true ，通过此补丁 false,拒绝
     */
    private boolean isPass = true;
    /**
     * 是否需要总管理器包
     */
    public boolean isNeedDirector = false;
    /**
     * 总管理器包路径
     */
    public String directorPath = "";

    /**
     * 补丁分类
     */
    public String  patchstyle;

    /**
     * 原始包安装是否合法
     */
    public boolean islegal = false;
    
    /**
     * Turned into a number by convert2PatchRecord: true becomes ismerge 1 and false becomes 0.
     */
    public boolean isMergePatch = false;
    
    /**
     * 安装报告pdf
     */
    public String exportFile;

    /**
     * 项目ID.
     */
    public String projectId;
    
    /**
     * 补丁名称.
     */
    public String patchName;
    /**
     * 补丁ID.
     */
    public String patchID;
    /**
     * 解压缩后parchset.xml绝对路径.
     */
    public String parchSetXmlPath;
    /**
     * 补丁信息 补丁类型|项目id|补丁名称|版本号.
     */
    public String patchInfo;
    /**
     * 服务端版本.
     */
    public String versionxml;
    /**
     * 是否NCCFE补丁
     */
    public boolean isNCCFEPatch = false;
    /**
     * 项目定向key.
     */
    public String patchKey;
    
    /**
     * 是否安装成功
     */
    public Boolean isSuccessInstall = false;
    /**
     *	安装报告地址
     */
    public String checkLogPath;
    /**
     * 安装报告二维码地址
     */
    public String qrCodePath;
    /**
     * 打补丁的时间
     */
    public Date installDate;

    /**
     * 补丁描述
     */
    public String desc;
    
    /**
     * Only clone touches this field in the code shown, and it copies it by direct field assignment
     * instead of through a setter.
     */
    public String PatchVOFromXmlKey;
    
    /**
     * Decides which of two fixed text constants convert2PatchRecord writes as the record's
     * needdeploy value.
     */
    public boolean isNeedDeploy;
    
    public String RedeployMessage;
    
	public boolean isAllStart;
	
    /**
     * 集群环境补丁包冲突检测
     */
	public boolean ClusterEnvConflictDetect = true;
	public String ClusterEnvConflictDetectMessage;
	
    /**
     * Starts as an empty string, not null, so a fresh instance or a clone of one carries "" until
     * it is set.
     */
    public String conflictMessage  = "";
    
    /**
     * 是否需要意见反馈
     */
    public boolean feedback = false;
    
	/**
	 * 部门
	 */
	public String department;
	
	/**
	 * 供应商
	 */
	public String provider;
	
	/**
	 * 模块编码集合
	 */
	private List<String> modules;
	
	/**
	 * 补丁的文件数
	 */
	private int indexnum;
	
	/**
	 * 补丁文件列表
	 */
	private byte[] indexData;
	
	/**
	 * 后端检查信息 
	 */
	private byte[] backInfoData;
	
	/**
	 * 是否需要生成二维码
	 */
    public boolean IsNeedTwoDimensionCode = false;
    
    /**
     * 安装服务包检查信息Vo
     */
    public CheckNeedInfoVO cnivo;
    
    /**
     * 安装补丁包的目标机器
     */
    protected ServerVO info;
    
    /**
     * 补丁来源
     */
    private int source;
    
    private boolean isInstallFromOneApprover = false;
    
    /**
     * 代理类型
     */
    private String AgentType;
    
    /**
     * Only its extension is used: convert2PatchRecord stores the text after the last dot as the
     * package suffix, so "/tmp/a.zip" gives "zip".
     */
    private String zipPath;
    
    /**
     * soma系统的patchpk
     */
    private String somaPatchPK;
    
    /**
     * 是否定时安装
     */
	private boolean isTimer;
	private String time;
	private boolean isTimerExcute = false;
	private String appcode;
	private String taskId;
	
	/**
	 * 强制安装的补丁PK
	 */
	private Map<String, String> forceInstallPk = new HashMap<String, String>();

	/**
	 * 补丁配置属性
	 */
	private MasterSettingProp masterSettingProp;
	
	/**
	 * 是否为生产环境补丁
	 */
	private boolean isProdEnv = false;

	/**
	 * fillVO fills these fields from PatchInfoVO, and convert2PatchRecord copies them into the
	 * record. realName keeps the name from the info VO, while patchName holds the unzip directory.
	 */
	private int patchtype;
	private String patchcode;
	private String patchpath;
	private Date downloadtime;
	private String billno;
	private String level;
	private String patchSource;
	private String issp;
	private String ismp;
	private String installgenerate;
	private String realName;
	
	//删除的文件
	private List<String> delfiles;
	//是否有安装提示
	private boolean hasInstallTip = false;
	//是否需要下载补丁附件
	private boolean needDownloadAttach = false;
	//安装提示
	private String installTip;
	
	//是否有冲突提示
	private boolean hasConflictTip = false;
	//冲突提示
	private String conflictTip;
	//功能验证信息
	private String funcVerifyInfo;
	
	
    /**
     * Builds the copy through setters, not Object.clone, so it is shallow. modules, delfiles,
     * indexData, backInfoData, forceInstallPk, cnivo, info, masterSettingProp and the two Date
     * fields stay shared with the source, and changing one of them in place shows up in both
     * instances.
     */
    @Override
	public PatchInstallVO clone() {
    	PatchInstallVO vo = new PatchInstallVO();
    	vo.setReployDetailMessage(this.getReployDetailMessage());
    	vo.setContainssql(getContainssql());
    	vo.setModuleList(this.getModuleList());
    	vo.setModulename(this.getModulename());
    	vo.setEhpversion(this.getEhpversion());
    	vo.setEhpversioncode(this.getEhpversioncode());
    	vo.setCreateTime(this.getCreateTime());
    	vo.setPromdesc(getPromdesc());
    	vo.setCloneConflictBag(this.getCloneConflictBag());
    	vo.setPass(this.isPass());
    	vo.setNeedDirector(this.isNeedDirector());
    	vo.setDirectorPath(this.getDirectorPath());
    	vo.setPatchstyle(this.getPatchstyle());
    	vo.setIslegal(this.islegal);
    	vo.setMergePatch(this.isMergePatch());
    	vo.setExportFile(this.getExportFile());
    	vo.setProjectId(this.getProjectId());
    	// getPatchName strips a trailing ".patch" from this instance's own field before returning
    	// it. Cloning therefore also changes the source's patchName, and the copy gets the
    	// stripped name.
    	vo.setPatchName(this.getPatchName());
    	vo.setPatchID(this.getPatchID());
    	vo.setParchSetXmlPath(this.getParchSetXmlPath());
    	vo.setPatchInfo(this.getPatchInfo());
    	vo.setVersionxml(this.getVersionxml());
    	vo.setNCCFEPatch(this.isNCCFEPatch());
    	vo.setPatchKey(this.getPatchKey());
    	vo.setIsSuccessInstall(this.getIsSuccessInstall());
    	vo.setCheckLogPath(this.getCheckLogPath());
    	vo.setQrCodePath(this.getQrCodePath());
    	vo.setInstallDate(this.getInstallDate());
    	vo.setDesc(this.getDesc());
    	// Assigned directly, field to field, while the fields around it go through accessors.
    	vo.PatchVOFromXmlKey = this.PatchVOFromXmlKey;
    	vo.setNeedDeploy(this.isNeedDeploy());
    	vo.setRedeployMessage(this.getRedeployMessage());
    	vo.setAllStart(this.isAllStart());
    	vo.setClusterEnvConflictDetect(this.isClusterEnvConflictDetect());
    	vo.setClusterEnvConflictDetectMessage(this.getClusterEnvConflictDetectMessage());
    	vo.setConflictMessage(this.getConflictMessage());
    	vo.setFeedback(this.isFeedback());
    	vo.setDepartment(this.getDepartment());
    	vo.setProvider(this.getProvider());
    	vo.setModules(this.getModules());
    	vo.setIndexnum(this.getIndexnum());
    	vo.setIndexData(this.getIndexData());
    	vo.setBackInfoData(this.getBackInfoData());
    	vo.setIsNeedTwoDimensionCode(this.isIsNeedTwoDimensionCode());
    	vo.setCnivo(this.getCnivo());
    	vo.setInfo(this.getInfo());
    	vo.setSource(this.getSource());
    	vo.setInstallFromOneApprover(this.isInstallFromOneApprover());
    	vo.setAgentType(this.getAgentType());
    	vo.setZipPath(this.getZipPath());
    	vo.setSomaPatchPK(this.getSomaPatchPK());
    	vo.setTimer(this.isTimer());
    	vo.setTime(this.getTime());
    	vo.setTimerExcute(this.isTimerExcute());
    	vo.setTaskId(this.getTaskId());
    	vo.setAppcode(this.getAppcode());
    	vo.setTaskId(this.getTaskId());
    	vo.setForceInstallPk(this.getForceInstallPk());
    	vo.setMasterSettingProp(this.getMasterSettingProp());
    	vo.setProdEnv(this.isProdEnv());
    	vo.setPatchtype(this.getPatchtype());
    	vo.setPatchcode(this.getPatchcode());
    	vo.setPatchpath(this.getPatchpath());
    	vo.setDownloadtime(this.getDownloadtime());
    	vo.setBillno(this.getBillno());
    	vo.setLevel(this.getLevel());
    	vo.setPatchSource(this.getPatchSource());
    	vo.setIssp(this.getIssp());
    	vo.setIsmp(this.getIsmp());
    	vo.setInstallgenerate(this.getInstallgenerate());
    	vo.setRealName(this.getRealName());
    	vo.setDelfiles(this.getDelfiles());
    	vo.setHasInstallTip(this.isHasInstallTip());
    	vo.setNeedDownloadAttach(this.isNeedDownloadAttach());
    	vo.setInstallTip(this.getInstallTip());
    	vo.setHasConflictTip(this.isHasConflictTip());
    	vo.setConflictTip(this.getConflictTip());
    	vo.setFuncVerifyInfo(this.getFuncVerifyInfo());
		return vo;
	}
    /**
     * Description:获取补丁名称，去掉.patch后缀.
     *
     * @return the patchname.
     */
    public String getPatchName() {
    	// endsWith ensures that lastIndexOf finds the suffix at the very end, so only one ".patch"
    	// is removed per call. "demo.patch" becomes "demo", and "a.patch.patch" becomes "a.patch"
    	// on the first call and "a" on the next. The stripped value is written back to the field,
    	// and null is returned unchanged.
    	if(null != patchName && patchName.endsWith(".patch")) {
    		patchName = patchName.substring(0, patchName.lastIndexOf(".patch"));
    	}
        return patchName;
    }
    
    /**
     * Description:将当前VO信息转换成补丁记录表VO.
     *
     * @return PatchRecordVO.
     */
    public PatchRecordVO convert2PatchRecord() {
        // One Date instance feeds both handletime and installtime, so the record shows the same
        // instant for handling and installing.
        Date date = new Date();
        PatchRecordVO vo = new PatchRecordVO();
        vo.setAgentType("UMP"); 
        vo.setBackinfo(null); 
        // Baseline, log and patchhandleinf each receive a fixed escaped text constant instead of
        // data from this VO.
        vo.setBaseline("\u6682\u65e0\u57fa\u7ebf\u8865\u4e01\u4fe1\u606f");
        vo.setContainssql(this.getContainssql());
        vo.setCreateTime(this.getCreateTime());
        vo.setDeparment(this.getDepartment());
        vo.setDownloadtime(this.getDownloadtime());
        vo.setEhpversion(this.getEhpversion());
        vo.setEhpversioncode(this.getEhpversioncode());
        vo.setHadComment(0);  //没有评论需要将标志置为0
        vo.setHandler(null);
        vo.setHandletime(date);  //补丁服务器处理时间
        vo.setIndexdata(null);  
        vo.setIndexNum(this.getIndexnum());
        vo.setInstalltime(date);
        vo.setIsHistory(0);  //默认不是历史补丁
        vo.setIsmbillno(this.getBillno()); //bug单号
        //是否合并包
        if(isMergePatch){
        	vo.setIsmerge(1);
        }else {
        	vo.setIsmerge(0);
		}
        vo.setLog("\u6682\u65e0\u65e5\u5fd7\u4fe1\u606f");
        vo.setMiddlewaretime(null);  
        vo.setModuleList(this.getModuleList());
        vo.setModulename(this.getModulename());
        vo.setModules(null);
        vo.setNewPatchinfo(false);
        vo.setPatchcode(this.getPatchcode());//补丁编号
        vo.setPatchdesc(this.getDesc());    //补丁描述
        vo.setPatchhandleinf("\u6682\u65e0\u91cd\u73b0\u8fc7\u7a0b");  //补丁处理说明
        // The record's patch name comes from realName, the info VO's name, and not from patchName,
        // which fillVO sets to the unzip directory.
        vo.setPatchname(this.getRealName());       //补丁名称
        vo.setPatchPath(this.getPatchpath());        //补丁下载地址

        vo.setPatchpk(this.getPatchID());  //补丁PK
        vo.setPatchpriority(this.getLevel());   //补丁优先级
        vo.setPatchstatus(1); 
        vo.setPatchType(this.getPatchtype());  //补丁类型
        // Reads static controller state, so the current product info must be loaded before the
        // call or the chained getters throw NullPointerException. Every space is removed, so "A B
        // C" becomes "ABC".
        String productname = CloudInspect.cloudInspectController.getCurrProductInfo().getProductname().replaceAll(" ", "");
        vo.setPatchVersion(productname);  //补丁对应产品版本
        vo.setPatchSource(this.getPatchSource()); //补丁来源
        
        vo.setPkauthor(this.getProvider());
        vo.setProjectpk(this.getProjectId());
        vo.setPromdesc(this.getPromdesc());
        vo.setRelateproject(this.getPatchKey());
        vo.setRollbacktime(null);       
        // Needs the static PatchInstallController.serverVO, with a non-null server id, to be set
        // by the controller before conversion. Otherwise this line throws NullPointerException.
        vo.setServerpk(PatchInstallController.serverVO.getServerid().toString());  //安装后服务器ID
        vo.setSomacode(null);
        vo.setSynchronizeflag(0); //是否已经从HANDLE同步
        vo.setSynchronizetime(null); 
        vo.setTestcase(this.getFuncVerifyInfo());
        
        // 补丁包文件后缀，无后缀时默认为patch
        String suffixpatchname = null;
        String zipPatch = getZipPath();
        // A dot is accepted only after index 0. A null path, a path with no dot, or a path like
        // ".zip" whose only dot is first falls back to "patch", while "p.tar.gz" gives "gz".
        if(null != zipPatch&&zipPatch.lastIndexOf(".")>0){
        	int lastIndexOfDot = zipPatch.lastIndexOf(".");
        	suffixpatchname = zipPatch.substring(lastIndexOfDot+1);
		}else {
			suffixpatchname = "patch";
		}
        if(this.isNeedDeploy()){
            vo.setNeeddeploy("\u662f");        	
        }else{
            vo.setNeeddeploy("\u5426");        	
        }
        vo.setIssp(this.getIssp());
        vo.setIsmp(this.getIsmp());
        vo.setServicenum(this.getProjectId());
        vo.setInstallgenerate(this.getInstallgenerate());
        vo.setDummy1(suffixpatchname);
        // dummy2 records the local MAC from MacUtils, and dummy3 records the static hash value
        // held by PatchInstallController at conversion time.
        vo.setDummy2(MacUtils.getLocalMAC());
        vo.setDummy3(PatchInstallController.hashval);
        vo.setDummy4(null);
        vo.setDummy5(null);
        vo.setDummy6(null);
        vo.setDummy7(null);
        vo.setDummy8(null);
        MasterSettingProp masterSettingProp = this.getMasterSettingProp();
        // Dummy9 and Dummy10 are set only when masterSettingProp is non-null. A blank or
        // whitespace-only value such as "  " is stored as null, and a non-blank value is stored
        // untrimmed.
        if(null != masterSettingProp) {
            String propSource = masterSettingProp.getPropSource();
            if(null != propSource && propSource.trim().length() > 0){
            	vo.setDummy9(propSource);        	
            }else{
            	vo.setDummy9(null);        	
            }
            String needConflictDetect = masterSettingProp.getNeedConflictDetect();
            if(null != needConflictDetect && needConflictDetect.trim().length() > 0){
            	vo.setDummy10(needConflictDetect);        	
            }else{
            	vo.setDummy10(null);        	
            }
        }
        
        // The remaining dummy slots are set to null explicitly, as Dummy4 to Dummy8 were above.
        vo.setDummy11(null);
        vo.setDummy12(null);
        vo.setDummy13(null);
        vo.setDummy14(null);
        vo.setDummy15(null);
        vo.setDummy16(null);
        vo.setDummy17(null);
        vo.setDummy18(null);
        vo.setDummy19(null);
        vo.setDummy20(null);
        vo.setDummy21(null);
        vo.setDummy22(null);
        vo.setDummy23(null);
        vo.setDummy24(null);
        vo.setDummy25(null);
        vo.setDummy26(null);
        vo.setDummy27(null);
        vo.setDummy28(null);
        vo.setDummy29(null);
        vo.setDummy30(null);
        
        return vo;
    }
    /**
     * Description:将UMP返回补丁VO，其中信息填充到当前VO.
     *
     * @param pivo
     */
    public void fillVO(PatchInfoVO pivo) {
    	// ump传回来的数据
    	setPatchID(pivo.getPatchid());
    	// Overwrites the fields below from pivo without checking for null, so a null pivo throws
    	// NullPointerException. Fields not listed here keep their current values.
    	setProjectId(pivo.getProid());
    	// 解压之后得到的目录
    	setPatchName(PatchInstallController.unZipDir);
		setRealName(pivo.getName());
    	setDepartment(pivo.getDepart());
    	setProvider(pivo.getProvider());
    	setVersionxml(pivo.getVersion());
    	setModuleList(pivo.getModuleList());
    	setModulename(pivo.getModulename());
        setCreateTime(pivo.getPatchts());
        setPromdesc(pivo.getPromdesc());
        setDesc(pivo.getPatchdesc());
        setPatchtype(pivo.getPatchtype());
        setPatchcode(pivo.getCode());
        setPatchpath(pivo.getPatchPath());
        setDownloadtime(pivo.getDownloadtime());
        setBillno(pivo.getIsmbillno());
        setLevel(pivo.getPatchpriority());
        setPatchSource(pivo.getPatchSource());
        setIssp(pivo.getIssp());
        setIsmp(pivo.getIsmp());
        setInstallgenerate(pivo.getInstallgenerate());
        // Only a non-blank key marks an NCCFE patch, and the key is stored trimmed, so " k1 "
        // becomes "k1". A null or blank key clears both fields, and convert2PatchRecord then
        // writes a null relateproject.
        if (pivo.getPatchKey() != null && pivo.getPatchKey().trim().length() > 0) {
            setNCCFEPatch(true);
            setPatchKey(pivo.getPatchKey().trim());
        } else {
            setNCCFEPatch(false);
            setPatchKey(null);
        }
        // Kept so that convert2PatchRecord can pass it on as the record's testcase.
        setFuncVerifyInfo(pivo.getFuncVerifyInfo());
    }
    
}
