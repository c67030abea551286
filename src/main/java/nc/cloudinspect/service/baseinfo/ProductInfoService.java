/*
 * Reads and writes product rows in the embedded H2 table named by ProductInfoVO.TABLENAME, and
 * reports every outcome as a ReturnMsgVO whose status is 0 on success and 1 on failure. Each
 * public method opens its own connection from DBUtils.getH2Connection, builds its SQL by
 * concatenation with values passed through escapeSql, turns an exception or a missing connection
 * into an error message, and closes its resources in a finally block. Queries map rows through
 * getProductInfoVOFromRS. Registration and deletion also call the environment-config, server and
 * inspect-record services, so dependent data follows the product's service number.
 * dealErrorServicenum renames one service number across five tables in a single batch.
 */
package nc.cloudinspect.service.baseinfo;

import com.galnovex.sop.patch.client.dto.ProductCheckResultForClient;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.ObjectUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.AuthorizedServerVO;
import nc.cloudinspect.service.vo.EnvConfigInfoVO;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 产品信息内嵌数据库表操作服务类：
 * 
 * 1.向内嵌数据库PRODUCTINFO表中获取产品全部信息及获取其它产品信息；
 * 2.向内嵌数据库PRODUCTINFO表中获取最近访问产品信息；
 * 3.向内嵌数据库PRODUCTINFO表中根据服务识别码获取产品信息；
 * 4.根据服务识别码更新相应的产品信息；
 * 5.更新产品最近一次访问情况；
 * 6.向内嵌数据库PRODUCTINFO表中根据服务识别码删除相应的产品信息；
 * 7.向内嵌数据库PRODUCTINFO表中Insert新的产品信息；
 * 8.验收测试：错误的服务识别码更新处理；
 */
public class ProductInfoService {
	
	/**
	 * Logger named after the runtime class; every method logs failures here with a bracketed tag
	 * naming the operation.
	 */
	private Logger logger = LogManager.getLogger(this.getClass());
	
	/**
	 * 向内嵌数据库PRODUCTINFO表中获取全部的产品信息
	 * 
	 * @return ReturnMsgVO 返回结果信息
	 */
	public ReturnMsgVO getAllProducts() {
		
		ReturnMsgVO rmv = null;
		// An empty errMsg means success; each failure branch assigns it, and the check after the
		// try block picks status 0 or 1 from it alone.
		String errMsg = "";
		List<ProductInfoVO> voList = new ArrayList<ProductInfoVO>();
		
		// The column list comes from ProductInfoVO.getFiledNames, so every column that
		// getProductInfoVOFromRS reads by name is present in the result set.
		String sql = "select " + ProductInfoVO.getFiledNames() + " from " + ProductInfoVO.TABLENAME;
		Connection conn = DBUtils.getH2Connection();
		// When no connection is available, no SQL runs and the method falls through to a status 1
		// result.
		if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
				while(rs.next()) {
					ProductInfoVO vo = getProductInfoVOFromRS(rs);
					voList.add(vo);
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【产品信息获取错误】-" + errMsg, e);
			} finally {
				// Closing is safe to do after the loop because every row has already been copied
				// into a VO.
				DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【产品信息获取错误】-" + errMsg);
		}
		
		if (StringUtils.isEmpty(errMsg)) {
			// With an empty table the result is status 0 with an empty list, not a null object.
			rmv = new ReturnMsgVO(0, "产品信息获取成功！", voList);
		} else {
			rmv = new ReturnMsgVO(1, "产品信息获取失败！" + errMsg);
		}
		
		return rmv;
	}
	
