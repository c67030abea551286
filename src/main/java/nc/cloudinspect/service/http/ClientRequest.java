/*
 * Serializable holder that pairs four content-type constant strings with one untyped payload
 * object. The constants are only declared here. The getter returns the payload reference exactly
 * as the setter stored it.
 */
package nc.cloudinspect.service.http;

import java.io.Serializable;

public class ClientRequest implements Serializable{

	private static final long serialVersionUID = 4643169636315733942L;
	
	/**url编码*/
	public static final String contentTypeUrlEncode = "application/x-www-form-urlencoded";
	
	/**json字符串*/
	public static final String contentTypeJson = "application/json" ;
	
	/**text*/
	public static final String text = "text/html";
	
	/**java 序列化对象*/
	public static final String contentTypeSerializedObject = "application/x-java-serialized-object";
	
	/** 输入流对象 */
	private Object inputStreamObject;

	public Object getInputStreamObject() {
		return inputStreamObject;
	}

	public void setInputStreamObject(Object inputStreamObject) {
		this.inputStreamObject = inputStreamObject;
	}
	
	
}
