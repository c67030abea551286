/*
 * Applies the data changes that go with moving the client to a new release: it deletes stale
 * library files under lib and brings database columns and seed rows up to what the current version
 * expects. execUpdate always rebuilds the patch MD5 table first through PatchMD5InfoUpdate, then
 * runs one version routine chosen by an exact match on currVersion; any other value gets only the
 * MD5 rebuild. Column additions and row inserts first ask DBUtils whether the column or row is
 * already there, and SQL is queued only when it is missing. Each routine sends its queued
 * statements in a single DBUtils.execSqls call, and the V3.7 routine finishes by calling
 * updateNew.
 */
package nc.cloudinspect.service.update;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.EnvConfigServerInfoVO;
import nc.cloudinspect.service.vo.InspectModelTargetVO;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectResultPatchVO;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectResultVulVO;
import nc.cloudinspect.service.vo.InspectStepVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 升级版本后的数据处理。注意：
 * 	1.建议按从早到晚顺序写。参考V3.5
 *  2.建议一次只处理一对版本差异的升级数据，若需要跨多版本升级请分开写
 */
public class ClientDataUpdate {

	private Logger logger = LogManager.getLogger(this.getClass());
	
	/**
	 * Relative prefix built with the platform separator; every jar name in the version routines is
	 * appended to it, so on a system using '/' a name resolves to lib/ followed by the jar name.
	 */
	private String libPath = "lib" + File.separator;
	
	/**
	 * 匹配当前版本并执行升级代码
	 * @param oldVersion 原版本号
	 * @param currVersion 当前版本号
	 */
	public void execUpdate(String oldVersion, String currVersion){
		
		logger.debug("升级数据处理类【" + this.getClass().getName() + "】执行开始……");
		
		//更新补丁MD5
		PatchMD5InfoUpdate md5Update = new PatchMD5InfoUpdate();
		// The MD5 table is rebuilt on every call, whatever the versions, and always before any
		// version routine runs.
		md5Update.initData();
		
		// Only one routine runs, picked by currVersion alone; earlier routines are not replayed,
		// so moving to V3.7 does not run the V3.6 deletions, and each routine must carry
		// everything its own version needs.
		if (StringUtils.equals(currVersion, "V3.5")) { //V3.5
			updateV3_5();
		} else if (StringUtils.equals(currVersion, "V3.6")) { //V3.6
			updateV3_6();
		} else if (StringUtils.equals(currVersion, "V3.7")) { //V3.7
			updateV3_7();
		} 
		
		logger.debug("升级数据处理类【" + this.getClass().getName() + "】执行结束……");
	}
	
