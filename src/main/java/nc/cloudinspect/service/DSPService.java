/*
 * Connects the desktop client to a remote service with two APIs: an inspection API under
 * sysback/inspect/inspect/client/ and a patch API under sysback/patch/client/. Both are rooted at
 * CLOUD_URL, which is read once when the class loads, and both go through the proxy from
 * ProxyUtils. Each public method builds its request parameters and calls one of the two HttpClient
 * fields. It then turns the outcome into a ReturnMsgVO: status 0 when the server answers code 200,
 * status 1 otherwise, carrying either the server's message or a fixed text that points to the log
 * file. Inspection calls need a key first: isInspectConnected yields a server RSA public key for
 * the RSA-protected calls, and getAES256Key yields an AES key, which the AES-based methods take
 * through their cloudPubKey parameter. Patch calls exchange typed objects wrapped in
 * ResultVOForClient, and the paged helpers serve both table rows and, with a one-row page, total
 * counts.
 */
package nc.cloudinspect.service;

import com.alibaba.fastjson.JSONObject;
import com.galnovex.sop.patch.client.cloudsyn.dto.CloudSyncingRequestVO;
import com.galnovex.sop.patch.client.cloudsyn.dto.CloudSyncingResponseVO;
import com.galnovex.sop.patch.client.dto.DocDisplayForClient;
import com.galnovex.sop.patch.client.dto.DownLoadVOForClient;
import com.galnovex.sop.patch.client.dto.LatestVersionForClient;
import com.galnovex.sop.patch.client.dto.PatchDisplayForClient;
import com.galnovex.sop.patch.client.dto.PatchPageForClient;
import com.galnovex.sop.patch.client.dto.ProductPatchCountForClient;
import com.galnovex.sop.patch.client.dto.ResultVOForClient;
import com.galnovex.sop.patch.domain.Patch;
import com.galnovex.sop.patch.domain.PatchPushClientMessage;

import jakarta.activation.MimetypesFileTypeMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import nc.cloudinspect.service.enums.ToolType;
import nc.cloudinspect.service.http.HttpClient;
import nc.cloudinspect.service.utils.AES256Utils;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.ProxyUtils;
import nc.cloudinspect.ui.patch.utils.PropertiesOptUtils;
import nc.cloudinspect.service.utils.RSAUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.HomePageDataVO;
import nc.cloudinspect.service.vo.InspectRecordVO;
import nc.cloudinspect.service.vo.ProductInfoVO;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.utils.AlertUtils;
import nc.cloudinspect.ui.vo.InstallPatchTableVO;
import nc.cloudinspect.ui.vo.SearchPatchTableVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Methods report errors through the returned ReturnMsgVO and catch exceptions from the network,
 * casting and decoding, so callers check getStatus() instead of catching. The wrapper methods
 * further down unwrap the object of a status-0 result and rely on it having the type the inner
 * call produced.
 */
public class DSPService {

    /**
     * Records the detailed cause behind each failure, because the messages handed back to callers
     * are mostly fixed texts without the exception detail.
     */
    private Logger logger = LogManager.getLogger(this.getClass());

    // 云端地址：config/config.properties 的 cloudurl，未配置时为 https://dsp.cloud.example/
    private static final String CLOUD_URL = StringUtils.defaultIfEmpty(PropertiesOptUtils.getValueByKey("config/config.properties", "cloudurl"), "https://dsp.cloud.example/");

    /**
     * Client for the inspection endpoints; its replies are read as fastjson JSONObjects, and the
     * fields code, data and message are picked out by name.
     */
    private HttpClient httpInspect;

    /**
     * Client for the patch endpoints; its replies are read as ResultVOForClient objects, and each
     * method casts getData() to the type it expects.
     */
    private HttpClient httpPatch;

    /**
     * The proxy is fetched here once for each client, whereas isConnected asks ProxyUtils again on
     * every call.
     */
    public DSPService() {
        httpInspect = HttpClient.getInstance(CLOUD_URL, "sysback/inspect/inspect/client/", ProxyUtils.getProxy());
        httpPatch = HttpClient.getInstance(CLOUD_URL, "sysback/patch/client/", ProxyUtils.getProxy());
    }

    /**
     * 检测与DSP云端连接
     *
     * @return
     */
    public ReturnMsgVO isConnected() {
        ReturnMsgVO rmv = null;
        boolean isConnected = false;
        URL url = null;
        try {
            // Only checks that a connection to the base URL can be opened within the timeout; no
            // request path or response code is examined, so any reachable server at that address
            // counts as connected.
            url = new URL(CLOUD_URL);
            Proxy proxy = ProxyUtils.getProxy();
            URLConnection conn = null;
            // A null proxy from ProxyUtils means a direct connection.
            if (null == proxy) {
                conn = url.openConnection();
            } else {
                conn = url.openConnection(proxy);
            }
            // 60000 ms is 60 seconds to establish the connection; a slower or refused connection
            // throws, and the catch below builds the status-1 result.
            conn.setConnectTimeout(60000);
            conn.connect();
            // Only HTTP connections have disconnect(); any other URLConnection type is left as it
            // is.
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
            isConnected = true;
            rmv = new ReturnMsgVO(0);
        } catch (Exception e) {
            logger.debug("云端连接失败：" + e.getMessage(), e);
            String msg = "云端连接失败，请检查当前客户端所在服务器是否可以正常访问" + CLOUD_URL;
            rmv = new ReturnMsgVO(1, msg);
        }
        // isConnected is reassigned above, so the lambda needs this effectively final copy; Java
        // does not allow capturing the reassigned variable.
        boolean flag = isConnected;
        // The controller belongs to the JavaFX UI, so the flag is handed to the FX application
        // thread; this method returns without waiting, so the UI may update after the result has
        // been returned.
        Platform.runLater(() -> {
            CloudInspect.cloudInspectController.setConnect(flag);
        });
        return rmv;
    }

