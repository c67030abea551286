/*
 * Declares the service operations the licence UI relies on. They build a ContactRecord from a
 * string map, read system ids and lists of codes, delete stored info for a pln and fetch its
 * LicenceMsgVO. Cltt reaches it through PISImpl, calling deleteDbInfo after a successful import
 * and getLicMsg in getPln.
 */
package nc.cloudinspect.va.itf.pl.c;

import java.util.List;
import java.util.Map;

import nc.cloudinspect.va.vo.pl.pub.ContactRecord;
import nc.cloudinspect.va.vo.pl.pub.LicenceMsgVO;

public interface IPIS {

	public ContactRecord genRequest(Map<String, String> plcMap) throws Exception;

	public String getNcSystemId(String corpId) throws Exception;

	public List<String> getCorpMsg() throws Exception;
	
	public List<String> getCorpMsgByDBMsg(List<String> topcode) throws Exception;

	public List<String> getCreateProductCodes() throws Exception;

	public List<String> getHidePlnCodes() throws Exception;

	public void deleteDbInfo(String pln) throws Exception;

	/**
	 * Cltt.getPln dereferences the result straight away, so a null return surfaces there as a
	 * NullPointerException.
	 */
	public LicenceMsgVO getLicMsg(String pln) throws Exception;
	
	public Map<String, String> getUsedProduct() throws Exception;
}
