/*
 * Holds one patch's record on a project: its identity, its download, install, rollback and sync
 * times, numeric status and type codes, priority, and stored zip and rollback bytes. Lombok
 * generates the accessors, and the class is Serializable. The PatchVO constructor maps a patch
 * descriptor into a record, turning type and level names into codes and stamping the local MAC
 * address. compareTo orders records by handletime only, newest first, so handletime must be set on
 * both records before sorting.
 */
package nc.cloudinspect.server.ump.vo;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import nc.cloudinspect.service.enums.PatchPriority;
import nc.cloudinspect.service.enums.PatchType;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.PatchVO;
import nc.cloudinspect.ui.utils.MacUtils;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all fields, while
 * compareTo looks at handletime alone, so two records can compare as 0 without being equal.
 */
@Data
public class PatchRecordVO implements Serializable, Comparable<PatchRecordVO> {
    private static final long serialVersionUID = 1L;
    private String patchpk;// 补丁主键
    private String patchname;// 补丁名称
    private String patchcode;// 补丁编码
    private String projectpk;// 项目主键
    private Date downloadtime;// 下载时间
    private Date installtime;// 安装时间
    private Date rollbacktime;// 回滚时间
    private Date synchronizetime;// 同步时间
    private boolean isNewPatchinfo = false;// 是否是新补丁提示
    private String patchdesc = "暂无使用方法和注意事项";// 补丁描述
    /**
     * A record built with the no-arg constructor starts at status 0, installed, and not
     * synchronized.
     */
    private Integer patchstatus = 0;// 补丁状态 0 安装    1 同步   2 卸载   3出错  4 卸载并同步
    private Integer synchronizeflag = 0;// 是否同步标识 0 未同步    1 同步
    /**
     * Defaults to 1, special, but the PatchVO constructor always replaces it.
     */
    private Integer patchType = 1;// 补丁类型  1 特殊     2 通用     0 其他
    private String patchSource;// 补丁来源地址  URL或者 本地补丁路径
    private String promdesc; // 问题描述
    private String baseline; // 修复基线
    private String testcase; // 测试用例
    // 日志 正则的json
    private String log;
    // 补丁 安装说明
    private String patchhandleinf = "重现过程";
    // 补丁包zip存放路径
    private String patchPath;// 补丁部署物路径
    // 补丁 所属模块
    private String moduleList;
    // 补丁 处理人
    private String handler;
    // 补丁 处理时间
    private Date handletime;

    // 补丁创建人
    private String pkauthor;
    // 补丁 适用版本
    private String patchVersion;
    // 补丁 是否有注释
    private Integer hadComment = 0;

    // 是否涉及单据
    private String ismbillno;
    // 适用的服务器主键
    private String serverpk;
    // 提供服务器信息使用模块
    private String modules;
    // 是否是预览
    private int ismerge;
    // 解压缩内容
    private byte[] indexdata;
    // 回滚使用的内容
    private byte[] backinfo;
    // 项目名称
    private String relateproject;

    private int indexNum;
    // 所属模块
    private String modulename;
    private String createTime;
    // ehp版本
    private String ehpversion;

    private String ehpversioncode;

    private String patchpriority;

    private String middlewaretime;


    private String deparment;

    private int isHistory;

    private int  containssql=0;

    private String agentType;

    private String somacode;

    private String needdeploy;

    private  String issp;
    private  String ismp;
    private  String servicenum;
    private  String installgenerate;

    private  String dummy1;
    private  String dummy2;
    private  String dummy3;
    private  String dummy4;
    private  String dummy5;
    private  String dummy6;
    private  String dummy7;
    private  String dummy8;
    private  String dummy9;
    private  String dummy10;
    private  String dummy11;
    private  String dummy12;
    private  String dummy13;
    private  String dummy14;
    private  String dummy15;
    private  String dummy16;
    private  String dummy17;
    private  String dummy18;
    private  String dummy19;
    private  String dummy20;
    private  String dummy21;
    private  String dummy22;
    private  String dummy23;
    private  String dummy24;
    private  String dummy25;
    private  String dummy26;
    private  String dummy27;
    private  String dummy28;
    private  String dummy29;
    private  String dummy30;

    public PatchRecordVO() {

    }

    /**
     * Copies identity, author, department, dates and flags from the descriptor, then converts the
     * type and level strings into this record's codes.
     */
    public PatchRecordVO(PatchVO patchVO) {
        this.patchpk = patchVO.getId();
        this.patchcode = patchVO.getCode();
        this.patchname = patchVO.getName();
        this.patchVersion = patchVO.getVersion();
        this.modulename = patchVO.getModule();
        String type = patchVO.getType();
        // Type names are matched against the enum names: the SPECIAL name gives 1, the COMMON name
        // gives 2, and any other string gives 0.
        if (StringUtils.equals(PatchType.SPECIAL.getName(), type)) {
            this.patchType = 1;
        } else if (StringUtils.equals(PatchType.COMMON.getName(), type)) {
            this.patchType = 2;
        } else {
            this.patchType = 0;
        }
        this.pkauthor = patchVO.getAuthor();
        this.deparment = patchVO.getDept();
        this.createTime = patchVO.getDate();
        this.needdeploy = patchVO.getDeploy();
        String level = patchVO.getLevel();
        // A level that matches none of the four priority names falls back to the LOW code, the
        // same result as an explicit LOW.
        if (StringUtils.equals(PatchPriority.CRITICAL.getName(), level)) {
            this.patchpriority = PatchPriority.CRITICAL.getCode();
        } else if (StringUtils.equals(PatchPriority.HIGH.getName(), level)){
            this.patchpriority = PatchPriority.HIGH.getCode();
        } else if (StringUtils.equals(PatchPriority.MIDDLE.getName(), level)){
            this.patchpriority = PatchPriority.MIDDLE.getCode();
        } else if (StringUtils.equals(PatchPriority.LOW.getName(), level)){
            this.patchpriority = PatchPriority.LOW.getCode();
        } else {
            this.patchpriority = PatchPriority.LOW.getCode();
        }
        this.issp = patchVO.getIssp();
        this.ismp = patchVO.getIsmp();
        this.promdesc = patchVO.getIssue();
        // Replaces the default description with whatever the descriptor supplies.
        this.patchdesc = patchVO.getPatchuseins();
        // The generic slots carry the package file extension, this machine's MAC address and the
        // descriptor's hash value.
        this.dummy1 = ".zip";
        this.dummy2 = MacUtils.getLocalMAC();
        this.dummy3 = patchVO.getHashval();
    }

    /**
     * Sorts in descending handletime order. If this record was handled later than the other, it
     * returns -1 and sorts first. Equal times give 0.
     */
    @Override
    public int compareTo(PatchRecordVO o) {
        // Date.compareTo throws NullPointerException if either handletime is null, so a sort fails
        // on any record without one.
        if (handletime.compareTo(o.handletime) > 0) {
            return -1;
        }
        if (handletime.compareTo(o.handletime) < 0) {
            return 1;
        }
        return 0;
    }
}
