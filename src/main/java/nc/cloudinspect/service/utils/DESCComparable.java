/*
 * Comparator for PatchRecordVO that sorts by indexNum descending: the higher indexNum comes first,
 * and equal values compare as 0.
 */
package nc.cloudinspect.service.utils;

import java.util.Comparator;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;

/**
 * 按照indexNum进行降序排序
 */
public class DESCComparable implements Comparator<PatchRecordVO>{

	@Override
	public int compare(PatchRecordVO o1, PatchRecordVO o2) {
		if(o1.getIndexNum() > o2.getIndexNum()) {
			return -1;
		} else if(o1.getIndexNum() < o2.getIndexNum()) {
			return 1;
		} else {
			return 0;
		}
	}

}
