/*
 * Prepares uploaded patch packages for installation. decrypAndUnzip turns a package, decrypting
 * .patch files first, into an unzip directory, indexes its files in cnivoMap and marks it current.
 * The fetch methods then read PatchDesc.xml, packmetadata.xml and patchfileInfos.xml from that
 * directory, all through parse with external entities switched off. fillPRVO and getCNIVO depend
 * on currName, so they reflect whichever package was unpacked last; decrypAndUnzip must run first
 * for the same name. The shared state lives in the eager singleton returned by getInstance.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;
import nc.cloudinspect.service.encrypt.CryptHelper;
import nc.cloudinspect.service.utils.CryptUtils;
import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.ConstantVO;
import nc.cloudinspect.service.vo.CryptVO;
import nc.cloudinspect.ui.CloudInspect;
import nc.cloudinspect.ui.vo.CheckNeedInfoVO;
import nc.cloudinspect.ui.vo.NoXMLVO;
import nc.cloudinspect.ui.vo.Patch;
import nc.cloudinspect.ui.vo.PatchInfoVO;
import nc.cloudinspect.ui.vo.PatchInstallVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * 补丁包解析：解密(ump_*.patch)、解压到解压目录（FileUtils.getUnzipPath()+补丁名），
 * 再从包内的PatchDesc.xml、packmetadata.xml（根目录或META-INF下）、patchfileInfos.xml读取补丁信息。
 * 单例，解压结果按补丁名保存在cnivoMap中，getCNIVO取最近一次解压的结果。
 */
public class PatchVOFromXml {

	private Logger logger = LogManager.getLogger(getClass());

	/**
	 * Eagerly created; the private constructor means callers share this one map and currName.
	 */
	private static final PatchVOFromXml instance = new PatchVOFromXml();

	private static final String PACKMETADATA = "packmetadata.xml";

	/** 补丁资源信息：补丁名 -> 解压信息 */
	private Map<String, CheckNeedInfoVO> cnivoMap = new HashMap<String, CheckNeedInfoVO>();

	/** 最近一次解压的补丁名 */
	private String currName;

	private PatchVOFromXml() {
	}

	public static PatchVOFromXml getInstance() {
		return instance;
	}

	public Map<String, CheckNeedInfoVO> getCnivoMap() {
		return cnivoMap;
	}

	/**
	 * 最近一次解压的补丁信息；尚未解压时为空信息
	 */
	public CheckNeedInfoVO getCNIVO() {
		// Before any unpack, currName is null; HashMap.get(null) then returns null, so an empty
		// object is returned.
		CheckNeedInfoVO cnivo = cnivoMap.get(currName);
		return cnivo == null ? new CheckNeedInfoVO() : cnivo;
	}

	/**
	 * 解密（.patch）并解压补丁到解压目录下的name目录，记录解压出的全部文件：
	 * filePath为文件在磁盘上的路径，initFilePath为文件在补丁包内的相对路径
	 */
	public void decrypAndUnzip(String patchPath, String name) throws Exception {
		File patchFile = new File(patchPath);
		if (!patchFile.isFile()) {
			throw new Exception("补丁文件【" + patchPath + "】不存在！");
		}
		String zipPath = patchPath;
		// Example: for "ump_abc.patch" whose decrypted postfix is "zip", the plain package is
		// written as "abc.zip" into the unzip path; other file names are decompressed in place.
		if (patchFile.getName().endsWith(".patch")) {
			CryptVO cryptVO = new CryptHelper().decryptByte(CryptUtils.readFile(patchFile));
			String baseName = patchFile.getName().substring(0, patchFile.getName().lastIndexOf("."));
			if (baseName.startsWith("ump_")) {
				baseName = baseName.substring(4);
			}
			zipPath = CryptUtils.write(cryptVO.getFilebyte(), baseName + "." + cryptVO.getPostfix(),
					FileUtils.getUnzipPath()).getPath();
		}
		File unzipDir = new File(FileUtils.getUnzipPath() + name);
		// Decompresses into the unzip path plus name, so name must match the directory that the
		// fetch methods later build from.
		new FileCompressUtils().deCompressFile(zipPath, unzipDir.getPath());

		CheckNeedInfoVO cnivo = new CheckNeedInfoVO();
		cnivo.setZipDir(zipPath);
		cnivo.setName(name);
		for (File file : PatchFileSearch.listFiles(unzipDir, new ExportFilter())) {
			NoXMLVO vo = new NoXMLVO();
			vo.setFilePath(file.getPath());
			// Drops the unzip directory prefix and its separator. Example: "/u/p1/modules/a.jar"
			// under "/u/p1" becomes "modules/a.jar".
			vo.setInitFilePath(file.getPath().substring(unzipDir.getPath().length() + 1));
			cnivo.getListNoXML().add(vo);
		}
		// Reusing a name replaces the earlier entry. currName changes only after the unpack
		// succeeds.
		cnivoMap.put(name, cnivo);
		currName = name;
	}

