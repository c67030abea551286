/*
 * Sends HTTP requests through HttpURLConnection to a base URL plus request path and hands the
 * reply to a Handle callback. The body can be form-style query text, JSON text, a byte array,
 * multipart form fields or a Java-serialized object. Each do* method follows the same sequence:
 * build the URL with prepareUrl, open the connection (through the proxy if one is set), set
 * timeouts and headers, call before, write the body for POST, then check the status. A non-200
 * reply throws with the error body as message; a 200 reply goes to handleIn and then after. The
 * read* methods wrap a do* call with a HandleAdapter that parses or deserializes the body into a
 * one-element array, because an anonymous class cannot assign a local variable.
 */
package nc.cloudinspect.service.http;

import com.alibaba.fastjson.JSONObject;
import com.galnovex.sop.patch.client.cloudsyn.dto.CloudSyncingRequestVO;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.Map.Entry;

import lombok.Data;

import nc.cloudinspect.service.utils.FileUtils;
import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.utils.TimeOutUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lombok generates getters and setters for every field, so url, reqPath, timeouts and proxy can be
 * changed after construction; each request reads the current values.
 */
@Data
public class HttpClient {
	
	/**
	 * Instance logger named after the runtime class; it only records the URL of failed requests.
	 */
	private Logger logger = LogManager.getLogger(this.getClass());

	/** 云端应答只反序列化补丁服务的数据类和其中用到的 JDK 类型，其余类一律拒绝 */
	private static final ObjectInputFilter RESPONSE_FILTER = ObjectInputFilter.Config.createFilter(
			"com.galnovex.sop.patch.**;java.lang.*;java.util.*;java.math.*;java.sql.Timestamp;java.sql.Date;!*");

	private String url;

	private String reqPath;

	/**
	 * Milliseconds, as HttpURLConnection expects; the two doAction overloads without a method
	 * argument ignore these and use 80000 instead.
	 */
	private int connTimeOut;
	private int readTimeOut;
    
	/**
	 * Null means a direct connection; see openConnection.
	 */
	private Proxy proxy;

	/**
	 * Timeouts are read from TimeOutUtils once here and kept as ints, so each instance keeps the
	 * values it got at creation unless a setter replaces them.
	 */
	private HttpClient(String url, String reqPath, Proxy proxy){
		this.url = url;
		this.reqPath = reqPath;
		this.connTimeOut = TimeOutUtils.getConnectionTimeOut();
		this.readTimeOut = TimeOutUtils.getReadTimeOut();
		this.proxy = proxy;
	}

	/**
	 * Same as the three-argument factory with no proxy.
	 */
	public static HttpClient getInstance(String url, String reqPath) {
		return new HttpClient(url, reqPath, null);
	}
	
	public static HttpClient getInstance(String url, String reqPath, Proxy proxy) {
		return new HttpClient(url, reqPath, proxy);
	}
	
	/**
	 * Joins entries as key=value pairs separated by '&'; e.g. {a=1, b=x} gives "a=1&b=x", in the
	 * map's iteration order. Values pass through String.valueOf, so a null value becomes "null",
	 * and nothing is percent-encoded, so keys and values must already be URL-safe. A null or empty
	 * map gives an empty buffer.
	 */
	public StringBuffer prepareParameter(Map<String, Object> params) {
		StringBuffer sb = new StringBuffer();
		if(params != null){
			for (Entry<String, Object> e : params.entrySet()) {
				sb.append(e.getKey());
				sb.append('=');
				sb.append(String.valueOf(e.getValue()));
				sb.append('&');
			}
			// Drops the last '&'; the length check keeps an empty map from calling setLength(-1).
			if (sb.length() > 0) {
				sb.setLength(sb.length()-1);
			}
		}
		return sb;
	}

