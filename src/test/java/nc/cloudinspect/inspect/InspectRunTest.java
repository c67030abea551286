package nc.cloudinspect.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.YearMonth;
import java.util.List;

import javafx.scene.control.Label;

import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.InspectType;
import nc.cloudinspect.service.enums.RecordStatus;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.InspectResultVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A full inspection from the main window's button: the pre-check refuses for want of a licence, and
 * the run behind it (InspectThread with the progress page, then the result page) puts the record, the
 * results and the score in the database and uploads them to the cloud stand-in (auto-upload on).
 */
class InspectRunTest {
	private final InspectRecordService recordService = new InspectRecordService();

	@BeforeAll
	static void start() throws Exception {
		InspectTestSupport.start(true);
	}

	@AfterAll
	static void stop() {
		InspectTestSupport.stop();
	}

	@Test
	void fullInspectionIsRefusedWithoutLicenceAndRunsBehindIt() throws Exception {
		ReturnMsgVO refused = InspectTestSupport.app.getService().systemInspect(InspectType.ALL.ordinal());
		assertEquals(1, refused.getStatus());
		assertTrue(refused.getMessage().contains("体检服务器授权处理失败") && refused.getMessage().contains("请导入云巡检授权"),
				refused.getMessage());

		JSONObject json = InspectTestSupport.prepareRun(InspectType.ALL.ordinal());
		InspectRecordVO record = (InspectRecordVO) json.get("record");
		InspectTestSupport.showProgress(json);
		InspectTestSupport.<Label>node("lb111");
		InspectTestSupport.await("体检结果页", 240, () -> InspectTestSupport.app.root.lookup("#scoreLb") != null);

		record = (InspectRecordVO) recordService.getInspectRecord(record.getRecordid()).getObject();
		assertEquals(RecordStatus.DONE.ordinal(), record.getStatus());
		List<InspectResultVO> results = (List<InspectResultVO>) recordService.getInspectResultList(record.getRecordid()).getObject();
		assertFalse(results.isEmpty());
		// the score follows the deductions of the error results in the order they were saved
		float perScore = json.getFloatValue("perscore");
		float score = 100;
		for (InspectResultVO result : results) {
			assertNotEquals(CompareResult.CANCEL.getDesc(), result.getCompareresult());
			assertFalse(StringUtils.contains(result.getFailmessage(), "调用存在异常"), result.getTargetcode() + result.getFailmessage());
			if ("Y".equals(result.getIserror())) {
				if (score > 60 && result.getTargetimportance() > 1) {
					score -= 40;
				}
				score -= perScore * result.getTargetimportance();
				score = score > 0 ? (float) Math.round(score * 100) / 100 : 0;
			}
		}
		assertEquals(StringUtils.formatFloat(score), record.getScore());
		// 各公司月末结账情况: year and month of one period, the last one the stand-in has closed
		InspectResultVO settled = results.stream().filter(r -> "APPIASA001".equals(r.getTargetcode())).findFirst().get();
		for (Object row : JSONArray.parseArray(Files.readString(Path.of(record.getReportdir(), settled.getApptargetvalue())))) {
			assertEquals(YearMonth.now().minusMonths(1).toString(),
					((JSONObject) row).getString("minYearUnSettle") + "-" + ((JSONObject) row).getString("minMonthUnSettle"));
		}
		assertEquals(String.valueOf(Math.round(Double.valueOf(record.getScore()))),
				InspectTestSupport.<Label>node("scoreLb").getText());

		// auto-upload: the production server's results went to the cloud inspection centre
		InspectTestSupport.await("自动上传", 30, () -> "Y".equals(((InspectRecordVO) recordService
				.getInspectRecord(((InspectRecordVO) json.get("record")).getRecordid()).getObject()).getIsuploaded()));
		record = (InspectRecordVO) recordService.getInspectRecord(record.getRecordid()).getObject();
		File bill = new File(InspectTestSupport.cloudData, "runtime/bills/" + record.getDspid() + ".json");
		assertTrue(bill.isFile(), bill.getPath());
	}
}
