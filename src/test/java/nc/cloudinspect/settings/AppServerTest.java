/*
 * Drives the application-server settings flow against an AgentStub on a fixed local port. The
 * readConfig helper connects with the "all" home and returns the first product configuration the
 * agent reports. The tests feed that configuration into a ServerVO, run the agent checks that
 * precede saving, and then save, edit, list and drop the record through ServerService. One agent
 * is started before any test and stopped after all of them, so every test talks to the same agent
 * on PORT.
 */
package nc.cloudinspect.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.MiddleWareType;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import stubs.agent.AgentStub;

/**
 * Settings > servers, application server tab: test the agent connection, read the product configuration and save,
 * edit and drop the server, with the calls ServerSetController makes, against the agent stand-in.
 */
class AppServerTest {
	/**
	 * Kept as text because AgentService takes the port as a string; setUp parses the same value
	 * for AgentStub.start, so client and agent always agree on it.
	 */
	private static final String PORT = "18091";
	private static AgentStub agent;

	@BeforeAll
	static void setUp() throws Exception {
		// Starts the program and makes a registered product current before anything else, because
		// the services used below work against that current product.
		SettingsSupport.currentProduct();
		// The agent serves the files under stubs/agent-home, which is why the configuration test
		// expects nchome to be that folder's normalized absolute path.
		agent = AgentStub.start(Integer.parseInt(PORT), new File("stubs/agent-home"));
	}

	@AfterAll
	static void tearDown() {
		// If start threw, agent is still null and stop must not be called on it.
		if (agent != null) {
			agent.stop();
		}
	}

	/** onServerReadConfig: the agent's configuration of its product home (all homes for a new server). */
	private static JSONObject readConfig() {
		AgentService agentService = new AgentService("127.0.0.1", PORT);
		// The object of a successful connect is a key string, and every later agent call of the
		// session takes it as its first argument; status 0 means success, otherwise the message
		// becomes the assertion text.
		ReturnMsgVO rmv = agentService.isConnected("all");
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		rmv = agentService.getServerConfigs((String) rmv.getObject(), SettingsSupport.PRODUCT, "127.0.0.1", "all");
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		// Only index 0 is used, so the test needs the agent to report at least one configuration.
		JSONArray configs = ((JSONObject) rmv.getObject()).getJSONArray("configs");
		assertFalse(configs.isEmpty());
		return configs.getJSONObject(0);
	}

	@Test
	void testConnectionAndReadConfig() {
		// onServerTestConn
		AgentService agentService = new AgentService("127.0.0.1", PORT);
		ReturnMsgVO rmv = agentService.isConnected("all");
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		rmv = agentService.getServerVersion((String) rmv.getObject());
		// Passes when either the status is 0 or an object came back, so a nonzero status with a
		// version object still counts.
		assertTrue(rmv.getStatus() == 0 || rmv.getObject() != null, rmv.getMessage());

		JSONObject config = readConfig();
		assertEquals(new File("stubs/agent-home").getAbsoluteFile().toPath().normalize().toString(), config.getString("nchome"));
		assertFalse(config.getJSONArray("localPorts").isEmpty());
		assertFalse(config.getJSONArray("dataSourceNames").isEmpty());
	}

	@Test
	void closedPortIsReported() {
		// Nothing listens on 18099, so isConnected must report status 1 with its
		// connection-failure text instead of throwing.
		ReturnMsgVO rmv = new AgentService("127.0.0.1", "18099").isConnected("all");
		assertEquals(1, rmv.getStatus());
		assertTrue(rmv.getMessage().contains("连接失败"), rmv.getMessage());
	}

	@Test
	@SuppressWarnings("unchecked")
	void saveEditAndDropAppServer() {
		JSONObject config = readConfig();
		ServerVO server = new ServerVO();
		server.setServercode("APP01");
		server.setServername("应用服务器一");
		// The boolean isProd picks the production or test classification; isCluster and isMaster
		// are turned into the Y/N flags the record stores.
		server.setServerclassify(config.getBooleanValue("isProd") ? ServerClassify.PRODUCTSERVER.getDesc() : ServerClassify.TESTSERVER.getDesc());
		server.setServertype(ServerType.APPSERVER.getDesc());
		server.setMiddlewaretype(MiddleWareType.NC.getDesc());
		// The first listed port and the first data source name are used, so both arrays must be
		// non-empty, which the other test asserts.
		server.setServiceport(config.getJSONArray("localPorts").getString(0));
		server.setServerip("127.0.0.1");
		server.setDatasourcename(config.getJSONArray("dataSourceNames").getString(0));
		server.setAgentport(PORT);
		server.setNchome(config.getString("nchome"));
		server.setIscluster(config.getBooleanValue("isCluster") ? "Y" : "N");
		server.setIsselected("N");
		server.setIsmainserver(config.getBooleanValue("isMaster") ? "Y" : "N");
		server.setIsipmap("N");

		// the agent checks onServerSave makes before saving
		AgentService agentService = new AgentService("127.0.0.1", PORT);
		// These checks connect with the concrete nchome rather than "all" and reuse that session's
		// key for each check.
		ReturnMsgVO rmv = agentService.isConnected(server.getNchome());
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		String key = (String) rmv.getObject();
		assertEquals(0, agentService.checkConfigExists(key, server.getNchome()).getStatus());
		rmv = agentService.checkProductVersion(key, server.getNchome(), SettingsSupport.PRODUCT);
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		rmv = agentService.checkIsMatched(key, server.getNchome(), server.getServerclassify(), server.getIsmainserver(),
				server.getIscluster(), "127.0.0.1", "N", null, server.getServiceport());
		assertEquals(0, rmv.getStatus(), rmv.getMessage());

		ServerService service = new ServerService();
		// On success the returned object is the stored ServerVO with a generated serverid, which
		// the edit and drop steps below use.
		rmv = service.saveServerInfo(server);
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		ServerVO saved = (ServerVO) rmv.getObject();
		assertNotNull(saved.getServerid());

		// A second server with the same code APP01 but another name and IP must be refused with
		// status 1, so the code alone is enough to reject it.
		ServerVO copy = new ServerVO();
		copy.setServercode("APP01");
		copy.setServername("另一名称");
		copy.setServerip("127.0.0.2");
		copy.setAgentport(PORT);
		copy.setServertype(ServerType.APPSERVER.getDesc());
		rmv = service.saveServerInfo(copy);
		assertEquals(1, rmv.getStatus());
		assertTrue(rmv.getMessage().contains("服务器编码相同"), rmv.getMessage());

		saved.setServername("应用服务器改");
		// Saving the object that already has a serverid acts as an edit; the list read afterwards
		// must show the new name under the same id.
		assertEquals(0, service.saveServerInfo(saved).getStatus());
		List<ServerVO> list = (List<ServerVO>) service.getAppServerList().getObject();
		assertTrue(list.stream().anyMatch(s -> s.getServerid().equals(saved.getServerid()) && "应用服务器改".equals(s.getServername())));

		// The drop is given only the id and IP, and the list check afterwards proves the row is
		// gone.
		ServerVO drop = new ServerVO();
		drop.setServerid(saved.getServerid());
		drop.setServerip(saved.getServerip());
		assertEquals(0, service.dropServerInfo(drop).getStatus());
		list = (List<ServerVO>) service.getAppServerList().getObject();
		assertTrue(list.stream().noneMatch(s -> s.getServerid().equals(saved.getServerid())));
	}
}