	/**
	 * Returns the URL to open; params are added to it only for methods other than POST, because
	 * POST methods put them in the body instead.
	 */
	public String prepareUrl(String action, String method,
			Map<String, Object> params) {
		String fullUrl = null;
		// An absolute action is used as is and skips url and reqPath.
		if(action.startsWith("http://") || action.startsWith("https://")){
			fullUrl = action;
		}else{
			fullUrl = url + reqPath + action;
		}
		if (!StringUtils.equals("POST", method)){
			if(params != null){
				StringBuffer sb = prepareParameter(params);
				sb.insert(0,'?');
				// the trailing '&' is already dropped
				String result = fullUrl + sb;
				return result;
			}
		}
		
		return fullUrl;
	}
	
	/**
	 * Routes through the configured proxy when one is set.
	 */
	private HttpURLConnection openConnection(URL url) throws Exception {
		if (null == proxy) {
			return (HttpURLConnection) url.openConnection();
		} else {
			return (HttpURLConnection) url.openConnection(proxy);
		}
	}

	/**
	 * Map-based request: for POST the params become a JSON object body, otherwise they go into the
	 * query string.
	 */
	public void doAction(String action,String method,Map<String, Object> params,Handle handle)
		throws Exception {
		HttpURLConnection m_conn = null;
		InputStream in = null;
		OutputStream out = null;
		OutputStreamWriter osw = null;
		try {
			String fullURL = prepareUrl(action, method, params);
			URL url = new URL(fullURL);
			m_conn = this.openConnection(url);
			m_conn.setDoInput(true);
			// Output is enabled for every method, even when no body is written.
			m_conn.setDoOutput(true);
			m_conn.setRequestMethod(method);
			m_conn.setUseCaches(false);
			// Default header for non-POST calls; the POST branch replaces it with
			// application/json.
			m_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			m_conn.setConnectTimeout(connTimeOut);
			m_conn.setReadTimeout(readTimeOut);
			// before runs after the defaults, so the handle can override headers and timeouts; for
			// POST, a Content-Type set here is still replaced below.
			handle.before(m_conn);
			if (StringUtils.equals("POST", method)) {
				m_conn.setRequestProperty("Content-Type", "application/json");
				// handleOut gets the raw stream while osw holds the JSON text until flush, so
				// bytes handleOut writes directly can come before the JSON.
				out = m_conn.getOutputStream();
				m_conn.getPermission();
				osw = new OutputStreamWriter(m_conn.getOutputStream(),"UTF-8");
				// Null params give the body "{}".
				JSONObject json = new JSONObject();
				if(params != null){
					for (Entry<String, Object> e : params.entrySet()) {
						json.put(e.getKey(), e.getValue());
					}
				}
				osw.write(json.toJSONString());
				handle.handleOut(out);
				osw.flush();
				osw.close();
			}
			// getOutputStream has already connected for POST, and connect() on an open connection
			// does nothing.
			m_conn.connect();
			int respCode = m_conn.getResponseCode();
			// Only 200 is success; any other code, including other 2xx codes, throws.
			if (respCode != 200) {
				logger.error("请求执行失败！使用URL："+fullURL);
				in = m_conn.getErrorStream();
				// getErrorStream returns null when the server sent no error body, so the message
				// falls back to e.g. "HTTP 500".
				String errMsg = in != null ? dealError(in) : "HTTP " + respCode;
				throw new Exception(errMsg);
			}
			in = m_conn.getInputStream();
			handle.handleIn(in);
			handle.after(m_conn);
		} finally {
			// Runs on success and failure alike, so streams opened before an exception are still
			// released.
			FileUtils.closeOutputStreamWriter(osw);
			FileUtils.closeOutputStream(out);
			FileUtils.closeInputStream(in);
			FileUtils.closeConnection(m_conn);
		}
	}

	
	/** 文件下载专用的请求方法 */
	public void doActionFile(String action,String method,Map<String, Object> params,Handle handle)
		throws Exception {
		// Same flow as the Map-based doAction, except that handleIn also receives the connection,
		// so it can read reply headers such as content length.
		HttpURLConnection m_conn = null;
		InputStream in = null;
		OutputStream out = null;
		OutputStreamWriter osw = null;
		try {
			String fullURL = prepareUrl(action, method, params);
			URL url = new URL(fullURL);
			m_conn = this.openConnection(url);
			m_conn.setDoInput(true);
			m_conn.setDoOutput(true);
			m_conn.setRequestMethod(method);
			m_conn.setUseCaches(false);
			m_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			m_conn.setConnectTimeout(connTimeOut);
			m_conn.setReadTimeout(readTimeOut);

			handle.before(m_conn);
			if (StringUtils.equals("POST", method)) {
				m_conn.setRequestProperty("Content-Type", "application/json");
				out = m_conn.getOutputStream();
				m_conn.getPermission();
				osw = new OutputStreamWriter(m_conn.getOutputStream(),"UTF-8");
				JSONObject json = new JSONObject();
				if(params != null){
					for (Entry<String, Object> e : params.entrySet()) {
						json.put(e.getKey(), e.getValue());
					}
				}
				osw.write(json.toJSONString());
				handle.handleOut(out);
				osw.flush();
				osw.close();
			}
			m_conn.connect();
			int respCode = m_conn.getResponseCode();
			if (respCode != 200) {
				logger.error("请求执行失败！使用URL："+fullURL);
				in = m_conn.getErrorStream();
				String errMsg = in != null ? dealError(in) : "HTTP " + respCode;
				throw new Exception(errMsg);
			}
			in = m_conn.getInputStream();
			// The two-argument handleIn is the one readJSONObjectFile overrides.
			handle.handleIn(m_conn, in);
			handle.after(m_conn);
		} finally {
			FileUtils.closeOutputStreamWriter(osw);
			FileUtils.closeOutputStream(out);
			FileUtils.closeInputStream(in);
			FileUtils.closeConnection(m_conn);
		}
	}
	
