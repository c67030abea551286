/*
 * Removes archive extensions from names. Every occurrence anywhere in the string is removed, not
 * only a trailing one: "a.jar.zip" gives "a".
 */
package nc.cloudinspect.ui.patch.utils;

public class ReplaceStr {
	private static final String[] Mark={".patch",".jar",".zip"};

	
	public static String replace(String tranflag){
		String newStr = tranflag;
		for(String mark:Mark){
			newStr =newStr.replace(mark, "");
		}
		return newStr;
	}
	private static final String[] Mark1={".jar",".zip"};

	/**
	 * Same as replace but leaves ".patch" in place, so "x.patch" is returned unchanged.
	 */
	public static String replaceZipJar(String tranflag){
		String newStr = tranflag;
		for(String mark:Mark1){
			newStr =newStr.replace(mark, "");
		}
		return newStr;
	}
}
