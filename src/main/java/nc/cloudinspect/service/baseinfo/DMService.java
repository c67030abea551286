/*
 * Stores and reads domain and module records in an H2 database, keyed by version name (vname), and
 * reports every outcome as a ReturnMsgVO with status 0 for success or 1 for failure plus a
 * message. saveDMVOs replaces one version's rows inside a single transaction, or falls back to
 * clearDatas when either list is empty. getDomains and getModules can recover from an H2 MVStore
 * missing-chunk error: they drop and recreate both tables through rebuildTable, which may refill
 * them from the cloud service, then rerun the query once. Each public method opens its own
 * connection and closes it in finally, so no connection is shared between calls.
 */
package nc.cloudinspect.service.baseinfo;

import com.galnovex.sop.patch.client.dto.DomainDto;
import com.galnovex.sop.patch.client.dto.ModuleDto;
import com.galnovex.sop.patch.client.dto.ProductCheckResultForClient;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.ObjectUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.DomainVO;
import nc.cloudinspect.service.vo.ModuleVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DMService {
	private Logger logger = LogManager.getLogger(this.getClass());

	public DMService() {
	}

	/**
	 * Deletes the version's domain rows first, then its module rows. No transaction is started
	 * here, unlike saveDMVOs, and no rollback is attempted if the second delete fails.
	 */
	public ReturnMsgVO clearDatas(String vname) {
		ReturnMsgVO rmv = null;
		String errMsg = "";
		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
			PreparedStatement stmt = null;
			String sql1 = "delete from " + DomainVO.TABLENAME + " where " + DomainVO.VNAME + "=?";
			String sql2 = "delete from " + ModuleVO.TABLENAME + " where " + ModuleVO.VNAME + "=?";
			try {
				stmt = conn.prepareStatement(sql1);
				stmt.setString(1, vname);
				long effect = stmt.executeUpdate();
				// A delete that matches nothing returns 0, not -1, so clearing a version with no
				// rows still counts as success.
				if (effect == -1L) {
					errMsg = "实体数据清空异常！";
				} else {
					// The first statement is closed before the second is prepared, because the
					// finally block only closes whatever stmt holds last.
					stmt.close();
					stmt = conn.prepareStatement(sql2);
					stmt.setString(1, vname);
					effect = stmt.executeUpdate();
					if (effect == -1L) {
						errMsg = "实体数据清空异常！";
					}
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【领域模块信息清空错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmt(conn, stmt);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【领域模块信息清空错误】-" + errMsg);
		}

		// An empty errMsg is the only success test, so every failure path must leave a non-empty
		// message.
		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "领域模块信息清空成功！");
		} else {
			rmv = new ReturnMsgVO(1, "领域模块信息清空失败！" + errMsg);
		}

		return rmv;
	}

	public ReturnMsgVO saveDMVOs(String vname, List<DomainDto> dList, List<ModuleDto> mList) {
		ReturnMsgVO rmv = null;
		String errMsg = "";

		// 清空原始数据
		boolean hasDatas = dList != null && mList != null && dList.size() > 0 && mList.size() > 0;
		// When there is data, a status-0 placeholder skips clearDatas, because deleteDatas runs
		// later inside the same transaction as the inserts.
		rmv = hasDatas ? new ReturnMsgVO(0) : this.clearDatas(vname);
		if (rmv.getStatus() == 1) {
			errMsg = rmv.getMessage();
		} else if (hasDatas) {
			List<Object> dvoList = new ArrayList();
			for (DomainDto domain : dList) {
				DomainVO dvo = new DomainVO(domain);
				dvoList.add(dvo);
			}

			List<Object> mvoList = new ArrayList();
			for (ModuleDto module : mList) {
				ModuleVO mvo = new ModuleVO(module);
				mvoList.add(mvo);
			}

			Connection conn = DBUtils.getH2Connection();
			if (conn != null) {
				Statement stmt = null;
				try {
					// Auto-commit is turned off so that the delete and both inserts succeed or
					// fail together. commit is reached only when neither insert reported -1 and
					// nothing threw.
					conn.setAutoCommit(false);
					this.deleteDatas(conn, vname);
					stmt = conn.createStatement();

					// The reflected field list and the column-name string are passed together, so
					// that each VO in the list becomes one row of a single multi-row insert.
					List<Field> fieldList = ObjectUtils.getAllField(DomainVO.class);
					String tablename = DomainVO.TABLENAME;
					long effect = stmt.executeUpdate(
							DBUtils.generateBatchInsertSQL(tablename, DomainVO.getFiledNames(), fieldList, dvoList));
					if (effect == -1L) {
						errMsg = "实体数据插入异常！";
					} else {
						fieldList = ObjectUtils.getAllField(ModuleVO.class);
						tablename = ModuleVO.TABLENAME;
						effect = stmt.executeUpdate(
								DBUtils.generateBatchInsertSQL(tablename, ModuleVO.getFiledNames(), fieldList, mvoList));
						if (effect == -1L) {
							errMsg = "实体数据插入异常！";
						}
					}
					if (StringUtils.isEmpty(errMsg)) {
						conn.commit();
					}
				} catch (Exception e) {
					errMsg = StringUtils.getExceptionMsg(e);
					logger.error("【领域模块信息保存错误】-" + errMsg, e);
				} finally {
					// endTransaction runs on every path, committed or not, before the connection
					// is closed.
					DBUtils.endTransaction(conn);
					DBUtils.closeConnAndStmt(conn, stmt);
				}
			} else {
				errMsg = "获取数据库连接失败！";
				logger.error("【领域模块信息保存错误】-" + errMsg);
			}
		}

		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "领域模块信息保存成功！");
		} else {
			rmv = new ReturnMsgVO(1, "领域模块信息保存失败！" + errMsg);
		}

		return rmv;
	}

	/**
	 * Loads all domains of one version. When retryFlag is true, a corrupted-store error triggers
	 * one table rebuild and a single retry.
	 */
	public ReturnMsgVO getDomains(String vname, boolean retryFlag) {
		ReturnMsgVO rmv = null;
		String errMsg = "";
		List<DomainVO> voList = new ArrayList();
		String sql = "select " + DomainVO.getFiledNames() + " from " + DomainVO.TABLENAME + " where " + DomainVO.VNAME
				+ "=?";
		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, vname);
				rs = stmt.executeQuery();
				while (rs.next()) {
					DomainVO vo = this.getDomainVOFromRS(rs);
					voList.add(vo);
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【邻域获取错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
			}

			// Both substrings must appear in the error text. The recursive call passes false,
			// which limits recovery to one rebuild and one retry. If the rebuild fails, its
			// failure message is returned instead of the query's.
			if (retryFlag && StringUtils.contains(errMsg, "General error: \"org.h2.mvstore.MVStoreException: Chunk")
					&& StringUtils.contains(errMsg, "not found")) {
				rmv = this.rebuildTable();
				if (rmv.getStatus() == 0) {
					// Without a cloud refill in rebuildTable, the tables are empty after the
					// rebuild, so this retry succeeds with an empty list.
					rmv = this.getDomains(vname, false);
				}

				return rmv;
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【领域获取错误】-" + errMsg);
		}

		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "领域获取成功！", voList);
		} else {
			rmv = new ReturnMsgVO(1, "领域获取失败！" + errMsg);
		}

		return rmv;
	}

	/**
	 * Returns the first row matching both vname and pk. When nothing matches, vo stays null but
	 * the status is still 0, and no rebuild is attempted.
	 */
	public ReturnMsgVO getDomain(String vname, String pk) {
		ReturnMsgVO rmv = null;
		String errMsg = "";
		DomainVO vo = null;
		String sql = "select " + DomainVO.getFiledNames() + " from " + DomainVO.TABLENAME + " where " + DomainVO.VNAME
				+ "=? and " + DomainVO.PK + "=?";
		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, vname);
				stmt.setString(2, pk);
				rs = stmt.executeQuery();
				if (rs.next()) {
					vo = this.getDomainVOFromRS(rs);
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【邻域获取错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【领域获取错误】-" + errMsg);
		}

		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "领域获取成功！", vo);
		} else {
			rmv = new ReturnMsgVO(1, "领域获取失败！" + errMsg);
		}

		return rmv;
	}

	/**
	 * An empty ppk drops the domain filter and returns every module of the version.
	 */
	public ReturnMsgVO getModules(String vname, String ppk, boolean retryFlag) {
		ReturnMsgVO rmv = null;
		String errMsg = "";
		List<ModuleVO> voList = new ArrayList();
		String sql = "select " + ModuleVO.getFiledNames() + " from " + ModuleVO.TABLENAME + " where "
				+ ModuleVO.VNAME + "=?";
		if (!StringUtils.isEmpty(ppk)) {
			sql = sql + " and " + ModuleVO.PPK + "=?";
		}

		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, vname);
				// Parameter 2 is bound only when the ppk clause was appended above, so the two
				// isEmpty checks must stay in step.
				if (!StringUtils.isEmpty(ppk)) {
					stmt.setString(2, ppk);
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					ModuleVO vo = this.getModuleVOFromRS(rs);
					voList.add(vo);
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【模块获取错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
			}

			if (retryFlag && StringUtils.contains(errMsg, "General error: \"org.h2.mvstore.MVStoreException: Chunk")
					&& StringUtils.contains(errMsg, "not found")) {
				rmv = this.rebuildTable();
				if (rmv.getStatus() == 0) {
					rmv = this.getModules(vname, ppk, false);
				}

				return rmv;
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【模块获取错误】-" + errMsg);
		}

		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "模块获取成功！", voList);
		} else {
			rmv = new ReturnMsgVO(1, "模块获取失败！" + errMsg);
		}

		return rmv;
	}

	/**
	 * mcode is upper-cased before the try block, so a null mcode throws to the caller instead of
	 * becoming a status-1 result.
	 */
	public ReturnMsgVO getModule(String vname, String mcode) {
		ReturnMsgVO rmv = null;
		String errMsg = "";
		ModuleVO vo = null;
		String sql = "select " + ModuleVO.getFiledNames() + " from " + ModuleVO.TABLENAME + " where " + ModuleVO.VNAME
				+ "=? and " + ModuleVO.CODE + "=?";
		String code = mcode.toUpperCase();
		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, vname);
				stmt.setString(2, code);
				rs = stmt.executeQuery();
				if (rs.next()) {
					vo = this.getModuleVOFromRS(rs);
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【模块获取错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【模块获取错误】-" + errMsg);
		}

		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "模块获取成功！", vo);
		} else {
			rmv = new ReturnMsgVO(1, "模块获取失败！" + errMsg);
		}

		return rmv;
	}

	/**
	 * An empty mname returns status 1 without touching the database. Otherwise only rows whose
	 * name equals the upper-cased mname match, and the first such row is returned.
	 */
	public ReturnMsgVO getModuleByName(String vname, String mname) {
		ReturnMsgVO rmv = null;
		String errMsg = "";
		ModuleVO vo = null;
		if (StringUtils.isEmpty(mname)) {
			return new ReturnMsgVO(1, "模块获取失败，补丁记录modulename为空！");
		}
		String sql = "select " + ModuleVO.getFiledNames() + " from " + ModuleVO.TABLENAME + " where " + ModuleVO.VNAME
				+ "=? and " + ModuleVO.NAME + "=?";
		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, vname);
				stmt.setString(2, mname.toUpperCase());
				rs = stmt.executeQuery();
				if (rs.next()) {
					vo = this.getModuleVOFromRS(rs);
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【模块获取错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【模块获取错误】-" + errMsg);
		}

		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "模块获取成功！", vo);
		} else {
			rmv = new ReturnMsgVO(1, "模块获取失败！" + errMsg);
		}

		return rmv;
	}
	
	
	/**
	 * Runs its steps in order and returns the first status-1 result. The steps are: recreate
	 * domain, recreate module, check the patch connection, query the product for the current
	 * service number, and save. When CloudInspect.connectcloud is false, it stops after the module
	 * rebuild with status 0 and both tables empty.
	 */
	private ReturnMsgVO rebuildTable() {
		ReturnMsgVO rmv = null;
		rmv = this.rebuilDomain();
		if (rmv.getStatus() == 1) {
			return rmv;
		} else {
			rmv = this.rebuilModule();
			if (rmv.getStatus() == 1) {
				return rmv;
			} else if (!CloudInspect.connectcloud) {
				return rmv;
			} else {
				DSPService service = new DSPService();
				rmv = service.isPatchConnected();
				if (rmv.getStatus() == 1) {
					return rmv;
				} else {
					String serviceNum = CloudInspect.cloudInspectController.getCurrProductInfo().getServicenum();
					rmv = service.queryProduct(serviceNum);
					if (rmv.getStatus() == 1) {
						return rmv;
					} else {
						// The refill uses the product's own version name, which is not necessarily
						// the vname the failed query asked for.
						ProductCheckResultForClient product = (ProductCheckResultForClient) rmv.getObject();
						return this.saveDMVOs(product.getVersionName(), product.getDomainList(),
								product.getModuleList());
					}
				}
			}
		}
	}

	/**
	 * Drops and recreates the domain table. A failed drop is only logged, so a missing table still
	 * gets created, while a failed create sets status 1.
	 */
	private ReturnMsgVO rebuilDomain() {
		ReturnMsgVO rmv = null;
		String errMsg = "";
		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
			Statement stmt = null;
			String dropsql = "drop table " + DomainVO.TABLENAME;
			// This statement spells out the table and columns itself. It must be kept in step with
			// the DomainVO column constants that the queries and getDomainVOFromRS use.
			String createsql = "create table domain(pk varchar(20) comment '领域主键' primary key,code varchar(200) not null comment '领域编码',name varchar(200) not null comment '领域名称',vcode varchar(200) not null comment '版本编码',vname varchar(200) not null comment '版本名称',def1 varchar(100) comment '自定义字段1',def2 varchar(100) comment '自定义字段2',def3 varchar(100) comment '自定义字段3',def4 varchar(100) comment '自定义字段4',def5 varchar(100) comment '自定义字段5',ts char(19) not null comment '时间戳')";
			try {
				stmt = conn.createStatement();
				try {
					stmt.executeUpdate(dropsql);
				} catch (Exception e) {
					// errMsg is still empty here, so this log line carries only the exception.
					logger.error("【删除domain表错误】-" + errMsg, e);
				}

				stmt.executeUpdate(createsql);
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【重建domain表错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmt(conn, stmt);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【重建domain表错误】-" + errMsg);
		}

		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0);
		} else {
			rmv = new ReturnMsgVO(1, "重建domain失败！" + errMsg);
		}

		return rmv;
	}

	/**
	 * Same drop-then-create sequence as rebuilDomain, for the module table, which also has the ppk
	 * and pname columns used by getModules.
	 */
	private ReturnMsgVO rebuilModule() {
		ReturnMsgVO rmv = null;
		String errMsg = "";
		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
			Statement stmt = null;
			String dropsql = "drop table " + ModuleVO.TABLENAME;
			// Like the domain DDL, this column list must match the ModuleVO constants read by
			// getModuleVOFromRS.
			String createsql = "create table module(pk varchar(20) comment '模块主键' primary key,code varchar(200) not null comment '模块编码',name varchar(200) not null comment '模块名称',ppk varchar(20) not null comment '所属领域编码',pname varchar(200) not null comment '所属领域名称',vcode varchar(200) not null comment '版本编码',vname varchar(200) not null comment '版本名称',def1 varchar(100) comment '自定义字段1',def2 varchar(100) comment '自定义字段2',def3 varchar(100) comment '自定义字段3',def4 varchar(100) comment '自定义字段4',def5 varchar(100) comment '自定义字段5',ts char(19) not null comment '时间戳')";
			try {
				stmt = conn.createStatement();
				try {
					stmt.executeUpdate(dropsql);
				} catch (Exception e) {
					logger.error("【删除module表错误】-" + errMsg, e);
				}

				stmt.executeUpdate(createsql);
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【重建module表错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmt(conn, stmt);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【重建module表错误】-" + errMsg);
		}

		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0);
		} else {
			rmv = new ReturnMsgVO(1, "重建module失败！" + errMsg);
		}

		return rmv;
	}

	/**
	 * Uses the caller's connection so both deletes join saveDMVOs' transaction. Exceptions
	 * propagate to saveDMVOs' catch, while each statement is still closed in its own finally.
	 */
	private void deleteDatas(Connection conn, String vname) throws Exception {
		String[] sqls = { "delete from " + DomainVO.TABLENAME + " where " + DomainVO.VNAME + "=?",
				"delete from " + ModuleVO.TABLENAME + " where " + ModuleVO.VNAME + "=?" };
		for (String sql : sqls) {
			PreparedStatement ps = conn.prepareStatement(sql);
			try {
				ps.setString(1, vname);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		}
	}

	/**
	 * Reads columns by name, so every constant read here must appear in DomainVO.getFiledNames,
	 * which the select statements use as their column list.
	 */
	private DomainVO getDomainVOFromRS(ResultSet rs) throws Exception {
		DomainVO vo = new DomainVO();
		vo.setPk(rs.getString(DomainVO.PK));
		vo.setCode(rs.getString(DomainVO.CODE));
		vo.setName(rs.getString(DomainVO.NAME));
		vo.setVcode(rs.getString(DomainVO.VCODE));
		vo.setVname(rs.getString(DomainVO.VNAME));
		vo.setDef1(rs.getString(DomainVO.DEF1));
		vo.setDef2(rs.getString(DomainVO.DEF2));
		vo.setDef3(rs.getString(DomainVO.DEF3));
		vo.setDef4(rs.getString(DomainVO.DEF4));
		vo.setDef5(rs.getString(DomainVO.DEF5));
		vo.setTs(rs.getString(DomainVO.TS));
		return vo;
	}

	/**
	 * Maps one module row by column name. Each constant read here must be present in
	 * ModuleVO.getFiledNames for the select statements above.
	 */
	private ModuleVO getModuleVOFromRS(ResultSet rs) throws Exception {
		ModuleVO vo = new ModuleVO();
		vo.setPk(rs.getString(ModuleVO.PK));
		vo.setCode(rs.getString(ModuleVO.CODE));
		vo.setName(rs.getString(ModuleVO.NAME));
		vo.setPpk(rs.getString(ModuleVO.PPK));
		vo.setPname(rs.getString(ModuleVO.PNAME));
		vo.setVcode(rs.getString(ModuleVO.VCODE));
		vo.setVname(rs.getString(ModuleVO.VNAME));
		vo.setDef1(rs.getString(ModuleVO.DEF1));
		vo.setDef2(rs.getString(ModuleVO.DEF2));
		vo.setDef3(rs.getString(ModuleVO.DEF3));
		vo.setDef4(rs.getString(ModuleVO.DEF4));
		vo.setDef5(rs.getString(ModuleVO.DEF5));
		vo.setTs(rs.getString(ModuleVO.TS));
		return vo;
	}
}
