/*
 * Client side of one remote agent, reached over HTTP at the ip and port given to the constructor;
 * every call returns a ReturnMsgVO with a status, a message and a payload. isConnected or
 * isConnectedUltimate must run first, since they trade a client RSA public key for the agent's
 * public key, the agentPubKey that later calls use to AES-encrypt their query parameters. Each
 * call also makes its own key pair, so the agent's reply is RSA-decrypted with that call's private
 * key. Most patch, module and cluster work is passed to a UMPService that shares the same
 * HttpClient. Uninstalling runs getReferencePatchs and then uninstallPatchs, with patch records
 * cached by patch pk.
 */
package nc.cloudinspect.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galnovex.sop.patch.client.cloudsyn.dto.CloudSyncingRequestVO;
import com.galnovex.sop.patch.client.cloudsyn.dto.CloudSyncingResponseVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.baseinfo.ServerService;
import nc.cloudinspect.service.encrypt.CryptHelper;
import nc.cloudinspect.service.enums.FileModulesEnum;
import nc.cloudinspect.service.enums.PatchAction;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.enums.ServerType;
import nc.cloudinspect.service.http.HttpClient;
import nc.cloudinspect.service.task.DelRenationTask;
import nc.cloudinspect.service.task.DeleteSnapshotFileTask;
import nc.cloudinspect.service.task.PatchRecordUpdateTask;
import nc.cloudinspect.service.task.RenationConsistentTask;
import nc.cloudinspect.service.task.RollBackPreCheckTask;
import nc.cloudinspect.service.task.RollBackTask;
import nc.cloudinspect.service.umpvo.InstalledModuleVO;
import nc.cloudinspect.service.umpvo.MasterSettingProp;
import nc.cloudinspect.service.umpvo.NodeInfo;
import nc.cloudinspect.service.umpvo.PatchActionRecordVO;
import nc.cloudinspect.service.umpvo.PatchVO;
import nc.cloudinspect.service.umpvo.RPatchVO;
import nc.cloudinspect.service.umpvo.RenationVO;
import nc.cloudinspect.service.utils.AES256Utils;
import nc.cloudinspect.service.utils.ASCComparable;
import nc.cloudinspect.service.utils.CacheUtils;
import nc.cloudinspect.service.utils.DESCComparable;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.utils.ExceptionUtils;
import nc.cloudinspect.service.utils.RSAUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.utils.UMPFileDir;
import nc.cloudinspect.service.vo.CryptVO;
import nc.cloudinspect.service.vo.CurrentVersionVO;
import nc.cloudinspect.service.vo.EnvConfigModuleInfoVO;
import nc.cloudinspect.service.vo.EnvConfigServerInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.utils.Builder;
import nc.cloudinspect.ui.utils.Director;
import nc.cloudinspect.ui.utils.ExcelBiulder;
import nc.cloudinspect.ui.utils.ServerCheckUtils;
import nc.cloudinspect.ui.vo.DetectResultVO;
import nc.cloudinspect.ui.vo.PatchRecordTableVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tools.ant.util.FileUtils;
import org.ehcache.Cache;

public class AgentService{
	
	private Logger logger = LogManager.getLogger(this.getClass());
	
	/**
	 * Built once in the constructor and handed to every UMPService created here, so all delegated
	 * calls go to the same agent address as the direct calls.
	 */
	private HttpClient http;
	
	private String ip;
	private String port;

	public AgentService(String ip,String port) {
		this.ip = ip;
		this.port = port;
		this.http = HttpClient.getInstance("http://" + ip + ":" + port + "/", "service/");
	}