	/**
	 * params is a preformatted body written verbatim for POST; prepareUrl gets null, so for other
	 * methods params is not sent at all.
	 */
	public void doAction(String action,String method,String params,Handle handle) 
		throws Exception {
		HttpURLConnection m_conn = null;
		InputStream in = null;
		OutputStream out = null;
		OutputStreamWriter osw = null;
		try {
			String fullURL = prepareUrl(action, method, null);
			URL url = new URL(fullURL);
			m_conn = this.openConnection(url);
			m_conn.setDoInput(true);
			m_conn.setDoOutput(true);
			m_conn.setRequestMethod(method);
			m_conn.setUseCaches(false);
			// Unlike the other variants, the default header here declares UTF-8.
			m_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			m_conn.setConnectTimeout(connTimeOut);
			m_conn.setReadTimeout(readTimeOut);
			handle.before(m_conn);
			if (StringUtils.equals("POST", method)) {
				m_conn.setRequestProperty("Content-Type", "application/json");
				out = m_conn.getOutputStream();
				m_conn.getPermission();
				osw = new OutputStreamWriter(m_conn.getOutputStream(),"UTF-8");
				// A null params string makes the writer throw before anything is sent.
				osw.write(params);
				handle.handleOut(out);
				osw.flush();
				osw.close();
			}
			m_conn.connect();
			int respCode = m_conn.getResponseCode();
			if (respCode != 200) {
				logger.error("请求执行失败！使用URL："+fullURL);
				in = m_conn.getErrorStream();
				String errMsg = in != null ? dealError(in) : "HTTP " + respCode;
				throw new Exception(errMsg);
			}
			in = m_conn.getInputStream();
			handle.handleIn(in);
			handle.after(m_conn);
		} finally {
			FileUtils.closeOutputStreamWriter(osw);
			FileUtils.closeOutputStream(out);
			FileUtils.closeInputStream(in);
			FileUtils.closeConnection(m_conn);
		}
	}

