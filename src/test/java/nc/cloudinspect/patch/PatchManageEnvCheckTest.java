/*
 * Runs the production consistency check over a two-node production cluster and the
 * test-against-production check, then exports the production result and runs the install wizard's
 * cluster folder check. setUp gives the second node two jars the main node lacks, the test server
 * a jar of its own, and each home its own server list in prop.xml, so every check has differences
 * to report. The export calls the controller's private writer by reflection with the rows the
 * check left in the controller. A module only the second node holds then yields the module message
 * instead of the code one.
 */
package nc.cloudinspect.patch;

import static nc.cloudinspect.patch.PatchManageSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.task.SpecifiedPathConflictDetecteTask;
import nc.cloudinspect.service.utils.ExcelUtils;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.vo.DetectResultVO;
import nc.cloudinspect.ui.controller.PatchManageController;

/** Job: production cluster code consistency, test against production, and the export of the results. */
class PatchManageEnvCheckTest {
	/**
	 * The cluster's main server, also used by the second test as the node the folder check starts
	 * from.
	 */
	static ServerVO main;

	@BeforeAll
	static void setUp() throws Exception {
		startCloud();
		// home1 lists both nodes and home2 only node2, so their prop.xml files differ and prop.xml
		// shows among the production differences.
		File home1 = home("home1", true, true, "master,127.0.0.1,18088,true", "node2,0.0.0.2,18089,false");
		File home2 = home("home2", true, true, "node2,0.0.0.2,18089,false");
		File home3 = home("home3", false, false, "master,127.0.0.1,18087,true");
		Files.createDirectories(new File(home2, "modules/gl/lib").toPath());
		Files.writeString(new File(home2, "modules/gl/lib/node2only.jar").toPath(), "node2");
		// two files the main node lacks, with the same content: two rows
		Files.writeString(new File(home2, "modules/gl/lib/node2second.jar").toPath(), "node2");
		Files.createDirectories(new File(home3, "modules/so/lib").toPath());
		Files.writeString(new File(home3, "modules/so/lib/testonly.jar").toPath(), "test");
		startAgent(18091, home1);
		startAgent(18094, home2);
		startAgent(18095, home3);
		app();
		main = server("APP01", ServerClassify.PRODUCTSERVER.getDesc(), 18091, 18088, home1, null, "Y", null);
		server("APP02", ServerClassify.PRODUCTSERVER.getDesc(), 18094, 18089, home2, main.getServerid(), "N", "0.0.0.2");
		server("TST01", ServerClassify.TESTSERVER.getDesc(), 18095, 18087, home3, null, "N", null);
	}

	@AfterAll
	static void tearDown() {
		stopStubs();
	}

	@Test
	void productionAndTestChecksAndExport() throws Exception {
		PatchManageController pmc = openPage();
		tab("envCheckTab");
		Node hint = node("t1Lb");
		assertTrue(fx(hint::isVisible));
		fire("checkProdEnvBtn");
		waitFor("production result", () -> text("result1Lb").startsWith("生产环境各个服务器节点代码不一致"));
		List<String> files = column("data1Tv", "fname1Tc");
		assertTrue(files.contains("node2only.jar") && files.contains("node2second.jar") && files.contains("prop.xml"), files.toString());
		assertEquals("重新检测", text("checkProdEnvBtn"));

		doubleClick("data1Tv", files.indexOf("node2only.jar"));
		Scene detail = window("oflmtimeLb");
		assertEquals("node2only.jar", fx(() -> ((Labeled) detail.lookup("#fnameLb")).getText()));
		assertEquals("缺失", fx(() -> ((Labeled) detail.lookup("#fpathLb")).getText()));
		Platform.runLater(((ButtonBase) detail.lookup("#closeBtn"))::fire);

		// Ctrl+D export: what handleExportShortcut writes once a file is chosen
		String path = new File(DATA, "prod.xlsx").getAbsolutePath();
		// The writer is found by its exact parameter types, so a change to its signature makes
		// getDeclaredMethod throw NoSuchMethodException.
		Method toExcel = PatchManageController.class.getDeclaredMethod("resultToExcel", boolean.class, SXSSFWorkbook.class,
				String.class, List.class, int.class);
		toExcel.setAccessible(true);
		SXSSFWorkbook wb = new SXSSFWorkbook(ExcelUtils.getXSSFWorkbook(path), 1000);
		// true picks the production result and 0 the first sheet, which the assertions below find
		// under the suffix _1.
		toExcel.invoke(pmc, true, wb, path, pmc.getDatasetProd(), 0);
		ExcelUtils.writeWorkbook(wb, path);
		try (XSSFWorkbook book = new XSSFWorkbook(path)) {
			Sheet sheet = book.getSheet("生产环境代码一致性检测结果_1");
			// One header row plus one row per file in the table.
			assertEquals(files.size() + 1, sheet.getLastRowNum() + 1);
			assertEquals("主节点IP", sheet.getRow(0).getCell(1).getStringCellValue());
			assertTrue(files.size() >= 3, files.toString());
			for (int row = 1; row <= files.size(); row++) {
				// Column 0 numbers the data rows from 1, stored as text.
				assertEquals(String.valueOf(row), sheet.getRow(row).getCell(0).getStringCellValue());
			}
		}

		tab("testCheckTab");
		fire("checkTestEnvBtn");
		Scene choose = window("envCb");
		Platform.runLater(() -> ((ComboBox<?>) choose.lookup("#envCb")).getSelectionModel().select(0));
		// The selection is posted, so the wait covers both the selection and the choose button
		// becoming enabled.
		waitFor("choose enabled", () -> fx(() -> !choose.lookup("#chooseBtn").isDisabled()));
		Platform.runLater(((ButtonBase) choose.lookup("#chooseBtn"))::fire);
		waitFor("test result", () -> text("result2Lb").startsWith("测试环境与生产环境代码不一致"));
		assertTrue(column("data2Tv", "fname2Tc").contains("testonly.jar"));
		// The table shows every row of the controller's test dataset.
		assertEquals(pmc.getDatasetTest().size(), column("data2Tv", "fname2Tc").size());

		// a node with a module the main node lacks: the module message, not the code one
		Files.createDirectories(new File(DATA, "home2/modules/extra/META-INF").toPath());
		// DATA/home2 is the same folder setUp made for the second node, so the new module sits
		// under that node's home only.
		Files.writeString(new File(DATA, "home2/modules/extra/META-INF/module.xml").toPath(), "<module code=\"extra\" name=\"extra\" version=\"1\"/>");
		tab("envCheckTab");
		fire("checkProdEnvBtn");
		// The re-run ends in a completion dialog, which is confirmed before the result label is
		// polled.
		dialog("生产环境代码一致性检测完成");
		waitFor("module result", () -> text("result1Lb").startsWith("生产环境各个服务器节点模块不一致"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void clusterInstallCheckKeepsFilesWithTheSameContent() throws Exception {
		// the install wizard's cluster step compares the patch's module folders on every node this way
		List<DetectResultVO> rows = (List<DetectResultVO>) new SpecifiedPathConflictDetecteTask(main, List.of("modules\\gl")).excuteTask().getObject();
		// Both jars must appear by name, so their equal contents do not merge them into one row.
		List<String> names = rows.stream().map(DetectResultVO::getFileName).collect(Collectors.toList());
		assertTrue(names.contains("node2only.jar") && names.contains("node2second.jar"), names.toString());
	}
}
