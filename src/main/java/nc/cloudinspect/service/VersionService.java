/*
 * Reports the client's version. getCurrentVersion loads the version bean from config/version.xml.
 * getVersion builds on it by adding the edition read from config/config.properties, and returns
 * version, versionDate and mark as JSON. AuthorizeService compares that mark against
 * Version.ENTERPRISE's text to choose how it checks expiry.
 */
package nc.cloudinspect.service;

import com.alibaba.fastjson.JSONObject;

import nc.cloudinspect.service.enums.Version;
import nc.cloudinspect.service.utils.ConfigureParserUtils;
import nc.cloudinspect.service.vo.CurrentVersionVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.patch.utils.PropertiesOptUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 客户端版本信息：版本号读自 config/version.xml，版本标识（标准版/企业版）读自 config/config.properties 的 edition
 */
public class VersionService {
	private Logger logger = LogManager.getLogger(getClass());
	public static final String VERSION_FILE = "config/version.xml";

	/**
	 * 获取当前版本VO
	 */
	public ReturnMsgVO getCurrentVersion() {
		try {
			// Any failure while loading or mapping the XML is caught and returned as status 1 with
			// the exception text.
			CurrentVersionVO vo = new ConfigureParserUtils(VERSION_FILE).LoadBeanFromXml(CurrentVersionVO.class, null);
			return new ReturnMsgVO(0, "当前版本获取成功！", vo);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return new ReturnMsgVO(1, "当前版本获取失败！" + e.getMessage());
		}
	}

	/**
	 * 获取版本号、版本日期及版本标识
	 */
	public ReturnMsgVO getVersion() {
		ReturnMsgVO rmv = this.getCurrentVersion();
		// A load failure is passed on unchanged, so callers get the original message.
		if (rmv.getStatus() == 1) {
			return rmv;
		}
		CurrentVersionVO vo = (CurrentVersionVO) rmv.getObject();
		String edition = PropertiesOptUtils.getValueByKey("config/config.properties", "edition");
		// Only the exact text ENTERPRISE (the enum constant's name) selects the enterprise
		// edition. A missing key, different letter case or any other value gives the standard
		// edition.
		Version version = Version.ENTERPRISE.name().equals(edition) ? Version.ENTERPRISE : Version.STANDARD;
		JSONObject json = new JSONObject();
		json.put("version", vo.getVersion());
		json.put("versionDate", vo.getVersionDate());
		// mark holds the Chinese display text, not the constant name, so comparisons must use
		// getDesc().
		json.put("mark", version.getDesc());
		return new ReturnMsgVO(0, "版本获取成功！", json);
	}
}
