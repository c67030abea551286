/*
 * Looks up the stored MD5 records of one patch in the local H2 database and groups them by file
 * path, so the caller gets every MD5 value recorded for each file, upper-cased. The result is
 * wrapped in a ReturnMsgVO: status 0 carries the map, and status 1 carries a failure message. A
 * failed connection or any exception while querying gives status 1.
 */
package nc.cloudinspect.service.baseinfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.PatchMD5InfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PatchMD5InfoService {
	private Logger logger = LogManager.getLogger(getClass());

	/**
	 * 查询当前补丁MD5信息
	 * 
	 * @return
	 */
	public ReturnMsgVO getPatchMD5Infos(String patchcode) {
		ReturnMsgVO rmv = null;
		String errMsg = "";
		// Maps each file path to its MD5 list. Rows (a.jar, abc) and (a.jar, def) give
		// {a.jar=[ABC, DEF]}, and duplicates are kept. No matching rows leave the map empty, which
		// still counts as success.
		Map<String, List<String>> infoMap = new HashMap<>();
		String sql = "select " + PatchMD5InfoVO.getFiledNames() + " from " + PatchMD5InfoVO.TABLENAME + " where "
				+ PatchMD5InfoVO.PATCHCODE + "=?";
		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
			PreparedStatement stmt = null;
			try {
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, patchcode);
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					PatchMD5InfoVO vo = getPatchMD5InfoVOFromRS(rs);
					String filepath = vo.getFilepath();
					List<String> md5List = infoMap.get(filepath);
					if (null == md5List) {
						md5List = new ArrayList<String>();
						infoMap.put(filepath, md5List);
					}
					md5List.add(StringUtils.upperCase(vo.getMd5()));
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【安全补丁MD5信息查询错误】-" + errMsg, e);
			} finally {
				// Under JDBC, closing the statement also closes its result set, so rs is not
				// closed separately.
				DBUtils.closeConnAndStmt(conn, stmt);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【安全补丁MD5信息查询错误】-" + errMsg);
		}
		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "安全补丁MD5信息查询成功！",infoMap);
		} else {
			rmv = new ReturnMsgVO(1, "安全补丁MD5信息查询失败！" + errMsg);
		}
		return rmv;
	}

	/**
	 * Copies each column named by PatchMD5InfoVO's constants. A column missing from the select
	 * list makes getString throw, and the caller then reports failure.
	 */
	private PatchMD5InfoVO getPatchMD5InfoVOFromRS(ResultSet rs) throws Exception {
		PatchMD5InfoVO vo = new PatchMD5InfoVO();
		vo.setPatchcode(rs.getString(PatchMD5InfoVO.PATCHCODE));
		vo.setFilepath(rs.getString(PatchMD5InfoVO.FILEPATH));
		vo.setMd5(rs.getString(PatchMD5InfoVO.MD5));
		vo.setDef1(rs.getString(PatchMD5InfoVO.DEF1));
		vo.setDef2(rs.getString(PatchMD5InfoVO.DEF2));
		vo.setDef3(rs.getString(PatchMD5InfoVO.DEF3));
		vo.setDef4(rs.getString(PatchMD5InfoVO.DEF4));
		vo.setDef5(rs.getString(PatchMD5InfoVO.DEF5));
		vo.setTs(rs.getString(PatchMD5InfoVO.TS));
		return vo;
	}
}
