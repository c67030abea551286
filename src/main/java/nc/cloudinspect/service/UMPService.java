/*
 * Wraps endpoints of the patch-management server so that each public method encrypts its inputs,
 * calls the injected HttpClient, checks the reply's "code" and returns a ReturnMsgVO. The reply
 * carries code 0 plus any decoded payload, or code 1 plus a message. Most methods generate an RSA
 * key pair per call. They send its public half to the server, AES-encrypted under agentPubKey, and
 * keep the private half to decrypt the reply's "data" field before parsing it with fastjson into a
 * Boolean, Map, List, JSONArray or value object. Requests take one of three shapes: a GET map of
 * URL-encoded encrypted values named param1..paramN, a POST of a JSONObject whose fields are
 * encrypted one by one, or a POST of the whole JSON body encrypted as one string. Beyond the
 * client and the logger the class keeps no state, so calls do not depend on each other.
 */
package nc.cloudinspect.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.http.HttpClient;
import nc.cloudinspect.service.umpvo.InstalledModuleVO;
import nc.cloudinspect.service.umpvo.MasterSettingProp;
import nc.cloudinspect.service.umpvo.NodeInfo;
import nc.cloudinspect.service.umpvo.PatchActionRecordVO;
import nc.cloudinspect.service.umpvo.PatchVO;
import nc.cloudinspect.service.umpvo.RPatchVO;
import nc.cloudinspect.service.umpvo.RenationVO;
import nc.cloudinspect.service.utils.AES256Utils;
import nc.cloudinspect.service.utils.RSAUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 云巡检 《调用补丁管理服务端》 接口类
 * 
 * 用于实现调用补丁管理服务端接口
 * 接口参数加密传输
 *
 */
public class UMPService {
	
	/**
	 * Built from getClass(), so an instance of a subclass logs under the subclass's name. Every
	 * failure branch below writes here first and then returns a code-1 ReturnMsgVO, so the log
	 * holds the cause while the caller sees only a short text.
	 */
	private Logger logger = LogManager.getLogger(getClass());
	
	 /** http客户端类 */
	private HttpClient http;
	
	/**
	 * The client is stored without a null check. With a null client, each method fails at its
	 * first http call with a NullPointerException inside its try block, and the caller gets that
	 * method's generic failure message rather than an error at construction time.
	 */
	public UMPService(HttpClient http) {
		super();
		this.http = http;
	}

