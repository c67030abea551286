/*
 * Static JDBC helpers that open connections to the local encrypted H2 database and test
 * connections to remote SQL Server or Oracle servers. They also build literal insert and update
 * SQL from an entity's reflected fields, map server version strings to DBServerVersion, turn query
 * results into JSON, and run checks and script batches against H2. Methods that open their own H2
 * connection close it through closeConnAndStmtAndRs. Connections returned by getH2Connection or
 * getDBConnection must be closed by the caller. The check methods and execSqls log failures
 * instead of throwing.
 */
package nc.cloudinspect.service.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.enums.DBServerVersion;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBUtils {
	
	private static Logger logger = LogManager.getLogger(DBUtils.class);

	/**
	 * 获取H2数据库连接
	 * @return
	 */
	public static Connection getH2Connection() {
		// Each call opens a new connection to the database under ./resources/db, relative to the
		// working directory. The caller must close it. A null return means loading the driver or
		// opening the database threw, and the error was logged.
		try {
			Class.forName("org.h2.Driver");
			String pwd = getPWD();
			// With cipher=aes, H2 takes the password as the file password and the user password
			// separated by a space, so the same decoded key is used for both.
			pwd = pwd  + " " + pwd;
			Connection conn = DriverManager.getConnection("jdbc:h2:./resources/db/cidb;cipher=aes;file_lock=socket;trace_level_file=1;trace_level_system_out=1", "root", pwd);
			return conn;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Reads the whole key file as bytes, makes a string of them with the platform charset, and
	 * decodes it through EncodeUtils. Any exception is logged and the method returns null.
	 */
	private static String getPWD() {
		String filePath = "./resources/db/cidb.key";
		File f = new File(filePath);
		int length = (int) f.length();
		byte[] dd = new byte[length];
		FileInputStream in = null;
		try {
			 // 从文件中读取byte到数组中
            in = new FileInputStream(f);
			in.read(dd);
			String d = new String(dd);
			return EncodeUtils.decode(d);
		} catch (Exception e) {
			logger.error("[获取数据库密码]-存在异常: " + e.getMessage());
		} finally {
			// Runs on both success and failure, so the stream is released either way.
			FileUtils.closeInputStream(in);
		}
		return null;
	}


	/**
	 * 测试数据库服务器连接
	 * @param server
	 * @return
	 */
	public static ReturnMsgVO getDBConnection(ServerVO server) {
		// Returns code 0 with the open connection as the payload when the driver connects and a
		// statement can be created. Otherwise it returns code 1 with the error text. errMsg
		// carries the first failure from the driver branches into the test step below.
		ReturnMsgVO rmv = null;
		Connection conn = null;
		String errMsg = null;
		String dbtype = server.getDbtype(); //数据库类型
		String ver = server.getDbversion(); //数据库版本
		String rac = server.getClustertype(); //oracle集群形式
		String ip = server.getServerip(); //数据库服务器ip
		String port = server.getServiceport(); //jianting端口
		String instance = server.getDbinstance(); //数据库实例
		String user = server.getDbuser(); //用户
		// The stored password is encoded and is decoded only here, just before connecting.
		String pwd = EncodeUtils.decode(server.getDbpwd()); //密码
		// dbtype is matched against each DBServerType description. Any other value, including a
		// different letter case, goes to the unsupported branch.
		if(dbtype.equals(DBServerType.SqlServer.getDesc())) {
			try {
				// 用Class.forName()加载驱动
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").getDeclaredConstructor().newInstance();
				// 编辑jdbc连接
				String jdbcUrl = null;
				StringBuilder jdbcURLSB = new StringBuilder(100);
				jdbcURLSB.append("jdbc:sqlserver://").append(ip).append(":").append(port);
				jdbcURLSB.append(";database=").append(instance);
				jdbcURLSB.append(";trustServerCertificate=true");
				jdbcUrl = jdbcURLSB.toString();
				conn = DriverManager.getConnection(jdbcUrl, user, pwd);
			} catch (Exception e) {
				errMsg = "获取数据库连接失败！" + e.getMessage();
				logger.error(errMsg);
			}
		} else if(dbtype.equals(DBServerType.Oracle.getDesc())) {
			try {
				// 是冒号还是斜杠取决于版本
				Class.forName("oracle.jdbc.driver.OracleDriver").getDeclaredConstructor().newInstance();
				String jdbcUrl = null;
				StringBuilder jdbcURLSB = new StringBuilder(100);
				// The cluster type is compared case-insensitively. For RAC the URL is a full TNS
				// descriptor: host db1, port 1521 and instance orcl give
				// jdbc:oracle:thin:@(DESCRIPTION =(ADDRESS_LIST =(ADDRESS = (PROTOCOL  = TCP)(HOST
				// = db1)(PORT = 1521))(FAILOVER=on) (LOAD_BALANCE =on)) (CONNECT_DATA
				// =(SERVICE_NAME = orcl))).
				if(rac != null && rac.toUpperCase().equals("RAC")) {
					// 集群
					jdbcURLSB.append("jdbc:oracle:thin:@");
					jdbcURLSB.append("(").append("DESCRIPTION =")
							.append("(").append("ADDRESS_LIST =")
							.append("(").append("ADDRESS = ");
					jdbcURLSB.append("(PROTOCOL  = TCP)")
							.append("(HOST = ").append(ip)
							.append(")(PORT = ").append(port);
					jdbcURLSB.append("))")
							.append("(FAILOVER=on) (LOAD_BALANCE =on))")
							.append(" (CONNECT_DATA =(SERVICE_NAME = ").append(instance);
					jdbcURLSB.append(")))");
				} else {
					// 数据库服务器
					String str = "/"; //默认是斜杠，Oracle10的版本是冒号
					// ver is compared with the enum constant name, not its description. With host
					// db1, port 1521 and instance orcl the result is
					// jdbc:oracle:thin:@db1:1521/orcl, or jdbc:oracle:thin:@db1:1521:orcl when ver
					// is Oracle10G.
					if(ver != null && ver.equals(DBServerVersion.Oracle10G.name())) {
						str = ":";
					}
					jdbcURLSB.append("jdbc:oracle:thin:@");
					jdbcURLSB.append(ip).append(":").append(port);
					jdbcURLSB.append(str).append(instance);
				}
				
				jdbcUrl = jdbcURLSB.toString();
				conn = DriverManager.getConnection(jdbcUrl, user, pwd);
			} catch (Exception e) {
				errMsg = "获取数据库连接失败！" + e.getMessage();
				logger.error(errMsg);
			}
		} else {
			errMsg = "当前数据库设置的数据库类型【"+dbtype+"】不支持！";
			logger.error(errMsg);
		}
		
		// 执行语句测试数据库连接
		if(StringUtils.isEmpty(errMsg) && conn != null) {
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				if(stmt != null) {
					// On success the connection stays open and passes to the caller inside the
					// ReturnMsgVO, while the finally block closes only the test statement.
					rmv = new ReturnMsgVO(0, "获取数据库连接成功！",conn);
				} else {
					errMsg = "数据库连接测试失败，请检查并调整数据库服务器配置信息！";
					rmv = new ReturnMsgVO(1, errMsg);
				}
			} catch (SQLException e) {
				errMsg = "测试数据库连接异常：" + e.getMessage();
				logger.error(errMsg);
				// The connection is closed here because the caller receives only an error code and
				// has nothing to close.
				closeConnection(conn);
				rmv = new ReturnMsgVO(1, errMsg);
			} finally {
				closeStatement(stmt);
			}
		} else {
			rmv = new ReturnMsgVO(1, errMsg);
		}
		return rmv;
	}

	/**
	 * Does nothing on null; close failures are logged and swallowed so cleanup never throws.
	 */
	public static void closeConnection(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception sqle) {
				logger.error("关闭数据库连接异常：" + sqle.getMessage());
			}
		}
	}

	/**
	 * 结束事务：回滚未提交的操作并恢复自动提交
	 * @param conn
	 */
	public static void endTransaction(Connection conn) {
		// Rollback must come first, because under JDBC switching auto-commit back on commits any
		// pending work. A null conn ends in a logged NullPointerException.
		try {
			conn.rollback();
			conn.setAutoCommit(true);
		} catch (Exception sqle) {
			logger.error("结束事务异常：" + sqle.getMessage());
		}
	}

	/**
	 * 关闭Statement
	 * @param statement
	 */
	public static void closeStatement(Statement statement) {
		// Like the other close helpers, it ignores null and logs instead of throwing.
		if (statement != null) {
			try {
				statement.close();
			} catch (Exception sqle) {
				logger.error( "关闭SQL语句异常：" + sqle.getMessage());
			}
		}
	}

	/**
	 * 关闭ResultSet
	 * @param resultSet
	 */
	public static void closeResultSet(ResultSet resultSet) {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (Exception sqle) {
				logger.error("关闭结果集异常："+sqle.getMessage());
			}
		}
	}
	
	/**
	 * 关闭Connection和Statement
	 * @param conn
	 * @param stmt
	 */
	public static void closeConnAndStmt(Connection conn, Statement stmt) {
		// Passes a null result set, which closeResultSet skips.
		closeConnAndStmtAndRs(conn,stmt,null);
	}
	
	/**
	 * 关闭Connection和Statement和ResultSet
	 * @param conn
	 * @param stmt
	 * @param rs
	 */
	public static void closeConnAndStmtAndRs(Connection conn, Statement stmt, ResultSet rs) {
		// Closes in reverse order of creation. Each helper swallows its own exception, so a
		// failure in one still lets the later closes run.
		closeResultSet(rs);
		closeStatement(stmt);
		closeConnection(conn);
	}
	
	/**
	   * 根据filednames和对象属性列表，生成sql中的insert语句.支持的对象属性类型有String Integer Long .
	   * 
	   * @param tablename
	   *            表名
	   * @param filednames
	   *            要生成的属性字段
	   *            例如 ：tenantid,user,addr
	   * @param fieldList
	   *            传入的对象属性列表
	   * @param entity
	   *            实体对象
	   * @return 例如 ：insert into tablename（tenantid,user,addr） values('aaa','bbb','ccc');
	   */
	public static String generateInsertSQL(String tablename, String filednames, List<Field> fieldList, Object entity) {
		// Columns follow the order of fieldList, not of filednames, and names in filednames that
		// match no field are ignored. For example, fieldList [id Integer, name String], filednames
		// "name,id" and an entity with id=5 and name O'Neil give insert into t(id,name)
		// values(5,'O''Neil').
		String insertSql = "insert into " + tablename;
		String fieldStr = "(";
		String valueStr = "values(";
		String[] fieldArr = StringUtils.split(filednames, ",");
		List<String> fieldNameList = Arrays.asList(fieldArr);
		for (Field field : fieldList) {
			String fieldName = field.getName();
			if (fieldNameList.contains(fieldName)) {
				Class<?> fieldType = field.getType();
				fieldStr += fieldName + ",";
				valueStr += getValueStr(fieldType, fieldName, entity) + ",";
			}
		}
		// Drops the trailing comma the loop leaves after the last column and value.
		fieldStr = fieldStr.substring(0, fieldStr.length() - 1) + ")";
		valueStr = valueStr.substring(0, valueStr.length() - 1) + ")";
		insertSql = insertSql + fieldStr + " " + valueStr;
		
		return insertSql;
	}
	
	/**
	   * 根据filednames和对象属性列表，生成sql中的insert语句.支持的对象属性类型有String Integer Long .
	   * 
	   * @param tablename
	   *            表名
	   * @param filednames
	   *            要生成的属性字段
	   *            例如 ：tenantid,user,addr
	   * @param fieldList
	   *            传入的对象属性列表
	   * @param entity
	   *            实体对象
	   * @return 例如 ：insert into tablename（tenantid,user,addr） values('aaa','bbb','ccc');
	   */
	public static String generateInsertSQL(String tablename, String filednames, List<Field> fieldList, Object entity, String pkField) {
		// Same as the overload above, except that the field named pkField is left out of both the
		// column list and the values.
		String insertSql = "insert into " + tablename;
		String fieldStr = "(";
		String valueStr = "values(";
		String[] fieldArr = StringUtils.split(filednames, ",");
		List<String> fieldNameList = Arrays.asList(fieldArr);
		for (Field field : fieldList) {
			String fieldName = field.getName();
			if (fieldNameList.contains(fieldName) && !StringUtils.equals(fieldName, pkField)) {
				Class<?> fieldType = field.getType();
				fieldStr += fieldName + ",";
				valueStr += getValueStr(fieldType, fieldName, entity) + ",";
			}
		}
		fieldStr = fieldStr.substring(0, fieldStr.length() - 1) + ")";
		valueStr = valueStr.substring(0, valueStr.length() - 1) + ")";
		insertSql = insertSql + fieldStr + " " + valueStr;
		
		return insertSql;
	}
	
	/**
	   * 根据filednames和对象属性列表，生成批量insert语句.支持的对象属性类型有String Integer Long
	   * 
	   * @param tablename
	   *            表名
	   * @param filednames
	   *            要生成的属性字段
	   *            例如 ：tenantid,user,addr
	   * @param fieldList
	   *            对象属性列表（除外pk_fr）
	   * @param entityList
	   *            多个对象实体
	   * @return 例如 ：INSERT INTO nc_patch_file (numm, tenantid) VALUES (1111, 333), (2222, 444), (3333, 555)
	   * 
	   */
	public static String generateBatchInsertSQL(String tablename, String filednames, List<Field> fieldList, List<Object> entityList) {
		// Walks the fields column by column. valueList.get(i) holds the open tuple for entity i
		// and gets each matched field's literal appended, so tuples keep entityList order. For
		// fields id,name and entities (1,a),(2,b), valueList ends as ["(1,'a',", "(2,'b',"] and
		// the result is insert into t(id,name) values(1,'a'),(2,'b').
		String insertSql = "insert into " + tablename;
		String fieldStr = "(";
		String valueStr = "values";
		String[] fieldArr = StringUtils.split(filednames, ",");
		List<String> fieldNameList = Arrays.asList(fieldArr);
		List<String> valueList = new ArrayList<String>();
		for (Field field : fieldList) {
			String fieldName = field.getName();
			if (fieldNameList.contains(fieldName)) {
				Class<?> fieldType = field.getType();
				fieldStr += fieldName + ",";
				int i = 0;
				for(Object entity : entityList) {
					// The first matched field creates the tuple for entity i; later fields find it
					// already there.
					if(valueList.size() <= i) {
						valueList.add(i, "(");
					}
					// Removing and re-inserting at the same index replaces the entry in place, so
					// tuple positions never shift.
					String subValueStr = valueList.remove(i);
					subValueStr += getValueStr(fieldType, fieldName, entity) + ",";
					valueList.add(i, subValueStr);
					i++;
				}
			}
		}
		fieldStr = fieldStr.substring(0, fieldStr.length() - 1) + ")";
		for(String subValueStr : valueList) {
			subValueStr = subValueStr.substring(0, subValueStr.length() - 1) + ")";
			valueStr += subValueStr + ",";
		}
		// Drops the comma after the last tuple.
		valueStr = valueStr.substring(0, valueStr.length() - 1);
		insertSql = insertSql + fieldStr + " " + valueStr;
		
		return insertSql;
	}
	
	
	/**
	   * 根据filednames和对象属性列表，生成批量insert语句.支持的对象属性类型有String Integer Long
	   * 
	   * @param tablename
	   *            表名
	   * @param filednames
	   *            要生成的属性字段
	   *            例如 ：tenantid,user,addr
	   * @param fieldList
	   *            对象属性列表（除外pk_fr）
	   * @param entityList
	   *            多个对象实体
	   * @return 例如 ：INSERT INTO nc_patch_file (numm, tenantid) VALUES (1111, 333), (2222, 444), (3333, 555)
	   * 
	   */
	public static String generateBatchInsertSQL(String tablename, String filednames, List<Field> fieldList, List<Object> entityList, String pkField) {
		// Same as the overload above, except that pkField is excluded from every tuple and from
		// the column list.
		String insertSql = "insert into " + tablename;
		String fieldStr = "(";
		String valueStr = "values";
		String[] fieldArr = StringUtils.split(filednames, ",");
		List<String> fieldNameList = Arrays.asList(fieldArr);
		List<String> valueList = new ArrayList<String>();
		for (Field field : fieldList) {
			String fieldName = field.getName();
			if (fieldNameList.contains(fieldName) && !StringUtils.equals(fieldName, pkField)) {
				Class<?> fieldType = field.getType();
				fieldStr += fieldName + ",";
				int i = 0;
				for(Object entity : entityList) {
					if(valueList.size() <= i) {
						valueList.add(i, "(");
					}
					String subValueStr = valueList.remove(i);
					subValueStr += getValueStr(fieldType, fieldName, entity) + ",";
					valueList.add(i, subValueStr);
					i++;
				}
			}
		}
		fieldStr = fieldStr.substring(0, fieldStr.length() - 1) + ")";
		for(String subValueStr : valueList) {
			subValueStr = subValueStr.substring(0, subValueStr.length() - 1) + ")";
			valueStr += subValueStr + ",";
		}
		valueStr = valueStr.substring(0, valueStr.length() - 1);
		insertSql = insertSql + fieldStr + " " + valueStr;
		
		return insertSql;
	}
	
	
	/**
	   * 根据filednames和对象属性列表，生成sql中的update语句.支持的对象属性类型有String Integer Long .
	   * 
	   * @param tablename
	   *            表名
	   * @param filednames
	   *            要生成的属性字段
	   *            例如 ：tenantid,user,addr
	   * @param fieldList
	   *            传入的对象属性列表
	   * @param entity
	   *            实体对象
	   * @param pkField
	   *            主键字段名，作为where条件
	   * @return 例如 ：update tablename set user='bbb',addr='ccc' where tenantid='aaa'
	   */
	public static String generateUpdateSQL(String tablename, String filednames, List<Field> fieldList, Object entity, String pkField) {
		// The matched field named pkField supplies the where value and is not set. The other
		// matched fields become col=literal pairs in fieldList order. For fields id,name,age with
		// pkField id and an entity with id=7, name x and age null, the result is update t set
		// name='x',age=null where id=7.
		String updateSql = "update " + tablename + " set ";
		String fieldStr = "";
		String pkValue = "";
		String[] fieldArr = StringUtils.split(filednames, ",");
		List<String> fieldNameList = Arrays.asList(fieldArr);
		
		for (Field field : fieldList) {
			String fieldName = field.getName();
			if (fieldNameList.contains(fieldName)) {
				Class<?> fieldType = field.getType();
				String valueStr = getValueStr(fieldType, fieldName, entity);
				if(StringUtils.equals(fieldName, pkField)) {
					pkValue = valueStr;
				} else {
					fieldStr += fieldName + "=" + valueStr + ","; 
				}
			}
		}
		fieldStr = fieldStr.substring(0, fieldStr.length() - 1);
		updateSql = updateSql + fieldStr + " where " + pkField + "=" + pkValue;
		
		return updateSql;
	}
	
	private static String getValueStr(Class<?> fieldType, String fieldName, Object entity) {
		// The value is read by field name through ObjectUtils. A null value becomes the SQL
		// literal null whatever the type.
		Object value = ObjectUtils.getFieldValueByName(fieldName, entity);
		
		if(value == null) {
			return "null";
		}
		
		if (fieldType.equals(String.class)) {
			// 单引号转义，避免破坏SQL语句
			return "'" + String.valueOf(value).replace("'", "''") + "'";
		}
		
		// Only the boxed types match here. A primitive int or long field has a different Class, so
		// it falls through to null at the end.
		if (fieldType.equals(Integer.class)) {
			return "" + value;
		}
		
		if (fieldType.equals(Long.class)) {
			return "" + value;
		}
		
		return "null";
	}
	
	/**
	 * 根据数据库版本的查询结果返回数据库版本枚举类型
	 * @param dbtype
	 * @param result
	 * @return
	 */
	public static ReturnMsgVO getDBServerVerison(String dbtype, String result) {
		// Picks the version by the prefix of the server's version string, checking prefixes in the
		// order written. For example, SQL Server "15.0.2000.5" maps to SqlServer2019, and Oracle
		// "19.0.0.0.0" maps to Oracle19C.
		ReturnMsgVO rmv = null;
		String errMsg = null;
		DBServerVersion dbServerVersion = null;
		if(dbtype.equals(DBServerType.SqlServer.getDesc())) {
			// sqlserver
			if(result.startsWith("8")) {
				dbServerVersion = DBServerVersion.SqlServer2000;
			} else if(result.startsWith("9")) {
				dbServerVersion = DBServerVersion.SqlServer2005;
			} else if(result.startsWith("10.0")) {
				dbServerVersion = DBServerVersion.SqlServer2008;
			} else if(result.startsWith("10.5")) {
				dbServerVersion = DBServerVersion.SqlServer2008R2;
			} else if(result.startsWith("11")) {
				dbServerVersion = DBServerVersion.SqlServer2012;
			} else if(result.startsWith("12")) {
				dbServerVersion = DBServerVersion.SqlServer2014;
			} else if(result.startsWith("13")) {
				dbServerVersion = DBServerVersion.SqlServer2016;
			} else if(result.startsWith("14")) {
				dbServerVersion = DBServerVersion.SqlServer2017;
			} else if(result.startsWith("15")) {
				dbServerVersion = DBServerVersion.SqlServer2019;
			} else if(result.startsWith("16")) {
				dbServerVersion = DBServerVersion.SqlServer2022;
			} else {
				errMsg = "当前数据库版本【"+dbtype+"："+result+"】不支持！";
				logger.error(errMsg);
			}
		} else if(dbtype.equals(DBServerType.Oracle.getDesc())) {
			// oracle
			if(result.startsWith("10")) {
				dbServerVersion = DBServerVersion.Oracle10G;
			} else if(result.startsWith("11")) {
				dbServerVersion = DBServerVersion.Oracle11G;
			} else if(result.startsWith("12")) {
				dbServerVersion = DBServerVersion.Oracle12C;
			} else if(result.startsWith("18")) {
				dbServerVersion = DBServerVersion.Oracle18C;
			} else if(result.startsWith("19")) {
				dbServerVersion = DBServerVersion.Oracle19C;
			} else if(result.startsWith("20")) {
				dbServerVersion = DBServerVersion.Oracle20C;
			} else {
				errMsg = "当前数据库版本【"+dbtype+"："+result+"】不支持！";
				logger.error(errMsg);
			}
		} else {
			// 其他
			errMsg = "当前数据库设置的数据库类型【"+dbtype+"】不支持！";
			logger.error(errMsg);
		}
		
		// Success is decided only by the absence of an error message. On success the matched enum
		// is the payload.
		if(StringUtils.isEmpty(errMsg)) {
			rmv = new ReturnMsgVO(0, "获取数据库连接成功！", dbServerVersion);
		} else {
			rmv = new ReturnMsgVO(1, errMsg);
		}
		return rmv;
	}
	
	/**
	 * 获取查询语句数据
	 * @param conn
	 * @param sql
	 */
	public static String getQueryData(Connection conn, String sql) throws Exception {
		// The connection stays open for the caller. Closing the statement in finally also closes
		// its result set under JDBC. Exceptions are rethrown after that cleanup.
		String result = "";
		Statement statement = null;
		try {
			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			result = DBUtils.resultSetToJSONString(rs);
			return result;
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeStatement(statement);
		}
	}
	
	/**
	 * 解析resultSet对象为JSON字符串
	 * @param rs
	 * @return
	 * @throws Exception
	 */
	public static String resultSetToJSONString(ResultSet rs) throws Exception {
		// Produces one JSON object per row, in row order, keyed by the lowercased column label,
		// with every value read as a string. An empty result gives "[]".
		JSONArray array = new JSONArray();
		// 获取列数
		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();
		// 遍历ResultSet中的每条数据
		while (rs.next()) {
			JSONObject jsonObj = new JSONObject();
			// 遍历每一列
			for (int i = 1; i <= columnCount; i++) {
				String columnName = metaData.getColumnLabel(i).toLowerCase();
				// JDBC label lookup ignores case, so the lowercased label still finds the column.
				// If two columns share a label, getString returns the first one and put keeps a
				// single key.
				String value = rs.getString(columnName);
				jsonObj.put(columnName, value);
			}
			array.add(jsonObj);
		}
		// fastjson's default serialization leaves out keys whose value is null, so SQL NULL
		// columns are absent from their row object.
		return JSONArray.toJSONString(array);
	}
	
	/**
	 * 校验表字段是否存在
	 * @param table
	 * @param column
	 * @return
	 */
	public static boolean checkColumn(String table, String column) {
		// The flag starts true, so a failed connection or query reports the column as present.
		// Only a successful count of 0 returns false.
		boolean flag = true;
		Connection conn = DBUtils.getH2Connection();
		if(conn == null) {
			logger.error("获取数据库连接失败！");
		} else {
			Statement stmt = null;
			ResultSet rs = null;
			// H2 stores unquoted identifiers in upper case in information_schema, so the lookup
			// names are upper-cased before binding.
			String tableName = table.toUpperCase();
			String columnName = column.toUpperCase();
			String sql = "select count(*) num from information_schema.columns "
					+ "where table_name=?"
					+ " and column_name=?";
			try {
				PreparedStatement pstmt = conn.prepareStatement(sql);
				stmt = pstmt;
				pstmt.setString(1, tableName);
				pstmt.setString(2, columnName);
				rs = pstmt.executeQuery();
				if(rs.next()) {
					int num = rs.getInt("num");
					if(num == 0) {
						flag = false; //不存在，更新标识为false
					}
				}
			} catch (Exception e){
				logger.error("数据库更新sql执行异常："+e.getMessage(), e);
			} finally {
				DBUtils.closeConnAndStmtAndRs(conn,stmt,rs);
			}
		}
		return flag;
	}
	
	/**
	 * 校验表数据是否存在
	 * @param table
	 * @param condMap
	 * @return
	 */
	public static boolean checkRecord(String table, Map<String, Integer> condMap) {
		// The flag starts true and turns false only on a successful count of 0. "where 1=1" lets
		// every condition start with "and". For {status=1, type=2} the query is select count(*)
		// num from t where 1=1 and status=1 and type=2, with conditions in map iteration order. A
		// null or empty map counts all rows.
		boolean flag = true;
		Connection conn = DBUtils.getH2Connection();
		if(conn == null) {
			logger.error("获取数据库连接失败！");
		} else {
			Statement stmt = null;
			ResultSet rs = null;
			StringBuffer condSb = new StringBuffer();
			condSb.append(" where 1=1");
			if(condMap != null && condMap.size() > 0) {
				for (Map.Entry<String, Integer> entry : condMap.entrySet()) {  
					String column = entry.getKey();
					Integer value = entry.getValue();
					condSb.append(" and "+column+"="+value);
				}
			}
			String sql = "select count(*) num from "+table+condSb.toString();
			try {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
				if(rs.next()) {
					int num = rs.getInt("num");
					if(num == 0) {
						flag = false; //不存在，更新标识为false
					}
				}
			} catch (Exception e){
				logger.error("数据库更新sql执行异常："+e.getMessage(), e);
			} finally {
				DBUtils.closeConnAndStmtAndRs(conn,stmt,rs);
			}
		}
		return flag;
	}
	
	/**
	 * 校验表数据条数是否等于checkValue
	 * @param table
	 * @param ts
	 * @param checkValue
	 * @return
	 */
	public static boolean checkRecord(String table, String ts, int checkValue) {
		// The flag starts false and turns true only when the count equals checkValue exactly, so
		// errors and mismatches both return false. For example, ts "x" and checkValue 1 run select
		// count(*) num from t where 1=1 and ts=? with x bound, and return true only for exactly
		// one row.
		boolean flag = false;
		Connection conn = DBUtils.getH2Connection();
		if(conn == null) {
			logger.error("获取数据库连接失败！");
		} else {
			Statement stmt = null;
			ResultSet rs = null;
			StringBuffer condSb = new StringBuffer();
			condSb.append(" where 1=1");
			boolean hasTs = StringUtils.isNotEmpty(ts);
			if(hasTs) {
				condSb.append(" and ts=?");
			}
			String sql = "select count(*) num from "+table+condSb.toString();
			try {
				PreparedStatement pstmt = conn.prepareStatement(sql);
				stmt = pstmt;
				if(hasTs) {
					pstmt.setString(1, ts);
				}
				rs = pstmt.executeQuery();
				if(rs.next()) {
					int num = rs.getInt("num");
					if(num == checkValue) {
						flag = true; //满足条件
					}
				}
			} catch (Exception e){
				logger.error("数据库更新sql执行异常："+e.getMessage(), e);
			} finally {
				DBUtils.closeConnAndStmtAndRs(conn,stmt,rs);
			}
		}
		return flag;
	}

	/**
	 * 批量执行数据库脚本
	 * @param sqlList
	 */
	public static void execSqls(List<String> sqlList) {
		// One statement object runs every script in list order on a single connection, with JDBC's
		// default auto-commit. A failing script is logged and the loop continues with the next
		// one.
		Connection conn = DBUtils.getH2Connection();
		Statement stmt = null;
		if(conn == null) {
			logger.error("获取数据库连接失败！");
		} else {
			try {
				stmt = conn.createStatement();
				for(String sql : sqlList) {
					try {
						stmt.execute(sql);
					} catch (Exception e){
						logger.error("升级SQL【"+sql+"】执行异常："+e.getMessage(), e);
					}
				}
			} catch (Exception e){
				logger.error("数据库更新sql执行异常："+e.getMessage(), e);
			} finally {
				// The connection and statement are closed even if creating the statement threw.
				DBUtils.closeConnAndStmt(conn,stmt);
			}
		}
	}

}
