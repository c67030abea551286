/*
 * Checks switching the current product and deleting another one from the main window's product
 * bar. local() saves two products straight through ProductInfoService, both marked last visited.
 * reInitPage then reloads the page, which is expected to make SWITCHB01 current. choose() opens a
 * bar dialog, selects a product in its #productCb list and presses the dialog button. The test
 * switches to SWITCHA01 and then deletes SWITCHB01, answering the confirm and success alerts. stop
 * deletes both products.
 */
package nc.cloudinspect.product;

import static nc.cloudinspect.product.CloudUi.node;
import static nc.cloudinspect.product.CloudUi.press;
import static nc.cloudinspect.product.CloudUi.product;
import static nc.cloudinspect.product.CloudUi.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jfoenix.controls.JFXComboBox;

import javafx.scene.control.Button;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.ui.controller.CloudInspectController;
import stubs.cloud.CloudStub;

/**
 * Switching the current product and deleting another one from the main window's product bar.
 */
public class ProductSwitchDeleteTest {

	private static CloudStub stub;
	private static CloudInspectController cic;

	@BeforeAll
	public static void start() throws Exception {
		stub = CloudUi.startCloud();
		cic = AppTestSupport.startApp();
	}

	@AfterAll
	public static void stop() {
		// Cleanup runs even if the test fails, so a rerun can register the same numbers again.
		new ProductInfoService().delProductByServicenum("SWITCHA01");
		new ProductInfoService().delProductByServicenum("SWITCHB01");
		CloudUi.stopCloud(stub);
	}

	private static ProductInfoVO local(String serviceNum, String customer) {
		ProductInfoVO vo = new ProductInfoVO();
		vo.setServicenum(serviceNum);
		vo.setServicepwd(EncodeUtils.encode("~"));
		vo.setCustomername(customer);
		vo.setServiceorgan("~");
		vo.setProductname("NC6.5");
		vo.setExpiredate("2099-12-31 23:59:59");
		vo.setLastvisited("Y");
		vo.setAutoupload("Y");
		// Status 0 from regProduct is required before the record is used.
		assertEquals(0, new ProductInfoService().regProduct(vo).getStatus());
		return vo;
	}

	/** Opens the dialog of the product bar button, picks the product in its list and presses the dialog's button. */
	private static void choose(String barButton, ProductInfoVO vo, String dialogButton) throws Exception {
		press((Button) cic.root.getScene().lookup(barButton));
		Button button = node(dialogButton);
		AppTestSupport.runFx(() -> {
			@SuppressWarnings("unchecked")
			JFXComboBox<ProductInfoVO> productCb = (JFXComboBox<ProductInfoVO>) button.getScene().lookup("#productCb");
			// If the product is not in the list, nothing is selected but the button is still
			// pressed, and a later wait then times out.
			productCb.getItems().stream().filter(p -> p.getServicenum().equals(vo.getServicenum())).findFirst()
					.ifPresent(p -> productCb.getSelectionModel().select(p));
			return null;
		});
		press(button);
	}

	@Test
	public void switchThenDeleteTheOther() throws Exception {
		ProductInfoVO a = local("SWITCHA01", "切换测试甲");
		ProductInfoVO b = local("SWITCHB01", "切换测试乙");
		// The products were saved behind the page's back, so it must reload to list them.
		AppTestSupport.runFx(() -> {
			cic.reInitPage();
			return null;
		});
		// Both products are marked "Y", and the one registered last, SWITCHB01, is expected to
		// become current.
		waitFor(() -> "SWITCHB01".equals(cic.getCurrProductInfo().getServicenum()));

		choose("#switchProdBtn", a, "#chooseBtn");
		waitFor(() -> "SWITCHA01".equals(cic.getCurrProductInfo().getServicenum()));
		// Switching also stores SWITCHA01 as last visited.
		assertEquals("Y", product("SWITCHA01").getLastvisited());

		choose("#delProdBtn", b, "#deleteBtn");
		// Deletion asks for confirmation first and reports success in a second alert; both are
		// answered in order.
		CloudUi.answerAlert("确定要删除产品：切换测试乙（SWITCHB01）？");
		CloudUi.answerAlert("产品信息删除成功");
		assertNull(product("SWITCHB01"));
		assertNotNull(product("SWITCHA01"));
	}
}
