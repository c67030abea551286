/*
 * Checks the scoring and comparison rules of the inspection code, and two refusals, mostly by
 * calling services and target classes directly. The score share comes from InspectService's
 * private setInspectScoreInfo, invoked by reflection. Deductions go through a BaseThread subclass
 * whose only job is to reach saveNormalResult. Comparisons go through each target class's
 * execTarget by way of the compare helper. Tests that change shared database rows restore them in
 * finally blocks, because InspectTestSupport keeps one setup for the whole class.
 */
package nc.cloudinspect.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.InspectService;
import nc.cloudinspect.service.baseinfo.InspectModelService;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.enums.InspectType;
import nc.cloudinspect.service.enums.TargetType;
import nc.cloudinspect.service.impl.tech.appserver.AppServerRateTargetImpl;
import nc.cloudinspect.service.impl.tech.dbserver.DBServerJavaPoolTargetImpl;
import nc.cloudinspect.service.impl.ulttech.db.UltDbVersionTargetImpl;
import nc.cloudinspect.service.thread.BaseThread;
import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.vo.InspectModelVO;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.InspectStepVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the score and the compare results rest on, and the refusals of an inspection. */
class InspectRulesTest {

	/**
	 * Starts the app and the agent and database stubs once for the class, without the cloud stub,
	 * since none of these tests uploads.
	 */
	@BeforeAll
	static void start() throws Exception {
		InspectTestSupport.start(false);
	}

	@AfterAll
	static void stop() {
		InspectTestSupport.stop();
	}

	@Test
	void perScoreSharesOneHundredOverTheDbTargetsAndTheAppTargetsOfEachServer() throws Exception {
		InspectService service = new InspectService();
		// Two application servers, so the application-side importances count twice in the divisor
		// of the expected share.
		service.setAppServerList(List.of(new ServerVO(), new ServerVO()));
		InspectModelVO model = new InspectModelVO();
		model.setTargetList(new ArrayList<InspectTargetVO>(List.of(target(1L, "数据库服务器", 10, TargetType.TECH),
				target(3L, "应用服务器", 10, TargetType.TECH), target(2L, "网络参数", 5, TargetType.TECH),
				target(15L, "财务会计", 5, TargetType.SAPP))));
		service.setInspectModel(model);
		// The method is reached by reflection because it is not accessible from here; it fills
		// perScore, the step id list and the SAPP flag read below.
		Method m = InspectService.class.getDeclaredMethod("setInspectScoreInfo");
		m.setAccessible(true);
		m.invoke(service);
		// 100 / (10 + 5 + (10 + 5) * 2) = 2.2222 -> 2.22
		assertEquals(2.22f, service.getPerScore());
		// The targets were listed as steps 1, 3, 2, 15, so the expected list is in ascending step
		// order, one entry per step.
		assertEquals(List.of(1L, 2L, 3L, 15L), service.getStepidList());
		// Step 15's target has type SAPP, which sets the flag.
		assertTrue(service.isHasSAppTarget());
	}

	@Test
	void anImportantErrorAboveSixtyCostsFortyMoreThanItsShare() throws Exception {
		InspectRecordService recordService = new InspectRecordService();
		InspectRecordVO record = new InspectRecordVO();
		record.setType(InspectType.TECH.getDesc());
		record.setScore("100");
		record.setServicenum(InspectTestSupport.SERVICENUM);
		// Saving gives the record the id that result() copies into each result.
		record = (InspectRecordVO) recordService.saveInspectRecord(record).getObject();
		InspectStepVO step = (InspectStepVO) new InspectModelService().getInspectStepById(1L).getObject();
		// Reset so the step's error count starts at zero and the final assertion counts only this
		// test's saves.
		step.setErrornum(0);
		// A share of 2 points per unit of importance, so an importance-3 error costs 6.
		ScoreThread thread = new ScoreThread(record, 2f);
		thread.save(step, result(record, 3, "Y"));
		assertEquals("54", record.getScore()); // 100 - 40 - 2 * 3
		thread.save(step, result(record, 3, "Y"));
		assertEquals("48", record.getScore()); // at or below 60 only the share: 54 - 6
		// A non-error result deducts nothing and is not counted, so the step ends with the two
		// error saves only.
		thread.save(step, result(record, 10, "N"));
		assertEquals("48", record.getScore());
		assertEquals(2, step.getErrornum());
	}