	/**
	 * 读取已解压补丁name的PatchDesc.xml：每个元素按原名和小写名各存一份，
	 * 另存patchpk(=pk_patch)、patchpriority(=priority)、pk_author(=developer)和patchpath；
	 * patchname不带后缀时按是否加密补上.patch或.zip
	 */
	public Patch fetchCloudPatchInfoFromXML(String patchPath, String name, boolean encoded) throws Exception {
		String xmlPath = FileUtils.getUnzipPath() + name + File.separator + ConstantVO.PatchDescxml;
		if (!new File(xmlPath).isFile()) {
			throw new Exception("补丁中缺少" + ConstantVO.PatchDescxml + "！");
		}
		Patch patch = new Patch();
		// Storing a lower-cased copy lets "patchName" and other mixed-case tags be read below
		// under all-lower-case keys.
		for (Map.Entry<String, String> entry : readElements(xmlPath).entrySet()) {
			patch.setAttribue(entry.getKey(), entry.getValue());
			patch.setAttribue(entry.getKey().toLowerCase(), entry.getValue());
		}
		String patchName = (String) patch.getAttribute("patchname");
		if (StringUtils.isEmpty(patchName)) {
			throw new Exception(ConstantVO.PatchDescxml + "中缺少补丁名称patchName！");
		}
		if (!patchName.endsWith(".patch") && !patchName.endsWith(".zip")) {
			// Example: patchName "P001" with encoded true becomes "P001.patch"; a name already
			// ending in .patch or .zip is kept.
			patch.setAttribue("patchname", patchName + (encoded ? ".patch" : ".zip"));
		}
		// The aliases read the lower-cased keys; a missing source tag gives a null alias.
		patch.setAttribue("patchpk", patch.getAttribute("pk_patch"));
		patch.setAttribue("patchpriority", patch.getAttribute("priority"));
		patch.setAttribue("pk_author", patch.getAttribute("developer"));
		patch.setAttribue("patchpath", StringUtils.pathFormat(patchPath));
		return patch;
	}

	/**
	 * 三方补丁（无PatchDesc.xml）的信息：取自解压目录下packmetadata.xml（description为补丁描述，dependInfo为安装说明），
	 * 项目为当前产品的服务识别码，
	 * 补丁ID缺省为补丁文件的哈希值，名称缺省为文件名
	 */
	public PatchInfoVO fetchPatchInfoFromXML(String zipPath) throws Exception {
		File zipFile = new File(zipPath);
		String fileName = zipFile.getName();
		// Example: "abc.zip" maps to metadata directory "abc"; this must equal the name given to
		// decrypAndUnzip, or meta comes back empty and only the defaults apply.
		String unzipName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
		Map<String, String> meta = readPackMetadata(unzipName);

		PatchInfoVO pivo = new PatchInfoVO();
		// Without an id tag, the package file's hash value serves as the patch ID.
		pivo.setPatchid(StringUtils.defaultIfEmpty(meta.get("id"), FileUtils.getHashval(zipPath)));
		pivo.setName(StringUtils.defaultIfEmpty(meta.get("patchName"), fileName));
		pivo.setVersion(meta.get("version"));
		pivo.setProvider(meta.get("provider"));
		pivo.setDepart(meta.get("department"));
		pivo.setPatchts(meta.get("time"));
		pivo.setDesc(meta.get("description"));
		pivo.setDependinfo(meta.get("dependInfo"));
		// as the cloud path's record (PatchFileUtils.convert2PatchRecord): the current product's service number
		pivo.setProid(CloudInspect.cloudInspectController.getCurrProductInfo().getServicenum());
		pivo.setPatchKey(meta.get("patchKey"));
		String needDeploy = meta.get("needDeploy");
		// "true"/"1" and "false"/"0" set 1 and 0; any other or missing value leaves needDeploy
		// unset.
		if ("true".equalsIgnoreCase(needDeploy) || "1".equals(needDeploy)) {
			pivo.setNeedDeploy(1);
		} else if ("false".equalsIgnoreCase(needDeploy) || "0".equals(needDeploy)) {
			pivo.setNeedDeploy(0);
		}
		pivo.setPatchPath(zipPath);
		return pivo;
	}

	/**
	 * 读取已解压补丁unZipDir的patchfileInfos.xml（没有时不处理）：
	 * delfile（待删除文件，可多个）、installTip（安装后操作提示）、needDownloadAttach（true/Y需下载附件）、conflictTip（冲突提示）
	 */
	public void fetchExtendInfosFromXML(PatchInstallVO patchInstallVO, String unZipDir) throws Exception {
		String xmlPath = FileUtils.getUnzipPath() + unZipDir + File.separator + ConstantVO.PatchFileInfosxml;
		if (!new File(xmlPath).isFile()) {
			return;
		}
		Element root = parse(xmlPath);
		List<String> delfiles = new ArrayList<String>();
		// getElementsByTagName searches all descendants, so delfile tags are collected at any
		// depth; blank ones are dropped.
		NodeList nodes = root.getElementsByTagName("delfile");
		for (int i = 0; i < nodes.getLength(); i++) {
			String delfile = nodes.item(i).getTextContent().trim();
			if (!delfile.isEmpty()) {
				delfiles.add(delfile);
			}
		}
		patchInstallVO.setDelfiles(delfiles);
		String installTip = getText(root, "installTip");
		patchInstallVO.setHasInstallTip(StringUtils.isNotEmpty(installTip));
		patchInstallVO.setInstallTip(installTip);
		String attach = getText(root, "needDownloadAttach");
		// Only "true" or "Y", in any case, request attachment download; a missing tag means false.
		patchInstallVO.setNeedDownloadAttach("true".equalsIgnoreCase(attach) || "Y".equalsIgnoreCase(attach));
		String conflictTip = getText(root, "conflictTip");
		patchInstallVO.setHasConflictTip(StringUtils.isNotEmpty(conflictTip));
		patchInstallVO.setConflictTip(conflictTip);
	}