	/**
	 * 向内嵌数据库PRODUCTINFO表中获取其它产品（即除当前产品之外的产品）的全部信息
	 * 
	 * @param serviceNum String 服务识别号
	 * @return ReturnMsgVO 返回结果信息
	 */
	public ReturnMsgVO getOtherProducts(String serviceNum) {
		
		ReturnMsgVO rmv = null;
		String errMsg = "";
		List<ProductInfoVO> voList = new ArrayList<ProductInfoVO>();
		
		// Rows whose service number is NULL never satisfy the != comparison in SQL. A null
		// serviceNum is concatenated as the text null inside quotes, so the filter compares
		// against that text.
		String sql = "select " + ProductInfoVO.getFiledNames() + " from " + ProductInfoVO.TABLENAME 
						+ " where " + ProductInfoVO.SERVICENUM + "!='" + escapeSql(serviceNum) + "'" ;
		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
				while(rs.next()) {
					ProductInfoVO vo = getProductInfoVOFromRS(rs);
					voList.add(vo);
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【产品信息获取错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【产品信息获取错误】-" + errMsg);
		}
		
		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "产品信息获取成功！", voList);
		} else {
			rmv = new ReturnMsgVO(1, "产品信息获取失败！" + errMsg);
		}
		
		return rmv;
	}
	
	/**
	 * 向内嵌数据库PRODUCTINFO表中根据服务识别码获取其产品信息
	 * 
	 * @param serviceNum - 服务识别号
	 * @return ReturnMsgVO - 返回结果信息
	 */
	public ReturnMsgVO getProductByServicenum(String serviceNum) {
		
		ReturnMsgVO rmv = null;
		String errMsg = "";
		ProductInfoVO vo = null;
		
		String sql = "select " + ProductInfoVO.getFiledNames() + " from " + ProductInfoVO.TABLENAME 
				+ " where " + ProductInfoVO.SERVICENUM + "='" + escapeSql(serviceNum) + "'" ;
		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
				// Only the first matching row is read. When no row matches, vo stays null and the
				// status is still 0; regProduct treats exactly that combination as "not yet
				// registered".
				if (rs.next()) {
					vo = getProductInfoVOFromRS(rs);
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【产品信息获取错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【产品信息获取错误】-" + errMsg);
		}
		
		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "产品信息获取成功！", vo);
		} else {
			rmv = new ReturnMsgVO(1, "产品信息获取失败！" + errMsg);
		}
		
		return rmv;
	}
	
	/**
	 * 向内嵌数据库PRODUCTINFO表中获取最近访问产品信息
	 * 
	 * @return ReturnMsgVO - 返回结果信息
	 */
	public ReturnMsgVO getLastVisitedProduct() {

		ReturnMsgVO rmv = null;
		String errMsg = "";
		ProductInfoVO vo = null;

		String sql = "select " + ProductInfoVO.getFiledNames() + " from " + ProductInfoVO.TABLENAME 
						+ " where " + ProductInfoVO.LASTVISITED + "='Y'";
		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
			Statement stmt = null;
			ResultSet rs = null;
			try {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
				if (rs.next()) {
					vo = getProductInfoVOFromRS(rs);
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【产品信息获取错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmtAndRs(conn, stmt, rs);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【产品信息获取错误】-" + errMsg);
		}

		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "产品信息获取成功！", vo);
		} else {
			rmv = new ReturnMsgVO(1, "产品信息获取失败！" + errMsg);
		}

		return rmv;
	}
	
	/**
	 * 向内嵌数据库PRODUCTINFO表中根据服务识别码删除相应的产品信息
	 * 
	 * @param serviceNum String 服务识别号
	 * @return ReturnMsgVO 返回结果信息
	 */
	public ReturnMsgVO delProductByServicenum(String serviceNum) {
		
		ReturnMsgVO rmv = null;
		String errMsg = "";
		
		String sql = "delete from " + ProductInfoVO.TABLENAME + " where " + ProductInfoVO.SERVICENUM + "='" + escapeSql(serviceNum) + "'" ;
		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
            Statement stmt = null;
            try {
            	stmt = conn.createStatement();
            	// The product row is deleted first, and the dependent data is removed afterwards
            	// by the other services, each on its own connection.
            	long effect = stmt.executeUpdate(sql);
            	if (effect == -1) {  // -1表示数据库操作异常  
            		errMsg = "实体数据删除异常！";
            	} else {
            		//先删除该产品对应的所有环境配置信息。
        			EnvConfigInfoService service = new EnvConfigInfoService();
        			// Environment configs are looked up by service number and deleted one at a
        			// time by envid. If the lookup returns a status other than 0, the deletions
        			// are skipped and errMsg stays empty.
        			rmv = service.getEnvConfigByServicenum(serviceNum);
        			if (rmv.getStatus() == 0) {
            			List<EnvConfigInfoVO> voList = (List<EnvConfigInfoVO>) rmv.getObject();
            			if (voList != null && voList.size() > 0) {
            				for (EnvConfigInfoVO vo : voList) {
            					service.deleteEnvConfigByEnvid(vo.getEnvid());
            				}
            			}
        			}
        			
        			//再删除该产品对应的所有运维服务器信息。
        			ServerService serverService = new ServerService();
        			// The results of the server and inspect-record removals are assigned to rmv,
        			// but rmv is rebuilt from errMsg at the end. Only an exception thrown here
        			// changes the final status.
        			rmv = serverService.dropServerInfo(serviceNum);
        			
        			//再删除该产品对应的所有体检记录。
        			InspectRecordService recordService = new InspectRecordService();
        			rmv = recordService.dropInspectRecord(serviceNum);
            	}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【产品信息删除错误】-" + errMsg, e);
			} finally {
				// No ResultSet was opened here, so only the connection and statement are closed.
				DBUtils.closeConnAndStmt(conn, stmt);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【产品信息删除错误】-" + errMsg);
		}
		
		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "产品信息删除成功！");
		} else {
			rmv = new ReturnMsgVO(1, "产品信息删除失败！" + errMsg);
		}
		
		return rmv;
	}
	
	/**
	 * 向内嵌数据库PRODUCTINFO表中Insert新的产品信息
	 * 
	 * @param vo ProductInfoVO 产品信息VO：待注册的产品信息
	 * @return ReturnMsgVO 返回结果信息
	 */
	public ReturnMsgVO regProduct(ProductInfoVO vo) {
		
		ReturnMsgVO rmv = null;
		String errMsg = "";
		
		//如果当前产品序列号已注册，则不允许重复注册
		String currSrvNum = vo.getServicenum();
		// Duplicate check by service number. If the lookup itself fails, that status 1 result is
		// returned as it is and nothing is inserted.
		rmv = getProductByServicenum(currSrvNum);
		if (rmv.getStatus() == 0) {
			ProductInfoVO voCheck = (ProductInfoVO) rmv.getObject();
			// A null object with status 0 means that no row has this service number, so the insert
			// may proceed.
			if (voCheck == null) {
				Connection conn = DBUtils.getH2Connection();
				if (conn != null) {
		            Statement stmt = null;
		            try {
						stmt = conn.createStatement();
						List<Field> fieldList = ObjectUtils.getAllField(ProductInfoVO.class);
						String tablename = ProductInfoVO.TABLENAME;
						// The timestamp is set on the VO before the insert SQL is generated, so
						// the stored row carries the registration time.
						vo.setTs(DateUtils.getDateString());
						// The insert statement is built from the reflected field list of
						// ProductInfoVO together with its column names, taking the values from vo.
						long effect = stmt.executeUpdate(DBUtils.generateInsertSQL(tablename, ProductInfoVO.getFiledNames(), fieldList, vo));
						if (effect == -1) {  // -1表示数据库操作异常  
							errMsg = "实体数据插入异常！";
						} else {
							//再从预置数据库中读出对应的模板数据，生成对应的环境配置数据并存储
							EnvConfigInfoService service = new EnvConfigInfoService();
							// The preset environment templates are copied once for the new
							// product. Each copy has its envid cleared, its service number
							// replaced, its IP blanked and its preset flag set to N before it is
							// saved.
							ReturnMsgVO rmv1 = service.getPresetEnvConfig();
							if (rmv1.getStatus() == 0) {
								List<EnvConfigInfoVO> ecvoList = (List<EnvConfigInfoVO>) rmv1.getObject();
								for (EnvConfigInfoVO ecvo : ecvoList) {
									ecvo.setEnvid(null);
									ecvo.setServicenum(currSrvNum);//更新为当前产品服务识别码  
									ecvo.setEnvip("");//环境IP置空  
									ecvo.setIspreset("N");
									rmv1 = service.saveEnvConfigInfo(ecvo);
									// The first failed save stops the loop and supplies errMsg.
									// Copies saved before it remain stored.
									if (rmv1.getStatus() == 1) {
										errMsg = rmv1.getMessage();
										break;
									}
								}
							} else {
								errMsg = rmv1.getMessage();
							}
							
							//设置指定的产品为最近一次访问
							rmv = updateLastVisited(vo);
						}
					} catch (Exception e) {
						errMsg = StringUtils.getExceptionMsg(e);
						logger.error("【产品信息注册错误】-" + errMsg, e);
					} finally {
						DBUtils.closeConnAndStmt(conn, stmt);
					}
				} else {
					errMsg = "获取数据库连接失败！";
					logger.error("【产品信息注册错误】-" + errMsg);
				}
			} else {
				errMsg = "服务识别码【" + currSrvNum + "】已注册，不允许重复注册！";
			}
			
			// Reached only when the duplicate lookup succeeded; otherwise the lookup's failure
			// result is returned unchanged.
			if (StringUtils.isEmpty(errMsg)) {
				rmv = new ReturnMsgVO(0, "产品信息注册成功！");
			} else {
				rmv = new ReturnMsgVO(1, "产品信息注册失败！" + errMsg);
			}
		}
		
		return rmv;
	}
	
	/**
	 * 设置指定的产品为最近一次访问
	 * 
	 * @param vo ProductInfoVO 产品信息VO：最近访问的产品信息
	 * @return ReturnMsgVO 返回结果信息
	 */
	public ReturnMsgVO updateLastVisited(ProductInfoVO vo) {
		
		ReturnMsgVO rmv = null;
		String errMsg = "";
		String currSrvNum = vo.getServicenum();
		
		Connection conn = DBUtils.getH2Connection();
		// The two updates must run in this order: clearing every 'Y' first and then setting the
		// target. In the reverse order the target's new flag would also be cleared.
		String sql1 = "update " + ProductInfoVO.TABLENAME + " set " + ProductInfoVO.LASTVISITED 
				+ "='N' where " + ProductInfoVO.LASTVISITED + "='Y'" ;
		String sql2 = "update " + ProductInfoVO.TABLENAME 
				+ " set " + ProductInfoVO.LASTVISITED + "='Y' where " + ProductInfoVO.SERVICENUM + "='" + escapeSql(currSrvNum) + "'" ;
		if (conn != null) {
            Statement stmt = null;
            try {
				stmt = conn.createStatement();
				long effect = stmt.executeUpdate(sql1);
				if (effect == -1) {  // -1表示数据库操作异常  
					errMsg = "实体数据更新异常！";
				} else {
					// If the service number matches no row, this update affects 0 rows and still
					// counts as success, which leaves no product flagged as last visited.
					effect = stmt.executeUpdate(sql2);
					if (effect == -1) {  // -1表示数据库操作异常  
						errMsg = "实体数据更新异常！";
					}
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【设置最近访问产品错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmt(conn, stmt);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【设置最近访问产品错误】-" + errMsg);
		}
		
		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "设置最近访问产品成功！");
		} else {
			rmv = new ReturnMsgVO(1, "设置最近访问产品失败！" + errMsg);
		}
		
		return rmv;
	}
	
	/**
	 * 设置是否自动上传体检数据
	 * 
	 * @param vo ProductInfoVO 产品信息VO：待设置的产品信息
	 * @return ReturnMsgVO 返回结果信息
	 */
	public ReturnMsgVO updateAutoUpload(ProductInfoVO vo) {
		
		ReturnMsgVO rmv = null;
		String errMsg = "";
		
		Connection conn = DBUtils.getH2Connection();
		// The autoupload value is stored exactly as the VO holds it, and only rows with the VO's
		// service number are changed.
		String sql = "update " + ProductInfoVO.TABLENAME + " set " + ProductInfoVO.AUTOUPLOAD 
				+ "='" + escapeSql(vo.getAutoupload()) + "' where " + ProductInfoVO.SERVICENUM + "='" + escapeSql(vo.getServicenum()) + "'" ;
		if (conn != null) {
            Statement stmt = null;
            try {
				stmt = conn.createStatement();
				long effect = stmt.executeUpdate(sql);
				if (effect == -1) {  // -1表示数据库操作异常  
					errMsg = "实体数据更新异常！";
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【设置是否自动上传体检数据错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmt(conn, stmt);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【设置是否自动上传体检数据错误】-" + errMsg);
		}
		
		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "设置是否自动上传体检数据成功！");
		} else {
			rmv = new ReturnMsgVO(1, "设置是否自动上传体检数据失败！" + errMsg);
		}
		
		return rmv;
	}
	
	/**
	 * 根据服务识别码更新相应的产品信息
	 * 
	 * @param product ProductCheckResultForClient 云巡检上传产品信息
	 * @return ReturnMsgVO 返回结果信息
	 */
	public ReturnMsgVO updateProduct(ProductCheckResultForClient product) {
		
		ReturnMsgVO rmv = null;
		String errMsg = "";
		
		String currSrvNum = product.getIdentifyNO();
		ProductInfoVO vo = null;
		// A failed lookup is returned directly, so neither the DM data nor the product row is
		// touched.
		rmv = getProductByServicenum(currSrvNum);
		if (rmv.getStatus() == 0) {
			// When the service number is not registered, vo is null. The first setter call below
			// then throws inside the try block, and the method ends with status 1 after the DM
			// data has already been saved.
			vo = (ProductInfoVO) rmv.getObject();
			
			//更新该产品对应的所有DM信息
			DMService service = new DMService();
			// DM data is saved before the product row is touched. A failure here is returned as it
			// is, and the product row stays unchanged.
			rmv = service.saveDMVOs(product.getVersionName(), product.getDomainList(), product.getModuleList());
			if (rmv.getStatus() == 0) {
				Connection conn = DBUtils.getH2Connection();
				if (conn != null) {
		            Statement stmt = null;
		            try {
		            	// The expiry time is formatted as a day only and then extended with
		            	// 23:59:59, so the stored expiry falls on the last second of that day.
		            	String expireDate = DateUtils.getDateString("yyyy-MM-dd", product.getExpireTime());
		            	vo.setServicenum(currSrvNum);//更新为当前产品服务识别码
		            	vo.setCustomername(product.getCustomName());
						vo.setProductname(product.getVersionName());
						vo.setServiceorgan("~");
						vo.setExpiredate(expireDate + " 23:59:59");
						vo.setUmpprojectpk(product.getUmpProjectPK());
						vo.setLatestclientversion(product.getLatestClientVersion());
						// Only the rewritten row gets 'Y'; this method leaves the lastvisited
						// flags of other rows as they are.
						vo.setLastvisited("Y");
						vo.setTs(DateUtils.getDateString());
		            	stmt = conn.createStatement();
						List<Field> fieldList = ObjectUtils.getAllField(ProductInfoVO.class);
						String tablename = ProductInfoVO.TABLENAME;
						//先删除该服务识别号对应的产品信息，然后再重新插入
						conn.setAutoCommit(false);
						// The row is replaced by delete and re-insert. Fields not set above, such
						// as the password, contacts and autoupload, keep the values read by
						// getProductByServicenum.
						String sql = "delete from " + tablename + " where " + ProductInfoVO.SERVICENUM + "='" + escapeSql(currSrvNum) + "'";
						long effect = stmt.executeUpdate(sql);
						if (effect == -1) {  // -1表示数据库操作异常
							errMsg = "实体数据删除异常！";
						} else {
							effect = stmt.executeUpdate(DBUtils.generateInsertSQL(tablename, ProductInfoVO.getFiledNames(), fieldList, vo));
							if (effect == -1) {  // -1表示数据库操作异常  
								errMsg = "实体数据插入异常！";
							} else {
								conn.commit();
							}
						}						
					} catch (Exception e) {
						errMsg = StringUtils.getExceptionMsg(e);
						logger.error("【产品信息更新错误】-" + errMsg, e);
					} finally {
						DBUtils.endTransaction(conn);
						DBUtils.closeConnAndStmt(conn, stmt);
					}
				} else {
					errMsg = "获取数据库连接失败！";
					logger.error("【产品信息更新错误】-" + errMsg);
				}
				
				if (StringUtils.isEmpty(errMsg)) {
					// Returns the VO as it was written, so callers see the new customer name,
					// product name and expiry without reading the row again.
					rmv = new ReturnMsgVO(0, "产品信息更新成功！", vo);
				} else {
					rmv = new ReturnMsgVO(1, "产品信息更新失败！" + errMsg);
				}
			}
		}
		
		return rmv;
	}
	
	/**
	 * 根据服务识别码更新相应的产品信息
	 * 
	 * @param product ProductInfoVO 云巡检上传产品信息
	 * @return ReturnMsgVO 返回结果信息
	 */
	public ReturnMsgVO updateProductInfo(ProductInfoVO product) {
		
		ReturnMsgVO rmv = null;
		String errMsg = "";
		
		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
            Statement stmt = null;
            try {
            	stmt = conn.createStatement();
				String tablename = ProductInfoVO.TABLENAME;
				// Only the customer name, product name, expiry date and service password change.
				// If no row matches, 0 rows are affected and the result is still success.
				String sql = "update " + tablename + " set " 
								+ ProductInfoVO.CUSTOMERNAME + "='" + escapeSql(product.getCustomername()) + "', "
								+ ProductInfoVO.PRODUCTNAME + "='" + escapeSql(product.getProductname()) + "', "
								+ ProductInfoVO.EXPIREDATE + "='" + escapeSql(product.getExpiredate()) + "', "
								+ ProductInfoVO.SERVICEPWD + "='" + escapeSql(product.getServicepwd()) + "'"
								+ " where " + ProductInfoVO.SERVICENUM + "='" + escapeSql(product.getServicenum()) + "'";
				long effect = stmt.executeUpdate(sql);
				if (effect == -1) {  // -1表示数据库操作异常  
					errMsg = "实体数据更新异常！";
				} 
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【产品信息更新错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmt(conn, stmt);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【产品信息更新错误】-" + errMsg);
		}
		
		if (StringUtils.isEmpty(errMsg)) {
			// Returns the caller's VO as passed, not a row read back from the table.
			rmv = new ReturnMsgVO(0, "产品信息更新成功！", product);
		} else {
			rmv = new ReturnMsgVO(1, "产品信息更新失败！" + errMsg);
		}
		
		return rmv;
	}
	
	/**
	 * 根据服务识别码更新相应的产品信息
	 * 
	 * @param product ProductInfoVO 云巡检上传产品信息
	 * @return ReturnMsgVO 返回结果信息
	 */
	public ReturnMsgVO updateProduct(ProductInfoVO product) {
		
		ReturnMsgVO rmv = null;
		String errMsg = "";
		
		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
            Statement stmt = null;
            try {
            	stmt = conn.createStatement();
				String tablename = ProductInfoVO.TABLENAME;
				// This overload is chosen when the argument's static type is ProductInfoVO. It
				// changes only the service password and the three contact columns of the matching
				// row.
				String sql = "update " + tablename + " set " 
								+ ProductInfoVO.SERVICEPWD + "='" + escapeSql(product.getServicepwd()) + "', "
								+ ProductInfoVO.LINKMAN + "='" + escapeSql(product.getLinkman()) + "', "
								+ ProductInfoVO.LINKPHONE + "='" + escapeSql(product.getLinkphone()) + "', "
								+ ProductInfoVO.LINKMAIL + "='" + escapeSql(product.getLinkmail()) + "'"
								+ " where " + ProductInfoVO.SERVICENUM + "='" + escapeSql(product.getServicenum()) + "'";
				long effect = stmt.executeUpdate(sql);
				if (effect == -1) {  // -1表示数据库操作异常  
					errMsg = "实体数据更新异常！";
				}
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【产品信息更新错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmt(conn, stmt);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【产品信息更新错误】-" + errMsg);
		}
		
		if (StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "产品信息更新成功！", product);
		} else {
			rmv = new ReturnMsgVO(1, "产品信息更新失败！" + errMsg);
		}
		
		return rmv;
	}
	
	/**
	 * 验收测试：错误的服务识别码更新处理
	 * 
	 * @param oldServiceNum String 原错误的服务识别号
	 * @param newServiceNum String 修正的正确的服务识别号
	 */
	public void dealErrorServicenum(String oldServiceNum, String newServiceNum) {
		
		// errMsg is only logged; the method returns nothing, so the caller cannot see whether the
		// rename succeeded.
		String errMsg = "";
		
		Connection conn = DBUtils.getH2Connection();
		if (conn != null) {
            Statement stmt = null;
            try {
            	stmt = conn.createStatement();
            	String sql1 = "update " + AuthorizedServerVO.TABLENAME + " set " 
    					+ AuthorizedServerVO.SERVICENUM + "='" + escapeSql(newServiceNum) + "'"
    					+ " where " + AuthorizedServerVO.SERVICENUM + "='" + escapeSql(oldServiceNum) + "'";
				// All five updates share one statement and are sent together by executeBatch, so
				// the service number changes in the authorized-server, env-config, inspect-record,
				// product and server tables in a single call.
				stmt.addBatch(sql1);
				String sql2 = "update " + EnvConfigInfoVO.TABLENAME + " set " 
						+ EnvConfigInfoVO.SERVICENUM + "='" + escapeSql(newServiceNum) + "'"
						+ " where " + EnvConfigInfoVO.SERVICENUM + "='" + escapeSql(oldServiceNum) + "'";
				stmt.addBatch(sql2);
				String sql3 = "update " + InspectRecordVO.TABLENAME + " set " 
						+ InspectRecordVO.SERVICENUM + "='" + escapeSql(newServiceNum) + "'"
						+ " where " + InspectRecordVO.SERVICENUM + "='" + escapeSql(oldServiceNum) + "'";
				stmt.addBatch(sql3);
				String sql4 = "update " + ProductInfoVO.TABLENAME + " set " 
						+ ProductInfoVO.SERVICENUM + "='" + escapeSql(newServiceNum) + "'"
						+ " where " + ProductInfoVO.SERVICENUM + "='" + escapeSql(oldServiceNum) + "'";
				stmt.addBatch(sql4);
				String sql5 = "update " + ServerVO.TABLENAME + " set " 
						+ ServerVO.SERVICENUM + "='" + escapeSql(newServiceNum) + "'"
						+ " where " + ServerVO.SERVICENUM + "='" + escapeSql(oldServiceNum) + "'";
				stmt.addBatch(sql5);
				// When oldServiceNum exists in none of the tables, each update affects 0 rows and
				// nothing is logged.
				stmt.executeBatch();
			} catch (Exception e) {
				errMsg = StringUtils.getExceptionMsg(e);
				logger.error("【服务识别码更新错误】-" + errMsg, e);
			} finally {
				DBUtils.closeConnAndStmt(conn, stmt);
			}
		} else {
			errMsg = "获取数据库连接失败！";
			logger.error("【服务识别码更新错误】-" + errMsg);
		}
	}
	
	/**
	 * 转义SQL字符串字面量中的单引号，null原样返回
	 * 
	 * @param value String 待拼接进SQL的值
	 * @return String 转义后的值
	 */
	private static String escapeSql(String value) {
		// Doubles each single quote so the value stays inside its SQL string literal; for example
		// a'b becomes a''b. A null value passes through, and the callers' concatenation then
		// writes the text null between the quotes.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 从ResultSet中获取产品信息VO
	 * 
	 * @param rs ResultSet
	 * @return ProductInfoVO
	 * @throws Exception
	 */
	private ProductInfoVO getProductInfoVOFromRS(ResultSet rs) throws Exception {
		ProductInfoVO vo = new ProductInfoVO();
		// Columns are read by name, so the select must include every column listed here; the query
		// methods ensure this by using getFiledNames. Every value, including ts, is read as a
		// string.
		vo.setServicenum(rs.getString(ProductInfoVO.SERVICENUM));
		vo.setServicepwd(rs.getString(ProductInfoVO.SERVICEPWD));
		vo.setCustomername(rs.getString(ProductInfoVO.CUSTOMERNAME));
		vo.setServiceorgan(rs.getString(ProductInfoVO.SERVICEORGAN));
		vo.setProductname(rs.getString(ProductInfoVO.PRODUCTNAME));
		vo.setExpiredate(rs.getString(ProductInfoVO.EXPIREDATE));
		vo.setClientmac(rs.getString(ProductInfoVO.CLIENTMAC));
		vo.setLinkman(rs.getString(ProductInfoVO.LINKMAN));
		vo.setLinkphone(rs.getString(ProductInfoVO.LINKPHONE));
		vo.setLinkmail(rs.getString(ProductInfoVO.LINKMAIL));
		vo.setUmpprojectpk(rs.getString(ProductInfoVO.UMPPROJECTPK));
		vo.setLatestclientversion(rs.getString(ProductInfoVO.LATESTCLIENTVERSION));
		vo.setLastvisited(rs.getString(ProductInfoVO.LASTVISITED));
		vo.setAutoupload(rs.getString(ProductInfoVO.AUTOUPLOAD));
		vo.setDef1(rs.getString(ProductInfoVO.DEF1));
		vo.setDef2(rs.getString(ProductInfoVO.DEF2));
		vo.setDef3(rs.getString(ProductInfoVO.DEF3));
		vo.setDef4(rs.getString(ProductInfoVO.DEF4));
		vo.setDef5(rs.getString(ProductInfoVO.DEF5));
		vo.setTs(rs.getString(ProductInfoVO.TS));
		return vo;
	}
}
