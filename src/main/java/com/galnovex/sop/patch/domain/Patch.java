/*
 * Holds one patch record as a flat, serializable set of fields: identity and codes, product line
 * and version placement, domain and module, safety classification, lifecycle actors and times,
 * file data, version chain links and baseline links. Lombok generates the accessors, equals,
 * hashCode and toString. It also generates a builder, and toBuilder copies an existing patch into
 * a new builder for modification. The builder creates instances through the all-arguments
 * constructor, so that constructor's parameter order is tied to the field declaration order. An
 * empty instance can also be made and then filled through setters.
 */
package com.galnovex.sop.patch.domain;

import com.galnovex.sop.patch.dto.SimpleAttach;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@Builder(toBuilder = true)
@ToString
public class Patch implements Serializable {

    /**
     * Fixed at 1, so Java serialization does not reject older serialized patches when fields are
     * added or removed, though a field whose type changes can still fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private String id;              //实体主键
    private String patchCode;       //补丁编号
    private String patchName;       //补丁名称
    private String patchDesc;       //补丁描述
    private String probDesc;        //问题描述
    private String probInfluence;   //问题影响
    private String svCode;          //Sv或IR子问题号
    private String direction;       //版本方向(字符串形式)
    private String lineCode;        //版本线Code
    private String lineName;        //版本线Name
    private String versionCode;     //产品版本号Code
    private String versionName;     //产品版本号Name
    private String pkDomain;        //所属领域ID
    private String domainCode;      //领域Code
    private String domainName;      //领域Name
    private String pkModule;        //所属模块ID
    private String moduleCode;      //模块Code
    private String moduleName;      //模块Name
    private String patchType;       //补丁类型
    /**
     * Yes/no flags such as this one are boxed Integers, so an unset flag is null rather than 0,
     * and unboxing a null one into an int throws NullPointerException.
     */
    private Integer isSafety;       //是否安全补丁
    private String safetyTypeCode; //安全补丁二级类型Code
    private String safetyTypeName; //安全补丁二级类型Name
    private String safetySubTypeCode; //安全补丁三级类型code
    private String safetySubTypeName; //安全补丁三级类型name
    private Integer isNecessary;    //是否基线必备
    private String patchMD5;        //补丁包MD5值
    private String patchState;      //补丁状态
    private Integer isNeedDeploy;   //是否需要现场部署
    private String patchSource;     //补丁来源
    private String priority;        //补丁级别
    private String developer;       //开发人员
    private String developerName;   //开发人员姓名
    private String developerDept;   //所属部门
    private Integer pkUploader;     //上传人id
    private String uploaderName;    //上传者
    private Integer pkModifier;     //最后修改者
    private String modifierName;    //最后修改人姓名
    private Integer pkRevoker;      //撤销者
    private String revokerName;     //撤销人姓名
    private Integer pkAuditor;      //审核人
    private String auditorName;     //审核人姓名
    private Integer pkAbandoner;    //废弃人
    private String abandonerName;   //废弃人姓名
    private String sourceFileUrl;   //补丁源码地址
    private String pkProduct;       //所属产品线
    private String identifyNO;          //标识号
    private String identifynoMD5;       //标识号md5
    private String problemNO;           //问题单号
    /**
     * Each lifecycle step has its own time here, paired with the actor id and name fields above;
     * Date objects are mutable and are stored by reference.
     */
    private Date createTime;        //创建时间
    private Date updateTime;        //修改时间
    private Date auditTime;         //审核时间
    private Date revokeTime;        //撤销时间
    private Date abandonTime;       //废弃时间
    private String qa;              //QA验证
    private String testCase;        //验证用例
    private String log;             //命令日志
    private String reappearInfo;    //复现信息
    private Integer hassrc;         //是否选择源码（0 无源码 1有源码)
    private Integer isNeedEncrypt;     //是否算法加密
    private Integer isProgramme;    //是否科研程序包
    private Integer downloadCount;      //下载量
    private String filename;            //名称
    private String filepath;            //url
    private String filesuffix;          //文件后缀名 格式为 .xxx
    private Integer filesize;           //大小（字节）
    private Date ts;                //时间戳
    private Integer dr;             //逻辑删除标识 0 未删除 1 已删除
    private String remarks;
    private String newPkPatch;      //补丁新版本号
    private String oldPkPatch;      //旧版本补丁号
    private String latestPkPatch;   //最新版本补丁号
    private String releaseVersion;  //发布版本号
    private String hashval;         //hash令牌
    /**
     * Attachment ids and the attachList objects are held separately, and nothing in this class
     * keeps the two lists consistent with each other.
     */
    private List<String> pkAttachList; //附件id
    /**
     * Baseline patch ids and the baseLineInfos objects are likewise independent lists that callers
     * must keep in step.
     */
    private List<String> baseLinePkPatchs; //基线补丁集合
    private String oldPatchId;      //旧版本id
    private String installState;    //补丁安装状态
    private List<BaseLinePatchInfo> baseLineInfos; //补丁对应的基线信息
    private List<SimpleAttach> attachList; //补丁附件信息
    private String extsysNO; //系统来源
    private String installGenerate; //升级基线生成类型
    private Date supplyTime; //补供给基线生成时间
    private String latestPatchValid;//该补丁最新版本是否有效

