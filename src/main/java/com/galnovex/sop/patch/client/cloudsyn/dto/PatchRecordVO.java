/*
 * Holds one patch record (identity, descriptive text, lifecycle timestamps, module and domain
 * placement, extension fields and raw patch bytes) and can be built from a raw UMP server record
 * or from a DSP patch. Both constructors copy or derive each field, then resolve module and domain
 * codes through DMService, using the product name from the global CloudInspect controller and
 * falling back to empty strings when a lookup fails. Lombok generates accessors, toString and
 * equals/hashCode, and compareTo sorts records newest handletime first.
 */
package com.galnovex.sop.patch.client.cloudsyn.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import nc.cloudinspect.service.baseinfo.DMService;
import nc.cloudinspect.service.enums.PatchPriority;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.DomainVO;
import nc.cloudinspect.service.vo.ModuleVO;
import nc.cloudinspect.service.vo.PatchVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.MacUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 补丁记录数据，按处理时间倒序排列
 */

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class PatchRecordVO implements Serializable,Comparable<PatchRecordVO>{

    /**
     * Fixed version for Java serialization; changing it stops previously serialized records from
     * deserializing.
     */
    private static final long serialVersionUID = 5816985203249109705L;

    /**
     * Per-instance logger keyed by the runtime class; only the constructors use it, for
     * diagnostics about missing or unparseable source values.
     */
    private Logger logger = LogManager.getLogger(this.getClass());

    private String patchpk;//补丁PK
    private String patchname;//补丁名称
    private String patchcode;//补丁编码
    private String projectpk;//项目申报
    private Date downloadtime;//下载时间
    private Date installtime;//安装时间
    private Date rollbacktime;//回滚时间
    private Date synchronizetime;//同步时间
    /**
     * compareTo dereferences this field on both records, so every record must have a non-null
     * handletime before a collection of them is sorted.
     */
    private Date handletime;//处理时间
    /**
     * Field initializers run before constructor bodies, so both constructors overwrite these
     * defaults, possibly with null when the UMP source record lacks the value.
     */
    private String patchdesc = "暂无使用方法和注意事项";//补丁描述
    private Integer patchstatus = 0;//补丁状态
    private Integer synchronizeflag = 0;//同步标识
    private Integer patchType = 1;//补丁类型
    private String patchSource;//补丁来源
    private String promdesc;//问题描述
    private String baseline;//基线补丁信息
    private String testcase;//测试用例
    private String log;//日志信息
    private String patchhandleinf="重现过程";//补丁安装信息
    private String handler;//处理人
    private String pkauthor;//作者
    private String patchVersion;//补丁的版本
    private String ismbillno;//ism单据号
    private String serverpk;//服务端补丁主键

    private String domaincode;//补丁所在领域编码
    private String domainname;//补丁所在领域名称
    private String modulecode;//补丁所在模块编码
    private String modulename;//补丁所在模块名称

    private int ismerge;//是否合并
    private String relateproject;//关联补丁
    private Date createTime;//创建日期
    private String patchpriority;//补丁的优先级
    private Date middlewaretime;//补丁递交时间
    private String deparment;//提出单位
    private int isHistory;//是否是历史补丁

    //扩展字段
    private String dummy1;
    /**
     * In records built from a PatchVO, dummy1 is "zip", dummy2 the local MAC address and dummy3
     * the patch hash value, and the rest are null; records from UMP copy all ten unchanged.
     */
    private String dummy2;
    private String dummy3;
    private String dummy4;
    private String dummy5;
    private String dummy6;
    private String dummy7;
    private String dummy8;
    private String dummy9;
    private String dummy10;

    /**
     * 补丁数据
     */
    private byte[] patchdata;

    /**
     * 云巡检唯一主键
     */
    private String identifyNO;

    /**
     * 从UMP服务端获取的原始补丁信息
     * @param prvo
     */
    public PatchRecordVO(nc.cloudinspect.server.ump.vo.PatchRecordVO prvo){
        // Patch pk and name are read first because the debug messages below use them to identify
        // the record.
        String ppk = prvo.getPatchpk();
        String pname = prvo.getPatchname();
        this.setBaseline(prvo.getBaseline());
        // Missing createTime becomes the current time; otherwise the default pattern is tried,
        // then "yyyy-MM-dd", and the current time is used if both return null.
        String createTime = prvo.getCreateTime();
        if(StringUtils.isEmpty(createTime)){
            logger.debug("补丁记录【"+ppk+" "+pname+"】的createtime为空！");
            this.setCreateTime(new Date());
        }else{
            Date date = DateUtils.getFormatDate(createTime);
            if(date == null){
                date = DateUtils.getFormatDate(createTime,"yyyy-MM-dd");
            }
            if (date == null){
                logger.debug("【"+ppk+" "+pname+"】 CreateTime["+createTime+"]处理失败！");
                date = new Date();
            }
            this.setCreateTime(date);
        }
        this.setDeparment(prvo.getDeparment());
        this.setDownloadtime(prvo.getDownloadtime());
        this.setDummy1(prvo.getDummy1());
        this.setDummy10(prvo.getDummy10());
        this.setDummy2(prvo.getDummy2());
        this.setDummy3(prvo.getDummy3());
        this.setDummy4(prvo.getDummy4());
        this.setDummy5(prvo.getDummy5());
        this.setDummy6(prvo.getDummy6());
        this.setDummy7(prvo.getDummy7());
        this.setDummy8(prvo.getDummy8());
        this.setDummy9(prvo.getDummy9());
        this.setHandler(prvo.getHandler());
        this.setHandletime(prvo.getHandletime());
        // The local identifier is taken from the server record's service number.
        this.setIdentifyNO(prvo.getServicenum());
        this.setInstalltime(prvo.getInstalltime());
        this.setIsHistory(prvo.getIsHistory());
        String billno = prvo.getIsmbillno();
        // The marker text meaning a non-ISM bill is stored as an empty bill number, so only real
        // bill numbers remain.
        if(StringUtils.equals("非ISM单据", billno)){
            billno = "";
        }
        this.setIsmbillno(billno);
        this.setIsmerge(prvo.getIsmerge());
        this.setLog(prvo.getLog());
        String mwtime = prvo.getMiddlewaretime();
        if(StringUtils.isEmpty(mwtime)){
            logger.debug("补丁记录【"+ppk+" "+pname+"】的middlewaretime为空！");
            this.setMiddlewaretime(new Date());
        }else{
            // Unlike createTime there is no second pattern or fallback here, so a non-empty value
            // that getFormatDate cannot parse stores whatever it returns, which may be null.
            this.setMiddlewaretime(DateUtils.getFormatDate(mwtime));
        }
        String mname = prvo.getModulename();
        DMService service = new DMService();

        // Requires the global controller to have a current product; its product name scopes the
        // module and domain lookups.
        ProductInfoVO pivo = CloudInspect.cloudInspectController.getCurrProductInfo();
        String vname = pivo.getProductname();

        ReturnMsgVO rmv = service.getModuleByName(vname,mname);
        ModuleVO module = null;
        // Status 1 marks a failed lookup: the message is logged and module stays null, taking the
        // fallback branch.
        if (rmv.getStatus() == 1){
            logger.error(rmv.getMessage());
        }else {
            module = (ModuleVO) rmv.getObject();
        }
        if (module == null){
            logger.debug("通过版本号【"+vname+"】和模块名【"+mname+"】未查询到模块信息！");
            this.setDomaincode("");
            this.setDomainname("");
            // Fallback module code is the first entry of the comma-separated module list, e.g.
            // "m1,m2" gives "m1"; ",m2" gives an empty first entry and so ""; "," splits to an
            // empty array because trailing empty strings are dropped, which reaches the else
            // branch.
            String pkmodule = prvo.getModuleList();
            if(StringUtils.isEmpty(pkmodule)){
                this.setModulecode("");
            }else{
                String[] moduleArr = pkmodule.split(",");
                if(moduleArr != null && moduleArr.length > 0){
                    String mcode = moduleArr[0];
                    if(StringUtils.isEmpty(mcode)){
                        this.setModulecode("");
                    }else{
                        this.setModulecode(mcode);
                    }
                }else{
                    this.setModulecode("");
                }
            }
            this.setModulename(mname);
        }else {
            this.setModulecode(module.getCode());
            this.setModulename(mname);
            // The module's ppk is passed as the domain key, so the domain is found only when the
            // module lookup has succeeded.
            String dpk = module.getPpk();
            rmv = service.getDomain(vname,dpk);
            DomainVO domain = null;
            if(rmv.getStatus() == 1){
                logger.error(rmv.getMessage());
            }else{
                domain = (DomainVO) rmv.getObject();
            }
            // A failed domain lookup keeps the module code already set and clears only the domain
            // fields.
            if (domain == null){
                logger.debug("通过版本号【"+vname+"】和主键【"+dpk+"】未查询到领域信息！");
                this.setDomaincode("");
                this.setDomainname("");
            }else {
                this.setDomaincode(domain.getCode());
                this.setDomainname(domain.getName());
            }
        }
        this.setPatchcode(prvo.getPatchcode());
        this.setPatchdesc(prvo.getPatchdesc());
        this.setPatchhandleinf(prvo.getPatchhandleinf());
        this.setPatchname(pname);
        this.setPatchpk(ppk);
        this.setPatchpriority(prvo.getPatchpriority());
        String psource = prvo.getPatchSource();
        // An empty source is only logged; the value is still stored as received.
        if(StringUtils.isEmpty(psource)){
            logger.debug("补丁记录【"+ppk+" "+pname+"】的补丁来源信息为空！");
        }
        this.setPatchSource(psource);
        this.setPatchstatus(prvo.getPatchstatus());
        this.setPatchType(prvo.getPatchType());
        this.setPatchVersion(prvo.getPatchVersion());
        this.setPkauthor(prvo.getPkauthor());
        this.setProjectpk(prvo.getProjectpk());
        this.setPromdesc(prvo.getPromdesc());
        this.setRelateproject(prvo.getRelateproject());
        this.setRollbacktime(prvo.getRollbacktime());
        this.setServerpk(prvo.getServerpk());
        this.setSynchronizeflag(prvo.getSynchronizeflag());
        this.setSynchronizetime(prvo.getSynchronizetime());
    }

    /**
     * 由补丁信息构造补丁记录，补丁来源为DSP
     * @param patch
     * @param serverpk
     */
    public PatchRecordVO(PatchVO patch,String serverpk){
        // One Date instance is shared by createTime, downloadtime, handletime, installtime and
        // middlewaretime, so all five record the same construction moment.
        String ppk = patch.getId();
        String pname = patch.getName();
        this.setBaseline("暂无基线补丁信息");
        Date date = new Date();
        this.setCreateTime(date);
        this.setDeparment(patch.getDept());
        this.setDownloadtime(date);
        this.setDummy1("zip");
        this.setDummy10(null);
        this.setDummy2(MacUtils.getLocalMAC());
        this.setDummy3(patch.getHashval());
        this.setDummy4(null);
        this.setDummy5(null);
        this.setDummy6(null);
        this.setDummy7(null);
        this.setDummy8(null);
        this.setDummy9(null);
        this.setHandler(null);
        this.setHandletime(date);
        // The current product's service number becomes both identifyNO and, later, projectpk.
        ProductInfoVO pivo = CloudInspect.cloudInspectController.getCurrProductInfo();
        String serviceNum = pivo.getServicenum();
        this.setIdentifyNO(serviceNum);
        this.setInstalltime(date);
        this.setIsHistory(0);
        this.setIsmbillno("");
        this.setIsmerge(0);
        this.setLog("暂无日志信息");
        this.setMiddlewaretime(date);
        String mname = patch.getModule();
        DMService service = new DMService();
        String vname = pivo.getProductname();
        ReturnMsgVO rmv = service.getModuleByName(vname,mname);
        ModuleVO module = null;
        if (rmv.getStatus() == 1){
            logger.error(rmv.getMessage());
        }else {
            module = (ModuleVO) rmv.getObject();
        }
        if (module == null){
            logger.debug("通过版本号【"+vname+"】和模块名【"+mname+"】未查询到模块信息！");
            this.setDomaincode("");
            this.setDomainname("");
            // Unlike the UMP constructor there is no module-list fallback, so an unresolved module
            // leaves the module code empty.
            this.setModulecode("");
            this.setModulename(mname);
        }else {
            this.setModulecode(module.getCode());
            this.setModulename(mname);
            String dpk = module.getPpk();
            rmv = service.getDomain(vname,dpk);
            DomainVO domain = null;
            if(rmv.getStatus() == 1){
                logger.error(rmv.getMessage());
            }else{
                domain = (DomainVO) rmv.getObject();
            }
            if (domain == null){
                logger.debug("通过版本号【"+vname+"】和主键【"+dpk+"】未查询到领域信息！");
                this.setDomaincode("");
                this.setDomainname("");
            }else {
                this.setDomaincode(domain.getCode());
                this.setDomainname(domain.getName());
            }
        }
        this.setPatchcode(patch.getCode());
        this.setPatchdesc(patch.getIssue());
        this.setPatchhandleinf(patch.getPatchuseins());
        this.setPatchname(pname);
        this.setPatchpk(ppk);
        // Display names of PatchPriority constants are mapped to their codes; any other level,
        // including null, is stored as "1".
        String level = patch.getLevel();
        if(StringUtils.equals(PatchPriority.CRITICAL.getName(),level)){
            level = PatchPriority.CRITICAL.getCode();
        }else if(StringUtils.equals(PatchPriority.HIGH.getName(),level)){
            level = PatchPriority.HIGH.getCode();
        }else if(StringUtils.equals(PatchPriority.MIDDLE.getName(),level)){
            level = PatchPriority.MIDDLE.getCode();
        }else if(StringUtils.equals(PatchPriority.LOW.getName(),level)){
            level = PatchPriority.LOW.getCode();
        }else{
            level = "1";
        }
        this.setPatchpriority(level);
        // Records built here are always tagged with source "DSP", status 1, patch type 2 and
        // synchronize flag 0, with no sync time or rollback time.
        this.setPatchSource("DSP");
        this.setPatchstatus(1);
        this.setPatchType(2);
        this.setPatchVersion(patch.getVersion());
        this.setPkauthor(patch.getAuthor());
        this.setProjectpk(serviceNum);
        this.setPromdesc(patch.getIssueinf());
        this.setRelateproject(null);
        this.setRollbacktime(null);
        this.setServerpk(serverpk);
        this.setSynchronizeflag(0);
        this.setSynchronizetime(null);
    }

    @Override
    public int compareTo(PatchRecordVO o) {
        if(this.handletime.compareTo(o.handletime) > 0){
            return -1;
        }else if(this.handletime.compareTo(o.handletime) < 0){
            return 1;
        }else{
            return 0;
        }
    }
}
