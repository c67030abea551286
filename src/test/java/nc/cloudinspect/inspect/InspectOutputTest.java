/*
 * The four tests share one inspected record set up in start and act on that record's history card
 * through the running UI. card finds a link on the card, fire clicks it on the FX thread without
 * waiting, and the await helpers poll for dialogs, windows and new files in the report directory.
 * The tests can run in any order, so card reopens the history page when it is not shown. The
 * upload test also handles a record that is already marked as uploaded.
 */
package nc.cloudinspect.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.service.baseinfo.InspectRecordService;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.vo.InspectRecordVO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * From a history card of a finished inspection: the Word report download, the export of the target
 * data to a JSON file, the upload to the cloud inspection centre (with the uploader page), and the report
 * submitted to the cloud with its feedback report downloaded.
 */
class InspectOutputTest {
	private static InspectRecordVO record;

	@BeforeAll
	static void start() throws Exception {
		// Starts the program through InspectTestSupport and takes a record with a finished
		// inspection; the history page is then opened once on the FX thread.
		InspectTestSupport.start(true);
		record = InspectTestSupport.inspectedRecord();
		AppTestSupport.runFx(() -> {
			InspectTestSupport.app.historyInspect();
			return null;
		});
	}

	@AfterAll
	static void stop() {
		InspectTestSupport.stop();
	}

