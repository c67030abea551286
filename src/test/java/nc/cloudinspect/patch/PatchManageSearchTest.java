/*
 * Checks the search tab's domain and module filters, its security-patch check box and the refusal
 * to search a special patch, over the cloud's two common patches AR and GL. A selection reloads
 * the table without a search click, so each is followed by polling the code column.
 */
package nc.cloudinspect.patch;

import static nc.cloudinspect.patch.PatchManageSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.control.ComboBox;

/** Job: search the cloud patch library by domain and module (the product's domains and modules kept by DMService). */
class PatchManageSearchTest {

	@BeforeAll
	static void setUp() throws Exception {
		startCloud();
		app();
	}

	@AfterAll
	static void tearDown() {
		stopStubs();
	}

	static List<String> codes() throws Exception {
		return column("searchPatchTv", "code3Tc");
	}

	static List<String> names(String combo) throws Exception {
		ComboBox<?> cb = node(combo);
		// Each combo item's toString, read on the FX thread.
		return fx(() -> cb.getItems().stream().map(Object::toString).toList());
	}

	@Test
	void searchByDomainModuleAndFlags() throws Exception {
		openPage();
		tab("psTab");
		assertEquals(List.of("全部", "财务会计", "供应链"), names("realm3Cb"));
		select("realm3Cb", 1);
		waitFor("finance patches", () -> List.of("NC65_AR_20261120_01", "NC65_GL_20261101_01").equals(codes()));
		// Picking the domain at index 1 fills the module combo; index 1 there is GL and index 3
		// AR.
		assertEquals(List.of("全部", "总账", "应付管理", "应收管理"), names("module3Cb"));
		select("module3Cb", 1);
		waitFor("general ledger", () -> List.of("NC65_GL_20261101_01").equals(codes()));
		select("module3Cb", 3);
		waitFor("receivables", () -> List.of("NC65_AR_20261120_01").equals(codes()));
		select("realm3Cb", 0);
		waitFor("all common patches", () -> codes().size() == 2);
		check("spJCB");
		waitFor("security patches", () -> List.of("NC65_GL_20261101_01").equals(codes()));
		// the special patch of the product is not in the library of common patches
		type("search3Tf", "应付");
		fire("qrySearchBtn");
		dialog("本页签只能搜索通版补丁");
	}
}
