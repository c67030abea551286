/*
 * Reads and writes authorized-server rows in the H2 database, always scoped to the service number
 * of the product currently selected in CloudInspect. Each data method opens its own connection and
 * closes it in finally. Errors are gathered into errMsg rather than thrown, and each method
 * reports through a ReturnMsgVO with status 0 for success or 1 for failure.
 * checkAuthorizedServerNum compares the licensed count from AuthorizeService with the number of
 * stored rows. saveAuthorizedServer first copies type and classify from the matching ServerVO
 * records, then inserts or updates the row, then marks that server authorized through
 * ServerService.
 */
package nc.cloudinspect.service.baseinfo;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import nc.cloudinspect.service.AuthorizeService;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.ObjectUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.AuthorizedServerVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthorizedServerService {
	private Logger logger = LogManager.getLogger(getClass());
	private AuthorizeService authorizeService;

	/**
	 * Created on first use unless a caller has injected one through the setter.
	 */
	public AuthorizeService getAuthorizeService() {
		if (authorizeService == null) {
			authorizeService = new AuthorizeService();
		}
		return authorizeService;
	}

	public void setAuthorizeService(AuthorizeService authorizeService) {
		this.authorizeService = authorizeService;
	}

	/**
	 * 获取已授权服务器列表
	 * @return
	 */
	public ReturnMsgVO getAuthorizedServerList() {
		ReturnMsgVO rmv = null;
		List<AuthorizedServerVO> voList = new ArrayList<AuthorizedServerVO>();
		String errMsg = null;

		// The service number is read on every call, so the result follows whichever product is
		// current at that moment.
		String sql = "select " + AuthorizedServerVO.getFiledNames() + " from " + AuthorizedServerVO.TABLENAME + " where " + AuthorizedServerVO.SERVICENUM + "='" + this.getCurrServiceNum() + "'";

		Connection conn = DBUtils.getH2Connection();
		// With no connection no query runs, and the method goes straight to the failure result.
		if (conn != null) {
			Statement stmt = null;
			ResultSet rs = null;
			try {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					AuthorizedServerVO vo = this.getAuthorizedServerVOFromRS(rs);
					voList.add(vo);
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【已授权服务器信息获取错误】-" + errMsg, e);
			} finally {
				// Closes connection, statement and result set whether the query succeeded or
				// threw.
				DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【已授权服务器信息获取错误】-" + errMsg);
		}

		// Success depends only on errMsg; when no rows match, the result is status 0 with an empty
		// list.
		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "获取已授权服务器信息成功！", voList);
		} else {
			logger.error("【已授权服务器信息获取错误】-" + errMsg);
			rmv = new ReturnMsgVO(1, "获取已授权服务器信息失败！" + errMsg);
		}
		return rmv;
	}


	/**
	 * 根据IP获取已授权服务器
	 * @param serverip
	 * @return
	 */
	public ReturnMsgVO getAuthorizedServerByIP(String serverip) {
		ReturnMsgVO rmv = null;
		List<AuthorizedServerVO> voList = new ArrayList<AuthorizedServerVO>();
		String errMsg = null;

		String serviceNum = this.getCurrServiceNum();
		// Values are bound by position: parameter 1 is the service number and parameter 2 is the
		// IP.
		String sql = "select " + AuthorizedServerVO.getFiledNames() + " from " + AuthorizedServerVO.TABLENAME + " where "
				+ AuthorizedServerVO.SERVICENUM + "=? and "
				+ AuthorizedServerVO.SERVERIP + "=?";

		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, serviceNum);
				stmt.setString(2, serverip);
				rs = stmt.executeQuery();
				while (rs.next()) {
					AuthorizedServerVO vo = this.getAuthorizedServerVOFromRS(rs);
					voList.add(vo);
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【已授权服务器信息获取错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【已授权服务器信息获取错误】-" + errMsg);
		}

		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "获取已授权服务器信息成功！", voList);
		} else {
			logger.error("【已授权服务器信息获取错误】-" + errMsg);
			rmv = new ReturnMsgVO(1, "获取已授权服务器信息失败！" + errMsg);
		}
		return rmv;
	}

	/**
	 * 获取所有已授权服务器IP
	 * @return
	 */
	public ReturnMsgVO getAuthoriedServerIPList() {
		ReturnMsgVO rmv = null;

		rmv = this.getAuthorizedServerList();
		if (rmv.getStatus() == 1) {
			return new ReturnMsgVO(1, "获取已授权服务器的IP信息列表失败！" + rmv.getMessage());
		}
		// On status 0, getAuthorizedServerList always puts a List of AuthorizedServerVO in the
		// object, which this cast relies on.
		List<AuthorizedServerVO> voList = (List<AuthorizedServerVO>) rmv.getObject();

		List<String> ipList = new ArrayList<String>();
		// One entry per row, in query order; rows that share an IP give repeated entries.
		for (AuthorizedServerVO vo : voList) {
			ipList.add(vo.getServerip());
		}

		rmv = new ReturnMsgVO(0, "获取已授权服务器的IP信息列表成功！", ipList);
		return rmv;
	}

	/**
	 * 获取已授权的服务器数量
	 * @return
	 */
	public ReturnMsgVO getAuthorizedServerNum() {
		ReturnMsgVO rmv = null;
		String errMsg = null;

		Integer serverNum = null;
		String key = "serverNum";
		// The count is aliased to key so that it can be read back by column name.
		String sql = "select count(*) as " + key + " from " + AuthorizedServerVO.TABLENAME + " where "
				+ AuthorizedServerVO.SERVICENUM + "='" + this.getCurrServiceNum() + "'";

		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
			Statement stmt = null;
			ResultSet rs = null;
			try {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
				if (rs.next()) {
					serverNum = rs.getInt(key);
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【已授权服务器数量获取错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【已授权服务器数量获取错误】-" + errMsg);
		}

		// serverNum stays null if the query threw, so both checks together decide success.
		if (StringUtils.isEmpty(errMsg) && serverNum != null) {
			rmv = new ReturnMsgVO(0, "获取已授权服务器数量成功！", serverNum);
		} else {
			logger.error("【已授权服务器数量获取错误】-" + errMsg);
			rmv = new ReturnMsgVO(1, "获取已授权服务器数量失败！" + errMsg);
		}
		return rmv;
	}

	/**
	 * 检查授权服务器数量信息
	 * @return
	 */
	public ReturnMsgVO checkAuthorizedServerNum() {
		ReturnMsgVO rmv = null;

		// The licensed total comes from AuthorizeService; the taken count comes from the local
		// table.
		rmv = this.getAuthorizeService().getAuthorizeServerNum();
		if (rmv.getStatus() == 1) {
			return new ReturnMsgVO(1, "【检查授权服务器数量错误】-" + rmv.getMessage());
		}
		Integer allNum = (Integer) rmv.getObject();

		rmv = this.getAuthorizedServerNum();
		if (rmv.getStatus() == 1) {
			return new ReturnMsgVO(1, "【检查授权服务器数量错误】-" + rmv.getMessage());
		}
		Integer takenNum = (Integer) rmv.getObject();

		// For example, allNum 10 and takenNum 3 give freeNum 7, while allNum 5 and takenNum 7 give
		// -2, which is clamped to 0.
		Integer freeNum = allNum - takenNum;
		if (freeNum < 0) {
			freeNum = 0;
		}

		JSONObject json = new JSONObject();
		json.put("freeNum", freeNum);
		json.put("takenNum", takenNum);
		json.put("allNum", allNum);

		rmv = new ReturnMsgVO(0, "检查授权服务器数量信息成功！", json);
		return rmv;
	}

	/**
	 * 保存已授权服务器
	 * @param vo
	 * @return
	 */
	public ReturnMsgVO saveAuthorizedServer(AuthorizedServerVO vo) {
		ReturnMsgVO rmv = null;
		String errMsg = null;

		// Any service number on the incoming vo is overwritten with the current one before lookup
		// and save.
		vo.setServicenum(this.getCurrServiceNum());
		// If the server lookup fails, the method returns before opening a connection, so nothing
		// is written.
		rmv = this.updateAuthorizedServerInfo(vo);
		if (rmv.getStatus() == 1) {
			return new ReturnMsgVO(1, "【已授权服务器信息保存错误】-" + rmv.getMessage());
		}

		vo.setTs(DateUtils.getDateString());
		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				String tablename = AuthorizedServerVO.TABLENAME;
				List<Field> fieldList = ObjectUtils.getAllField(AuthorizedServerVO.class);
				long effect;
				// A null authorityid marks a new record and selects the insert statement;
				// otherwise the update statement targets the existing id. Both builders receive
				// AUTHORITYID as the key column.
				if (vo.getAuthorityid() == null) {
					effect = stmt.executeUpdate(DBUtils.generateInsertSQL(tablename, AuthorizedServerVO.getFiledNames(), fieldList, vo, AuthorizedServerVO.AUTHORITYID));
				} else {
					effect = stmt.executeUpdate(DBUtils.generateUpdateSQL(tablename, AuthorizedServerVO.getFiledNames(), fieldList, vo, AuthorizedServerVO.AUTHORITYID));
				}
				// Any result other than -1 counts as success, including zero rows updated. The
				// ServerService call runs inside the try, so its exceptions also end up in errMsg.
				if (effect == -1) {
					errMsg = "实体数据插入异常！";
				} else {
					ServerService serverService = new ServerService();
					serverService.updateServerAuthorized(vo.getServerip());
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【已授权服务器信息保存错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmt(conn, stmt);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【已授权服务器信息保存错误】-" + errMsg);
		}

		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "保存已授权服务器信息成功！", vo);
		} else {
			logger.error("【已授权服务器信息保存错误】-" + errMsg);
			rmv = new ReturnMsgVO(1, "保存已授权服务器信息失败！" + errMsg);
		}
		return rmv;
	}

	/**
	 * 服务器授权时，获取服务器中类型和分类信息
	 * @param vo
	 * @return
	 */
	private ReturnMsgVO updateAuthorizedServerInfo(AuthorizedServerVO vo) {
		ReturnMsgVO rmv = null;
		String errMsg = null;

		List<ServerVO> serverList = new ArrayList<ServerVO>();
		ServerService serverService = new ServerService();
		// Finds every server record with the same IP as the one being authorized.
		rmv = serverService.getServerListByCondition(ServerVO.SERVERIP + "='" + vo.getServerip() + "'");
		serverList = (List<ServerVO>) rmv.getObject();
		// Only a null object is treated as failure; the lookup's status field itself is not
		// checked.
		if (serverList == null) {
			errMsg = "已授权服务器关联服务器信息获取出现异常，详见日志文件！";
			logger.error("【已授权服务器关联服务器信息获取错误】-" + errMsg);
			return new ReturnMsgVO(1, "获取已授权服务器关联服务器信息失败！" + errMsg);
		}

		String servertype = "";
		String serverclassify = "";
		// Distinct values are joined with a leading "、" separator that is later removed. For
		// example, types A, B, A give "、A、B" and then "A、B". The duplicate check is a substring
		// test on the joined text, not an exact match.
		for (ServerVO server : serverList) {
			String type = server.getServertype();
			if (!StringUtils.contains(servertype, type)) {
				servertype = servertype + "、" + type;
			}
			String classify = server.getServerclassify();
			if (!StringUtils.contains(serverclassify, classify)) {
				serverclassify = serverclassify + "、" + classify;
			}
		}

		// When no server matches, both strings stay empty and the vo keeps whatever type and
		// classify it already had.
		if (!StringUtils.isEmpty(servertype)) {
			servertype = StringUtils.substring(servertype, 1);
			vo.setServertype(servertype);
		}
		if (!StringUtils.isEmpty(serverclassify)) {
			serverclassify = StringUtils.substring(serverclassify, 1);
			vo.setServerclassify(serverclassify);
		}
		rmv = new ReturnMsgVO(0, "更新授权服务器的类型和分类信息成功！", vo);
		return rmv;
	}

	/**
	 * Every query and save in this class is scoped by this value, taken from the static
	 * CloudInspect controller.
	 */
	private String getCurrServiceNum() {
		return CloudInspect.cloudInspectController.getCurrProductInfo().getServicenum();
	}

	/**
	 * Maps one row by column name. Under JDBC, getLong returns 0 for a SQL NULL authorityid, so
	 * the vo never holds a null id here.
	 */
	private AuthorizedServerVO getAuthorizedServerVOFromRS(ResultSet rs) throws Exception {
		AuthorizedServerVO vo = new AuthorizedServerVO();

		vo.setAuthorityid(rs.getLong(AuthorizedServerVO.AUTHORITYID));
		vo.setServicenum(rs.getString(AuthorizedServerVO.SERVICENUM));
		vo.setServerip(rs.getString(AuthorizedServerVO.SERVERIP));
		vo.setServermac(rs.getString(AuthorizedServerVO.SERVERMAC));
		vo.setServername(rs.getString(AuthorizedServerVO.SERVERNAME));
		vo.setServertype(rs.getString(AuthorizedServerVO.SERVERTYPE));
		vo.setServerclassify(rs.getString(AuthorizedServerVO.SERVERCLASSIFY));
		vo.setDef1(rs.getString(AuthorizedServerVO.DEF1));
		vo.setDef2(rs.getString(AuthorizedServerVO.DEF2));
		vo.setDef3(rs.getString(AuthorizedServerVO.DEF3));
		vo.setDef4(rs.getString(AuthorizedServerVO.DEF4));
		vo.setDef5(rs.getString(AuthorizedServerVO.DEF5));
		vo.setTs(rs.getString(AuthorizedServerVO.TS));

		return vo;
	}


}
