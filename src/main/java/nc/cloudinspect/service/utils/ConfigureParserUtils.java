/*
 * Converts beans to and from XML with XStream, and edits XML documents through a callback. Each
 * read or write builds a fresh XStream, limits it to allTypes and turns on annotation detection.
 * It then registers aliases from the caller's XmlToVOMap and from one that XmlBeanAnnotationMap
 * derives from the bean or a new instance of the target class: class aliases first, then field
 * aliases, then omitted fields. Instance methods use the file at xmlPath, and static overloads use
 * streams, readers and strings. The updateOrDeleteXML overloads load a bean, let the callback
 * change it, and serialize it again with the same map.
 */
package nc.cloudinspect.service.utils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.List;
import java.util.Properties;

import nc.cloudinspect.service.parser.IXMLOperatorCallback;
import nc.cloudinspect.service.parser.PropertiesEnhancedVersion;
import nc.cloudinspect.service.parser.XmlBeanAnnotationMap;
import nc.cloudinspect.service.parser.XmlClassMapVO;
import nc.cloudinspect.service.parser.XmlFieldMapVO;
import nc.cloudinspect.service.parser.XmlOmitFieldMapVO;
import nc.cloudinspect.service.parser.XmlToVOMap;
import nc.cloudinspect.service.vo.CurrentVersionVO;
import nc.cloudinspect.ui.patch.validjudge.SupportedVersionVO;
import nc.cloudinspect.ui.patch.validjudge.SupportedVersions;
import nc.cloudinspect.ui.vo.BaselineFileInfoVO;
import nc.cloudinspect.ui.vo.DetailFileInfoVO;
import nc.cloudinspect.ui.vo.PatchDescVO;
import nc.cloudinspect.ui.vo.ProjectListVO;
import nc.cloudinspect.ui.vo.SummaryVO;
import nc.cloudinspect.ui.vo.SupportedFolderVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * xml配置文件与javabean之间的读写工具
 */
public class ConfigureParserUtils {

	private static Logger logger = LogManager.getLogger(ConfigureParserUtils.class);

	/**
	 * Path of the file that the instance LoadBeanFromXml reads and SaveBeanToXml overwrites; it is
	 * set once, in the constructor.
	 */
	private String xmlPath;
	/**
	 * Passed to XStream.allowTypes on every instance built here, so XStream's type permission
	 * checks accept these classes when reading.
	 */
	private static Class<?>[] allTypes = new Class<?>[] { BaselineFileInfoVO.class, CurrentVersionVO.class,
			DetailFileInfoVO.class, PatchDescVO.class, ProjectListVO.class,
			SummaryVO.class, SupportedFolderVO.class,
			SupportedVersions.class, SupportedVersionVO.class };

	public ConfigureParserUtils(String xmlPath) {
		this.xmlPath = xmlPath;
	}

	/**
	 * @Description: 保存bean至xml中,没有复杂的节点属性映射转换
	 */
	public <T> void SaveBeanToXml(T bean) throws Exception {
		// With a null outmap, only aliases derived from the bean's annotations are applied.
		SaveBeanToXml(bean, null);
	}