	@Test
	void rateAndPoolTargetsCompareWithTheStandardValue() {
		// 85% is above the 80% standard and an equal value is normal. A standard that is not a
		// percentage gives an abnormal result that still counts as an error.
		assertEquals("偏高/Y", compare(new AppServerRateTargetImpl(), "80%", Map.of("cpu", "85%")));
		assertEquals("正常/N", compare(new AppServerRateTargetImpl(), "80%", Map.of("cpu", "80%")));
		assertEquals("异常/Y", compare(new AppServerRateTargetImpl(), "八十", Map.of("cpu", "85%")));
		Map<String, Object> db = new HashMap<String, Object>(Map.of("dbtype", DBServerType.Oracle.getDesc(), "dbversion", "19.0.0.0.0"));
		// Pool values are in bytes while the standard is in megabytes: 128 * 1024 * 1024 bytes
		// equals the 128 standard, and twice that is high.
		db.put("cpu", String.valueOf(128L * 1024 * 1024));
		assertEquals("正常/N", compare(new DBServerJavaPoolTargetImpl(), "128", db)); // 128 MB
		db.put("cpu", String.valueOf(256L * 1024 * 1024));
		assertEquals("偏高/Y", compare(new DBServerJavaPoolTargetImpl(), "128", db));
		db.put("cpu", "0");
		assertEquals("正常/N", compare(new DBServerJavaPoolTargetImpl(), "128", db)); // managed by the database
		// versions compare by number: 8.0.4 is below 8.0.30
		assertEquals("偏低/Y", compare(new UltDbVersionTargetImpl(), "8.0.30", Map.of("cpu", List.of("127.0.0.1,8.0.4"))));
		// With all six counts zero the recomputed score is 100; the second set of counts yields
		// 50.
		assertEquals("100", nc.cloudinspect.service.utils.StringUtils.reComputeScore(0, 0, 0, 0, 0, 0));
		assertEquals("50", nc.cloudinspect.service.utils.StringUtils.reComputeScore(2, 0, 0, 1, 0, 0));
	}

	@Test
	void inspectionIsRefusedWithoutDatabaseServerAndWhenExpired() throws Exception {
		ServerService serverService = new ServerService();
		ServerVO dbServer = InspectTestSupport.dbServer;
		// Deselecting the only database server makes the full inspection's pre-check refuse. The
		// finally block reselects it so later tests in the class still have one.
		dbServer.setIsselected("N");
		serverService.saveServerInfo(dbServer);
		try {
			ReturnMsgVO rmv = new InspectService().systemInspect(InspectType.ALL.ordinal());
			assertEquals("系统体检前校验失败！未选择体检用的数据库服务器，请选择体检用数据库服务器后重新执行！", rmv.getMessage());
		} finally {
			dbServer.setIsselected("Y");
			serverService.saveServerInfo(dbServer);
		}
		ProductInfoService piService = new ProductInfoService();
		ProductInfoVO product = (ProductInfoVO) piService.getProductByServicenum(InspectTestSupport.SERVICENUM).getObject();
		String expiredate = product.getExpiredate();
		// An end date in the past makes the technical inspection refuse; the original date is put
		// back afterwards.
		product.setExpiredate("2020-01-01 23:59:59");
		piService.updateProductInfo(product);
		try {
			ReturnMsgVO rmv = new InspectService().systemInspect(InspectType.TECH.ordinal());
			assertTrue(rmv.getMessage().startsWith("您的标准客户成功服务已于【2020-01-01 23:59:59】截止"), rmv.getMessage());
		} finally {
			product.setExpiredate(expiredate);
			piService.updateProductInfo(product);
		}
	}

