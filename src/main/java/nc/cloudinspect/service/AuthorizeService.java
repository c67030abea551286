/*
 * Decides whether the inspection service has expired and how many servers the imported licence
 * allows. checkExpired first gets the current time through getSysTime, either locally or from the
 * first selected app server whose agent answers. It then reads the version mark from
 * VersionService: the enterprise mark checks the imported licence for product code cloudInspect,
 * and anything else checks the last visited product's service end date. Both paths compare date
 * text with String.compareTo, which orders correctly only when both sides use the same fixed-width
 * layout. Results travel in ReturnMsgVO, where status 1 means the operation failed.
 */
package nc.cloudinspect.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import nc.cloudinspect.service.baseinfo.ProductInfoService;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.enums.Version;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.va.impl.pl.c.PISImpl;
import nc.cloudinspect.va.ui.pl.c.LicenceDialogHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 服务到期、系统时间及授权服务器数量。标准版以产品信息的服务截止日期为准，企业版以导入的云巡检授权为准。
 */
public class AuthorizeService {
	private Logger logger = LogManager.getLogger(getClass());

	// 云巡检授权的产品代码
	private static final String PRODUCT_CODE = "cloudInspect";

	/**
	 * 服务到期校验
	 * 
	 * @param fromServer
	 *            是否以服务端（已选择体检的应用服务器）时间为准，否则以本机时间为准
	 * @return JSON：status（1 已到期）、expiredate（"~" 无服务识别码）、type（1 授权）、leftdays、isTest
	 */
	public ReturnMsgVO checkExpired(boolean fromServer) {
		// Expiry can't be judged without a time, so a time failure ends the check with that
		// message prefixed.
		ReturnMsgVO rmv = this.getSysTime(fromServer);
		if (rmv.getStatus() == 1) {
			return new ReturnMsgVO(1, "服务到期校验失败！" + rmv.getMessage());
		}
		// getSysTime puts the time in the object as "yyyy-MM-dd HH:mm:ss" text; both paths below
		// compare against this string.
		String now = (String) rmv.getObject();
		JSONObject json = new JSONObject();
		try {
			String expiredate;
			boolean expired;
			// 启动时主界面控制器尚未就绪：版本标识取自VersionService，当前产品为最近访问的产品
			JSONObject version = (JSONObject) new VersionService().getVersion().getObject();
			// Only the exact enterprise mark selects the licence path. A null version object, or
			// any other mark, takes the standard path.
			if (version != null && StringUtils.equals(version.getString("mark"), Version.ENTERPRISE.getDesc())) {
				// 企业版：导入的云巡检授权，截止日期当天0点起到期
				JSONObject plc = LicenceDialogHelper.checkPlcNew(PRODUCT_CODE);
				expiredate = plc.getString("expiredate");
				// An empty expiredate means no usable imported licence, which fails the check
				// instead of counting as expired.
				if (StringUtils.isEmpty(expiredate)) {
					return new ReturnMsgVO(1, "服务到期校验失败！未获取到有效的云巡检授权，请导入云巡检授权后再使用。");
				}
				int leftdays = plc.getIntValue("leftdays");
				// Expired if the licence reports negative leftdays or now has reached expiredate;
				// because of >=, equal text already counts as expired.
				expired = leftdays < 0 || now.compareTo(expiredate) >= 0;
				// type 1 marks a licence-based result; the standard path writes 0.
				json.put("type", 1);
				json.put("leftdays", leftdays);
				json.put("isTest", plc.getBooleanValue("isTest"));
			} else {
				// 标准版：产品信息的服务截止日期（yyyy-MM-dd 23:59:59）
				rmv = new ProductInfoService().getLastVisitedProduct();
				// Failure to look up the product and a null product are reported separately, and
				// both end the check as a failure.
				if (rmv.getStatus() == 1) {
					return new ReturnMsgVO(1, "服务到期校验失败！" + rmv.getMessage());
				}
				ProductInfoVO product = (ProductInfoVO) rmv.getObject();
				if (product == null) {
					return new ReturnMsgVO(1, "服务到期校验失败！未获取到当前产品信息。");
				}
				// Only products with a service number have an end date. The others get expiredate
				// "~" and always count as expired.
				if (product.hasServiceNum()) {
					expiredate = product.getExpiredate();
					// Strict > here: at exactly the end time the service is still valid, unlike
					// the enterprise path.
					expired = now.compareTo(expiredate) > 0;
					// Whole days from now to expiredate, with part days dropped: 30 hours left
					// gives 1, and under 24 hours gives 0. Text that isn't "yyyy-MM-dd HH:mm:ss"
					// makes getDateSpace throw IllegalArgumentException, which the catch below
					// reports.
					json.put("leftdays", DateUtils.getDateSpace(now, expiredate));
				} else {
					// 无服务识别码注册的产品
					expiredate = "~";
					expired = true;
				}
				json.put("type", 0);
			}
			// This status means expired (1) or not (0); the ReturnMsgVO status only tells whether
			// the check itself ran.
			json.put("status", expired ? 1 : 0);
			json.put("expiredate", expiredate);
		} catch (Exception e) {
			logger.error("【服务到期校验错误】-" + e.getMessage(), e);
			return new ReturnMsgVO(1, "服务到期校验失败！" + StringUtils.getExceptionMsg(e));
		}
		return new ReturnMsgVO(0, "服务到期校验成功！", json);
	}

