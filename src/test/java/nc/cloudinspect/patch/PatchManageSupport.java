/*
 * Shared set-up and UI steps for the patch-manage tests. A class calls startCloud first, since it
 * wipes pm-data, then home and startAgent per ERP home, app, server per agent, and stopStubs at
 * the end; server must follow app, because app drops the product's servers and server reads its
 * current product. Nodes are looked up by id in the main window or another showing window and read
 * through fx on the FX thread. Clicks are posted with Platform.runLater and return at once, so
 * their effects are awaited with waitFor, which polls for up to 90 seconds.
 */
package nc.cloudinspect.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galnovex.sop.patch.client.dto.ProductCheckResultForClient;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Window;
import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.baseinfo.DMService;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.vo.PatchVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.controller.CloudInspectController;
import nc.cloudinspect.ui.controller.PatchManageController;
import nc.cloudinspect.ui.vo.InstallPatchTableVO;
import stubs.agent.AgentStub;
import stubs.cloud.CloudStub;

/**
 * Set-up shared by the patch-manage tests: fresh copies of the cloud and agent stand-ins' data, the cloud's
 * product CI2026000001 registered as the current product, its servers, and the steps a user takes on the page.
 */
final class PatchManageSupport {
	/**
	 * The service number of the cloud product: app registers it, and the cloud, agent and record
	 * calls all pass it.
	 */
	static final String SN = "CI2026000001";
	/**
	 * Relative to the working directory and deleted by each startCloud, so it holds the homes,
	 * downloads and exports of the current class only.
	 */
	static final File DATA = new File("pm-data");
	/**
	 * Set by startCloud; cloudPatch reads and writes patch folders under it.
	 */
	static File cloudData;
	private static CloudStub cloud;
	private static final List<AgentStub> AGENTS = new ArrayList<>();

	private PatchManageSupport() {
	}

	/** The cloud on 18090 with a fresh copy of its data (client packages left out: no update prompt). */
	static void startCloud() throws Exception {
		// Wipes all of DATA, homes included, so startCloud must come before home.
		FileUtils.deleteDirectory(DATA);
		cloudData = new File(DATA, "cloud-data");
		FileUtils.copyDirectory(new File("stubs/cloud-data"), cloudData);
		FileUtils.deleteDirectory(new File(cloudData, "tools"));
		cloud = bind(() -> CloudStub.start(18090, cloudData));
	}

	/** Starts a stand-in, waiting while another run still holds its port. */
	static <T> T bind(Callable<T> start) throws Exception {
		// A failed bind is retried every 2 seconds; the attempt at i = 151 rethrows, so 152
		// attempts and 151 pauses, about five minutes. Any other exception passes through at once.
		for (int i = 0;; i++) {
			try {
				return start.call();
			} catch (java.net.BindException e) {
				if (i > 150) {
					throw e;
				}
				Thread.sleep(2000);
			}
		}
	}

