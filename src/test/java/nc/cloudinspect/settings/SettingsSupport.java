package nc.cloudinspect.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import nc.cloudinspect.AppTestSupport;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.ui.controller.CloudInspectController;

/**
 * Starts the program and makes a product registered through the program's own service the current one, as the
 * settings pages need it (service number, product version).
 */
final class SettingsSupport {
	static final String SERVICENUM = "SETTEST0001";
	/** Matches the product version of the agent and ERP database stand-ins (6.5). */
	static final String PRODUCT = "NC6.5";

	private SettingsSupport() {
	}

	static CloudInspectController currentProduct() throws Exception {
		CloudInspectController ctl = AppTestSupport.startApp();
		ProductInfoService service = new ProductInfoService();
		ProductInfoVO vo = (ProductInfoVO) service.getProductByServicenum(SERVICENUM).getObject();
		if (vo == null) {
			vo = new ProductInfoVO();
			vo.setServicenum(SERVICENUM);
			vo.setServicepwd("");
			vo.setCustomername("设置测试客户");
			vo.setProductname(PRODUCT);
			vo.setExpiredate("2099-12-31 23:59:59");
			vo.setAutoupload("N");
			assertEquals(0, service.regProduct(vo).getStatus());
		}
		ProductInfoVO product = vo;
		AppTestSupport.runFx(() -> {
			ctl.setCurrProductInfo(product);
			return null;
		});
		return ctl;
	}
}