	@Test
	void withoutModelThereIsNothingToInspect() throws Exception {
		// the standard edition always inspects with model 1 (checked after the licence quota, which
		// refuses first here, so the model service itself is asked)
		InspectModelService modelService = new InspectModelService();
		// Before the change, model 1 exists and is reported as existing.
		assertEquals("Y", ((JSONObject) modelService.getSelectedInspectModel().getObject()).getString("isExisted"));
		try (Connection conn = DBUtils.getH2Connection(); Statement stmt = conn.createStatement()) {
			// Renumbering the row through a direct H2 connection hides model 1 from the service
			// without deleting its data, and the finally block turns it back.
			stmt.executeUpdate("update inspect_model set modelid=9001 where modelid=1");
		}
		try {
			JSONObject json = (JSONObject) modelService.getSelectedInspectModel().getObject();
			assertEquals("N", json.getString("isExisted"));
			assertEquals(0, json.getIntValue("size"));
		} finally {
			try (Connection conn = DBUtils.getH2Connection(); Statement stmt = conn.createStatement()) {
				stmt.executeUpdate("update inspect_model set modelid=1 where modelid=9001");
			}
		}
	}

	/**
	 * Runs one target class on a one-target setup and returns its compare result and error flag
	 * joined by a slash, the form the assertions above use.
	 */
	private static String compare(nc.cloudinspect.service.impl.BaseInspectTargetImpl impl, String standard, Map<String, Object> values) {
		InspectTargetVO target = target(1L, "应用服务器", 10, TargetType.TECH);
		// The node names the key in the values map that holds the measured value, so every call
		// puts its value under cpu.
		target.setTargetnode("cpu");
		target.setTargetsvalue(standard);
		ServerVO server = new ServerVO();
		server.setServerip("127.0.0.1");
		InspectResultVO result = (InspectResultVO) impl.execTarget(1L, "report", server, 1L, target, values).getObject();
		return result.getCompareresult() + "/" + result.getIserror();
	}

	/**
	 * Builds a bare target whose id is the step id times 100 and whose code is T followed by the
	 * step id, so step 1 gives id 100 and code T1.
	 */
	private static InspectTargetVO target(Long stepid, String scope, int importance, TargetType type) {
		InspectTargetVO target = new InspectTargetVO();
		target.setTargetid(stepid * 100);
		target.setStepid(stepid);
		target.setTargetcode("T" + stepid);
		target.setTargetscope(scope);
		target.setTargetimportance(importance);
		target.setTargettype(type.getDesc());
		return target;
	}

	/**
	 * Builds a result on a database-server target of step 1 with the given importance; an error
	 * result is marked high and any other result normal.
	 */
	private static InspectResultVO result(InspectRecordVO record, int importance, String iserror) {
		InspectTargetVO target = target(1L, "数据库服务器", importance, TargetType.TECH);
		InspectResultVO result = new InspectResultVO(record.getRecordid(), InspectTestSupport.dbServer, 1L, target);
		result.setIserror(iserror);
		result.setCompareresult("Y".equals(iserror) ? CompareResult.HIGH.getDesc() : CompareResult.NORMAL.getDesc());
		return result;
	}

	/** A worker thread of the program, used for its result saving and scoring only. */
	private static class ScoreThread extends BaseThread {
		/**
		 * Fills the BaseThread fields the scoring path uses in this test: the two services, the
		 * record whose score is updated in place, and the share per unit of importance.
		 */
		ScoreThread(InspectRecordVO record, float perScore) {
			this.inspectModelService = new InspectModelService();
			this.inspectRecordService = new InspectRecordService();
			this.record = record;
			this.perScore = perScore;
		}

		void save(InspectStepVO step, InspectResultVO result) {
			// Calls the inherited saveNormalResult directly, so no thread is ever started.
			saveNormalResult(step, result);
		}

		/**
		 * Empty, as the thread is never run.
		 */
		@Override
		protected void excute() {
		}
	}
}
