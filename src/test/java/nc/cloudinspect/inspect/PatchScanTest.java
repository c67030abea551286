package nc.cloudinspect.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableView;

import com.jfoenix.controls.JFXButton;

import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.enums.InspectType;
import nc.cloudinspect.service.enums.RecordStatus;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectResultPatchVO;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The security scan from the main window's button: the pre-check refuses for want of a licence; the
 * scan behind it (PatchScanThread with its progress page) compares the agent's install state with the
 * local security patch library and opens the result page with the follow-ups.
 */
class PatchScanTest {
	private final InspectRecordService recordService = new InspectRecordService();

	@BeforeAll
	static void start() throws Exception {
		InspectTestSupport.start(false);
		InspectTestSupport.makeLibrary();
	}

	@AfterAll
	static void stop() {
		InspectTestSupport.stop();
	}

	@Test
	void scanFindsOnePatchMissingAndOneInstalled() throws Exception {
		ReturnMsgVO refused = InspectTestSupport.app.getService().patchScan(InspectType.SP.ordinal());
		assertEquals(1, refused.getStatus());
		assertTrue(refused.getMessage().startsWith("安全检测前校验失败！体检服务器授权处理失败"), refused.getMessage());

		JSONObject json = InspectTestSupport.prepareScan();
		Long recordid = ((InspectRecordVO) json.get("record")).getRecordid();
		InspectTestSupport.showScanProgress(json);
		InspectTestSupport.await("安全检测结果页", 120, () -> InspectTestSupport.app.root.lookup("#patchTv") != null);

		InspectRecordVO record = (InspectRecordVO) recordService.getInspectRecord(recordid).getObject();
		assertEquals(RecordStatus.DONE.ordinal(), record.getStatus());
		List<InspectResultVO> results = (List<InspectResultVO>) recordService.getInspectResultList(recordid).getObject();
		assertEquals(1, results.size());
		InspectResultVO result = results.get(0);
		assertEquals("PATCHSP001", result.getTargetcode());
		assertEquals("2026-12-01", result.getSpversion());
		JSONObject counts = JSONObject.parseObject(result.getApptargetvalue());
		assertEquals(1, counts.getIntValue("insNum"));
		assertEquals(1, counts.getIntValue("uninsNum"));
		// the missing patch is high (level one): an error of importance 10, scored by reComputeScore
		assertEquals("Y", result.getIserror());
		assertEquals(10, result.getTargetimportance());
		assertEquals(StringUtils.reComputeScore(2, 0, 0, 1, 0, 0), record.getScore());

		List<InspectResultPatchVO> patches = (List<InspectResultPatchVO>) recordService.getInspectResultPatchList(result.getResultid()).getObject();
		assertEquals(List.of("SP2026120100000001:已安装*", "SP2026120100000002:未安装"),
				patches.stream().map(p -> p.getPatchcode() + ":" + p.getInstallmessage()).sorted().collect(Collectors.toList()));

		// the result page: the missing patch is checked for the one-click install, its dependency can be shown
		TableView<InspectResultPatchVO> patchTv = InspectTestSupport.node("patchTv");
		List<String> checked = AppTestSupport.runFx(() -> patchTv.getItems().stream().filter(InspectResultPatchVO::isCheck)
				.map(p -> p.getPatchcode() + "<" + p.getDpatchcode()).collect(Collectors.toList()));
		assertEquals(List.of("SP2026120100000002<PT2026110100000001"), checked);
		JFXButton installBtn = InspectTestSupport.node("installBtn");
		JFXButton dependBtn = InspectTestSupport.node("dependBtn");
		JFXButton rescanBtn = InspectTestSupport.node("rescanBtn");
		assertFalse(installBtn.isDisabled());
		assertTrue(installBtn.isVisible() && dependBtn.isVisible() && rescanBtn.isVisible());
		assertNotNull(installBtn.getOnAction());
		assertNotNull(dependBtn.getOnAction());
	}
}
