/*
 * Collects the three mapping lists produced by XmlBeanAnnotationMap: tag-to-class entries, field
 * alias entries and implicit item names to omit.
 */
package nc.cloudinspect.service.parser;

import java.util.ArrayList;
import java.util.List;

public class XmlToVOMap {
	/** 英文标签和VO */
	private List<XmlClassMapVO> classMapList = null;
	/** 属性若有annonation定义---解析annonation定义 */
	private List<XmlFieldMapVO> fieldMapList = null;
	/** 通过XStreamImplicit定义的需要省略的标签 */
	private List<XmlOmitFieldMapVO> omitFieldMapList = null;

	public XmlToVOMap() {
	}

	/**
	 * 添加不需要解析的属性
	 * 
	 * @param vo
	 *            XmlOmitFieldMapVO
	 */
	public void addOmitFieldMapToList(XmlOmitFieldMapVO vo) {
		// Each list is created on its first add, so a getter returns null until something has been
		// added; callers therefore check for null before iterating.
		if (omitFieldMapList == null) {
			omitFieldMapList = new ArrayList<XmlOmitFieldMapVO>();
		}
		omitFieldMapList.add(vo);
	}

	/**
	 * 添加类的映射关系
	 * 
	 * @param vo
	 *            XmlClassMapVO
	 */
	public void addClassMapToList(XmlClassMapVO vo) {
		if (classMapList == null) {
			classMapList = new ArrayList<XmlClassMapVO>();
		}
		classMapList.add(vo);
	}

	/**
	 * 添加类属性的映射关系
	 * 
	 * @param vo
	 *            XmlFieldMapVO
	 */
	public void addFieldMapList(XmlFieldMapVO vo) {
		if (fieldMapList == null) {
			fieldMapList = new ArrayList<XmlFieldMapVO>();
		}
		fieldMapList.add(vo);
	}

	/**
	 * The given lists are stored as they are, not copied, so later adds through this object also
	 * change the caller's lists.
	 */
	public XmlToVOMap(List<XmlClassMapVO> classMapList, List<XmlFieldMapVO> fieldMapList, List<XmlOmitFieldMapVO> omitFieldMapList) {
		this.classMapList = classMapList;
		this.fieldMapList = fieldMapList;
		this.omitFieldMapList = omitFieldMapList;
	}

	/**
	 * The omit list stays null here until addOmitFieldMapToList is called.
	 */
	public XmlToVOMap(List<XmlClassMapVO> classMapList, List<XmlFieldMapVO> fieldMapList) {
		this.classMapList = classMapList;
		this.fieldMapList = fieldMapList;
	}

	public List<XmlClassMapVO> getClassMapList() {
		return classMapList;
	}

	/**
	 * Setting null returns the list to its unset state, and the next add then creates a fresh
	 * list.
	 */
	public void setClassMapList(List<XmlClassMapVO> classMapList) {
		this.classMapList = classMapList;
	}

	public List<XmlFieldMapVO> getFieldMapList() {
		return fieldMapList;
	}

	public void setFieldMapList(List<XmlFieldMapVO> fieldMapList) {
		this.fieldMapList = fieldMapList;
	}

	public List<XmlOmitFieldMapVO> getOmitFieldMapList() {
		return omitFieldMapList;
	}

	public void setOmitFieldMapList(List<XmlOmitFieldMapVO> omitFieldMapList) {
		this.omitFieldMapList = omitFieldMapList;
	}
}
