package stubs.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.umpvo.InstalledModuleVO;
import nc.cloudinspect.service.umpvo.MasterSettingProp;
import nc.cloudinspect.service.umpvo.NodeInfo;
import nc.cloudinspect.service.umpvo.PatchActionRecordVO;
import nc.cloudinspect.service.umpvo.RPatchVO;
import nc.cloudinspect.service.umpvo.RenationVO;
import nc.cloudinspect.service.utils.AES256Utils;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.RSAUtils;
import nc.cloudinspect.service.utils.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the agent ("云巡检服务端") that runs on each monitored ERP application server next to the
 * ERP install. It serves one folder as the server's home (nchome) over plain HTTP at
 * /service/&lt;action&gt;, with the key handshake of AgentService.isConnected: the client sends a fresh
 * RSA public key, the agent answers with its own key encrypted for it, and that key is the AES key of
 * all later parameters. Replies are {code, message, data}; only 200 succeeds.
 * Product configuration: ierp/bin/prop.xml, version: ierp/bin/version.properties, modules:
 * modules/&lt;dir&gt;/META-INF/module.xml. The agent's own data (records, backups, patch library,
 * relations) is kept under ump/ in the home.
 */
public class AgentStub {
	private static Logger logger = LogManager.getLogger(AgentStub.class);
	/** 以 Java 序列化 JSONObject 回答的动作 */
	private static final List<String> SERIALIZED = List.of("umpgetconflictfiles", "umpgetconflictfilesbykey", "file/pullPatch");
	/** 第 i 项：产品目录在第 i 个参数中的 GET 动作，先校验产品目录 */
	private static final String[] HOME_PARAM = { "", "checkproductport umpgetconflictfiles umpgetconflictfilesbykey deleteRenation file/pullPatch",
			"servercheckconfig serverproductversion umpcheckproduct umpcheckmainserver umpchecksamemachine umpiscluster umpisvcluster"
					+ " umpgetclusternodes umpgetsetting umpcheckncisstart umpgetallmodules isNeedUpgrade upgrade umpdetecteconflict"
					+ " umpdetecteconflictbykey umpscanmodule umpscanpath umpconflictdetecte umpgetcheckpaths umpgetconflictfilepathbykey"
					+ " file/beforeBackupCheck generatorRenationxmlMd5 getPatchRecordpks getPatchRecordnums getPatchRecordByPatchPK"
					+ " getPatchRecordByPatchCode checkIsExistRenation file/checkPatchReference checkInspectTableExists",
			"servercheck", "scanpatch" };

	private final File home;
	private final String agentKey;
	private final PatchStore store;
	private final MachineProbe probe = new MachineProbe();
	private final CountDownLatch stopped = new CountDownLatch(1);
	private HttpServer server;
	private ExecutorService pool;

	private AgentStub(File nchome) throws Exception {
		this.home = nchome.getCanonicalFile();
		if (!new File(home, "ierp/bin/prop.xml").isFile()) {
			throw new IllegalArgumentException("产品目录【" + home + "】下没有ierp/bin/prop.xml");
		}
		this.agentKey = RSAUtils.getPublicKey(RSAUtils.genKeyPair());
		this.store = new PatchStore(home);
	}

	public static AgentStub start(int port, File nchome) throws Exception {
		AgentStub agent = new AgentStub(nchome);
		agent.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		agent.pool = Executors.newFixedThreadPool(8);
		agent.server.setExecutor(agent.pool);
		agent.server.createContext("/service/", agent::handle);
		agent.server.start();
		logger.info("服务端已启动：http://127.0.0.1:" + port + "/service/，产品目录：" + agent.home);
		return agent;
	}