	@Test
	void reportIsAnRtfDocInAZipWithTheChart() throws Exception {
		fire(card("#download"));
		InspectTestSupport.acceptSaveDialog("下载系统体检报告");
		// Waits for a .zip in the report directory that was modified no earlier than about one
		// second before this call.
		File zip = awaitNewFile(".zip");
		InspectTestSupport.closeDialogs();
		try (ZipFile zf = new ZipFile(zip)) {
			// Only the first zip entry is checked; it is expected to be the .doc report.
			ZipEntry doc = zf.entries().nextElement();
			// Spaces in the inspect time become underscores and colons become dashes; for example,
			// "10:30:00" becomes "10-30-00".
			assertTrue(doc.getName().endsWith("系统体检报告_" + record.getInspecttime().replace(' ', '_').replace(':', '-') + ".doc"), doc.getName());
			// ISO-8859-1 maps each byte to one char, so the ASCII RTF text can be searched without
			// decoding errors.
			String rtf = new String(zf.getInputStream(doc).readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(rtf.startsWith("{\\rtf"));
			// header logo, the chart of JFreeChartUtils and the star rating are pictures
			assertTrue(rtf.split("\\\\pict", -1).length - 1 >= 3, "pictures: " + (rtf.split("\\\\pict", -1).length - 1));
			assertTrue(rtf.contains(rtfText("体检报告")));
		}
	}

	@Test
	void selectedTargetDataIsExportedToJson() throws Exception {
		fire(card("#downloaddata"));
		// The export waits on the target-selection page until its confirm button exists.
		InspectTestSupport.await("指标选择页", 30, () -> InspectTestSupport.app.root.lookup("#confirmBtnforDownload") != null);
		fire(InspectTestSupport.node("confirmBtnforDownload"));
		InspectTestSupport.acceptSaveDialog("导出体检数据");
		File json = awaitNewFile(".json");
		InspectTestSupport.closeDialogs();
		// The export file is read as GBK.
		JSONObject js = JSONObject.parseObject(new String(Files.readAllBytes(json.toPath()), Charset.forName("GBK")));
		JSONObject main = js.getJSONObject("main");
		// The service number is exported as its MD5, not as plain text.
		assertEquals(EncodeUtils.encodeByMD5(InspectTestSupport.SERVICENUM), main.getString("servicenum"));
		assertEquals(record.getScore(), main.getString("score"));
		assertEquals(record.getOfflineid(), js.getString("offlineid"));
		JSONArray inspects = js.getJSONArray("inspects");
		int results = ((java.util.List<?>) new InspectRecordService().getInspectResultList(record.getRecordid()).getObject()).size();
		// One exported entry per inspect result stored for the record.
		assertEquals(results, inspects.size());
		assertEquals(record.getRecordid(), inspects.getJSONObject(0).getLong("recordid"));
	}

	@Test
	void inspectionDataIsUploadedToTheCloud() throws Exception {
		fire(card("#upload2yy"));
		// already uploaded by the automatic upload after the run: confirm to upload again
		if ("Y".equals(record.getIsuploaded())) {
			// Polls up to 30 seconds for the message window, then presses its confirm button.
			InspectTestSupport.await("覆盖上传确认", 30, () -> alert() != null);
			fire(AppTestSupport.runFx(() -> InspectTestSupport.findWindow("#msglb").getScene().getRoot().lookup("#confirmBtn")));
		}
		InspectTestSupport.await("指标选择页", 30, () -> InspectTestSupport.app.root.lookup("#confirmBtnforUpload") != null);
		// the uploader contact page shows the product's contact
		fire(InspectTestSupport.node("uploaderInfo"));
		InspectTestSupport.await("上传人信息", 30, () -> window("#uploaderName") != null);
		// The lookup runs on the FX thread, because the window list and the scene graph belong to
		// it.
		TextField name = (TextField) AppTestSupport.runFx(() -> InspectTestSupport.findWindow("#uploaderName").getScene().getRoot().lookup("#uploaderName"));
		assertEquals("张三", name.getText());
		fire(AppTestSupport.runFx(() -> InspectTestSupport.findWindow("#uploaderName").getScene().getRoot().lookup("#confirmBtn")));
		// The uploader window closing is taken as the contact being saved.
		InspectTestSupport.await("上传人信息已保存", 30, () -> window("#uploaderName") == null);

		fire(InspectTestSupport.node("confirmBtnforUpload"));
		InspectRecordService recordService = new InspectRecordService();
		InspectTestSupport.await("上传成功", 60, () -> alert() != null && String.valueOf(alertText()).contains("上传成功"));
		InspectTestSupport.closeDialogs();
		// Reloads the record from the database to see the flags set by the upload.
		InspectRecordVO uploaded = (InspectRecordVO) recordService.getInspectRecord(record.getRecordid()).getObject();
		assertEquals("Y", uploaded.getIsuploaded());
		assertNotNull(uploaded.getDspid());
		// The bill saved on the cloud side under the returned dspid, in cloudData's runtime/bills
		// directory.
		File bill = new File(InspectTestSupport.cloudData, "runtime/bills/" + uploaded.getDspid() + ".json");
		JSONObject sent = JSONObject.parseObject(new String(Files.readAllBytes(bill.toPath()), StandardCharsets.UTF_8));
		assertEquals(record.getOfflineid(), sent.getString("offlineid"));
		assertEquals("张三", sent.getJSONObject("main").getString("uploader"));
	}

	/** The report zip submitted to the cloud, then the feedback report downloaded under the id it gave back. */
	@Test
	void reportIsSubmittedAndItsFeedbackReportDownloaded() throws Exception {
		fire(card("#submityy"));
		InspectTestSupport.await("提交体检报告", 30, () -> window("#serverPwd") != null);
		Parent form = AppTestSupport.runFx(() -> InspectTestSupport.findWindow("#serverPwd").getScene().getRoot());
		AppTestSupport.runFx(() -> {
			// Pairs of field id and value, typed into the submit form on the FX thread.
			String[][] values = { { "uploaderName", "张三" }, { "uploaderMail", "zhangsan@example.com" },
					{ "uploaderTel", "13800000000" }, { "serverNum", InspectTestSupport.SERVICENUM }, { "serverPwd", "Cloud@2026" } };
			for (String[] value : values) {
				((TextInputControl) form.lookup("#" + value[0])).setText(value[1]);
			}
			return null;
		});
		fire(form.lookup("#confirmBtn"));
		// The submission asks for confirmation with a remaining-count message, which must be
		// accepted before it goes on.
		InspectTestSupport.await("剩余次数确认", 60, () -> alert() != null && alertText().contains("剩余次数"));
		fire(AppTestSupport.runFx(() -> InspectTestSupport.findWindow("#msglb").getScene().getRoot().lookup("#confirmBtn")));
		// Submission can take up to 120 seconds before the completion message shows.
		InspectTestSupport.await("已上传", 120, () -> alert() != null && alertText().contains("已上传至恒远"));
		InspectTestSupport.closeDialogs();
		String dspid = ((InspectRecordVO) new InspectRecordService().getInspectRecord(record.getRecordid()).getObject()).getDspid();
		// The id returned by the cloud for a submitted report starts with "UP".
		assertTrue(dspid.startsWith("UP"), dspid);

		fire(card("#downloadyy"));
		InspectTestSupport.acceptSaveDialog("下载恒远体检报告");
		File zip = awaitNewFile(".zip");
		InspectTestSupport.closeDialogs();
		try (ZipFile zf = new ZipFile(zip)) {
			// The feedback zip's report.txt begins with the submitted dspid.
			String report = new String(zf.getInputStream(zf.getEntry("report.txt")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(report.startsWith("体检数据：" + dspid), report);
		}
	}

	/** The link of the history card of the record (the history page is opened when not shown). */
	private Node card(String link) throws Exception {
		AppTestSupport.runFx(() -> {
			// #hisMP is missing when another test has left the history page, so the page is
			// reopened.
			if (InspectTestSupport.app.root.lookup("#hisMP") == null) {
				InspectTestSupport.app.historyInspect();
			}
			return null;
		});
		// A one-element array lets the lambda hand the found node out.
		Node[] found = new Node[1];
		// Each poll searches every #roothm card on the FX thread and keeps the link from the card
		// whose #recordid label equals the record's id.
		InspectTestSupport.await("体检历史中的记录" + record.getRecordid(), 30, () -> AppTestSupport.runFx(() -> {
			for (Node n : InspectTestSupport.app.root.lookupAll("#roothm")) {
				if (String.valueOf(record.getRecordid()).equals(((Label) n.lookup("#recordid")).getText())) {
					found[0] = n.lookup(link);
				}
			}
			return found[0] != null;
		}));
		return found[0];
	}

	/** Clicks later, so that dialogs opened by the click do not hold up the test. */
	private static void fire(Node node) {
		// runFx would block until the click handler returns, and a modal dialog keeps it from
		// returning, so the click is only queued.
		Platform.runLater(() -> ((ButtonBase) node).fire());
	}

	private static File awaitNewFile(String suffix) throws Exception {
		File dir = new File(FileUtils.getReportBaseDir());
		// The one-second margin accepts a file stamped just before the click.
		long since = System.currentTimeMillis() - 1000;
		File[] found = new File[1];
		InspectTestSupport.await("文件" + suffix, 60, () -> {
			// listFiles returns null when the directory does not exist, which is treated as
			// nothing found.
			File[] files = dir.listFiles((d, n) -> n.endsWith(suffix) && new File(d, n).lastModified() >= since);
			found[0] = files == null || files.length == 0 ? null : files[0];
			// The pause plus the length check keep a file that was just created and is still empty
			// from being taken.
			Thread.sleep(500);
			return found[0] != null && found[0].length() > 0;
		});
		return found[0];
	}

	private static Stage alert() throws Exception {
		// The message window is the one containing the #msglb label.
		return window("#msglb");
	}

	private static String alertText() throws Exception {
		// Reads the static message of AlertController on the FX thread.
		return AppTestSupport.runFx(() -> String.valueOf(nc.cloudinspect.ui.controller.setting.AlertController.msg));
	}

	private static Stage window(String selector) throws Exception {
		return AppTestSupport.runFx(() -> InspectTestSupport.findWindow(selector));
	}

	/** Text as RtfWriter2 writes it: characters past ASCII as \\u escapes. */
	private static String rtfText(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			sb.append("\\u").append((int) c).append('?');
		}
		return sb.toString();
	}
}
