/*
 * Checks that the home page's news panel lists the unread cloud messages of the current product
 * and that opening one marks it read. start launches the cloud stub and the program. It registers
 * product CI2026000001 locally if it is missing, marks it last visited and makes it current on the
 * FX thread. The test compares the panel with the unread list it fetches from the cloud both
 * before and after clicking the first message.
 */
package nc.cloudinspect.product;

import static nc.cloudinspect.product.CloudUi.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.galnovex.sop.patch.domain.PatchPushClientMessage;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.service.DSPService;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.ui.controller.CloudInspectController;
import stubs.cloud.CloudStub;

/**
 * The cloud messages of the home page: the news panel lists the product's unread messages, opening one marks it
 * read in the cloud.
 */
public class CloudMessageTest {

	/**
	 * The same number is used to read unread messages from the cloud in unread().
	 */
	private static final String SERVICE_NUM = "CI2026000001";
	private static CloudStub stub;
	private static CloudInspectController cic;

	@BeforeAll
	public static void start() throws Exception {
		stub = CloudUi.startCloud();
		cic = AppTestSupport.startApp();
		ProductInfoService service = new ProductInfoService();
		ProductInfoVO vo = CloudUi.product(SERVICE_NUM);
		// The product may already exist locally, for instance after ProductRegisterTest, so it is
		// registered only when absent.
		if (vo == null) {
			vo = new ProductInfoVO();
			vo.setServicenum(SERVICE_NUM);
			vo.setServicepwd(EncodeUtils.encode("Cloud@2026"));
			vo.setCustomername("示例制造有限公司");
			vo.setServiceorgan("~");
			vo.setProductname("NC6.5");
			vo.setExpiredate("2027-12-31 23:59:59");
			vo.setAutoupload("Y");
			service.regProduct(vo);
		}
		service.updateLastVisited(vo);
		// vo may be reassigned above, so it is copied to an effectively final variable for the
		// lambda.
		ProductInfoVO current = vo;
		// runFx takes a Callable, hence the null return; the controller is changed on the FX
		// thread.
		AppTestSupport.runFx(() -> {
			cic.setCurrProductInfo(current);
			return null;
		});
	}

	@AfterAll
	public static void stop() {
		CloudUi.stopCloud(stub);
	}

	@SuppressWarnings("unchecked")
	private static List<PatchPushClientMessage> unread() {
		return (List<PatchPushClientMessage>) new DSPService().getUnreadMessages(SERVICE_NUM).getObject();
	}

	@Test
	public void openingAMessageMarksItRead() throws Exception {
		List<PatchPushClientMessage> before = unread();
		assertTrue(before.size() > 0, "the cloud stand-in has unread messages for " + SERVICE_NUM);

		CloudUi.click(cic.root.getScene().lookup("#newsbVb"));
		VBox news = (VBox) cic.root.getScene().lookup("#newsShowVb");
		// The panel fills asynchronously, so the test polls until it holds one child per unread
		// message.
		waitFor(() -> news.getChildren().size() == before.size());
		Node first = AppTestSupport.runFx(() -> news.getChildren().get(0));
		assertEquals(before.get(0).getTitle(), AppTestSupport.runFx(() -> ((Label) first.lookup("#tLb")).getText()));

		CloudUi.click(first.lookup("#aGp"));
		// Each poll asks the cloud again; the count drops by one once the click has marked the
		// first message read.
		waitFor(() -> unread().size() == before.size() - 1);
		assertTrue(unread().stream().noneMatch(m -> m.getId().equals(before.get(0).getId())));
		// The opened message's node is restyled with a grey background once it is read.
		waitFor(() -> first.getStyle().contains("#dcdcdc"));
	}
}