	/**
	 * 检查是否为生产环境
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param isPClient 连接的服务端是否为生产环境
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO checkIsProduct(String agentPubKey, String nchome,boolean isPClient) {
		// Sets the pattern most methods repeat. An RSA key pair is generated for this call alone,
		// its public half goes out AES-encrypted under agentPubKey as param1, and its private half
		// never leaves the method but is used to read the reply. Every branch assigns rmv, so a
		// normal return always carries a ReturnMsgVO.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
            // Each value is first AES-encrypted with agentPubKey and then URL-encoded as UTF-8.
            // The ciphertext text may hold characters such as '+', '/' or '=', which a query
            // string would misread; URLEncoder turns them into %2B, %2F and %3D, so the value
            // arrives intact.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			// Boolean.toString already yields "true" or "false", so the flag sent in param3 is
			// always one of those two lowercase words before encryption.
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(Boolean.toString(isPClient).toLowerCase(), agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("umpcheckproduct", "GET", params);
			// getInteger returns null when the reply has no "code" key. Comparing that null with
			// 200 unboxes it and throws a NullPointerException, which the catch below turns into
			// the generic log-file message. A present code is compared by value, so any Integer
			// 200 matches.
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				// The reply is read with the private half of this call's own pair, the counterpart
				// of the clientPubKey sent in param1. The pair is generated anew on each call, so
				// a data string from an earlier call cannot be decrypted with this key.
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// Boolean.valueOf gives true only for "true" in any letter case. "false", "yes",
				// "1", an empty string and null all give false, so an unexpected decrypted text
				// reads as "not production" rather than as an error.
				boolean flag = Boolean.valueOf(res);
				rmv = new ReturnMsgVO(0,flag);
			}else {
				// For any code other than 200, the server's "message" text is passed through
				// unchanged as the failure message. If the reply has no "message" key, the message
				// is null.
				String msg = result.getString("message");
				logger.error("检查是否为生产环境失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	// Every exception lands here, whether from key generation, encryption, URL encoding,
        	// the HTTP call, decryption or parsing. The full stack trace goes only to the log, and
        	// the caller gets a fixed text pointing to the logs directory under the client's root.
        	logger.error("检查是否为生产环境失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"检查是否为生产环境失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 检查是否为主节点
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param isMClient 当前节点是否为主节点
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO checkIsMainserver(String agentPubKey, String nchome,boolean isMClient) {
		// Same request and decrypt flow as checkIsProduct, sent to the umpcheckmainserver
		// endpoint. isMClient travels in param3 as "true" or "false".
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(Boolean.toString(isMClient).toLowerCase(), agentPubKey),"UTF-8"));
			// The values are sent under positional names param1..param3. Swapping two put calls
			// would silently change which value the endpoint receives under each name, and nothing
			// here would report it.
			JSONObject result = http.readJSONObject("umpcheckmainserver", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// Decrypted text is turned into a flag the same way as in checkIsProduct. For
				// example, "TRUE" gives true, while "1" gives false.
				boolean flag = Boolean.valueOf(res);
				rmv = new ReturnMsgVO(0,flag);
			}else {
				String msg = result.getString("message");
				logger.error("检查是否为主节点失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("检查是否为主节点失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"检查是否为主节点失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * * 指定路径下冲突文件检测
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param serverip 服务端IP地址
	 * @param issp 是否是同步机制
	 * @param filePathStr 文件全路径
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO detecteConflict(String agentPubKey, String nchome, String serverip, boolean issp,
			String filePathStr) {
		// Sends five positional values: the client public key, nchome, serverip, issp as the text
		// "true" or "false" in param4, and filePathStr in param5. The reply's data is decrypted
		// and parsed as a JSON object.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(serverip, agentPubKey),"UTF-8"));
			params.put("param4", URLEncoder.encode(AES256Utils.aesEncryptStr(Boolean.toString(issp).toLowerCase(), agentPubKey),"UTF-8"));
			params.put("param5", URLEncoder.encode(AES256Utils.aesEncryptStr(filePathStr, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("umpdetecteconflict", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// parseObject with Map.class returns a raw Map. Because of type erasure, the
				// declared Map<String,JSONObject> value type is never checked, so a value of
				// another JSON type only fails when a caller casts it. The annotation silences the
				// unchecked-assignment warning for this line alone.
				@SuppressWarnings("unchecked")
				Map<String,JSONObject> map = JSONObject.parseObject(res,Map.class);
				// The whole parsed map is handed back as the code-0 payload. An empty JSON object
				// in the reply produces an empty map and still counts as success.
				rmv = new ReturnMsgVO(0,map);
			}else {
				String msg = result.getString("message");
				logger.error("指定路径下冲突文件检测失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("指定路径下冲突文件检测失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"指定路径下冲突文件检测失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}
	
	/**
	 * 轻量端补丁冲突检测
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
     * @param serverip 服务端IP地址
	 * @param patchKeyStr 补丁主键,多个主键逗号分隔
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO checkConflictByPatchKeys(String agentPubKey, String nchome,String serverip,String patchKeyStr) {
		// patchKeyStr is encrypted as one string, so several keys travel as a single value such as
		// "k1,k2". This method never splits or validates the list itself.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(serverip, agentPubKey),"UTF-8"));
			params.put("param4", URLEncoder.encode(AES256Utils.aesEncryptStr(patchKeyStr, agentPubKey),"UTF-8"));
			// Only the endpoint name and the fourth value differ from detecteConflict; the reply
			// is decrypted and parsed into a map in exactly the same way.
			JSONObject result = http.readJSONObject("umpdetecteconflictbykey", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				@SuppressWarnings("unchecked")
				Map<String,JSONObject> map = JSONObject.parseObject(res,Map.class);
				rmv = new ReturnMsgVO(0,map);
			}else {
				String msg = result.getString("message");
				logger.error("轻量端补丁冲突检测失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("轻量端补丁冲突检测失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"轻量端补丁冲突检测失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 检查两个IP地址是否都属于当前服务器
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
     * @param ncServerIP nc所在服务器IP地址
	 * @param agentIP 客户端所在服务器IP地址
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO checkIsSameMachine(String agentPubKey, String nchome, String ncServerIP, String agentIP) {
		// ncServerIP goes in param3 and agentIP in param4. Exchanging the two arguments at a call
		// site would send the addresses under the opposite names without any error here.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(ncServerIP, agentPubKey),"UTF-8"));
			params.put("param4", URLEncoder.encode(AES256Utils.aesEncryptStr(agentIP, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("umpchecksamemachine", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// A boxed Boolean is used here, where checkIsProduct uses a primitive.
				// Boolean.valueOf never returns null, so the payload is always Boolean.TRUE or
				// Boolean.FALSE.
				Boolean flag = Boolean.valueOf(res);
				rmv = new ReturnMsgVO(0,flag);
			}else {
				String msg = result.getString("message");
				logger.error("检查两个IP地址是否都属于当前服务器失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("检查两个IP地址是否都属于当前服务器失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"检查两个IP地址是否都属于当前服务器失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 向指定服务端传输补丁jar包，进行补丁安装
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param patchpk 补丁主键
	 * @param patchFileVO 补丁jar包对象
	 * @param record 补丁记录表实例 
	 * @param delfiles 注销的文件路径
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO installPatch(String agentPubKey, String nchome, String patchpk, PatchFileVO patchFileVO,
			PatchRecordVO record,List<String> delfiles) {
		// Here the body is a JSONObject rather than a query map. clientPubKey, nchome and patchpk
		// are AES-encrypted one field at a time, while patchFileVO and record are put in as
		// objects without encryption. No private key is taken and the reply's data is never read,
		// so success carries only code 0.
		ReturnMsgVO rmv =null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	
        	JSONObject js = new JSONObject();
        	js.put("clientPubKey", AES256Utils.aesEncryptStr(clientPubKey, agentPubKey));
        	js.put("nchome", AES256Utils.aesEncryptStr(nchome, agentPubKey));
        	js.put("patchpk", AES256Utils.aesEncryptStr(patchpk, agentPubKey));
        	js.put("patchFileVO", patchFileVO);
        	js.put("record", record);
        	// CollectionUtils.isNotEmpty is false for null and for an empty list. In both cases
        	// the "delfiles" key is left out of the body entirely rather than sent as null or [].
        	if(CollectionUtils.isNotEmpty(delfiles)) {
        		js.put("delfiles", delfiles);
        	}
			
			// The JSONObject itself is passed to readJSONObjectPost. The methods that encrypt the
			// whole body as one string pass a String to the same method name instead.
			JSONObject result=http.readJSONObjectPost("file/installpatch", "POST", js);
			Integer code = result.getInteger("code");
			if(code == 200) {
				rmv = new ReturnMsgVO(0);
			}else {
				String msg = result.getString("message");
				logger.error("安装补丁失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
		}
        catch (Exception e) {
        	logger.error("安装补丁失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"安装补丁失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
        return rmv;
	}

	/**
	 * 获取当前NC基址/modules目录下的所有模块名和模块所在路径信息
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param serverip 补丁服务端IP
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO scanModule(String agentPubKey, String nchome, String serverip) {
		// Sends nchome and serverip as param2 and param3. The decrypted reply is parsed into a raw
		// map, with the same unchecked value type as in detecteConflict.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(serverip, agentPubKey),"UTF-8"));
			// The request shape is identical to scanEnvironment's; only the endpoint name decides
			// which scan the server runs.
			JSONObject result = http.readJSONObject("umpscanmodule", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				@SuppressWarnings("unchecked")
				Map<String,JSONObject> map = JSONObject.parseObject(res,Map.class);
				rmv = new ReturnMsgVO(0,map);
			}else {
				String msg = result.getString("message");
				logger.error("获取模块目录信息失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("获取模块目录信息失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"获取模块目录信息失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 环境一致性检测
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param serverip 补丁服务端IP
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO scanEnvironment(String agentPubKey, String nchome, String serverip) {
		// Same three-value GET as scanModule, sent to umpscanenv. The decrypted reply becomes the
		// map payload.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(serverip, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("umpscanenv", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				// If the reply's data cannot be decrypted with this call's private key, the
				// exception skips the map parse and yields the generic environment-check failure
				// text.
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				@SuppressWarnings("unchecked")
				Map<String,JSONObject> map = JSONObject.parseObject(res,Map.class);
				rmv = new ReturnMsgVO(0,map);
			}else {
				String msg = result.getString("message");
				logger.error("环境一致性检测失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("环境一致性检测失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"环境一致性检测失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}
	
	/**
	 * 获取客户端需要检测的路径
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO getCheckPaths(String agentPubKey, String nchome) {
		// Sends only the client public key and nchome. The reply is a JSON array of strings.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("umpgetcheckpaths", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// parseArray with String.class yields a List<String>. For example, a decrypted
				// ["a","b"] gives a two-element list, and "[]" gives an empty list that still
				// counts as success.
				List<String> paths = JSONObject.parseArray(res,String.class);
				rmv = new ReturnMsgVO(0,paths);
			}else {
				String msg = result.getString("message");
				logger.error("获取需要检测的路径失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("获取需要检测的路径失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"获取需要检测的路径失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 产品目录【nchome】下/指定目录【path】扫描
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param serverip 补丁服务端IP
	 * @param path 需要扫描的目录名
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO scanPath(String agentPubKey, String nchome, String serverip, String path) {
		// Adds the directory name as param4. Unlike most methods, the log line and the returned
		// message embed nchome and path, so a failure names the directory involved.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(serverip, agentPubKey),"UTF-8"));
			params.put("param4", URLEncoder.encode(AES256Utils.aesEncryptStr(path, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("umpscanpath", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				@SuppressWarnings("unchecked")
				Map<String,JSONObject> map = JSONObject.parseObject(res,Map.class);
				rmv = new ReturnMsgVO(0,map);
			}else {
				String msg = result.getString("message");
				// The server message is logged together with the two directory names, but only the
				// bare server message is returned to the caller.
				logger.error("产品目录【"+nchome+"】下指定目录【"+path+"】扫描失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("产品目录【"+nchome+"】下指定目录【"+path+"】扫描失败："+e.getMessage(), e);
			// The fixed failure text returned to the caller also repeats nchome and path, so it
			// differs from call to call.
			rmv = new ReturnMsgVO(1,"产品目录【"+nchome+"】下指定目录【"+path+"】扫描失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 集群环境指定路径下代码一致性检查
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param serverip 补丁服务端IP
	 * @param filePathStr 需要检测路径
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO conflictDetecte(String agentPubKey, String nchome, String serverip, String filePathStr) {
		// Same value layout as checkConflictByPatchKeys, with filePathStr in param4 in place of
		// patch keys, sent to umpconflictdetecte. The reply is parsed into a map.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(serverip, agentPubKey),"UTF-8"));
			params.put("param4", URLEncoder.encode(AES256Utils.aesEncryptStr(filePathStr, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("umpconflictdetecte", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				@SuppressWarnings("unchecked")
				Map<String,JSONObject> map = JSONObject.parseObject(res,Map.class);
				rmv = new ReturnMsgVO(0,map);
			}else {
				String msg = result.getString("message");
				logger.error("集群环境指定路径下代码一致性检查失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("集群环境指定路径下代码一致性检查失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"集群环境指定路径下代码一致性检查失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 获取集群节点信息
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param serverip 补丁服务端IP
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO getClusterNodeInfos(String agentPubKey, String nchome, String serverip) {
		// Sends nchome and serverip. The decrypted reply is mapped to NodeInfo objects.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(serverip, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("umpgetclusternodes", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// Each array element is bound to a NodeInfo through fastjson. An empty array gives
				// an empty list; a decrypted text that is not a JSON array throws and falls into
				// the catch.
				List<NodeInfo> nodeInfos = JSONObject.parseArray(res,NodeInfo.class);
				rmv = new ReturnMsgVO(0,nodeInfos);
			}else {
				String msg = result.getString("message");
				logger.error("获取集群节点信息失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("获取集群节点信息失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"获取集群节点信息失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 检查是否集群环境
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO isCluster(String agentPubKey, String nchome) {
		// Needs only nchome besides the client key. The decrypted text becomes a boxed Boolean,
		// using the same rule as the other flag checks.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("umpiscluster", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				Boolean flag = Boolean.valueOf(res);
				rmv = new ReturnMsgVO(0,flag);
			}else {
				String msg = result.getString("message");
				logger.error("检查是否集群环境失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("检查是否集群环境失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"检查是否集群环境失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 检查是否垂直集群环境
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param serverip 补丁服务端域名
	 * @param isIPMap Y-服务端转换完的ip，N-服务端原始配置的域名或IP
	 * @param lanip 内网IP
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO isVerticalCluster(String agentPubKey, String nchome, String serverip, String isIPMap, String lanip) {
		ReturnMsgVO rmv = null;
		String checkIP = serverip;
		if(StringUtils.equals("Y", isIPMap)) {
			checkIP = lanip;
		}
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(checkIP, agentPubKey),"UTF-8"));
			// Only the chosen checkIP is sent; the unused one of serverip and lanip never leaves
			// this method.
			JSONObject result = http.readJSONObject("umpisvcluster", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				Boolean flag = Boolean.valueOf(res);
				rmv = new ReturnMsgVO(0,flag);
			}else {
				String msg = result.getString("message");
				logger.error("检查是否垂直集群环境失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("检查是否垂直集群环境失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"检查是否垂直集群环境失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 获取配置信息
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO getMasterSettingProp(String agentPubKey, String nchome) {
		// Sends nchome and reads the settings object from the decrypted reply.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("umpgetsetting", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// fastjson binds the JSON fields onto a MasterSettingProp by name. Fields the
				// reply lacks stay at that class's defaults rather than causing an error.
				MasterSettingProp masterSettingProp = JSONObject.parseObject(res,MasterSettingProp.class);
				rmv = new ReturnMsgVO(0,masterSettingProp);
			}else {
				String msg = result.getString("message");
				logger.error("获取配置信息失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("获取配置信息失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"获取配置信息失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 检查NC环境是否启动
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
     * @param serverip 补丁服务端IP
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO checkNCIsStart(String agentPubKey, String nchome, String serverip) {
		// Sends nchome and serverip. Unlike the other GET methods, it tolerates a 200 reply that
		// carries no data.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(serverip, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("umpcheckncisstart", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = null;
				// Decryption runs only when StringUtils.isNotEmpty accepts data. Otherwise res
				// stays null and the call still succeeds.
				if(StringUtils.isNotEmpty(data)) {
					res = RSAUtils.decryptDataOnJava(data, privateKey);
				}
				// The decrypted text, or null, goes in as the third constructor argument with an
				// empty string as the second. Callers reading this result must allow for a null
				// value.
				rmv = new ReturnMsgVO(0,"",res);
			}else {
				String msg = result.getString("message");
				logger.error("检查NC环境是否启动失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("检查NC环境是否启动失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"检查NC环境是否启动失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 获取产品全部安装模块信息
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO getAllModules(String agentPubKey, String nchome) {
		// Sends nchome and reads the list of installed modules from the decrypted reply.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("umpgetallmodules", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// Each element is bound to an InstalledModuleVO. The list order is the order of
				// the reply's array.
				List<InstalledModuleVO> modules = JSONObject.parseArray(res,InstalledModuleVO.class);
				rmv = new ReturnMsgVO(0,modules);
			}else {
				String msg = result.getString("message");
				logger.error("获取产品全部安装模块信息失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("获取产品全部安装模块信息失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"获取产品全部安装模块信息失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 获取所有冲突文件信息
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
     * @param filePathStr 冲突文件三级路径集合字符串
	 * @return msgVO 业务返回信息
	 */
	@SuppressWarnings("unchecked")
	public ReturnMsgVO getConflictFiles(String agentPubKey, String nchome, String filePathStr) {
		// No key pair is made here. nchome and filePathStr are encrypted under agentPubKey as
		// param1 and param2, so nchome sits at a different position than in the keyed methods. The
		// reply comes through readJSONObjectFile and is not decrypted in this method.
		ReturnMsgVO rmv = null;
        try {
        	
            Map<String, Object> params = new HashMap<String, Object>();
			params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(filePathStr, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObjectFile("umpgetconflictfiles", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				// The cast only checks that data is a List; because of type erasure its elements
				// are not checked to be PatchFileVO. If "data" is absent, the null cast succeeds
				// and the call returns code 0 with a null payload.
				List<PatchFileVO> files = (List<PatchFileVO>) result.get("data");
				rmv = new ReturnMsgVO(0,files);
			}else {
				String msg = result.getString("message");
				logger.error("获取冲突文件失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("获取冲突文件失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"获取冲突文件失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 根据补丁主键集合获取具体冲突文件字节信息
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
     * @param patchKeyStr 补丁主键集合字符串
	 * @return msgVO 业务返回信息
	 */
	@SuppressWarnings("unchecked")
	public ReturnMsgVO getConflictFilesByPatchKeys(String agentPubKey, String nchome, String patchKeyStr) {
		// Same unkeyed shape as getConflictFiles, but param2 carries the patch key string and the
		// endpoint is umpgetconflictfilesbykey.
		ReturnMsgVO rmv = null;
        try {
        	
            Map<String, Object> params = new HashMap<String, Object>();
			params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(patchKeyStr, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObjectFile("umpgetconflictfilesbykey", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				// Same unchecked List cast as in getConflictFiles. Element types are only checked
				// when a caller uses them, and missing data gives a null payload with code 0.
				List<PatchFileVO> files = (List<PatchFileVO>) result.get("data");
				rmv = new ReturnMsgVO(0,files);
			}else {
				String msg = result.getString("message");
				logger.error("获取冲突文件失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("获取冲突文件失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"获取冲突文件失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 根据补丁主键集合获取具体冲突文件路径
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
     * @param patchKeyStr 补丁主键集合字符串
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO getConflictFilePathByPatchKeys(String agentPubKey, String nchome, String patchKeyStr) {
		// Unlike getConflictFilesByPatchKeys, this one uses a key pair. The reply is a decrypted
		// JSON array of path strings, not file objects.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(patchKeyStr, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("umpgetconflictfilepathbykey", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// Each path comes back as a plain String. An empty array yields an empty list with
				// code 0.
				List<String> files = JSONObject.parseArray(res,String.class);
				rmv = new ReturnMsgVO(0,files);
			}else {
				String msg = result.getString("message");
				logger.error("获取冲突文件失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("获取冲突文件失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"获取冲突文件失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 删除服务端备份快照文件
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
     * @param rpatchVO 补丁关联关系对象
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO deleteSnapshotFile(String agentPubKey, String nchome, RPatchVO rpatchVO) {
		// Builds a JSON body in which clientPubKey and nchome are plain. The serialised body as a
		// whole is then encrypted under agentPubKey, and the reply's data is not read.
		ReturnMsgVO rmv =null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	
        	JSONObject js = new JSONObject();
        	js.put("clientPubKey", clientPubKey);
        	js.put("nchome", nchome);
        	js.put("rpatchVO", rpatchVO);
        	
        	// toJSONString serialises rpatchVO together with the other two fields. That text is
        	// encrypted as one string, so changing a field name changes what the server finds
        	// inside the decrypted body.
        	String param = AES256Utils.aesEncryptStr(js.toJSONString(), agentPubKey);
			
			// A String, not a JSONObject, is posted here. Success returns code 0 with no payload.
			JSONObject result=http.readJSONObjectPost("file/deleteSnapshotFile", "POST", param);
			Integer code = result.getInteger("code");
			if(code == 200) {
				rmv = new ReturnMsgVO(0);
			}else {
				String msg = result.getString("message");
				logger.error("删除服务端备份快照文件失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
		}
        catch (Exception e) {
        	logger.error("删除服务端备份快照文件失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"删除服务端备份快照文件失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
        return rmv;
	}

	/**
	 * 插入补丁操作记录数据
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
     * @param patchActionRecordVO 补丁操作记录对象
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO insertPatchActionRecord(String agentPubKey, String nchome,
			PatchActionRecordVO patchActionRecordVO) {
		// Same whole-body encryption as deleteSnapshotFile, carrying a PatchActionRecordVO. The
		// endpoint path has no "file/" prefix.
		ReturnMsgVO rmv =null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	
        	JSONObject js = new JSONObject();
        	js.put("clientPubKey", clientPubKey);
        	js.put("nchome", nchome);
        	js.put("patchActionRecordVO", patchActionRecordVO);
        	
        	String param = AES256Utils.aesEncryptStr(js.toJSONString(), agentPubKey);
			
			// Only the reply code matters; any data in a 200 reply is ignored.
			JSONObject result=http.readJSONObjectPost("insertPatchActionRecord", "POST", param);
			Integer code = result.getInteger("code");
			if(code == 200) {
				rmv = new ReturnMsgVO(0);
			}else {
				String msg = result.getString("message");
				logger.error("插入补丁操作记录数据失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
		}
        catch (Exception e) {
        	logger.error("插入补丁操作记录数据失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"插入补丁操作记录数据失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
        return rmv;
	}

	/**
	 * 通过补丁文件对象备份原有的模块目录或文件目录
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param patchpk 补丁主键
	 * @param patchFileVO 补丁文件对象
	 * @param delfiles 删除的文件目录集
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO patchBackupByPatchFile(String agentPubKey, String nchome, String patchpk,
			PatchFileVO patchFileVO, List<String> delfiles) {
		// Builds a field-by-field encrypted body like installPatch, without the record object.
		// Unlike installPatch, it decrypts and parses the reply. It also reports network failures
		// with specific texts instead of the single generic one.
		ReturnMsgVO rmv =null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	
        	
        	JSONObject js = new JSONObject();
        	js.put("clientPubKey", AES256Utils.aesEncryptStr(clientPubKey, agentPubKey));
        	js.put("nchome", AES256Utils.aesEncryptStr(nchome, agentPubKey));
        	js.put("patchpk", AES256Utils.aesEncryptStr(patchpk, agentPubKey));
        	js.put("patchFileVO", patchFileVO);
        	// As in installPatch, a null or empty delfiles leaves the "delfiles" key out of the
        	// body.
        	if(CollectionUtils.isNotEmpty(delfiles)) {
        		js.put("delfiles", delfiles);
        	}
			
			JSONObject result=http.readJSONObjectPost("file/backup", "POST", js);
			Integer code = result.getInteger("code");
			if(code == 200) {
				// The private key is taken from the pair only after a 200 reply. The pair was
				// still generated before the request, so the server can use the clientPubKey that
				// was sent.
				String privateKey = RSAUtils.getPrivateKey(keyMap);
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				@SuppressWarnings("unchecked")
				Map<String,JSONObject> map = JSONObject.parseObject(res,Map.class);
				rmv = new ReturnMsgVO(0,map);
			}else {
				String msg = result.getString("message");
				logger.error("补丁备份失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
		}
        catch (ConnectException e) {
        	// The catch order matters. ConnectException is a subclass of SocketException, which is
        	// a subclass of IOException, so each narrower catch must come first or the compiler
        	// rejects the later one as unreachable.
        	String errMsg = e.getMessage();
        	logger.error("补丁备份失败："+errMsg, e);
        	// The returned text embeds the exception class and its message and asks for the
        	// network between client and server to be checked. The generic log hint is not used
        	// here.
        	rmv = new ReturnMsgVO(1,"补丁备份失败，存在网络异常【java.net.ConnectException:"+errMsg+"】，麻烦联系网络管理员检查下云巡检客户端与服务端之间的网络环境，抓取数据包分析下导致异常的原因！");
		}
        catch (SocketException e) {
        	String errMsg = e.getMessage();
        	logger.error("补丁备份失败："+errMsg, e);
        	// Reached for socket failures other than a refused connection, such as a reset. It has
        	// the same wording as the ConnectException branch but names SocketException.
        	rmv = new ReturnMsgVO(1,"补丁备份失败，存在网络异常【java.net.SocketException:"+errMsg+"】，麻烦联系网络管理员检查下云巡检客户端与服务端之间的网络环境，抓取数据包分析下导致异常的原因！");
		}
        catch (IOException e) {
        	String errMsg = e.getMessage();
        	logger.error("补丁备份失败："+errMsg, e);
        	// An IOException whose message begins with "Error writing to server" gets a
        	// bandwidth-related hint. Every other IOException falls back to the generic log-file
        	// text.
        	if(StringUtils.startsWith(errMsg, "Error writing to server")) {
        		rmv = new ReturnMsgVO(1,"补丁备份失败，存在异常【java.io.IOException:"+errMsg+"】，麻烦联系系统管理员检查下云巡检客户端所在系统的网络使用情况，增加网络带宽或者在网络资源不紧张时重试！");
        	}else {
        		rmv = new ReturnMsgVO(1,"补丁备份失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        	}
		}
        catch (Exception e) {
        	// Catches whatever is not an IOException, such as encryption, decryption or parse
        	// errors, and a missing reply code that fails when unboxed.
        	logger.error("补丁备份失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"补丁备份失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
        return rmv;
	}

	/**
	 * 检查服务端是否需要升级
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param projectpk 补丁项目主键
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO isNeedUpgrade(String agentPubKey, String nchome, String projectpk) {
		// Sends nchome and projectpk. The decrypted text becomes a Boolean that tells whether the
		// server needs an upgrade.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(projectpk, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("isNeedUpgrade", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// Any text other than "true" in any letter case, including null, reads as no
				// upgrade needed.
				Boolean isNeedUpgrade = Boolean.valueOf(res);
				rmv = new ReturnMsgVO(0,isNeedUpgrade);
			}else {
				String msg = result.getString("message");
				logger.error("检查服务端是否需要升级失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("检查服务端是否需要升级失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"检查服务端是否需要升级失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 升级服务端数据库
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param servicenum 补丁服务端IP地址和端口
	 * @param projectpk 补丁项目主键
	 * @param version 版本号
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO upgrade(String agentPubKey, String nchome, String servicenum, String projectpk, String version) {
		// The key pair's public half is sent, but no private key is taken because the reply's data
		// is not read. Five values are sent: the client key, nchome, servicenum, projectpk and
		// version.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(servicenum, agentPubKey),"UTF-8"));
			params.put("param4", URLEncoder.encode(AES256Utils.aesEncryptStr(projectpk, agentPubKey),"UTF-8"));
			params.put("param5", URLEncoder.encode(AES256Utils.aesEncryptStr(version, agentPubKey),"UTF-8"));
			// The upgrade runs through a GET with the target version in param5. Success is judged
			// only by the reply code.
			JSONObject result = http.readJSONObject("upgrade", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				rmv = new ReturnMsgVO(0);
			}else {
				String msg = result.getString("message");
				logger.error("升级服务端数据库失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("升级服务端数据库失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"升级服务端数据库失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}
	
	/**
	 * 获取服务端补丁记录主键
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
     * @param where 查询条件
     * @param limit 查询范围，eg:0,200
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO getPatchRecordpks(String agentPubKey, String nchome, String where, String limit) {
		// Sends a condition string and a range string and returns the matching record keys as
		// strings.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(where, agentPubKey),"UTF-8"));
			// limit is passed through as text, for example "0,200" as the parameter comment shows.
			// It is neither parsed nor checked here.
			params.put("param4", URLEncoder.encode(AES256Utils.aesEncryptStr(limit, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("getPatchRecordpks", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// An empty decrypted array gives an empty key list with code 0, not a failure.
				List<String> pkList = JSONObject.parseArray(res, String.class);
				rmv = new ReturnMsgVO(0,pkList);
			}else {
				String msg = result.getString("message");
				logger.error("获取服务端补丁记录主键失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("获取服务端补丁记录主键失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"获取服务端补丁记录主键失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 根据服务端补丁记录主键查询服务端补丁记录对象
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录 
	 * @param servicenum 补丁服务端IP地址和端口
	 * @param patchpk 补丁主键
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO getPatchRecordByPatchPK(String agentPubKey, String nchome, String servicenum, String patchpk) {
		// Looks up one record by patchpk on the server named by servicenum and decodes it into a
		// PatchRecordVO.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(servicenum, agentPubKey),"UTF-8"));
			params.put("param4", URLEncoder.encode(AES256Utils.aesEncryptStr(patchpk, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("getPatchRecordByPatchPK", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// If the server returns the JSON literal null, parseObject yields a null record
				// and the call still succeeds with code 0. Callers must check the payload for
				// null.
				PatchRecordVO patchRecordVO = JSONObject.parseObject(res,PatchRecordVO.class);
				rmv = new ReturnMsgVO(0,patchRecordVO);
			}else {
				String msg = result.getString("message");
				logger.error("获取服务端单个补丁记录失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("获取服务端单个补丁记录失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"获取服务端单个补丁记录失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 根据补丁编码获取服务端补丁对象
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param servicenum 补丁服务端IP地址和端口
	 * @param patchCode 补丁编码
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO getPatchRecordByPatchCode(String agentPubKey, String nchome, String servicenum, String patchCode) {
		// Mirrors getPatchRecordByPatchPK, with the patch code in param4 instead of the key.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(servicenum, agentPubKey),"UTF-8"));
			params.put("param4", URLEncoder.encode(AES256Utils.aesEncryptStr(patchCode, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("getPatchRecordByPatchCode", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				PatchRecordVO patchRecordVO = JSONObject.parseObject(res,PatchRecordVO.class);
				rmv = new ReturnMsgVO(0,patchRecordVO);
			}else {
				String msg = result.getString("message");
				// It uses the same log and failure wording as getPatchRecordByPatchPK.
				logger.error("获取服务端单个补丁记录失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("获取服务端单个补丁记录失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"获取服务端单个补丁记录失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 根据条件获取服务端补丁记录数量
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
     * @param where 查询条件
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO getPatchRecordnums(String agentPubKey, String nchome, String where) {
		// Sends a condition string and expects the decrypted reply to be a decimal count.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(where, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("getPatchRecordnums", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// The nested try keeps a bad number apart from transport failures. A parse error
				// returns code 1 with the exception's own message instead of the log-file hint.
				try {
					// For example, "42" gives 42. "abc", "4.2", a value beyond int range, or a
					// null res each throw NumberFormatException and are caught just below.
					int num = Integer.parseInt(res);
					rmv = new ReturnMsgVO(0,num);
				} catch (Exception e) {
					logger.error("获取服务端补丁记录数量失败："+e.getMessage(), e);
					// The returned message here is the raw exception text, for example a "For
					// input string" message, which differs from the outer catch's fixed text.
					rmv = new ReturnMsgVO(1,e.getMessage());
				}
				
			}else {
				String msg = result.getString("message");
				logger.error("获取服务端补丁记录数量失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("获取服务端补丁记录数量失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"获取服务端补丁记录数量失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 更新补丁记录数据
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
     * @param patchRecordVO 补丁记录信息对象
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO updatePatchRecord(String agentPubKey, String nchome, PatchRecordVO patchRecordVO) {
		// Same whole-body encryption as deleteSnapshotFile, carrying the PatchRecordVO. Only the
		// reply code decides success.
		ReturnMsgVO rmv =null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	
        	JSONObject js = new JSONObject();
        	js.put("clientPubKey", clientPubKey);
        	js.put("nchome", nchome);
        	js.put("patchRecordVO", patchRecordVO);
        	
        	// clientPubKey goes in as plain text inside the body. The body's only protection is
        	// this single AES encryption under agentPubKey.
        	String param = AES256Utils.aesEncryptStr(js.toJSONString(), agentPubKey);
			
			JSONObject result=http.readJSONObjectPost("updatePatchRecord", "POST", param);
			Integer code = result.getInteger("code");
			if(code == 200) {
				rmv = new ReturnMsgVO(0);
			}else {
				String msg = result.getString("message");
				logger.error("更新补丁记录数据失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
		}
        catch (Exception e) {
        	logger.error("更新补丁记录数据失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"更新补丁记录数据失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
        return rmv;
	}

	/**
	 * 查询补丁记录表全部projectpk值
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO queryAllProjectPks(String agentPubKey, String nchome) {
		// Sends nchome and returns every projectpk value from the decrypted reply as a list of
		// strings.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("queryAllProjectPks", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// Duplicate keys in the reply are kept as they are, because parseArray builds a
				// list, not a set.
				List<String> pkList = JSONObject.parseArray(res, String.class);
				rmv = new ReturnMsgVO(0,pkList);
			}else {
				String msg = result.getString("message");
				logger.error("获取补丁记录表全部projectpk值失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("获取补丁记录表全部projectpk值失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"获取补丁记录表全部projectpk值失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 删除合并补丁关联关系
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param patchpk 补丁主键
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO deleteRenation(String agentPubKey, String nchome, String patchpk) {
		// No key pair is made and the reply's data is not read. nchome and patchpk are sent
		// encrypted as param1 and param2.
		ReturnMsgVO rmv = null;
        try {
            // With no client key in param1, nchome sits at param1 here, as in the other unkeyed
            // GET calls.
            Map<String, Object> params = new HashMap<String, Object>();
			params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(patchpk, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("deleteRenation", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				rmv = new ReturnMsgVO(0);
			}else {
				String msg = result.getString("message");
				logger.error("删除合并补丁关联关系失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("删除合并补丁关联关系失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"删除合并补丁关联关系失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}
	
	/**
	 * 增加合并补丁关联关系
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param renationVO 补丁关联关系对象
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO addRenation(String agentPubKey, String nchome, RenationVO renationVO) {
		// Whole-body encrypted POST carrying a RenationVO. Success returns code 0 with no payload.
		ReturnMsgVO rmv =null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	
        	JSONObject js = new JSONObject();
        	js.put("clientPubKey", clientPubKey);
        	js.put("nchome", nchome);
        	js.put("renationVO", renationVO);
        	
        	String param = AES256Utils.aesEncryptStr(js.toJSONString(), agentPubKey);
			
			JSONObject result=http.readJSONObjectPost("addRenation", "POST", param);
			Integer code = result.getInteger("code");
			if(code == 200) {
				rmv = new ReturnMsgVO(0);
			}else {
				String msg = result.getString("message");
				logger.error("增加合并补丁关联关系失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
		}
        catch (Exception e) {
        	logger.error("增加合并补丁关联关系失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"增加合并补丁关联关系失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
        return rmv;
	}

	/**
	 * 获取合并补丁信息
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
     * @param renationVO 补丁关联关系对象
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO findHadBackPatch(String agentPubKey, String nchome, RenationVO renationVO) {
		// Posts the same body shape as addRenation but keeps the private key, because this
		// endpoint replies with encrypted data.
		ReturnMsgVO rmv =null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	JSONObject js = new JSONObject();
        	js.put("clientPubKey", clientPubKey);
        	js.put("nchome", nchome);
        	js.put("renationVO", renationVO);
        	
        	// The private key from this pair is the only one that can read the reply. The plain
        	// clientPubKey inside the encrypted body is its counterpart.
        	String param = AES256Utils.aesEncryptStr(js.toJSONString(), agentPubKey);
			
			JSONObject result=http.readJSONObjectPost("findHadBackPatch", "POST", param);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// fastjson binds the decrypted JSON to a PatchVO. The JSON literal null gives a
				// null payload with code 0.
				PatchVO patchVO = JSONObject.parseObject(res,PatchVO.class);
				rmv = new ReturnMsgVO(0,patchVO);
			}else {
				String msg = result.getString("message");
				logger.error("获取合并补丁信息失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
		}
        catch (Exception e) {
        	logger.error("获取合并补丁信息失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"获取合并补丁信息失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
        return rmv;
	}

	/**
	 * 对合并补丁关联关系存储文件生成MD5码
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO generatorRenationxmlMd5(String agentPubKey, String nchome) {
		// Sends nchome and returns the decrypted reply as a raw map, with the same unchecked value
		// type as the other map-returning methods.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("generatorRenationxmlMd5", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				@SuppressWarnings("unchecked")
				Map<String,JSONObject> map = JSONObject.parseObject(res,Map.class);
				rmv = new ReturnMsgVO(0,map);
			}else {
				String msg = result.getString("message");
				logger.error("对合并补丁关联关系存储文件生成MD5码失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("对合并补丁关联关系存储文件生成MD5码失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"对合并补丁关联关系存储文件生成MD5码失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 检查是否存在合并补丁关联关系
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param patchpk 补丁主键
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO checkIsExistRenation(String agentPubKey, String nchome, String patchpk) {
		// Sends patchpk and decodes the reply into a RenationVO.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(patchpk, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("checkIsExistRenation", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// Whether a link exists is read from this payload. A decrypted null yields a null
				// RenationVO while the code stays 0.
				RenationVO renationVO = JSONObject.parseObject(res,RenationVO.class);
				rmv = new ReturnMsgVO(0,renationVO);
			}else {
				String msg = result.getString("message");
				logger.error("检查是否存在合并补丁关联关系失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("检查是否存在合并补丁关联关系失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"检查是否存在合并补丁关联关系失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 卸载补丁
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
     * @param rpatchVO 补丁关联关系对象
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO rollBackByPatchs(String agentPubKey, String nchome, RPatchVO rpatchVO) {
		// Whole-body encrypted POST of the RPatchVO to the rollback endpoint. The reply's data is
		// ignored and only the code decides success.
		ReturnMsgVO rmv =null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	
        	JSONObject js = new JSONObject();
        	js.put("clientPubKey", clientPubKey);
        	js.put("nchome", nchome);
        	js.put("rpatchVO", rpatchVO);
        	
        	String param = AES256Utils.aesEncryptStr(js.toJSONString(), agentPubKey);
			
			// Uses the same body shape as rollBackWhenInstallFail; only the endpoint path differs.
			JSONObject result=http.readJSONObjectPost("file/rollbackByPatchs", "POST", param);
			Integer code = result.getInteger("code");
			if(code == 200) {
				rmv = new ReturnMsgVO(0);
			}else {
				String msg = result.getString("message");
				logger.error("卸载补丁失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
		}
        catch (Exception e) {
        	logger.error("卸载补丁失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"卸载补丁失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
        return rmv;
	}
	
	/**
	 * 补丁回滚
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
     * @param rpatchVO 补丁关联关系对象
	 * @return msgVO 业务返回信息
	 */
	
	public ReturnMsgVO rollBackWhenInstallFail(String agentPubKey, String nchome, RPatchVO rpatchVO) {
		// Same body as rollBackByPatchs, sent to the install-failure rollback endpoint.
		ReturnMsgVO rmv =null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	
        	JSONObject js = new JSONObject();
        	js.put("clientPubKey", clientPubKey);
        	js.put("nchome", nchome);
        	js.put("rpatchVO", rpatchVO);
        	
        	String param = AES256Utils.aesEncryptStr(js.toJSONString(), agentPubKey);
			
			// A 200 reply is reported as success without reading any returned data.
			JSONObject result=http.readJSONObjectPost("file/rollbackWhenInstallFail", "POST", param);
			Integer code = result.getInteger("code");
			if(code == 200) {
				rmv = new ReturnMsgVO(0);
			}else {
				String msg = result.getString("message");
				logger.error("补丁回滚失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
		}
        catch (Exception e) {
        	logger.error("补丁回滚失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"补丁回滚失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
        return rmv;
	}

	/**
	 * 导出补丁
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param patchpk 补丁主键
	 * @param isSourceCode 是否为源码
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO pullPatch(String agentPubKey, String nchome, String patchpk, boolean isSourceCode) {
		// No key pair is made. The reply comes through readJSONObjectFile, and its data is taken
		// as raw bytes rather than decrypted text.
		ReturnMsgVO rmv = null;
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			// param2 is the only value in this method sent unencrypted and without URL encoding.
			// It is always "true" or "false", neither of which needs encoding.
			params.put("param2", String.valueOf(isSourceCode));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(patchpk, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObjectFile("file/pullPatch", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				// A missing "data" key casts to a null byte array and still gives code 0. A value
				// of another type throws ClassCastException, which becomes the generic failure
				// text.
				byte[] data = (byte[]) result.get("data");
				rmv = new ReturnMsgVO(0,data);
			}else {
				String msg = result.getString("message");
				logger.error("导出补丁失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("导出补丁失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"导出补丁失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 检查关联补丁
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param patchPk 补丁主键
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO checkPatchReference(String agentPubKey, String nchome, String patchPk) {
		// Sends patchPk to file/checkPatchReference and decodes the reply into RPatchVO objects.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(patchPk, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("file/checkPatchReference", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// An empty array gives an empty list with code 0, which the caller can take as no
				// related patches.
				List<RPatchVO> rPatchVOS = JSONObject.parseArray(res,RPatchVO.class);
				rmv = new ReturnMsgVO(0,rPatchVOS);
			}else {
				String msg = result.getString("message");
				logger.error("检查关联补丁失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("检查关联补丁失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"检查关联补丁失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}
	
	/**
	 * 检查卸载补丁
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
     * @param serverip 补丁服务端IP
	 * @param patchpks 补丁主键集合
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO checkRollBack(String agentPubKey, String nchome, String serverip,List<String> patchpks) {
		// Carries the whole patchpks list inside an encrypted POST body instead of a query string,
		// then decrypts the reply into a map.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	JSONObject js = new JSONObject();
        	js.put("clientPubKey", clientPubKey);
        	js.put("nchome", nchome);
        	js.put("serverip", serverip);
        	// The list is serialised as a JSON array within the body. A null list is stored under
        	// "patchpks" as null.
        	js.put("patchpks", patchpks);
        	
        	String param = AES256Utils.aesEncryptStr(js.toJSONString(), agentPubKey);
        	
			JSONObject result=http.readJSONObjectPost("file/checkRollBack", "POST", param);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// The reply is parsed into the same raw, unchecked map shape used by the other
				// map-returning methods.
				@SuppressWarnings("unchecked")
				Map<String,JSONObject> map = JSONObject.parseObject(res,Map.class);
				rmv = new ReturnMsgVO(0,map);
			}else {
				String msg = result.getString("message");
				logger.error("卸载补丁失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
		}
        catch (Exception e) {
        	logger.error("卸载补丁失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"卸载补丁失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
        return rmv;
	}
	
	/**
	 * 备份前检查
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
     * @param serverip 服务端servicenum
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO beforeBackupCheck(String agentPubKey, String nchome, String serverip) {
		// Sends nchome and serverip to file/beforeBackupCheck and returns the decrypted reply as a
		// map.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(serverip, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("file/beforeBackupCheck", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				@SuppressWarnings("unchecked")
				Map<String,JSONObject> map = JSONObject.parseObject(res,Map.class);
				// The map is returned whole. Deciding whether the backup may go on is left to the
				// caller.
				rmv = new ReturnMsgVO(0,map);
			}else {
				String msg = result.getString("message");
				logger.error("备份前检查失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("备份前检查失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"备份前检查失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 检查产品服务端口
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @param serverip 服务端IP
	 * @param isIPMap Y-服务端转换完的ip，N-服务端原始配置的域名或IP
	 * @param lanip 内网IP
	 * @param port 端口号
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO checkProductPort(String agentPubKey, String nchome, String serverip, String isIPMap, String lanip, String port) {
		ReturnMsgVO rmv = null;
		// Picks the address the same way as isVerticalCluster: lanip when isIPMap is "Y",
		// otherwise serverip.
		String checkIP = serverip;
		if(StringUtils.equals("Y", isIPMap)) {
			checkIP = lanip;
		}
        try {
            // No key pair is made. nchome, the chosen address and the port are each encrypted
            // under agentPubKey and sent as param1..param3.
            Map<String, Object> params = new HashMap<String, Object>();
			params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(checkIP, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(port, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("checkproductport", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				// Only the code is read. A 200 means the server accepted the port check, and no
				// data is decoded.
				rmv = new ReturnMsgVO(0);
			}else {
				String msg = result.getString("message");
				logger.error("检查产品服务端口失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("检查产品服务端口失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"检查产品服务端口失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 根据查询条件获取服务端json格式补丁记录数据
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
     * @param servicenum 补丁服务端IP
     * @param sql 查询语句
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO getPatchRecordBySQL(String agentPubKey, String nchome, String servicenum, String sql) {
		// Sends the query text as param4 and returns the decrypted reply as an untyped JSONArray.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			params.put("param3", URLEncoder.encode(AES256Utils.aesEncryptStr(servicenum, agentPubKey),"UTF-8"));
			// The query text is encrypted and URL-encoded like any other value. Its content is not
			// inspected here.
			params.put("param4", URLEncoder.encode(AES256Utils.aesEncryptStr(sql, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("getPatchRecordBySQL", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// The rows are kept as a JSONArray without binding them to a class, so the caller
				// reads each field by name.
				JSONArray jsonArray = JSONObject.parseArray(res);
				rmv = new ReturnMsgVO(0,jsonArray);
			}else {
				String msg = result.getString("message");
				logger.error("获取服务端补丁记录信息失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("获取服务端补丁记录信息失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"获取服务端补丁记录信息失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}
	
	/**
	 * 检查服务端是否已创建安全补丁检测数据相关表
	 * 
     * @param agentPubKey 公钥
     * @param nchome nchome目录
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO checkInspectTableExists(String agentPubKey, String nchome) {
		// Sends nchome and reads whether the inspection tables exist from the decrypted reply.
		ReturnMsgVO rmv = null;
        try {
            // 1. 生成密钥对 --- 用于设置传输数据的私钥和接收数据的公钥
        	Map<String, Object> keyMap = RSAUtils.genKeyPair();
        	// 2. 获取公钥 --- 用于设置传输数据的公钥
        	String clientPubKey = RSAUtils.getPublicKey(keyMap);
        	// 3. 获取私钥 --- 用于设置接收数据的私钥
        	String privateKey = RSAUtils.getPrivateKey(keyMap);
        	
        	
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", URLEncoder.encode(AES256Utils.aesEncryptStr(clientPubKey, agentPubKey),"UTF-8"));
			params.put("param2", URLEncoder.encode(AES256Utils.aesEncryptStr(nchome, agentPubKey),"UTF-8"));
			JSONObject result = http.readJSONObject("checkInspectTableExists", "GET", params);
			Integer code = result.getInteger("code");
			if(code == 200) {
				String data = result.getString("data");
				String res = RSAUtils.decryptDataOnJava(data, privateKey);
				// parseBoolean returns true only for "true" in any letter case, and false for
				// null. Boolean.valueOf then returns the shared TRUE or FALSE instance.
				rmv = new ReturnMsgVO(0,Boolean.valueOf(Boolean.parseBoolean(res)));
			}else {
				String msg = result.getString("message");
				logger.error("检查服务端是否已创建安全补丁检测数据相关表失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
        } catch (Exception e) {
        	logger.error("检查服务端是否已创建安全补丁检测数据相关表失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"检查服务端是否已创建安全补丁检测数据相关表失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
		return rmv;
	}

	/**
	 * 保存安全补丁检测相关表和数据
	 * 
     * @param agentPubKey 公钥
     * @param servicenum 服务端servicenum
     * @param nchome nchome目录
     * @param datas 数据
     * @param existsFlag 表是否存在，true-存在，false不存在
	 * @return msgVO 业务返回信息
	 */
	public ReturnMsgVO saveInspectDatas(String agentPubKey,String servicenum, String nchome, JSONArray datas, boolean existsFlag) {
		// Makes no key pair and sends no clientPubKey. The body carries servicenum, nchome, the
		// existsFlag and the data array, encrypted as one string.
		ReturnMsgVO rmv =null;
        try {
        	
        	JSONObject js = new JSONObject();
        	js.put("servicenum", servicenum);
        	js.put("nchome", nchome);
        	// existsFlag is serialised as a JSON boolean. It is not converted to text as the GET
        	// methods do with their flags.
        	js.put("existsFlag", existsFlag);
        	js.put("datas", datas);
        	
        	// The entire datas array is encrypted together with the other fields, so the size of
        	// the encrypted body grows with the number of rows sent.
        	String param = AES256Utils.aesEncryptStr(js.toJSONString(), agentPubKey);
			
			JSONObject result=http.readJSONObjectPost("saveInspectDatas", "POST", param);
			Integer code = result.getInteger("code");
			if(code == 200) {
				rmv = new ReturnMsgVO(0);
			}else {
				String msg = result.getString("message");
				logger.error("保存安全补丁检测相关表和数据失败："+msg);
				rmv = new ReturnMsgVO(1, msg);
			}
		}
        catch (Exception e) {
        	logger.error("保存安全补丁检测相关表和数据失败："+e.getMessage(), e);
			rmv = new ReturnMsgVO(1,"保存安全补丁检测相关表和数据失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！");
        }
        return rmv;
	}
	
}
