/*
 * Gathers product and licence information for the client side. genRequest packs the caller's form
 * map and the MAC of a named network interface into a ContactRecord. getLicMsg reads the stored
 * licence through PLSImpl and reduces it to end time, place and PLN. The remaining methods either
 * hand company and database work to a new PISDMO or read plain-text config files from the working
 * directory. Apart from the logger, no state is kept between calls, and each call builds its own
 * helpers.
 */
package nc.cloudinspect.va.impl.pl.c;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.ui.utils.MacUtils;
import nc.cloudinspect.va.bs.pl.pub.Base64;
import nc.cloudinspect.va.itf.pl.c.IPIS;
import nc.cloudinspect.va.itf.pl.c.IPLS;
import nc.cloudinspect.va.vo.licence.LicenceRecord;
import nc.cloudinspect.va.vo.licence.LicenseVerifier;
import nc.cloudinspect.va.vo.pl.pub.ContactRecord;
import nc.cloudinspect.va.vo.pl.pub.LicenceMsgVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 产品信息获取实现
 */
public class PISImpl implements IPIS {

	private Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * 获取发送的申请授权信息
	 *
	 * @param plcMap
	 * @return
	 * @throws Exception
	 */
	@Override
	public ContactRecord genRequest(Map<String, String> plcMap) throws Exception {

		// Each field is copied straight from plcMap by key, so a key the map lacks leaves that
		// field null, and $0k is null when the MAC lookup fails.
		ContactRecord contact = new ContactRecord();
		contact.set$0d(DateUtils.getDateString());// 客户端本地时间
		contact.set$0k(getNcSystemId(plcMap.get("net")));// 此处为mac地址
		contact.set$0p(plcMap.get("p"));
		contact.setCp(plcMap.get("cp"));
		contact.setCc(plcMap.get("cc"));
		contact.setCn(plcMap.get("cn"));
		contact.set$0pln(plcMap.get("offlineNum"));// PLN
		contact.set$tg(plcMap.get("usePlace"));// 使用地点
		contact.setUt(plcMap.get("endtime"));// 到期时间
		contact.setPer(plcMap.get("userName")); // 用户姓名
		contact.setPho(plcMap.get("phoneNum")); // 电话号码
		contact.setMail(plcMap.get("umail"));// 电子邮件
		contact.setRem(plcMap.get("remark")); // 备注

		return contact;
	}

	/**
	 * Looks up the MAC of the interface named net. Any lookup failure is logged and returned as
	 * null rather than thrown, so callers such as genRequest must accept a null id.
	 */
	@Override
	public String getNcSystemId(String net) throws Exception {

		try {

			return MacUtils.getMacByNetName(net);

		} catch (Exception e) {

			logger.error(e.getMessage(), e);

			return null;
		}

	}

	/**
	 * Unlike getCorpMsgByDBMsg, failures here are logged and reported as null, not rethrown with
	 * the original as cause.
	 */
	@Override
	public List<String> getCorpMsg() throws Exception {

		try {

			PISDMO d = new PISDMO();

			return d.getCorpMsg();

		} catch (Exception e) {

			logger.error(e.getMessage(), e);

			return null;
		}

	}

	@Override
	public List<String> getCorpMsgByDBMsg(List<String> dialogList) throws Exception {

		try {
			PISDMO d = new PISDMO();
			return d.getCorpMsgByDBMsg(dialogList);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new Exception("获取公司信息时报错！\n" + e.toString(), e);
		}

	}

