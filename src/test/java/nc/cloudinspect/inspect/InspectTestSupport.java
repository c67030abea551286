/*
 * Brings up the program for the inspection tests and hands them ready-made runs. start launches
 * the app through AppTestSupport and copies the stub directories to temporary folders. It starts
 * AgentStub and ErpDbStub on free ports, optionally starts CloudStub on port 18090, and saves the
 * product and one server of each type. The static fields it fills are shared by every helper, so
 * start must come before them and stop ends the stubs. prepareRun and prepareScan build what the
 * service's pre-checks would produce, showProgress and showScanProgress start those threads and
 * load their pages, and inspectedRecord runs one technical inspection per JVM and caches the
 * result.
 */
package nc.cloudinspect.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.service.InspectService;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.DBServerType;
import nc.cloudinspect.service.enums.InspectType;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.task.SPUpdateTask;
import nc.cloudinspect.service.thread.InspectThread;
import nc.cloudinspect.service.thread.PatchScanThread;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.MD5Utils;
import nc.cloudinspect.service.vo.InspectModelVO;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectStepVO;
import nc.cloudinspect.service.vo.InspectTargetVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.CloudInspectController;
import nc.cloudinspect.ui.controller.InspectStartController;
import nc.cloudinspect.ui.controller.PatchScanStartController;
import stubs.agent.AgentStub;
import stubs.cloud.CloudStub;
import stubs.db.ErpDbStub;

/**
 * The program with a registered product (service end one year ahead), an application server served
 * by the agent stand-in (a fresh copy of stubs/agent-home) and the ERP database stand-in, both
 * selected for inspection; optionally the cloud stand-in on a fresh copy of stubs/cloud-data.
 */
final class InspectTestSupport {
	/**
	 * The service number used for the product and both servers; dropServerInfo and server() select
	 * by it.
	 */
	static final String SERVICENUM = "CI2026000001";

	/**
	 * Shared state set by start and read by the tests and helpers; every field stays set after
	 * stop except cloud.
	 */
	static CloudInspectController app;
	static AgentStub agent;
	static ErpDbStub db;
	static CloudStub cloud;
	static File agentHome;
	static int agentPort;
	static int dbPort;
	static File cloudData;
	static ServerVO appServer;
	static ServerVO dbServer;
	/**
	 * Cache for inspectedRecord; it is never cleared, so it lives for the whole test JVM.
	 */
	private static InspectRecordVO inspected;

	private InspectTestSupport() {
	}

	static CloudInspectController start(boolean withCloud) throws Exception {
		// Loads and initialises the stub driver class before the app starts.
		Class.forName("stubs.db.StubDriver");
		app = AppTestSupport.startApp();
		// Dismisses any windows the app opens at start-up, so later lookups see only the main
		// window.
		closeDialogs();
		// Each run works on its own copy, so files the agent writes never change stubs/agent-home.
		agentHome = copy(new File("stubs/agent-home"));
		// free ports: the agent and database ports are server settings; the cloud's is the configured 18090
		agentPort = freePort();
		agent = AgentStub.start(agentPort, agentHome);
		dbPort = freePort();
		db = ErpDbStub.start(dbPort);
		if (withCloud) {
			cloudData = copy(new File("stubs/cloud-data"));
			// Loops until a start succeeds. A BindException is retried once a second, and the
			// failure with i = 121 is rethrown: 122 attempts, about two minutes in all.
			for (int i = 0; cloud == null; i++) {
				try {
					cloud = CloudStub.start(18090, cloudData);
				} catch (java.net.BindException e) {
					if (i > 120) {
						throw e;
					}
					Thread.sleep(1000);
				}
			}
		}
		registerProductAndServers();
		return app;
	}

	/**
	 * Stops whatever start brought up; each stub is checked for null, so a start that failed early
	 * leaves nothing to stop.
	 */
	static void stop() {
		if (agent != null) {
			agent.stop();
		}
		if (db != null) {
			db.stop();
		}
		if (cloud != null) {
			cloud.stop();
			// Cleared so that the next start(true) enters the retry loop, whose condition is cloud
			// == null, and starts a new cloud stub.
			cloud = null;
		}
	}

