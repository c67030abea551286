/*
 * No-op implementation of every Handle callback, so a subclass can override only the hooks it
 * needs. The input handlers declare Exception but never throw unless overridden.
 */
package nc.cloudinspect.service.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class HandleAdapter implements Handle {
	
	@Override
	public void handleIn(InputStream in) throws Exception {
	}
	
	@Override
	public void handleIn(HttpURLConnection connection, InputStream in) throws Exception {
	}
	
	@Override
	public void handleOut(OutputStream out) {
	}
	
	@Override
	public void before(HttpURLConnection httpURLConnection) {
	}
	
	@Override
	public void after(HttpURLConnection httpURLConnection) {
	}
}
