/*
 * Checks that each compiled top-level class among the unpacked files has a matching Java source
 * file. Each entry is keyed by its initial path without the extension, and goes into a source map
 * or a class map. A class key with no source counterpart marks the result as failed and adds its
 * file name, followed by a comma, to the result text. A fixed notice is then appended. Both maps
 * are instance fields that each call rebuilds and then sets to null, so concurrent calls on one
 * instance share them.
 */
package nc.cloudinspect.ui.patch.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.ui.vo.NoXMLVO;
import nc.cloudinspect.ui.vo.SourceCodeCheckVO;

public class SourceCodeCheck {
	private String javaStr = ".java";
	private String classStr = ".class";
	private String innerClassStr = "$";

	Map<String, String> filterJavaMap = null;
	Map<String, String> filterClassMap = null;
	
	/**
	 * 源文件检查，暂时只检查是否有.java文件
	 * @param listNXVO
	 * @return
	 */
	public SourceCodeCheckVO check(List<NoXMLVO> listNXVO) {
		SourceCodeCheckVO sourceCodeCheckVO = new SourceCodeCheckVO();
		// 文件路径去掉后缀，作为key，文件名作为value，分别放入filterJavaMap和filterClassMap
		filterJavaMap = new HashMap<String, String>();
		filterClassMap = new HashMap<String, String>();
		if(listNXVO != null && listNXVO.size() > 0) {
			for (NoXMLVO noXMLVO : listNXVO) {
				// The name is the text after the last backslash of the current path, so a
				// forward-slash path gives the whole path; the suffix tests below still work on
				// it.
				String name = noXMLVO.getFilePath().substring(noXMLVO.getFilePath().lastIndexOf("\\") + 1, noXMLVO.getFilePath().length());
				String key;
				if(noXMLVO.getInitFilePath().lastIndexOf(".") < 0) {
					continue;
				} else {
					// Example: "nc/a/Foo.class" and "nc/a/Foo.java" both give the key "nc/a/Foo",
					// so they pair up; entries with no dot are skipped.
					key = noXMLVO.getInitFilePath().substring(0, noXMLVO.getInitFilePath().lastIndexOf("."));
				}
				if (name.endsWith(javaStr)) {					
					filterJavaMap.put(key, name);
				} else if (name.endsWith(classStr) && !name.contains(innerClassStr)) {
					filterClassMap.put(key, name);
				}
			}
		}

		// 先根据键值对比java和class的map，是否都有对应的源代码java文件
		Iterator<String> iterator = filterClassMap.keySet().iterator();
		while (iterator.hasNext()) {
			Object key = iterator.next();
			String result = filterJavaMap.get(key);
			if (result != null && !"".equals(result)) {
				continue;
			}
			sourceCodeCheckVO.setPass(false);
			sourceCodeCheckVO.getCheckResult().append(filterClassMap.get(key) + ",");
		}
		
		// 添加Java文件检查信息
		sourceCodeCheckVO.getCheckResult().append("文件无Java源代码, 安装后会给以后维护造成很大困难，还请加入源代码后继续安装");
		
		filterJavaMap = null;
		filterClassMap = null;
		return sourceCodeCheckVO;
	}
}
