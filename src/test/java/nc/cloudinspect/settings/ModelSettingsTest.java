/*
 * Drives the model settings: the model helper links every target of one type to a new model, and
 * the tests save it, reject a second model with the same code, switch the selected model and
 * restore it, then drop it. The second test also saves a database server pointing at an ErpDbStub,
 * reads that database's periods and organisations through SAppParamService, and stores them as the
 * model's parameters. The database is started once before the tests on DbServerTest.PORT and
 * stopped after all of them. Created models and servers are dropped at the end of each test.
 */
package nc.cloudinspect.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.cloudinspect.service.baseinfo.InspectModelService;
import nc.cloudinspect.service.baseinfo.SAppParamService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.enums.TargetType;
import nc.cloudinspect.service.vo.InspectModelParamVO;
import nc.cloudinspect.service.vo.InspectModelTargetVO;
import nc.cloudinspect.service.vo.InspectModelVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.OrgInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import stubs.db.ErpDbStub;

/**
 * Settings > inspection models (ModelSetController) and > choose model (ModelChangeController): save a model with
 * its targets, select it, set the subsidiary-application parameters read from the monitored database, drop it.
 */
class ModelSettingsTest {
	private static ErpDbStub db;
	/**
	 * An instance field, so under JUnit's default per-method lifecycle each test gets a fresh
	 * service.
	 */
	private final InspectModelService service = new InspectModelService();

	@BeforeAll
	static void setUp() throws Exception {
		SettingsSupport.currentProduct();
		// the stand-in's JDBC driver takes the program's jdbc:oracle:thin URLs (ahead of the vendor driver)
		Class.forName("stubs.db.StubDriver");
		db = ErpDbStub.start(Integer.parseInt(DbServerTest.PORT));
	}

	@AfterAll
	static void tearDown() {
		if (db != null) {
			db.stop();
		}
	}

	/** The model onSave builds from the selected-target tree: every target of the given type. */
	@SuppressWarnings("unchecked")
	private InspectModelVO model(String code, String type) {
		// The two map levels only group targets; the keys are ignored, and every target in every
		// list becomes a link carrying just its targetid.
		Map<String, Map<String, List<InspectTargetVO>>> map = (Map<String, Map<String, List<InspectTargetVO>>>) service
				.getInspectTargetMapByType(type).getObject();
		List<InspectModelTargetVO> links = new ArrayList<>();
		map.values().forEach(m -> m.values().forEach(l -> l.forEach(t -> {
			InspectModelTargetVO link = new InspectModelTargetVO();
			link.setTargetid(t.getTargetid());
			links.add(link);
		})));
		// A type with no targets would produce a model without links, so the helper stops the test
		// here.
		assertFalse(links.isEmpty());
		InspectModelVO model = new InspectModelVO();
		model.setModelcode(code);
		model.setModelname("模型" + code);
		model.setUsescope("全面体检、技术环境体检、应用指标体检");
		model.setTargetinfo(type + "等");
		model.setIsselected("N");
		model.setIsvalid("Y");
		model.setIspreset("N");
		model.setModelTargetList(links);
		return model;
	}

	@SuppressWarnings("unchecked")
	private Long selectedModelId() {
		List<InspectModelVO> list = (List<InspectModelVO>) service.getValidInspectModelList().getObject();
		// Returns the id of the first model flagged Y, or null when no valid model is selected.
		return list.stream().filter(m -> "Y".equals(m.getIsselected())).findFirst().map(InspectModelVO::getModelid).orElse(null);
	}

	private void drop(Long modelid) {
		InspectModelVO drop = new InspectModelVO();
		drop.setModelid(modelid);
		// Only the model id is set on the object passed to dropInspectModel.
		ReturnMsgVO rmv = service.dropInspectModel(drop);
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
	}