	public void stop() {
		server.stop(0);
		pool.shutdown();
		try {
			store.close();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		stopped.countDown();
	}

	public static void main(String[] args) throws Exception {
		AgentStub agent = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("agent stand-in listening on 127.0.0.1:" + args[0] + ", nchome " + agent.home);
		Runtime.getRuntime().addShutdownHook(new Thread(agent::stop));
		agent.stopped.await();
	}

	/** 一次请求：原始参数与请求体 */
	private class Call {
		final Map<String, String> q = new HashMap<>();
		final byte[] body;

		Call(HttpExchange ex) throws Exception {
			String query = ex.getRequestURI().getRawQuery();
			if (query != null) {
				for (String kv : query.split("&")) {
					int i = kv.indexOf('=');
					if (i > 0) {
						q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
					}
				}
			}
			body = ex.getRequestBody().readAllBytes();
		}

		String raw(int i) {
			return q.get("param" + i);
		}

		/** AES 解密第 i 个参数；密钥不对时按 401 回答 */
		String p(int i) {
			return decrypt(raw(i));
		}

		/** 整体 AES 加密的 JSON 请求体 */
		JSONObject json() {
			return JSON.parseObject(decrypt(new String(body, StandardCharsets.UTF_8).trim()));
		}

		/** Java 序列化的 JSONObject 请求体 */
		JSONObject object() throws Exception {
			return (JSONObject) FileUtils.byteArr2Obj(body);
		}
	}

	private String decrypt(String value) {
		try {
			return AES256Utils.aesDecodeStr(value, agentKey);
		} catch (Exception e) {
			throw new AgentException(401, "参数解密失败，服务端密钥已变更或参数不正确，请重新连接服务端！");
		}
	}

	static class AgentException extends RuntimeException {
		final int code;

		AgentException(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private void handle(HttpExchange ex) {
		String action = ex.getRequestURI().getPath().substring("/service/".length());
		JSONObject reply;
		int status = 200;
		try {
			reply = dispatch(action, new Call(ex));
			if (reply == null) {
				status = 404;
				reply = fail(404, "不支持的服务【" + action + "】");
			}
		} catch (AgentException e) {
			reply = fail(e.code, e.getMessage());
		} catch (Exception e) {
			logger.error("服务【" + action + "】处理失败：" + e.getMessage(), e);
			reply = fail(500, "服务【" + action + "】处理失败：" + e.getMessage());
		}
		try (OutputStream out = ex.getResponseBody()) {
			byte[] bytes;
			if (status == 200 && SERIALIZED.contains(action)) {
				bytes = FileUtils.toByteArray(reply);
				ex.getResponseHeaders().set("Content-Type", "application/x-java-serialized-object");
			} else {
				bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			}
			ex.sendResponseHeaders(status, bytes.length);
			out.write(bytes);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	private static JSONObject fail(int code, String message) {
		JSONObject json = new JSONObject();
		json.put("code", code);
		json.put("message", message);
		return json;
	}

	/** 成功回答，data 为 JSON 文本（字符串原样），用给定的客户端公钥加密 */
	private static JSONObject ok(String clientKey, Object data) throws Exception {
		JSONObject json = ok();
		json.put("data", RSAUtils.encryptedDataOnJava(data instanceof String ? (String) data : JSON.toJSONString(data), clientKey));
		return json;
	}

	private static JSONObject ok() {
		return fail(200, "success");
	}

	/** 校验产品目录：只服务启动时给定的目录 */
	private void home(String nchome) {
		if (!isHome(nchome)) {
			throw new AgentException(500, "传入的参数值不正确，产品安装目录【" + nchome + "】不存在！");
		}
	}

	private boolean isHome(String nchome) {
		return nchome != null && new File(nchome).getAbsoluteFile().toPath().normalize().equals(home.toPath());
	}

	private JSONObject dispatch(String action, Call c) throws Exception {
		for (int i = 1; i < HOME_PARAM.length; i++) {
			if ((" " + HOME_PARAM[i] + " ").contains(" " + action + " ")) {
				home(c.p(i));
			}
		}
		switch (action) {
		case "serverconnect":
			String nchome = EncodeUtils.decode(c.raw(2));
			if (!"all".equals(nchome)) {
				home(nchome);
			}
			return ok(EncodeUtils.decode(c.raw(1)), agentKey);
		case "serverconnectult":
			return ok(EncodeUtils.decode(c.raw(1)), agentKey);
		case "spversionnew":
			return ok(c.p(2), store.spVersion("true".equals(c.raw(1))));
		case "checklanip":
			return probe.isLocal(c.p(2)) ? ok() : fail(500, "内网IP【" + c.p(2) + "】不是服务端所在服务器的IP地址，请检查内外网映射配置！");
		case "checkproductport":
			List<String> ports = localPorts(conf(), c.p(2));
			return ports.contains(c.p(3)) ? ok() : fail(500, "产品配置中未找到服务端口【" + c.p(2) + ":" + c.p(3) + "】，可用产品服务端口为【"
					+ String.join("、", ports) + "】！");
		case "umpgetconflictfiles":
		case "umpgetconflictfilesbykey":
			return serialized(store.conflictFiles(JSON.parseArray(c.p(2), String.class)));
		case "file/pullPatch":
			return serialized(store.pullPatch(c.p(3), Boolean.parseBoolean(c.raw(2))));
		case "servercheckconfig":
			return ok();
		case "servergenerate":
			probe.generate();
			return ok();
		case "serverupdate":
			updateAgent((byte[]) c.object().get("data"));
			return ok();
		case "spupdate":
			store.spUpdate((byte[]) c.object().get("data"));
			return ok();
		case "upgrade":
			store.upgrade(c.p(3), c.p(4), c.p(5));
			return ok();
		case "deleteRenation":
			store.saveRenation(null, c.p(2));
			return ok();
		default:
			break;
		}
		// 以下动作的回答为 param1 中客户端公钥加密的数据
		Conf conf = conf();
		// 不认识的动作得到 this，交给 post 处理
		Object data = switch (action) {
		case "serverconfig" -> serverConfigs(c.p(2), c.p(3), c.p(4));
		case "serverproductversion" -> conf.version;
		case "serverversion" -> agentVersion();
		case "servertime" -> String.valueOf(System.currentTimeMillis());
		case "servercheck" -> probe.serverCheck(conf, c.p(2), home);
		case "servercheckult" -> probe.ultimate(c.p(2));
		case "scanpatch", "scanpatchult" -> store.scanPatch(action.endsWith("ult"), conf.version);
		case "umpcheckproduct" -> conf.prod;
		case "umpcheckmainserver" -> conf.isMaster();
		case "umpchecksamemachine" -> probe.isLocal(c.p(3)) && probe.isLocal(c.p(4));
		case "umpiscluster" -> conf.cluster;
		case "umpisvcluster" -> conf.cluster && conf.servers.stream().allMatch(s -> s[1].equals(c.p(3)) || probe.isLocal(s[1]));
		case "umpgetclusternodes" -> clusterNodes(conf);
		case "umpgetsetting" -> masterSetting(conf);
		case "umpcheckncisstart" -> conf.servers.stream().filter(s -> probe.portOpen(s[1], Integer.parseInt(s[2])))
				.map(s -> "服务节点【" + s[0] + "（" + s[1] + ":" + s[2] + "）】正在运行").collect(Collectors.joining("\n"));
		case "umpgetallmodules" -> modules();
		case "isNeedUpgrade" -> store.isNeedUpgrade(c.p(3));
		case "umpdetecteconflict" -> store.detectConflict(JSON.parseArray(c.p(5), String.class), c.p(3));
		case "umpdetecteconflictbykey" -> store.conflictByKeys(JSON.parseArray(c.p(4), String.class), c.p(3));
		case "umpscanmodule" -> store.scanModules(c.p(3));
		case "umpscanpath" -> PatchStore.fileMap(home, List.of(c.p(4)), c.p(3));
		case "umpconflictdetecte" -> PatchStore.fileMap(home, JSON.parseArray(c.p(4), String.class), c.p(3));
		case "umpgetcheckpaths" -> PatchStore.HOME_DIRS.stream().filter(d -> new File(home, d).isDirectory()).collect(Collectors.toList());
		case "umpgetconflictfilepathbykey" -> store.conflictPathsByKeys(JSON.parseArray(c.p(3), String.class));
		case "file/beforeBackupCheck" -> store.umpFiles(List.of("lib", "patchmng"), c.p(3));
		case "generatorRenationxmlMd5" -> store.umpFiles(List.of("lib/renation.xml"), null);
		case "getPatchRecordpks" -> store.recordPks(c.p(3), c.p(4));
		case "getPatchRecordnums" -> store.recordCount(c.p(3));
		case "getPatchRecordByPatchPK" -> store.record("patchpk", c.p(4), c.p(3));
		case "getPatchRecordByPatchCode" -> store.record("patchcode", c.p(4), c.p(3));
		case "checkIsExistRenation" -> store.findRenation(c.p(3));
		case "file/checkPatchReference" -> store.references(c.p(3));
		case "checkInspectTableExists" -> store.inspectTableExists();
		default -> this;
		};
		return data != this ? ok(c.p(1), data) : post(action, c);
	}

	/** POST 动作：Java 序列化的 JSONObject 请求体（安装、备份），或整体加密的 JSON 请求体 */
	private JSONObject post(String action, Call c) throws Exception {
		if (action.equals("file/installpatch") || action.equals("file/backup")) {
			JSONObject jo = c.object();
			home(decrypt(jo.getString("nchome")));
			String patchpk = decrypt(jo.getString("patchpk"));
			byte[] zip = ((PatchFileVO) jo.get("patchFileVO")).getFileBuff();
			@SuppressWarnings("unchecked")
			List<String> delfiles = (List<String>) jo.get("delfiles");
			if (action.equals("file/backup")) {
				return ok(decrypt(jo.getString("clientPubKey")), store.backup(patchpk, zip, delfiles));
			}
			store.install(patchpk, zip, (PatchRecordVO) jo.get("record"), delfiles);
			return ok();
		}
		if (!List.of("saveInspectDatas", "file/deleteSnapshotFile", "file/rollbackByPatchs", "file/rollbackWhenInstallFail",
				"insertPatchActionRecord", "updatePatchRecord", "addRenation", "findHadBackPatch", "file/checkRollBack").contains(action)) {
			return null;
		}
		JSONObject js = c.json();
		home(js.getString("nchome"));
		RPatchVO rpatch = js.getObject("rpatchVO", RPatchVO.class);
		RenationVO renation = js.getObject("renationVO", RenationVO.class);
		if (action.equals("saveInspectDatas")) {
			store.saveInspectDatas(js.getString("servicenum"), js.getJSONArray("datas"));
		} else if (action.equals("file/deleteSnapshotFile")) {
			store.deleteSnapshot(rpatch.getPatchpk());
		} else if (action.startsWith("file/rollback")) {
			store.rollback(rpatch, action.endsWith("InstallFail"));
		} else if (action.equals("insertPatchActionRecord")) {
			store.insertAction(js.getObject("patchActionRecordVO", PatchActionRecordVO.class));
		} else if (action.equals("updatePatchRecord")) {
			store.saveRecord(js.getObject("patchRecordVO", PatchRecordVO.class));
		} else if (action.equals("addRenation")) {
			store.saveRenation(renation, null);
		} else {
			return ok(js.getString("clientPubKey"), action.equals("findHadBackPatch") ? store.installedOf(renation)
					: store.umpFiles(js.getJSONArray("patchpks").stream().map(pk -> "patchmng/" + pk).collect(Collectors.toList()), js.getString("serverip")));
		}
		return ok();
	}

	private static JSONObject serialized(Object data) {
		JSONObject json = ok();
		json.put("data", data);
		return json;
	}

	// ---------------- 产品配置（ierp/bin/prop.xml、version.properties、modules） ----------------

	/** prop.xml 的内容；servers 每项为 {name, address, port, isMaster, jvmParameters}，dataSources 每项为 {name, maxCon, minCon} */
	static class Conf {
		String version;
		boolean prod;
		boolean cluster;
		String propSource;
		String needConflictDetect;
		List<String[]> servers = new ArrayList<>();
		List<String[]> dataSources = new ArrayList<>();

		boolean isMaster() {
			return servers.stream().anyMatch(s -> "true".equals(s[3]));
		}
	}

	Conf conf() throws Exception {
		Conf conf = new Conf();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(home, "ierp/bin/prop.xml"));
		Element root = doc.getDocumentElement();
		conf.prod = "true".equals(text(root, "isProduction"));
		conf.cluster = "true".equals(text(root, "isCluster"));
		conf.propSource = text(root, "propSource");
		conf.needConflictDetect = text(root, "needConflictDetect");
		NodeList list = root.getElementsByTagName("server");
		for (int i = 0; i < list.getLength(); i++) {
			Element s = (Element) list.item(i);
			conf.servers.add(new String[] { text(s, "name"), text(s, "address"), text(s, "port"), text(s, "isMaster"), text(s, "jvmParameters") });
		}
		list = root.getElementsByTagName("dataSource");
		for (int i = 0; i < list.getLength(); i++) {
			Element d = (Element) list.item(i);
			conf.dataSources.add(new String[] { text(d, "dataSourceName"), text(d, "maxCon"), text(d, "minCon") });
		}
		conf.version = properties(new File(home, "ierp/bin/version.properties")).getProperty("productversion");
		return conf;
	}

	private static Properties properties(File file) throws Exception {
		Properties p = new Properties();
		if (file.isFile()) {
			try (Reader in = Files.newBufferedReader(file.toPath())) {
				p.load(in);
			}
		}
		return p;
	}

	private static String text(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}

	/** 读取产品配置：nchome 为 all 时列出全部配置，版本与客户端产品版本不一致的配置不列出 */
	private JSONObject serverConfigs(String prodVersion, String serverip, String nchome) throws Exception {
		Conf conf = conf();
		boolean isAll = "all".equals(nchome);
		JSONObject json = new JSONObject();
		json.put("isAll", isAll);
		json.put("isExists", isAll || isHome(nchome));
		JSONArray configs = new JSONArray();
		if ((isAll || isHome(nchome)) && versionMatches(prodVersion, conf.version)) {
			JSONObject config = new JSONObject();
			config.put("nchome", home.getPath());
			config.put("isProd", conf.prod);
			config.put("isCluster", conf.cluster);
			config.put("isMaster", conf.isMaster());
			config.put("localPorts", localPorts(conf, serverip));
			config.put("dataSourceNames", conf.dataSources.stream().map(ds -> ds[0]).collect(Collectors.toList()));
			configs.add(config);
		}
		json.put("configs", configs);
		return json;
	}

	/** 产品版本匹配规则，与客户端校验服务端产品版本的规则相同；"~" 表示不校验 */
	static boolean versionMatches(String prodVersion, String nc) {
		String prod = StringUtils.defaultString(prodVersion);
		String sub = prod.replace("YonBIP高级版", "").trim();
		if (StringUtils.isEmpty(nc) || prod.isEmpty() || "~".equals(prod)) {
			return StringUtils.isNotEmpty(nc);
		}
		return prod.startsWith("HRPG") ? nc.startsWith("6.3") || prod.equals(nc)
				: nc.startsWith("5") || nc.startsWith("6") ? nc.startsWith(StringUtils.substring(prod, 2, 5))
				: nc.startsWith("N") ? nc.startsWith(prod)
				: nc.startsWith("YonBIP") && prod.startsWith("YonBIP高级版") && ("2305(2207SP)".equals(sub) ? nc.contains("SP1")
						: nc.contains("_" + sub + "_") && !nc.contains("SP1"));
	}

	/** 本机（或给定地址）上的产品服务端口 */
	private List<String> localPorts(Conf conf, String ip) {
		List<String> ports = new ArrayList<>();
		conf.servers.stream().filter(s -> s[1].equals(ip) || probe.isLocal(s[1])).forEach(s -> ports.add(s[2]));
		return ports;
	}

	private MasterSettingProp masterSetting(Conf conf) {
		MasterSettingProp msp = new MasterSettingProp();
		msp.setPropSource(conf.propSource);
		msp.setNeedConflictDetect(conf.needConflictDetect);
		return msp;
	}

	private List<NodeInfo> clusterNodes(Conf conf) {
		List<NodeInfo> nodes = new ArrayList<>();
		for (String[] s : conf.servers) {
			NodeInfo node = new NodeInfo();
			node.setIp(s[1]);
			node.setPort(s[2]);
			node.setIsmaster("true".equals(s[3]));
			node.setStatus(probe.portOpen(s[1], Integer.parseInt(s[2])) ? 1 : -1);
			node.setProtocol("http");
			node.setOpenip(s[1]);
			nodes.add(node);
		}
		return nodes;
	}

	/** modules/&lt;目录&gt;/META-INF/module.xml：&lt;module code name version/&gt; */
	private List<InstalledModuleVO> modules() throws Exception {
		List<InstalledModuleVO> modules = new ArrayList<>();
		for (File xml : store.moduleFiles()) {
			Element m = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
			InstalledModuleVO vo = new InstalledModuleVO();
			vo.setCode(m.getAttribute("code"));
			vo.setName(m.getAttribute("name"));
			vo.setRealVersion(m.getAttribute("version"));
			vo.setModuledir(xml.getParentFile().getParentFile().getName());
			modules.add(vo);
		}
		return modules;
	}

	// ---------------- 服务端自身版本与在线升级（ump/agent.properties） ----------------

	/** "服务端版本,日期,要求客户端最低版本,日期,运行所需jre版本" */
	private String agentVersion() throws Exception {
		Properties p = properties(new File(store.ump, "agent.properties"));
		return p.getProperty("version", "V3.0.0") + "," + p.getProperty("versionDate", "2026-12-01") + ","
				+ p.getProperty("clientVersion", "V3.0.0") + "," + p.getProperty("clientVersionDate", "2026-12-01") + ","
				+ Runtime.version().feature();
	}

	/** 在线升级：保存升级包，包内的 agent.properties 成为新的服务端版本信息 */
	private synchronized void updateAgent(byte[] zip) throws Exception {
		for (Map.Entry<String, byte[]> e : PatchStore.unzip(zip).entrySet()) {
			if (e.getKey().replace('\\', '/').endsWith("agent.properties")) {
				Files.write(new File(store.ump, "update.zip").toPath(), zip);
				Files.write(new File(store.ump, "agent.properties").toPath(), e.getValue());
				return;
			}
		}
		throw new AgentException(500, "升级包中未找到服务端版本信息（agent.properties）！");
	}
}
