/*
 * Checks standard registration from the add-product dialog against the cloud stub, with the tests
 * run in the order set by @Order. start removes any local record of CI2026000001, so the
 * wrong-password test can assert that nothing was saved. The second test then registers with the
 * right password. register() reuses the add dialog if one is already showing, otherwise opens it.
 * It fills the service and uploader fields on the FX thread and presses the register button. The
 * second test waits for the product to become current, then checks the saved product fields and
 * the counts of stored domains and modules.
 */
package nc.cloudinspect.product;

import static nc.cloudinspect.product.CloudUi.node;
import static nc.cloudinspect.product.CloudUi.press;
import static nc.cloudinspect.product.CloudUi.product;
import static nc.cloudinspect.product.CloudUi.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.service.baseinfo.DMService;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.ui.controller.CloudInspectController;
import stubs.cloud.CloudStub;

/**
 * Standard registration from the add-product dialog against the cloud stand-in (its example service CI2026000001,
 * password Cloud@2026): a wrong password is refused, the right one saves the product and its version's domains
 * and modules.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ProductRegisterTest {

	private static final String SERVICE_NUM = "CI2026000001";
	private static CloudStub stub;
	private static CloudInspectController cic;

	@BeforeAll
	public static void start() throws Exception {
		stub = CloudUi.startCloud();
		cic = AppTestSupport.startApp();
		// Runs before either test, so the first test starts with no local product for this number.
		new ProductInfoService().delProductByServicenum(SERVICE_NUM);
	}

	@AfterAll
	public static void stop() {
		CloudUi.stopCloud(stub);
	}

	/** Fills the add dialog (opened by the program when no product exists, else by the add button) and registers. */
	private static void register(String password) throws Exception {
		// The dialog may already be showing, so it is found by its #regGp node before the add
		// button is pressed.
		boolean open = AppTestSupport.runFx(() -> Window.getWindows().stream()
				.anyMatch(w -> w.isShowing() && w.getScene().lookup("#regGp") != null));
		if (!open) {
			press((Button) cic.root.getScene().lookup("#addProdBtn"));
		}
		// node waits until some showing window contains #regBtn.
		Button regBtn = node("#regBtn");
		AppTestSupport.runFx(() -> {
			((TextField) regBtn.getScene().lookup("#serviceNumTf")).setText(SERVICE_NUM);
			((TextField) regBtn.getScene().lookup("#servicePwdPf")).setText(password);
			((TextField) regBtn.getScene().lookup("#uploaderNameTf")).setText("张三");
			((TextField) regBtn.getScene().lookup("#uploaderMailTf")).setText("zhangsan@example.com");
			((TextField) regBtn.getScene().lookup("#uploaderTelTf")).setText("13800000000");
			return null;
		});
		// press fires the button later on the FX thread because its handler may block on an alert.
		press(regBtn);
	}

	@Test
	@Order(1)
	public void wrongPasswordIsRefused() throws Exception {
		register("Wrong@2026");
		// The alert is matched on the word "密码", and its full text must equal the error message.
		assertEquals("服务识别码或服务密码错误！", CloudUi.answerAlert("密码"));
		// A refused registration leaves no local product.
		assertNull(product(SERVICE_NUM));
	}

	@Test
	@Order(2)
	public void registrationSavesProductDomainsAndModules() throws Exception {
		register("Cloud@2026");
		// Registration finishes asynchronously, so the test waits for the controller's current
		// product to change.
		waitFor(() -> cic.getCurrProductInfo() != null && SERVICE_NUM.equals(cic.getCurrProductInfo().getServicenum()));
		assertEquals("示例制造有限公司", product(SERVICE_NUM).getCustomername());
		assertEquals("NC6.5", product(SERVICE_NUM).getProductname());
		assertEquals("2027-12-31 23:59:59", product(SERVICE_NUM).getExpiredate());
		// The cloud data for this version is expected to yield 2 domains and 4 modules.
		assertEquals(2, ((List<?>) new DMService().getDomains("NC6.5", false).getObject()).size());
		assertEquals(4, ((List<?>) new DMService().getModules("NC6.5", null, false).getObject()).size());
	}
}