	@Test
	@SuppressWarnings("unchecked")
	void saveSelectAndDropModel() {
		ReturnMsgVO rmv = service.saveInspectModel(model("TM01", TargetType.TECH.getDesc()));
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		Long modelid = ((InspectModelVO) rmv.getObject()).getModelid();
		assertNotNull(modelid);
		// Reading the saved model's targets back by type shows that the links were stored with it.
		Map<String, ?> saved = (Map<String, ?>) service.getInspectModelTargetMapByType(modelid, TargetType.TECH.getDesc()).getObject();
		assertFalse(saved.isEmpty());

		// The same code TM01 under another name must be refused with status 1.
		InspectModelVO same = model("TM01", TargetType.TECH.getDesc());
		same.setModelname("另一模型");
		rmv = service.saveInspectModel(same);
		assertEquals(1, rmv.getStatus());
		assertTrue(rmv.getMessage().contains("编码相同"), rmv.getMessage());

		// The previously selected model is remembered and reselected afterwards so the test leaves
		// the selection as it found it; a null here is passed straight to setInspectModelSelected.
		Long before = selectedModelId();
		assertEquals(0, service.setInspectModelSelected(modelid).getStatus());
		assertEquals(modelid, selectedModelId());
		assertEquals(0, service.setInspectModelSelected(before).getStatus());

		drop(modelid);
		assertTrue(((List<InspectModelVO>) service.getValidInspectModelList().getObject()).stream()
				.noneMatch(m -> m.getModelid().equals(modelid)));
	}

	@Test
	@SuppressWarnings("unchecked")
	void subsidiaryParametersFromMonitoredDatabase() {
		ServerService serverService = new ServerService();
		// The save succeeds only if no other database server with the same IP, port, instance and
		// user is stored, so it depends on DbServerTest dropping its DB02 record.
		ReturnMsgVO rmv = serverService.saveServerInfo(DbServerTest.dbServer("DBP1", DbServerTest.PORT, ErpDbStub.PASSWORD));
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		ServerVO dbServer = (ServerVO) rmv.getObject();
		rmv = service.saveInspectModel(model("TM02", TargetType.SAPP.getDesc()));
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		Long modelid = ((InspectModelVO) rmv.getObject()).getModelid();
		// The finally block drops the model and the server even when an assertion in between
		// fails.
		try {
			// initSappTree: periods and organisations of the chosen data source
			SAppParamService sapp = new SAppParamService();
			rmv = sapp.getDBServerPeriodList(dbServer);
			assertEquals(0, rmv.getStatus(), rmv.getMessage());
			List<String> periods = (List<String>) rmv.getObject();
			assertFalse(periods.isEmpty());
			rmv = sapp.getDBServerOrgList(dbServer);
			assertEquals(0, rmv.getStatus(), rmv.getMessage());
			List<OrgInfoVO> orgs = (List<OrgInfoVO>) rmv.getObject();
			assertFalse(orgs.isEmpty());

			// onSappSave
			String[] check = periods.get(periods.size() - 1).split("-");
			String[] compare = periods.get(0).split("-");
			InspectModelParamVO param = new InspectModelParamVO();
			param.setModelid(modelid);
			param.setDbserverid(dbServer.getServerid());
			// Only the first organisation's pk is stored as the model's organisation list.
			param.setPk_orgs(orgs.get(0).getPkorg());
			param.setCheckyear(check[0]);
			param.setCheckmonth(check[1]);
			param.setCompareyear(compare[0]);
			param.setComparemonth(compare[1]);
			rmv = service.saveInspectModelParam(param);
			assertEquals(0, rmv.getStatus(), rmv.getMessage());
			assertNotNull(((InspectModelParamVO) rmv.getObject()).getId());
			InspectModelParamVO read = (InspectModelParamVO) service
					.getInspectModelParamByModelidDbserverid(modelid, dbServer.getServerid()).getObject();
			assertEquals(orgs.get(0).getPkorg(), read.getPk_orgs());
			// The record read back by model id and server id must carry the same organisation and
			// check month that were saved.
			assertEquals(check[1], read.getCheckmonth());
		} finally {
			drop(modelid);
			ServerVO drop = new ServerVO();
			drop.setServerid(dbServer.getServerid());
			drop.setServerip(dbServer.getServerip());
			drop.setServertype(ServerType.DBSERVER.getDesc());
			// The drop result is not asserted inside finally, so a failing cleanup does not hide
			// the test's own failure.
			serverService.dropServerInfo(drop);
		}
	}
}