	/**
	 * 删除不使用的文件
	 * @param files
	 */
	private void deleteFiles(List<String> files){
		//删除不使用的文件
		for (String file : files) {
			// Each file has its own try, so one failed delete is logged and the loop moves on; the
			// exception never reaches the caller and the version routine goes on to its SQL steps.
			try {
				FileUtils.deleteFileVoid(file);
			} catch (Exception e) {
				logger.error("文件【" + file + "】删除异常！");
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * V3.5
	 */
	private void updateV3_5(){
		
		//删除不使用的文件
		List<String> files = new ArrayList<>();
		// Deletion runs before any schema check, so a file that cannot be removed only produces
		// log lines and never stops the database changes.
		files.add(libPath + "fastjson-2.0.7.jar");
		files.add(libPath + "fastjson2-2.0.7.jar");
		files.add(libPath + "fastjson2-extension-2.0.7.jar");
		files.add(libPath + "ojdbc6.jar");
		files.add(libPath + "spring-aop-5.3.7.jar");
		files.add(libPath + "spring-beans-5.3.7.jar");
		files.add(libPath + "spring-context-5.3.7.jar");
		files.add(libPath + "spring-core-5.3.7.jar");
		files.add(libPath + "spring-expression-5.3.7.jar");
		files.add(libPath + "spring-jcl-5.3.7.jar");
		
		if (files != null && files.size() > 0) {
			deleteFiles(files);
		}
		
		// sql and isExists are overwritten in every block below before they are read; only sqls
		// keeps state across blocks.
		List<String> sqls = new ArrayList<>();
		String sql = "";
		boolean isExists = false;
		
		//InspectResultPatchVO 新增字段
		isExists = DBUtils.checkColumn(InspectResultPatchVO.TABLENAME, InspectResultPatchVO.FILEMESSAGE);
		if (!isExists) {
			sql = "alter table " + InspectResultPatchVO.TABLENAME 
					+ " add " + InspectResultPatchVO.FILEMESSAGE + " varchar(4000) comment '问题补丁文件信息'";
			sqls.add(sql);
		}
		
		//InspectResultPatchVO 新增字段
		isExists = DBUtils.checkColumn(InspectResultPatchVO.TABLENAME, InspectResultPatchVO.DPATCHCODE);
		if (!isExists) {
			sql = "alter table " + InspectResultPatchVO.TABLENAME 
					+ " add " + InspectResultPatchVO.DPATCHCODE + " varchar(4000) comment '依赖补丁编码'";
			sqls.add(sql);
		}
		
		//InspectResultPatchVO 新增字段
		isExists = DBUtils.checkColumn(InspectResultPatchVO.TABLENAME, InspectResultPatchVO.DPATCHNAME);
		if (!isExists) {
			sql = "alter table " + InspectResultPatchVO.TABLENAME 
					+ " add " + InspectResultPatchVO.DPATCHNAME + " varchar(4000) comment '依赖补丁名称'";
			sqls.add(sql);
		}
		
		//InspectResultPatchVO 新增字段
		isExists = DBUtils.checkColumn(InspectResultPatchVO.TABLENAME, InspectResultPatchVO.ISMARKED);
		if (!isExists) {
			sql = "alter table " + InspectResultPatchVO.TABLENAME 
					+ " add " + InspectResultPatchVO.ISMARKED + " char(1) default 'N' comment '是否标记已安装'";
			sqls.add(sql);
		}
		
		//InspectRecordVO 新增字段
		isExists = DBUtils.checkColumn(InspectRecordVO.TABLENAME, InspectRecordVO.CANUPLOAD);
		if (!isExists) {
			sql = "alter table " + InspectRecordVO.TABLENAME 
					+ " add " + InspectRecordVO.CANUPLOAD + " char(1) default 'N' comment '是否可以上传云端'";
			sqls.add(sql);
		}
		
		//InspectResultVO 新增字段
		isExists = DBUtils.checkColumn(InspectResultVO.TABLENAME, InspectResultVO.CANUPLOAD);
		if (!isExists) {
			sql = "alter table " + InspectResultVO.TABLENAME 
					+ " add " + InspectResultVO.CANUPLOAD + " char(1) default 'N' comment '是否可以上传云端'";
			sqls.add(sql);
		}
		
		//ServerVO 新增字段
		isExists = DBUtils.checkColumn(ServerVO.TABLENAME, ServerVO.ISMAINSERVER);
		if (!isExists) {
			sql = "alter table " + ServerVO.TABLENAME 
					+ " add " + ServerVO.ISMAINSERVER + " char(1) default 'Y' comment '是否主节点'";
			sqls.add(sql);
		}
		
		//ServerVO 新增字段
		isExists = DBUtils.checkColumn(ServerVO.TABLENAME, ServerVO.MAINSERVERID);
		if (!isExists) {
			sql = "alter table " + ServerVO.TABLENAME 
					+ " add " + ServerVO.MAINSERVERID + " bigint comment '关联主节点主键'";
			sqls.add(sql);
		}
		
		//ServerVO 新增字段
		isExists = DBUtils.checkColumn(ServerVO.TABLENAME, ServerVO.ISIPMAP);
		if (!isExists) {
			sql = "alter table " + ServerVO.TABLENAME 
					+ " add " + ServerVO.ISIPMAP + " char(1) default 'N' comment '是否内外网映射'";
			sqls.add(sql);
		}
		
		//ServerVO 新增字段
		isExists = DBUtils.checkColumn(ServerVO.TABLENAME, ServerVO.LANIP);
		if (!isExists) {
			sql = "alter table " + ServerVO.TABLENAME 
					+ " add " + ServerVO.LANIP + " varchar(50) comment '内网IP'";
			sqls.add(sql);
		}
		
		//InspectResultVulVO 新增字段
		isExists = DBUtils.checkColumn(InspectResultVulVO.TABLENAME, InspectResultVulVO.SERVERINFO);
		if (!isExists) {
			sql = "alter table " + InspectResultVulVO.TABLENAME 
					+ " add " + InspectResultVulVO.SERVERINFO + " varchar(100) not null comment '服务器信息'";
			sqls.add(sql);
		}
		
		//InspectResultVulVO 新增字段
		isExists = DBUtils.checkColumn(InspectResultVulVO.TABLENAME, InspectResultVulVO.VULDESC);
		if (!isExists) {
			sql = "alter table " + InspectResultVulVO.TABLENAME 
					+ " add " + InspectResultVulVO.VULDESC + " varchar(500) comment '漏洞描述'";
			sqls.add(sql);
		}
		
		//InspectResultVulVO 新增字段
		isExists = DBUtils.checkColumn(InspectResultVulVO.TABLENAME, InspectResultVulVO.CHECKTIME);
		if (!isExists) {
			sql = "alter table " + InspectResultVulVO.TABLENAME 
					+ " add " + InspectResultVulVO.CHECKTIME + " varchar(100) not null comment '检测时间'";
			sqls.add(sql);
		}
		
		//EnvConfigServerInfoVO 新增字段
		isExists = DBUtils.checkColumn(EnvConfigServerInfoVO.TABLENAME, EnvConfigServerInfoVO.NEEDUPDATE);
		if (!isExists) {
			sql = "alter table " + EnvConfigServerInfoVO.TABLENAME 
					+ " add " + EnvConfigServerInfoVO.NEEDUPDATE + " char(1) not null default 'N' comment '是否需要升级'";
			sqls.add(sql);
		}
		
		//EnvConfigServerInfoVO 新增字段
		isExists = DBUtils.checkColumn(EnvConfigServerInfoVO.TABLENAME, EnvConfigServerInfoVO.UMPVERSION);
		if (!isExists) {
			sql = "alter table " + EnvConfigServerInfoVO.TABLENAME 
					+ " add " + EnvConfigServerInfoVO.UMPVERSION + " varchar(100) not null default '--' comment '服务端版本信息'";
			sqls.add(sql);
		}
		
		//InspectRecordVO/InspectResultVO 新增字段
		isExists = DBUtils.checkColumn(InspectRecordVO.TABLENAME, InspectRecordVO.SPVERSION);
		if (!isExists) {
			sql = "alter table " + InspectRecordVO.TABLENAME 
					+ " add " + InspectRecordVO.SPVERSION + " varchar(10) comment '安全补丁库版本'";
			sqls.add(sql);
		}
		
		// The same column on the result table is checked on its own, because either table may
		// already have it while the other does not.
		isExists = DBUtils.checkColumn(InspectResultVO.TABLENAME, InspectResultVO.SPVERSION);
		if (!isExists) {
			sql = "alter table " + InspectResultVO.TABLENAME 
					+ " add " + InspectResultVO.SPVERSION + " varchar(10) comment '安全补丁库版本'";
			sqls.add(sql);
		}
		
		//InspectTargetVO 新增记录
		Map<String,Integer> condMap = new HashMap<String,Integer>();
		condMap.put(InspectTargetVO.TARGETID, 126);
		isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);
		if (!isExists) {
			// 'overriding system value' makes the database take the explicit key 126 rather than
			// generating one, so the link rows below can refer to target 126 by that fixed id. The
			// values are positional and must follow the column order that getFiledNames returns.
			sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames() + ") overriding system value "
					+ "values(126,25,'PATCHVUL001','安全漏洞检测','安全检测指标','安全漏洞','安全漏洞','vulnerabilityscan',1,null,"
					+ "'安全漏洞检测。','nc.cloudinspect.service.impl.patch.scan.VulnerabilityScanTargetImpl','N',null,null,null,null,null,'2019-11-14 09:53:07')";
			sqls.add(sql);
		}
		
		//InspectStepVO 新增记录
		condMap.clear();
		// Step 25 is checked and inserted with a fixed key in the same way; 25 is also the second
		// value in the target row above.
		condMap.put(InspectStepVO.STEPID, 25);
		isExists = DBUtils.checkRecord(InspectStepVO.TABLENAME, condMap);
		if (!isExists) {
			sql = "insert into " + InspectStepVO.TABLENAME + "(" + InspectStepVO.getFiledNames() + ") overriding system value "
					+ "values(25,'PATCH02','安全漏洞检测','安全检测指标','resources/',0,0,null,null,null,null,null,'2019-11-14 09:53:07')";
			sqls.add(sql);
		}
		
		//InspectModelTargetVO 新增记录
		condMap.clear();
		// Both keys are checked together, so a link for model 1 and target 126 is found whatever
		// its own key is; the insert uses getFiledNamesWithoutPK, which leaves the key column out
		// so the database supplies it.
		condMap.put(InspectModelTargetVO.MODELID, 1);
		condMap.put(InspectModelTargetVO.TARGETID, 126);
		isExists = DBUtils.checkRecord(InspectModelTargetVO.TABLENAME, condMap);
		if (!isExists) {
			sql = "insert into " + InspectModelTargetVO.TABLENAME + "(" + InspectModelTargetVO.getFiledNamesWithoutPK() + ") "
					+ "values(1,126,null,null,null,null,null,'2019-11-14 09:53:07')";
			sqls.add(sql);
		}
		
		//InspectModelTargetVO 新增记录
		condMap.clear();
		// The same link for model 2, so both models 1 and 2 end up pointing at target 126.
		condMap.put(InspectModelTargetVO.MODELID, 2);
		condMap.put(InspectModelTargetVO.TARGETID, 126);
		isExists = DBUtils.checkRecord(InspectModelTargetVO.TABLENAME, condMap);
		if (!isExists) {
			sql = "insert into " + InspectModelTargetVO.TABLENAME + "(" + InspectModelTargetVO.getFiledNamesWithoutPK() + ") "
					+ "values(2,126,null,null,null,null,null,'2019-11-14 09:53:07')";
			sqls.add(sql);
		}
		
		//执行数据变更SQL
		if (sqls != null && sqls.size() > 0) {
			// All queued statements go in one call, and nothing runs when every column and row was
			// already present.
			DBUtils.execSqls(sqls);
		}
		
		//执行旗舰版的升级SQL
		UltimateDataUpdate utlUpdate = new UltimateDataUpdate();
		// The other class's V3.5 changes run after this routine's own SQL, and they run even when
		// nothing was queued here.
		utlUpdate.updateV3_5();
	}
	
	/**
	 * V3.6
	 */
	private void updateV3_6(){
		
		//删除不使用的文件
		List<String> files = new ArrayList<>();
		// This release only removes jars and changes no tables.
		files.add(libPath + "antlr-2.7.6.jar");
		files.add(libPath + "bcprov-jdk15-1.46.jar");
		files.add(libPath + "commons-collections-3.1.jar");
		files.add(libPath + "dom4j-1.6.1.jar");
		files.add(libPath + "hibernate-annotations-3.5.6-Final.jar");
		files.add(libPath + "hibernate-commons-annotations-3.2.0.Final.jar");
		files.add(libPath + "hibernate-core-3.5.6-Final.jar");
		files.add(libPath + "hibernate-jpa-2.0-api-1.0.0.Final.jar");
		files.add(libPath + "hibernate-jpa-2.1-api-1.0.2.Final.jar");
		files.add(libPath + "jackson-annotations-2.13.3.jar");
		files.add(libPath + "jackson-core-2.13.3.jar");
		files.add(libPath + "jackson-databind-2.13.3.jar");
		files.add(libPath + "jta-1.1.jar");
		files.add(libPath + "log4j-api-2.17.2.jar");
		files.add(libPath + "log4j-core-2.17.2.jar");
		files.add(libPath + "log4j-slf4j-impl-2.17.2.jar");
		files.add(libPath + "lombok-1.18.24.jar");
		files.add(libPath + "lombok-1.18.26.jar");
		files.add(libPath + "spring-aop-5.3.25.jar");
		files.add(libPath + "spring-beans-5.3.25.jar");
		files.add(libPath + "spring-context-5.3.25.jar");
		files.add(libPath + "spring-core-5.3.25.jar");
		files.add(libPath + "spring-expression-5.3.25.jar");
		files.add(libPath + "spring-jcl-5.3.25.jar");
		files.add(libPath + "validation-api-2.0.1.Final.jar");
		files.add(libPath + "xstream-1.4.19.jar");
		
		if (files != null && files.size() > 0) {
			deleteFiles(files);
		}
		
	}
	
	/**
	 * V3.7
	 */
	private void updateV3_7(){
		
		//删除不使用的文件
		List<String> files = new ArrayList<>();
		files.add(libPath + "commons-codec-1.2.jar");
		files.add(libPath + "commons-compress-1.21.jar");
		files.add(libPath + "commons-compress-1.25.0.jar");
		files.add(libPath + "commons-io-2.11.0.jar");
		files.add(libPath + "commons-io-2.15.0.jar");
		files.add(libPath + "curvesapi-1.07.jar");
		files.add(libPath + "ehcache-3.9.0.jar");
		files.add(libPath + "FastInfoset-1.2.15.jar");
		files.add(libPath + "fastjson-2.0.48.jar");
		files.add(libPath + "fastjson2-2.0.48.jar");
		files.add(libPath + "fastjson2-extension-2.0.48.jar");
		files.add(libPath + "istack-commons-runtime-3.0.7.jar");
		files.add(libPath + "javax.activation-api-1.2.0.jar");
		files.add(libPath + "jaxb-api-2.3.1.jar");
		files.add(libPath + "jaxb-runtime-2.3.1.jar");
		files.add(libPath + "poi-5.2.2.jar");
		files.add(libPath + "poi-ooxml-5.2.2.jar");
		files.add(libPath + "poi-ooxml-lite-5.2.2.jar");
		files.add(libPath + "slf4j-api-1.7.25.jar");
		files.add(libPath + "SparseBitSet-1.2.jar");
		files.add(libPath + "stax-ex-1.8.jar");
		files.add(libPath + "txw2-2.3.1.jar");
		files.add(libPath + "xmlbeans-5.0.3.jar");
		// Besides the jars, a document under download/doc is removed; this path is built without
		// libPath.
		files.add("download" + File.separator + "doc" + File.separator + "云巡检3.5升级说明.pdf");
		
		if (files != null && files.size() > 0) {
			deleteFiles(files);
		}
		
		List<String> sqls = new ArrayList<>();
		String sql = "";
		boolean isExists = false;
		
		//InspectResultPatchVO 新增字段
		isExists = DBUtils.checkColumn(InspectResultPatchVO.TABLENAME, InspectResultPatchVO.INSTALLTIME);
		if (!isExists) {
			sql = "alter table " + InspectResultPatchVO.TABLENAME 
					+ " add " + InspectResultPatchVO.INSTALLTIME + " char(19) comment '安装时间'";
			sqls.add(sql);
		}
		
		//InspectResultPatchVO 新增字段
		isExists = DBUtils.checkColumn(InspectResultPatchVO.TABLENAME, InspectResultPatchVO.INTEGRATIONTIME);
		if (!isExists) {
			sql = "alter table " + InspectResultPatchVO.TABLENAME 
					+ " add " + InspectResultPatchVO.INTEGRATIONTIME + " char(19) comment '集成补丁库时间'";
			sqls.add(sql);
		}

		//InspectResultPatchVO 新增字段
		isExists = DBUtils.checkColumn(InspectResultPatchVO.TABLENAME, InspectResultPatchVO.BATCHMESSAGE);
		if (!isExists) {
			sql = "alter table " + InspectResultPatchVO.TABLENAME 
					+ " add " + InspectResultPatchVO.BATCHMESSAGE + " varchar(4000) comment '批量安装信息'";
			sqls.add(sql);
		}
		
		//InspectResultPatchVO 新增字段
		isExists = DBUtils.checkColumn(InspectResultPatchVO.TABLENAME, InspectResultPatchVO.EXTINFO);
		if (!isExists) {
			sql = "alter table " + InspectResultPatchVO.TABLENAME 
					+ " add " + InspectResultPatchVO.EXTINFO + " varchar(4000) comment '补丁扩展信息'";
			sqls.add(sql);
		}
		
		//InspectResultVO 修改字段
		isExists = DBUtils.checkColumn(InspectResultVO.TABLENAME, InspectResultVO.SERVERIP);
		// Unlike the other blocks, this one runs when the column exists: it redefines SERVERIP as
		// varchar(100) not null, and it is queued on every V3.7 run, not only the first.
		if (isExists) {
			sql = "alter table " + InspectResultVO.TABLENAME + " alter column " + InspectResultVO.SERVERIP 
					+ " varchar(100) not null comment '服务器IP'";
			sqls.add(sql);
		}
		
		//执行数据变更SQL
		if (sqls != null && sqls.size() > 0) {
			// These statements run before updateNew, so this release's columns are in place before
			// the latest changes are applied.
			DBUtils.execSqls(sqls);
		}
		
		//执行最新版本的升级
		updateNew();
	}
	
	/**
	 * 新版本升级（最新版本）
	 */
	public void updateNew() {
		
		//1.删除不使用的文件
		List<String> files = new ArrayList<>();
		// Here this method is reached only from the V3.7 routine. It follows the same order as the
		// others: delete files, check each column, then run the queued ALTERs in one call.
		files.add(libPath + "commons-httpclient-3.1.jar");
		files.add(libPath + "commons-logging-1.0.4.jar");
		
		if (files != null && files.size() > 0) {
			deleteFiles(files);
		}
		
		List<String> sqls = new ArrayList<>();
		String sql = "";
		boolean isExists = false;
		
		//2.InspectResultPatchVO 新增字段
		isExists = DBUtils.checkColumn(InspectResultPatchVO.TABLENAME, InspectResultPatchVO.DISKINFO);
		if (!isExists) {
			sql = "alter table " + InspectResultPatchVO.TABLENAME 
					+ " add " + InspectResultPatchVO.DISKINFO + " varchar(100) comment '产品盘'";
			sqls.add(sql);
		}
		
		//3.EnvConfigServerInfoVO 新增字段
		isExists = DBUtils.checkColumn(EnvConfigServerInfoVO.TABLENAME, EnvConfigServerInfoVO.JREVERSION);
		if (!isExists) {
			sql = "alter table " + EnvConfigServerInfoVO.TABLENAME 
					+ " add " + EnvConfigServerInfoVO.JREVERSION + " varchar(100) not null default '--' comment 'JRE版本信息'";
			sqls.add(sql);
		}
		
		//执行数据变更SQL
		if (sqls != null && sqls.size() > 0) {
			// When both columns already exist, nothing is sent to the database.
			DBUtils.execSqls(sqls);
		}
	}

}
