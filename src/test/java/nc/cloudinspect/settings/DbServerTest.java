/*
 * Drives the database-server settings flow against an ErpDbStub on a fixed port: it opens a JDBC
 * connection, reads the product version, and saves, lists, refuses a duplicate of and drops a
 * server record. dbServer builds the Oracle server card from the stub's instance, user and
 * password, with the password stored encoded. ModelSettingsTest reuses that builder and PORT.
 */
package nc.cloudinspect.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.enums.DBServerVersion;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.impl.tech.dbserver.DBServerInfoImpl;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import stubs.db.ErpDbStub;

/**
 * Settings > servers, database tab: test the JDBC connection, read the product version and save, read and drop the
 * server, as ServerSetController does, against the ERP database stand-in.
 */
class DbServerTest {
	/**
	 * Package-visible so that ModelSettingsTest can start its own ErpDbStub on this same port and
	 * point its servers at it through dbServer.
	 */
	static final String PORT = "18092";
	private static ErpDbStub db;

	@BeforeAll
	static void setUp() throws Exception {
		SettingsSupport.currentProduct();
		// the stand-in's JDBC driver takes the program's jdbc:oracle:thin URLs (ahead of the vendor driver)
		Class.forName("stubs.db.StubDriver");
		db = ErpDbStub.start(Integer.parseInt(PORT));
	}

	@AfterAll
	static void tearDown() {
		if (db != null) {
			db.stop();
		}
	}

	/** The server onDbTestConn / onDbSave build from the card. */
	static ServerVO dbServer(String code, String port, String pwd) {
		ServerVO server = new ServerVO();
		server.setServercode(code);
		server.setServername("数据库" + code);
		server.setServerclassify(ServerClassify.TESTSERVER.getDesc());
		server.setServertype(ServerType.DBSERVER.getDesc());
		server.setDbtype(DBServerType.Oracle.getDesc());
		server.setDbversion(DBServerVersion.Oracle19C.name());
		server.setServerip("127.0.0.1");
		server.setServiceport(port);
		server.setDbinstance(ErpDbStub.DB_NAME);
		server.setDbuser(ErpDbStub.USER);
		// The card holds the password encoded with EncodeUtils; the save test decodes the stored
		// value to check that it comes back unchanged.
		server.setDbpwd(EncodeUtils.encode(pwd));
		server.setDbmemory(16);
		server.setIsselected("N");
		return server;
	}

	@Test
	void testConnectionAndProductVersion() throws Exception {
		ServerVO server = dbServer("DB01", PORT, ErpDbStub.PASSWORD);
		// On success the open Connection is the returned object; it is closed at once because only
		// reachability is being checked.
		ReturnMsgVO rmv = DBUtils.getDBConnection(server);
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		DBUtils.closeConnection((Connection) rmv.getObject());
		rmv = new DBServerInfoImpl().getProductVersion(server, SettingsSupport.PRODUCT);
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		// The version must start with 6.5 to match the PRODUCT constant NC6.5 that SettingsSupport
		// registers.
		assertTrue(((String) rmv.getObject()).startsWith("6.5"), (String) rmv.getObject());
	}

	@Test
	void wrongPasswordOrPortIsRefused() {
		// Two failure paths share one message prefix: a wrong password on the live port, and the
		// right password on 18099, where nothing listens.
		ReturnMsgVO rmv = DBUtils.getDBConnection(dbServer("DB01", PORT, "wrong"));
		assertEquals(1, rmv.getStatus());
		assertTrue(rmv.getMessage().startsWith("获取数据库连接失败！"), rmv.getMessage());
		rmv = DBUtils.getDBConnection(dbServer("DB01", "18099", ErpDbStub.PASSWORD));
		assertEquals(1, rmv.getStatus());
		assertTrue(rmv.getMessage().startsWith("获取数据库连接失败！"), rmv.getMessage());
	}

	@Test
	@SuppressWarnings("unchecked")
	void saveReadAndDropDbServer() {
		ServerService service = new ServerService();
		// The code DB02 is used here while the connection tests use DB01, which is never saved.
		ReturnMsgVO rmv = service.saveServerInfo(dbServer("DB02", PORT, ErpDbStub.PASSWORD));
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		ServerVO saved = (ServerVO) rmv.getObject();
		assertNotNull(saved.getServerid());
		List<ServerVO> list = (List<ServerVO>) service.getDBServerList().getObject();
		ServerVO read = list.stream().filter(s -> s.getServerid().equals(saved.getServerid())).findFirst().get();
		assertEquals(ErpDbStub.PASSWORD, EncodeUtils.decode(read.getDbpwd()));

		// DB03 differs from DB02 only in its code; the IP, port, instance and user all match,
		// which is enough for the save to be refused with status 1.
		rmv = service.saveServerInfo(dbServer("DB03", PORT, ErpDbStub.PASSWORD));
		assertEquals(1, rmv.getStatus());
		assertTrue(rmv.getMessage().contains("IP、端口、实例和用户一致"), rmv.getMessage());

		ServerVO drop = new ServerVO();
		drop.setServerid(saved.getServerid());
		drop.setServerip(saved.getServerip());
		// Unlike the application-server drop, this sets the server type as well as the id and IP.
		drop.setServertype(ServerType.DBSERVER.getDesc());
		assertEquals(0, service.dropServerInfo(drop).getStatus());
		list = (List<ServerVO>) service.getDBServerList().getObject();
		assertTrue(list.stream().noneMatch(s -> s.getServerid().equals(saved.getServerid())));
	}
}
