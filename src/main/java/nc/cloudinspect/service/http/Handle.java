/*
 * Declares callbacks that take an input stream (alone or with its HttpURLConnection), an output
 * stream, and a connection before and after use.
 */
package nc.cloudinspect.service.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * 输入流/输出流处理接口
 */
public interface Handle {
	
	public void handleIn(InputStream in) throws Exception ;
	
	public void handleIn(HttpURLConnection connection, InputStream in) throws Exception ;
	
	public void handleOut(OutputStream out);
	
	public void before(HttpURLConnection httpURLConnection);
	
	public void after(HttpURLConnection httpURLConnection);
}
