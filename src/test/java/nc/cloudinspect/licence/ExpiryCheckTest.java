/*
 * Registers a product with a chosen expiredate, makes it the current product on the FX thread, and
 * reads the JSON AuthorizeService.checkExpired returns. A past date gives status 1, and
 * systemInspect then refuses with a message quoting that date. A date 20 days ahead gives status 0
 * and leftdays 20. The product current before the class is restored afterwards, and both test
 * products are deleted.
 */
package nc.cloudinspect.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.service.AuthorizeService;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.enums.InspectType;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.controller.CloudInspectController;

/**
 * The service expiry check of the standard edition (AuthorizeService.checkExpired) on the current product, and the
 * inspection it refuses once the product is past its expiredate.
 */
public class ExpiryCheckTest {

	private static CloudInspectController cic;
	private static ProductInfoVO before;
	private static ProductInfoService service = new ProductInfoService();

	@BeforeAll
	public static void start() throws Exception {
		cic = AppTestSupport.startApp();
		// Kept so restore can put the user's product back after the tests replace it.
		before = cic.getCurrProductInfo();
	}

	@AfterAll
	public static void restore() throws Exception {
		service.delProductByServicenum("EXPPAST01");
		service.delProductByServicenum("EXPFUTURE01");
		// Null when no product was current at start; then only the deletions run.
		if (before != null) {
			service.updateLastVisited(before);
			AppTestSupport.runFx(() -> {
				cic.setCurrProductInfo(before);
				return null;
			});
		}
	}

	/**
	 * Status 0 on the ReturnMsgVO only says the check ran; whether the product is expired is the
	 * JSON's own status field.
	 */
	private static JSONObject checkAs(String serviceNum, String expiredate) throws Exception {
		ProductInfoVO vo = new ProductInfoVO();
		vo.setServicenum(serviceNum);
		vo.setServicepwd(EncodeUtils.encode("pwd"));
		vo.setCustomername("到期测试客户");
		vo.setProductname("NC65");
		vo.setServiceorgan("~");
		vo.setExpiredate(expiredate);
		vo.setLastvisited("Y");
		vo.setAutoupload("Y");
		assertEquals(0, service.regProduct(vo).getStatus());
		AppTestSupport.runFx(() -> {
			cic.setCurrProductInfo(vo);
			return null;
		});
		ReturnMsgVO rmv = new AuthorizeService().checkExpired(false);
		assertEquals(0, rmv.getStatus(), rmv.getMessage());
		return (JSONObject) rmv.getObject();
	}

	@Test
	public void pastExpiredateIsExpiredAndRefusesInspection() throws Exception {
		JSONObject json = checkAs("EXPPAST01", "2020-01-31 23:59:59");
		assertEquals(1, json.getIntValue("status"));
		assertEquals("2020-01-31 23:59:59", json.getString("expiredate"));

		ReturnMsgVO rmv = cic.getService().systemInspect(InspectType.ALL.ordinal());
		assertEquals(1, rmv.getStatus());
		assertTrue(rmv.getMessage().startsWith("您的标准客户成功服务已于【2020-01-31 23:59:59】截止"), rmv.getMessage());
	}

	@Test
	public void futureExpiredateIsNotExpired() throws Exception {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 20);
		// Today plus 20 days at 23:59:59, for example 2 days in the month plus 20 giving day 22,
		// must count as exactly 20 days left.
		String expiredate = DateUtils.getDateString("yyyy-MM-dd", cal.getTime()) + " 23:59:59";
		JSONObject json = checkAs("EXPFUTURE01", expiredate);
		assertEquals(0, json.getIntValue("status"));
		assertEquals(expiredate, json.getString("expiredate"));
		assertEquals(20, json.getIntValue("leftdays"));
	}
}
