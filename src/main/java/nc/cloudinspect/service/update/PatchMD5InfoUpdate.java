/*
 * Rebuilds the patch MD5 table from a CSV file under resources/initData, and does nothing when
 * that file is absent. initData queues three statements for a single DBUtils.execSqls call: create
 * the table if it is missing, empty it, then load every CSV row through csvread.
 */
package nc.cloudinspect.service.update;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.vo.PatchMD5InfoVO;

/**
 * 补丁文件MD5信息处理类
 *
 */
public class PatchMD5InfoUpdate {

	/**
	 * 初始化数据
	 * 注：该方法会清空数据后重新导入，仅在文件存在时处理
	 */
	public void initData(){
		
		String csvFilePath = "./resources/initData/patch_md5_info.csv";
		File csvFile = FileUtils.createFile(csvFilePath);
		
		// Emptying the table before loading makes each run a full replacement, so rows dropped
		// from the CSV disappear and a rerun adds no duplicates.
		if (csvFile.exists()) {
			//建表、导入数据
			List<String> sqls = new ArrayList<>();
			String sql = "";
			sql = "create table if not exists " + PatchMD5InfoVO.TABLENAME + "("
				+ PatchMD5InfoVO.PATCHCODE + " varchar(100) not null,"
				+ PatchMD5InfoVO.FILEPATH + " varchar(500) not null,"
				+ PatchMD5InfoVO.MD5 + " varchar(50) not null,"
				+ PatchMD5InfoVO.DEF1 + " varchar(100) null,"
				+ PatchMD5InfoVO.DEF2 + " varchar(100) null,"
				+ PatchMD5InfoVO.DEF3 + " varchar(100) null,"
				+ PatchMD5InfoVO.DEF4 + " varchar(100) null,"
				+ PatchMD5InfoVO.DEF5 + " varchar(100) null,"
				+ PatchMD5InfoVO.TS + " char(19) not null)";
			sqls.add(sql);
			
			sql = "truncate table " + PatchMD5InfoVO.TABLENAME;
			sqls.add(sql);
			
			// No column list is given, so the CSV columns are matched by position and must follow
			// the order of the create statement above.
			sql = "insert into " + PatchMD5InfoVO.TABLENAME + " overriding user value ( select * from csvread('" + csvFilePath + "'));";
			sqls.add(sql);
			
			DBUtils.execSqls(sqls);
		}
	}
}