	static int freePort() throws Exception {
		// Binding port 0 lets the system choose a free port, which is read and then released when
		// the socket closes.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static File copy(File src) throws Exception {
		// The temporary directory is made under the working directory and named after the source
		// plus a dash and a random suffix.
		Path target = Files.createTempDirectory(new File(".").toPath(), src.getName() + "-");
		try (Stream<Path> walk = Files.walk(src.toPath())) {
			// Files.walk lists a directory before its contents, so each target directory exists
			// before a file is copied into it. The first path is the source itself, which resolves
			// to the new directory.
			for (Path p : (Iterable<Path>) walk::iterator) {
				Path to = target.resolve(src.toPath().relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		// Returned in canonical form, so paths stored from it, such as the app server's home, are
		// absolute.
		return target.toFile().getCanonicalFile();
	}

	private static void registerProductAndServers() throws Exception {
		ProductInfoService piService = new ProductInfoService();
		ProductInfoVO current = AppTestSupport.sampleProduct();
		// Marking the sample product as last visited and re-initialising the page both run on the
		// FX thread through runFx.
		AppTestSupport.runFx(() -> {
			piService.updateLastVisited(current);
			app.initPage();
			return null;
		});
		// Any windows initPage leaves open are closed before the servers are saved.
		closeDialogs();
		ServerService serverService = new ServerService();
		// Removes servers left under this service number, so server() below finds exactly one of
		// each type.
		serverService.dropServerInfo(SERVICENUM);
		appServer = new ServerVO();
		appServer.setServicenum(SERVICENUM);
		appServer.setServercode("APP01");
		appServer.setServername("应用服务器01");
		appServer.setServertype(ServerType.APPSERVER.getDesc());
		appServer.setServerclassify(ServerClassify.PRODUCTSERVER.getDesc());
		appServer.setMiddlewaretype("IUFO");
		appServer.setServiceport("18088");
		appServer.setServerip("127.0.0.1");
		appServer.setAgentport(String.valueOf(agentPort));
		appServer.setDatasourcename("design");
		appServer.setNchome(agentHome.getPath());
		appServer.setIscluster("N");
		appServer.setIsmainserver("Y");
		appServer.setIsipmap("N");
		appServer.setIsselected("Y");
		assertEquals(0, serverService.saveServerInfo(appServer).getStatus());
		dbServer = new ServerVO();
		dbServer.setServicenum(SERVICENUM);
		dbServer.setServercode("DB01");
		dbServer.setServername("数据库服务器01");
		dbServer.setServerclassify(ServerClassify.PRODUCTSERVER.getDesc());
		dbServer.setServertype(ServerType.DBSERVER.getDesc());
		dbServer.setDbtype(DBServerType.Oracle.getDesc());
		dbServer.setServerip("127.0.0.1");
		dbServer.setServiceport(String.valueOf(dbPort));
		dbServer.setDbinstance(ErpDbStub.DB_NAME);
		dbServer.setDbuser(ErpDbStub.USER);
		// The password is stored in the form EncodeUtils.encode returns.
		dbServer.setDbpwd(EncodeUtils.encode(ErpDbStub.PASSWORD));
		dbServer.setDbmemory(16);
		dbServer.setIsselected("Y");
		assertEquals(0, serverService.saveServerInfo(dbServer).getStatus());
		// Re-read from the database so the objects carry the stored rows, including the server ids
		// that prepareRun joins into serverIds.
		appServer = server(ServerType.APPSERVER);
		dbServer = server(ServerType.DBSERVER);
	}

	private static ServerVO server(ServerType type) {
		// Selects by service number and server type through a condition string; anything other
		// than exactly one match fails the test.
		ReturnMsgVO rmv = new ServerService().getServerListByCondition(ServerVO.SERVICENUM + "='" + SERVICENUM + "' and "
				+ ServerVO.SERVERTYPE + "='" + type.getDesc() + "'");
		List<ServerVO> list = (List<ServerVO>) rmv.getObject();
		assertEquals(1, list.size());
		return list.get(0);
	}

	/** Closes every window but the main one (alerts, dialogs), as a user would. */
	static List<String> closeDialogs() throws Exception {
		// Runs on the FX thread. The window list is copied first because closing a stage changes
		// Window.getWindows().
		return AppTestSupport.runFx(() -> {
			List<String> texts = new ArrayList<String>();
			Window main = app.root.getScene().getWindow();
			for (Window w : new ArrayList<Window>(Window.getWindows())) {
				if (w != main && w instanceof Stage && w.isShowing()) {
					// Records each dialog's text-area lookup as a string, which is "null" when the
					// dialog has none.
					texts.add(String.valueOf(((Parent) w.getScene().getRoot()).lookup(".text-area")));
					// cancel where the dialog asks (a plain close would count as confirm)
					Node cancel = w.getScene().lookup("#cancelBtn");
					if (cancel != null && cancel.isVisible()) {
						((javafx.scene.control.ButtonBase) cancel).fire();
					} else {
						((Stage) w).close();
					}
				}
			}
			return texts;
		});
	}

	/** The showing window holding a node for the selector (on the FX thread). */
	static Stage findWindow(String selector) {
		// Returns the first showing stage whose scene root contains the selector, or null when
		// none does.
		for (Window w : Window.getWindows()) {
			if (w instanceof Stage && w.isShowing() && w.getScene() != null && w.getScene().getRoot() != null
					&& w.getScene().getRoot().lookup(selector) != null) {
				return (Stage) w;
			}
		}
		return null;
	}

	/** Waits until the condition holds (checked every half second). */
	static void await(String what, long seconds, Callable<Boolean> condition) throws Exception {
		// The condition is checked before the first sleep, so one that already holds returns at
		// once; the deadline can be overrun by up to half a second plus one call.
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("超时：" + what);
			}
			Thread.sleep(500);
		}
	}

	/** Accepts the suggested file of the save dialog with the given title (a native GTK dialog). */
	static void acceptSaveDialog(String title) {
		new Thread(() -> {
			try {
				// The shell loop looks for a visible window with the title up to 60 times, half a
				// second apart, then waits one second, focuses it and presses Return. It runs on
				// its own thread so the caller can go on to open the dialog.
				String cmd = "for i in $(seq 60); do w=$(xdotool search --onlyvisible --name '" + title
						+ "' | head -1); [ -n \"$w\" ] && break; sleep 0.5; done; sleep 1; xdotool windowfocus --sync $w; xdotool key Return";
				new ProcessBuilder("sh", "-c", cmd).inheritIO().start().waitFor();
			} catch (Exception e) {
				// An exception here ends only this helper thread; the caller is not told.
				throw new IllegalStateException(e);
			}
		}).start();
	}

	/** The home page node with the fx:id, after a page was swapped into the main window. */
	static <T> T node(String fxid) throws Exception {
		// The lookup runs on the FX thread. Because the cast is unchecked, a wrong type shows up
		// as a ClassCastException where the caller uses the result.
		Object n = AppTestSupport.runFx(() -> app.root.lookup("#" + fxid));
		assertNotNull(n, "页面缺少 #" + fxid);
		return (T) n;
	}

	/**
	 * What InspectService.systemInspect hands to the controller once its pre-checks pass (record saved,
	 * thread made): the same model, scores and record, built without the licence quota check, which
	 * refuses every run here (no licence can be had).
	 */
	static JSONObject prepareRun(int inspectType) throws Exception {
		InspectService service = new InspectService();
		List<ServerVO> appServerList = new ArrayList<ServerVO>(List.of(appServer));
		service.setDbServer(dbServer);
		service.setAppServerList(appServerList);
		// The database server id comes first, then the app server id, separated by a comma.
		service.setServerIds(dbServer.getServerid() + "," + appServer.getServerid());
		JSONObject jsonModel = (JSONObject) service.getInspectModelService().getSelectedInspectModel().getObject();
		InspectModelVO model = jsonModel.getObject("InspectModel", InspectModelVO.class);
		// Fills the model's steps and targets for the inspection type; the score info below
		// depends on them.
		assertEquals(0, service.getInspectModelService().setInspectTargetsAndSteps(model, inspectType).getStatus());
		service.setInspectModel(model);
		Method scoreInfo = InspectService.class.getDeclaredMethod("setInspectScoreInfo");
		scoreInfo.setAccessible(true);
		// Computes perScore, the step id list and the step target map that are handed to the
		// thread below.
		scoreInfo.invoke(service);
		Map<String, List<InspectStepVO>> stepMap = new HashMap<String, List<InspectStepVO>>();
		// Groups steps by step type. The keys become the record's items, joined with a full-width
		// comma in HashMap order.
		for (InspectStepVO step : model.getStepList()) {
			stepMap.computeIfAbsent(step.getSteptype(), k -> new ArrayList<InspectStepVO>()).add(step);
		}
		String typename = InspectType.values()[inspectType].getDesc();
		ProductInfoVO product = app.getCurrProductInfo();
		InspectRecordVO record = new InspectRecordVO();
		record.setModelid(model.getModelid());
		record.setServerids(service.getServerIds());
		record.setDbserverip(dbServer.getServerip());
		record.setType(typename);
		record.setItems(String.join("，", stepMap.keySet()));
		record.setModelinfo(model.getModelcode() + "-" + model.getModelname());
		String nowtime = DateUtils.getDateString();
		record.setInspecttime(nowtime);
		record.setStarttime(nowtime);
		// The report directory comes from the type name and the current time; InspectRunTest reads
		// target files from it.
		record.setReportdir(FileUtils.getReportDir(typename, new Date()));
		record.setScore("100");
		record.setCanupload("N");
		record.setSpversion("--");
		record.setServicenum(product.getServicenum());
		record.setServicepwd(product.getServicepwd());
		record.setNcversion(product.getProductname());
		record.setLinkman(product.getLinkman());
		record.setLinkphone(product.getLinkphone());
		record.setLinkmail(product.getLinkmail());
		// The offline id is the MD5 of the service number followed by the start time.
		record.setOfflineid(MD5Utils.MD5Encrypt(product.getServicenum() + nowtime));
		ReturnMsgVO rmv = service.getInspectRecordService().saveInspectRecord(record);
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		record = (InspectRecordVO) rmv.getObject();
		// the security patch library goes to the agents, as the pre-check does before a run
		String spVersion = service.getLocalSPUpdateInfo(false);
		if (spVersion != null) {
			assertEquals(0, new SPUpdateTask(spVersion, appServerList).excuteTask().getStatus());
			record.setSpversion(spVersion);
			service.getInspectRecordService().saveInspectRecord(record);
		}
		// The thread is only made here; showProgress or inspectedRecord starts it.
		InspectThread thread = new InspectThread(service.getInspectModelService(), service.getInspectRecordService(), record,
				dbServer, appServerList, service.getStepidList(), service.getStepTargetMap(), service.getPerScore());
		JSONObject json = new JSONObject();
		json.put("record", record);
		json.put("stepmap", stepMap);
		json.put("inspectthread", thread);
		// perscore is what InspectRunTest uses to recompute the expected score from the saved
		// results.
		json.put("perscore", service.getPerScore());
		return json;
	}

	/**
	 * The local security patch library download/safePatch/yyyy-MM-dd.zip, made from the library the cloud
	 * stand-in ships (two of its patches for product 6.5, the second depending on the first).
	 */
	static String makeLibrary() throws Exception {
		// The library is read from the original stubs/cloud-data, not from the copy, so it does
		// not need the cloud stub to be running.
		byte[] json = Files.readAllBytes(new File("stubs/cloud-data/tools/5/package/safepatch.json").toPath());
		String version = JSONObject.parseObject(new String(json, StandardCharsets.UTF_8)).getString("version");
		// The zip is named after the JSON's version field and placed under download/safePatch, and
		// the directory is created when missing.
		File zip = new File("download/safePatch/" + version + ".zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// A single entry, safepatch.json, holding the bytes exactly as read.
			out.putNextEntry(new ZipEntry("safepatch.json"));
			out.write(json);
			out.closeEntry();
		}
		return version;
	}

	/** What InspectService.patchScan hands to the controller once its pre-checks pass (see prepareRun). */
	static JSONObject prepareScan() throws Exception {
		InspectService service = new InspectService();
		List<ServerVO> appServerList = new ArrayList<ServerVO>(List.of(appServer));
		// Unlike prepareRun, a failed push fails the test here, and the version goes onto the
		// record as returned.
		String spVersion = service.getLocalSPUpdateInfo(false);
		assertEquals(0, new SPUpdateTask(spVersion, appServerList).excuteTask().getStatus());
		// The scan covers step 24 only. Its targets are loaded once and used for both the target
		// map and the target id map.
		List<Long> stepidList = new ArrayList<Long>(List.of(24L));
		List<InspectStepVO> stepList = (List<InspectStepVO>) service.getInspectModelService().getInspectStepById(stepidList).getObject();
		List<InspectTargetVO> targetList = (List<InspectTargetVO>) service.getInspectModelService().getInspectTargetListByStepId(24L).getObject();
		Map<Long, List<InspectTargetVO>> stepTargetMap = new HashMap<Long, List<InspectTargetVO>>();
		stepTargetMap.put(24L, targetList);
		Map<Long, List<Long>> stepTargetidMap = new HashMap<Long, List<Long>>();
		stepTargetidMap.put(24L, targetList.stream().map(InspectTargetVO::getTargetid).collect(Collectors.toList()));
		String typename = InspectType.SP.getDesc();
		ProductInfoVO product = app.getCurrProductInfo();
		InspectRecordVO record = new InspectRecordVO();
		// The record has model id 0 and -- as its database IP, and lists only the app server's id.
		record.setModelid(0L);
		record.setServerids(String.valueOf(appServer.getServerid()));
		record.setDbserverip("--");
		record.setType(typename);
		record.setItems("安全检测指标");
		record.setModelinfo("安全检测模型");
		String nowtime = DateUtils.getDateString();
		record.setInspecttime(nowtime);
		record.setStarttime(nowtime);
		record.setReportdir(FileUtils.getReportDir(typename, new Date()));
		record.setScore("100");
		record.setCanupload("N");
		record.setSpversion(spVersion);
		record.setServicenum(product.getServicenum());
		record.setServicepwd(product.getServicepwd());
		record.setNcversion(product.getProductname());
		record.setOfflineid(MD5Utils.MD5Encrypt(product.getServicenum() + nowtime));
		ReturnMsgVO rmv = service.getInspectRecordService().saveInspectRecord(record);
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		record = (InspectRecordVO) rmv.getObject();
		JSONObject json = new JSONObject();
		json.put("record", record);
		json.put("steplist", stepList);
		json.put("steptargeidtmap", stepTargetidMap);
		// The scan thread is made but not started; showScanProgress starts it.
		json.put("patchscanthread", new PatchScanThread(service.getInspectModelService(), service.getInspectRecordService(), record,
				appServerList, stepidList, stepTargetMap));
		json.put("appserverlist", appServerList);
		return json;
	}

	/** Starts the scan and shows its progress page, as CloudInspectController.safePatchJob does. */
	static void showScanProgress(JSONObject json) throws Exception {
		((Thread) json.get("patchscanthread")).start();
		// The thread is already running when the page is built. The static json is set first, so
		// it is in place when FXMLLoader builds the page, and the page's children then replace
		// those of the main root.
		AppTestSupport.runFx(() -> {
			PatchScanStartController.json = json;
			VBox page = (VBox) FXMLLoader.load(CloudInspect.class.getResource("fxml/PatchScanStart.fxml"));
			app.root.getChildren().setAll(page.getChildren());
			return null;
		});
	}

	/** Starts the thread and shows the progress page, as CloudInspectController.inspectBeginJob does. */
	static void showProgress(JSONObject json) throws Exception {
		((Thread) json.get("inspectthread")).start();
		// Same order as showScanProgress: the thread is started, json is set, the page is loaded,
		// and its children are swapped into the main root.
		AppTestSupport.runFx(() -> {
			InspectStartController.json = json;
			VBox page = (VBox) FXMLLoader.load(CloudInspect.class.getResource("fxml/InspectStart.fxml"));
			app.root.getChildren().setAll(page.getChildren());
			return null;
		});
	}

	/** A finished inspection record (TECH), made once per test JVM. */
	static InspectRecordVO inspectedRecord() throws Exception {
		// The first call runs a technical inspection with no page and waits at most 180 seconds
		// for the thread. The record is then re-read, and later calls return that same object.
		if (inspected == null) {
			JSONObject json = prepareRun(InspectType.TECH.ordinal());
			InspectThread thread = (InspectThread) json.get("inspectthread");
			thread.start();
			thread.join(180000);
			inspected = (InspectRecordVO) new InspectRecordService().getInspectRecord(((InspectRecordVO) json.get("record")).getRecordid()).getObject();
		}
		return inspected;
	}
}