	@Override
	public List<String> getCreateProductCodes() throws Exception {

		List<String> productCodes = new ArrayList<String>();
		BufferedReader reader = null; // 文件流，用于读取数据
		try {

			// 读取文件
			File file = new File("productcodes.conf");
			// The path is relative, so the file is looked up in the process working directory. A
			// missing file fails here and surfaces as the wrapped exception below.
			reader = new BufferedReader(new FileReader(file));
			String tempString = null;
			// 一次读取一行，直到读入null为文件结束
			while ((tempString = reader.readLine()) != null) {
				// Lines are trimmed and blank ones skipped, while file order and duplicates are
				// kept; a file holding "A", "", " B " yields [A, B].
				if (!"".equals(tempString.trim())) {
					productCodes.add(tempString.trim());
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new Exception("获取生成公司信息的产品编码时报错！\n" + e.toString(), e);
		} finally {
			FileUtils.closeBufferedReader(reader); // 关闭文件流
		}

		return productCodes;
	}

	@Override
	public List<String> getHidePlnCodes() throws Exception {

		List<String> hidePlnCodes = new ArrayList<String>();
		BufferedReader reader = null; // 文件流，用于读取数据
		try {

			// 读取文件
			File file = new File("plncodes.conf");
			// Read the same way as productcodes.conf: trimmed, non-blank lines in file order.
			reader = new BufferedReader(new FileReader(file));
			String tempString = null;
			// 一次读取一行，直到读入null为文件结束
			while ((tempString = reader.readLine()) != null) {
				if (!"".equals(tempString.trim())) {
					hidePlnCodes.add(tempString.trim());
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new Exception("获取显示授权数的产品编码时报错！\n" + e.toString(), e);
		} finally {

			FileUtils.closeBufferedReader(reader); // 关闭文件流
		}

		return hidePlnCodes;
	}

	@Override
	public void deleteDbInfo(String info) throws Exception {

		try {

			PISDMO d = new PISDMO();

			d.deleteDbInfo(info);

		} catch (Exception e) {

			logger.error(e.getMessage(), e);

			throw new Exception("删除数据库信息中间表时报错！\n" + e.toString(), e);
		}

	}

	@Override
	public LicenceMsgVO getLicMsg(String productCode) throws Exception {

		LicenceMsgVO licenceMsgVO = new LicenceMsgVO();
		IPLS licService = new PLSImpl();
		try {

			// queryProductLicence returns null both when no row exists and when it fails
			// internally, for instance when no MAC is found. Either case lands here and yields an
			// empty LicenceMsgVO.
			LicenceRecord record = licService.queryProductLicence(productCode);
			if (record == null) {
				return new LicenceMsgVO();
			} else {
				ContactRecord contact = LicenseVerifier.parseLicenseData(record.getD());
				String pln = null;
				if (record.getPln() != null) { // PLN不为空
					// The stored PLN is Base64 text: it is trimmed, decoded from its ASCII bytes,
					// and only the characters after the first 31 are kept. A decoded value shorter
					// than 31 characters makes substring throw, and the error is rethrown below.
					pln = new String(Base64.decode(record.getPln().trim().getBytes("ASCII"))).substring(31);
				}
				licenceMsgVO.setEndTime(contact.get$1d());
				licenceMsgVO.setTg(contact.get$tg());
				licenceMsgVO.setPln(pln);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new Exception("获取授权信息时报错！\n" + e.getMessage(), e);
		}

		return licenceMsgVO;
	}

	@Override
	public Map<String, String> getUsedProduct() throws Exception {

		Map<String, String> proMap = new HashMap<String, String>();
		Map<String, String> propertiesMap;
		String[] value = null;
		try {
			String path = "productname.properties";
			PISDMO d = new PISDMO();
			propertiesMap = d.getPropertiesFileData(path);
			List<String> proNames = d.getDBProductVersions(); // 获取数据库中的产品名称信息
			// Only property keys that also appear in the database list are kept. Each kept value
			// is split on a literal pipe, so "CODE|Name" becomes CODE -> Name, and a value without
			// a pipe throws when value[1] is read.
			for (String key : propertiesMap.keySet()) {
				if (proNames.contains(key)) {
					value = propertiesMap.get(key).split("[|]");
					proMap.put(value[0], value[1]);
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new Exception("获取已安装的工具信息时报错：" + e.getMessage(), e);
		}

		return proMap;

	}

}
