/*
 * Serializable data carrier that groups a patch's identifying codes, descriptive text, product
 * line, version, domain and module, classification flags, state and file details into one object.
 * Lombok generates its accessors and constructors.
 */
package com.galnovex.sop.patch.client.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder(toBuilder = true)
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PatchDisplayForClient implements Serializable {
    /**
     * Fixed so that serialized instances stay readable after recompiling. Changing this value
     * makes previously serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = -7981716253838753021L;
    /**
     * Lombok derives accessor names from field names as written, such as getPk_patch. Renaming a
     * field therefore renames its getter and setter.
     */
    private String  pk_patch;                   // 补丁id
    private String  patch_code;                 // 补丁代码
    private String  patch_name;                 // 补丁名称
    private String  extsys_no;                  // 外部系统编号
    private String  problem_no;                 // 问题单号
    private String  patch_desc;                 // 补丁说明
    private String  prob_desc;                  // 问题说明
    private String  prob_influence;             // 问题影响说明
    private String  direction;                  // 方向
    private String  sv_code;                    // 版本编号
    private String  line_code;                  // 产品线编号
    private String  line_name;                  // 产品线名称
    private String  version_code;               // 版本代码
    private String  version_name;               // 版本名称
    private String  pk_domain;                  // 领域id
    private String  domain_code;                // 领域编号
    private String  domain_name;                // 领域名称
    private String  pk_module;                  // 模块ID
    private String  module_code;                // 模块编号
    private String  module_name;                // 模块名称
    private String  safety_type_name;           // 补丁安全级别名称
    private String  safety_subtype_name;        // 补丁安全级别等级名称
    private String  patch_type;                 // 补丁类型
    /**
     * Boxed Integer flags can be null when unset. Unboxing a null flag into an int throws
     * NullPointerException.
     */
    private Integer is_safety;                  // 是否安全补丁
    private Integer is_necessary;               // 是否必装补丁
    private String  patch_state;                // 补丁状态
    private Integer is_needdeploy;              // 是否需要投放
    private String  patch_source;               // 补丁来源
    private String  priority;                   // 优先级
    private String  developer;                  // 开发责任人
    private String  developerName;              // 开发责任人名称
    private String  developer_dept;             // 开发责任部门
    private String  generate;                   // 生成人
    private String  install_state;              // 安装状态
    /**
     * Date is mutable, and the generated getter returns this same instance, so changes made by a
     * caller alter this object.
     */
    private Date    supply_time;                // 补丁供应时间
    private Integer download_count;             // 下载次数
    private Integer filesize;                   // 文件大小
    private Integer is_programme;               // 是否方案补丁
    private Integer is_needencrypt;             // 是否需要加密
    private String  hashval;                    // 补丁文件hash值
    private String  func_verify_info;           // 功能验证信息
}
