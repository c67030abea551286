/*
 * Declares product licence operations: importing a licence key with a type and info string,
 * querying or creating a LicenceRecord by product code, and adding a column.
 */
package nc.cloudinspect.va.itf.pl.c;

import nc.cloudinspect.va.vo.licence.LicenceRecord;

public interface IPLS {
	
	public Boolean impProductLicKey(String licenseKey, String type, String info) throws Exception;
	
	public LicenceRecord queryProductLicence(String productCode) throws Exception;
	
	public LicenceRecord createProductLicence(String productCode, String corpId, String corpCode) throws Exception;
	
	public void addPlnColumn() throws Exception;
}