	/**
	 * Sends the bytes FileUtils.toByteArray makes from the JSON object; non-POST methods send no
	 * body and no query string.
	 */
	public void doActionPost(String action,String method,JSONObject params,Handle handle) 
		throws Exception {
		HttpURLConnection m_conn = null;
		InputStream in = null;
		OutputStream out = null;
		BufferedOutputStream osw = null;
		try {
			String fullURL = prepareUrl(action, method, null);
			URL url = new URL(fullURL);
			m_conn = this.openConnection(url);
			m_conn.setDoInput(true);
			m_conn.setDoOutput(true);
			m_conn.setRequestMethod(method);
			m_conn.setUseCaches(false);
			m_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			m_conn.setConnectTimeout(connTimeOut);
			m_conn.setReadTimeout(readTimeOut);
			handle.before(m_conn);
			if (StringUtils.equals("POST", method)) {
				m_conn.setRequestProperty("Content-Type", "application/json");
				out = m_conn.getOutputStream();
				m_conn.getPermission();
				// Buffered, so the body bytes reach the connection only at flush, after handleOut
				// has run.
				osw = new BufferedOutputStream(m_conn.getOutputStream());
				osw.write(FileUtils.toByteArray(params));
				handle.handleOut(out);
				osw.flush();
				osw.close();
			}
			m_conn.connect();
			int respCode = m_conn.getResponseCode();
			if (respCode != 200) {
				logger.error("请求执行失败！使用URL："+fullURL);
				in = m_conn.getErrorStream();
				String errMsg = in != null ? dealError(in) : "HTTP " + respCode;
				throw new Exception(errMsg);
			}
			in = m_conn.getInputStream();
			handle.handleIn(in);
			handle.after(m_conn);
		} finally {
			FileUtils.closeOutputStream(out);
			FileUtils.closeOutputStream(osw);
			FileUtils.closeInputStream(in);
			FileUtils.closeConnection(m_conn);
		}
	}
	
