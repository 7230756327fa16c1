/*
 * Process-wide singleton that sends location queries over HTTP. request turns the map into a
 * URL-encoded form body and POSTs it with 20 s connect and read timeouts. It reads the whole reply
 * as UTF-8 text. LocateHandler reads mUrl directly to find the host it checks.
 */
package android.taobao.locate;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Posts a request to the location server set with setUrl. There is no built-in server address.
 */
final class LocateRequester {

	static final LocateRequester instance = new LocateRequester();

	Context mContext;

	/**
	 * While null, request sends nothing and returns null.
	 */
	String mUrl;

	private LocateRequester() {
	}

	void setContext(Context context) {
		mContext = context;
	}

	void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * Sends the map as a UTF-8 form, a byte[] value in Base64. Returns the body on 200, null on
	 * any other status, on an I/O error or when no URL is set.
	 */
	String request(Map params) {
		if (mUrl == null) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			// Pairs follow the map's own iteration order.
			for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				Object value = entry.getValue();
				if (value instanceof byte[]) {
					// NO_WRAP keeps the Base64 text on one line. Its '+', '/' and '=' characters
					// are then percent-encoded by URLEncoder.
					value = Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
				}
				if (form.length() > 0) {
					form.append('&');
				}
				// String.valueOf turns a null key or value into "null". Example: {"a": "x y", "b":
				// 1} becomes "a=x+y&b=1", since URLEncoder writes a space as '+'.
				form.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Any status but 200 gives null without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies the body in 4096-byte chunks until read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			// Runs on every path, including the early returns and the IOException case.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
