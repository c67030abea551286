package stubs.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle (ojdbc) and SQL Server (mssql-jdbc) JDBC drivers: takes the
 * jdbc:oracle:thin and jdbc:sqlserver URLs that DBUtils builds and opens the ERP database that
 * ErpDbStub serves by H2 TCP at the same host and port (Oracle: service name or SID, SQL Server:
 * database). Registered through META-INF/services; its static init moves the vendor drivers behind
 * it, because DriverManager asks the drivers in the order they were registered.
 */
public class StubDriver implements Driver {

	private static final StubDriver INSTANCE = new StubDriver();

	private static final Pattern ORA_DESC = Pattern.compile(
			"HOST\\s*=\\s*([^)\\s]+).*?PORT\\s*=\\s*(\\d+).*?(?:SERVICE_NAME|SID)\\s*=\\s*([^)\\s]+)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern ORA_EZ = Pattern.compile("(?://)?([^:/]+):(\\d+)[:/]([^:/?]+)");

	static {
		try {
			DriverManager.registerDriver(INSTANCE);
			for (Driver d : Collections.list(DriverManager.getDrivers())) {
				String name = d.getClass().getName();
				if (name.startsWith("oracle.jdbc.") || name.startsWith("com.microsoft.sqlserver.")) {
					DriverManager.deregisterDriver(d);
					DriverManager.registerDriver(d);
				}
			}
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Returns the H2 URL for a vendor URL, or null when the URL is no Oracle thin or SQL Server URL.
	 */
	static String toH2Url(String url) throws SQLException {
		if (url == null) {
			return null;
		}
		String host;
		String port;
		String db;
		String prefix;
		String mode;
		if (url.startsWith("jdbc:oracle:thin:@")) {
			String rest = url.substring("jdbc:oracle:thin:@".length()).trim();
			Matcher m = (rest.startsWith("(") ? ORA_DESC : ORA_EZ).matcher(rest);
			if (!(rest.startsWith("(") ? m.find() : m.matches())) {
				throw new SQLException("invalid Oracle URL: " + url);
			}
			host = m.group(1);
			port = m.group(2);
			db = m.group(3);
			prefix = ErpDbStub.ORACLE_PREFIX;
			mode = "Oracle";
		} else if (url.startsWith("jdbc:sqlserver://")) {
			String[] parts = url.substring("jdbc:sqlserver://".length()).split(";");
			String[] hostPort = parts[0].split(":");
			host = hostPort[0];
			port = hostPort.length > 1 ? hostPort[1] : "1433";
			db = null;
			for (int i = 1; i < parts.length; i++) {
				String key = parts[i].split("=", 2)[0].trim().toLowerCase(Locale.ROOT);
				if (key.equals("database") || key.equals("databasename")) {
					db = parts[i].split("=", 2)[1].trim();
				}
			}
			if (db == null) {
				throw new SQLException("no database in SQL Server URL: " + url);
			}
			prefix = ErpDbStub.MSSQL_PREFIX;
			mode = "MSSQLServer";
		} else {
			return null;
		}
		return "jdbc:h2:tcp://" + host + ":" + port + "/mem:" + prefix + db.toLowerCase(Locale.ROOT)
				+ ";MODE=" + mode + ";" + ErpDbStub.SESSION_SETTINGS;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		String h2Url = toH2Url(url);
		return h2Url == null ? null : new org.h2.Driver().connect(h2Url, info);
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		return url != null && (url.startsWith("jdbc:oracle:thin:@") || url.startsWith("jdbc:sqlserver://"));
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
