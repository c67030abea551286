package nc.cloudinspect;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.CloudInspectStart;
import nc.cloudinspect.ui.controller.CloudInspectController;
import nc.cloudinspect.ui.patch.utils.PropertiesOptUtils;

/**
 * Starts the program once per test JVM, as CloudInspect.main does (CloudInspectStart on the FX thread),
 * and runs code on the FX thread.
 */
public final class AppTestSupport {
	public static final String SAMPLE_SERVICENUM = "CI2026000001";
	private static boolean started;

	private AppTestSupport() {
	}

	public static synchronized CloudInspectController startApp() throws Exception {
		if (!started) {
			// every test JVM starts in online mode, whatever an earlier test answered
			PropertiesOptUtils.writeProperties(CloudInspect.configPath, "connectcloud", "true");
			Platform.startup(() -> {
			});
			Platform.setImplicitExit(false);
			started = true;
			runFx(() -> {
				new CloudInspectStart().start(new Stage());
				return null;
			});
		}
		return CloudInspect.cloudInspectController;
	}

	/**
	 * The cloud stand-in's sample product (stubs/cloud-data/products/CI2026000001.json), saved locally once in the
	 * shape a registration saves it; answers the stored row.
	 */
	public static ProductInfoVO sampleProduct() {
		ProductInfoService products = new ProductInfoService();
		if (products.getProductByServicenum(SAMPLE_SERVICENUM).getObject() == null) {
			ProductInfoVO product = new ProductInfoVO();
			product.setServicenum(SAMPLE_SERVICENUM);
			product.setServicepwd(EncodeUtils.encode("Cloud@2026"));
			product.setCustomername("示例制造有限公司");
			product.setServiceorgan("示例服务组织");
			product.setProductname("NC6.5");
			product.setUmpprojectpk("UMP2026000001");
			product.setExpiredate(DateUtils.getDateString("yyyy", new Date(System.currentTimeMillis() + 400L * 86400000L)) + "-12-31 23:59:59");
			product.setLinkman("张三");
			product.setLinkphone("13800000000");
			product.setLinkmail("zhangsan@example.com");
			product.setAutoupload("Y");
			ReturnMsgVO rmv = products.regProduct(product);
			if (rmv.getStatus() != 0) {
				throw new IllegalStateException(rmv.getMessage());
			}
		}
		return (ProductInfoVO) products.getProductByServicenum(SAMPLE_SERVICENUM).getObject();
	}

	public static <T> T runFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(120, TimeUnit.SECONDS);
	}
}