	/**
	 * Sends params as multipart/form-data fields for POST; for other methods prepareUrl puts them
	 * in the query string and no body is written.
	 */
	public void doActionForm(String action, String method, Map<String, Object> params, Handle handle) throws Exception {
		String charset = "UTF-8";
		String boundary = Long.toHexString(System.currentTimeMillis()); // Boundary derived from the current time.
		String CRLF = "\r\n"; // Line separator required by multipart/form-data.
		HttpURLConnection m_conn = null;
		InputStream in = null;
		OutputStream out = null;
		OutputStreamWriter osw = null;
		try {
			String fullURL = prepareUrl(action, method, params);
			URL url = new URL(fullURL);
			m_conn = this.openConnection(url);
			m_conn.setDoInput(true);
			m_conn.setDoOutput(true);
			m_conn.setRequestMethod(method);
			m_conn.setUseCaches(false);
			// No default Content-Type here; only the POST branch sets one.
			m_conn.setConnectTimeout(connTimeOut);
			m_conn.setReadTimeout(readTimeOut);
			handle.before(m_conn);
			if (StringUtils.equals("POST", method)) {
				m_conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				out = m_conn.getOutputStream();
				m_conn.getPermission();
				osw = new OutputStreamWriter(m_conn.getOutputStream(),"UTF-8");
				if (null != params) {
					for (String p : params.keySet()) {
						// Each field is one part; e.g. name "id", value 7 gives "--b",
						// "Content-Disposition: form-data; name=\"id\"", "Content-Type:
						// text/plain; charset=UTF-8", an empty line, then "7", each ending in
						// CRLF.
						osw.append("--" + boundary).append(CRLF);
						osw.append("Content-Disposition: form-data; name=\"" + p + "\"").append(CRLF);
						osw.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
						osw.append(CRLF).append(String.valueOf(params.get(p))).append(CRLF).flush();
					}
				}
				// The closing delimiter ends in "--"; with null or empty params the body is only
				// this line.
				osw.append("--" + boundary + "--").append(CRLF).flush();
				osw.close();
			}
			m_conn.connect();
			int respCode = m_conn.getResponseCode();
			if (respCode != 200) {
				logger.error("请求执行失败！使用URL："+fullURL);
				in = m_conn.getErrorStream();
				String errMsg = in != null ? dealError(in) : "HTTP " + respCode;
				throw new Exception(errMsg);
			}
			in = m_conn.getInputStream();
			handle.handleIn(in);
			handle.after(m_conn);
		} finally {
			// Close errors are logged rather than thrown, so they cannot hide an exception from
			// the try block.
			try {
				if(osw != null) osw.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			FileUtils.closeOutputStream(out);
			FileUtils.closeInputStream(in);
			FileUtils.closeConnection(m_conn);
		}
	}
	
	/**
	 * Always a POST whose body is requestbody written with Java serialization, using fixed
	 * 80-second timeouts instead of the instance fields.
	 */
	public void doAction(String action, CloudSyncingRequestVO requestbody,Handle handle) 
		throws Exception {
		HttpURLConnection m_conn = null;
		InputStream in = null;
		OutputStream out = null;
		ObjectOutputStream osw = null;
		try {
			String fullURL = prepareUrl(action, "POST", null);
			URL url = new URL(fullURL);
			m_conn = this.openConnection(url);
			m_conn.setDoInput(true);
			m_conn.setDoOutput(true);
			m_conn.setRequestMethod("POST");
			m_conn.setUseCaches(false);
			m_conn.setRequestProperty("Content-Type", "application/x-java-serialized-object");
			m_conn.setConnectTimeout(80000);
			m_conn.setReadTimeout(80000);
			handle.before(m_conn);

			// Written without a method check, because the method is fixed to POST above.
			out = m_conn.getOutputStream();
			m_conn.getPermission();
			osw = new ObjectOutputStream(out);
			// handleOut runs after the ObjectOutputStream is created and before the object is
			// written.
			handle.handleOut(out);
			osw.writeObject(requestbody);
			osw.flush();
			osw.close();

			m_conn.connect();
			int respCode = m_conn.getResponseCode();
			if (respCode != 200) {
				logger.error("请求执行失败！使用URL："+fullURL);
				in = m_conn.getErrorStream();
				String errMsg = in != null ? dealError(in) : "HTTP " + respCode;
				throw new Exception(errMsg);
			}
			in = m_conn.getInputStream();
			handle.handleIn(in);
			handle.after(m_conn);
		} finally {
			FileUtils.closeOutputStream(osw);
			FileUtils.closeOutputStream(out);
			FileUtils.closeInputStream(in);
			FileUtils.closeConnection(m_conn);
		}
	}

	/**
	 * Always a POST with requestbody as JSON, using fixed 80-second timeouts; a null requestbody
	 * throws at getBytes.
	 */
	public void doAction(String action, String requestbody,Handle handle) 
		throws Exception
	{
		HttpURLConnection m_conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			String fullURL = prepareUrl(action, "POST", null);
			URL url = new URL(fullURL);
			m_conn = this.openConnection(url);
			m_conn.setDoInput(true);
			m_conn.setDoOutput(true);
			m_conn.setRequestMethod("POST");
			m_conn.setUseCaches(false);
			m_conn.setRequestProperty("Content-Type", "application/json");
			m_conn.setConnectTimeout(80000);
			m_conn.setReadTimeout(80000);
			handle.before(m_conn);

			out = m_conn.getOutputStream();
			m_conn.getPermission();
			// Raw UTF-8 bytes go straight to the connection stream with no writer; the stream is
			// closed in finally.
			byte[] input = requestbody.getBytes("UTF-8");
			out.write(input, 0, input.length);
			m_conn.connect();
			int respCode = m_conn.getResponseCode();
			if (respCode != 200) {
				logger.error("请求执行失败！使用URL："+fullURL);
				in = m_conn.getErrorStream();
				String errMsg = in != null ? dealError(in) : "HTTP " + respCode;
				throw new Exception(errMsg);
			}
			in = m_conn.getInputStream();
			handle.handleIn(in);
			handle.after(m_conn);
		} finally {
			FileUtils.closeOutputStream(out);
			FileUtils.closeInputStream(in);
			FileUtils.closeConnection(m_conn);
		}
	}

