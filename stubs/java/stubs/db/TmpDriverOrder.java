package stubs.db;

import java.sql.*;
import java.util.Collections;
import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.impl.tech.dbserver.DBServerInfoImpl;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.vo.*;

/** throwaway check */
public class TmpDriverOrder {
	public static void main(String[] a) throws Exception {
		int port = Integer.parseInt(a[0]);
		String mode = a[1];
		if (mode.contains("oraclefirst")) Class.forName("oracle.jdbc.driver.OracleDriver");
		if (mode.contains("h2first")) DBUtils.getH2Connection().close();
		if (mode.contains("forname")) Class.forName("stubs.db.StubDriver");
		for (Driver d : Collections.list(DriverManager.getDrivers())) System.out.println("driver " + d.getClass().getName());
		for (String[] v : new String[][] {{"Oracle", "Oracle19C", ""}, {"Oracle", "Oracle10G", ""}, {"Oracle", "Oracle19C", "RAC"}, {"SqlServer", "SqlServer2019", ""}, {"Oracle", "Oracle19C", "", "wrongpwd"}, {"Oracle", "Oracle19C", "", "nc65", "nosuchdb"}}) {
			ServerVO s = new ServerVO();
			s.setDbtype(v[0].equals("Oracle") ? DBServerType.Oracle.getDesc() : DBServerType.SqlServer.getDesc());
			s.setDbversion(v[1]);
			s.setClustertype(v[2]);
			s.setServerip("127.0.0.1");
			s.setServiceport("" + port);
			s.setDbinstance(v.length > 4 ? v[4] : "ncdb");
			s.setDbuser("nc65");
			s.setDbpwd(EncodeUtils.encode(v.length > 3 ? v[3] : "nc65"));
			long t = System.currentTimeMillis();
			ReturnMsgVO r = DBUtils.getDBConnection(s);
			System.out.println(String.join("/", v) + " -> " + r.getStatus() + " " + r.getMessage() + " " + (r.getObject() == null ? "" : ((Connection) r.getObject()).getMetaData().getURL()) + " (" + (System.currentTimeMillis() - t) + " ms)");
			if (r.getStatus() == 0) {
				((Connection) r.getObject()).close();
				r = new DBServerInfoImpl().getProductVersion(s, "NC6.5");
				System.out.println("   productVersion " + r.getStatus() + " " + r.getMessage() + " " + r.getObject());
			}
		}
		System.exit(0);
	}
}