    /**
     * Because this explicit constructor exists, Lombok's builder generates no constructor of its
     * own and build() calls this one with every field in declaration order, so each parameter must
     * keep the same position and type as its field. Adding a field means adding a parameter in the
     * matching spot; a type mismatch fails to compile, while two swapped parameters of the same
     * type silently land in the wrong fields.
     */
    public Patch(String id, String patchCode, String patchName, String patchDesc, String probDesc, String probInfluence, String svCode,
                 String direction, String lineCode, String lineName, String versionCode, String versionName, String pkDomain, String domainCode, String domainName,
                 String pkModule, String moduleCode, String moduleName, String patchType, Integer isSafety, String safetyTypeCode, String safetyTypeName,String safetySubTypeCode,
                 String safetySubTypeName, Integer isNecessary, String patchMD5, String patchState, Integer isNeedDeploy, String patchSource, String priority, String developer,
                 String developerName, String developerDept, Integer pkUploader, String uploaderName, Integer pkModifier, String modifierName, Integer pkRevoker, String revokerName,
                 Integer pkAuditor, String auditorName, Integer pkAbandoner, String abandonerName, String sourceFileUrl, String pkProduct,String identifyNO,String identifyNOMD5,
            String problemNO,Date createTime, Date updateTime, Date auditTime, Date revokeTime, Date abandonTime, String qa, String testCase, String log, String reappearInfo,
                 Integer hassrc, Integer isNeedEncrypt, Integer isProgramme, Integer downloadCount, String filename, String filepath, String filesuffix, Integer filesize, Date ts, Integer dr,
                 String remarks, String newPkPatch, String oldPkPatch, String latestPkPatch, String releaseVersion, String hashval, List<String> pkAttachList,List<String> baseLinePkPatchs,
                 String oldPatchId, String installState,List<BaseLinePatchInfo> baseLineInfos,List<SimpleAttach> attachList,String extsysNO,String installGenerate,Date supplyTime,String latestPatchValid) {
        this.id = id;
        this.patchCode = patchCode;
        this.patchName = patchName;
        this.patchDesc = patchDesc;
        this.probDesc = probDesc;
        this.probInfluence = probInfluence;
        this.svCode = svCode;
        this.direction = direction;
        this.lineCode = lineCode;
        this.lineName = lineName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.pkDomain = pkDomain;
        this.domainCode = domainCode;
        this.domainName = domainName;
        this.pkModule = pkModule;
        this.moduleCode = moduleCode;
        this.moduleName = moduleName;
        this.patchType = patchType;
        this.isSafety = isSafety;
        this.safetyTypeCode = safetyTypeCode;
        this.safetyTypeName = safetyTypeName;
        this.safetySubTypeCode = safetySubTypeCode;
        this.safetySubTypeName = safetySubTypeName;
        this.isNecessary = isNecessary;
        this.patchMD5 = patchMD5;
        this.patchState = patchState;
        this.isNeedDeploy = isNeedDeploy;
        this.patchSource = patchSource;
        this.priority = priority;
        this.developer = developer;
        this.developerName = developerName;
        this.developerDept = developerDept;
        this.pkUploader = pkUploader;
        this.uploaderName = uploaderName;
        this.pkModifier = pkModifier;
        this.modifierName = modifierName;
        this.pkRevoker = pkRevoker;
        this.revokerName = revokerName;
        this.pkAuditor = pkAuditor;
        this.auditorName = auditorName;
        this.pkAbandoner = pkAbandoner;
        this.abandonerName = abandonerName;
        this.sourceFileUrl = sourceFileUrl;
        this.pkProduct = pkProduct;
        this.identifyNO = identifyNO;
        // The parameter is spelled identifyNOMD5 while the field is identifynoMD5; the builder's
        // call depends only on position, and the builder method takes the field's spelling,
        // identifynoMD5.
        this.identifynoMD5 = identifyNOMD5;
        this.problemNO = problemNO;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.auditTime = auditTime;
        this.revokeTime = revokeTime;
        this.abandonTime = abandonTime;
        this.qa = qa;
        this.testCase = testCase;
        this.log = log;
        this.reappearInfo = reappearInfo;
        this.hassrc = hassrc;
        this.isNeedEncrypt = isNeedEncrypt;
        this.isProgramme = isProgramme;
        this.downloadCount = downloadCount;
        this.filename = filename;
        this.filepath = filepath;
        this.filesuffix = filesuffix;
        this.filesize = filesize;
        this.ts = ts;
        this.dr = dr;
        this.remarks = remarks;
        this.newPkPatch = newPkPatch;
        this.oldPkPatch = oldPkPatch;
        this.latestPkPatch = latestPkPatch;
        this.releaseVersion = releaseVersion;
        this.hashval = hashval;
        // Lists are stored as given, not copied, so later changes the caller makes to them show in
        // this patch, and a toBuilder copy shares the same list objects with the original.
        this.pkAttachList = pkAttachList;
        this.baseLinePkPatchs = baseLinePkPatchs;
        this.oldPatchId = oldPatchId;
        this.installState = installState;
        this.baseLineInfos = baseLineInfos;
        this.attachList = attachList;
        this.extsysNO = extsysNO;
        this.installGenerate = installGenerate;
        this.supplyTime = supplyTime;
        this.latestPatchValid = latestPatchValid;
    }

    public Patch() {
        super();
    }
}