	/**
	 * 获取系统时间（yyyy-MM-dd HH:mm:ss）
	 * 
	 * @param fromServer
	 *            是否取服务端时间：依次询问已选择体检的应用服务器，未选择应用服务器时取本机时间
	 * @return 系统时间
	 */
	@SuppressWarnings("unchecked")
	public ReturnMsgVO getSysTime(boolean fromServer) {
		if (!fromServer) {
			return new ReturnMsgVO(0, "获取系统时间成功！", DateUtils.getDateString());
		}
		ReturnMsgVO rmv = new ServerService().getInspectAPPServerList();
		if (rmv.getStatus() == 1) {
			return new ReturnMsgVO(1, "获取系统时间失败！" + rmv.getMessage());
		}
		List<ServerVO> serverList = (List<ServerVO>) ((JSONObject) rmv.getObject()).get("APPServerList");
		// With no app servers selected, it falls back to local time by calling itself with false.
		if (serverList.isEmpty()) {
			return this.getSysTime(false);
		}
		// Reads the ultimate flag through the static CloudInspect.cloudInspectController, so that
		// controller must already be set when fromServer is true.
		boolean isUltimate = CloudInspect.cloudInspectController.getIsUltimate();
		String errMsg = null;
		// Servers are tried in list order. The first one that both connects and returns a time
		// supplies the result, and the rest are not contacted.
		for (ServerVO server : serverList) {
			AgentService agentService = new AgentService(server.getServerip(), server.getAgentport());
			rmv = isUltimate ? agentService.isConnectedUltimate() : agentService.isConnected(server.getNchome());
			if (rmv.getStatus() == 0) {
				// The object returned by the connection check is passed to getServerTime as a
				// String.
				rmv = agentService.getServerTime((String) rmv.getObject());
				if (rmv.getStatus() == 0) {
					return new ReturnMsgVO(0, "获取系统时间成功！", rmv.getObject());
				}
			}
			// Each failure overwrites errMsg, so the final message reports only the last server
			// tried.
			errMsg = rmv.getMessage();
		}
		return new ReturnMsgVO(1, "获取系统时间失败！" + errMsg);
	}

	/**
	 * 获取授权服务器数量：导入的云巡检授权中的PLN
	 * 
	 * @return 授权服务器数量（Integer）
	 */
	public ReturnMsgVO getAuthorizeServerNum() {
		try {
			// PLN is taken from the licence info for product code cloudInspect.
			String pln = new PISImpl().getLicMsg(PRODUCT_CODE).getPln();
			if (StringUtils.isBlank(pln)) {
				return new ReturnMsgVO(1, "获取授权服务器数量失败！未获取到有效的云巡检授权，请导入云巡检授权后再使用。");
			}
			// The text is trimmed before parsing. Non-numeric text throws NumberFormatException,
			// which the catch below turns into a failure.
			return new ReturnMsgVO(0, "获取授权服务器数量成功！", Integer.valueOf(pln.trim()));
		} catch (Exception e) {
			logger.error("【授权服务器数量获取错误】-" + e.getMessage(), e);
			return new ReturnMsgVO(1, "获取授权服务器数量失败！" + StringUtils.getExceptionMsg(e));
		}
	}
}
