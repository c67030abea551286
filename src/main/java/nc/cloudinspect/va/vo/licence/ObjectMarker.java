package nc.cloudinspect.va.vo.licence;

public class ObjectMarker {

	/**
	 * 供标记的方法
	 * @param o
	 */
	public static void markUsed(Object o){
		
	}
}
