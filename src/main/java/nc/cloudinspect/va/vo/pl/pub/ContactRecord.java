package nc.cloudinspect.va.vo.pl.pub;

/**
 * The fields of L under the names LicenseFileHandler and LicenseVerifier use. Request side ($0):
 * date, product, key and PLN; licence side ($1): date, product code and licence key; $tg is the
 * trial tag on both sides.
 */
public class ContactRecord extends L {

	private static final long serialVersionUID = 1L;

	public String getRequestData() {
		return get$0d();
	}

	public String getRequestProduct() {
		return get$0p();
	}

	public String getRequestKey() {
		return get$0k();
	}

	public String getProductLine() {
		return get$0pln();
	}

	public String getTrialTag() {
		return get$tg();
	}

	public void setTrialTag(String trialTag) {
		set$tg(trialTag);
	}

	public String getDate() {
		return get$1d();
	}

	public void setDate(String date) {
		set$1d(date);
	}

	public String getProductCode() {
		return get$1p();
	}

	public void setProductCode(String productCode) {
		set$1p(productCode);
	}

	public String getLicenseKey() {
		return get$1k();
	}

	public void setLicenseKey(String licenseKey) {
		set$1k(licenseKey);
	}
}
