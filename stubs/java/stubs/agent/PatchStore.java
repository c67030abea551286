/*
 * Keeps patch state under home/ump: an H2 database of patch records and actions whose data column
 * holds each whole value object as JSON, an XStream file of merge relations, and one directory per
 * patch. backup must run before install for the same patch. backup copies every product file the
 * patch will write or delete into backup/ and writes index.json with the files' digests and an
 * index number above every stored one. install refuses a patch that has no index, then writes and
 * deletes the files, keeps patch.zip and saves the record. rollback restores each indexed file
 * from backup/ or deletes it if there is no backup copy. sql and most of the writing methods are
 * synchronized on the instance.
 */
package stubs.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nc.cloudinspect.server.ump.vo.PatchFileVO;
import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.encrypt.CryptHelper;
import nc.cloudinspect.service.umpvo.BackInfoVO;
import nc.cloudinspect.service.umpvo.FileMd5;
import nc.cloudinspect.service.umpvo.PatchActionRecordVO;
import nc.cloudinspect.service.umpvo.PatchVO;
import nc.cloudinspect.service.umpvo.RPatchVO;
import nc.cloudinspect.service.umpvo.RenationVO;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.ui.patch.utils.DigestUtils;

/**
 * Part of the agent stand-in: the patch-management data the agent keeps in the served home under
 * ump/ — patch and action records in the H2 database ump/umcserver, merge relations in
 * ump/lib/renation.xml, per patch ump/patchmng/&lt;patchpk&gt;/ with index.json (the files the patch
 * writes and their md5 before it), backup/ (copies of replaced files) and patch.zip (the installed
 * package), and the security patch libraries ump/safepatch[ult]/safepatch.json.
 */
class PatchStore {
	/** 补丁包中安装到产品目录的顶层目录；replacement/ 下的内容按产品目录的相对路径安装 */
	static final List<String> HOME_DIRS = List.of("bin", "external", "framework", "hotwebs", "ierp", "langlib",
			"lib", "middleware", "modules", "resources");

	final File home;
	final File ump;
	private final Connection db;

	PatchStore(File home) throws Exception {
		this.home = home;
		this.ump = new File(home, "ump");
		new File(ump, "lib").mkdirs();
		new File(ump, "patchmng").mkdirs();
		db = DriverManager.getConnection("jdbc:h2:" + new File(ump, "umcserver").getAbsolutePath(), "sa", "");
		sql("create table if not exists patchrecord(patchpk varchar(100) primary key, patchcode varchar(200), patchname varchar(500),"
				+ " projectpk varchar(100), servicenum varchar(100), modulename varchar(200), patchstatus int, installgenerate varchar(50),"
				+ " synchronizeflag int, handletime varchar(19), installtime varchar(19), ismbillno varchar(200), indexnum int, data clob)");
		sql("create table if not exists patchaction(patchpk varchar(100), servicenum varchar(100), mac varchar(100),"
				+ " actiontype varchar(50), actiontime varchar(19), data clob)");
		sql("create table if not exists umpproject(projectpk varchar(100) primary key, servicenum varchar(100), version varchar(100))");
	}

	synchronized void close() throws Exception {
		db.close();
	}

	// ---------------- 数据库 ----------------