	/** A cloud patch made from another one's description with the given fields ("key=value"). */
	static void cloudPatch(String pk, String from, String... fields) throws Exception {
		File dir = new File(cloudData, "patches/" + pk);
		// The source patch's patch.json must exist under cloudData; the given fields overwrite its
		// values.
		JSONObject patch = JSON.parseObject(Files.readString(new File(cloudData, "patches/" + from + "/patch.json").toPath()));
		for (String f : fields) {
			// Splits at the first '=', so a=b=c gives key a and value b=c, and every value is
			// stored as a JSON string: isProgramme=1 stores the string 1.
			patch.put(f.substring(0, f.indexOf('=')), f.substring(f.indexOf('=') + 1));
		}
		dir.mkdirs();
		Files.write(new File(dir, "patch.json").toPath(), patch.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	/** A copy of the example ERP home; servers are "name,address,port,isMaster" entries of its prop.xml. */
	static File home(String name, boolean prod, boolean cluster, String... servers) throws Exception {
		File home = new File(DATA, name);
		FileUtils.copyDirectory(new File("stubs/agent-home"), home);
		File prop = new File(home, "ierp/bin/prop.xml");
		StringBuilder domain = new StringBuilder("<domain>");
		for (String s : servers) {
			String[] f = s.split(",");
			domain.append("<server><name>" + f[0] + "</name><isMaster>" + f[3] + "</isMaster><http><address>" + f[1]
					+ "</address><port>" + f[2] + "</port></http></server>");
		}
		// (?s) lets the greedy match run across lines from the first <domain> to the last
		// </domain>, so the whole server list is replaced; the two flags change only where the
		// copy holds <isProduction>true and <isCluster>false.
		String xml = Files.readString(prop.toPath()).replaceAll("(?s)<domain>.*</domain>", domain + "</domain>")
				.replace("<isProduction>true", "<isProduction>" + prod).replace("<isCluster>false", "<isCluster>" + cluster);
		Files.write(prop.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return home.getCanonicalFile();
	}

	static void startAgent(int port, File home) throws Exception {
		AGENTS.add(bind(() -> AgentStub.start(port, home)));
	}

	static void stopStubs() {
		// Agents first, then the cloud; the cloud field keeps its value after stopping.
		AGENTS.forEach(AgentStub::stop);
		AGENTS.clear();
		if (cloud != null) {
			cloud.stop();
		}
	}

	/** The program with CI2026000001 registered from the cloud (as ProductRegisterController does), current, no servers. */
	static CloudInspectController app() throws Exception {
		CloudInspectController cic = AppTestSupport.startApp();
		ProductInfoService ps = new ProductInfoService();
		// Registers only when the local store lacks the product, so a later class reuses the
		// earlier registration.
		if (ps.getProductByServicenum(SN).getObject() == null) {
			ProductCheckResultForClient pr = (ProductCheckResultForClient) new DSPService().queryProduct(SN).getObject();
			// Saves the product's domains and modules under its version name; the search tab's
			// combos list them.
			new DMService().saveDMVOs(pr.getVersionName(), pr.getDomainList(), pr.getModuleList());
			ProductInfoVO vo = new ProductInfoVO();
			vo.setServicenum(SN);
			vo.setServicepwd(EncodeUtils.encode("~"));
			vo.setCustomername(pr.getCustomName());
			vo.setProductname(pr.getVersionName());
			vo.setServiceorgan("~");
			// The expiry keeps the cloud's day and takes the end of that day as its time.
			vo.setExpiredate(DateUtils.getDateString("yyyy-MM-dd", pr.getExpireTime()) + " 23:59:59");
			vo.setUmpprojectpk(pr.getUmpProjectPK());
			vo.setLastvisited("Y");
			vo.setAutoupload("N");
			assertEquals(0, ps.regProduct(vo).getStatus());
		}
		ProductInfoVO vo = (ProductInfoVO) ps.getProductByServicenum(SN).getObject();
		// The current product and the page reload are set on the FX thread, in that order.
		fx(() -> {
			cic.setCurrProductInfo(vo);
			cic.reInitPage();
			return null;
		});
		// A fixed pause for the dialogs the reload opens before closeDialogs answers them.
		Thread.sleep(3000);
		closeDialogs();
		// Drops any servers an earlier class saved for the product, so each class adds its own.
		new ServerService().dropServerInfo(SN);
		return cic;
	}

	/** An application server saved as the server settings save it, its agent taking the product's UMP project. */
	static ServerVO server(String code, String classify, int agentPort, int port, File home, Long mainId, String cluster,
			String lanip) throws Exception {
		ServerVO vo = new ServerVO();
		vo.setServercode(code);
		vo.setServername(code);
		vo.setServertype(ServerType.APPSERVER.getDesc());
		vo.setServerclassify(classify);
		vo.setServerip("127.0.0.1");
		vo.setAgentport("" + agentPort);
		vo.setServiceport("" + port);
		vo.setNchome(home.getPath());
		// No main id makes a main server; otherwise the server is saved as a node of mainId.
		vo.setIsmainserver(mainId == null ? "Y" : "N");
		vo.setMainserverid(mainId);
		vo.setIscluster(cluster);
		vo.setIsipmap(lanip == null ? "N" : "Y");
		vo.setLanip(lanip);
		vo.setIsselected("Y");
		ReturnMsgVO rmv = new ServerService().saveServerInfo(vo);
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		AgentService agent = new AgentService("127.0.0.1", "" + agentPort);
		// isConnected returns the key the agent's later calls take.
		String key = (String) agent.isConnected(home.getPath()).getObject();
		ProductInfoVO pi = CloudInspect.cloudInspectController.getCurrProductInfo();
		// Reads the current product set by app, so server must run after app.
		assertEquals(0, agent.upgrade(key, home.getPath(), SN, pi.getUmpprojectpk(), pi.getProductname()).getStatus());
		// The saved server, whose id other servers can name as their main.
		return (ServerVO) rmv.getObject();
	}

	/** A cloud patch put on a server as the install steps do: downloaded, backed up and installed by the agent. */
	static void install(ServerVO sv, String pk, String generate) throws Exception {
		DSPService dsp = new DSPService();
		PatchVO pvo = null;
		// Scans all four list types, up to 100 rows from page 1 each, keeping the last row whose
		// id matches; with no match pvo stays null and getCode throws.
		for (String type : new String[] { "1", "2", "3", "4" }) {
			for (Object o : (List<?>) dsp.getInstallPatchTableDatas(SN, type, null, 1, 100).getObject()) {
				pvo = pk.equals(((InstallPatchTableVO) o).getId()) ? ((InstallPatchTableVO) o).getPvo() : pvo;
			}
		}
		// The download goes to DATA under the patch code with a .zip suffix.
		File file = new File(DATA, pvo.getCode() + ".zip");
		assertEquals(0, dsp.downloadPatch(SN, pk, file).getStatus());
		AgentService agent = new AgentService(sv.getServerip(), sv.getAgentport());
		String key = (String) agent.isConnected(sv.getNchome()).getObject();
		PatchFileVO patchFile = new PatchFileVO(file);
		// The backup precedes the install, as in the install steps.
		assertEquals(0, agent.patchBackupByPatchFile(key, sv.getNchome(), pk, patchFile, null).getStatus());
		PatchRecordVO rec = new PatchRecordVO(pvo);
		rec.setServicenum(SN);
		// Status 1 and the generate tag go into the agent's record; the records test filters AP,
		// installed with dev, by this tag.
		rec.setPatchstatus(1);
		rec.setInstallgenerate(generate);
		rec.setHandletime(new Date());
		rec.setInstalltime(new Date());
		rec.setPatchPath(file.getPath());
		rec.setDummy1("zip");
		assertEquals(0, agent.installPatch(key, sv.getNchome(), pk, patchFile, rec, null).getStatus());
	}

	/** The agent's record of a patch, through the program's agent service. */
	static PatchRecordVO record(ServerVO sv, String pk) throws Exception {
		AgentService agent = new AgentService(sv.getServerip(), sv.getAgentport());
		String key = (String) agent.isConnected(sv.getNchome()).getObject();
		return (PatchRecordVO) agent.getPatchRecordByPK(key, sv.getNchome(), SN, pk).getObject();
	}

	/** The page loaded as patchManageJob loads it, its nodes moved into the main window. */
	static PatchManageController openPage() throws Exception {
		PatchManageController pmc = fx(() -> {
			FXMLLoader loader = new FXMLLoader(CloudInspect.class.getResource("fxml/PatchManage.fxml"));
			VBox page = loader.load();
			// setAll moves the loaded children into the main window's root; JavaFX gives a node
			// one parent, so they leave the VBox.
			CloudInspect.cloudInspectController.root.getChildren().setAll(page.getChildren());
			return loader.getController();
		});
		// The header shows - until the counts arrive, so returning earlier would let tests read
		// stale labels.
		waitFor("header counts", () -> !"-".equals(text("totalPatchLb")));
		return pmc;
	}

	// ---------------- the UI as a user works it ----------------

	static <T> T fx(Callable<T> call) throws Exception {
		// Runs the call on the FX thread and returns its result.
		return AppTestSupport.runFx(call);
	}

	static Scene scene() {
		return CloudInspect.cloudInspectController.root.getScene();
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T node(String id) throws Exception {
		// null when no node has that id; the cast is unchecked, so a wrong type fails at the
		// caller's assignment.
		return fx(() -> (T) scene().lookup("#" + id));
	}

	static String text(String id) throws Exception {
		Labeled l = node(id);
		return fx(l::getText);
	}

	static void type(String id, String value) throws Exception {
		TextInputControl t = node(id);
		fx(() -> {
			// Sets the text property directly; no key events fire, so only listeners on the text
			// see the change.
			t.setText(value);
			return null;
		});
	}

	static void select(String id, int index) throws Exception {
		ComboBox<?> cb = node(id);
		// Posted, so it returns before the selection applies; callers then poll for its effect.
		Platform.runLater(() -> cb.getSelectionModel().select(index));
	}

	/** Clicks a button; the click runs after this returns, since it may open a modal dialog. */
	static void fire(String id) throws Exception {
		ButtonBase b = node(id);
		Platform.runLater(b::fire);
	}

	static void tab(String id) throws Exception {
		TabPane tp = node("tabroot");
		fx(() -> {
			// An id no tab carries leaves the selection unchanged without error.
			for (Tab t : tp.getTabs()) {
				if (id.equals(t.getId())) {
					tp.getSelectionModel().select(t);
				}
			}
			return null;
		});
	}

	/** The scene of another window holding that node. */
	static Scene window(String id) throws Exception {
		Scene[] found = new Scene[1];
		waitFor("window with " + id, () -> fx(() -> {
			for (Window w : Window.getWindows()) {
				// Skips the main window; the last matching window in the list wins, and once set,
				// found keeps its scene across polls.
				found[0] = w.isShowing() && w.getScene().lookup("#" + id) != null && w != scene().getWindow() ? w.getScene() : found[0];
			}
			return found[0] != null;
		}));
		return found[0];
	}

	/** Polls the condition on the test thread (UI reads go through fx themselves). */
	static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		// 90-second deadline, 300 ms between polls; null counts as false, and an exception from
		// the condition ends the wait at once.
		long end = System.currentTimeMillis() + 90000;
		while (!Boolean.TRUE.equals(cond.call())) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(300);
		}
	}

	/** The values of one column of a table, blank placeholder rows left out. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static List<String> column(String table, String column) throws Exception {
		TableView tv = node(table);
		return fx(() -> {
			List<String> values = new ArrayList<>();
			for (Object item : tv.getItems()) {
				for (Object c : tv.getColumns()) {
					// Only a column with that id yields a value, and null cells are skipped.
					Object v = column.equals(((TableColumn) c).getId()) ? ((TableColumn) c).getCellData(item) : null;
					if (v != null) {
						values.add(v.toString());
					}
				}
			}
			return values;
		});
	}

	/** Clicks the button of that text in a table row (the rows' operation buttons). */
	static void rowButton(String table, int row, String label) throws Exception {
		TableView<?> tv = node(table);
		// Table rows are cells rendered for shown items, so the button exists only once its row is
		// drawn; a row of -1 from a failed indexOf never matches and times out.
		waitFor("button " + label, () -> fx(() -> rowNode(tv, row, label) != null));
		ButtonBase b = fx(() -> (ButtonBase) rowNode(tv, row, label));
		Platform.runLater(b::fire);
	}

	static MouseEvent clicked(int count) {
		// clickCount is count, the primary button is held and the event is marked synthesized, at
		// 0,0 with no pick result; a handler testing getClickCount() == 2 sees a double click.
		return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count, false, false, false, false,
				true, false, false, true, false, false, null);
	}

	static void doubleClick(String table, int row) throws Exception {
		TableView<?> tv = node(table);
		// Unlike rowButton it does not wait for the row, so callers poll the table's data first.
		Platform.runLater(() -> rowNode(tv, row, null).fireEvent(clicked(2)));
	}

	/** A click on a check box: it toggles, then its mouse-click handler runs. */
	static void check(String id) throws Exception {
		ButtonBase b = node(id);
		Platform.runLater(() -> {
			b.fire();
			b.fireEvent(clicked(1));
		});
	}

	private static Node rowNode(TableView<?> tv, int row, String label) {
		for (Node n : tv.lookupAll(".table-row-cell")) {
			if (((TableRow<?>) n).getIndex() == row) {
				// A null label asks for the row cell itself, as doubleClick does.
				if (label == null) {
					return n;
				}
				for (Node b : n.lookupAll(".button")) {
					if (label.equals(((Labeled) b).getText())) {
						return b;
					}
				}
			}
		}
		return null;
	}

	/** Waits for a dialog showing that text, and answers it with its confirm button (or closes it). */
	static String dialog(String part) throws Exception {
		String[] found = new String[1];
		waitFor("dialog " + part, () -> fx(() -> {
			for (Window w : Window.getWindows()) {
				// A window without a scene counts as having no text; the main window is excluded
				// by the next test.
				String all = w.isShowing() && w.getScene() != null ? texts(w.getScene().getRoot()) : "";
				if (all.contains(part) && w != scene().getWindow()) {
					found[0] = all;
					Node b = w.getScene().lookup("#confirmBtn");
					// The confirm button is preferred, the close button taken otherwise.
					ButtonBase button = (ButtonBase) (b == null ? w.getScene().lookup("#closeBtn") : b);
					Platform.runLater(button::fire);
					// Only the first matching window is answered; its whole text is returned for
					// assertions.
					return true;
				}
			}
			return false;
		}));
		return found[0];
	}

	/** Closes the dialogs left open (start-up reminders, the product dialog): cancel where there is one. */
	static void closeDialogs() throws Exception {
		fx(() -> {
			for (Window w : new ArrayList<>(Window.getWindows())) {
				if (w.isShowing() && w != scene().getWindow() && w.getScene() != null) {
					// The first visible of cancel, confirm and close is fired, in that order of
					// preference.
					for (String id : new String[] { "#cancelBtn", "#confirmBtn", "#closeBtn" }) {
						Node b = w.getScene().lookup(id);
						if (b != null && b.isVisible() && w.isShowing()) {
							Platform.runLater(((ButtonBase) b)::fire);
							break;
						}
					}
				}
			}
			return null;
		});
		// Gives the posted clicks time to run; dialogs these clicks open stay open, as there is
		// one pass.
		Thread.sleep(500);
	}

	static String texts(Node n) {
		StringBuilder sb = new StringBuilder();
		if (n instanceof Labeled) {
			// A null text appends the word null; each text ends with a newline, and Labeled nodes
			// are Parents too, so their children are visited after.
			sb.append(((Labeled) n).getText()).append('\n');
		} else if (n instanceof Text) {
			sb.append(((Text) n).getText()).append('\n');
		} else if (n instanceof TextInputControl) {
			sb.append(((TextInputControl) n).getText()).append('\n');
		}
		if (n instanceof Parent) {
			((Parent) n).getChildrenUnmodifiable().forEach(c -> sb.append(texts(c)));
		}
		return sb.toString();
	}
}
