package stubs.db;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.*;

import nc.cloudinspect.service.baseinfo.SAppParamService;
import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.impl.BaseInspectTargetImpl;
import nc.cloudinspect.service.impl.sapp.fi.SAppParamImpl;
import nc.cloudinspect.service.impl.tech.dbserver.DBServerInfoImpl;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.vo.*;

/** throwaway check */
public class TmpDbCheck {
	static List<String> log = new ArrayList<>();

	static Object wrapStmt(Statement st) {
		return Proxy.newProxyInstance(TmpDbCheck.class.getClassLoader(), new Class[] {Statement.class}, (p, m, a) -> {
			if (m.getName().startsWith("execute") && a != null && a.length > 0 && a[0] instanceof String) {
				String sql = (String) a[0];
				try {
					Object r = m.invoke(st, a);
					log.add("OK   " + sql);
					return r;
				} catch (java.lang.reflect.InvocationTargetException e) {
					log.add("FAIL " + sql + "\n     -> " + e.getCause().getMessage().split("\n")[0]);
					throw e.getCause();
				}
			}
			try { return m.invoke(st, a); } catch (java.lang.reflect.InvocationTargetException e) { throw e.getCause(); }
		});
	}

	static Connection wrap(Connection c) {
		return (Connection) Proxy.newProxyInstance(TmpDbCheck.class.getClassLoader(), new Class[] {Connection.class}, (p, m, a) -> {
			if (m.getName().equals("createStatement")) return wrapStmt((Statement) m.invoke(c, a));
			if (m.getName().startsWith("prepare")) log.add("PREP " + a[0]);
			try { return m.invoke(c, a); } catch (java.lang.reflect.InvocationTargetException e) { throw e.getCause(); }
		});
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String type = args[1];
		String verOverride = args.length > 2 ? args[2] : "";
		String only = args.length > 3 ? args[3] : "";
		ErpDbStub stub = System.getProperty("nostub") == null ? ErpDbStub.start(port) : null;
		try {
			ServerVO server = new ServerVO();
			server.setServerid(9L);
			server.setServercode("db01");
			server.setServername("ERP DB");
			server.setServertype("数据库服务器");
			server.setDbtype(type.equals("ora") ? DBServerType.Oracle.getDesc() : DBServerType.SqlServer.getDesc());
			server.setDbversion(type.equals("ora") ? System.getProperty("dbver", "Oracle19C") : "SqlServer2019");
			server.setClustertype(System.getProperty("rac", ""));
			server.setServerip("127.0.0.1");
			server.setServiceport(String.valueOf(port));
			server.setDbinstance("ncdb");
			server.setDbuser("nc65");
			server.setDbpwd(EncodeUtils.encode("nc65"));
			server.setDbmemory(16);
			ReturnMsgVO r = DBUtils.getDBConnection(server);
			System.out.println("getDBConnection: " + r.getStatus() + " " + r.getMessage() + " " + r.getObject());
			DBServerInfoImpl info = new DBServerInfoImpl();
			r = info.getProductVersion(server, "NC6.5");
			System.out.println("getProductVersion: " + r.getStatus() + " " + r.getMessage() + " " + r.getObject());
			r = info.getDBServerInfo(server);
			System.out.println("getDBServerInfo: " + r.getStatus() + " " + r.getMessage());
			Map<String, Object> resultMap;
			if (r.getStatus() == 0) {
				resultMap = (Map<String, Object>) r.getObject();
				Map<String, Object> show = new TreeMap<>(resultMap); show.remove("connection");
				System.out.println("  resultMap: " + show);
			} else {
				resultMap = new HashMap<>();
				resultMap.put("dbtype", server.getDbtype());
				resultMap.put("connection", DBUtils.getDBConnection(server).getObject());
				resultMap.put("dbversion", "19.0.0.0.0");
				resultMap.put("productversion", "6.5");
			}
			if (!verOverride.isEmpty()) resultMap.put("productversion", verOverride);
			resultMap.put("connection", wrap((Connection) resultMap.get("connection")));
			SAppParamService sps = new SAppParamService();
			r = sps.getDBServerPeriodList(server);
			System.out.println("periods: " + r.getStatus() + " " + r.getMessage() + " " + r.getObject());
			r = sps.getDBServerOrgList(server);
			System.out.println("orgs: " + r.getStatus() + " " + r.getMessage() + " " + r.getObject());
			StringBuilder pk = new StringBuilder();
			if (r.getStatus() == 0) for (OrgInfoVO o : (List<OrgInfoVO>) r.getObject()) pk.append(pk.length() > 0 ? "," : "").append("'" + o.getPkorg() + "'");
			SAppParamVO pv = new SAppParamVO();
			pv.setPkOrgs(pk.length() > 0 ? pk.toString() : "'x'");
			java.time.LocalDate now = java.time.LocalDate.now(), prev = now.minusMonths(1);
			pv.setCheckYear("" + now.getYear());
			pv.setCheckMonth("" + now.getMonthValue());
			pv.setCompareYear("" + prev.getYear());
			pv.setCompareMonth("" + prev.getMonthValue());
			resultMap.put("paramvo", pv);
			log.clear();
			new SAppParamImpl().getSAppParamVO(resultMap);
			System.out.println("paramvo: " + pv);
			for (String s : log) System.out.println("   " + s);
			File rep = new File("report-tmp"); rep.mkdirs();
			Connection h2 = DBUtils.getH2Connection();
			ResultSet rs = h2.createStatement().executeQuery("select * from inspect_target where targetimplclass like 'nc.cloudinspect.service.impl.app.%' or targetimplclass like 'nc.cloudinspect.service.impl.sapp.%' or targetimplclass like 'nc.cloudinspect.service.impl.tech.dbserver.%' order by targetid");
			while (rs.next()) {
				InspectTargetVO t = new InspectTargetVO();
				t.setTargetid(rs.getLong("targetid")); t.setStepid(rs.getLong("stepid"));
				t.setTargetcode(rs.getString("targetcode")); t.setTargetname(rs.getString("targetname"));
				t.setTargettype(rs.getString("targettype")); t.setTargetscope(rs.getString("targetscope"));
				t.setTargetmodel(rs.getString("targetmodel")); t.setTargetnode(rs.getString("targetnode"));
				t.setTargetimportance(rs.getInt("targetimportance")); t.setTargetsvalue(rs.getString("targetsvalue"));
				t.setTargetimplclass(rs.getString("targetimplclass"));
				if (!only.isEmpty() && !t.getTargetimplclass().contains(only)) continue;
				log.clear();
				String res;
				try {
					BaseInspectTargetImpl impl = (BaseInspectTargetImpl) Class.forName(t.getTargetimplclass()).getDeclaredConstructor().newInstance();
					ReturnMsgVO x = impl.execTarget(1L, rep.getPath(), server, t.getStepid(), t, resultMap);
					InspectResultVO iv = (InspectResultVO) x.getObject();
					String val = iv.getApptargetvalue() != null ? iv.getApptargetvalue() : iv.getResultvalue();
					if (val != null && val.endsWith(".txt") && new File(rep, val).exists()) val = val + " " + new String(java.nio.file.Files.readAllBytes(new File(rep, val).toPath()), "UTF-8");
					if (val != null && val.length() > 300) val = val.substring(0, 300) + "...";
					res = "err=" + iv.getIserror() + " failed=" + iv.getIsfailed() + " cmp=" + iv.getCompareresult() + " msg=" + iv.getFailmessage() + " value=" + val;
				} catch (Throwable e) {
					res = "EXC " + e;
				}
				System.out.println("#" + t.getTargetid() + " " + t.getTargetcode() + " " + t.getTargetimplclass().replace("nc.cloudinspect.service.impl.", "") + " (" + t.getTargetnode() + "=" + t.getTargetsvalue() + ")\n   " + res);
				for (String s : log) System.out.println("   " + s);
			}
		} finally {
			if (stub != null) stub.stop();
		}
		System.exit(0);
	}
}