	/** 执行 SQL：查询返回第一列，更新返回空列表 */
	private synchronized List<String> sql(String sql, Object... args) throws Exception {
		List<String> result = new ArrayList<>();
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			if (ps.execute()) {
				try (ResultSet rs = ps.getResultSet()) {
					while (rs.next()) {
						result.add(rs.getString(1));
					}
				}
			}
		}
		return result;
	}

	private List<PatchRecordVO> records(String where, Object... args) throws Exception {
		List<PatchRecordVO> list = new ArrayList<>();
		sql("select data from patchrecord where " + where, args).forEach(d -> list.add(JSON.parseObject(d, PatchRecordVO.class)));
		return list;
	}

	synchronized void saveRecord(PatchRecordVO vo) throws Exception {
		sql("merge into patchrecord key(patchpk) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)", vo.getPatchpk(), vo.getPatchcode(),
				vo.getPatchname(), vo.getProjectpk(), vo.getServicenum(), vo.getModulename(), vo.getPatchstatus(),
				vo.getInstallgenerate(), vo.getSynchronizeflag(), time(vo.getHandletime()), time(vo.getInstalltime()),
				vo.getIsmbillno(), vo.getIndexNum(), JSON.toJSONString(vo));
	}

	private static String time(Date date) {
		return date == null ? null : DateUtils.getDateString(date);
	}

	/** 按补丁主键或编码取该产品的补丁记录（同编码取最近处理的一条），不存在时为 null */
	PatchRecordVO record(String column, String value, String servicenum) throws Exception {
		return records(column + "=? and coalesce(servicenum,?)=? order by handletime desc", value, servicenum, servicenum).stream()
				.findFirst().orElse(null);
	}

	private PatchRecordVO record(String patchpk) throws Exception {
		return records("patchpk=?", patchpk).stream().findFirst().orElse(null);
	}

	/** where 为客户端拼好的 " and ..." 条件，limit 为 " limit n offset m " 或空 */
	List<String> recordPks(String where, String limit) throws Exception {
		return sql("select patchpk from patchrecord where 1=1 " + StringUtils.defaultString(where) + " order by handletime desc, patchpk "
				+ StringUtils.defaultString(limit));
	}

	int recordCount(String where) throws Exception {
		return Integer.parseInt(sql("select count(*) from patchrecord where 1=1 " + StringUtils.defaultString(where)).get(0));
	}

	void insertAction(PatchActionRecordVO vo) throws Exception {
		sql("insert into patchaction values(?,?,?,?,?,?)", vo.getPatchpk(), vo.getServicenum(), vo.getMac(), vo.getActiontype(),
				time(vo.getActiontime()), JSON.toJSONString(vo));
	}

	/** 当前项目尚未登记到服务端数据库时需要升级 */
	boolean isNeedUpgrade(String projectpk) throws Exception {
		return sql("select projectpk from umpproject where projectpk=?", projectpk).isEmpty();
	}

	/** 升级：登记项目，并把没有服务识别码的补丁记录归到该产品 */
	synchronized void upgrade(String servicenum, String projectpk, String version) throws Exception {
		sql("merge into umpproject key(projectpk) values(?,?,?)", projectpk, servicenum, version);
		for (PatchRecordVO vo : records("coalesce(servicenum,'')=''")) {
			vo.setServicenum(servicenum);
			vo.setProjectpk(StringUtils.defaultIfEmpty(vo.getProjectpk(), projectpk));
			saveRecord(vo);
		}
	}

	boolean inspectTableExists() throws Exception {
		return !sql("select table_name from information_schema.tables where table_name='INSPECTRESULT'").isEmpty();
	}

	/** 安全补丁检测结果（含补丁清单）按结果主键存表 */
	synchronized void saveInspectDatas(String servicenum, JSONArray datas) throws Exception {
		sql("create table if not exists inspectresult(resultid bigint primary key, servicenum varchar(100), inspecttime varchar(19),"
				+ " resultvalue varchar(100), data clob)");
		for (int i = 0; i < datas.size(); i++) {
			JSONObject r = datas.getJSONObject(i);
			sql("merge into inspectresult key(resultid) values(?,?,?,?,?)", r.getLong("resultid"), servicenum, r.getString("inspecttime"),
					r.getString("resultvalue"), r.toJSONString());
		}
	}

	// ---------------- 合并补丁关联关系（ump/lib/renation.xml） ----------------

	private XStream xstream() {
		XStream xs = new XStream();
		xs.processAnnotations(RenationVO.class);
		xs.alias("renations", ArrayList.class);
		xs.allowTypes(new Class[] { RenationVO.class, ArrayList.class });
		return xs;
	}

	@SuppressWarnings("unchecked")
	private List<RenationVO> renations() {
		File f = new File(ump, "lib/renation.xml");
		return f.isFile() ? (List<RenationVO>) xstream().fromXML(f) : new ArrayList<>();
	}

	/** 增加一条关联关系（vo 不为空时），并删除涉及 patchpk 的关联关系（patchpk 不为空时） */
	synchronized void saveRenation(RenationVO vo, String patchpk) throws Exception {
		List<RenationVO> list = renations();
		list.removeIf(r -> patchpk != null && (patchpk.equals(r.getSelfpk()) || patchpk.equals(r.getOtherpk())));
		list.addAll(vo == null ? List.of() : List.of(vo));
		Files.write(new File(ump, "lib/renation.xml").toPath(), xstream().toXML(list).getBytes(StandardCharsets.UTF_8));
	}

	RenationVO findRenation(String patchpk) {
		return renations().stream().filter(r -> patchpk.equals(r.getSelfpk()) || patchpk.equals(r.getOtherpk())).findFirst().orElse(null);
	}

	/** 关联关系两端中已安装的补丁（后安装者优先），都未安装时为 null */
	PatchVO installedOf(RenationVO vo) throws Exception {
		return records("patchpk in (?,?) and patchstatus=1 order by indexnum desc", vo.getSelfpk(), vo.getOtherpk()).stream()
				.map(r -> new PatchVO(r.getPatchpk(), r.getIndexNum())).findFirst().orElse(null);
	}

	// ---------------- 备份、安装、卸载 ----------------

	private File patchDir(String patchpk) {
		return new File(ump, "patchmng/" + patchpk);
	}

	private JSONObject index(String patchpk) throws Exception {
		File f = new File(patchDir(patchpk), "index.json");
		return f.isFile() ? JSON.parseObject(Files.readString(f.toPath())) : null;
	}

	private Set<String> indexFiles(String patchpk) throws Exception {
		JSONObject index = index(patchpk);
		return index == null ? new HashSet<>() : new HashSet<>(index.getJSONObject("files").keySet());
	}

	/** 包内条目（或客户端传来的路径）对应的产品目录相对路径；不安装到产品目录的条目为 null */
	static String target(String entry) {
		String e = StringUtils.removeStart(StringUtils.removeStart(entry.replace('\\', '/'), "/"), "replacement/");
		int i = e.indexOf('/');
		return i > 0 && !e.endsWith("/") && !e.contains("..") && HOME_DIRS.contains(e.substring(0, i)) ? e : null;
	}

	static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		Map<String, byte[]> files = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				if (!e.isDirectory()) {
					files.put(e.getName(), in.readAllBytes());
				}
			}
		}
		return files;
	}

	/** 备份：补丁将覆盖或注销的产品文件复制到 backup/，索引记下这些文件（新增的摘要为空）与新的索引号 */
	synchronized Map<String, Object> backup(String patchpk, byte[] zip, List<String> delfiles) throws Exception {
		Set<String> rels = new HashSet<>();
		unzip(zip).keySet().forEach(e -> rels.add(target(e)));
		(delfiles == null ? new ArrayList<String>() : delfiles).forEach(d -> rels.add(target(d)));
		rels.remove(null);
		File dir = patchDir(patchpk);
		deleteTree(dir);
		Map<String, String> files = new LinkedHashMap<>();
		for (String rel : rels) {
			File f = new File(home, rel);
			files.put(rel, f.isFile() ? DigestUtils.generateDigest(Files.readAllBytes(f.toPath())) : "");
			if (f.isFile()) {
				new File(dir, "backup/" + rel).getParentFile().mkdirs();
				Files.copy(f.toPath(), new File(dir, "backup/" + rel).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		int indexNum = Integer.parseInt(StringUtils.defaultIfEmpty(sql("select max(indexnum) from patchrecord").get(0), "0")) + 1;
		for (File d : new File(ump, "patchmng").listFiles(File::isDirectory)) {
			JSONObject other = index(d.getName());
			indexNum = other == null ? indexNum : Math.max(indexNum, other.getIntValue("indexNum") + 1);
		}
		JSONObject index = new JSONObject();
		index.put("patchpk", patchpk);
		index.put("indexNum", indexNum);
		index.put("files", files);
		dir.mkdirs();
		Files.write(new File(dir, "index.json").toPath(), index.toJSONString().getBytes(StandardCharsets.UTF_8));
		BackInfoVO info = new BackInfoVO();
		info.setIndex(index.toJSONString().getBytes(StandardCharsets.UTF_8));
		info.setBackInfo(JSON.toJSONString(fileMap(dir, List.of("backup"), null).keySet()).getBytes(StandardCharsets.UTF_8));
		info.setIndexNum(indexNum);
		return Map.of("backinfo", info);
	}

	/** 安装：补丁文件写入产品目录，注销文件删除，保存补丁包并记下补丁记录 */
	synchronized void install(String patchpk, byte[] zip, PatchRecordVO record, List<String> delfiles) throws Exception {
		JSONObject index = index(patchpk);
		if (index == null) {
			throw new AgentStub.AgentException(500, "补丁【" + patchpk + "】尚未备份，不能安装！");
		}
		for (Map.Entry<String, byte[]> e : unzip(zip).entrySet()) {
			if (target(e.getKey()) != null) {
				File f = new File(home, target(e.getKey()));
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), e.getValue());
			}
		}
		for (String d : delfiles == null ? new ArrayList<String>() : delfiles) {
			if (target(d) != null) {
				Files.deleteIfExists(new File(home, target(d)).toPath());
			}
		}
		Files.write(new File(patchDir(patchpk), "patch.zip").toPath(), zip);
		record.setIndexNum(index.getIntValue("indexNum"));
		record.setInstalltime(record.getInstalltime() == null ? new Date() : record.getInstalltime());
		saveRecord(record);
	}

	/** 卸载（或安装失败时回滚）：按索引恢复备份、删除补丁新增的文件，并更新（或删除）补丁记录 */
	synchronized void rollback(RPatchVO rpatch, boolean installFailed) throws Exception {
		String patchpk = rpatch.getPatchpk();
		JSONObject index = index(patchpk);
		if (index == null) {
			throw new AgentStub.AgentException(500, "补丁【" + patchpk + "】的备份信息不存在，不能回滚！");
		}
		for (String rel : index.getJSONObject("files").keySet()) {
			File backup = new File(patchDir(patchpk), "backup/" + rel);
			File f = new File(home, rel);
			if (backup.isFile()) {
				Files.copy(backup.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			} else {
				Files.deleteIfExists(f.toPath());
			}
		}
		PatchRecordVO record = record(patchpk);
		if (installFailed) {
			sql("delete from patchrecord where patchpk=?", patchpk);
		} else if (record != null) {
			Date time = rpatch.getOperatetime() == null ? new Date() : rpatch.getOperatetime();
			record.setPatchstatus(2);
			record.setRollbacktime(time);
			record.setHandletime(time);
			record.setSynchronizeflag(0);
			saveRecord(record);
		}
	}

	/** 删除备份快照：备份文件与索引 */
	synchronized void deleteSnapshot(String patchpk) throws Exception {
		deleteTree(new File(patchDir(patchpk), "backup"));
		Files.deleteIfExists(new File(patchDir(patchpk), "index.json").toPath());
	}

	/** 卸载该补丁时需连带卸载的补丁：它本身，及之后安装、与其文件有交集的已安装补丁 */
	List<RPatchVO> references(String patchpk) throws Exception {
		List<RPatchVO> list = new ArrayList<>();
		PatchRecordVO self = record(patchpk);
		if (self == null) {
			return list;
		}
		Set<String> files = indexFiles(patchpk);
		for (PatchRecordVO r : records("patchpk=? or patchstatus=1 and indexnum>? order by indexnum", patchpk, self.getIndexNum())) {
			Set<String> other = indexFiles(r.getPatchpk());
			if (r.getPatchpk().equals(patchpk) || other.stream().anyMatch(files::contains)) {
				files.addAll(other);
				RPatchVO vo = new RPatchVO();
				vo.setPatchpk(r.getPatchpk());
				vo.setPatchName(r.getPatchname());
				vo.setIndexNum(r.getIndexNum());
				vo.setServicenum(r.getServicenum());
				vo.setOperatetime(r.getInstalltime());
				list.add(vo);
			}
		}
		return list;
	}

	/** 导出已安装补丁：补丁包加密为 .patch 格式；导出源码时为补丁包原样 */
	byte[] pullPatch(String patchpk, boolean sourceCode) throws Exception {
		File zip = new File(patchDir(patchpk), "patch.zip");
		if (!zip.isFile()) {
			throw new AgentStub.AgentException(500, "服务端未保存补丁【" + patchpk + "】的补丁包！");
		}
		byte[] bytes = Files.readAllBytes(zip.toPath());
		return sourceCode ? bytes : new CryptHelper().encryptByte(bytes, "zip");
	}

	// ---------------- 文件扫描与冲突检测 ----------------

	/** 路径（文件或目录）下各文件的摘要，键为相对 root 的路径；产品目录的 ump/ 不计 */
	static Map<String, FileMd5> fileMap(File root, List<String> paths, String ip) throws Exception {
		Map<String, FileMd5> map = new LinkedHashMap<>();
		for (String path : paths) {
			File start = new File(root, StringUtils.removeStart(path.replace('\\', '/'), "/"));
			if (start.exists()) {
				try (Stream<Path> walk = Files.walk(start.toPath())) {
					for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
						String key = root.toPath().relativize(p).toString().replace('\\', '/');
						if (!key.startsWith("ump/")) {
							map.put(key, md5(p.toFile(), ip));
						}
					}
				}
			}
		}
		return map;
	}

	static FileMd5 md5(File f, String ip) throws Exception {
		FileMd5 vo = new FileMd5(DigestUtils.generateDigest(Files.readAllBytes(f.toPath())));
		vo.setFilePath(f.getPath());
		vo.setFilename(f.getName());
		vo.setFilelen(f.length());
		vo.setLastmodifytime(DateUtils.getDateString(f.lastModified()));
		vo.setIp(ip);
		vo.setFile(true);
		return vo;
	}

	/** 已安装模块的描述文件 modules/&lt;目录&gt;/META-INF/module.xml */
	List<File> moduleFiles() {
		File[] dirs = new File(home, "modules").listFiles(File::isDirectory);
		return Stream.of(dirs == null ? new File[0] : dirs).map(d -> new File(d, "META-INF/module.xml")).filter(File::isFile)
				.sorted().collect(Collectors.toList());
	}

	/** 模块：键为 modules/&lt;目录&gt;，摘要取模块描述文件 */
	Map<String, FileMd5> scanModules(String ip) throws Exception {
		Map<String, FileMd5> map = new LinkedHashMap<>();
		for (File xml : moduleFiles()) {
			FileMd5 vo = md5(xml, ip);
			vo.setFilename(xml.getParentFile().getParentFile().getName());
			map.put("modules/" + vo.getFilename(), vo);
		}
		return map;
	}

	/** 补丁冲突：补丁要写的文件在产品目录中存在且由已安装的补丁写入过；键为传入的路径 */
	Map<String, FileMd5> detectConflict(List<String> paths, String ip) throws Exception {
		Set<String> patched = new HashSet<>();
		for (PatchRecordVO r : records("patchstatus=1")) {
			patched.addAll(indexFiles(r.getPatchpk()));
		}
		Map<String, FileMd5> map = new LinkedHashMap<>();
		for (String path : paths) {
			String rel = target(path);
			if (rel != null && patched.contains(rel) && new File(home, rel).isFile()) {
				map.put(path, md5(new File(home, rel), ip));
			}
		}
		return map;
	}

	/** 轻量端补丁标识文件（patchkey）已存在于产品目录的 */
	Map<String, FileMd5> conflictByKeys(List<String> keys, String ip) throws Exception {
		Map<String, FileMd5> map = new LinkedHashMap<>();
		for (String key : keys) {
			File f = new File(home, StringUtils.removeStart(key.replace('\\', '/'), "/"));
			if (f.isFile()) {
				map.put(key, md5(f, ip));
			}
		}
		return map;
	}

	/** 已存在的补丁标识文件所在目录下的全部文件 */
	List<String> conflictPathsByKeys(List<String> keys) throws Exception {
		List<String> paths = new ArrayList<>();
		for (String key : conflictByKeys(keys, null).keySet()) {
			String rel = StringUtils.removeStart(key.replace('\\', '/'), "/");
			paths.addAll(fileMap(home, List.of(rel.contains("/") ? rel.substring(0, rel.lastIndexOf('/')) : rel), null).keySet());
		}
		return paths;
	}

	/** 冲突文件的内容；patchpk 为最后写入该文件的已安装补丁 */
	List<PatchFileVO> conflictFiles(List<String> paths) throws Exception {
		List<PatchFileVO> files = new ArrayList<>();
		List<PatchRecordVO> installed = records("patchstatus=1 order by indexnum");
		for (String path : paths) {
			String rel = StringUtils.defaultString(target(path), StringUtils.removeStart(path.replace('\\', '/'), "/"));
			File f = new File(home, rel);
			if (f.isFile() && !rel.contains("..")) {
				PatchFileVO vo = new PatchFileVO(Files.readAllBytes(f.toPath()));
				vo.setFilepath(path);
				vo.setLastModifiedTime(f.lastModified());
				for (PatchRecordVO r : installed) {
					vo.setPatchpk(indexFiles(r.getPatchpk()).contains(rel) ? r.getPatchpk() : vo.getPatchpk());
				}
				files.add(vo);
			}
		}
		return files;
	}

	/** 服务端索引与备份文件（ump 下的给定目录）的摘要，补丁包除外：备份前、卸载前比对各节点用 */
	Map<String, FileMd5> umpFiles(List<String> dirs, String ip) throws Exception {
		Map<String, FileMd5> map = fileMap(ump, dirs, ip);
		map.keySet().removeIf(k -> k.endsWith("/patch.zip"));
		return map;
	}

	static void deleteTree(File dir) throws Exception {
		if (dir.exists()) {
			try (Stream<Path> walk = Files.walk(dir.toPath())) {
				walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	// ---------------- 安全补丁库（ump/safepatch[ult]/safepatch.json） ----------------

	private JSONObject library(boolean ultimate) throws Exception {
		File f = new File(ump, (ultimate ? "safepatchult" : "safepatch") + "/safepatch.json");
		return f.isFile() ? JSON.parseObject(Files.readString(f.toPath())) : null;
	}

	/** 补丁库版本，未安装补丁库时为空 */
	String spVersion(boolean ultimate) throws Exception {
		JSONObject lib = library(ultimate);
		return lib == null ? "" : lib.getString("version");
	}

	/** 补丁库升级包：zip 内的 safepatch.json，其 ultimate 属性决定是标准版还是旗舰版补丁库 */
	synchronized void spUpdate(byte[] zip) throws Exception {
		for (Map.Entry<String, byte[]> e : unzip(zip).entrySet()) {
			if (e.getKey().replace('\\', '/').endsWith("safepatch.json")) {
				boolean ultimate = JSON.parseObject(new String(e.getValue(), StandardCharsets.UTF_8)).getBooleanValue("ultimate");
				File f = new File(ump, (ultimate ? "safepatchult" : "safepatch") + "/safepatch.json");
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), e.getValue());
				return;
			}
		}
		throw new AgentStub.AgentException(500, "安全补丁库升级包中未找到safepatch.json！");
	}

	/**
	 * 安全补丁检测：补丁库中适用于本产品版本的补丁，按补丁记录或产品目录中补丁文件的摘要判断安装情况。
	 * 标准版回答 {spVersion, groups, infomap}，旗舰版回答 {spVersion, message, data}。
	 */
	JSONObject scanPatch(boolean ultimate, String productVersion) throws Exception {
		JSONObject lib = library(ultimate);
		if (lib == null) {
			throw new AgentStub.AgentException(500, "服务端尚未安装" + (ultimate ? "旗舰版" : "") + "安全补丁库，请先升级安全补丁库！");
		}
		JSONArray groups = new JSONArray();
		JSONObject infomap = new JSONObject();
		for (Object o : lib.getJSONArray("patches")) {
			JSONObject p = (JSONObject) o;
			if (StringUtils.isNotEmpty(p.getString("product")) && !StringUtils.startsWith(productVersion, p.getString("product"))) {
				continue;
			}
			String id = p.getString("id");
			String lastId = StringUtils.defaultIfEmpty(p.getString("lastId"), id);
			List<PatchRecordVO> last = records("patchcode=? and patchstatus in (1,4,5)", lastId);
			JSONObject files = p.containsKey("files") ? p.getJSONObject("files") : new JSONObject();
			int same = 0;
			for (String rel : files.keySet()) {
				File f = new File(home, rel);
				same += f.isFile() && files.getString(rel).equalsIgnoreCase(DigestUtils.generateDigest(Files.readAllBytes(f.toPath()))) ? 1 : 0;
			}
			String tip = !last.isEmpty() ? "是" : !records("patchcode=? and patchstatus in (1,4,5)", id).isEmpty() ? "待更新"
					: !files.isEmpty() && same == files.size() ? "是*" : same > 0 ? "存疑" : "否";
			if (tip.equals("存疑") || tip.equals("否")) {
				infomap.put(id, same > 0 ? "产品目录中只有" + same + "/" + files.size() + "个文件与补丁一致，请核实补丁是否完整安装。"
						: "产品目录中未发现该补丁的文件，且无该补丁的安装记录。");
			}
			JSONObject g = new JSONObject(new LinkedHashMap<>(p));
			g.remove("files");
			g.put("lastId", lastId);
			g.put("tip", tip);
			if (ultimate) {
				g = new JSONObject();
				for (String[] f : new String[][] { { "patchcode", "id" }, { "patchname", "name" }, { "patchdesc", "desc" },
						{ "provider", "provider" }, { "product", "product" } }) {
					g.put(f[0], p.getString(f[1]));
				}
				g.put("installtime", last.isEmpty() ? null : time(last.get(0).getInstalltime()));
				g.put("integrationtime", p.getString("patchLibraryTime"));
				g.put("patchstatus", tip.startsWith("是") ? "已安装" : "未安装");
				g.put("patchlevel", StringUtils.defaultString(p.getString("level")).replace("高", "高危").replace("中", "中危").replace("低", "低危"));
			}
			groups.add(g);
		}
		JSONObject result = new JSONObject();
		result.put("spVersion", lib.getString("version"));
		result.put(ultimate ? "data" : "groups", groups);
		result.put(ultimate ? "message" : "infomap", ultimate ? (groups.isEmpty() ? "补丁库中没有适用于本产品的安全补丁。" : "检测完成") : infomap);
		return result;
	}
}
