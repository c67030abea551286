/*
 * Routes each action path by its first segment to a handler. The split path is padded with nulls
 * to at least three segments, so path[1] and path[2] read as null instead of failing, and an
 * unmatched segment or sub-action returns UNKNOWN. Handlers first look up the product, and its
 * version where needed, through CloudData, so a missing service number or version ends in a
 * Refusal before other work. Listing, counting, downloading and marking all go through visible(),
 * which puts the newest supply time first, and through state(), where a synced installed or
 * scheme-resolved record outranks the manual and ignore marks. Actions that change something
 * (client versions, download counts, marks, read messages, sync records) edit CloudData sections
 * in memory and then call data.save().
 */
package stubs.cloud;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galnovex.sop.patch.client.cloudsyn.dto.CloudSyncingRequestVO;
import com.galnovex.sop.patch.client.cloudsyn.dto.CloudSyncingResponseVO;
import com.galnovex.sop.patch.client.cloudsyn.dto.PatchRecordVO;
import com.galnovex.sop.patch.client.dto.DocDisplayForClient;
import com.galnovex.sop.patch.client.dto.DomainDto;
import com.galnovex.sop.patch.client.dto.DownLoadVOForClient;
import com.galnovex.sop.patch.client.dto.LatestVersionForClient;
import com.galnovex.sop.patch.client.dto.ModuleDto;
import com.galnovex.sop.patch.client.dto.PatchDisplayForClient;
import com.galnovex.sop.patch.client.dto.PatchPageForClient;
import com.galnovex.sop.patch.client.dto.ProductCheckResultForClient;
import com.galnovex.sop.patch.client.dto.ProductPatchCountForClient;
import com.galnovex.sop.patch.domain.Patch;
import com.galnovex.sop.patch.domain.PatchPushClientMessage;
import com.galnovex.sop.patch.dto.SimpleAttach;

import nc.cloudinspect.service.enums.PatchStatus;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.service.utils.StringUtils;

import stubs.cloud.CloudStub.Refusal;

/**
 * Stand-in for the vendor cloud (DSP): the patch service (sysback/patch/client/). Each action returns the data of
 * a ResultVOForClient; a refusal becomes code 500 with its message. A product sees the patches of its version:
 * the common ones (patchType 2) and the special ones made for its service number. The install state of a patch
 * for a product comes from the marks in runtime/state.json: synced install records, offline-install and ignore
 * marks.
 */
class PatchService {

	/** Returned for an action the service does not have (HTTP 404). */
	static final Object UNKNOWN = new Object();

	private static final String TO_INSTALL = "1";

	private final CloudData data;

	PatchService(CloudData data) {
		this.data = data;
	}

