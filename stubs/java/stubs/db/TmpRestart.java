package stubs.db;

import java.sql.*;
import java.util.Properties;

/** throwaway check */
public class TmpRestart {
	public static void main(String[] a) throws Exception {
		for (int i = 0; i < 2; i++) {
			long t = System.currentTimeMillis();
			ErpDbStub s = ErpDbStub.start(18194);
			System.out.println("start " + (System.currentTimeMillis() - t) + " ms");
			Properties p = new Properties(); p.put("user", "nc65"); p.put("password", "nc65");
			try (Connection c = new StubDriver().connect("jdbc:sqlserver://127.0.0.1:18194;database=NCDB;trustServerCertificate=true", p)) {
				ResultSet rs = c.createStatement().executeQuery("select cast(serverproperty('productversion') as varchar(128)) version, (select count(*) from gl_voucher) n");
				rs.next(); System.out.println(rs.getString(1) + " " + rs.getString(2));
			}
			s.stop();
		}
		try { ErpDbStub.start(18194); ErpDbStub.start(18194); } catch (Exception e) { System.out.println("second on same port: " + e); }
		System.exit(0);
	}
}