	/**
	 * 
	 * @Description: 保存bean至xml中,按照用户的outmap映射转换，没有outmap映射的转换
	 */
	public <T> void SaveBeanToXml(T bean, XmlToVOMap outmap) throws Exception {
		XStream xstream = new XStream();
		xstream.allowTypes(ConfigureParserUtils.allTypes);

		// 开启自动检测注解功能【可以将注解及xstream标签一起使用，不会被覆盖】
		xstream.autodetectAnnotations(true);
		XmlToVOMap inmap = null;
		// 注解映射，自动解耦，将vo中的注解注解转化为xstream标签映射即public空构造函数必须定义
		XmlBeanAnnotationMap annomap = new XmlBeanAnnotationMap();
		// The annotation map is derived from the bean being written, so the aliases follow its
		// runtime class.
		inmap = annomap.parserObjectAnnotation(bean);
		// When both maps are null, this guard skips all alias registration and writing falls back
		// to default XStream naming. The load methods have no such guard and throw from
		// dealXmlClassMap in that case.
		if (outmap != null || inmap != null) {// 传入xml标签与javabean的映射关系或者应用xstream标签映射javabean与xml标签关系
			// 处理xml标签与类的映射
			dealXmlClassMap(xstream, outmap, inmap);
			// 处理xml标签与字段的映射关系以及注解转化的字段映射关系转换
			dealXmlFieldMapp(xstream, outmap, inmap);
			// 处理xml标签与javabean字段忽略转换关系，当前只处理outmap的xml标签与javabean的映射关系
			dealXmlOmitFieldMap(xstream, outmap);
		}
		// toXML emits no XML declaration, so the GBK header is prepended before saving.
		String xmlStr = xstream.toXML(bean);
		xmlStr = XML_HEAD_STR + xmlStr;// 加入'GBK'编码的xml头部说明
		FileUtils.saveFile(xmlStr, xmlPath);
	}

	/**
	 * Declares GBK; the byte-returning update overloads encode with GBK to match it.
	 */
	public final static String XML_HEAD_STR = "<?xml version=\"1.0\" encoding='GBK'?>\r\n";

	/**
	 * 
	 * 功能描述：生成xml形式的字符串
	 * 
	 * @param <T>
	 * @param bean
	 * @param outmap
	 * @return
	 * @throws Exception
	 */
	public static <T> String generatorXml(T bean, XmlToVOMap outmap) throws Exception {
		// Same steps as SaveBeanToXml, but the text is returned instead of written to xmlPath.
		XStream xstream = new XStream();
		xstream.allowTypes(ConfigureParserUtils.allTypes);

		// 开启自动检测注解功能【可以将注解及xstream标签一起使用，不会被覆盖】
		xstream.autodetectAnnotations(true);
		XmlToVOMap inmap = null;
		// 注解映射，自动解耦，将vo中的注解注解转化为xstream标签映射即public空构造函数必须定义
		XmlBeanAnnotationMap annomap = new XmlBeanAnnotationMap();
		inmap = annomap.parserObjectAnnotation(bean);
		if (outmap != null || inmap != null) {// 传入xml标签与javabean的映射关系或者应用xstream标签映射javabean与xml标签关系
			// 处理xml标签与类的映射
			dealXmlClassMap(xstream, outmap, inmap);
			// 处理xml标签与字段的映射关系以及注解转化的字段映射关系转换
			dealXmlFieldMapp(xstream, outmap, inmap);
			// 处理xml标签与javabean字段忽略转换关系，当前只处理outmap的xml标签与javabean的映射关系
			dealXmlOmitFieldMap(xstream, outmap);
		}
		String xmlStr = xstream.toXML(bean);
		xmlStr = XML_HEAD_STR + xmlStr;// 加入'GBK'编码的xml头部说明
		return xmlStr;
	}

