/*
 * Orders PatchRecordVO objects by ascending indexNum; larger values sort later, and equal values
 * compare as 0.
 */
package nc.cloudinspect.service.utils;

import java.util.Comparator;

import nc.cloudinspect.server.ump.vo.PatchRecordVO;

/**
 * 重写compare根据indexNum重排序
 *
 */
public class ASCComparable implements Comparator<PatchRecordVO>{

	@Override
	public int compare(PatchRecordVO o1, PatchRecordVO o2) {
		if(o1.getIndexNum() > o2.getIndexNum()){
			return 1;
		}
		if(o1.getIndexNum() < o2.getIndexNum()){
			return -1;
		}
		return 0;
	}

}