	/**
	 * Reads the reply line by line and joins the lines without separators, which leaves JSON
	 * structure intact, then parses it with fastjson.
	 */
	public JSONObject readJSONObject(String action, String method, Map<String, Object> params) throws Exception {
		// Filled by handleIn during doAction; it stays null only if handleIn was not reached, and
		// then doAction has already thrown.
		final Object[] obj = new Object[1];
		this.doAction(action, method, params, new HandleAdapter() {
			@Override
			public void handleIn(InputStream is) throws Exception {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					StringBuffer buffer = new StringBuffer();
					String temp = null;
					while ((temp = br.readLine()) != null) {
						buffer.append(temp);
					}
					JSONObject json = JSONObject.parseObject(buffer.toString());
					obj[0] = json;
				}finally{
					FileUtils.closeBufferedReader(br);
				}
			}
		});
		return (JSONObject) obj[0];
	}
	
	/** 查询文件用 */
	public JSONObject readJSONObjectFile(String action, String method, Map<String, Object> params) throws Exception {
		// Uses doActionFile so handleIn can read the content length from the connection.
		final Object[] obj = new Object[1];
		this.doActionFile(action, method, params, new HandleAdapter() {
			@Override
			public void handleIn(HttpURLConnection conn,InputStream is) throws Exception {
				ByteArrayOutputStream baos = null;
				try {
					int contentLength = conn.getContentLength();
					// content length is -1 when the server does not send it
					byte[] buffer = new byte[contentLength > 0 ? contentLength : 8192];
					 baos = new ByteArrayOutputStream();
	                    int len = 0;
	                    // read returns -1 at end of stream; it cannot return 0 here because the
	                    // buffer is never empty.
	                    while ((len = is.read(buffer)) > 0) {
	                        baos.write(buffer, 0, len);
	                    }
	                    // The cast throws ClassCastException if byteArr2Obj returns anything other
	                    // than a JSONObject.
	                    JSONObject json = (JSONObject) FileUtils.byteArr2Obj(baos.toByteArray());
	                    obj[0] = json;
				}finally{
					FileUtils.closeOutputStream(baos);
				}
			}
		});
		return (JSONObject) obj[0];
	}

	/**
	 * Multipart counterpart of readJSONObject; the result is a JSONObject, though the return type
	 * is Object.
	 */
	public Object readObjectForm(String action, String method, Map<String, Object> params) throws Exception {
		final Object[] obj = new Object[1];
		this.doActionForm(action, method, params, new HandleAdapter() {
			@Override
			public void handleIn(InputStream is) throws Exception {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					StringBuffer buffer = new StringBuffer();
					String temp = null;

					while ((temp = br.readLine()) != null) {
						buffer.append(temp);
					}
					JSONObject ct = JSONObject.parseObject(buffer.toString());
					obj[0] = ct;
				}finally{
					FileUtils.closeBufferedReader(br);
				}
			}
		});
		return obj[0];
	}

	/**
	 * The String overload sends params verbatim as the body through the String-based doAction.
	 */
	public JSONObject readJSONObjectPost(String action, String method, String params) throws Exception {
		final Object[] obj = new Object[1];
		this.doAction(action, method, params, new HandleAdapter() {
			@Override
			public void handleIn(InputStream is) throws Exception {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					StringBuffer buffer = new StringBuffer();
					String temp = null;
					while ((temp = br.readLine()) != null) {
						buffer.append(temp);
					}
					JSONObject json = JSONObject.parseObject(buffer.toString());
					obj[0] = json;
				}finally{
					FileUtils.closeBufferedReader(br);
				}
			}
		});
		return (JSONObject) obj[0];
	}

	/**
	 * Sends the JSON object's bytes through doActionPost and parses the reply the same way as
	 * readJSONObject.
	 */
	public JSONObject readJSONObjectPost(String action, String method, JSONObject params) throws Exception {
		final Object[] obj = new Object[1];
		this.doActionPost(action, method, params, new HandleAdapter() {
			@Override
			public void handleIn(InputStream is) throws Exception {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					StringBuffer buffer = new StringBuffer();
					String temp = null;
					while ((temp = br.readLine()) != null) {
						buffer.append(temp);
					}
					JSONObject json = JSONObject.parseObject(buffer.toString());
					obj[0] = json;
				}finally{
					FileUtils.closeBufferedReader(br);
				}
			}
		});
		return (JSONObject) obj[0];
	}
	
	/**
	 * Decodes a Java-serialized reply to a Map-based request; the ObjectInputStream constructor
	 * reads the stream header, so a non-serialized body fails there.
	 */
	public Object readObject(String action, String method, Map<String, Object> params) throws Exception {
		final Object[] obj = new Object[1];
		this.doAction(action, method, params, new HandleAdapter() {
			@Override
			public void handleIn(InputStream is) throws Exception {
				ObjectInputStream ois = null;
				try {
					Object result = null;
					ois = new ObjectInputStream(is);
					// Set before readObject, as the filter must be; a class outside
					// RESPONSE_FILTER's patterns makes readObject throw InvalidClassException.
					ois.setObjectInputFilter(RESPONSE_FILTER);
					result = ois.readObject();
					obj[0] = result;
				}finally{
					FileUtils.closeInputStream(ois);
				}
			}
		});
		return obj[0];
	}
	
	/**
	 * Serialized object in, serialized object out, with the same filter on the reply.
	 */
	public Object readObject(String action, CloudSyncingRequestVO requestbody) throws Exception {
		final Object[] obj = new Object[1];
		this.doAction(action, requestbody, new HandleAdapter() {
			@Override
			public void handleIn(InputStream is) throws Exception {
				ObjectInputStream ois = null;
				try {
					Object result = null;
					ois = new ObjectInputStream(is);
					ois.setObjectInputFilter(RESPONSE_FILTER);
					result = ois.readObject();
					obj[0] = result;
				}finally{
					FileUtils.closeInputStream(ois);
				}
			}
		});
		return obj[0];
	}
	
	/**
	 * JSON string in, Java-serialized object out, with the same filter on the reply.
	 */
	public Object readObject(String action, String requestbody) throws Exception {
		final Object[] obj = new Object[1];
		this.doAction(action, requestbody, new HandleAdapter() {
			@Override
			public void handleIn(InputStream is) throws Exception {
				ObjectInputStream ois = null;
				try {
					Object result = null;
					ois = new ObjectInputStream(is);
					ois.setObjectInputFilter(RESPONSE_FILTER);
					result = ois.readObject();
					obj[0] = result;
				}finally{
					FileUtils.closeInputStream(ois);
				}
			}
		});
		return obj[0];
	}
	
	/**
	 * Reads the whole error body as UTF-8 and joins its lines without separators; the result
	 * becomes the message of the exception thrown by the caller.
	 */
	private String dealError(InputStream in) throws Exception{
		BufferedReader br = null;
		try{
			br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuffer buffer = new StringBuffer();
			String temp = null;
			while ((temp = br.readLine()) != null) {
				buffer.append(temp);
			}
			return buffer.toString();
		}finally{
			FileUtils.closeBufferedReader(br);
		}
	}
}
