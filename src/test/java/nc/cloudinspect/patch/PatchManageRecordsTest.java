/*
 * Checks the patch records tab of one production server holding eleven installed patches: paging,
 * the source filter, the text search, the cloud sync and the export. Records are written through
 * the agent in setUp, and the page's background sync must finish before counts are read. A patch
 * installed mid-test is then reported by the sync button, and the export runs two private
 * controller methods by reflection on records fetched straight from the agent.
 */
package nc.cloudinspect.patch;

import static nc.cloudinspect.patch.PatchManageSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.AgentService;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.utils.ExcelUtils;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.controller.PatchManageController;

/** Job: the per-server patch records: filter, paging, sync with the cloud, export to .xlsx. */
class PatchManageRecordsTest {
	static ServerVO prod;

	@BeforeAll
	static void setUp() throws Exception {
		startCloud();
		for (int i = 10; i < 19; i++) {
			// Nine copies of AR, numbered 10 to 18, for the records to page over.
			cloudPatch("PT20261125000000" + i, "PT2026112000000003", "code=NC65_IC_20261125_" + i, "pkModule=MD0004");
		}
		File home = home("home1", true, false, "master,127.0.0.1,18088,true");
		startAgent(18091, home);
		app();
		prod = server("APP01", ServerClassify.PRODUCTSERVER.getDesc(), 18091, 18088, home, null, "N", null);
		for (int i = 10; i < 19; i++) {
			install(prod, "PT20261125000000" + i, "downloadCommon");
		}
		// AP is the only record with the dev source, which the source filter picks out below.
		install(prod, "PT2026111500000002", "dev");
		install(prod, "PT2026110100000001", "downloadCommon");
	}

	@AfterAll
	static void tearDown() {
		stopStubs();
	}

	static List<String> codes() throws Exception {
		return column("patchRecordTv", "code2Tc");
	}

	@Test
	void filterPageSyncAndExport() throws Exception {
		PatchManageController pmc = openPage();
		waitFor("the background sync", () -> record(prod, "PT2026110100000001").getSynchronizeflag() == 1);
		tab("prTab");
		// Nine copies plus AP and GL make 11 records, ten to a page, so two pages and one row on
		// the second.
		waitFor("records", () -> "11".equals(text("sizeLb2")) && codes().size() == 10);
		assertEquals("2", text("tpLb2"));
		fire("npBtn2");
		waitFor("page 2", () -> codes().size() == 1);
		select("source2Cb", 1);
		fire("query2Btn");
		waitFor("ISM patches", () -> List.of("NC65_AP_20261115_01").equals(codes()));
		fire("reset2Btn");
		waitFor("reset", () -> codes().size() == 10);
		type("search2Tf", "总账");
		fire("query2Btn");
		waitFor("search", () -> List.of("NC65_GL_20261101_01").equals(codes()));
		// GL is the one match, already reported by the background sync.
		assertEquals("已同步", column("patchRecordTv", "sync2Tc").get(0));

		// a patch installed since: the sync button reports it to the cloud
		install(prod, "PT2026112000000003", "downloadCommon");
		fire("reset2Btn");
		waitFor("new record", () -> codes().contains("NC65_AR_20261120_01"));
		fire("sync2Btn");
		dialog("云同步完成");
		assertEquals(1, record(prod, "PT2026112000000003").getSynchronizeflag());

		// export: what onExport2 writes once a file is chosen
		String path = new File(DATA, "records.xlsx").getAbsolutePath();
		// Both private methods are found by exact signature; the condition is read through fx, on
		// the FX thread.
		Method cond = PatchManageController.class.getDeclaredMethod("getQryCondition");
		Method toExcel = PatchManageController.class.getDeclaredMethod("patchRecordToExcel", SXSSFWorkbook.class, String.class, List.class, int.class);
		cond.setAccessible(true);
		toExcel.setAccessible(true);
		String condition = fx(() -> (String) cond.invoke(pmc));
		AgentService agent = new AgentService("127.0.0.1", "18091");
		String key = (String) agent.isConnected(prod.getNchome()).getObject();
		// Fetches the records straight from the agent with the page's condition and the key
		// isConnected returns.
		List<?> list = (List<?>) agent.getPatchRecordDatas("APP01", key, prod.getNchome(), condition, "").getObject();
		SXSSFWorkbook wb = new SXSSFWorkbook(ExcelUtils.getXSSFWorkbook(path), 1000);
		toExcel.invoke(pmc, wb, path, list, 0);
		ExcelUtils.writeWorkbook(wb, path);
		try (XSSFWorkbook book = new XSSFWorkbook(path)) {
			Sheet sheet = book.getSheet("补丁安装记录_1");
			// Header plus 12 records: the 11 from setUp and AR installed during the test.
			assertEquals(13, sheet.getLastRowNum() + 1);
			assertEquals("补丁编码", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals(((PatchRecordVO) list.get(0)).getPatchcode(), sheet.getRow(1).getCell(0).getStringCellValue());
		}
	}
}
