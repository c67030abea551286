package nc.cloudinspect.ui.patch.utils;

import java.util.Comparator;

import nc.cloudinspect.service.umpvo.FileMd5;

public class ListSorts implements Comparator<FileMd5> {

	@Override
	public int compare(FileMd5 o1, FileMd5 o2) {
		if(o1.getIp().compareTo(o2.getIp())>0){
			return 1;
		}
		else{
			if(o1.getIp().compareTo(o2.getIp())<0){
				return -1;
			}
			else{
				return 0;
			}
		}
	}

}
