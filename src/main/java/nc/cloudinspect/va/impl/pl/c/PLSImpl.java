/*
 * Service layer over PLSDMO that turns failures into return values: imports report false, queries
 * and record creation report null, and only addPlnColumn rethrows. queryProductLicence and
 * createProductLicence both wrap licence data and PLN in a LicenceRecord with the current time and
 * the local MAC list. Of the two, only queryProductLicence reads the stored row.
 */
package nc.cloudinspect.va.impl.pl.c;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import nc.cloudinspect.ui.utils.MacUtils;
import nc.cloudinspect.va.itf.pl.c.IPLS;
import nc.cloudinspect.va.vo.licence.LicenceRecord;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 许可服务实现
 */
public class PLSImpl implements IPLS {

	private Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * 导入产品授权
	 *
	 * @param productCode
	 * @param licData
	 * @param pln
	 * @throws Exception
	 */
	@Override
	public Boolean impProductLicKey(String productCode, String licData, String pln) throws Exception {

		// Any failure from the delete or insert is logged and reported as false rather than
		// thrown.
		try {

			PLSDMO dmo = new PLSDMO();
			dmo.impProductLicKey(productCode, licData, pln);

			return true;

		} catch (Exception e) {

			logger.error(e.getMessage(), e);

			return false;
		}

	}

	/**
	 * 获取产品授权
	 *
	 * @param productCode
	 * @return
	 * @throws Exception
	 */
	@Override
	public LicenceRecord queryProductLicence(String productCode) throws Exception {

		try {

			// 获取Mac地址
			List<String> macList = MacUtils.getMacList();
			// The exception thrown for an empty MAC list is caught below, so it ends as null, the
			// same result as a product with no stored row.
			if (macList.isEmpty()) { // 如果没有获取到本机的MAC地址
				throw new Exception("获取本机网卡信息及MAC地址发生异常！");
			}

			// The MAC list is rendered with Arrays.toString, so two addresses m1 and m2 become
			// "[m1, m2]". The timestamp is the current time in epoch milliseconds.
			String macInfo = Arrays.toString(macList.toArray(new String[macList.size()]));
			Long timestamp = new Date().getTime();

			PLSDMO dmo = new PLSDMO();
			String[] plMsg = dmo.queryLicData(productCode);
			if (plMsg == null || plMsg.length <= 0) {
				return null;
			}

			LicenceRecord record = new LicenceRecord();
			record.setD(plMsg[0]);
			record.setT(timestamp);
			record.setK(macInfo);
			record.setPln(plMsg[1]);

			return record;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}

	}

	/**
	 * 创建产品授权
	 *
	 * @param productCode
	 * @param lic
	 * @param pln
	 * @return
	 * @throws Exception
	 */
	@Override
	public LicenceRecord createProductLicence(String productCode, String lic, String pln) throws Exception {

		try {

			// 获取Mac地址
			List<String> macList = MacUtils.getMacList();
			if (macList.isEmpty()) { // 如果没有获取到本机的MAC地址
				throw new Exception("获取本机网卡信息及MAC地址发生异常！");
			}

			String macInfo = Arrays.toString(macList.toArray(new String[macList.size()]));
			Long timestamp = new Date().getTime();
			LicenceRecord record = null;

			// No database access happens here, and a null or empty lic gives null instead of a
			// record.
			if (lic != null && lic.length() > 0) {
				record = new LicenceRecord();
				record.setD(lic);
				record.setT(timestamp);
				record.setK(macInfo);
				record.setPln(pln);
				return record;
			} else {
				return null;
			}

		} catch (Exception e) {

			logger.error(e.getMessage(), e);

			return null;
		}

	}

	/**
	 * 增加【PLN】字段
	 *
	 * @throws Exception
	 */
	@Override
	public void addPlnColumn() throws Exception {

		try {

			PLSDMO dmo = new PLSDMO();
			// Checking first keeps the alter statement from running on a table that already has
			// PLN. A failed check counts as the column being absent.
			if (!dmo.isExistsPlnColumn()) { // 未检索到【PLN】字段
				dmo.addPlnColumn(); // 增加【PLN】字段
			}

		} catch (Exception e) {

			logger.error(e.getMessage(), e);

			throw new Exception(e.getMessage(), e);

		}

	}

}
