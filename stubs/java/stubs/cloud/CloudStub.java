/*
 * Runs an HTTP server on the loopback address and routes each request by path prefix. Paths under
 * the patch base go to PatchService and come back as a Java-serialized ResultVOForClient. Paths
 * under the inspection base go to inspect and come back as JSON with code, message and data. The
 * root answers 200 and any other path 404. Each patch and inspection call runs while holding the
 * lock on the shared CloudData, so requests served by the cached thread pool read and change its
 * state one at a time. A Refusal gives a reply with code 500 and its message while the HTTP status
 * stays 200, and any other exception gives HTTP 500 with the message as plain text. The inspection
 * calls rest on a key exchange: servercheck returns the RSA public key, getkey returns the AES key
 * encrypted with the client's key, and later calls decrypt RSA query values or AES bodies with
 * these keys. Both keys are made anew on each start, so a client must fetch them again after a
 * restart.
 */
package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galnovex.sop.patch.client.dto.ResultVOForClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nc.cloudinspect.service.utils.AES256Utils;
import nc.cloudinspect.service.utils.RSAUtils;
import nc.cloudinspect.service.utils.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the vendor cloud (DSP) on 127.0.0.1: the inspection service (sysback/inspect/inspect/client/,
 * JSON replies, RSA and AES256 exchange through the program's own RSAUtils and AES256Utils) and the patch service
 * (sysback/patch/client/, Java-serialized ResultVOForClient replies, see PatchService). All data comes from and
 * goes to the data folder (see CloudData). The root path answers too, for the program's connection probe.
 *
 * Start: CloudStub.start(port, dataDir), or main {port, dataDir} (defaults 18090 and stubs/cloud-data).
 */
public class CloudStub {

	private static Logger logger = LogManager.getLogger(CloudStub.class);

	static final String INSPECT_BASE = "/sysback/inspect/inspect/client/";
	static final String PATCH_BASE = "/sysback/patch/client/";

	/** Message of a refused request; the reply carries it with code 500. */
	static class Refusal extends Exception {
		private static final long serialVersionUID = 1L;

		Refusal(String message) {
			super(message);
		}
	}

	private HttpServer server;
	private ExecutorService executor;
	final CloudData data;
	private final PatchService patchService;

	/** The cloud's RSA pair (servercheck hands out the public half) and AES key (getkey), made per start. */
	private final String cloudPubKey;
	private final String cloudPriKey;
	private final String aesKey = UUID.randomUUID().toString().replace("-", "");

	private CloudStub(File dataDir) throws Exception {
		data = new CloudData(dataDir);
		patchService = new PatchService(data);
		Map<String, Object> keyMap = RSAUtils.genKeyPair();
		cloudPubKey = RSAUtils.getPublicKey(keyMap);
		cloudPriKey = RSAUtils.getPrivateKey(keyMap);
	}

	public static CloudStub start(int port, File dataDir) throws Exception {
		CloudStub stub = new CloudStub(dataDir);
		stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		stub.executor = Executors.newCachedThreadPool();
		stub.server.setExecutor(stub.executor);
		stub.server.createContext("/", stub::handle);
		stub.server.start();
		logger.info("Cloud stand-in on 127.0.0.1:" + port + ", data folder " + dataDir.getAbsolutePath());
		return stub;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
		File dir = new File(args.length > 1 ? args[1] : "stubs/cloud-data");
		CloudStub stub = start(port, dir);
		CountDownLatch done = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			stub.stop();
			done.countDown();
		}));
		System.out.println("Cloud stand-in listening on http://127.0.0.1:" + port + "/ (data " + dir + "), Ctrl+C to stop");
		done.await();
	}

	// ---------------- HTTP ----------------

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			byte[] body = readAll(ex.getRequestBody());
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			if (path.startsWith(PATCH_BASE)) {
				sendPatch(ex, path.substring(PATCH_BASE.length()), query, body);
			} else if (path.startsWith(INSPECT_BASE)) {
				sendInspect(ex, path.substring(INSPECT_BASE.length()), query, body);
			} else if (path.equals("/")) {
				send(ex, 200, "text/plain; charset=UTF-8", "cloud stand-in".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain; charset=UTF-8", ("no such path " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			logger.error("Cloud stand-in: " + path + " failed: " + e.getMessage(), e);
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void sendPatch(HttpExchange ex, String action, Map<String, String> query, byte[] body) throws Exception {
		ResultVOForClient<Object> result = new ResultVOForClient<Object>();
		try {
			Object reply;
			synchronized (data) {
				reply = patchService.handle(action, query, body);
			}
			if (reply == PatchService.UNKNOWN) {
				send(ex, 404, "text/plain; charset=UTF-8", ("no such action " + action).getBytes(StandardCharsets.UTF_8));
				return;
			}
			result.setCode(200);
			result.setMessage("success");
			result.setData(reply);
		} catch (Refusal r) {
			logger.info("Cloud stand-in refused " + action + ": " + r.getMessage());
			result.setCode(500);
			result.setMessage(r.getMessage());
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(result);
		}
		send(ex, 200, "application/x-java-serialized-object", bos.toByteArray());
	}

	private void sendInspect(HttpExchange ex, String action, Map<String, String> query, byte[] body) throws Exception {
		JSONObject reply = new JSONObject();
		try {
			Object value;
			synchronized (data) {
				value = inspect(action, query, new String(body, StandardCharsets.UTF_8));
			}
			reply.put("code", 200);
			reply.put("message", "success");
			reply.put("data", value);
		} catch (Refusal r) {
			logger.info("Cloud stand-in refused " + action + ": " + r.getMessage());
			reply.put("code", 500);
			reply.put("message", r.getMessage());
		}
		send(ex, 200, "application/json; charset=UTF-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		return bos.toByteArray();
	}

	/** Raw query values: the program sends some URL-encoded and some (Base64 keys) as they are. */
	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return map;
	}

	// ---------------- inspection service ----------------

	private Object inspect(String action, Map<String, String> q, String body) throws Exception {
		switch (action) {
		case "servercheck":
			return cloudPubKey;
		case "getkey":
			String clientKey = new String(Base64.getDecoder().decode(q.get("pk")), StandardCharsets.UTF_8);
			return RSAUtils.encryptedDataOnJava(aesKey, clientKey);
		case "productcheck":
			return usable(data.product(rsa(q, "serviceProduct")));
		case "uploadcount":
			return uploadsLeft(rsa(q, "serviceProduct"));
		case "uploadInspect":
			return uploadZip(JSON.parseObject(body));
		case "downloadcheck":
			return data.section("uploads").containsKey(rsa(q, "pkInspect"));
		case "downloadbase64":
			return Base64.getEncoder().encodeToString(zipReport(rsa(q, "pkInspect")));
		case "uploadcheck":
			return uploadCheck(aes(body));
		case "getpkbill":
			return AES256Utils.aesEncryptStr(bill(aes(body)), aesKey);
		case "addinspect":
			return addInspect(aes(body));
		case "downloadreport":
			return AES256Utils.aesEncryptStr(billReport(aes(body).getString("dspid")), aesKey);
		case "queryProduct":
			return AES256Utils.aesEncryptStr(queryProduct(aes(body).getString("serviceProduct")), aesKey);
		default:
			throw new Refusal("未知的接口：" + action);
		}
	}

	/** A query value URL-encoded and RSA-encrypted with the cloud key. */
	private String rsa(Map<String, String> q, String name) throws Exception {
		String value = q.get(name);
		if (StringUtils.isEmpty(value)) {
			throw new Refusal("缺少参数" + name);
		}
		return RSAUtils.decryptDataOnJava(URLDecoder.decode(value, "UTF-8"), cloudPriKey);
	}

	private JSONObject aes(String body) throws Exception {
		try {
			return JSON.parseObject(AES256Utils.aesDecodeStr(body.trim(), aesKey));
		} catch (Exception e) {
			throw new Refusal("请求数据解密失败，请重新获取密钥");
		}
	}

	private static boolean usable(JSONObject product) {
		return product != null && !CloudData.expired(product);
	}

	private int uploadsLeft(String serviceNum) throws Exception {
		JSONObject product = data.product(serviceNum);
		if (!usable(product)) {
			throw new Refusal("服务识别码【" + serviceNum + "】不可用！");
		}
		int used = 0;
		for (Object upload : data.section("uploads").values()) {
			if (serviceNum.equals(((JSONObject) upload).getString("serviceNum"))) {
				used++;
			}
		}
		return Math.max(0, product.getIntValue("uploadLimit") - used);
	}

	/** A zipped inspection file sent as a data URI; the reply is its id, encrypted for the sender's key. */
	private String uploadZip(JSONObject req) throws Exception {
		String serviceNum = RSAUtils.decryptDataOnJava(req.getString("serviceProduct"), cloudPriKey);
		if (uploadsLeft(serviceNum) <= 0) {
			throw new Refusal("服务识别码【" + serviceNum + "】的上传次数已用完！");
		}
		String fileBody = req.getString("fileBody");
		int comma = fileBody == null ? -1 : fileBody.indexOf(";base64,");
		if (comma < 0) {
			throw new Refusal("体检数据文件格式不正确！");
		}
		byte[] file = Base64.getDecoder().decode(fileBody.substring(comma + ";base64,".length()));
		String id = "UP" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", data.next("upload"));
		Files.write(data.runtimeFile("uploads", id + ".zip").toPath(), file);
		JSONObject upload = data.entry("uploads", id);
		upload.put("serviceNum", serviceNum);
		upload.put("fileName", RSAUtils.decryptDataOnJava(req.getString("fileName"), cloudPriKey));
		upload.put("uploaderName", RSAUtils.decryptDataOnJava(req.getString("uploaderName"), cloudPriKey));
		upload.put("uploaderMobile", RSAUtils.decryptDataOnJava(req.getString("uploaderMobile"), cloudPriKey));
		upload.put("uploaderEmail", RSAUtils.decryptDataOnJava(req.getString("uploaderEmail"), cloudPriKey));
		upload.put("from", req.getString("from"));
		upload.put("size", file.length);
		upload.put("time", now());
		data.save();
		return RSAUtils.encryptedDataOnJava(id, req.getString("publicKey"));
	}

	/** The report of a zip upload: a summary and the uploaded file. */
	private byte[] zipReport(String id) throws Exception {
		JSONObject upload = data.section("uploads").getJSONObject(id);
		if (upload == null) {
			throw new Refusal("体检数据【" + id + "】不存在！");
		}
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		entries.put("report.txt", ("体检数据：" + id + "\n服务识别码：" + upload.getString("serviceNum") + "\n上传人："
				+ upload.getString("uploaderName") + "\n上传时间：" + upload.getString("time") + "\n文件："
				+ upload.getString("fileName") + "（" + upload.getIntValue("size") + "字节）\n").getBytes(StandardCharsets.UTF_8));
		entries.put(upload.getString("fileName"), Files.readAllBytes(data.runtimeFile("uploads", id + ".zip").toPath()));
		return PatchPackager.zip(entries, System.currentTimeMillis());
	}

	/** The bill of an offline record id, or null. */
	private String billOf(String offlineid) {
		for (Map.Entry<String, Object> e : data.section("bills").entrySet()) {
			if (StringUtils.equals(offlineid, ((JSONObject) e.getValue()).getString("offlineid"))) {
				return e.getKey();
			}
		}
		return null;
	}

	/** Refused once the report of the record's bill has been handed out (the bill is processed). */
	private String uploadCheck(JSONObject req) throws Exception {
		String dspid = billOf(req.getString("offlineid"));
		if (dspid != null && data.section("bills").getJSONObject(dspid).containsKey("delivered")) {
			throw new Refusal("该体检报告已处理，无法再上传该体检数据！");
		}
		return "";
	}

	/** The cloud's inspection number (dspid) of an offline record: the same one again for the same record. */
	private String bill(JSONObject req) throws Exception {
		String offlineid = req.getString("offlineid");
		JSONObject main = req.getJSONObject("main");
		if (StringUtils.isEmpty(offlineid) || main == null) {
			throw new Refusal("体检单数据不完整！");
		}
		String serviceNum = main.getString("servicenum");
		if ("1".equals(main.getString("productType")) && !usable(data.product(serviceNum))) {
			throw new Refusal("服务识别码【" + serviceNum + "】不可用！");
		}
		String dspid = billOf(offlineid);
		if (dspid == null) {
			dspid = "YXJ" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%05d", data.next("bill"));
		}
		JSONObject bill = data.entry("bills", dspid);
		bill.put("offlineid", offlineid);
		bill.put("serviceNum", serviceNum);
		bill.put("main", main);
		bill.put("time", now());
		data.save();
		return dspid;
	}

	private String addInspect(JSONObject req) throws Exception {
		String dspid = req.getString("dspid");
		JSONObject bill = dspid == null ? null : data.section("bills").getJSONObject(dspid);
		if (bill == null) {
			throw new Refusal("云巡检编号【" + dspid + "】不存在，请重新上传！");
		}
		Files.write(data.runtimeFile("bills", dspid + ".json").toPath(), req.toJSONString().getBytes(StandardCharsets.UTF_8));
		bill.put("uploaded", now());
		data.save();
		return "";
	}

	/**
	 * The report of a bill, Base64 of a zip with a summary and the uploaded inspection data; marks it processed.
	 * For the id of a report zip uploaded here, the report of that upload.
	 */
	private String billReport(String dspid) throws Exception {
		if (dspid != null && data.section("uploads").containsKey(dspid)) {
			return Base64.getEncoder().encodeToString(zipReport(dspid));
		}
		JSONObject bill = dspid == null ? null : data.section("bills").getJSONObject(dspid);
		File file = data.runtimeFile("bills", dspid + ".json");
		if (bill == null || !file.isFile()) {
			throw new Refusal("云巡检编号【" + dspid + "】的体检数据尚未上传！");
		}
		JSONObject main = bill.getJSONObject("main");
		String text = "云巡检编号：" + dspid + "\n服务识别码：" + bill.getString("serviceNum") + "\n产品版本："
				+ main.getString("versionname") + "\n体检类型：" + main.getString("type") + "\n体检分数：" + main.getString("score")
				+ "\n体检时间：" + main.getString("inspecttime") + "\n上传人：" + main.getString("uploader") + "\n上传时间："
				+ bill.getString("uploaded") + "\n";
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		entries.put("report.txt", text.getBytes(StandardCharsets.UTF_8));
		entries.put("inspect.json", Files.readAllBytes(file.toPath()));
		bill.put("delivered", now());
		data.save();
		return Base64.getEncoder().encodeToString(PatchPackager.zip(entries, System.currentTimeMillis()));
	}

	private String queryProduct(String serviceNum) throws Exception {
		JSONObject product = data.product(serviceNum);
		JSONObject version = product == null ? null : data.version(product.getString("versionCode"));
		if (version == null) {
			throw new Refusal("根据服务识别码未查询到数据");
		}
		JSONObject json = new JSONObject();
		json.put("serviceProduct", serviceNum);
		json.put("customName", product.getString("customName"));
		json.put("versionName", version.getString("versionName"));
		json.put("expireTime", CloudData.expireDate(product).getTime());
		return json.toJSONString();
	}

	static String now() {
		return format(new Date());
	}

	static String format(Date date) {
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
