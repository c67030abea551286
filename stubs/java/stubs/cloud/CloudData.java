package stubs.cloud;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import nc.cloudinspect.service.utils.StringUtils;

/**
 * Stand-in for the vendor cloud (DSP): the data folder of CloudStub. The catalogue (products/, versions/,
 * patches/, docs/, tools/, messages.json) is read on every call, so a file dropped in shows at once. What the
 * program changes (marks, read messages, client versions, synced patch records, uploads, bills) is kept in the
 * subfolder runtime/ (state.json and the uploaded files).
 */
class CloudData {

	/** Folder and file names may only hold these characters, since they come from request paths. */
	private static final String SAFE_NAME = "^[A-Za-z0-9_.-]+$";

	final File dir;

	final File runtime;

	private JSONObject state;

	CloudData(File dir) throws IOException {
		this.dir = dir;
		this.runtime = new File(dir, "runtime");
		File stateFile = new File(runtime, "state.json");
		state = stateFile.isFile() ? readJson(stateFile) : new JSONObject();
	}

	static JSONObject readJson(File file) throws IOException {
		return JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/** A catalogue file under the data folder, or null when the name is not a plain file name or the file is missing. */
	private File file(String folder, String name) {
		if (name == null || !name.matches(SAFE_NAME) || name.startsWith(".")) {
			return null;
		}
		File file = new File(new File(dir, folder), name);
		return file.exists() ? file : null;
	}

	JSONObject product(String serviceNum) throws IOException {
		File file = file("products", serviceNum + ".json");
		return file == null ? null : readJson(file);
	}

	JSONObject version(String versionCode) throws IOException {
		File file = file("versions", versionCode + ".json");
		return file == null ? null : readJson(file);
	}

	/** Whether the product's service ended before today (expireTime yyyy-MM-dd counts through its last day). */
	static boolean expired(JSONObject product) {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		return StringUtils.compare(product.getString("expireTime"), today) < 0;
	}

	static Date expireDate(JSONObject product) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(product.getString("expireTime") + " 23:59:59");
	}

	/** Every patch folder: its patch.json with "pk" (the folder name) and "dir" added. */
	List<JSONObject> patches() throws IOException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		File[] folders = new File(dir, "patches").listFiles();
		if (folders == null) {
			return list;
		}
		Arrays.sort(folders);
		for (File folder : folders) {
			File desc = new File(folder, "patch.json");
			if (desc.isFile() && folder.getName().matches(SAFE_NAME)) {
				JSONObject patch = readJson(desc);
				patch.put("pk", folder.getName());
				patch.put("dir", folder.getPath());
				list.add(patch);
			}
		}
		return list;
	}

	JSONObject patch(String pk) throws IOException {
		for (JSONObject patch : patches()) {
			if (patch.getString("pk").equals(pk)) {
				return patch;
			}
		}
		return null;
	}

	/** Help documents: the PDF files under docs/, by name. */
	List<File> docs() {
		List<File> list = new ArrayList<File>();
		File[] files = new File(dir, "docs").listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.isFile() && f.getName().endsWith(".pdf")) {
					list.add(f);
				}
			}
		}
		return list;
	}

	/** tools/&lt;toolType&gt;/tool.json, or null when the cloud holds no package of that type. */
	JSONObject tool(String toolType) throws IOException {
		File folder = file("tools", toolType);
		File desc = folder == null ? null : new File(folder, "tool.json");
		return desc != null && desc.isFile() ? readJson(desc) : null;
	}

	/** The package of a tool type: the folder package/ zipped, or else the single file package.* as it is. */
	byte[] toolPackage(String toolType) throws IOException {
		File folder = file("tools", toolType);
		File pack = new File(folder, "package");
		if (pack.isDirectory()) {
			return PatchPackager.zip(PatchPackager.files(pack), 0L);
		}
		File[] files = folder.listFiles((d, n) -> n.startsWith("package."));
		if (files == null || files.length == 0) {
			throw new IOException("工具包【" + toolType + "】缺少安装包文件");
		}
		return Files.readAllBytes(files[0].toPath());
	}

	JSONArray messages() throws IOException {
		File file = new File(dir, "messages.json");
		if (!file.isFile()) {
			return new JSONArray();
		}
		return JSON.parseArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	// ---------------- state kept in runtime/ ----------------

	/** A named object in state.json, made when missing. */
	JSONObject section(String name) {
		JSONObject section = state.getJSONObject(name);
		if (section == null) {
			section = new JSONObject();
			state.put(name, section);
		}
		return section;
	}

	/** The object at name under section, made when missing. */
	JSONObject entry(String section, String name) {
		JSONObject parent = section(section);
		JSONObject entry = parent.getJSONObject(name);
		if (entry == null) {
			entry = new JSONObject();
			parent.put(name, entry);
		}
		return entry;
	}

	/** The next number of a running sequence (uploads, bills). */
	long next(String name) {
		JSONObject seq = section("sequences");
		long n = seq.getLongValue(name) + 1;
		seq.put(name, n);
		return n;
	}

	void save() throws IOException {
		runtime.mkdirs();
		byte[] text = JSON.toJSONString(state, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8);
		Files.write(new File(runtime, "state.json").toPath(), text);
	}

	File runtimeFile(String folder, String name) {
		File parent = new File(runtime, folder);
		parent.mkdirs();
		return new File(parent, name);
	}
}
