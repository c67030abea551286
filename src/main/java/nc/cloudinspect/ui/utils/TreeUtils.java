/*
 * Builds an organization tree from a flat list of OrgInfoVO by linking each parentpk to a matching
 * pkorg. listToTree splits the items into roots (no parent key, or a parent key absent from the
 * list) and children. toTreeChildren then attaches each child under the matching nodes anywhere in
 * the tree by recursive descent.
 */
package nc.cloudinspect.ui.utils;

import java.util.ArrayList;
import java.util.List;

import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.OrgInfoVO;

public class TreeUtils {
	/**
	 * 
	 * @param list
	 *            源数据的平面结构
	 * @return 树状数据
	 */
	public static List<OrgInfoVO> listToTree(List<OrgInfoVO> list) {
		// 用于存放最终的树
		List<OrgInfoVO> treeList = new ArrayList<OrgInfoVO>();
		// 用于存放有父节点的数据
		List<OrgInfoVO> childList = new ArrayList<OrgInfoVO>();
		// 是否找到父节点的标志位
		boolean hasParent = false;
		OrgInfoVO orgInfoVO = null;
		for (int i = 0; i < list.size(); i++) {
			orgInfoVO = list.get(i);
			// 清空子节点，防止因为保存树结构后导致对原list的修改
			orgInfoVO.setChildren(null);
			if (!StringUtils.isEmpty(orgInfoVO.getParentpk())) {
				hasParent = false;
				for (OrgInfoVO orgVO : list) {
					if (orgInfoVO.getParentpk().equals(orgVO.getPkorg())) {
						hasParent = true;
						break;
					}
				}
				// 无父节点直接添加到树中
				if (!hasParent) {
					treeList.add(orgInfoVO);
				}
				// 有父节点的数据放到childList等后续处理
				else {
					childList.add(orgInfoVO);
				}
			}
			// 无父节点直接放到树中
			else {
				treeList.add(orgInfoVO);
			}
		}

		// Children are attached in input order, and a child is attached only if its parent is
		// already reachable from the roots when its turn comes.
		for (OrgInfoVO orgVO : childList) {
			toTreeChildren(treeList, orgVO);
		}
		return treeList;
	}

	/**
	 * 在树中查找节点childVO的父节点并添加
	 * 
	 * @param treeList
	 *            树
	 * @param childVO
	 *            需要查找父节点的数据
	 */
	private static void toTreeChildren(List<OrgInfoVO> treeList,
			OrgInfoVO childVO) {
		boolean isExist = false;
		for (OrgInfoVO tree : treeList) {
			// 找到childVO的父节点
			if (tree.getPkorg().equals(childVO.getParentpk())) {
				if (tree.getChildren() == null) {
					tree.setChildren(new ArrayList<OrgInfoVO>());
				}
				// 判断是否已存在
				isExist = false;
				for (OrgInfoVO childTree : tree.getChildren()) {
					if (childVO.getPkorg().equals(childTree.getPkorg())) {
						isExist = true;
					}
				}
				if (!isExist) {
					tree.getChildren().add(childVO);
				}
			}
			if (tree.getChildren() != null) {
				// 在children中继续找childVO的父节点，并添加
				toTreeChildren(tree.getChildren(), childVO);
			}
		}
	}
}