	Object handle(String action, Map<String, String> q, byte[] body) throws Exception {
		String[] parts = action.split("/");
		String[] path = Arrays.copyOf(parts, Math.max(parts.length, 3));
		String arg = parts.length > 1 ? parts[parts.length - 1] : null;
		switch (path[0]) {
		case "serverchecknew":
			return "";
		case "checkproduct":
			return checkProduct(q.get("idno"), q.get("pswd"));
		case "product":
			return productResult(product(arg));
		case "tool":
			return tool(path[1], q, body);
		case "tooldoc":
			return "list".equals(path[1]) ? docList() : docDownload(arg);
		case "patchlist":
		case "patchsearch":
			return patchPage(path[0] + "/" + path[1], JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
		case "patchcount":
			return patchCount(arg);
		case "patchdetail":
			return patchDetail(arg);
		case "patchattach":
			return attachment(arg);
		case "patchdownload":
			return download(path[1], path[2]);
		case "setignore":
		case "setmanualinstall":
			return mark(path[0], q.get("identifyNO"), q.get("pkPatch"), q.get("actionType"));
		case "message":
			return message(path[1], arg);
		case "cloudsync":
			return cloudSync((CloudSyncingRequestVO) new ObjectInputStream(new ByteArrayInputStream(body)).readObject());
		case "downloadconflictsources":
			return conflictSources(JSON.parseArray(new String(body, StandardCharsets.UTF_8)));
		default:
			return UNKNOWN;
		}
	}

	// ---------------- products ----------------

	private JSONObject product(String serviceNum) throws Exception {
		JSONObject product = data.product(serviceNum);
		if (product == null) {
			throw new Refusal("服务识别码【" + serviceNum + "】不存在！");
		}
		return product;
	}

	private JSONObject version(JSONObject product) throws Exception {
		JSONObject version = data.version(product.getString("versionCode"));
		if (version == null) {
			throw new Refusal("服务识别码【" + product.getString("identifyNO") + "】未关联产品版本！");
		}
		return version;
	}

	/** Registration check: the password (sent as its MD5) must match and the service must not have expired. */
	private ProductCheckResultForClient checkProduct(String serviceNum, String pswd) throws Exception {
		JSONObject product = product(serviceNum);
		if (!StringUtils.equalsIgnoreCase(product.getString("passwordMd5"), pswd)) {
			throw new Refusal("服务识别码或服务密码错误！");
		}
		if (CloudData.expired(product)) {
			throw new Refusal("服务识别码【" + serviceNum + "】已于" + product.getString("expireTime") + "过期，请续费后再注册！");
		}
		return productResult(product);
	}

	private ProductCheckResultForClient productResult(JSONObject product) throws Exception {
		JSONObject version = version(product);
		List<DomainDto> domains = new ArrayList<DomainDto>();
		for (JSONObject d : version.getJSONArray("domains").toJavaList(JSONObject.class)) {
			DomainDto dto = new DomainDto();
			dto.setId(d.getString("id"));
			dto.setCode(d.getString("code"));
			dto.setName(d.getString("name"));
			dto.setVersionCode(version.getString("versionCode"));
			dto.setVersionName(version.getString("versionName"));
			domains.add(dto);
		}
		List<ModuleDto> modules = new ArrayList<ModuleDto>();
		for (JSONObject m : version.getJSONArray("modules").toJavaList(JSONObject.class)) {
			ModuleDto dto = new ModuleDto();
			dto.setId(m.getString("id"));
			dto.setCode(m.getString("code"));
			dto.setName(m.getString("name"));
			dto.setPkDomain(m.getString("pkDomain"));
			dto.setDomainName(domain(version, m.getString("pkDomain")).getString("name"));
			dto.setVersionCode(version.getString("versionCode"));
			dto.setVersionName(version.getString("versionName"));
			modules.add(dto);
		}
		JSONObject client = data.tool("10");
		return ProductCheckResultForClient.builder().productId(product.getString("productId"))
				.productName(product.getString("productName")).productShortName(product.getString("productShortName"))
				.customName(product.getString("customName")).identifyNO(product.getString("identifyNO"))
				.umpProjectPK(product.getString("umpProjectPK")).expireTime(CloudData.expireDate(product))
				.versionCode(version.getString("versionCode")).versionName(version.getString("versionName"))
				.latestClientVersion(client == null ? null : client.getString("version")).domainList(domains)
				.moduleList(modules).build();
	}

	private static JSONObject domain(JSONObject version, String id) {
		for (JSONObject d : version.getJSONArray("domains").toJavaList(JSONObject.class)) {
			if (d.getString("id").equals(id)) {
				return d;
			}
		}
		return new JSONObject();
	}

	private static JSONObject module(JSONObject version, String id) throws Refusal {
		for (JSONObject m : version.getJSONArray("modules").toJavaList(JSONObject.class)) {
			if (m.getString("id").equals(id)) {
				return m;
			}
		}
		throw new Refusal("补丁所属模块【" + id + "】不存在！");
	}

	// ---------------- tools and help documents ----------------

	private Object tool(String action, Map<String, String> q, byte[] body) throws Exception {
		if ("synProductClientVersion".equals(action)) {
			JSONObject req = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
			for (String serviceNum : req.getJSONArray("identifyNOs").toJavaList(String.class)) {
				product(serviceNum);
				JSONObject entry = data.entry("clientVersions", serviceNum);
				entry.put("toolType", req.getString("toolType"));
				entry.put("version", req.getString("version"));
				entry.put("time", CloudStub.now());
			}
			data.save();
			return "";
		}
		String toolType = q.get("toolType");
		JSONObject tool = data.tool(toolType);
		if (tool == null) {
			throw new Refusal("云端暂无该类型的工具包【" + toolType + "】！");
		}
		LatestVersionForClient latest = new LatestVersionForClient();
		latest.setVersion(tool.getString("version"));
		latest.setNeedUpdateVersion(tool.getString("needUpdateVersion"));
		latest.setUpgradeDesc(tool.getString("upgradeDesc"));
		if ("download".equals(action)) {
			latest.setUpgradeData(data.toolPackage(toolType));
		} else if (!"latestversion".equals(action)) {
			return UNKNOWN;
		}
		return latest;
	}

	/** A document's id: the first 16 hex digits of the MD5 of its file name. */
	private static String docId(File doc) {
		return EncodeUtils.encodeByMD5(doc.getName()).substring(0, 16);
	}

	private ArrayList<DocDisplayForClient> docList() {
		ArrayList<DocDisplayForClient> list = new ArrayList<DocDisplayForClient>();
		for (File doc : data.docs()) {
			DocDisplayForClient d = new DocDisplayForClient();
			d.setId(docId(doc));
			d.setFilename(doc.getName());
			d.setTs(new Date(doc.lastModified()));
			list.add(d);
		}
		return list;
	}

	private DownLoadVOForClient docDownload(String id) throws Exception {
		for (File doc : data.docs()) {
			if (docId(doc).equals(id)) {
				return downloadVO(Files.readAllBytes(doc.toPath()));
			}
		}
		throw new Refusal("帮助文档【" + id + "】不存在！");
	}

	private static DownLoadVOForClient downloadVO(byte[] bytes) throws Exception {
		DownLoadVOForClient vo = new DownLoadVOForClient();
		vo.setHashval(PatchPackager.sha256(bytes));
		vo.setDownLoadFile(bytes);
		return vo;
	}

	// ---------------- patches ----------------

	/** The patches a product sees: its version's common patches and the special ones made for it. */
	private List<JSONObject> visible(JSONObject product) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject p : data.patches()) {
			if (p.getString("versionCode").equals(product.getString("versionCode"))
					&& ("2".equals(p.getString("patchType")) || product.getString("identifyNO").equals(p.getString("identifyNO")))) {
				list.add(p);
			}
		}
		Collections.sort(list, (a, b) -> b.getString("supplyTime").compareTo(a.getString("supplyTime")));
		return list;
	}

	private JSONObject visiblePatch(JSONObject product, String pk) throws Exception {
		for (JSONObject p : visible(product)) {
			if (p.getString("pk").equals(pk)) {
				return p;
			}
		}
		throw new Refusal("补丁【" + pk + "】不存在或不属于服务识别码【" + product.getString("identifyNO") + "】！");
	}

	/** The install state of a patch for a product (PatchStatus codes). */
	private String state(String serviceNum, JSONObject patch) {
		JSONObject marks = data.section("marks").getJSONObject(serviceNum);
		JSONObject mark = marks == null ? null : marks.getJSONObject(patch.getString("pk"));
		if (mark == null) {
			return PatchStatus.UNINSTALL.getCode();
		}
		String synced = mark.getString("synced");
		if (PatchStatus.INSTALLED.getCode().equals(synced) || PatchStatus.SCHEMERESOLVED.getCode().equals(synced)) {
			return synced;
		}
		if (mark.getBooleanValue("manual")) {
			return PatchStatus.MANUALINSTALL.getCode();
		}
		if (mark.getBooleanValue("ignore")) {
			return PatchStatus.IGNORED.getCode();
		}
		return synced != null ? synced : PatchStatus.UNINSTALL.getCode();
	}

	private static boolean toInstall(String state) {
		return PatchStatus.UNINSTALL.getCode().equals(state) || PatchStatus.ROLLBACK.getCode().equals(state);
	}

	private PatchPageForClient<PatchDisplayForClient> patchPage(String list, JSONObject req) throws Exception {
		JSONObject product = product(req.getString("identifyNO"));
		String sn = product.getString("identifyNO");
		String queryType = req.getString("queryType");
		String keywords = req.getString("keywords");
		List<JSONObject> hits = new ArrayList<JSONObject>();
		for (JSONObject p : visible(product)) {
			String state = state(sn, p);
			boolean wanted;
			if ("patchlist/manualinstall".equals(list)) {
				wanted = PatchStatus.MANUALINSTALL.getCode().equals(state);
			} else if ("patchlist/allcommon".equals(list)) {
				wanted = "2".equals(p.getString("patchType")) && equalsIfSet(req, "pkModule", p.getString("pkModule"))
						&& equalsIfSet(req, "pkDomain", module(version(product), p.getString("pkModule")).getString("pkDomain"))
						&& equalsIfSet(req, "installState", state) && equalsIfSet(req, "isSafety", p.getString("isSafety"))
						&& equalsIfSet(req, "isNecessary", p.getString("isNecessary"));
			} else if (TO_INSTALL.equals(queryType)) {
				wanted = toInstall(state);
			} else {
				wanted = StringUtils.equals(queryType, state);
			}
			if (wanted && (StringUtils.isEmpty(keywords) || matches(p, keywords))) {
				hits.add(p);
			}
		}
		int size = Math.max(1, req.getIntValue("pageSize"));
		int from = Math.max(0, (req.getIntValue("pageIndex") - 1) * size);
		List<PatchDisplayForClient> content = new ArrayList<PatchDisplayForClient>();
		for (JSONObject p : hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size()))) {
			content.add(display(product, p));
		}
		PatchPageForClient<PatchDisplayForClient> page = new PatchPageForClient<PatchDisplayForClient>();
		page.setTotal(hits.size());
		page.setContent(content);
		return page;
	}

	private static boolean equalsIfSet(JSONObject req, String key, String value) {
		return StringUtils.isEmpty(req.getString(key)) || req.getString(key).equals(value);
	}

	private static boolean matches(JSONObject p, String keywords) {
		for (String key : Arrays.asList("code", "name", "problemNo", "extsysNo", "probDesc", "patchDesc")) {
			if (StringUtils.containsIgnoreCase(p.getString(key), keywords)) {
				return true;
			}
		}
		return false;
	}

	private byte[] patchFile(JSONObject product, JSONObject p) throws Exception {
		JSONObject version = version(product);
		return PatchPackager.build(p, version, module(version, p.getString("pkModule")), data.patches(),
				product.getString("identifyNO"));
	}

	private PatchDisplayForClient display(JSONObject product, JSONObject p) throws Exception {
		JSONObject version = version(product);
		JSONObject module = module(version, p.getString("pkModule"));
		JSONObject domain = domain(version, module.getString("pkDomain"));
		byte[] file = patchFile(product, p);
		return PatchDisplayForClient.builder().pk_patch(p.getString("pk")).patch_code(p.getString("code"))
				.patch_name(p.getString("name")).extsys_no(p.getString("extsysNo")).problem_no(p.getString("problemNo"))
				.patch_desc(p.getString("patchDesc")).prob_desc(p.getString("probDesc"))
				.prob_influence(p.getString("probInfluence")).direction(p.getString("direction"))
				.line_code(version.getString("lineCode")).line_name(version.getString("lineName"))
				.version_code(version.getString("versionCode")).version_name(version.getString("versionName"))
				.pk_domain(domain.getString("id")).domain_code(domain.getString("code")).domain_name(domain.getString("name"))
				.pk_module(module.getString("id")).module_code(module.getString("code")).module_name(module.getString("name"))
				.safety_type_name(p.getString("safetyTypeName")).safety_subtype_name(p.getString("safetySubTypeName"))
				.patch_type(p.getString("patchType")).is_safety(p.getInteger("isSafety")).is_necessary(p.getInteger("isNecessary"))
				.patch_state("已发布").is_needdeploy(p.getInteger("isNeedDeploy")).patch_source(p.getString("patchSource"))
				.priority(p.getString("priority")).developer(p.getString("developer")).developerName(p.getString("developerName"))
				.developer_dept(p.getString("developerDept")).generate(p.getString("generate"))
				.install_state(state(product.getString("identifyNO"), p)).supply_time(date(p.getString("supplyTime")))
				.download_count(data.section("downloads").getIntValue(p.getString("pk"))).filesize(file.length)
				.is_programme(p.getInteger("isProgramme")).is_needencrypt(p.getInteger("isNeedEncrypt"))
				.hashval(PatchPackager.sha256(file)).func_verify_info(p.getString("funcVerifyInfo")).build();
	}

	private static Date date(String text) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
	}

	private ProductPatchCountForClient patchCount(String serviceNum) throws Exception {
		JSONObject product = product(serviceNum);
		int install = 0, ignore = 0, uninstall = 0, necessary = 0;
		List<JSONObject> patches = visible(product);
		for (JSONObject p : patches) {
			String state = state(serviceNum, p);
			if (toInstall(state)) {
				uninstall++;
				necessary += p.getIntValue("isNecessary") == 1 ? 1 : 0;
			} else if (PatchStatus.IGNORED.getCode().equals(state)) {
				ignore++;
			} else {
				install++;
			}
		}
		return ProductPatchCountForClient.builder().productId(product.getString("productId"))
				.productName(product.getString("productName")).identifyNO(serviceNum).all(patches.size()).install(install)
				.ignore(ignore).uninstall(uninstall).necessaryInUninstall(necessary).build();
	}

	/** Attachments: the files under a patch's attach/ folder, with ids &lt;pk&gt;_A&lt;n&gt; in name order. */
	private static List<File> attachFiles(JSONObject p) {
		File[] files = new File(p.getString("dir"), "attach").listFiles();
		List<File> list = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
		Collections.sort(list);
		return list;
	}

	private Patch patchDetail(String pk) throws Exception {
		JSONObject p = data.patch(pk);
		if (p == null) {
			throw new Refusal("补丁【" + pk + "】不存在！");
		}
		Patch patch = new Patch();
		patch.setId(pk);
		patch.setPatchCode(p.getString("code"));
		patch.setPatchName(p.getString("name"));
		patch.setPatchDesc(p.getString("patchDesc"));
		patch.setProbDesc(p.getString("probDesc"));
		patch.setProbInfluence(p.getString("probInfluence"));
		patch.setDirection(p.getString("direction"));
		patch.setVersionCode(p.getString("versionCode"));
		patch.setPkModule(p.getString("pkModule"));
		patch.setPatchType(p.getString("patchType"));
		patch.setIsSafety(p.getInteger("isSafety"));
		patch.setIsNecessary(p.getInteger("isNecessary"));
		patch.setPriority(p.getString("priority"));
		patch.setDeveloper(p.getString("developer"));
		patch.setDeveloperName(p.getString("developerName"));
		patch.setDeveloperDept(p.getString("developerDept"));
		patch.setProblemNO(p.getString("problemNo"));
		patch.setExtsysNO(p.getString("extsysNo"));
		patch.setIdentifyNO(p.getString("identifyNO"));
		patch.setIsNeedEncrypt(p.getInteger("isNeedEncrypt"));
		patch.setIsProgramme(p.getInteger("isProgramme"));
		patch.setTestCase(p.getString("funcVerifyInfo"));
		patch.setSupplyTime(date(p.getString("supplyTime")));
		patch.setDownloadCount(data.section("downloads").getIntValue(pk));
		List<SimpleAttach> attaches = new ArrayList<SimpleAttach>();
		List<String> ids = new ArrayList<String>();
		List<File> files = attachFiles(p);
		for (int i = 0; i < files.size(); i++) {
			SimpleAttach a = new SimpleAttach();
			a.setId(pk + "_A" + (i + 1));
			a.setName(files.get(i).getName());
			attaches.add(a);
			ids.add(a.getId());
		}
		patch.setAttachList(attaches);
		patch.setPkAttachList(ids);
		return patch;
	}

	private DownLoadVOForClient attachment(String id) throws Exception {
		int at = id.lastIndexOf("_A");
		JSONObject p = at < 0 ? null : data.patch(id.substring(0, at));
		if (p != null) {
			List<File> files = attachFiles(p);
			int n = Integer.parseInt(id.substring(at + 2)) - 1;
			if (n >= 0 && n < files.size()) {
				return downloadVO(Files.readAllBytes(files.get(n).toPath()));
			}
		}
		throw new Refusal("补丁附件【" + id + "】不存在！");
	}

	private DownLoadVOForClient download(String serviceNum, String pk) throws Exception {
		JSONObject product = product(serviceNum);
		JSONObject p = visiblePatch(product, pk);
		DownLoadVOForClient vo = downloadVO(patchFile(product, p));
		JSONObject downloads = data.section("downloads");
		downloads.put(pk, downloads.getIntValue(pk) + 1);
		data.save();
		return vo;
	}

	/** setignore / setmanualinstall: actionType 1 sets the mark, 2 takes it back. */
	private String mark(String action, String serviceNum, String pk, String actionType) throws Exception {
		JSONObject product = product(serviceNum);
		JSONObject p = visiblePatch(product, pk);
		String key = "setignore".equals(action) ? "ignore" : "manual";
		String state = state(serviceNum, p);
		if ("1".equals(actionType)) {
			if (!toInstall(state)) {
				throw new Refusal("补丁【" + p.getString("code") + "】当前不是待安装状态，不能" + ("ignore".equals(key) ? "忽略" : "设置线下已安装") + "！");
			}
			markOf(serviceNum, pk).put(key, true);
		} else if ("2".equals(actionType)) {
			if (!markOf(serviceNum, pk).getBooleanValue(key)) {
				throw new Refusal("补丁【" + p.getString("code") + "】未" + ("ignore".equals(key) ? "忽略" : "设置线下已安装") + "！");
			}
			markOf(serviceNum, pk).remove(key);
		} else {
			throw new Refusal("操作类型【" + actionType + "】不正确！");
		}
		data.save();
		return "";
	}

	private JSONObject markOf(String serviceNum, String pk) {
		JSONObject marks = data.entry("marks", serviceNum);
		JSONObject mark = marks.getJSONObject(pk);
		if (mark == null) {
			mark = new JSONObject();
			marks.put(pk, mark);
		}
		return mark;
	}

	// ---------------- messages ----------------

	private Object message(String action, String arg) throws Exception {
		JSONObject section = data.section("messages");
		if (!section.containsKey("read")) {
			section.put("read", new JSONArray());
		}
		JSONArray read = section.getJSONArray("read");
		List<JSONObject> messages = data.messages().toJavaList(JSONObject.class);
		if ("unread".equals(action)) {
			product(arg);
			ArrayList<PatchPushClientMessage> list = new ArrayList<PatchPushClientMessage>();
			for (JSONObject m : messages) {
				if (arg.equals(m.getString("identifyNO")) && !read.contains(m.getString("id"))) {
					PatchPushClientMessage msg = new PatchPushClientMessage();
					msg.setId(m.getString("id"));
					msg.setTitle(m.getString("title"));
					msg.setMessage(m.getString("message"));
					list.add(msg);
				}
			}
			return list;
		} else if ("markread".equals(action) || "markallread".equals(action)) {
			boolean found = false;
			for (JSONObject m : messages) {
				boolean hit = "markread".equals(action) ? m.getString("id").equals(arg) : m.getString("identifyNO").equals(arg);
				if (hit && !read.contains(m.getString("id"))) {
					read.add(m.getString("id"));
				}
				found |= hit;
			}
			if ("markread".equals(action) && !found) {
				throw new Refusal("消息【" + arg + "】不存在！");
			}
			if ("markallread".equals(action)) {
				product(arg);
			}
			data.save();
			return "";
		}
		return UNKNOWN;
	}

	// ---------------- cloud sync and sources ----------------

	/**
	 * Install records from the program: an installed (1) or rolled-back (2) record of a patch the product sees sets
	 * its install state; a record of any other patch or status is kept without effect (undone); a record without a
	 * patch pk, or of another customer's patch, fails.
	 */
	private CloudSyncingResponseVO cloudSync(CloudSyncingRequestVO req) throws Exception {
		JSONObject product = product(req.getIdentifyno());
		String sn = product.getString("identifyNO");
		List<String> success = new ArrayList<String>(), fail = new ArrayList<String>(), undo = new ArrayList<String>();
		JSONObject stored = data.entry("records", sn);
		List<JSONObject> mine = visible(product);
		for (PatchRecordVO r : req.getRecords()) {
			String pk = r.getPatchpk();
			JSONObject patch = null;
			for (JSONObject p : mine) {
				if (p.getString("pk").equals(pk)) {
					patch = p;
				}
			}
			if (StringUtils.isEmpty(pk) || (patch == null && data.patch(pk) != null)) {
				fail.add(StringUtils.defaultString(pk));
				continue;
			}
			Integer status = r.getPatchstatus();
			if (patch != null && status != null && (status == 1 || status == 2)) {
				String state = status == 2 ? PatchStatus.ROLLBACK.getCode()
						: patch.getIntValue("isProgramme") == 1 ? PatchStatus.SCHEMERESOLVED.getCode() : PatchStatus.INSTALLED.getCode();
				markOf(sn, pk).put("synced", state);
				success.add(pk);
			} else {
				undo.add(pk);
			}
			JSONObject rec = new JSONObject(true);
			rec.put("patchpk", pk);
			rec.put("patchcode", r.getPatchcode());
			rec.put("patchname", r.getPatchname());
			rec.put("patchstatus", status);
			rec.put("installtime", CloudStub.format(r.getInstalltime()));
			rec.put("rollbacktime", CloudStub.format(r.getRollbacktime()));
			rec.put("handletime", CloudStub.format(r.getHandletime()));
			rec.put("handler", r.getHandler());
			rec.put("patchSource", r.getPatchSource());
			rec.put("synced", CloudStub.now());
			stored.put(req.getServerpk() + "/" + pk, rec);
		}
		data.save();
		CloudSyncingResponseVO resp = new CloudSyncingResponseVO();
		resp.setIdentifyno(sn);
		resp.setServerpk(req.getServerpk());
		resp.setSuccesspks(success);
		resp.setFailpks(fail);
		resp.setUndopks(undo);
		resp.setMessage("同步成功" + success.size() + "条，无需处理" + undo.size() + "条，失败" + fail.size() + "条"
				+ (fail.isEmpty() ? "。" : "（补丁不存在或不属于服务识别码【" + sn + "】）。"));
		return resp;
	}

	/**
	 * Sources of class files: for each {filePath, hashval}, the .java beside a class of that path and hash in any
	 * patch (replacement/&lt;filePath&gt;), zipped under the class's path.
	 */
	private DownLoadVOForClient conflictSources(JSONArray files) throws Exception {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		for (JSONObject f : files.toJavaList(JSONObject.class)) {
			String path = StringUtils.removeStart(f.getString("filePath").replace('\\', '/'), "/");
			for (JSONObject p : data.patches()) {
				File content = new File(p.getString("dir"), "content/replacement");
				File cls = new File(content, path);
				File src = new File(content, StringUtils.removeEnd(path, ".class") + ".java");
				if (cls.isFile() && src.isFile()
						&& PatchPackager.sha256(Files.readAllBytes(cls.toPath())).equalsIgnoreCase(f.getString("hashval"))) {
					entries.put(StringUtils.removeEnd(path, ".class") + ".java", Files.readAllBytes(src.toPath()));
				}
			}
		}
		if (entries.isEmpty()) {
			throw new Refusal("云端未找到对应版本的源码！");
		}
		return downloadVO(PatchPackager.zip(entries, System.currentTimeMillis()));
	}
}
