/*
 * Display model of one patch. Cloud codes or local record values are turned into readable names
 * for type, status and priority, and 是/否 for yes-no flags. The two constructors fill the same
 * fields from different sources. The record constructor leaves issuecode, issueinf,
 * funcVerifyInfo, encodeFlag and installFlag at their defaults. Neither constructor sets
 * installFlag.
 */
package nc.cloudinspect.service.vo;

import java.io.Serializable;

import com.galnovex.sop.patch.client.dto.PatchDisplayForClient;

import lombok.Data;
import lombok.NoArgsConstructor;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.enums.PatchPriority;
import nc.cloudinspect.service.enums.PatchStatus;
import nc.cloudinspect.service.enums.PatchType;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.StringUtils;

/**
 * 补丁信息（显示名称），built from a cloud patch or a local patch record. Serializable because it
 * is kept in a disk-backed cache.
 */
@Data
@NoArgsConstructor
public class PatchVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;// 补丁主键
	private String code;// 补丁编码
	private String name;// 补丁名称
	private String version;// 适用版本
	private String module;// 所属模块
	private String type;// 补丁类型（PatchType名称）
	private String author;// 开发人员
	private String dept;// 开发部门
	private String date;// 供应/创建时间
	private String status;// 安装状态（PatchStatus名称）
	private String deploy;// 是否需要投放 是/否
	private String level;// 补丁级别（PatchPriority名称）
	private String issp;// 是否安全补丁 是/否
	private String ismp;// 是否必打补丁 是/否
	private String hashval;// 补丁文件hash值
	private String issuecode;// 问题编码
	private String issue;// 问题描述
	private String issueinf;// 问题影响
	private String patchuseins;// 补丁使用说明
	private String funcVerifyInfo;// 功能验证信息
	/**
	 * The default true means a VO built from a local record counts as a patch. The cloud
	 * constructor takes this value from is_programme instead.
	 */
	private boolean patchFlag = true;// 补丁（false为方案包）
	private boolean encodeFlag;// 补丁文件是否加密
	private boolean installFlag;// 详情界面是否显示安装确认

	public PatchVO(PatchDisplayForClient patch) {
		this.id = patch.getPk_patch();
		this.code = patch.getPatch_code();
		this.name = patch.getPatch_name();
		this.version = patch.getVersion_name();
		this.module = patch.getModule_name();
		// A code with no matching enum constant leaves the field null. The loop does not break, so
		// if two constants shared a code, the later one would be kept. The status and priority
		// loops work the same way.
		for (PatchType t : PatchType.values()) {
			if (StringUtils.equals(t.getCode(), patch.getPatch_type())) {
				this.type = t.getName();
			}
		}
		this.author = patch.getDeveloper();
		this.dept = patch.getDeveloper_dept();
		if (patch.getSupply_time() != null) {
			// date stays null when the cloud gives no supply time.
			this.date = DateUtils.getDateString(patch.getSupply_time());
		}
		for (PatchStatus s : PatchStatus.values()) {
			if (StringUtils.equals(s.getCode(), patch.getInstall_state())) {
				this.status = s.getName();
			}
		}
		// Only an Integer equal to 1 counts as yes. null, 0 or any other value gives 否.
		this.deploy = isOne(patch.getIs_needdeploy()) ? "是" : "否";
		for (PatchPriority p : PatchPriority.values()) {
			if (StringUtils.equals(p.getCode(), patch.getPriority())) {
				this.level = p.getName();
			}
		}
		this.issp = isOne(patch.getIs_safety()) ? "是" : "否";
		this.ismp = isOne(patch.getIs_necessary()) ? "是" : "否";
		this.hashval = patch.getHashval();
		this.issuecode = patch.getProblem_no();
		this.issue = patch.getProb_desc();
		this.issueinf = patch.getProb_influence();
		this.patchuseins = patch.getDirection();
		this.funcVerifyInfo = patch.getFunc_verify_info();
		this.patchFlag = !isOne(patch.getIs_programme());
		this.encodeFlag = isOne(patch.getIs_needencrypt());
	}

	/**
	 * Reverse of PatchRecordVO(PatchVO); patchstatus 0..6 maps as in PatchRecordTableVO.
	 */
	public PatchVO(PatchRecordVO record) {
		this.id = record.getPatchpk();
		this.code = record.getPatchcode();
		this.name = record.getPatchname();
		this.version = record.getPatchVersion();
		this.module = record.getModulename();
		for (PatchType t : PatchType.values()) {
			// The record's type goes through String.valueOf so it can be compared with the enum's
			// string codes.
			if (StringUtils.equals(t.getCode(), String.valueOf(record.getPatchType()))) {
				this.type = t.getName();
			}
		}
		this.author = record.getPkauthor();
		this.dept = record.getDeparment();
		this.date = record.getCreateTime();
		// The array position is the stored patchstatus number. For example, 1 gives INSTALLED's
		// name and 6 gives MARKINSTALL's. null, negative values, or 7 and above leave status null.
		// Reordering this array changes how every stored record is read.
		PatchStatus[] states = { PatchStatus.UNINSTALL, PatchStatus.INSTALLED, PatchStatus.ROLLBACK, PatchStatus.IGNORED,
				PatchStatus.MANUALINSTALL, PatchStatus.SCHEMERESOLVED, PatchStatus.MARKINSTALL };
		Integer ps = record.getPatchstatus();
		if (ps != null && ps >= 0 && ps < states.length) {
			this.status = states[ps].getName();
		}
		// deploy, issp and ismp are copied as stored, so they hold whatever text the record has
		// rather than a normalized 是/否.
		this.deploy = record.getNeeddeploy();
		for (PatchPriority p : PatchPriority.values()) {
			if (StringUtils.equals(p.getCode(), record.getPatchpriority())) {
				this.level = p.getName();
			}
		}
		this.issp = record.getIssp();
		this.ismp = record.getIsmp();
		// The file hash is kept in the record's dummy3 column.
		this.hashval = record.getDummy3();
		this.issue = record.getPromdesc();
		this.patchuseins = record.getPatchdesc();
	}

	private static boolean isOne(Integer flag) {
		// The null check runs before unboxing, and == 1 then compares the unboxed int.
		return flag != null && flag == 1;
	}
}