	/**
	 * @Description: 从文件中加载相关的bean对象，xml中映射key与java类中的相关字段，转换类型，忽略xml标签，采用传入的映射vo处理
	 */
	public <T> T LoadBeanFromXml(Class<T> clazz, XmlToVOMap xmlTomap) throws Exception {
		// DomDriver parses the whole document into a DOM before XStream maps it.
		XStream xstream = new XStream(new DomDriver());
		xstream.allowTypes(ConfigureParserUtils.allTypes);

		// 开启自动检测注解功能【可以将注解及xstream标签一起使用，不会被覆盖】
		xstream.autodetectAnnotations(true);
		XmlToVOMap inmap = null;
		// 注解映射，自动解耦，将vo中的注解注解转化为xstream标签映射即public空构造函数必须定义
		XmlBeanAnnotationMap annomap = new XmlBeanAnnotationMap();
		// The target class needs a no-argument constructor reachable by reflection. That instance
		// only feeds the annotation parser; the returned bean comes from fromXML.
		inmap = annomap.parserObjectAnnotation(clazz.getDeclaredConstructor().newInstance());

		// 处理xml标签与类的映射关系
		dealXmlClassMap(xstream, xmlTomap, inmap);
		// 处理xml标签与javabean中各字段的映射关系
		dealXmlFieldMapp(xstream, xmlTomap, inmap);
		// 处理xml标签与javabean字段忽略转换关系
		dealXmlOmitFieldMap(xstream, xmlTomap);

		T bean = null;
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(new File(xmlPath));
			// The cast is unchecked: if the root element maps to another type, the
			// ClassCastException appears only where the caller uses the result.
			bean = (T) xstream.fromXML(fin);
			fin.close();
		} catch (Exception e) {
			throw e;
		} finally {// 防止漏关流
			// Runs on success and failure alike, so the file stream is released even when fromXML
			// throws.
			FileUtils.closeInputStream(fin);
		}
		return bean;
	}

	/**
	 * @Description: 从输入流中加载相关的bean对象，xml中映射key与java类中的相关字段，转换类型，忽略xml标签，采用传入的映射vo处理
	 */
	public static <T> T LoadBeanFromXml(Class<T> clazz, XmlToVOMap xmlTomap, InputStream fin) throws Exception {
		// The given stream is closed here whatever the outcome, so callers cannot reuse it.
		XStream xstream = new XStream(new DomDriver());
		xstream.allowTypes(ConfigureParserUtils.allTypes);

		// 开启自动检测注解功能【可以将注解及xstream标签一起使用，不会被覆盖】
		xstream.autodetectAnnotations(true);
		XmlToVOMap inmap = null;
		// 注解映射，自动解耦，将vo中的注解注解转化为xstream标签映射即public空构造函数必须定义
		XmlBeanAnnotationMap annomap = new XmlBeanAnnotationMap();
		inmap = annomap.parserObjectAnnotation(clazz.getDeclaredConstructor().newInstance());

		// 处理xml标签与类的映射关系
		dealXmlClassMap(xstream, xmlTomap, inmap);
		// 处理xml标签与javabean中各字段的映射关系
		dealXmlFieldMapp(xstream, xmlTomap, inmap);
		// 处理xml标签与javabean字段忽略转换关系
		dealXmlOmitFieldMap(xstream, xmlTomap);

		T bean = null;
		try {
			bean = (T) xstream.fromXML(fin);
			fin.close();
		} catch (Exception e) {
			throw e;
		} finally {// 防止漏关流
			FileUtils.closeInputStream(fin);
		}
		return bean;
	}

	/**
	 * @Description: 从Reader中加载相关的bean对象，xml中映射key与java类中的相关字段，转换类型，忽略xml标签，采用传入的映射vo处理
	 */
	public static <T> T LoadBeanFromXml(Class<T> clazz, XmlToVOMap xmlTomap, Reader reader) throws Exception {
		XStream xstream = new XStream(new DomDriver());
		xstream.allowTypes(ConfigureParserUtils.allTypes);

		// 开启自动检测注解功能【可以将注解及xstream标签一起使用，不会被覆盖】
		xstream.autodetectAnnotations(true);
		XmlToVOMap inmap = null;
		// 注解映射，自动解耦，将vo中的注解注解转化为xstream标签映射即public空构造函数必须定义
		XmlBeanAnnotationMap annomap = new XmlBeanAnnotationMap();
		inmap = annomap.parserObjectAnnotation(clazz.getDeclaredConstructor().newInstance());

		// 处理xml标签与类的映射关系
		dealXmlClassMap(xstream, xmlTomap, inmap);
		// 处理xml标签与javabean中各字段的映射关系
		dealXmlFieldMapp(xstream, xmlTomap, inmap);
		// 处理xml标签与javabean字段忽略转换关系
		dealXmlOmitFieldMap(xstream, xmlTomap);

		T bean = null;
		try {
			bean = (T) xstream.fromXML(reader);
		} catch (Exception e) {
			throw e;
		} finally {// 防止漏关流
			// A failure to close the reader is logged, not thrown, so it never replaces the parse
			// result or an exception from fromXML.
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return bean;
	}

	/**
	 * 
	 * 功能描述:从xml字符串中转化为bean
	 * 
	 * @param <T>
	 * @param clazz
	 * @param xmlTomap
	 * @param xml
	 * @return
	 * @throws Exception
	 */
	public static <T> T LoadBeanFromXml(Class<T> clazz, XmlToVOMap xmlTomap, String xml) throws Exception {
		// Same alias setup as the other loaders, but it parses an in-memory string, so there is
		// nothing to close.
		XStream xstream = new XStream(new DomDriver());
		xstream.allowTypes(ConfigureParserUtils.allTypes);

		// 开启自动检测注解功能【可以将注解及xstream标签一起使用，不会被覆盖】
		xstream.autodetectAnnotations(true);
		XmlToVOMap inmap = null;
		// 注解映射，自动解耦，将vo中的注解注解转化为xstream标签映射即public空构造函数必须定义
		XmlBeanAnnotationMap annomap = new XmlBeanAnnotationMap();
		inmap = annomap.parserObjectAnnotation(clazz.getDeclaredConstructor().newInstance());

		// 处理xml标签与类的映射关系
		dealXmlClassMap(xstream, xmlTomap, inmap);
		// 处理xml标签与javabean中各字段的映射关系
		dealXmlFieldMapp(xstream, xmlTomap, inmap);
		// 处理xml标签与javabean字段忽略转换关系
		dealXmlOmitFieldMap(xstream, xmlTomap);

		@SuppressWarnings("unchecked")
		T bean = (T) xstream.fromXML(xml);

		return bean;
	}

	/**
	 * @Description: 用户可以自定义写的用于更新或者删除操作的回调方法, this.clazz 用于反射，不能为空 ,this.xmlTomap 用于解析xml格式化eg:[key,value]
	 */
	public <T> void updateOrDeleteXML(IXMLOperatorCallback<T> back, Class<T> clazz, XmlToVOMap xmlTomap)
			throws Exception {
		// A missing callback is rejected before the file is read.
		if (null == back) {
			throw new Exception("第一个参数不能为空，请传入实现了接口IXMLOperatorCallback的对象保证对象的修改或者删除操作");
		}

		T bean = null;
		// Reads the current contents of xmlPath; a file that cannot be parsed aborts here, before
		// anything is written.
		bean = this.LoadBeanFromXml(clazz, xmlTomap);// 注意clazz将采用公用空构造函数生成新的实例用于扩展内容的处理

		// The callback must change the loaded object in place, because nothing is taken back from
		// it; whatever state it leaves is what gets saved to xmlPath.
		back.xmlOperatorCallback(bean);// 可以将该参数bean的具体参数进行删除保存信息至文件中等操作
										// 采用回调描述的经典实现方式
		// 保存内容至配置文件中
		this.SaveBeanToXml(bean, xmlTomap);
	}

	/**
	 * 功能描述: 重载，从输入流读取xml，回调处理后返回新的xml字节
	 * 
	 * @param <T>
	 * @param back
	 * @param clazz
	 * @param xmlTomap
	 * @param stream
	 * @return
	 * @throws Exception
	 * 
	 */
	public static <T> byte[] updateOrDeleteXML(IXMLOperatorCallback<T> back, Class<T> clazz, XmlToVOMap xmlTomap,
			InputStream stream) throws Exception {
		// A null callback or a null stream ends the call before anything is read.
		if (null == back || stream == null) {
			throw new Exception("第一个参数不能为空，请传入实现了接口IXMLOperatorCallback的对象保证对象的修改或者删除操作");
		}

		T bean = null;
		// This overload closes the stream once parsing is done.
		bean = LoadBeanFromXml(clazz, xmlTomap, stream);// 注意clazz将采用公用空构造函数生成新的实例用于扩展内容的处理

		back.xmlOperatorCallback(bean);// 可以将该参数bean的具体参数进行删除保存信息至文件中等操作
										// 采用回调描述的经典实现方式
		// 生成更新后的xml
		String xml = generatorXml(bean, xmlTomap);
		// Encoded as GBK, matching the charset the header declares.
		return xml.getBytes("GBK");
	}

	/**
	 * 
	 * 功能描述:重载
	 * 
	 * @param <T>
	 * @param back
	 * @param clazz
	 * @param xmlTomap
	 * @param xml
	 * @return
	 * @throws Exception
	 */
	public static <T> String updateOrDeleteXML(IXMLOperatorCallback<T> back, Class<T> clazz, XmlToVOMap xmlTomap,
			String xml) throws Exception {
		// Besides a null callback, this rejects a null, empty or whitespace-only string; for
		// example "  " trims to "" and throws.
		if (null == back || (xml == null || "".equals(xml.trim()))) {
			throw new Exception("第一个参数不能为空，请传入实现了接口IXMLOperatorCallback的对象保证对象的修改或者删除操作");
		}

		T bean = null;
		bean = LoadBeanFromXml(clazz, xmlTomap, xml);// 注意clazz将采用公用空构造函数生成新的实例用于扩展内容的处理

		back.xmlOperatorCallback(bean);// 可以将该参数bean的具体参数进行删除保存信息至文件中等操作
										// 采用回调描述的经典实现方式
		// 生成更新后的xml
		String updateXml = generatorXml(bean, xmlTomap);
		return updateXml;
	}

	/**
	 * 
	 * 功能描述:重载
	 * 
	 * @param <T>
	 * @param back
	 * @param clazz
	 * @param xmlTomap
	 * @param reader
	 * @return
	 * @throws Exception
	 */
	public static <T> byte[] updateOrDeleteXML(IXMLOperatorCallback<T> back, Class<T> clazz, XmlToVOMap xmlTomap,
			Reader reader) throws Exception {
		// LoadBeanFromXml closes the reader, and the result is GBK bytes, as in the InputStream
		// overload.
		if (null == back || reader == null) {
			throw new Exception("第一个参数不能为空，请传入实现了接口IXMLOperatorCallback的对象保证对象的修改或者删除操作");
		}

		T bean = null;
		bean = LoadBeanFromXml(clazz, xmlTomap, reader);// 注意clazz将采用公用空构造函数生成新的实例用于扩展内容的处理

		back.xmlOperatorCallback(bean);// 可以将该参数bean的具体参数进行删除保存信息至文件中等操作
										// 采用回调描述的经典实现方式
		// 生成更新后的xml
		String xml = generatorXml(bean, xmlTomap);
		return xml.getBytes("GBK");
	}

	/**
	 * @Description: 处理xml标签与javabean字段忽略转换关系
	 */
	private static void dealXmlOmitFieldMap(XStream xstream, XmlToVOMap outXmlTomap) {
		// With a null map nothing is omitted. The annotation map is never consulted here, so only
		// omissions the caller supplies take effect.
		if (outXmlTomap != null) {
			List<XmlOmitFieldMapVO> omitFieldMapList = outXmlTomap.getOmitFieldMapList();
			int ofmlistSize = omitFieldMapList == null ? 0 : omitFieldMapList.size();
			XmlOmitFieldMapVO xofmVO = null;
			// Each entry stops XStream from reading or writing the named field of its class.
			for (int k = 0; k < ofmlistSize; k++) {// 遍历list，获得exculde字段信息
				xofmVO = omitFieldMapList.get(k);
				xstream.omitField(xofmVO.getClazz(), xofmVO.getName());
			}
		}
	}

	@SuppressWarnings("unused")
	private static void dealXmlFieldMapp(XStream xstream, XmlToVOMap outXmlTomap, XmlToVOMap inmap) throws Exception {
		// Throws when both maps are null. The load methods pass their map unchecked, so a null
		// xmlTomap there depends on the annotation map being non-null.
		if (outXmlTomap == null && inmap == null) {
			throw new Exception("请传入xml标签与javabean的映射关系或者应用xstream标签映射javabean与xml标签关系");
		}
		// Caller entries are registered first and annotation entries after them; each maps a tag
		// name to a named field of a given class.
		if (outXmlTomap != null) {
			List<XmlFieldMapVO> fieldMapList = outXmlTomap.getFieldMapList();
			int fmlistSize = fieldMapList == null ? 0 : fieldMapList.size();
			XmlFieldMapVO xfmVO = null;
			for (int j = 0; j < fmlistSize; j++) {// 遍历list，获得alias字段信息
				xfmVO = fieldMapList.get(j);
				xstream.aliasField(xfmVO.getTagName(), xfmVO.getFieldClazz(), xfmVO.getFieldName());
			}
		}
		if (inmap != null) {
			List<XmlFieldMapVO> fieldMapList = inmap.getFieldMapList();
			int fmlistSize = fieldMapList == null ? 0 : fieldMapList.size();
			XmlFieldMapVO xfmVO = null;
			for (int j = 0; j < fmlistSize; j++) {// 遍历list，获得alias字段信息
				xfmVO = fieldMapList.get(j);
				xstream.aliasField(xfmVO.getTagName(), xfmVO.getFieldClazz(), xfmVO.getFieldName());
			}
		}
	}

	@SuppressWarnings("unused")
	private static void dealXmlClassMap(XStream xstream, XmlToVOMap outXmlTomap, XmlToVOMap inmap) throws Exception {
		// Same null rule as dealXmlFieldMapp; because this runs first, this is where such a call
		// fails.
		if (outXmlTomap == null && inmap == null) {
			throw new Exception("请传入xml标签与javabean的映射关系或者应用xstream标签映射javabean与xml标签关系");
		}
		// Each entry ties a tag name to a class: the tag becomes the element name when writing and
		// selects the class when reading.
		if (outXmlTomap != null) {
			List<XmlClassMapVO> classMapList = outXmlTomap.getClassMapList();
			int cmlistSize = classMapList == null ? 0 : classMapList.size();
			XmlClassMapVO xcmVO = null;
			for (int i = 0; i < cmlistSize; i++) {// 遍历list，获得类别标签信息
				xcmVO = classMapList.get(i);
				xstream.alias(xcmVO.getTagName(), xcmVO.getVoClazz());
			}
		}
		if (inmap != null) {
			List<XmlClassMapVO> classMapList = inmap.getClassMapList();
			int cmlistSize = classMapList == null ? 0 : classMapList.size();
			XmlClassMapVO xcmVO = null;
			for (int i = 0; i < cmlistSize; i++) {// 遍历list，获得类别标签信息
				xcmVO = classMapList.get(i);
				xstream.alias(xcmVO.getTagName(), xcmVO.getVoClazz());
			}
		}
	}


	/**
	 * @Description: 加载properties文件内容到PropertiesEnhancedVersion
	 */
	public Properties getProperties(String propFilePath) {
		PropertiesEnhancedVersion enhancedProp = null;
		// When StringUtils.isEmpty accepts the path, null is returned and no file is read.
		if (StringUtils.isEmpty(propFilePath)) {
			return null;
		}
		Properties p = null;
		if (enhancedProp == null) {
			// The loaded Properties is wrapped in a PropertiesEnhancedVersion, which this method
			// returns as its Properties type.
			p = this.readProperties(propFilePath);
			enhancedProp = new PropertiesEnhancedVersion(p);
		}
		return enhancedProp;
	}

	/**
	 * @Description: 读取properties
	 */
	private static Properties readProperties(String path) {
		Properties p = new Properties();
		// Try-with-resources closes the file; if it is missing or unreadable, the error is logged
		// and an empty or partly loaded Properties is returned.
		try (FileInputStream in = new FileInputStream(path)) {
			p.load(in);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return p;
	}
}