	/**
	 * 由补丁记录生成补丁安装信息，NCCFE补丁标识patchKey取自最近解压补丁的packmetadata.xml（同时记入记录的relateproject）。
	 * 返回{PatchInfoVO, PatchRecordVO}
	 */
	public Object[] fillPRVO(PatchRecordVO prvo) throws Exception {
		PatchInfoVO pivo = new PatchInfoVO();
		pivo.setPatchid(prvo.getPatchpk());
		pivo.setProid(prvo.getProjectpk());
		pivo.setCode(prvo.getPatchcode());
		pivo.setName(prvo.getPatchname());
		pivo.setVersion(prvo.getPatchVersion());
		pivo.setProvider(prvo.getPkauthor());
		pivo.setDepart(prvo.getDeparment());
		pivo.setPatchts(prvo.getCreateTime());
		pivo.setModuleList(prvo.getModuleList());
		pivo.setModulename(prvo.getModulename());
		pivo.setPromdesc(prvo.getPromdesc());
		pivo.setPatchdesc(prvo.getPatchdesc());
		// A null patch type becomes 0.
		pivo.setPatchtype(prvo.getPatchType() == null ? 0 : prvo.getPatchType());
		pivo.setPatchpriority(prvo.getPatchpriority());
		pivo.setIssp(prvo.getIssp());
		pivo.setIsmp(prvo.getIsmp());
		pivo.setPatchSource(prvo.getPatchSource());
		pivo.setInstallgenerate(prvo.getInstallgenerate());
		pivo.setIsmbillno(prvo.getIsmbillno());
		pivo.setFuncVerifyInfo(prvo.getTestcase());
		pivo.setPatchPath(prvo.getPatchPath());
		pivo.setDownloadtime(prvo.getDownloadtime());
		// patchKey comes from the most recently unpacked package, not from prvo, so this must
		// follow decrypAndUnzip of the same patch. prvo is changed in place and returned as
		// element 1, with the new PatchInfoVO as element 0.
		if (currName != null) {
			String patchKey = readPackMetadata(currName).get("patchKey");
			pivo.setPatchKey(patchKey);
			prvo.setRelateproject(patchKey);
		}
		return new Object[] { pivo, prvo };
	}

	/**
	 * 已解压补丁的packmetadata.xml（根目录优先，其次META-INF下）的元素，没有该文件时为空
	 */
	private Map<String, String> readPackMetadata(String name) throws Exception {
		String dir = FileUtils.getUnzipPath() + name + File.separator;
		File xml = new File(dir + PACKMETADATA);
		// The root copy is preferred; META-INF is checked only when the root has none.
		if (!xml.isFile()) {
			xml = new File(dir + "META-INF" + File.separator + PACKMETADATA);
		}
		return xml.isFile() ? readElements(xml.getPath()) : new HashMap<String, String>();
	}

	/**
	 * 根元素下各子元素的名称和去掉首尾空白的文本
	 */
	private Map<String, String> readElements(String xmlPath) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		// Only direct element children of the root are read. A repeated tag keeps its last value,
		// and each value includes the text of nested elements.
		NodeList children = parse(xmlPath).getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				map.put(node.getNodeName(), node.getTextContent().trim());
			}
		}
		return map;
	}

	private String getText(Element root, String tagName) {
		NodeList nodes = root.getElementsByTagName(tagName);
		// Returns the first matching element's trimmed text, or null when the tag is absent.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}

	/**
	 * 解析xml（不加载外部实体）；内容中有未转义的特殊字符时由OffStandardXmlHandler修正文件后再解析一次
	 */
	private Element parse(String xmlPath) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// These settings stop DOCTYPE declarations from pulling external entities or DTDs while
		// parsing package XML.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		try {
			return dbf.newDocumentBuilder().parse(new File(xmlPath)).getDocumentElement();
		} catch (SAXParseException e) {
			logger.error("解析" + xmlPath + "失败，修正特殊字符后重试：" + e.getMessage(), e);
			// Only one repair is tried; a second SAXParseException from the retry propagates to
			// the caller.
			new OffStandardXmlHandler().doAction(e.getMessage(), xmlPath);
			return dbf.newDocumentBuilder().parse(new File(xmlPath)).getDocumentElement();
		}
	}
}
