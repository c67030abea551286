package nc.cloudinspect.service.parser;

/**
 * Callback invoked with one value of type T. Any exception it throws goes to the caller.
 */
public interface IXMLOperatorCallback<T> {
	/**
	 * 回调
	 * 
	 * @param obj
	 *            Object
	 * @throws Exception
	 */
	void xmlOperatorCallback(T obj) throws Exception;
}