    /**
     * 检查与DSP补丁系统的链接
     *
     * @return
     */
    public ReturnMsgVO isPatchConnected() {
        ReturnMsgVO rmv = null;
        try {
            // GET serverchecknew with no parameters; a network error or a reply of the wrong type
            // is caught below like any other failure.
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("serverchecknew", "GET", null);
            Integer code = result.getCode();
            // Only code 200 counts as success; any other code yields status 1 carrying the
            // server's own message.
            if (code == 200) {
                rmv = new ReturnMsgVO(0);
            } else {
                logger.error("云端补丁服务连接失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("云端补丁服务连接失败：" + e.getMessage(), e);
            String msg = "云端补丁服务连接失败，请检查当前客户端所在服务器是否可以正常访问" + CLOUD_URL;
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 检查产品信息是否可用，DSP-补丁系统
     *
     * @param serviceNum
     * @param servicePwd
     * @return
     */
    public ReturnMsgVO checkProduct(String serviceNum, String servicePwd) {
        ReturnMsgVO rmv = null;
        Map<String, Object> params = new HashMap<>();
        params.put("idno", serviceNum);
        // The server receives only the MD5 form of the password produced by EncodeUtils, never the
        // clear text passed in.
        params.put("pswd", EncodeUtils.encodeByMD5(servicePwd));
        try {
            // On success the server's data object is passed back unchanged for the caller to
            // inspect.
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("checkproduct", "GET", params);
            Integer code = result.getCode();
            if (code == 200) {
                rmv = new ReturnMsgVO(0, result.getData());
            } else {
                logger.error("服务识别码检测失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("服务识别码检测失败：" + e.getMessage(), e);
            String msg = "服务识别码检测失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 查询产品信息是否可用，DSP-补丁系统
     *
     * @param serviceNum
     * @return
     */
    public ReturnMsgVO queryProduct(String serviceNum) {
        ReturnMsgVO rmv = null;
        try {
            // The service number becomes a path segment of product/{serviceNum}, inserted as is,
            // without the URL encoding that the inspection calls apply to their parameters.
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("product/" + serviceNum, "GET", null);
            Integer code = result.getCode();
            if (code == 200) {
                rmv = new ReturnMsgVO(0, result.getData());
            } else {
                logger.error("服务识别码检测失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("服务识别码检测失败：" + e.getMessage(), e);
            String msg = "服务识别码检测失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 检测与DSP云端连接,体检专用
     *
     * @return
     */
    public ReturnMsgVO isInspectConnected() {
        ReturnMsgVO rmv = null;
        try {
            // Unlike the patch calls, the inspection API returns plain JSON, so the reply is read
            // field by field.
            JSONObject result = httpInspect.readJSONObject("servercheck", "GET", null);
            Integer code = result.getInteger("code");
            if (code == 200) {
                // On success the data field carries the server's public key, returned as the third
                // ReturnMsgVO argument; the RSA-based methods below take a public key of this kind
                // in their cloudPubKey parameter.
                String cloudPubKey = result.getString("data");
                rmv = new ReturnMsgVO(0, null, cloudPubKey);
            } else {
                String msg = result.getString("message");
                logger.error("云端巡检服务连接失败：" + msg);
                rmv = new ReturnMsgVO(1, msg);
            }
        } catch (Exception e) {
            logger.error("云端巡检服务连接失败：" + e.getMessage(), e);
            String msg = "云端巡检服务连接失败，请检查当前客户端所在服务器是否可以正常访问" + CLOUD_URL;
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 检查产品信息是否可用，体检系统
     *
     * @param serviceNum
     * @return
     */
    public ReturnMsgVO checkServiceNumDSP(String cloudPubKey, String serviceNum) {
        ReturnMsgVO rmv = null;
        try {
            Map<String, Object> params = new HashMap<>();
            // The service number is RSA-encrypted with the server key, then URL-encoded as UTF-8
            // so the cipher text keeps its exact characters as a GET query value.
            params.put("serviceProduct", URLEncoder.encode(RSAUtils.encryptedDataOnJava(serviceNum, cloudPubKey), "UTF-8"));
            JSONObject result = httpInspect.readJSONObject("productcheck", "GET", params);
            Integer code = result.getInteger("code");
            if (code == 200) {
                // A 200 reply alone does not mean the number is usable: the boolean in data
                // decides, and false gives status 1 with a fixed message. fastjson's
                // getBooleanValue yields false when data is missing.
                boolean valid = result.getBooleanValue("data");
                if (valid) {
                    rmv = new ReturnMsgVO(0);
                } else {
                    rmv = new ReturnMsgVO(1, "服务识别码不可用！");
                }
            } else {
                String msg = result.getString("message");
                logger.error("服务识别码检查失败：" + msg);
                rmv = new ReturnMsgVO(1, msg);
            }
        } catch (Exception e) {
            logger.error("服务识别码检查失败：" + e.getMessage(), e);
            String msg = "服务识别码检查失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 检查剩余上传次数，体检系统
     *
     * @param serviceNum
     * @return
     */
    public ReturnMsgVO checkUploadNum(String cloudPubKey, String serviceNum) {
        ReturnMsgVO rmv = null;
        try {
            Map<String, Object> params = new HashMap<>();
            // Encrypted and encoded the same way as in checkServiceNumDSP.
            params.put("serviceProduct", URLEncoder.encode(RSAUtils.encryptedDataOnJava(serviceNum, cloudPubKey), "UTF-8"));
            JSONObject result = httpInspect.readJSONObject("uploadcount", "GET", params);
            Integer code = result.getInteger("code");
            if (code == 200) {
                // The remaining upload count becomes the result object; getIntValue gives 0 when
                // data is absent, so a 0 here can mean either no uploads left or no value sent.
                int leftNum = result.getIntValue("data");
                rmv = new ReturnMsgVO(0, leftNum);
            } else {
                String msg = result.getString("message");
                logger.error("上传次数检查失败：" + msg);
                rmv = new ReturnMsgVO(1, msg);
            }
        } catch (Exception e) {
            logger.error("上传次数检查失败：" + e.getMessage(), e);
            String msg = "上传次数检查失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 指定文件上传到云端平台，并返回云端平台的体检单id
     *
     * @return
     */
    public ReturnMsgVO uploadReport(String cloudPubKey, Long recordid, String uploaderName, String uploaderMail, String uploaderTel, String serverNum, String inspectTime, String zippath) {
        ReturnMsgVO rmv = null;
        try {
            // A missing zip stops the upload before any key pair is made or any request is sent.
            File file = new File(zippath);
            if (!file.exists()) {
                rmv = new ReturnMsgVO(1, "体检数据文件不存在！");
                return rmv;
            }
            String fileName = file.getName();
            byte[] fileByte = FileUtils.getContent(file);
            // The content type is looked up from the file name's extension; MimetypesFileTypeMap
            // falls back to application/octet-stream for an extension it does not know.
            String contentType = new MimetypesFileTypeMap().getContentType(file);
            // Builds a data URI holding the whole file: for bytes 01 02 03 with type
            // application/octet-stream this gives data:application/octet-stream;base64,AQID. Both
            // the raw bytes and their Base64 text are held in memory at once, so memory use grows
            // with the zip size.
            String fileBody = "data:" + contentType + ";base64," + Base64.getEncoder().encodeToString(fileByte);
            Map<String, Object> params = new HashMap<>();
            // Each identifying text field is RSA-encrypted separately with the server key; unlike
            // the GET calls, these values are put into the map without URL encoding.
            params.put("uploaderName", RSAUtils.encryptedDataOnJava(uploaderName, cloudPubKey));
            params.put("uploaderMobile", RSAUtils.encryptedDataOnJava(uploaderTel, cloudPubKey));
            params.put("uploaderEmail", RSAUtils.encryptedDataOnJava(uploaderMail, cloudPubKey));
            params.put("fileName", RSAUtils.encryptedDataOnJava(fileName, cloudPubKey));
            params.put("fileBody", fileBody);
            params.put("from", "client");
            params.put("serviceProduct", RSAUtils.encryptedDataOnJava(serverNum, cloudPubKey));
            // A fresh RSA key pair per upload: its public half is sent with the request so that
            // the reply's data can be encrypted for this call, and the private half never leaves
            // this method.
            Map<String, Object> keyMap = RSAUtils.genKeyPair();
            params.put("publicKey", RSAUtils.getPublicKey(keyMap));
            // The POST carries the encrypted fields, the plain data URI and from=client together
            // in one request.
            JSONObject result = httpInspect.readJSONObject("uploadInspect", "POST", params);
            Integer code = result.getInteger("code");
            if (code == 200) {
                // The private key is needed only on success, to read the encrypted data in the
                // reply.
                String privateKey = RSAUtils.getPrivateKey(keyMap);
                String data = result.getString("data");
                // The decrypted text, the server's id for this report, is returned as the third
                // ReturnMsgVO argument; the key pair is dropped when the method ends.
                String id = RSAUtils.decryptDataOnJava(data, privateKey);
                rmv = new ReturnMsgVO(0, null, id);
            } else {
                String msg = result.getString("message");
                logger.error("体检数据上传云帆失败：" + msg);
                rmv = new ReturnMsgVO(1, msg);
            }
        } catch (Exception e) {
            logger.error("体检数据上传云帆失败：" + e.getMessage(), e);
            String msg = "体检数据上传云帆失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 检查体检报告是否可以下载，体检系统
     *
     * @return
     */
    public ReturnMsgVO checkDowload(String cloudPubKey, String id) {
        ReturnMsgVO rmv = null;
        try {
            Map<String, Object> params = new HashMap<>();
            // The report id is RSA-encrypted and URL-encoded in the same way as the service number
            // in checkServiceNumDSP.
            params.put("pkInspect", URLEncoder.encode(RSAUtils.encryptedDataOnJava(id, cloudPubKey), "UTF-8"));
            JSONObject result = httpInspect.readJSONObject("downloadcheck", "GET", params);
            Integer code = result.getInteger("code");
            if (code == 200) {
                // False means the report is not ready yet, as the returned message tells the user;
                // only true gives status 0.
                boolean valid = result.getBooleanValue("data");
                if (valid) {
                    rmv = new ReturnMsgVO(0);
                } else {
                    rmv = new ReturnMsgVO(1, "贵单位的体检数据正在由云帆专家处理分析中，请等待处理分析完成后再下载！");
                }
            } else {
                String msg = result.getString("message");
                logger.error("云帆体检报告下载检查失败：" + msg);
                rmv = new ReturnMsgVO(1, msg);
            }
        } catch (Exception e) {
            logger.error("云帆体检报告下载检查失败：" + e.getMessage(), e);
            String msg = "云帆体检报告下载检查失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 体检报告下载
     *
     * @param cloudPubKey
     * @param id
     * @param zipPath
     * @return
     */
    public ReturnMsgVO downloadReport(String cloudPubKey, String id, String zipPath) {
        ReturnMsgVO rmv = null;
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("pkInspect", URLEncoder.encode(RSAUtils.encryptedDataOnJava(id, cloudPubKey), "UTF-8"));
            // type is the literal "2", encrypted and encoded like the id; the downloadbase64
            // endpoint returns the report as Base64 text in data.
            params.put("type", URLEncoder.encode(RSAUtils.encryptedDataOnJava("2", cloudPubKey), "UTF-8"));
            JSONObject result = httpInspect.readJSONObject("downloadbase64", "GET", params);
            Integer code = result.getInteger("code");
            if (code == 200) {
                String data = result.getString("data");
                // The whole report is decoded in memory; a malformed Base64 string throws
                // IllegalArgumentException, which the outer catch turns into status 1.
                byte[] buff = Base64.getDecoder().decode(data);
                File file = new File(zipPath);
                // Any existing file at zipPath is deleted through FileUtils before the new report
                // is written.
                if (file.exists()) {
                    FileUtils.deleteFile(file);
                }
                // The stream is closed in finally whether or not the write succeeds; a write error
                // is rethrown so the outer catch reports it as a failed download.
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(zipPath);
                    out.write(buff, 0, buff.length);
                    rmv = new ReturnMsgVO(0);
                } catch (Exception e) {
                    throw e;
                } finally {
                    FileUtils.closeOutputStream(out);
                }
            } else {
                String msg = result.getString("message");
                logger.error("云帆体检报告下载失败：" + msg);
                rmv = new ReturnMsgVO(1, msg);
            }
        } catch (Exception e) {
            logger.error("云帆体检报告下载：" + e.getMessage(), e);
            String msg = "云帆体检报告下载失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 获取AES256加密密钥
     *
     * @return
     */
    public ReturnMsgVO getAES256Key() {
        ReturnMsgVO rmv = null;
        try {
            // A new RSA pair is made on every call, so the encrypted key in the reply can only be
            // decrypted with the private key held in this same call.
            Map<String, Object> keyMap = RSAUtils.genKeyPair();
            String publicKey = RSAUtils.getPublicKey(keyMap);
            String privateKey = RSAUtils.getPrivateKey(keyMap);
            Map<String, Object> params = new HashMap<>();
            // The public key string is Base64-encoded a second time, using the platform default
            // charset for getBytes, before it goes out as the pk query value.
            String s = Base64.getEncoder().encodeToString(publicKey.getBytes());
            params.put("pk", s);
            JSONObject result = httpInspect.readJSONObject("getkey", "GET", params);
            Integer code = result.getInteger("code");
            if (code == 200) {
                String cloudPubKey = result.getString("data");
                // Decrypting data with this call's private key gives the AES key, which is
                // returned as the third ReturnMsgVO argument.
                String aes256Key = RSAUtils.decryptDataOnJava(cloudPubKey, privateKey);
                rmv = new ReturnMsgVO(0, null, aes256Key);
            } else {
                String msg = result.getString("message");
                logger.error("云端连接失败：" + msg);
                rmv = new ReturnMsgVO(1, msg);
            }
        } catch (Exception e) {
            logger.error("云端连接失败：" + e.getMessage(), e);
            String msg = "云端连接失败，请检查当前客户端所在服务器是否可以正常访问" + CLOUD_URL;
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 查询是否为已经上传的体检数据
     *     上传需要提供offlineid和服务识别码
     * @param cloudPubKey
     * @param offlineid 业务上单据的主键，当前版本体检单的主键
     * @param servicenum 服务识别码
     * @return
     */
    public ReturnMsgVO uploadcheck(String cloudPubKey, String offlineid, String servicenum) {
        ReturnMsgVO rmv = null;
        try {
            // The check is keyed by both the offline record id and the service number, sent
            // together as one JSON object.
            JSONObject js = new JSONObject();
            js.put("offlineid", offlineid);
            js.put("servicenum", servicenum);
            // The JSON text is AES-encrypted through AES256Utils with the cloudPubKey argument as
            // the key, and the cipher text is posted as the request body.
            String param = AES256Utils.aesEncryptStr(js.toJSONString(), cloudPubKey);
            JSONObject result = httpInspect.readJSONObjectPost("uploadcheck", "POST", param);
            Integer code = result.getInteger("code");
            if (code == 200) {
                // Success carries an empty string and no data; only the status carries the answer.
                rmv = new ReturnMsgVO(0, null, "");
            } else {
                String msg = result.getString("message");
                logger.error("获取DSP上传状态：" + msg);
                rmv = new ReturnMsgVO(1, msg);
            }
        } catch (Exception e) {
            logger.error("获取DSP上传状态：" + e.getMessage(), e);
            String msg = "获取DSP上传状态，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 获取DSP系统的云巡检编号
     *
     * @param cloudPubKey
     * @param offlineid 离线单据的id
     * @param inspectRecord
     * @param currProductInfo
     * @return
     */
    public ReturnMsgVO getpkbill(String cloudPubKey, String offlineid, InspectRecordVO inspectRecord, ProductInfoVO currProductInfo) {
        ReturnMsgVO rmv = null;
        try {
            // Created on each call, so this formatter is never shared between threads; uploadTime
            // uses the pattern yyyy-MM-dd HH:mm:ss in the local time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            JSONObject jsMain = new JSONObject();
            jsMain.put("type", inspectRecord.getType());// 检查类型
            jsMain.put("servicenum", currProductInfo.getServicenum());// 使用的服务识别码
            jsMain.put("versionname", currProductInfo.getProductname());// 版本名
            jsMain.put("items", inspectRecord.getItems());// 检查项
            jsMain.put("modelinfo", inspectRecord.getModelinfo());// 检查模块
            jsMain.put("score", inspectRecord.getScore());// 体检分数
            jsMain.put("inspecttime", inspectRecord.getInspecttime());// 检查时间
            jsMain.put("starttime", inspectRecord.getStarttime());// 开始检查时间
            jsMain.put("endtime", inspectRecord.getEndtime());// 结束检查时间
            jsMain.put("uploadTime", sdf.format(new Date()));// 上传时间
            jsMain.put("uploader", currProductInfo.getCustomername());// 提交人
            jsMain.put("uploaderEmail", currProductInfo.getLinkmail());// 提交人 邮箱
            jsMain.put("uploaderPhone", currProductInfo.getLinkphone());// 提交人 手机号
            jsMain.put("pk_orgs", inspectRecord.getPk_orgs());// 选择的组织
            jsMain.put("checkyear", inspectRecord.getCheckyear());// 检查年份
            jsMain.put("checkmonth", inspectRecord.getCheckmonth());// 检查月份
            jsMain.put("compareyear", inspectRecord.getCompareyear());// 对比年份
            jsMain.put("comparemonth", inspectRecord.getComparemonth());// 对比月份
            jsMain.put("ncversion", inspectRecord.getNcversion());// NC版本
            jsMain.put("ts", inspectRecord.getTs());
            // Records whose product info has a service number are sent as productType 1; otherwise
            // productType 0 is sent, and the customer name is added again as customName.
            if (currProductInfo.hasServiceNum()) {
                jsMain.put("productType", "1");
            } else {
                jsMain.put("productType", "0");
                jsMain.put("customName", currProductInfo.getCustomername());
            }
            JSONObject js = new JSONObject();
            js.put("offlineid", offlineid);
            js.put("main", jsMain);
            // The record id and the main block are wrapped as {offlineid, main} and encrypted as
            // one text, with the same key that later decrypts the reply.
            String param = AES256Utils.aesEncryptStr(js.toJSONString(), cloudPubKey);
            JSONObject result = httpInspect.readJSONObjectPost("getpkbill", "POST", param);
            Integer code = result.getInteger("code");
            if (code == 200) {
                String data = result.getString("data");
                // The reply's data is AES-encrypted with that same key; its decrypted text is
                // returned as the third ReturnMsgVO argument without being parsed.
                String res = AES256Utils.aesDecodeStr(data, cloudPubKey);
                rmv = new ReturnMsgVO(0, null, res);
            } else {
                String msg = result.getString("message");
                logger.error("获取DSP云巡检编号失败：" + msg);
                rmv = new ReturnMsgVO(1, msg);
            }
        } catch (Exception e) {
            logger.error("获取DSP云巡检编号失败：" + e.getMessage(), e);
            String msg = "获取DSP云巡检编号失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 体检数据主要信息上传
     *
     * @param cloudPubKey
     * @param inspectData
     * @return
     */
    public ReturnMsgVO uploadInspect(String cloudPubKey, String inspectData) {
        ReturnMsgVO rmv = null;
        try {
            // inspectData is encrypted exactly as given; no JSON wrapper or extra fields are added
            // here.
            String param = AES256Utils.aesEncryptStr(inspectData, cloudPubKey);
            JSONObject result = httpInspect.readJSONObjectPost("addinspect", "POST", param);
            Integer code = result.getInteger("code");
            if (code == 200) {
                rmv = new ReturnMsgVO(0, null, "");
            } else {
                String msg = result.getString("message");
                logger.error("上传体检数据失败：" + msg);
                rmv = new ReturnMsgVO(1, msg);
            }
        } catch (Exception e) {
            logger.error("上传体检数据失败：" + e.getMessage(), e);
            String msg = "上传体检数据失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 下载体检报告
     *
     * @param cloudPubKey
     * @param dspid
     * @return
     */
    public ReturnMsgVO downloadreport(String cloudPubKey, String dspid) {
        ReturnMsgVO rmv = null;
        try {
            JSONObject js = new JSONObject();
            js.put("dspid", dspid);
            // Only the server-side id is sent; the decrypted reply text is returned unparsed,
            // whereas downloadReport writes its result to a file.
            String param = AES256Utils.aesEncryptStr(js.toJSONString(), cloudPubKey);
            JSONObject result = httpInspect.readJSONObjectPost("downloadreport", "POST", param);
            Integer code = result.getInteger("code");
            if (code == 200) {
                String data = result.getString("data");
                String res = AES256Utils.aesDecodeStr(data, cloudPubKey);
                rmv = new ReturnMsgVO(0, null, res);
            } else {
                String msg = result.getString("message");
                logger.error("下载云帆体检报告失败：" + msg);
                rmv = new ReturnMsgVO(1, msg);
            }
        } catch (Exception e) {
            logger.error("下载云帆体检报告失败：" + e.getMessage(), e);
            String msg = "下载云帆体检报告失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 查询产品信息是否可用，DSP-体检系统
     *
     * @param serviceNum
     * @return
     */
    public ReturnMsgVO queryProduct(String cloudPubKey, String serviceNum) {
        ReturnMsgVO rmv = null;
        try {
            // Shares its name with the one-argument queryProduct but uses the inspection API: it
            // posts an AES-encrypted JSON body and returns decrypted text instead of a data
            // object.
            JSONObject js = new JSONObject();
            js.put("serviceProduct", serviceNum);
            String param = AES256Utils.aesEncryptStr(js.toJSONString(), cloudPubKey);
            JSONObject result = httpInspect.readJSONObjectPost("queryProduct", "POST", param);
            Integer code = result.getInteger("code");
            if (code == 200) {
                String data = result.getString("data");
                String res = AES256Utils.aesDecodeStr(data, cloudPubKey);
                rmv = new ReturnMsgVO(0, null, res);
            } else {
                String msg = result.getString("message");
                logger.error("获取DSP产品信息：" + msg);
                rmv = new ReturnMsgVO(1, msg);
            }
        } catch (Exception e) {
            logger.error("获取DSP产品信息：" + e.getMessage(), e);
            String msg = "获取DSP产品信息，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 获取版本信息
     *
     * @param toolType
     * @return
     */
    public ReturnMsgVO getLatestVersion(String toolType) {
        ReturnMsgVO rmv = null;
        Map<String, Object> params = new HashMap<>();
        params.put("toolType", toolType);
        try {
            // toolType is sent as the string it arrives as, whereas getToolUpgradePack takes the
            // ToolType enum and sends its getType().
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("tool/latestversion", "GET", params);
            Integer code = result.getCode();
            if (code == 200) {
                // If the reply's data is not a LatestVersionForClient, the cast throws
                // ClassCastException, and the catch reports it as a failure.
                LatestVersionForClient response = (LatestVersionForClient) result.getData();
                rmv = new ReturnMsgVO(0, response);
            } else {
                logger.error("云端获取工具包最新版本失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("云端获取工具包最新版本失败：" + e.getMessage(), e);
            String msg = "云端获取工具包最新版本失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 获取工具包升级包
     *
     * @param toolType
     * @return
     */
    public ReturnMsgVO getToolUpgradePack(ToolType toolType) {
        ReturnMsgVO rmv = null;
        Map<String, Object> params = new HashMap<>();
        // The enum's type code is what the request carries; its description appears only in the
        // exception log.
        params.put("toolType", toolType.getType());
        try {
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("tool/download", "GET", params);
            Integer code = result.getCode();
            if (code == 200) {
                LatestVersionForClient response = (LatestVersionForClient) result.getData();
                rmv = new ReturnMsgVO(0, response);
            } else {
                logger.error("云端获取工具升级包【" + toolType + "】失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("云端获取工具升级包【" + toolType.getType() + "-" + toolType.getDesc() + "】失败：" + e.getMessage(), e);
            String msg = "云端获取工具升级包失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 同步产品使用的客户端版本信息
     *
     * @return
     */
    public ReturnMsgVO synProductClientVersion(List<String> serviceNums, String toolType, String version) {
        ReturnMsgVO rmv = null;
        Map<String, Object> params = new HashMap<>();
        // The whole list goes into one request under identifyNOs, so every service number in it is
        // sent in a single call with the same toolType and version.
        params.put("identifyNOs", serviceNums);
        params.put("toolType", toolType);
        params.put("version", version);
        try {
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("tool/synProductClientVersion", "POST", params);
            Integer code = result.getCode();
            if (code == 200) {
                rmv = new ReturnMsgVO(0);
            } else {
                logger.error("产品使用客户端版本信息同步失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("产品使用客户端版本信息同步失败：" + e.getMessage(), e);
            String msg = "产品使用客户端版本信息同步失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 显示所有帮助文档
     *
     * @return
     */
    public ReturnMsgVO getHelpDocList() {
        ReturnMsgVO rmv = null;
        try {
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("tooldoc/list", "GET", null);
            Integer code = result.getCode();
            if (code == 200) {
                // The cast to a generic List is unchecked: the element type is not verified here,
                // so a wrong element type would surface only when the caller reads an element.
                List<DocDisplayForClient> response = (List<DocDisplayForClient>) result.getData();
                rmv = new ReturnMsgVO(0, response);
            } else {
                logger.error("云端获取帮助文档失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("云端获取帮助文档失败：" + e.getMessage(), e);
            String msg = "云端获取帮助文档失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 显示帮助文档
     *
     * @return
     */
    public ReturnMsgVO getHelpDocById(String id) {
        ReturnMsgVO rmv = null;
        try {
            // The id is placed in the path tooldoc/download/{id}; the DownLoadVOForClient is
            // passed back without being written to disk.
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("tooldoc/download/" + id, "GET", null);
            Integer code = result.getCode();
            if (code == 200) {
                DownLoadVOForClient response = (DownLoadVOForClient) result.getData();
                rmv = new ReturnMsgVO(0, response);
            } else {
                logger.error("云端下载帮助文档失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("云端下载帮助文档失败：" + e.getMessage(), e);
            String msg = "云端下载帮助文档失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 下载补丁
     *
     * @param serviceNum
     * @param patchPk
     * @param file
     * @return
     */
    public ReturnMsgVO downloadPatch(String serviceNum, String patchPk, File file) {
        ReturnMsgVO rmv = null;
        try {
            // Both the service number and the patch key form the path
            // patchdownload/{serviceNum}/{patchPk}, inserted without URL encoding.
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("patchdownload/" + serviceNum + "/" + patchPk, "GET", null);
            Integer code = result.getCode();
            if (code == 200) {
                DownLoadVOForClient patchD = (DownLoadVOForClient) result.getData();
                // The checksum and the file bytes come in the same reply; all the bytes are held
                // in memory before any of them are written.
                String hashval = patchD.getHashval();
                byte[] data = patchD.getDownLoadFile();
                FileOutputStream fos = null;
                InputStream sbs = null;
                try {
                    // The target is deleted and recreated so that the copy always starts from an
                    // empty file.
                    if (file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();
                    fos = new FileOutputStream(file);
                    sbs = new ByteArrayInputStream(data);
                    // Copies in 2048-byte chunks; for example, 5000 bytes are written as 2048,
                    // 2048 and 904.
                    byte[] buffer = new byte[2048];
                    int len = -1;
                    while ((len = sbs.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                    // Status 0 is set before the checksum is written, and saveShaFile only logs
                    // its own errors, so a failure there never turns a saved patch into a failure.
                    rmv = new ReturnMsgVO(0, file);
                    if (!StringUtils.isEmpty(hashval)) {
                        // The checksum goes next to the patch under the same name plus .sha, e.g.
                        // /x/p.zip gives /x/p.zip.sha; an empty hash value means no checksum file
                        // is written.
                        String shaFilePath = file.getAbsolutePath() + ".sha";
                        saveShaFile(shaFilePath, hashval);
                    }
                } catch (Exception e) {
                    logger.error("下载补丁文件保存失败：" + e.getMessage());
                    rmv = new ReturnMsgVO(1, "下载补丁文件保存失败：" + e.getMessage());
                } finally {
                    FileUtils.closeOutputStream(fos);
                    FileUtils.closeInputStream(sbs);
                }
            } else {
                logger.error("云端下载补丁失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("云端下载补丁失败：" + e.getMessage(), e);
            String msg = "云端下载补丁失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 保存补丁校验码
     *
     * @param shaFilePath
     * @param hashval
     */
    private void saveShaFile(String shaFilePath, String hashval) {
        FileOutputStream fos = null;
        InputStream sbs = null;
        try {
            // The File comes from FileUtils.createFile and is then deleted and recreated, so the
            // new hash replaces any earlier content.
            File shaFile = FileUtils.createFile(shaFilePath);
            if (shaFile.exists()) {
                shaFile.delete();
            }
            shaFile.createNewFile();
            fos = new FileOutputStream(shaFile);
            // The hash text is stored with the platform default charset and without a trailing
            // newline.
            sbs = new ByteArrayInputStream(hashval.getBytes());
            byte[] buffer = new byte[2048];
            int len = -1;
            while ((len = sbs.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller cannot tell whether the .sha file was
            // written.
            logger.error("补丁文件校验码保存失败：" + e.getMessage());
        } finally {
            FileUtils.closeOutputStream(fos);
            FileUtils.closeInputStream(sbs);
        }
    }

    /**
     * 忽略补丁或恢复补丁
     *
     * @param serviceNum
     * @param pkPatch
     * @param actionType
     * @param type
     * @return
     */
    public ReturnMsgVO setIgnore(String serviceNum, String pkPatch, String actionType, String type) {
        ReturnMsgVO rmv = null;
        Map<String, Object> params = new HashMap<>();
        // The same identifyNO, pkPatch and actionType trio is sent by setManualInstall to another
        // endpoint; type is never sent and only shapes the log and message text.
        params.put("identifyNO", serviceNum);
        params.put("pkPatch", pkPatch);
        params.put("actionType", actionType);
        try {
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("setignore", "GET", params);
            Integer code = result.getCode();
            if (code == 200) {
                rmv = new ReturnMsgVO(0);
            } else {
                logger.error("云端" + type + "补丁失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("云端" + type + "补丁失败：" + e.getMessage(), e);
            String msg = "云端" + type + "补丁失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 补丁记录云同步
     *
     * @param requestbody
     * @return
     */
    public ReturnMsgVO syncPatchRecords(CloudSyncingRequestVO requestbody) {
        ReturnMsgVO rmv = null;
        try {
            // The two debug lines bracket the remote call, so its duration can be read from a
            // debug log.
            logger.debug("云端交互开始……");
            // This readObject overload takes the request object itself instead of a method name
            // and a parameter map; the reply's data must be a CloudSyncingResponseVO.
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("cloudsync", requestbody);
            logger.debug("云端交互结束……");
            Integer code = result.getCode();
            if (code == 200) {
                CloudSyncingResponseVO response = (CloudSyncingResponseVO) result.getData();
                rmv = new ReturnMsgVO(0, response);
            } else {
                logger.error("补丁记录云同步失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("补丁记录云同步失败：" + e.getMessage(), e);
            String msg = "补丁记录云同步失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 设置手动安装补丁或恢复手动安装补丁
     *
     * @param serviceNum
     * @param pkPatch
     * @param actionType
     * @param type
     * @return
     */
    public ReturnMsgVO setManualInstall(String serviceNum, String pkPatch, String actionType, String type) {
        ReturnMsgVO rmv = null;
        Map<String, Object> params = new HashMap<>();
        // Same parameters as setIgnore; only the endpoint setmanualinstall differs, and type again
        // only feeds the texts.
        params.put("identifyNO", serviceNum);
        params.put("pkPatch", pkPatch);
        params.put("actionType", actionType);
        try {
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("setmanualinstall", "GET", params);
            Integer code = result.getCode();
            if (code == 200) {
                rmv = new ReturnMsgVO(0);
            } else {
                logger.error("云端" + type + "补丁失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("云端" + type + "补丁失败：" + e.getMessage(), e);
            String msg = "云端" + type + "补丁失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 获取手动安装补丁数据，可按关键字搜索
     *
     * @param serviceNum
     * @param keywords
     * @return
     */
    private ReturnMsgVO getManualInstallPatch(String serviceNum, String keywords, int currPage, int eachPageNum) {
        ReturnMsgVO rmv = null;
        Map<String, Object> params = new HashMap<>();
        params.put("identifyNO", serviceNum);
        // Page index and size are turned into strings before they are sent.
        params.put("pageIndex", currPage + "");
        params.put("pageSize", eachPageNum + "");
        // Keywords are added only when non-empty, so an empty or null filter sends no keywords
        // parameter at all.
        if (!StringUtils.isEmpty(keywords)) {
            params.put("keywords", keywords);
        }
        try {
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("patchlist/manualinstall", "POST", params);
            Integer code = result.getCode();
            if (code == 200) {
                // Unchecked cast to the generic page type; the wrappers below read getTotal() and
                // getContent() from it.
                PatchPageForClient<PatchDisplayForClient> patchPageVO = (PatchPageForClient<PatchDisplayForClient>) result.getData();
                rmv = new ReturnMsgVO(0, patchPageVO);
            } else {
                logger.error("云端获取补丁信息失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("云端获取补丁信息失败：" + e.getMessage(), e);
            String msg = "云端获取补丁信息失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 获取手动安装补丁总数量
     *
     * @param serviceNum
     * @param keywords
     * @return
     */
    public ReturnMsgVO getManualInstallPatchSizes(String serviceNum, String keywords) {
        ReturnMsgVO rmv = null;
        // Asks for page 1 with one row per page, which is enough to read the total while
        // transferring at most one patch.
        rmv = getManualInstallPatch(serviceNum, keywords, 1, 1);
        if (rmv.getStatus() == 0) {
            PatchPageForClient<PatchDisplayForClient> ipPageVO = (PatchPageForClient<PatchDisplayForClient>) rmv.getObject();
            // The page is replaced by its total count, e.g. 37 matching patches give
            // ReturnMsgVO(0, 37); a failed call keeps the error result.
            rmv = new ReturnMsgVO(0, ipPageVO.getTotal());
        }
        return rmv;
    }

    /**
     * 获取手动安装补丁数据
     *
     * @param serviceNum
     * @param keywords
     * @param currPage
     * @param eachPageNum
     * @return
     */
    public ReturnMsgVO getManualInstallPatchTableDatas(String serviceNum, String keywords, int currPage, int eachPageNum) {
        ReturnMsgVO rmv = null;
        // Each patch on the requested page becomes one InstallPatchTableVO row, in the server's
        // order; a failed call returns the error result unchanged.
        List<InstallPatchTableVO> inspList = new ArrayList<>();
        rmv = getManualInstallPatch(serviceNum, keywords, currPage, eachPageNum);
        if (rmv.getStatus() == 0) {
            PatchPageForClient<PatchDisplayForClient> ipPageVO = (PatchPageForClient<PatchDisplayForClient>) rmv.getObject();
            List<PatchDisplayForClient> pdList = ipPageVO.getContent();
            for (PatchDisplayForClient patch : pdList) {
                InstallPatchTableVO vo = new InstallPatchTableVO(patch);
                inspList.add(vo);
            }
            rmv = new ReturnMsgVO(0, inspList);
        }
        return rmv;
    }

    /**
     * 获取首页数据
     *
     * @param serviceNum
     * @return
     */
    public ReturnMsgVO getHomePageDatas(String serviceNum) {
        ReturnMsgVO rmv = null;
        // Counts are fetched first; if that call fails, its error result is returned and unread
        // messages are not requested.
        rmv = getProductPatchCount(serviceNum);
        if (rmv.getStatus() == 0) {
            ProductPatchCountForClient vo = (ProductPatchCountForClient) rmv.getObject();
            HomePageDataVO datavo = new HomePageDataVO();
            // Maps the server's counters onto the home page fields: all to total, install, ignore
            // and uninstall to their counts, and necessary-but-uninstalled to the must-install
            // count.
            datavo.setTotalNum(vo.getAll());
            datavo.setInsNum(vo.getInstall());
            datavo.setIgnoreNum(vo.getIgnore());
            datavo.setUninsNum(vo.getUninstall());
            datavo.setUninsmustNum(vo.getNecessaryInUninstall());
            // rmv is reused for the message call but replaced at the end in every case, so a
            // message failure never fails the whole home page.
            rmv = getUnreadMessages(serviceNum);
            if (rmv.getStatus() == 0) {
                List<PatchPushClientMessage> msgList = (List<PatchPushClientMessage>) rmv.getObject();
                // A null list counts as zero messages.
                if (msgList == null) {
                    datavo.setMsgNum(0);
                } else {
                    datavo.setMsgNum(msgList.size());
                }
            } else {
                // On message failure the count falls back to 0 and the error is shown to the user
                // here, since the returned status will still be 0.
                datavo.setMsgNum(0);
                String msg = rmv.getMessage();
                AlertUtils.displayErrorBack(msg);
            }
            rmv = new ReturnMsgVO(0, datavo);
        }
        return rmv;
    }

    /**
     * 获取产品补丁总数
     *
     * @param serviceNum
     * @return
     */
    public ReturnMsgVO getProductPatchCount(String serviceNum) {
        ReturnMsgVO rmv = null;
        try {
            // The service number is a path segment: patchcount/{serviceNum}.
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("patchcount/" + serviceNum, "GET", null);
            Integer code = result.getCode();
            if (code == 200) {
                ProductPatchCountForClient vo = (ProductPatchCountForClient) result.getData();
                rmv = new ReturnMsgVO(0, vo);
            } else {
                logger.error("云端获取产品关联补丁数据失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("云端获取产品关联补丁数据失败：" + e.getMessage(), e);
            String msg = "云端获取产品关联补丁数据失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 获取补丁信息
     *
     * @param serviceNum
     * @param queryType
     * @param keywords
     * @return
     */
    private ReturnMsgVO getProductPatchUninstall(String serviceNum, String queryType, String keywords, int currPage, int eachPageNum) {
        ReturnMsgVO rmv = null;
        Map<String, Object> params = new HashMap<>();
        params.put("identifyNO", serviceNum);
        params.put("queryType", queryType);
        params.put("pageIndex", currPage + "");
        params.put("pageSize", eachPageNum + "");
        // The default endpoint lists patches by queryType; keywords switch to the search endpoint
        // only when queryType is "1". E.g. "1" with keywords "abc" posts to patchsearch/uninstall
        // with keywords, while "2" with "abc" posts to patchlist/uninstall and drops the keywords.
        String itfMethod = "patchlist/uninstall";
        if (StringUtils.equals(queryType, "1") && !StringUtils.isEmpty(keywords)) {// 查询待安装补丁
            itfMethod = "patchsearch/uninstall";
            params.put("keywords", keywords);
        }
        try {
            // Both endpoints are read into the same page type.
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject(itfMethod, "POST", params);
            Integer code = result.getCode();
            if (code == 200) {
                PatchPageForClient<PatchDisplayForClient> patchPageVO = (PatchPageForClient<PatchDisplayForClient>) result.getData();
                rmv = new ReturnMsgVO(0, patchPageVO);
            } else {
                logger.error("云端获取补丁信息失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("云端获取补丁信息失败：" + e.getMessage(), e);
            String msg = "云端获取补丁信息失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 获取公共补丁信息
     *
     * @param params
     * @return
     */
    public ReturnMsgVO getCommonPatches(Map<String, Object> params) {
        ReturnMsgVO rmv = null;
        try {
            // params are passed through untouched, so paging and filters are entirely up to the
            // caller.
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("patchlist/allcommon", "POST", params);
            Integer code = result.getCode();
            if (code == 200) {
                PatchPageForClient<PatchDisplayForClient> patchPageVO = (PatchPageForClient<PatchDisplayForClient>) result.getData();
                rmv = new ReturnMsgVO(0, patchPageVO);
            } else {
                logger.error("云端获取补丁信息失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("云端获取补丁信息失败：" + e.getMessage(), e);
            String msg = "云端获取补丁信息失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * Fetches one patch by key from patchdetail/{pkPatch} and returns it as a Patch domain object;
     * a reply of any other type fails the cast and is reported as a failure.
     */
    public ReturnMsgVO getPatchDetail(String pkPatch) {
        ReturnMsgVO rmv = null;
        try {
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("patchdetail/" + pkPatch, "GET", null);
            Integer code = result.getCode();
            if (code == 200) {
                Patch patch = (Patch) result.getData();
                rmv = new ReturnMsgVO(0, patch);
            } else {
                logger.error("云端获取补丁信息失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("云端获取补丁信息失败：" + e.getMessage(), e);
            String msg = "云端获取补丁信息失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 获取补丁附件
     *
     * @param pkAttach
     * @return
     */
    public ReturnMsgVO getPatchAttachments(String pkAttach) {
        ReturnMsgVO rmv = null;
        try {
            // Returns the attachment as a DownLoadVOForClient without writing it to a file.
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("patchattach/download/" + pkAttach, "GET", null);
            Integer code = result.getCode();
            if (code == 200) {
                DownLoadVOForClient response = (DownLoadVOForClient) result.getData();
                rmv = new ReturnMsgVO(0, response);
            } else {
                logger.error("云端获取补丁附件失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("云端获取补丁附件失败：" + e.getMessage(), e);
            String msg = "云端获取补丁附件失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }


    /**
     * 获取未读消息
     *
     * @param serviceNum
     * @return
     */
    public ReturnMsgVO getUnreadMessages(String serviceNum) {
        ReturnMsgVO rmv = null;
        try {
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("message/unread/" + serviceNum, "GET", null);
            Integer code = result.getCode();
            if (code == 200) {
                // The list, which may be null, is passed through; getHomePageDatas counts its size
                // and treats null as zero.
                List<PatchPushClientMessage> msgList = (List<PatchPushClientMessage>) result.getData();
                rmv = new ReturnMsgVO(0, msgList);
            } else {
                logger.error("云端获取未读消息失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("云端获取未读消息失败：" + e.getMessage(), e);
            String msg = "云端获取未读消息失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 标记消息为已读
     *
     * @param id
     * @return
     */
    public ReturnMsgVO markMessageRead(String id) {
        ReturnMsgVO rmv = null;
        try {
            // Marks a single message by its id, whereas markAllMessagesRead works by service
            // number.
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("message/markread/" + id, "GET", null);
            Integer code = result.getCode();
            if (code == 200) {
                rmv = new ReturnMsgVO(0);
            } else {
                logger.error("云端消息标记已读失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("云端消息标记已读失败：" + e.getMessage(), e);
            String msg = "云端消息标记已读失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 标记所有消息为已读
     *
     * @param serviceNum
     * @return
     */
    public ReturnMsgVO markAllMessagesRead(String serviceNum) {
        ReturnMsgVO rmv = null;
        try {
            // Every unread message of the service number is marked in one request.
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("message/markallread/" + serviceNum, "GET", null);
            Integer code = result.getCode();
            if (code == 200) {
                rmv = new ReturnMsgVO(0);
            } else {
                logger.error("云端消息全部标记已读失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("云端消息全部标记已读失败：" + e.getMessage(), e);
            String msg = "云端消息全部标记已读失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }

    /**
     * 获取已安装、已忽略、已卸载补丁信息清单大小
     *
     * @param serviceNum
     * @param type
     * @param keywords
     * @return
     */
    public ReturnMsgVO getInstallPatchSizes(String serviceNum, String type, String keywords) {
        ReturnMsgVO rmv = null;
        // Same one-row request as getManualInstallPatchSizes: page 1 with size 1, returning only
        // the total for this type and keywords.
        rmv = getProductPatchUninstall(serviceNum, type, keywords, 1, 1);
        if (rmv.getStatus() == 0) {
            PatchPageForClient<PatchDisplayForClient> ipPageVO = (PatchPageForClient<PatchDisplayForClient>) rmv.getObject();
            rmv = new ReturnMsgVO(0, ipPageVO.getTotal());
        }
        return rmv;
    }

    /**
     * 获取已安装、已忽略、已卸载补丁信息清单
     *
     * @param serviceNum
     * @param type
     * @param keywords
     * @param currPage
     * @param eachPageNum
     * @return
     */
    public ReturnMsgVO getInstallPatchTableDatas(String serviceNum, String type, String keywords, int currPage, int eachPageNum) {
        ReturnMsgVO rmv = null;
        List<InstallPatchTableVO> inspList = new ArrayList<>();
        // type is passed to getProductPatchUninstall as queryType, so keywords take effect only
        // when type is "1".
        rmv = getProductPatchUninstall(serviceNum, type, keywords, currPage, eachPageNum);
        if (rmv.getStatus() == 0) {
            PatchPageForClient<PatchDisplayForClient> ipPageVO = (PatchPageForClient<PatchDisplayForClient>) rmv.getObject();
            List<PatchDisplayForClient> pdList = ipPageVO.getContent();
            for (PatchDisplayForClient patch : pdList) {
                InstallPatchTableVO vo = new InstallPatchTableVO(patch);
                inspList.add(vo);
            }
            rmv = new ReturnMsgVO(0, inspList);
        }
        return rmv;
    }

    /**
     * 获取补丁检索数据
     *
     * @param params
     * @return
     */
    public ReturnMsgVO getSearchPatchTableDatas(Map<String, Object> params) {
        ReturnMsgVO rmv = null;
        // The caller's params decide which page comes back; each patch on it becomes one
        // SearchPatchTableVO row.
        rmv = getCommonPatches(params);
        if (rmv.getStatus() == 0) {
            PatchPageForClient<PatchDisplayForClient> cpPageVO = (PatchPageForClient<PatchDisplayForClient>) rmv.getObject();
            List<PatchDisplayForClient> pdList = cpPageVO.getContent();
            List<SearchPatchTableVO> spList = new ArrayList<>();
            for (PatchDisplayForClient pd : pdList) {
                SearchPatchTableVO spvo = new SearchPatchTableVO(pd);
                spList.add(spvo);
            }
            rmv = new ReturnMsgVO(0, spList);
        }
        return rmv;
    }

    /**
     * 获取补丁检索数据大小
     *
     * @param params
     * @return
     */
    public ReturnMsgVO getSearchPatchTableDataSize(Map<String, Object> params) {
        ReturnMsgVO rmv = null;
        // Runs the same query as getSearchPatchTableDatas and keeps only the total; the page size
        // in params still decides how many rows are transferred along with it.
        rmv = getCommonPatches(params);
        if (rmv.getStatus() == 0) {
            PatchPageForClient<PatchDisplayForClient> cpPageVO = (PatchPageForClient<PatchDisplayForClient>) rmv.getObject();
            int size = cpPageVO.getTotal();
            rmv = new ReturnMsgVO(0, size);
        }
        return rmv;
    }

    /**
     * 下载源码
     *
     * @param requestbody
     * @return
     */
    public ReturnMsgVO downloadConflictSources(String requestbody) {
        ReturnMsgVO rmv = null;
        try {
            // Sends the raw request text through the readObject overload that takes a body.
            ResultVOForClient result = (ResultVOForClient) httpPatch.readObject("downloadconflictsources", requestbody);
            Integer code = result.getCode();
            if (code == 200) {
                DownLoadVOForClient response = (DownLoadVOForClient) result.getData();
                byte[] data = response.getDownLoadFile();
                // A fixed relative path, resolved against the process's working directory with the
                // platform separator, so each call overwrites the same TempData source.zip.
                String path = "TempData" + File.separator + "source.zip";
                File file = FileUtils.createFile(path);
                FileOutputStream fos = null;
                InputStream sbs = null;
                try {
                    if (file.exists()) {
                        file.delete();
                    }
                    // Parent directories are created first because createNewFile fails when the
                    // TempData directory does not exist.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    fos = new FileOutputStream(file);
                    sbs = new ByteArrayInputStream(data);
                    byte[] buffer = new byte[2048];
                    int len = -1;
                    while ((len = sbs.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                    // The saved File is returned, so the caller gets the local zip rather than the
                    // raw bytes.
                    rmv = new ReturnMsgVO(0, file);
                } catch (Exception e) {
                    logger.error("下载源码文件保存失败：" + e.getMessage());
                    rmv = new ReturnMsgVO(1, "下载源码文件保存失败：" + e.getMessage());
                } finally {
                    FileUtils.closeOutputStream(fos);
                    FileUtils.closeInputStream(sbs);
                }
            } else {
                logger.error("源码下载失败：" + result.getMessage());
                rmv = new ReturnMsgVO(1, result.getMessage());
            }
        } catch (Exception e) {
            logger.error("源码下载失败：" + e.getMessage(), e);
            String msg = "源码下载失败，请到云巡检客户端根目录下logs目录中查看日志文件【cloudinspect-log.log】！";
            rmv = new ReturnMsgVO(1, msg);
        }
        return rmv;
    }
}
