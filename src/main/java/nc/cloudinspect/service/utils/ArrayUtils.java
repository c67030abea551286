package nc.cloudinspect.service.utils;

/***
 * 扩展apache的数组工具类
 */
public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {

}
