package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONObject;

import nc.cloudinspect.service.encrypt.CryptHelper;
import nc.cloudinspect.service.utils.ConfigureParserUtils;
import nc.cloudinspect.service.utils.EncodeUtils;
import nc.cloudinspect.ui.patch.utils.DigestUtils;
import nc.cloudinspect.ui.vo.BaselineFileInfoVO;
import nc.cloudinspect.ui.vo.DetailFileInfoVO;
import nc.cloudinspect.ui.vo.PatchDescVO;
import nc.cloudinspect.ui.vo.ProjectListVO;
import nc.cloudinspect.ui.vo.SummaryVO;

/**
 * Stand-in for the vendor cloud (DSP): builds the patch files it hands out. A patch folder holds patch.json and
 * content/ (replacement/..., sql/..., patchfileInfos.xml); the file for one product is a zip of content/ plus
 * PatchDesc.xml (from patch.json), DownLoadFileSummary.xml (every patch's version of each file as a baseline) and
 * ProjectID.xml (the MD5 of the downloading service number), encrypted into the .patch layout when
 * isNeedEncrypt is 1. Entry times are fixed, so the same product always gets the same bytes and hash.
 */
class PatchPackager {

	private static final Charset GBK = Charset.forName("GBK");

	static byte[] build(JSONObject patch, JSONObject version, JSONObject module, List<JSONObject> allPatches,
			String serviceNum) throws Exception {
		Map<String, byte[]> entries = files(new File(patch.getString("dir"), "content"));
		entries.put("PatchDesc.xml", xml(patchDesc(patch, version, module)));
		entries.put("DownLoadFileSummary.xml", xml(summary(entries, allPatches)));
		ProjectListVO projects = new ProjectListVO();
		projects.setProjectid(Collections.singletonList(EncodeUtils.encodeByMD5(serviceNum).toUpperCase()));
		entries.put("ProjectID.xml", xml(projects));
		long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(patch.getString("supplyTime")).getTime();
		byte[] zip = zip(entries, time);
		if (patch.getIntValue("isNeedEncrypt") == 1) {
			return new CryptHelper().encryptByte(zip, "zip");
		}
		return zip;
	}

	/** The project's XML form of a value class (GBK, as its header says), with plain element names (pk_patch, not XStream's pk__patch). */
	private static byte[] xml(Object bean) throws Exception {
		return ConfigureParserUtils.generatorXml(bean, null).replace("__", "_").getBytes(GBK);
	}

	private static PatchDescVO patchDesc(JSONObject p, JSONObject version, JSONObject module) throws IOException {
		PatchDescVO desc = new PatchDescVO();
		desc.setPk_patch(p.getString("pk"));
		desc.setPatchName(p.getString("name"));
		desc.setPatchCode(p.getString("code"));
		desc.setVersion(version.getString("versionName"));
		desc.setPk_module(module.getString("id"));
		desc.setModule(module.getString("name"));
		desc.setPatchType(p.getString("patchType"));
		desc.setPriority(p.getString("priority"));
		desc.setDeveloper(p.getString("developer"));
		desc.setDepartment(p.getString("developerDept"));
		desc.setCreateTime(p.getString("supplyTime"));
		desc.setSupplyTime(p.getString("supplyTime"));
		desc.setPromdesc(p.getString("probDesc"));
		desc.setHassrc(hasSource(new File(p.getString("dir"), "content")) ? "1" : "0");
		desc.setDirection(p.getString("direction"));
		desc.setPatchSource(p.getString("patchSource"));
		desc.setIsNecessary(p.getString("isNecessary"));
		desc.setIsSafety(p.getString("isSafety"));
		desc.setExtsysNO(p.getString("extsysNo"));
		desc.setFuncVerifyInfo(p.getString("funcVerifyInfo"));
		desc.setInstallGenerate(p.getString("generate"));
		return desc;
	}

	private static boolean hasSource(File content) throws IOException {
		for (String name : files(content).keySet()) {
			if (name.endsWith(".java")) {
				return true;
			}
		}
		return false;
	}

	/** For each replaced file, the MD5 of that path in every patch that carries it (the versions it may replace). */
	private static SummaryVO summary(Map<String, byte[]> entries, List<JSONObject> allPatches) throws IOException {
		List<DetailFileInfoVO> details = new ArrayList<DetailFileInfoVO>();
		for (String name : entries.keySet()) {
			if (!name.startsWith("replacement/")) {
				continue;
			}
			List<BaselineFileInfoVO> baselines = new ArrayList<BaselineFileInfoVO>();
			for (JSONObject other : allPatches) {
				File f = new File(new File(other.getString("dir"), "content"), name);
				if (f.isFile()) {
					baselines.add(new BaselineFileInfoVO(other.getString("pk"), false, DigestUtils.generateDigest(f)));
				}
			}
			details.add(new DetailFileInfoVO(name.substring("replacement/".length()), baselines));
		}
		SummaryVO summary = new SummaryVO();
		summary.setDetailFileInfo(details);
		return summary;
	}

	/** Files below dir by path relative to it (with "/"), in name order. */
	static Map<String, byte[]> files(File dir) throws IOException {
		Map<String, byte[]> files = new TreeMap<String, byte[]>();
		if (dir.isDirectory()) {
			collect(dir, "", files);
		}
		return files;
	}

	private static void collect(File dir, String prefix, Map<String, byte[]> files) throws IOException {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				collect(f, prefix + f.getName() + "/", files);
			} else {
				files.put(prefix + f.getName(), Files.readAllBytes(f.toPath()));
			}
		}
	}

	static byte[] zip(Map<String, byte[]> entries, long time) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				ZipEntry entry = new ZipEntry(e.getKey());
				entry.setTime(time);
				zos.putNextEntry(entry);
				zos.write(e.getValue());
				zos.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	/** The hash the program keeps beside a download (FileUtils.getHashval: SHA-256, hex). */
	static String sha256(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
