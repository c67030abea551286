package stubs.db;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * Stand-in for the monitored ERP database (Oracle or SQL Server): an H2 TCP server (local connections
 * only) serving two in-memory copies of the database built from stubs/db/erp.sql (system views, ERP
 * version and business tables with a small company's data), one in Oracle mode and one in
 * MSSQLServer mode. StubDriver hands the program's jdbc:oracle:thin / jdbc:sqlserver URLs on to it.
 * The script path can be set by the system property erpdb.script.
 */
public class ErpDbStub {

	/** Service name (Oracle) or database (SQL Server), user and password to enter in the settings. */
	public static final String DB_NAME = "erpdb";
	public static final String USER = "erp65";
	public static final String PASSWORD = "erp65";

	static final String ORACLE_PREFIX = "ora_";
	static final String MSSQL_PREFIX = "mss_";
	/** VALUE, YEAR and MONTH are column names of the system views and ERP tables. */
	static final String SESSION_SETTINGS = "NON_KEYWORDS=VALUE,YEAR,MONTH";

	private static Logger logger = LogManager.getLogger(ErpDbStub.class);

	private Server server;
	private List<Connection> holders = new ArrayList<Connection>();

	public static ErpDbStub start(int port) throws Exception {
		File script = new File(System.getProperty("erpdb.script", "stubs/db/erp.sql"));
		ErpDbStub stub = new ErpDbStub();
		// the port is taken first, so a busy port fails before the databases are touched
		stub.server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifExists").start();
		try {
			stub.holders.add(build(ORACLE_PREFIX, "Oracle", script));
			stub.holders.add(build(MSSQL_PREFIX, "MSSQLServer", script));
		} catch (Exception e) {
			stub.stop();
			throw e;
		}
		logger.info("ERP database stand-in on port " + port + ": database " + DB_NAME + ", user " + USER);
		return stub;
	}

	private static Connection build(String prefix, String mode, File script) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + prefix + DB_NAME + ";MODE=" + mode + ";"
				+ SESSION_SETTINGS + ";DB_CLOSE_DELAY=-1", USER, PASSWORD);
		try (Statement st = conn.createStatement(); Reader in = Files.newBufferedReader(script.toPath(), StandardCharsets.UTF_8)) {
			st.execute("drop all objects");
			RunScript.execute(conn, in);
		} catch (Exception e) {
			conn.close();
			throw e;
		}
		return conn;
	}

	public void stop() {
		if (server != null) {
			server.stop();
		}
		for (Connection conn : holders) {
			try (Statement st = conn.createStatement()) {
				st.execute("shutdown");
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
			}
		}
		holders.clear();
	}

	/**
	 * SERVERPROPERTY(name) of SQL Server, answered from the table sys.server_properties.
	 */
	public static String serverProperty(Connection conn, String name) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("select value from sys.server_properties where lower(name)=lower(?)")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18092);
	}
}
