package nc.cloudinspect.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import com.jfoenix.controls.JFXButton;

import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.enums.InspectType;
import nc.cloudinspect.service.enums.RecordStatus;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectResultPatchVO;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.controller.setting.AlertController;
import nc.cloudinspect.ui.vo.DPatchVO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The security scan from the main window's button: the pre-check refuses for want of a licence; the
 * scan behind it (PatchScanThread with its progress page) compares the agent's install state with the
 * shipped security patch library and opens the result page with the follow-ups: the dependent patch
 * (found and downloaded from the cloud stand-in) and the one-click install, after which a rescan finds
 * both patches installed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PatchScanTest {
	private static final String GL = "NC65_GL_20261101_01", AR = "NC65_AR_20261120_01";
	private static AgentService agent;
	private static String key, home;
	private final InspectRecordService recordService = new InspectRecordService();

	@BeforeAll
	static void start() throws Exception {
		InspectTestSupport.start(true);
		InspectTestSupport.makeLibrary();
		// as the server settings do on saving: the agent takes the product's project on (needed to install)
		ProductInfoVO product = AppTestSupport.sampleProduct();
		home = InspectTestSupport.agentHome.getPath();
		agent = new AgentService("127.0.0.1", String.valueOf(InspectTestSupport.agentPort));
		key = (String) agent.isConnected(home).getObject();
		assertEquals(0, agent.upgrade(key, home, product.getServicenum(), product.getUmpprojectpk(), product.getProductname()).getStatus());
	}

	@AfterAll
	static void stop() {
		InspectTestSupport.stop();
		// the downloads are shared with the later test classes (the same working directory)
		for (String code : new String[] { GL, AR }) {
			new File(FileUtils.getDownloadPath() + code + ".zip").delete();
		}
	}

	@Test
	@Order(1)
	void scanFindsBothLibraryPatchesMissing() throws Exception {
		ReturnMsgVO refused = InspectTestSupport.app.getService().patchScan(InspectType.SP.ordinal());
		assertEquals(1, refused.getStatus());
		assertTrue(refused.getMessage().startsWith("安全检测前校验失败！体检服务器授权处理失败"), refused.getMessage());

		InspectResultVO result = scan();
		assertEquals("PATCHSP001", result.getTargetcode());
		assertEquals("2026-12-01", result.getSpversion());
		JSONObject counts = JSONObject.parseObject(result.getApptargetvalue());
		assertEquals(0, counts.getIntValue("insNum"));
		assertEquals(2, counts.getIntValue("uninsNum"));
		// a missing patch is high (level one): an error of importance 10, scored by reComputeScore
		assertEquals("Y", result.getIserror());
		assertEquals(10, result.getTargetimportance());
		InspectRecordVO record = (InspectRecordVO) recordService.getInspectRecord(result.getRecordid()).getObject();
		assertEquals(StringUtils.reComputeScore(2, 0, 0, 2, 0, 0), record.getScore());
		assertEquals(List.of(AR + ":未安装", GL + ":未安装"), states(result));

		// the result page: both are checked for the one-click install, the dependency first
		TableView<InspectResultPatchVO> patchTv = InspectTestSupport.node("patchTv");
		List<String> checked = AppTestSupport.runFx(() -> patchTv.getItems().stream().filter(InspectResultPatchVO::isCheck)
				.map(p -> p.getPatchcode() + "<" + p.getDpatchcode()).collect(Collectors.toList()));
		assertEquals(List.of(GL + "<null", AR + "<" + GL), checked);
		JFXButton installBtn = InspectTestSupport.node("installBtn");
		JFXButton rescanBtn = InspectTestSupport.node("rescanBtn");
		assertFalse(installBtn.isDisabled());
		assertTrue(installBtn.isVisible() && rescanBtn.isVisible());
		assertNotNull(rescanBtn.getOnAction());
	}

	/** The dependent patch of the selected one, found in the cloud by its code, and its download. */
	@Test
	@Order(2)
	void dependentPatchIsFoundAndDownloaded() throws Exception {
		TableView<InspectResultPatchVO> patchTv = InspectTestSupport.node("patchTv");
		// the window waits for its close, so the button is pressed later
		Platform.runLater(() -> {
			patchTv.getSelectionModel().select(patchTv.getItems().stream().filter(p -> AR.equals(p.getPatchcode())).findFirst().get());
			((ButtonBase) InspectTestSupport.app.root.lookup("#dependBtn")).fire();
		});
		InspectTestSupport.await("依赖补丁", 60, () -> AppTestSupport.runFx(() -> {
			Stage view = InspectTestSupport.findWindow("#dpatchtv");
			return view != null && ((TableView<?>) view.getScene().lookup("#dpatchtv")).getItems().size() == 1;
		}));
		Parent view = AppTestSupport.runFx(() -> InspectTestSupport.findWindow("#dpatchtv").getScene().getRoot());
		DPatchVO depend = AppTestSupport.runFx(() -> ((TableView<DPatchVO>) view.lookup("#dpatchtv")).getItems().get(0));
		assertEquals(GL, depend.getCode());
		assertEquals("总账凭证保存借贷平衡校验安全补丁", depend.getName());
		new File(FileUtils.getDownloadPath() + GL + ".zip").delete();
		Platform.runLater(() -> view.lookupAll("#optBtn").stream().filter(n -> "下载".equals(((Labeled) n).getText()))
				.forEach(n -> ((ButtonBase) n).fire()));
		// a first download refreshes the row (re-download, install) without a message
		InspectTestSupport.await("补丁下载", 60, () -> FileUtils.findDownloadPatch(GL, false) && AppTestSupport.runFx(
				() -> view.lookupAll("#optBtn").stream().anyMatch(n -> "重新下载".equals(((Labeled) n).getText()))));
		AppTestSupport.runFx(() -> {
			view.getScene().getWindow().hide();
			return null;
		});
	}

	/** The one-click install of both (the dependency first), then a rescan finds both installed. */
	@Test
	@Order(3)
	void oneClickInstallThenRescanFindsBothInstalled() throws Exception {
		Platform.runLater(() -> ((ButtonBase) InspectTestSupport.app.root.lookup("#installBtn")).fire());
		String done = confirm("一键安装执行完成");
		assertTrue(done.contains("安装成功（2）"), done);
		assertTrue(new File(InspectTestSupport.agentHome, "modules/gl/classes/nc/bs/gl/voucher/VoucherBalanceCheck.class").isFile());
		assertTrue(new File(InspectTestSupport.agentHome, "modules/ar/META-INF/ar_writeoff_query.xml").isFile());
		// the record carries the patch's own name and source (补丁来源), as the packed PatchDesc.xml gives them
		PatchRecordVO record = (PatchRecordVO) agent.getPatchRecordByCode(key, home, InspectTestSupport.SERVICENUM, GL).getObject();
		assertEquals("总账凭证保存借贷平衡校验安全补丁", record.getPatchname());
		assertEquals("downloadCommon", record.getInstallgenerate());

		assertEquals(List.of(AR + ":已安装", GL + ":已安装"), states(scan()));
	}

	/** A scan behind the licence check, as safePatchJob runs it, up to its result page; its one result. */
	private InspectResultVO scan() throws Exception {
		JSONObject json = InspectTestSupport.prepareScan();
		Long recordid = ((InspectRecordVO) json.get("record")).getRecordid();
		InspectTestSupport.showScanProgress(json);
		InspectTestSupport.await("安全检测结果页", 120, () -> InspectTestSupport.app.root.lookup("#patchTv") != null
				&& ((InspectRecordVO) recordService.getInspectRecord(recordid).getObject()).getStatus() == RecordStatus.DONE.ordinal());
		List<InspectResultVO> results = (List<InspectResultVO>) recordService.getInspectResultList(recordid).getObject();
		assertEquals(1, results.size());
		return results.get(0);
	}

	private List<String> states(InspectResultVO result) {
		List<InspectResultPatchVO> patches = (List<InspectResultPatchVO>) recordService.getInspectResultPatchList(result.getResultid()).getObject();
		return patches.stream().map(p -> p.getPatchcode() + ":" + p.getInstallmessage()).sorted().collect(Collectors.toList());
	}

	/** Waits for the message box holding the text, answers it with its confirm button; its text. */
	private static String confirm(String part) throws Exception {
		String[] text = new String[1];
		InspectTestSupport.await(part, 120, () -> AppTestSupport.runFx(() -> {
			Stage alert = InspectTestSupport.findWindow("#msgta");
			text[0] = alert == null ? "" : AlertController.msg;
			if (text[0].contains(part)) {
				((ButtonBase) alert.getScene().lookup("#confirmBtn")).fire();
				return true;
			}
			return false;
		}));
		return text[0];
	}
}
