package nc.cloudinspect.va.vo.licence;

import java.io.Serializable;

import lombok.Data;

/**
 * A product licence as PLSImpl builds it: the licence file content, the time of the lookup, this
 * machine's MAC list and the stored PLN.
 */
@Data
public class LicenceRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private String d;// 授权文件内容

	private Long t;// 查询时间

	private String k;// 本机MAC地址列表

	private String pln;// PLN

	public String getLicenseData() {
		return d;
	}

	/**
	 * LicenseVerifier looks the licence key up in this text.
	 */
	public String getKeys() {
		return k;
	}
}