	/**
	 * 检查服务端是否连接正常、RSA协商
	 * @param nchome
	 * @return
	 */
	public ReturnMsgVO isConnected(String nchome) {
		ReturnMsgVO rmv = null;
		// The message names the agent's ip and port so a failed handshake can be told apart when
		// several agents are probed in turn, as getServerInfos does.
		String errMsg = "服务端【"+ip+":"+port+"】连接失败";
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			// The key pair is new for each call. Its public half tells the agent how to encrypt
			// the reply, and its private half stays in keyMap to decrypt it.
			Map<String, Object> keyMap = RSAUtils.genKeyPair();
			String clientPubKey = RSAUtils.getPublicKey(keyMap);
			
			// No agent key exists yet at this point, so the values only go through EncodeUtils and
			// URL encoding; every later call AES-encrypts with the agent key instead.
			params.put("param1", URLEncoder.encode(EncodeUtils.encode(clientPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(EncodeUtils.encode(nchome),"UTF-8"));
			JSONObject result = http.readJSONObject("serverconnect", "GET", params);
			Integer code = result.getInteger("code");
			// Any code other than 200 is a failure whose text is the response's message field. An
			// exception, such as a refused connection, an unparsable reply or a missing code,
			// lands in the catch and yields the hint about starting the agent and opening the
			// port.
			if(code == 200) {
				String agentPubKey = result.getString("data");
				// The agent sends its own public key encrypted with this call's public key, so
				// only this keyMap's private key can recover it. The plain key is put in the
				// object slot of the result, and callers pass it on as agentPubKey.
				agentPubKey = RSAUtils.decryptDataOnJava(agentPubKey, RSAUtils.getPrivateKey(keyMap));
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,null,agentPubKey);
			}else {
				String msg = result.getString("message");
				logger.debug(errMsg+"："+msg);
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,msg);
			}
		}catch (Exception e) {
			logger.debug(errMsg+"："+e.getMessage(),e);
			rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,errMsg+"！请检查服务端是否已启动，端口访问权限是否已开通！");
		}
		return rmv;
	}
	
	/**
	 * 检查YonBIP旗舰版服务端是否连接正常、RSA协商
	 * @return
	 */
	public ReturnMsgVO isConnectedUltimate() {
		ReturnMsgVO rmv = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> keyMap = RSAUtils.genKeyPair();
			String clientPubKey = RSAUtils.getPublicKey(keyMap);
			
			params.put("param1", URLEncoder.encode(EncodeUtils.encode(clientPubKey),"UTF-8"));
			// Same handshake as isConnected, but it sends only the client key and no product
			// directory, and it goes to the "serverconnectult" endpoint.
			JSONObject result = http.readJSONObject("serverconnectult", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String agentPubKey = result.getString("data");
				// The agent key recovered here plays the same role as the one from isConnected for
				// the Ultimate-variant calls further down.
				agentPubKey = RSAUtils.decryptDataOnJava(agentPubKey, RSAUtils.getPrivateKey(keyMap));
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,null,agentPubKey);
			}else {
				String msg = result.getString("message");
				logger.debug("服务端连接失败："+msg);
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,msg);
			}
		}catch (Exception e) {
			logger.debug("服务端连接失败："+e.getMessage(),e);
			rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,"服务端连接失败！请检查服务端是否已启动，端口访问权限是否已开通！");
		}
		return rmv;
	}
	
	/**
	 * 检查服务端是否存在配置信息
	 * @param agentPubKey
	 * @param nchome
	 * @return
	 */
	public ReturnMsgVO checkConfigExists(String agentPubKey,String nchome) {
		ReturnMsgVO rmv = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> keyMap = RSAUtils.genKeyPair();
			String clientPubKey = RSAUtils.getPublicKey(keyMap);
			
			//AES加密
			params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("servercheckconfig", "GET", params);
			Integer code = result.getInteger("code");
			// The agent answers only with a status code, so on success the result has no object
			// and the private key is never used.
			if(code == 200) {
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS);
			}else {
				String msg = result.getString("message");
				logger.error("检查是否存在配置信息失败："+msg);
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,msg);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,ExceptionUtils.getMaskMessage(e));
		}
		return rmv;
	}
	
	/**
	 * 检查服务端内网IP
	 * @param agentPubKey
	 * @param lanIP
	 * @return
	 */
	public ReturnMsgVO checkLanIP(String agentPubKey,String lanIP) {
		ReturnMsgVO rmv = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> keyMap = RSAUtils.genKeyPair();
			String clientPubKey = RSAUtils.getPublicKey(keyMap);
			
			//AES加密
			params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(lanIP, agentPubKey),"UTF-8"));
			// Same request shape as checkConfigExists; only the second parameter (the LAN IP) and
			// the endpoint differ, and success again carries no payload.
			JSONObject result = http.readJSONObject("checklanip", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS);
			}else {
				String msg = result.getString("message");
				logger.error("检查内网IP失败："+msg);
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,msg);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,ExceptionUtils.getMaskMessage(e));
		}
		return rmv;
	}
	
	/**
	 * 获取服务端配置信息
	 * @param nchome
	 * @return
	 */
	public ReturnMsgVO getServerConfigs(String agentPubKey,String prodVersion,String serverip,String nchome) {
		ReturnMsgVO rmv = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> keyMap = RSAUtils.genKeyPair();
			
			String clientPubKey = RSAUtils.getPublicKey(keyMap);
			
			//AES加密
			params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(prodVersion, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(serverip, agentPubKey),"UTF-8"));
			params.put("param4", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			// Four encrypted parameters, in this order: client key, product version, server IP and
			// product directory. The agent reads them by position as param1 to param4.
			JSONObject result = http.readJSONObject("serverconfig", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				data = RSAUtils.decryptDataOnJava(data, RSAUtils.getPrivateKey(keyMap));
				// The decrypted reply is JSON text, so the result's object is a parsed JSONObject
				// and not a string; parse errors fall into the catch.
				JSONObject json = JSONObject.parseObject(data);
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,json);
			}else {
				String msg = result.getString("message");
				logger.error("读取服务端产品配置信息失败："+msg);
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,msg);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,ExceptionUtils.getMaskMessage(e));
		}
		return rmv;
	}
	
	/**
	 * 检测客户端与服务端NC版本是否一致
	 * @param agentPubKey
	 * @param nchome
	 * @param prodVersion
	 * @return
	 */
	public ReturnMsgVO checkProductVersion(String agentPubKey,String nchome,String prodVersion) {
		// The decision below compares the product version registered on the client (prodVersion)
		// with the version the agent reads from its product directory (ncVersion). If the lookup
		// itself fails, that failure is returned unchanged.
		ReturnMsgVO rmv = getProductVersion(agentPubKey, nchome);
		if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {
			String ncVersion = (String) rmv.getObject();
			boolean flag = true;
			// For an "HRPG" product, any agent version starting "6.3" is accepted, and otherwise
			// the two strings must be equal.
			if(StringUtils.startsWith(prodVersion,"HRPG")) {
				if( (!StringUtils.startsWith(ncVersion,"6.3")) && (!StringUtils.equals(prodVersion,ncVersion)) ){
					flag = false;
				}
			}else if(StringUtils.startsWith(ncVersion,"5") || StringUtils.startsWith(ncVersion,"6")) {
				// For agent versions starting with 5 or 6, the characters at index 2 to 4 of
				// prodVersion must prefix ncVersion. For example, prodVersion "XX6.5" gives "6.5",
				// so agent version "6.5xyz" passes and "6.3xyz" fails.
				String subV = StringUtils.substring(prodVersion,2,5);
				if(!StringUtils.startsWith(ncVersion,subV)) {
					flag = false;
				}
			}else if(StringUtils.startsWith(ncVersion,"N")) {
				// Agent versions starting with "N" must begin with the whole registered
				// prodVersion string.
				if(!StringUtils.startsWith(ncVersion,prodVersion)) {
					flag = false;
				}
			}else if(StringUtils.startsWith(ncVersion,"YonBIP")){
				
				if(StringUtils.startsWith(prodVersion, "YonBIP高级版")) {
					// The product-name-and-edition prefix is stripped from prodVersion and the
					// rest is trimmed, leaving a release tag to look for inside ncVersion.
					String subStr = StringUtils.replace(prodVersion, "YonBIP高级版", "").trim();
					
					// One release tag is matched only by the presence of "SP1" in the agent
					// version, instead of by the usual underscore-delimited tag.
					if(StringUtils.equals("2305(2207SP)", subStr)) {//special
						if(!StringUtils.contains(ncVersion, "SP1")) {
							flag = false;
						}
						
					}else {
						// For every other tag, ncVersion must contain the tag wrapped in
						// underscores and must not contain "SP1". For example, tag "2207" accepts
						// "..._2207_..." but rejects "..._2207_SP1".
						if((!StringUtils.contains(ncVersion, "_"+subStr+"_")) || StringUtils.contains(ncVersion, "SP1")) {
							flag = false;
						}
					}
				}else {
					flag = false;
				}
			}else {
				// An agent version with none of the recognised prefixes always counts as a
				// mismatch.
				flag = false;
			}
			
			if(flag) {
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,"服务端产品版本获取成功",ncVersion);
			}else {
				// The failure text lists both versions and two remedies: register with a matching
				// service code, or point the agent at a product directory of the matching version
				// and reconfigure the server.
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,"产品版本不一致！注册云巡检的服务识别码对应产品版本为【"+prodVersion+"】，"
					+ "服务端配置产品目录对应产品版本为【"+ncVersion+"】。"
					+ "处理方案如下：\n"
					+ "1、使用版本一致的服务识别码注册产品（如已注册，客户端首页右下角切换下当前产品）。\n"
					+ "2、服务端配置版本一致的产品目录后，客户端重新配置应用服务器。");
			}
		}
		return rmv;
	}

	/**
	 * 获取服务端产品版本
	 * @param agentPubKey
	 * @param nchome
	 * @return
	 */
	public ReturnMsgVO getProductVersion(String agentPubKey,String nchome) {
		ReturnMsgVO rmv = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> keyMap = RSAUtils.genKeyPair();
			String clientPubKey = RSAUtils.getPublicKey(keyMap);
			
			//AES加密
			params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			// The version comes back RSA-encrypted and is returned as a plain string in the object
			// slot. checkProductVersion relies on that slot being a String.
			JSONObject result = http.readJSONObject("serverproductversion", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String ncVersion  = RSAUtils.decryptDataOnJava(data, RSAUtils.getPrivateKey(keyMap));
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,"服务端产品版本获取成功",ncVersion);
			}else {
				String msg = result.getString("message");
				logger.error("服务端产品版本获取失败："+msg);
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,msg);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,ExceptionUtils.getMaskMessage(e));
		}
		return rmv;
	}
	
	/**
	 * 服务端更新
	 * @param data
	 * @return 
	 */
	public ReturnMsgVO serverUpdate(byte[] data) {
		ReturnMsgVO rmv = null;
		try {
			JSONObject js = new JSONObject();
			// The raw update package goes in the POST body under "data", with no AES or RSA layer;
			// it is not put in the query like the parameters of other calls.
			js.put("data",data);
			JSONObject result = http.readJSONObjectPost("serverupdate", "POST", js);
			Integer code = result.getInteger("code");
			if(code == 200) {
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,"服务端更新成功");
			}else {
				String msg = result.getString("message");
				logger.error("服务端更新失败："+msg);
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,msg);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,ExceptionUtils.getMaskMessage(e));
		}
		return rmv;
	}

	/**
	 * 获取服务端安全补丁检测工具版本
	 * @param agentPubKey
	 * @return
	 */
	public ReturnMsgVO getSPVersion(String agentPubKey) {
		ReturnMsgVO rmv = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> keyMap = RSAUtils.genKeyPair();
			String clientPubKey = RSAUtils.getPublicKey(keyMap);
			
			// The first parameter is the UI controller's Ultimate flag in string form, sent
			// unencrypted, while only the client key is AES-encrypted. This also makes the call
			// depend on the global controller being initialised.
			params.put("param1", String.valueOf(CloudInspect.cloudInspectController.getIsUltimate()));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			// The endpoint name differs from the older "spversion" style; the decrypted reply is
			// returned as the tool's version string.
			JSONObject result = http.readJSONObject("spversionnew", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String version  = RSAUtils.decryptDataOnJava(data, RSAUtils.getPrivateKey(keyMap));
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,"服务端安全补丁检测工具版本获取成功",version);
			}else {
				String msg = result.getString("message");
				logger.error("服务端安全补丁检测工具版本获取失败："+msg);
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,msg);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,ExceptionUtils.getMaskMessage(e));
		}
		return rmv;
	}
	
	/**
	 * 服务端安全补丁检测工具更新
	 * @param data
	 * @return 
	 */
	public ReturnMsgVO spUpdate(byte[] data) {
		ReturnMsgVO rmv = null;
		try {
			JSONObject js = new JSONObject();
			// Same POST body shape as serverUpdate, but for the patch-check tool's package and its
			// own endpoint.
			js.put("data",data);
			JSONObject result = http.readJSONObjectPost("spupdate", "POST", js);
			Integer code = result.getInteger("code");
			if(code == 200) {
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,"服务端安全补丁检测工具更新成功");
			}else {
				String msg = result.getString("message");
				logger.error("服务端安全补丁检测工具更新失败："+msg);
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,msg);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,ExceptionUtils.getMaskMessage(e));
		}
		return rmv;
		
	}

	/**
	 * 获取服务端版本信息
	 * @param agentPubKey
	 * @return
	 */
	public ReturnMsgVO getServerVersionOnly(String agentPubKey) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> keyMap = RSAUtils.genKeyPair();
			String clientPubKey = RSAUtils.getPublicKey(keyMap);
			
			//AES加密
			params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("serverversion", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				// The decrypted text is a comma-separated list whose length sets the layout,
				// parsed below.
				String agentVersionInfos  = RSAUtils.decryptDataOnJava(data, RSAUtils.getPrivateKey(keyMap));
				
				String agentVersion = null;
				String agentVersionDate = null;
				String reqCVersion = null;
				String reqCVersionDate = null;
				String jreVesion = "8";//jre缺省版本为8
				// Layouts: 4 fields are agent version, agent date, minimum client version and its
				// date. 5 fields add the required JRE version at the end. 2 fields have no dates,
				// so both dates get the placeholder. For example "1.2,D1,1.0,D2,11" gives
				// agentVersion "1.2" and jreVesion "11". Any other count leaves the versions null.
				if(StringUtils.isNotEmpty(agentVersionInfos)) {
					String[] aviArr = agentVersionInfos.split(",");
					if(aviArr.length == 4) {
						agentVersion = aviArr[0];
						agentVersionDate = aviArr[1];
						reqCVersion = aviArr[2];
						reqCVersionDate = aviArr[3];
					}else if(aviArr.length == 5) {
						agentVersion = aviArr[0];
						agentVersionDate = aviArr[1];
						reqCVersion = aviArr[2];
						reqCVersionDate = aviArr[3];
						jreVesion = aviArr[4];
					}else if(aviArr.length == 2) {//无日期信息
						agentVersion = aviArr[0];
						agentVersionDate = "0000-00-00";
						reqCVersion = aviArr[1];
						reqCVersionDate = "0000-00-00";
					}
				}
				// The combined "version date" strings are what getServerVersion compares. If the
				// fields stayed null they become "null null", and its emptiness check then reports
				// a configuration error.
				String agentFVersion = agentVersion + " " +agentVersionDate;
				String reqCFVersion = reqCVersion + " " +reqCVersionDate;
				
				JSONObject json = new JSONObject();
				json.put("agentVersion", agentVersion);
				json.put("agentVersionDate", agentVersionDate);
				json.put("agentFVersion", agentFVersion);
				json.put("reqCVersion", reqCVersion);
				json.put("reqCVersionDate", reqCVersionDate);
				json.put("reqCFVersion", reqCFVersion);
				json.put("jreVesion", jreVesion);
				//成功，则返回的object为json对象
				return new ReturnMsgVO(ReturnMsgVO.SUCCESS,json);
			}else {
				String msg = result.getString("message");
				logger.error("服务端版本获取失败："+msg);
				return new ReturnMsgVO(ReturnMsgVO.FAIL, msg);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			// Unlike most methods here, the exception text is returned as is, not through
			// ExceptionUtils.getMaskMessage.
			return new ReturnMsgVO(ReturnMsgVO.FAIL, e.getMessage());
		}
	}
	/**
	 * 获取服务端版本并校验与客户端版本是否匹配
	 * @param agentPubKey
	 * @return
	 */
	public ReturnMsgVO getServerVersion(String agentPubKey) {
		ReturnMsgVO rmv = null;
		try {
			//1、获取服务端版本信息
			rmv = getServerVersionOnly(agentPubKey);
			if(rmv.getStatus() == ReturnMsgVO.FAIL) {
				return rmv;
			}
			JSONObject agentJSON = (JSONObject) rmv.getObject();
			String agentVersion = agentJSON.getString("agentVersion");
			String agentVersionDate = agentJSON.getString("agentVersionDate");
			String agentFVersion = agentJSON.getString("agentFVersion");
			String reqCVersion = agentJSON.getString("reqCVersion");
			String reqCVersionDate = agentJSON.getString("reqCVersionDate");
			String reqCFVersion = agentJSON.getString("reqCFVersion");
			String jreVesion = agentJSON.getString("jreVesion");
			//2、获取客户端版本信息
			VersionService versionService = new VersionService();
			// The client's own version and the minimum agent version it needs come from
			// VersionService, a separate source from the agent. A null CurrentVersionVO leaves all
			// four values null.
			rmv = versionService.getCurrentVersion();
			if(rmv.getStatus() == ReturnMsgVO.FAIL) {
				return rmv;
			}
			CurrentVersionVO currentVersionVO = (CurrentVersionVO) rmv.getObject();
			String clientVersion = null;
			String clientVersionDate = null;
			String reqAVersion = null;
			String reqAVersionDate = null;
			if(currentVersionVO != null) {
				clientVersion = currentVersionVO.getVersion();
				clientVersionDate = currentVersionVO.getVersionDate();
				reqAVersion = currentVersionVO.getAgentVersion();
				reqAVersionDate = currentVersionVO.getAgentVersionDate();
			}
			String clientFVersion = clientVersion + " " +clientVersionDate;
			String reqAFVersion = reqAVersion + " " +reqAVersionDate;
			
			// If any of the eight parts is empty, no comparison is trusted, and the message lists
			// all four combined strings so the misconfigured side can be seen.
			if(StringUtils.isAnyEmpty(clientVersion,clientVersionDate,reqAVersion,reqAVersionDate,agentVersion,agentVersionDate,reqCVersion,reqCVersionDate)) {
				return new ReturnMsgVO(ReturnMsgVO.FAIL, "版本信息配置有误，客户端版本【"+clientFVersion+"】，客户端要求服务端最低版本【"+reqAFVersion+"】；服务端版本【"+agentFVersion+"】，服务端要求客户端最低版本【"+reqCFVersion+"】。");
			}
			
			JSONObject json = new JSONObject();
			json.put("clientVersion", clientVersion);
			json.put("clientVersionDate", clientVersionDate);
			json.put("clientFVersion", clientFVersion);
			json.put("reqCVersion", reqCVersion);
			json.put("reqCVersionDate", reqCVersionDate);
			json.put("reqCFVersion", reqCFVersion);
			json.put("agentVersion", agentVersion);
			json.put("agentVersionDate", agentVersionDate);
			json.put("agentFVersion", agentFVersion);
			// The client's required-agent values (reqA...) are stored under reqS... keys, so
			// readers of this JSON must use those names for the minimum agent version.
			json.put("reqSVersion", reqAVersion);
			json.put("reqSVersionDate", reqAVersionDate);
			json.put("reqSFVersion", reqAFVersion);
			json.put("jreVesion", jreVesion);
			//验证版本
			if (StringUtils.compare(reqCFVersion,clientFVersion) <= 0 && StringUtils.compare(reqAFVersion,agentFVersion) <= 0) {
				return new ReturnMsgVO(ReturnMsgVO.SUCCESS, json);
			}else if(StringUtils.compare(reqCFVersion,clientFVersion) > 0) {
				// The flag rides along in the JSON even though the status is FAIL, so callers can
				// offer a client upgrade. The client-side check wins when both sides are too old.
				json.put("needClientUpgrade", "Y");
				return new ReturnMsgVO(ReturnMsgVO.FAIL, "版本信息不匹配，客户端版本【"+clientFVersion+"】低于服务端要求客户端最低版本【"+reqCFVersion+"】，请升级客户端后重试！",json);
			}else if(StringUtils.compare(reqAFVersion,agentFVersion) > 0) {
				// setVersionInfo reads needServerUpgrade from this FAIL result to mark a node as
				// needing an agent upgrade.
				json.put("needServerUpgrade", "Y");
				return new ReturnMsgVO(ReturnMsgVO.FAIL, "版本信息不匹配，服务端版本【"+agentFVersion+"】低于客户端要求服务端最低版本【"+reqAFVersion+"】，请到【设置-服务端环境检测】处理服务端升级后重试！",json);
			}else {
				return new ReturnMsgVO(ReturnMsgVO.FAIL, "版本信息配置有误，客户端版本【"+clientFVersion+"】，客户端要求服务端最低版本【"+reqAFVersion+"】；服务端版本【"+agentFVersion+"】，服务端要求客户端最低版本【"+reqCFVersion+"】。");
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			return new ReturnMsgVO(ReturnMsgVO.FAIL, e.getMessage());
		}
	}
	
	/**
	 * 获取服务端时间
	 * @param agentPubKey
	 * @return
	 */
	public ReturnMsgVO getServerTime(String agentPubKey) {
		ReturnMsgVO rmv = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> keyMap = RSAUtils.genKeyPair();
			String clientPubKey = RSAUtils.getPublicKey(keyMap);
			
			//AES加密
			params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("servertime", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String nowTime = RSAUtils.decryptDataOnJava(data, RSAUtils.getPrivateKey(keyMap));
				// The agent returns its clock as a numeric timestamp string; a non-numeric reply
				// throws NumberFormatException, which becomes a masked failure.
				String dateStr = DateUtils.getDateString(Long.parseLong(nowTime));
				
				logger.debug("系统时间："+dateStr);
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,"服务端时间获取成功",dateStr);
			}else {
				String msg = result.getString("message");
				logger.error("服务端时间获取失败："+msg);
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,msg);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,ExceptionUtils.getMaskMessage(e));
		}
		return rmv;
	}

	/**
	 * 获取体检数据
	 * @param agentPubKey
	 * @param datasourcename
	 * @param nchome
	 * @return
	 */
	public ReturnMsgVO getServerInfo(String agentPubKey,String datasourcename,String nchome) {
		ReturnMsgVO rmv = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> keyMap = RSAUtils.genKeyPair();
			String clientPubKey = RSAUtils.getPublicKey(keyMap);
			params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			// A null data source name is sent as an empty string, so the parameter is always
			// present and encrypted.
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr((datasourcename==null?"":datasourcename), agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("servercheck", "GET", params);
					
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				data = RSAUtils.decryptDataOnJava(data, RSAUtils.getPrivateKey(keyMap));
				JSONObject json = JSONObject.parseObject(data);
				// Each top-level JSON entry is flattened with getString, so nested objects or
				// arrays reach callers as their JSON text inside a Map<String,String>.
				Map<String,String> resultMap = new HashMap<>();
				Set<Entry<String, Object>> entries = json.entrySet();
				for(Entry<String, Object> entry : entries) {
					String key = entry.getKey();
					String value = json.getString(key);
					resultMap.put(key,value);
					logger.debug("体检数据："+key+" "+value);
				}
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,"服务端体检数据获取成功",resultMap);
			}else {
				String msg = result.getString("message");
				logger.error("服务端体检数据获取失败："+msg);
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,msg);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,ExceptionUtils.getMaskMessage(e));
		}
		return rmv;
	
	}
	
	
	/**
	 * 生成YonBIP旗舰版服务器信息
	 * @return
	 */
	public ReturnMsgVO getUltimateServerGenerate() {
		ReturnMsgVO rmv = null;
		try {
			// This endpoint takes no parameters and no encryption, so no key pair is made; success
			// only says that generation finished, with no payload.
			JSONObject result = http.readJSONObject("servergenerate", "GET", null);
					
			Integer code = result.getInteger("code");
			if(code == 200) {
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS);
			}else {
				String msg = result.getString("message");
				logger.error("YonBIP旗舰版服务器信息生成失败："+msg);
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,msg);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,ExceptionUtils.getMaskMessage(e));
		}
		return rmv;
	}
	
	/**
	 * 获取YonBIP旗舰版体检数据
	 * @param agentPubKey
	 * @param targetNode
	 * @return
	 */
	public ReturnMsgVO getUltimateServerInfo(String agentPubKey,String targetNode) {
		ReturnMsgVO rmv = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> keyMap = RSAUtils.genKeyPair();
			String clientPubKey = RSAUtils.getPublicKey(keyMap);
			params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(targetNode, agentPubKey),"UTF-8"));
			// The target node name is AES-encrypted like other parameters; the check data is
			// returned as the decrypted raw string, not parsed.
			JSONObject result = http.readJSONObject("servercheckult", "GET", params);

			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				data = RSAUtils.decryptDataOnJava(data, RSAUtils.getPrivateKey(keyMap));
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,"YonBIP旗舰版体检数据获取成功",data);
			}else {
				String msg = result.getString("message");
				logger.error("YonBIP旗舰版体检数据获取失败："+msg);
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,msg);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,ExceptionUtils.getMaskMessage(e));
		}
		return rmv;
	}
	
	/**
	 * 获取补丁检测数据
	 * @param nchome
	 * @return
	 */
	public ReturnMsgVO getPatchInfo(String agentPubKey,String serviceNum,String productVersion,String nchome) {
		ReturnMsgVO rmv = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> keyMap = RSAUtils.genKeyPair();
			String clientPubKey = RSAUtils.getPublicKey(keyMap);
			
			//AES加密
			params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(serviceNum, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(productVersion, agentPubKey),"UTF-8"));
			params.put("param4", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			// The decrypted patch-scan result is returned as a raw string. Parsing is left to the
			// caller, unlike getServerConfigs, which parses its JSON here.
			JSONObject result = http.readJSONObject("scanpatch", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				data = RSAUtils.decryptDataOnJava(data, RSAUtils.getPrivateKey(keyMap));
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,"服务端安全补丁检测数据获取成功",data);
			}else {
				String msg = result.getString("message");
				logger.error("服务端安全补丁检测数据获取失败："+msg);
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,msg);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,ExceptionUtils.getMaskMessage(e));
		}
		return rmv;
	}
	
	/**
	 * 获取YonBIP旗舰版补丁检测数据
	 * @param agentPubKey
	 * @return
	 */
	public ReturnMsgVO getUltimatePatchInfo(String agentPubKey) {
		ReturnMsgVO rmv = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> keyMap = RSAUtils.genKeyPair();
			String clientPubKey = RSAUtils.getPublicKey(keyMap);
			
			//AES加密
			params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			// Ultimate variant of getPatchInfo: only the client key is sent, since no service
			// number, version or directory is needed.
			JSONObject result = http.readJSONObject("scanpatchult", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				data = RSAUtils.decryptDataOnJava(data, RSAUtils.getPrivateKey(keyMap));
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,"YonBIP旗舰版安全补丁数据获取成功",data);
			}else {
				String msg = result.getString("message");
				logger.error("YonBIP旗舰版安全补丁数据获取失败："+msg);
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,msg);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,ExceptionUtils.getMaskMessage(e));
		}
		return rmv;
	}
	
	
	/**
	 * Checks that the agent's environment matches how the client configured this server, in four
	 * stages: production or test, main or sub node, port, and cluster layout. Each stage runs only
	 * if all before it succeeded, so the first failure, whether a mismatch or a transport error,
	 * is what gets returned.
	 */
	public ReturnMsgVO checkIsMatched(String agentPubKey,String nchome, String classify, String isMainServer, String isCluster, String serverip,String isIPMap,String lanip,String port) {
		// The client side counts as production only when classify equals the description of
		// ServerClassify.PRODUCTSERVER; any other value, including null, is treated as test.
		boolean isPClient = StringUtils.equals(ServerClassify.PRODUCTSERVER.getDesc(), classify);
		boolean isMClient = StringUtils.equals("Y", isMainServer);
		boolean isCClient = StringUtils.equals("Y", isCluster);
		
		UMPService ump = new UMPService(http);
		// The agent reports whether it is production. Each branch below passes only when the two
		// sides agree, for example a production agent under a test client entry fails.
		ReturnMsgVO rmv = ump.checkIsProduct(agentPubKey, nchome, isPClient);
		if(rmv.getStatus() == ReturnMsgVO.SUCCESS){
			boolean flag = (boolean) rmv.getObject();
			if(flag) {
				if(isPClient) {
					rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS);
				}else {
					rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,"当前配置的服务端环境是生产环境，不能配置到测试服务器下！");
				}
			}else {
				if(!isPClient) {
					rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS);
				}else {
					rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,"当前配置的服务端环境是测试环境，不能配置到正式服务器下！");
				}
			}
		}
		
		if(rmv.getStatus() == ReturnMsgVO.SUCCESS){
			// Same agreement rule for the main/sub node role: the agent's answer must equal
			// isMainServer being "Y".
			rmv = ump.checkIsMainserver(agentPubKey, nchome, isMClient);
			if(rmv.getStatus() == ReturnMsgVO.SUCCESS){
				boolean flag = (boolean) rmv.getObject();
				if(flag) {
					if(isMClient) {
						rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS);
					}else {
						rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,"当前配置的服务端环境是主节点，不能配置到从节点下！");
					}
				}else {
					if(!isMClient) {
						rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS);
					}else {
						rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,"当前配置的服务端环境是从节点，不能配置到主节点下！");
					}
				}
			}
		}
		
		if(rmv.getStatus() == ReturnMsgVO.SUCCESS){
			// The port check needs the address mapping details, since the agent checks the
			// configured port against its own view of the server address.
			rmv = ump.checkProductPort(agentPubKey, nchome, serverip, isIPMap, lanip, port);
		}
		
		//当服务端环境不是集群时,客户端环境是集群不能配置
		if(rmv.getStatus() == ReturnMsgVO.SUCCESS){
			// Cluster rule: a vertical cluster must not be configured as a cluster, a horizontal
			// cluster must be, and a standalone agent must not be. For example, isCluster "Y"
			// against a standalone agent fails.
			rmv = ump.isCluster(agentPubKey, nchome);
			if(rmv.getStatus() == ReturnMsgVO.SUCCESS){
				boolean flag = (boolean) rmv.getObject();
				if(flag) {
					rmv = ump.isVerticalCluster(agentPubKey, nchome, serverip, isIPMap, lanip);
					if(rmv.getStatus() == ReturnMsgVO.SUCCESS){
						boolean flag1 = (boolean)rmv.getObject();
						if(flag1) {
							if(!isCClient) {
								rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS);
							}else {
								rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,"当前配置的服务端环境是垂直集群，不需要配置为集群！");
							}
						}else {
							if(isCClient) {
								rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS);
							}else {
								rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,"当前配置的服务端环境是水平集群，需要配置为集群！");
							}
						}
					}
				}else {
					if(!isCClient) {
						rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS);
					}else {
						rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,"当前配置的服务端环境是单机环境，不需要配置为集群！");
					}
				}
			}
		}
		
		return rmv;
	}

	/**
	 * @param serverCode 当前服务器编码
	 * @param agentPubKey
	 * @param nchome
	 * @param cond
	 * @param limit
	 * @param needSync
	 * @return
	 */
	public ReturnMsgVO getPatchRecordTableDatas(String serverCode,String agentPubKey,String nchome,String cond,String limit, boolean needSync) {

		ReturnMsgVO rmv = null;
		String serviceNum = getCurrServiceNum();
		// The cache name joins service number, server code and "-PR", for example "S1-A01-PR".
		// Records are therefore cached per product and server, and getPatchRecordDatas and the
		// uninstall code share this cache.
		String cachename = serviceNum+"-"+serverCode+"-PR";
		Cache<String, PatchRecordVO> cache = (Cache<String, PatchRecordVO>) CacheUtils.getCache(cachename,String.class,PatchRecordVO.class);
		List<PatchRecordTableVO> prList = new ArrayList<>();
		UMPService ump = new UMPService(this.http);
		// The agent first returns only the pks that match cond and limit; full records are then
		// taken from the cache, or fetched one by one and cached.
		rmv = ump.getPatchRecordpks(agentPubKey, nchome, cond, limit);
		if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {
			List<String> pkList = (List<String>)rmv.getObject();
			StringBuilder strB = new StringBuilder();
			for(String pk : pkList) {
				PatchRecordVO prvo = cache.get(pk);
				if(prvo == null) {
					rmv = ump.getPatchRecordByPatchPK(agentPubKey, nchome, serviceNum, pk);
					// A failed fetch is logged and its pk noted, but the loop goes on so that
					// every failure reaches the log before the overall result is decided.
					if(rmv.getStatus() != ReturnMsgVO.SUCCESS) {
						strB.append(","+pk);
						logger.error("获取补丁记录数据【"+pk+"】]异常："+rmv.getMessage());
						continue;
					}
					prvo = (PatchRecordVO) rmv.getObject();
					// A successful fetch with no record is neither cached nor listed, so that pk
					// silently drops out of the table.
					if(prvo != null) {
						cache.put(pk, prvo);
					}
				}
				if(prvo != null) {
					PatchRecordTableVO tvo = new PatchRecordTableVO(prvo);
					// The sync label is set to "no sync needed" whenever syncing is off, or when
					// the record's patch status is 6. Other rows keep whatever the table VO's
					// constructor set.
					if(!needSync || (needSync && prvo.getPatchstatus() == 6)) {
						tvo.setSync("不需同步");
					}
					prList.add(tvo);
				}
			}
			String errPK = strB.toString();
			// Even one failed pk turns the whole result into FAIL and discards the rows already
			// gathered; the message points the user to the log.
			if(StringUtils.isEmpty(errPK)) {
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS, prList);
			}else {
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL, "获取补丁记录数据异常，详见日志文件！");
			}
		}
		return rmv;
	}
	
	/**
	 * @param serverCode 当前服务器编码
	 * @param agentPubKey
	 * @param nchome
	 * @param cond
	 * @param limit
	 * @return
	 */
	public ReturnMsgVO getPatchRecordDatas(String serverCode,String agentPubKey,String nchome,String cond,String limit) {

		// Same cache-then-fetch loop as getPatchRecordTableDatas, but it returns the
		// PatchRecordVOs themselves with no sync labelling.
		ReturnMsgVO rmv = null;
		String serviceNum = getCurrServiceNum();
		String cachename = serviceNum+"-"+serverCode+"-PR";
		Cache<String, PatchRecordVO> cache = (Cache<String, PatchRecordVO>) CacheUtils.getCache(cachename,String.class,PatchRecordVO.class);
		List<PatchRecordVO> prList = new ArrayList<>();
		UMPService ump = new UMPService(this.http);
		rmv = ump.getPatchRecordpks(agentPubKey, nchome, cond, limit);
		if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {
			List<String> pkList = (List<String>)rmv.getObject();
			StringBuilder strB = new StringBuilder();
			for(String pk : pkList) {
				PatchRecordVO prvo = cache.get(pk);
				if(prvo == null) {
					rmv = ump.getPatchRecordByPatchPK(agentPubKey, nchome, serviceNum, pk);
					if(rmv.getStatus() != ReturnMsgVO.SUCCESS) {
						strB.append(","+pk);
						logger.error("获取补丁记录数据【"+pk+"】]异常："+rmv.getMessage());
						continue;
					}
					prvo = (PatchRecordVO) rmv.getObject();
					if(prvo != null) {
						cache.put(pk, prvo);
					}
				}
				if(prvo != null) {
					prList.add(prvo);
				}
			}
			String errPK = strB.toString();
			if(StringUtils.isEmpty(errPK)) {
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS, prList);
			}else {
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL, "获取补丁记录数据异常，详见日志文件！");
			}
		}
		return rmv;
	}
	
	/**
	 * 查询补丁历史角标数据
	 * @param agentPubKey
	 * @param nchome
	 * @param condition
	 * @return
	 */
	public ReturnMsgVO getPatchRecordTableDataSize(String agentPubKey,String nchome,String condition) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// Only counts are fetched here; nothing is cached or turned into table rows.
		rmv = ump.getPatchRecordnums(agentPubKey, nchome, condition);
		return rmv;
	}
	
	

	/**
	 * 根据补丁主键查询补丁记录
	 * @param agentPubKey
	 * @param nchome
	 * @param serviceNum
	 * @param patchpk
	 * @return
	 */
	public ReturnMsgVO getPatchRecordByPK(String agentPubKey,String nchome,String serviceNum,String patchpk) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// Always asks the agent and never looks at a cache; the cached callers check the cache
		// before reaching this.
		rmv = ump.getPatchRecordByPatchPK(agentPubKey, nchome, serviceNum, patchpk);
		return rmv;
	}
	
	public ReturnMsgVO getPatchRecordByCode(String agentPubKey,String nchome,String serviceNum,String patchCode) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// Looks up by patch code instead of pk, again without any cache.
		rmv = ump.getPatchRecordByPatchCode(agentPubKey, nchome, serviceNum, patchCode);
		return rmv;
	}
	
	public ReturnMsgVO updatePatchRecord(String agentPubKey,String nchome,PatchRecordVO patchRecordVO) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// Sends the record straight to the agent and does not touch any cache, unlike the
		// four-argument updatePatchRecord further down, which runs through PatchRecordUpdateTask
		// with the cache.
		rmv = ump.updatePatchRecord(agentPubKey, nchome, patchRecordVO);
		return rmv;
	}
	
	/**
	 * 插入补丁操作记录
	 * @param agentPubKey
	 * @param nchome
	 * @param patchActionRecordVO
	 * @return
	 */
	public ReturnMsgVO insertPatchActionRecord(String agentPubKey,String nchome,PatchActionRecordVO patchActionRecordVO) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// Pure delegation; the action record is passed to UMPService unchanged.
		rmv = ump.insertPatchActionRecord(agentPubKey, nchome, patchActionRecordVO);
		return rmv;
	}

	/**
	 * 获取继续卸载补丁包需要的数据
	 * @param server
	 * @param serverList
	 * @param agentPubKey
	 * @param nchome
	 * @param recordVO
	 * @param isCluster
	 * @param cache
	 * @return
	 */
	public ReturnMsgVO getReferencePatchs(ServerVO server,List<ServerVO> serverList,String agentPubKey,String nchome,PatchRecordVO recordVO,boolean isCluster,Cache<String, PatchRecordVO> cache) {
		// Builds the full set of patches an uninstall of recordVO would remove. The result object
		// is [patches to roll back, whether to show the overlap warning, message text, merged
		// partner patches], the last three later feeding uninstallPatchs. Only the first relation
		// check verifies cross-node consistency, and only when isCluster is true.
		ReturnMsgVO rmv = null;
		rmv = checkPatchRenation(server,serverList,agentPubKey,recordVO,isCluster,cache);
		if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {
			List<RPatchVO> rpatchs  = null;
			List<PatchRecordVO> patchs = new ArrayList<>();
			// The relation check packs its results in an Object array with fixed positions: 0 is a
			// merged patch to roll back instead (or null), 1 is the warning flag, 2 is the message
			// buffer and 3 is the merged partner list.
			Object[] objs = (Object[]) rmv.getObject();
			PatchRecordVO needRollback = (PatchRecordVO)objs[0];
			boolean showoveride = (boolean) objs[1];
			StringBuffer message = (StringBuffer) objs[2];
			List<PatchRecordVO> otherPatchs = (List<PatchRecordVO>)objs[3];
			
			// If the patch was merged into another one, references are looked up from that merged
			// patch, since that is what will actually be rolled back.
			if(needRollback != null) {
				rmv = checkPatchReference(agentPubKey, nchome, needRollback.getPatchpk());
			}else {
				rmv = checkPatchReference(agentPubKey, nchome, recordVO.getPatchpk());
			}
			
			if (rmv.getStatus() == ReturnMsgVO.SUCCESS) {
				rpatchs = (List<RPatchVO>)rmv.getObject();
				// One reference or none means only the chosen patch, or its merged replacement, is
				// removed.
				if(rpatchs == null || rpatchs.size() <= 1) {
					if(needRollback != null) {
						patchs.add(needRollback);
					}else {
						patchs.add(recordVO);
					}
				}else{
					// Each referencing patch gets its own relation check, without the node
					// consistency check, and its flags, messages and merged partners are folded
					// into the running values. A referenced record that cannot be loaded is
					// skipped.
					for(RPatchVO rpatch : rpatchs){
						String pk = rpatch.getPatchpk();
						PatchRecordVO prvo = cache.get(pk);
						if(prvo == null) {
							rmv = getPatchRecordByPK(agentPubKey, nchome, recordVO.getServicenum(), pk);
							if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {
								prvo = (PatchRecordVO) rmv.getObject();
							}
						}
						if(prvo != null) {
							cache.put(pk, prvo);
							rmv = checkPatchRenation(server,serverList,agentPubKey,prvo,false,cache);
							// A failure on any referencing patch ends the whole lookup at once,
							// discarding everything collected so far.
							if(rmv.getStatus() == ReturnMsgVO.FAIL) {
								return rmv;
							}
							Object[] objs1 = (Object[]) rmv.getObject();
							PatchRecordVO mergepatch = (PatchRecordVO)objs1[0];
							showoveride = (boolean) objs1[1];
							message.append((StringBuffer) objs1[2]);
							otherPatchs.addAll((List<PatchRecordVO>)objs1[3]);
							if(mergepatch != null) {
								// The merged replacement takes the index number of the referencing
								// record, so the later descending sort places it where that record
								// would have been.
								mergepatch.setIndexNum(prvo.getIndexNum());
								patchs.add(mergepatch);
							}else {
								patchs.add(prvo);
							}
						}
					}
					message = message.append(getMeasage(patchs));
					// Several referencing patches always turn the warning on, whatever the last
					// relation check returned, and the coverage chain text from getMeasage is
					// added.
					showoveride = true;
				}
				// On this path the warning is always on once there are several references, so ten
				// or more referenced patches is refused outright; nine would still be allowed.
				if(rpatchs != null && rpatchs.size() >= 10 && showoveride) {
					return new ReturnMsgVO(ReturnMsgVO.FAIL, "连带卸载的补丁超过十个，请先卸载提示信息中的最后安装的补丁\n" + message.toString());
				}
				Object[] objs2 = {patchs,showoveride,message,otherPatchs};
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,objs2);
			}
		}
		return rmv;
	}
	
	
	/**
	 * Finds a merge relation for recordVO and decides which patch really has to be rolled back.
	 * The result uses the same four-slot array as getReferencePatchs. With needCheckConsistent
	 * set, the relation files on all nodes must first agree.
	 */
	private ReturnMsgVO checkPatchRenation(ServerVO server,List<ServerVO> serverList,String agentPubKey,PatchRecordVO recordVO,boolean needCheckConsistent,Cache<String, PatchRecordVO> cache) {
		ReturnMsgVO rmv = null;
		PatchRecordVO patchrecord = null;
		boolean showoveride = false;
		StringBuffer message = new StringBuffer();
		List<PatchRecordVO> otherPatchs = new ArrayList<PatchRecordVO>();
		
		if(needCheckConsistent) {
			//增加判断renation文件是否一致
			String serverip = server.getServerip();
			RenationConsistentTask renationConsistent = new RenationConsistentTask(serverip,serverList);
			rmv = renationConsistent.excuteTask();
			if(rmv.getStatus() != ReturnMsgVO.SUCCESS) {
				return rmv;
			}
			List<DetectResultVO> restultList = (List<DetectResultVO>) rmv.getObject();
			// Any detection result means the nodes' relation files differ, and the uninstall is
			// refused before any relation lookup.
			if(restultList != null && restultList.size() > 0) {
				String msg = "检查到各个服务节点之间renation.xml文件不一致，卸载失败！";
				return new ReturnMsgVO(ReturnMsgVO.FAIL,msg);
			}
		}
		
		String nchome = server.getNchome();
		rmv = checkIsExistRenation(agentPubKey, nchome, recordVO.getPatchpk());
		if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {
			RenationVO renation = (RenationVO) rmv.getObject();
			// No relation means nothing extra to remove: slot 0 stays null, the flag false, and
			// the message and partner list empty.
			if(renation == null) {
				//不存在补丁合并关系
				Object[] objs = {patchrecord,showoveride,message,otherPatchs};
				return new ReturnMsgVO(ReturnMsgVO.SUCCESS,objs);
			}
			
			// The agent reports which patch of the relation is installed. A failure here falls
			// through to the final return with that failure.
			rmv = findHadBackPatch(agentPubKey,nchome,renation);
			if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {
				PatchVO patchvo = (PatchVO)rmv.getObject();
				if(patchvo != null){
					String pk = patchvo.getPatchId();
					PatchRecordVO checkpatchrecord = cache.get(pk);
					if(checkpatchrecord == null) {
						rmv = getPatchRecordByPK(agentPubKey, nchome, recordVO.getServicenum(), pk);
						if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {
							checkpatchrecord = (PatchRecordVO) rmv.getObject();
							if(checkpatchrecord != null) {
								cache.put(pk,checkpatchrecord);
							}
						}
					}
					if(checkpatchrecord != null) {
						// If the installed patch is a different one, it is the merged result: it
						// goes into slot 0 to be rolled back instead, and recordVO itself joins
						// the partner list.
						if(!checkpatchrecord.getPatchpk().equals(recordVO.getPatchpk())) {
							showoveride = true;
							message = message.append("补丁"+checkpatchrecord.getPatchname()+"是合并了补丁"+recordVO.getPatchname()+"后的补丁,所以两个补丁都会同时卸载\r\n");
							patchrecord = checkpatchrecord;
							otherPatchs.add(recordVO);
						}else {
							// If recordVO is itself the installed patch, its partner is whichever
							// side of the relation (selfpk or otherpk) it is not, and that partner
							// joins the list. Slot 0 stays null.
							String otherpatchId = null;
							if(checkpatchrecord.getPatchpk().equals(renation.getSelfpk())) {
								otherpatchId = renation.getOtherpk();
							}
							if(checkpatchrecord.getPatchpk().equals(renation.getOtherpk())) {
								otherpatchId = renation.getSelfpk();
							}
							PatchRecordVO otherpatchRecordVO = cache.get(otherpatchId);
							if(otherpatchRecordVO == null) {
								rmv = getPatchRecordByPK(agentPubKey, nchome, recordVO.getServicenum(), otherpatchId);
								if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {
									otherpatchRecordVO = (PatchRecordVO) rmv.getObject();
									if(otherpatchRecordVO != null) {
										cache.put(otherpatchId,otherpatchRecordVO);
									}
								}
							}
							if(otherpatchRecordVO != null) {
								showoveride = true;
								otherPatchs.add(otherpatchRecordVO);
								message = message.append("补丁"+checkpatchrecord.getPatchname()+"是合并了补丁"+otherpatchRecordVO.getPatchname()+"后的补丁,所以两个补丁都会同时卸载\r\n");
							}
						}
					}
				}
				Object[] objs = {patchrecord,showoveride,message,otherPatchs};
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,objs);
			}
		}
		return rmv;
	}
	
	/**
	 * Builds the overlap message shown before uninstalling.
	 */
	private String getMeasage(List<PatchRecordVO> rpatchs) {
		PatchRecordVO[] patchs = rpatchs.toArray(new PatchRecordVO[1]);
		//按照安装时间升序
		Arrays.sort(patchs, new ASCComparable());
		StringBuffer measage = new StringBuffer("补丁覆盖关系：\n");
		// Each adjacent pair in the sorted order gives one line saying the earlier patch is
		// covered by the later. For example A, B, C give "A covered by B" and "B covered by C", so
		// n patches give n-1 lines.
		for(int i=0;i<patchs.length-1;i++){
			measage.append(patchs[i].getPatchname()+"被补丁"+patchs[i+1].getPatchname()+"覆盖\n");
		}
		measage.append("卸载当前补丁时，会同时卸载上述中的所有补丁！！！");
		return measage.toString();
	}
	
	/**
	 * 检查补丁是否存在补丁合并关联关系
	 * @param agentPubKey
	 * @param nchome
	 * @param patchpk
	 * @return
	 */
	private ReturnMsgVO checkIsExistRenation(String agentPubKey,String nchome,String patchpk) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		rmv = ump.checkIsExistRenation(agentPubKey, nchome, patchpk);
		return rmv;
	}
	
	/**
	 * 查询关联补丁是否已安装
	 * @param agentPubKey
	 * @param nchome
	 * @param renationVO
	 * @return
	 */
	private ReturnMsgVO findHadBackPatch(String agentPubKey,String nchome,RenationVO renationVO) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		rmv = ump.findHadBackPatch(agentPubKey, nchome, renationVO);
		return rmv;
	}
	
	/**
	 * 查询补丁的引用关系
	 * @param agentPubKey
	 * @param nchome
	 * @param patchPk
	 * @return
	 */
	public ReturnMsgVO checkPatchReference(String agentPubKey,String nchome,String patchPk) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		rmv = ump.checkPatchReference(agentPubKey, nchome, patchPk);
		return rmv;
	}
	
	/**
	 * 应用补丁卸载
	 * @param server
	 * @param serverList
	 * @param agentPubKey
	 * @param nchome
	 * @param isCluster
	 * @param patchs
	 * @param otherPatchs
	 * @param cache
	 * @param needSync
	 * @return
	 */
	public ReturnMsgVO uninstallPatchs(ServerVO server,List<ServerVO> serverList,String agentPubKey,String nchome,boolean isCluster,
			List<PatchRecordVO> patchs,List<PatchRecordVO> otherPatchs,
			Cache<String, PatchRecordVO> cache,boolean needSync) {
		// Runs the uninstall in a fixed order: all nodes started, cluster pre-checks, rollback
		// newest first, snapshot deletion, merge relation cleanup, then a warning about SQL. The
		// earlier steps return at their first failure. Snapshot deletions and relation cleanups
		// each run for every patch and gather their errors into one message.
		ReturnMsgVO rmv = null;
		//校验各个节点是否都已启动
		rmv = ServerCheckUtils.checkAllStart(server, agentPubKey, serverList);
		if(rmv.getStatus() == ReturnMsgVO.SUCCESS){
			if (isCluster) {
				rmv = getMasterSettingProp(agentPubKey, nchome);
				if(rmv.getStatus() != ReturnMsgVO.SUCCESS) {
					return rmv;
				}
				MasterSettingProp masterSettingProp = (MasterSettingProp) rmv.getObject();
				// The pre-check between nodes is skipped only when the master settings say
				// propSource "1" and needConflictDetect "N". A missing settings object, or any
				// other value, means the index and backup files on every node are compared first.
				if(masterSettingProp != null && masterSettingProp.getPropSource() != null && "1".equals(masterSettingProp.getPropSource().trim()) 
						&& masterSettingProp.getNeedConflictDetect() != null && "N".equals(masterSettingProp.getNeedConflictDetect().trim())) {
					logger.info("补丁卸载：根据获取的主服务配置信息："
							+ "propSource="+masterSettingProp.getPropSource()+",needConflictDetect="+masterSettingProp.getNeedConflictDetect()
							+",不需要检查各个节点之间的索引文件及备份文件是否一致！");
				}else{
					logger.info("补丁卸载：根据获取的主服务配置信息："
							+ "propSource="+(masterSettingProp == null ? null : masterSettingProp.getPropSource())+",needConflictDetect="+(masterSettingProp == null ? null : masterSettingProp.getNeedConflictDetect())
							+",需要检查各个节点之间的索引文件及备份文件是否一致！");
					//检查各节点索引文件与备份文件是否一致
					rmv = rollBackPreconditionCheck(server.getServerip(),serverList,patchs);
					if(rmv.getStatus() == ReturnMsgVO.FAIL) {
						return rmv;
					}
				}
				
				//记录是否需要集群代码一致性校验
				if(masterSettingProp != null){
					if( masterSettingProp.getNeedConflictDetect() != null && "N".equals(masterSettingProp.getNeedConflictDetect().trim()) ){
						logger.info("补丁卸载：获取主服务配置信息：needConflictDetect="+masterSettingProp.getNeedConflictDetect()+",不需要校验集群代码一致性！");
					}else{
						logger.info("获取主服务配置信息：needConflictDetect="+masterSettingProp.getNeedConflictDetect()+",需要校验集群代码一致性！");
					}
				}
			}
			PatchRecordVO[] needBackRoll = patchs.toArray(new PatchRecordVO[1]);
			//对需要回滚的补丁进行降序排列，先回滚高版本补丁
			Arrays.sort(needBackRoll, new DESCComparable());
			// A rollback failure stops here, before any snapshot is deleted, so the snapshots of
			// patches that were not rolled back stay in place.
			rmv = rollbackExcute(server,serverList,agentPubKey, nchome,cache, needSync, needBackRoll);
			if(rmv.getStatus() == ReturnMsgVO.FAIL) {
				return rmv;
			}
			
			StringBuffer sbf = new StringBuffer();
			for(PatchRecordVO patch : needBackRoll) {
				RPatchVO vo = new RPatchVO();
				vo.setIndexNum(patch.getIndexNum());
				vo.setPatchName(patch.getPatchname());
				vo.setPatchpk(patch.getPatchpk());
				// Each rolled-back patch's snapshot is removed on the main server. Failures are
				// collected instead of stopping, so one bad snapshot doesn't leave the rest
				// undeleted.
				DeleteSnapshotFileTask rollBack = new DeleteSnapshotFileTask(server,vo);
				rmv = rollBack.excuteTask();
				if(rmv.getStatus()== ReturnMsgVO.FAIL) {
					sbf.append(rmv.getMessage());
					sbf.append("\n");
				}
			}
			String errMsg = sbf.toString();
			if(!StringUtils.isEmpty(errMsg)) {
				return new ReturnMsgVO(ReturnMsgVO.FAIL,errMsg);
			}
			
			// Merged partner patches only lose their relation entries on all nodes. Their
			// refreshed records are cached and optionally synced, but the outcome of that sync
			// does not affect the result.
			if(otherPatchs.size() > 0) {
				StringBuffer sbd = new StringBuffer();
				for(PatchRecordVO hebin : otherPatchs) {
					String pk = hebin.getPatchpk();
					DelRenationTask task = new DelRenationTask(serverList,pk);
					rmv = task.excuteTask();
					if(rmv.getStatus() ==ReturnMsgVO.SUCCESS){
						ReturnMsgVO rmv1 = getPatchRecordByPK(agentPubKey, nchome, server.getServicenum(), pk);
						if(rmv1.getStatus() == ReturnMsgVO.SUCCESS && rmv1.getObject() != null) {
							PatchRecordVO prvo =  (PatchRecordVO) rmv1.getObject();
							cache.put(pk, prvo);
							if(needSync) {
								rmv1 = syncPatchRecord(cache,server,prvo);
							}
						}
					}else {
						sbd.append(rmv.getMessage());
						sbd.append("\n");
					}
				}
				errMsg = sbd.toString();
				if(!StringUtils.isEmpty(errMsg)) {
					return new ReturnMsgVO(ReturnMsgVO.FAIL,errMsg);
				}
			}

			if(patchs != null) {
				boolean iscontains = false;
				StringBuffer msg = new StringBuffer("补丁：");
				for(PatchRecordVO vo : patchs) {
					// A containssql value of 1 marks a patch that ran SQL when installed. Rolling
					// back files does not undo that, so the user gets one warning listing every
					// such patch.
					if(1==vo.getContainssql()) {
						iscontains = true;
						msg.append(vo.getPatchname()+",");
					}
				}
				msg.append("安装时有sql脚本，请注意！");
				if(iscontains) AlertUtils.displayWarningBack(msg.toString());
			}
			
			rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS);
		}
		return rmv;
	}

	/**
	 * 回滚前置校验
	 * @param serverList
	 * @param slectedRollBackPatchs
	 * @return
	 */
	private ReturnMsgVO rollBackPreconditionCheck(String masterip,List<ServerVO> serverList,List<PatchRecordVO> slectedRollBackPatchs) {
		// Asks every node to compare its index file with its backup index for the chosen patches;
		// an empty result means the counts agree and rollback may go ahead.
		ReturnMsgVO rmv = null;
		List<String> patchpks = new ArrayList<String>();
		for(PatchRecordVO vo : slectedRollBackPatchs) {
			patchpks.add(vo.getPatchpk());
		}
		RollBackPreCheckTask task = new RollBackPreCheckTask(masterip,serverList,patchpks);
		rmv = task.excuteTask();
		if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {
			List<DetectResultVO> chackResult = (List<DetectResultVO>) rmv.getObject();
			if(chackResult == null || chackResult.size() <= 0) {
				//各个节点的索引文件与md5文件索引数目一致，可以回滚
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS);
			}else {
				//各个节点的索引文件与md5文件索引数目不一致 ，展示冲突结果
				OutputStream out = null;
				try {
					String conflictsExportDir = UMPFileDir.getInstance().getFileDirPath(FileModulesEnum.patchInstall, "EXPORT");
					Builder ex = new ExcelBiulder("各节点服务端的索引与备份信息不一致信息导出");
					// The export goes to the export directory, in a folder named after the first
					// patch with its extension cut at the first dot, as a file named by its pk.
					// For example "fix.v2.zip" with pk P1 gives folder "fix" and file "P1.xls".
					String fileName  = slectedRollBackPatchs.get(0).getPatchname();
					if(fileName.endsWith(".patch") || fileName.endsWith(".zip") || fileName.endsWith(".jar")) {
						fileName = fileName.substring(0,fileName.indexOf("."));
					}
					File file = new File(conflictsExportDir + File.separator + fileName + File.separator + slectedRollBackPatchs.get(0).getPatchpk() + ".xls");
					if(!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					if(!file.exists()) {
						file.createNewFile();
					}
					out = new FileOutputStream(file);
					Director director = new Director(ex);
					director.exportExcel("各节点服务端的索引与备份信息不一致信息导出",DetectResultVO.class, chackResult, out, null);
					// Even when the export works the result is FAIL, since the mismatch must be
					// fixed by hand; the message names the file and the manual steps.
					rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,"各节点服务端的索引与备份信息不一致，详情见文件："+file.getPath()+"。"
							+"需要将正确的文件同步到不一致的节点上，并删除目标节点对应产品目录下的ump\\lib\\md5文件。");
				}catch (Exception e) {
					String errMsg = "补丁卸载前检查异常："+e.getMessage();
					logger.error(errMsg,e);
					rmv = new ReturnMsgVO(ReturnMsgVO.FAIL, errMsg);
				}finally {
					FileUtils.close(out);
				}
			}
		}
		return rmv;
	}
	
	/**
	 * 校验补丁是否可以回滚
	 * @param agentPubKey
	 * @param nchome
	 * @param serverip
	 * @param patchpks
	 * @return
	 */
	public ReturnMsgVO checkRollBack(String agentPubKey,String nchome,String serverip,List<String> patchpks) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// Pure delegation: the agent decides whether these patch pks can be rolled back on
		// serverip.
		rmv = ump.checkRollBack(agentPubKey, nchome, serverip, patchpks);
		return rmv;
	}
	
	
	/**
	 * Rolls back the patches in the array's order across all nodes, stopping at the first failure
	 * and returning it, so later patches are left untouched. After each success the record is
	 * fetched again, cached, marked as rolled back and optionally synced; only the rollback task's
	 * status is returned.
	 */
	private ReturnMsgVO rollbackExcute(ServerVO server,List<ServerVO> serverList,String agentPubKey, String nchome,Cache<String, PatchRecordVO> cache,boolean needSync, PatchRecordVO[] needBackRoll) {
		ReturnMsgVO rmv = null;
		for (PatchRecordVO patch : needBackRoll) {
			String pk = patch.getPatchpk();
			RPatchVO slectedRollBackPatch = new RPatchVO();
			slectedRollBackPatch.setIndexNum(patch.getIndexNum());
			slectedRollBackPatch.setPatchpk(pk);
			String serviceNum = patch.getServicenum();
			slectedRollBackPatch.setServicenum(serviceNum);
			// The operation time is stamped here on the client at the moment each rollback is
			// issued, not by the agent.
			slectedRollBackPatch.setOperatetime(new Date());
			
			RollBackTask task = new RollBackTask(serverList, slectedRollBackPatch);
			rmv = task.excuteTask();
			if (rmv.getStatus() != ReturnMsgVO.SUCCESS) {
				break;
			}
			ReturnMsgVO rmv1 = getPatchRecordByPK(agentPubKey, nchome, serviceNum, pk);
			if(rmv1.getStatus() == ReturnMsgVO.SUCCESS && rmv1.getObject() != null) {//回滚成功更新补丁状态
				PatchRecordVO prvo = (PatchRecordVO) rmv1.getObject();
				cache.put(pk, prvo);
				rmv1 = updatePatchRecord(cache,server,prvo,PatchAction.ROLLBACK);
				if(needSync) {
					rmv1 = syncPatchRecord(cache,server,prvo);
				}
			}
		}
		
		return rmv;
	}
	
	
	/**
	 * 获取所有已安装模块
	 * @param agentPubKey
	 * @param nchome
	 * @return
	 */
	public ReturnMsgVO getAllModules(String agentPubKey,String nchome) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// The module list returned here is what getModuleInfos turns into table rows.
		rmv = ump.getAllModules(agentPubKey, nchome);
		return rmv;
	}
	

	/**
	 * 检测服务端环境是否为集群
	 * @param agentPubKey
	 * @param nchome
	 * @param serverip
	 * @param isIPMap 是否内外网映射
	 * @param lanip 服务端配置的内网IP
	 * @return
	 */
	public ReturnMsgVO checkIsCLuster(String agentPubKey,String nchome,String serverip,String isIPMap,String lanip) {
		// Returns true in the object only for a cluster that is not vertical, the heterogeneous
		// case. A standalone agent yields isCluster's own success result, whose object is false,
		// and transport failures pass through unchanged.
		ReturnMsgVO rmv = null;
		boolean flag = false;
		UMPService ump = new UMPService(this.http);
		rmv = ump.isCluster(agentPubKey, nchome);
		if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {
			flag = (boolean) rmv.getObject();
			if(flag) {
				rmv = ump.isVerticalCluster(agentPubKey, nchome, serverip, isIPMap, lanip);
				if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {
					flag = !(boolean)rmv.getObject();
					rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,null,flag);//是否异构集群
				}
			}
		}
		return rmv;
	}
	
	/**
	 * 根据节点配置信息检测各个服务器的信息
	 * @param agentPubKey
	 * @param nchome
	 * @param serverid
	 * @param isCluster
	 * @param serverip
	 * @return
	 */
	public ReturnMsgVO getServerInfos(String agentPubKey,String nchome,Long serverid,String isCluster,String serverip) {
		// Builds one row per cluster node reported by the agent and matches each node to a locally
		// configured application server in order to probe that server's agent. Nodes that match
		// nothing are still listed with default values and also reported in an error dialog.
		ReturnMsgVO rmv = null;
		List<EnvConfigServerInfoVO> serverList = new ArrayList<EnvConfigServerInfoVO>();
		rmv = getClusterNodeInfos(agentPubKey, nchome,serverip);
		if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {
			List<NodeInfo> nodeInfos = (List<NodeInfo>) rmv.getObject();
			if(nodeInfos != null && nodeInfos.size() > 0) {
				//获取服务端可配置集群节点
				ServerService serverService = new ServerService();
				// The filter always limits rows to application servers. In a cluster it takes the
				// main server with this id plus the sub servers whose main id is this id;
				// otherwise only the main server with this id. For example, id 7 in a cluster
				// matches the main row 7 and every sub row pointing at 7.
				String where = ServerVO.SERVERTYPE + "='"+ServerType.APPSERVER.getDesc()+"'";
				if(StringUtils.equals("Y", isCluster)) {//集群环境
					where += " and ( ("+ServerVO.SERVERID+"="+serverid+" and "+ServerVO.ISMAINSERVER+"='Y') or ("+ServerVO.MAINSERVERID+"="+serverid+" and "+ServerVO.ISMAINSERVER+"='N'))";
				}else {//单机环境
					where += " and "+ServerVO.SERVERID+"="+serverid+" and "+ServerVO.ISMAINSERVER+"='Y'";
				}
				rmv = serverService.getServerListByCondition(where);
				if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {
					List<ServerVO> serverVOs = (List<ServerVO>)rmv.getObject();
					if(serverVOs != null && serverVOs.size() > 0) {
						List<String> unFindList = new ArrayList<>();
						
						//获取到集群环境 检测出的所有节点信息
						for(NodeInfo node : nodeInfos) {
							EnvConfigServerInfoVO sivo = new EnvConfigServerInfoVO();
							
							String nip = StringUtils.trim(node.getIp());//节点内网ip
							sivo.setEnvsip(nip);//展示使用的内网ip
							sivo.setEnvsport(node.getPort());
							sivo.setIsmain("N");//是否主服务器
							sivo.setIsumpstarted("N");//云巡检是否启动
							sivo.setNeedupdate("N");//是否需要升级
							sivo.setUmpversion("--");//云巡检版本号
							
							boolean isFind = false;//物理节点在NC中是否已配置的标识
							for(ServerVO server : serverVOs) {
								//检验NC中配置的节点对应的服务器启动情况
								String sip = server.getServerip();
								String snchome = server.getNchome();
								
								// The first match rule is equal addresses. The node counts as
								// found even if its agent is down, in which case only the
								// main-server flag can change.
								if(StringUtils.equals(nip, sip)) {//服务器内网ip一致，即可检验该服务器启动情况
									isFind = true;
									//获取该节点服务端云巡检信息
									AgentService agent = new AgentService(sip, server.getAgentport());
									ReturnMsgVO rmva = agent.isConnected(snchome);
									if(rmva.getStatus() == ReturnMsgVO.SUCCESS) {
										String apKey = (String)rmva.getObject();
										sivo.setIsumpstarted("Y");//云巡检是否启动
										setVersionInfo(agent,apKey,sivo);//云巡检版本号、是否需要升级
									}
									//当前服务是否主服务
									if(StringUtils.equals("Y", server.getIsmainserver())) {
										sivo.setIsmain("Y");
									}
									break;
								}else {//服务器内网ip不同，通过内外网ip映射对应关系进行服务检测
									// With address mapping, a node matches when the server's LAN
									// IP equals the node IP. Otherwise the server's agent is asked
									// whether the node IP and the LAN IP belong to the same
									// machine, which needs that agent to be reachable.
									if(StringUtils.equals("Y", server.getIsipmap())) {//存在内外网映射关系
										AgentService agent = new AgentService(sip, server.getAgentport());
										String slip = server.getLanip();
										ReturnMsgVO rmva = agent.isConnected(snchome);
										if(StringUtils.equals(nip, slip)) {//匹配
											isFind = true;
											if(rmva.getStatus() == ReturnMsgVO.SUCCESS) {
												//获取该节点服务端云巡检信息
												String apKey = (String)rmva.getObject();
												sivo.setIsumpstarted("Y");//云巡检是否启动
												setVersionInfo(agent,apKey,sivo);//云巡检版本号、是否需要升级
											}
											//当前服务是否主服务
											if(StringUtils.equals("Y", server.getIsmainserver())) {
												sivo.setIsmain("Y");
											}
											break;
										}else {//服务器内网ip不同，且存在内外网映射关系,服务器内网ip与其它机器内网ip一致
											if(rmva.getStatus() == ReturnMsgVO.SUCCESS) {
												//获取该节点服务端云巡检信息
												String apKey = (String)rmva.getObject();
												rmva = agent.checkIsSameMachine((String)rmva.getObject(), snchome, nip, slip);
												if(rmva.getStatus() == ReturnMsgVO.SUCCESS) {
													boolean flag = (boolean)rmva.getObject();
													if(flag) {
														isFind = true;
														sivo.setIsumpstarted("Y");//云巡检是否启动
														setVersionInfo(agent,apKey,sivo);//云巡检版本号、是否需要升级
														//当前服务是否主服务
														if(StringUtils.equals("Y", server.getIsmainserver())) {
															sivo.setIsmain("Y");
														}
														break;
													}
												}
											}
										}
									}else {//不存在内外网映射关系
										//获取该节点服务端云巡检信息
										AgentService agent = new AgentService(sip, server.getAgentport());
										// Without mapping, the server's agent is asked whether the
										// node IP and the server's own IP are the same machine. An
										// unreachable agent means this server can't claim the
										// node.
										ReturnMsgVO rmva = agent.isConnected(snchome);
										if(rmva.getStatus() == ReturnMsgVO.SUCCESS) {
											//校验当前服务器内网ip是否存在其它机器中
											String apKey = (String)rmva.getObject();
											rmva = agent.checkIsSameMachine((String)rmva.getObject(), snchome, nip, sip);
											if(rmva.getStatus() == ReturnMsgVO.SUCCESS) {
												boolean flag = (boolean)rmva.getObject();
												if(flag) {
													isFind = true;
													sivo.setIsumpstarted("Y");//云巡检是否启动
													setVersionInfo(agent,apKey,sivo);//云巡检版本号、是否需要升级
													//当前服务是否主服务
													if(StringUtils.equals("Y", server.getIsmainserver())) {
														sivo.setIsmain("Y");
													}
													break;
												}
											}
										}
									}
								}
							}
							// Each missing node IP is kept once, so duplicate node entries don't
							// repeat in the dialog text.
							if(!isFind && !unFindList.contains(nip)) {//记录未在NC中配置的服务器信息
								unFindList.add(nip);
							}
							//云巡检未启动的节点输出错误日志
							if(StringUtils.equals("N", sivo.getIsumpstarted())){
								logger.error(" node ======== "+JSONObject.toJSONString(node));
								logger.error(" node ip ======== "+node.getIp());
								logger.error(" node openip ======== "+node.getOpenip());
							}
							serverList.add(sivo);
						}
						
						//未配置集群节点
						if(unFindList != null && unFindList.size() > 0) {
							StringBuffer info = new StringBuffer();
							info.append("存在尚未配置到客户端应用服务器中的集群节点【");
							info.append(String.join("、",unFindList)+"】；");
							info.append("注意，集群环境的主从节点都需要添加到客户端的应用服务器中，并维护好主从关联关系；"
									+ "另外，主从节点的产品目录需要保持一致。");
							AlertUtils.displayErrorBack(info.toString());
						}
						//升级优先、主节点优先、内网ip优先
						Collections.sort(serverList,new Comparator<EnvConfigServerInfoVO>() {
							@Override
							public int compare(EnvConfigServerInfoVO vo1, EnvConfigServerInfoVO vo2) {
								int result = 0;
								if(StringUtils.equals(vo1.getNeedupdate(), vo2.getNeedupdate())) {//升级节点一致排序
									if(StringUtils.equals(vo1.getIsmain(), vo2.getIsmain())) {
										result = StringUtils.compare(vo1.getEnvsip(), vo2.getEnvsip());
										if(result == 0) {
											result = StringUtils.compare(vo1.getEnvsport(), vo2.getEnvsport());
										}
									}else {//主节点优先
										if(StringUtils.equals("Y", vo1.getIsmain())) {
											result = -1;
										}
										if(StringUtils.equals("Y", vo2.getIsmain())) {
											result = 1;
										}
									}
								}else {//需升级节点优先
									if(StringUtils.equals("Y", vo1.getNeedupdate())) {
										result = -1;
									}
									if(StringUtils.equals("Y", vo2.getNeedupdate())) {
										result = 1;
									}
								}
								return result;
							}
						});
						rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,serverList);
					}else {
						rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,"未获取到应用服务器信息！");
					}
				}
			}else {
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,"未获取到服务节点信息！");
			}
		}
		
		return rmv;
	}
	
	/**
	 * getServerVersion attaches its JSON both on success and on a version-mismatch FAIL, so the
	 * needServerUpgrade flag reaches the row. Results with no JSON leave the row's defaults.
	 */
	private void setVersionInfo(AgentService agent,String agentPubKey,EnvConfigServerInfoVO sivo) {
		ReturnMsgVO rmv = agent.getServerVersion(agentPubKey);
		JSONObject json = (JSONObject) rmv.getObject();
		if(json != null) {
			//当前服务云巡检版本信息
			String umpVersion = json.getString("agentFVersion");
			sivo.setUmpversion(umpVersion);
			//判断是否需要升级应用服务
			String needServerUpgrade = json.getString("needServerUpgrade");
			if(StringUtils.equals("Y", needServerUpgrade)) {
				sivo.setNeedupdate("Y");
			}
			//每个应用服务器需要的jre版本
			sivo.setJreversion(json.getString("jreVesion"));
		}
	}
	
	/**
	 * 获取集群环境中的节点信息
	 * @param agentPubKey
	 * @param nchome
	 * @return
	 */
	public ReturnMsgVO getClusterNodeInfos(String agentPubKey,String nchome,String serverip) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// Pure delegation; serverip lets the agent work out node details for the address the
		// client uses.
		rmv = ump.getClusterNodeInfos(agentPubKey, nchome,serverip);
		return rmv;
	}
	
	/**
	 * 获取模块信息
	 * @param agentPubKey
	 * @param nchome
	 * @return
	 */
	public ReturnMsgVO getModuleInfos(String agentPubKey,String nchome) {
		ReturnMsgVO rmv = null;
		List<EnvConfigModuleInfoVO> moduleList = new ArrayList<EnvConfigModuleInfoVO>();
		rmv = getAllModules(agentPubKey, nchome);
		if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {
			List<InstalledModuleVO> modules = (List<InstalledModuleVO>) rmv.getObject();
			// An empty or missing module list is turned into a failure instead of an empty table.
			if(modules != null && modules.size() > 0) {
				for(InstalledModuleVO module : modules) {
					EnvConfigModuleInfoVO mivo = new EnvConfigModuleInfoVO();
					mivo.setEnvmcode(module.getCode());
					mivo.setEnvmname(module.getName());
					mivo.setEnvmversion(module.getRealVersion());
					// The module directory goes into the generic def1 column because the row type
					// has no field of its own for it.
					mivo.setDef1(module.getModuledir());
					moduleList.add(mivo);
				}
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS,moduleList);
			}else {
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,"未获取到模块信息！");
			}
		}
		return rmv;
	}
	
	/**
	 * 判断当前节点是否为目标ip服务的节点
	 * @param agentPubKey
	 * @param nchome
	 * @param ncServerIP
	 * @param agentIP
	 * @return
	 */
	public ReturnMsgVO checkIsSameMachine(String agentPubKey,String nchome,String ncServerIP,String agentIP) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// getServerInfos calls this on another server's AgentService to decide whether a cluster
		// node is that machine.
		rmv = ump.checkIsSameMachine(agentPubKey, nchome, ncServerIP, agentIP);
		return rmv;
	}


	public ReturnMsgVO exportPatch(String agentPubKey, String nchome, String patchpk, 
			boolean isSourceCode,boolean needDecrypt,String filePath) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// The pulled bytes are source or packaged content, depending on isSourceCode.
		rmv = ump.pullPatch(agentPubKey, nchome, patchpk, isSourceCode);
		if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {
			FileOutputStream out = null;
			try {
				byte[] data = (byte[]) rmv.getObject();
				// Decryption applies only to packaged output. Source exports are written as
				// pulled, and needDecrypt has no effect on them.
				if(!isSourceCode && needDecrypt) {
					CryptHelper helper = new CryptHelper();
					CryptVO vo = helper.decryptByte(data);
					data = vo.getFilebyte();
				}
				File descFile = new File(filePath);
				if(descFile.exists()) {
					descFile.createNewFile();
				}
				// Opening the stream creates or truncates the target file, so an existing file at
				// filePath is overwritten with the new bytes.
				out = new FileOutputStream(descFile);
				out.write(data);
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS);
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,e.getMessage());
			}finally {
				FileUtils.close(out);
			}
		}
		return rmv;
	}
	
	/**
	 * Sends one record to the cloud service, tagged with the service number and the server id as a
	 * string. A pk listed as succeeded or as nothing to do both count as synced: the flag becomes
	 * 1, the time is now, and the record is written back with the CLOUDSYNC action.
	 */
	public ReturnMsgVO syncPatchRecord(Cache<String, PatchRecordVO> cache,ServerVO server,PatchRecordVO prvo) {
		ReturnMsgVO rmv = null;
		String serviceNum = server.getServicenum();
		String serverpk = server.getServerid().toString();
		DSPService dsp = new DSPService();
		CloudSyncingRequestVO requestbody = new CloudSyncingRequestVO();
		requestbody.setIdentifyno(serviceNum);
		requestbody.setServerpk(serverpk);
		List<com.galnovex.sop.patch.client.cloudsyn.dto.PatchRecordVO> prList = new ArrayList<>();
		prList.add(new com.galnovex.sop.patch.client.cloudsyn.dto.PatchRecordVO(prvo));
		requestbody.setRecords(prList);
		rmv = dsp.syncPatchRecords(requestbody);
		if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {//成功
			CloudSyncingResponseVO response = (CloudSyncingResponseVO) rmv.getObject();
			List<String> successpks = response.getSuccesspks();
			List<String> undopks = response.getUndopks();
			String patchpk = prvo.getPatchpk();
			// The write-back result becomes the method's result, so a sync can succeed in the
			// cloud and still report FAIL if the update task fails.
			if(successpks.contains(patchpk) || undopks.contains(patchpk)) {
				//更新本地补丁同步状态
				prvo.setSynchronizeflag(1);//将同步标志改为已同步
				Date date = new Date();
				prvo.setSynchronizetime(date);//更新同步时间
				rmv = updatePatchRecord(cache,server,prvo,PatchAction.CLOUDSYNC);
			}else {
				String msg = "补丁【"+prvo.getPatchpk()+" "+prvo.getPatchcode()+" "+prvo.getPatchname()+"】云同步失败；\n"+response.getMessage();
				logger.error(msg);
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,msg);
			}
		}
		return rmv;
	}
	
	/**
	 * Batch form of syncPatchRecord: one request for the whole list, then each record is judged on
	 * its own. The passed VOs are updated in place, and any unsynced pk or failed write-back makes
	 * the overall result FAIL with every message listed.
	 */
	public ReturnMsgVO syncPatchRecord(Cache<String, PatchRecordVO> cache,ServerVO server,List<PatchRecordVO> prList) {
		ReturnMsgVO rmv = null;
		String serviceNum = server.getServicenum();
		String serverpk = server.getServerid().toString();
		//向DSP请求同步
		DSPService dsp = new DSPService();
		CloudSyncingRequestVO requestbody = new CloudSyncingRequestVO();
		requestbody.setIdentifyno(serviceNum);
		requestbody.setServerpk(serverpk);
		List<com.galnovex.sop.patch.client.cloudsyn.dto.PatchRecordVO> cprList = new ArrayList<>();
		for(PatchRecordVO prvo : prList) {
			logger.debug("…… 开始处理补丁转换："+prvo.getPatchpk()+" ……");
			cprList.add(new com.galnovex.sop.patch.client.cloudsyn.dto.PatchRecordVO(prvo));
			logger.debug("…… 结束处理补丁转换："+prvo.getPatchpk()+" ……");
		}
		requestbody.setRecords(cprList);
		rmv = dsp.syncPatchRecords(requestbody);
		if(rmv.getStatus() == ReturnMsgVO.SUCCESS) {//成功
			CloudSyncingResponseVO response = (CloudSyncingResponseVO) rmv.getObject();
			List<String> successpks = response.getSuccesspks();
			List<String> undopks = response.getUndopks();
			StringBuffer sb = new StringBuffer();
			for(PatchRecordVO prvo : prList) {
				String patchpk = prvo.getPatchpk();
				if(successpks.contains(patchpk) || undopks.contains(patchpk)) {
					//更新本地补丁同步状态
					prvo.setSynchronizeflag(1);//将同步标志改为已同步
					Date date = new Date();
					prvo.setSynchronizetime(date);//更新同步时间
					rmv = updatePatchRecord(cache,server,prvo,PatchAction.CLOUDSYNC);
					if(rmv.getStatus() == ReturnMsgVO.FAIL) {
						String msg = "补丁【"+prvo.getPatchpk()+" "+prvo.getPatchcode()+" "+prvo.getPatchname()+"】云同步写回服务端异常："+rmv.getMessage();
						logger.error(msg);
						sb.append(msg+"\n");
					}
				}else {
					String msg = "补丁【"+prvo.getPatchpk()+" "+prvo.getPatchcode()+" "+prvo.getPatchname()+"】云同步失败；";
					logger.error(msg);
					sb.append(msg+"\n");
				}
			}
			// The service's own message is added only when something failed, after the per-record
			// lines.
			if(StringUtils.isEmpty(sb.toString())) {
				rmv = new ReturnMsgVO(ReturnMsgVO.SUCCESS);
			}else {
				sb.append(response.getMessage()+"\n");
				logger.error(response.getMessage());
				rmv = new ReturnMsgVO(ReturnMsgVO.FAIL,sb.toString());
			}
		}
		return rmv;
	}
	
	
	public ReturnMsgVO updatePatchRecord(Cache<String, PatchRecordVO> cache,ServerVO server,PatchRecordVO prvo,PatchAction patchAction) {
		ReturnMsgVO rmv = null;
		// The cache and action are handed to PatchRecordUpdateTask, which both rollbackExcute
		// (ROLLBACK) and the sync methods (CLOUDSYNC) use for write-backs.
		PatchRecordUpdateTask task = new PatchRecordUpdateTask(cache, server, prvo, patchAction);
		rmv = task.excuteTask();
		return rmv;
	}

	/**
	 * 查询补丁是否可以升级
	 * @param agentPubKey
	 * @param nchome
	 * @return
	 */
	public ReturnMsgVO isNeedUpgrade(String agentPubKey, String nchome,String projectpk) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// Pure delegation; projectpk selects which project's upgrade state is checked.
		rmv = ump.isNeedUpgrade(agentPubKey,nchome,projectpk);
		return rmv;
	}
	
	/**
	 * 升级补丁
	 * @param agentPubKey
	 * @param nchome
	 * @return
	 */
	public ReturnMsgVO upgrade(String agentPubKey, String nchome,String servicenum,String projectpk,String version) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// Pure delegation; the version argument is passed to UMPService.upgrade with service
		// number and project pk.
		rmv = ump.upgrade(agentPubKey,nchome,servicenum,projectpk,version);
		return rmv;
	}
	
	/**
	 * 校验服务器是否启动
	 * @param agentPubKey
	 * @param nchome
	 * @return
	 */
	public ReturnMsgVO checkNCIsStart(String agentPubKey, String nchome,String serverip) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		rmv = ump.checkNCIsStart(agentPubKey,nchome,serverip);
		return rmv;
	}

	/**
	 * 获取服务端主节点配置信息
	 * @param agentPubKey
	 * @param nchome
	 * @return
	 */
	public ReturnMsgVO getMasterSettingProp(String agentPubKey, String nchome) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// uninstallPatchs reads propSource and needConflictDetect from the object this returns to
		// decide whether the pre-checks between nodes run.
		rmv = ump.getMasterSettingProp(agentPubKey,nchome);
		return rmv;
	}
	
	public ReturnMsgVO conflictDetecte(String agentPubKey, String nchome,String serverip,String filePathStr){
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// This and the following conflict methods are pass-throughs, differing only in whether
		// files are named by a path string or by patch keys.
		rmv = ump.conflictDetecte(agentPubKey, nchome,serverip,filePathStr);
		return rmv;
	}
	
	public ReturnMsgVO detecteConflict(String agentPubKey, String nchome,String serverip,boolean issp,String filePathStr){
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		rmv = ump.detecteConflict(agentPubKey, nchome,serverip,issp,filePathStr);
		return rmv;
	}
	
	public ReturnMsgVO checkConflictByPatchKeys(String agentPubKey, String nchome,String serverip,String patchKeyStr) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		rmv = ump.checkConflictByPatchKeys(agentPubKey, nchome,serverip,patchKeyStr);
		return rmv;
	}
	
	public ReturnMsgVO getConflictFiles(String agentPubKey, String nchome, String filePathStr) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		rmv = ump.getConflictFiles(agentPubKey, nchome,filePathStr);
		return rmv;
	}
	
	public ReturnMsgVO getConflictFilesByPatchKeys(String agentPubKey, String nchome, String patchKeyStr) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		rmv = ump.getConflictFilesByPatchKeys(agentPubKey, nchome,patchKeyStr);
		return rmv;
	}
	
	public ReturnMsgVO getConflictFilePathByPatchKeys(String agentPubKey, String nchome, String patchKeyStr) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		rmv = ump.getConflictFilePathByPatchKeys(agentPubKey, nchome,patchKeyStr);
		return rmv;
	}
	
	public ReturnMsgVO patchBackupByPatchFile(String agentPubKey,String nchome,String patchpk,PatchFileVO patchFileVO,List<String> delfiles) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// Backup and install, both below, take the same patch file VO and list of files to delete,
		// passed straight to the agent.
		rmv = ump.patchBackupByPatchFile(agentPubKey, nchome, patchpk, patchFileVO, delfiles);
		return rmv;
	}
	
	public ReturnMsgVO beforeBackupCheck(String agentPubKey, String nchome,String serverip) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		rmv = ump.beforeBackupCheck(agentPubKey, nchome,serverip);
		return rmv;
	}
	
	public ReturnMsgVO generatorRenationxmlMd5(String agentPubKey, String nchome) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		rmv = ump.generatorRenationxmlMd5(agentPubKey, nchome);
		return rmv;
	}
	
	public ReturnMsgVO deleteSnapshotFile(String agentPubKey, String nchome,RPatchVO rpatchVO) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// Deletes one patch's snapshot on this agent.
		rmv = ump.deleteSnapshotFile(agentPubKey, nchome, rpatchVO);
		return rmv;
	}
	
	public ReturnMsgVO rollBackByPatchs(String agentPubKey, String nchome,RPatchVO rpatchVO) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// Rolls back on this single agent; the RollBackTask used by rollbackExcute covers every
		// node.
		rmv = ump.rollBackByPatchs(agentPubKey, nchome, rpatchVO);
		return rmv;
	}
	
	public ReturnMsgVO rollBackWhenInstallFail(String agentPubKey, String nchome,RPatchVO rpatchVO) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		rmv = ump.rollBackWhenInstallFail(agentPubKey, nchome, rpatchVO);
		return rmv;
	}
	
	public ReturnMsgVO installPatch(String agentPubKey, String nchome,String patchpk,PatchFileVO patchFileVO,PatchRecordVO record,List<String> delfiles) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// Pure delegation; the record describing the install goes along with the patch file so the
		// agent can store it.
		rmv = ump.installPatch(agentPubKey, nchome,patchpk,patchFileVO,record,delfiles);
		return rmv;
	}
	
	public ReturnMsgVO addRenation(String agentPubKey, String nchome,RenationVO renationVO) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		rmv = ump.addRenation(agentPubKey, nchome, renationVO);
		return rmv;
	}
	
	public ReturnMsgVO deleteRenation(String agentPubKey, String nchome,String patchpk) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		rmv = ump.deleteRenation(agentPubKey, nchome,patchpk);
		return rmv;
	}

	/**
	 * 扫描模块
	 * @param agentPubKey
	 * @param nchome
	 * @param serverip
	 * @return
	 */
	public ReturnMsgVO scanModule(String agentPubKey, String nchome,String serverip) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// Pure delegation; serverip identifies which server's modules the agent scans.
		rmv = ump.scanModule(agentPubKey, nchome, serverip);
		return rmv;
	}
	
	/**
	 * 扫描文件内容md5摘要
	 * @param agentPubKey
	 * @param nchome
	 * @param serverip
	 * @param path
	 * @return
	 */
	public ReturnMsgVO scanPath(String agentPubKey, String nchome,String serverip,String path) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// The agent computes content digests under the given path relative to the product
		// directory it is told about.
		rmv = ump.scanPath(agentPubKey, nchome,serverip,path);
		return rmv;
	}

	/**
	 * 获取清单文件
	 * @param agentPubKey
	 * @param nchome
	 * @return
	 */
	public ReturnMsgVO getCheckPaths(String agentPubKey, String nchome) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		rmv = ump.getCheckPaths(agentPubKey, nchome);
		return rmv;
	}

	/**
	 * 根据传入sql，获取符合该条sql的补丁记录信息
	 * @param agentPubKey
	 * @param nchome
	 * @param serviceNum
	 * @param sql
	 * @return
	 */
	public ReturnMsgVO getPatchRecordBySQL(String agentPubKey, String nchome,String serviceNum,String sql) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// The sql text is handed to the agent as is, and the serviceNum scopes the records it
		// returns.
		rmv = ump.getPatchRecordBySQL(agentPubKey, nchome, serviceNum, sql);
		return rmv;
	}

	/**
	 * 检查服务端巡检结果表是否存在
	 * @param agentPubKey
	 * @param nchome
	 * @return
	 */
	public ReturnMsgVO checkInspectTableExists(String agentPubKey, String nchome) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		rmv = ump.checkInspectTableExists(agentPubKey, nchome);
		return rmv;
	}
	
	public ReturnMsgVO saveInspectDatas(String agentPubKey, String servicenum,String nchome,JSONArray datas,boolean existsFlag) {
		ReturnMsgVO rmv = null;
		UMPService ump = new UMPService(this.http);
		// existsFlag is normally the outcome of checkInspectTableExists, passed through unchanged.
		rmv = ump.saveInspectDatas(agentPubKey, servicenum, nchome, datas, existsFlag);
		return rmv;
	}
	
	
	/**
	 * 获取服务识别码
	 * @return
	 */
	private String getCurrServiceNum() {
		// Reads the service number of the product currently selected in the UI controller. Both
		// cached record listings build their cache names from it, so the same server under another
		// product gets a separate cache.
		return CloudInspect.cloudInspectController.getCurrProductInfo().getServicenum();
	}
	
	
}
