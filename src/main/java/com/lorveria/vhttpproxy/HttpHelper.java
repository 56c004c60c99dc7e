/*
 * Wraps one shared Apache HttpClient for GET requests. init() builds it once, until shutdown()
 * clears it, with 10 s connect and read timeouts, at most 20 pooled connections, HTTP/1.1 and a
 * plain "http" scheme on port 80. execute() adds the given headers, runs the request and passes
 * the body, headers and length to the handler. The handler's boolean becomes the result: on true
 * the body is closed and consumed, on false the request is aborted.
 */
package com.lorveria.vhttpproxy;

import android.util.Log;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

class HttpHelper {

	private static final String TAG = "HttpHelper";

	private static HttpClient _client;

	public static void init() {
		// Only the first call builds a client; later calls keep it until shutdown() sets it back
		// to null.
		if (_client == null) {
			HttpParams params = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			_client = new DefaultHttpClient(params);

			ConnManagerParams.setMaxTotalConnections(params, 20);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// The thread-safe manager lets several data-source threads share this one client.
			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			_client = new DefaultHttpClient(cm, params);
		}
	}

	public static void shutdown() {
		if (_client != null) {
			// Closes the pooled connections; a later init() builds a fresh client.
			_client.getConnectionManager().shutdown();
			_client = null;
		}
	}

	public static boolean execute(String url, HttpHandler handler, HashMap<String, String> headers) {
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return false;
		}
		HttpGet request = new HttpGet(uri);

		// The map holds one value per name, so each header is sent once.
		if (headers != null) {
			for (String key : headers.keySet()) {
				request.addHeader(key, headers.get(key));
			}
		}

		try {
			HttpResponse response = _client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// Only 200 and 206 have their body handed on; other statuses reach the handler with a
			// null stream, and the request is aborted so its connection goes back to the pool.
			if (status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT) {
				Log.e(TAG, "http response error:" + response.getStatusLine() + ", code " + status);
				request.abort();
				handler.handle(null, null, -1, status);
				return false;
			}
			HttpEntity entity = response.getEntity();
			// A missing body returns false without calling the handler.
			if (entity == null)
				return false;
			InputStream is = entity.getContent();	
			long len = entity.getContentLength();
			
			Header[] responseHeaderArray = response.getAllHeaders();
			// Repeated response header names keep only the last value.
			HashMap<String, String> responseHeaders = new HashMap<String, String>(responseHeaderArray.length);
			for (Header h : responseHeaderArray) {
				responseHeaders.put(h.getName(), h.getValue());
			}

			boolean r = handler.handle(is, responseHeaders, len, status);

			if (r) {
				is.close();
				entity.consumeContent();
			} else {
				request.abort();
			}

			return r;
		} catch (Exception e) {
			Log.e(TAG, "http execute error: " + uri);
			e.printStackTrace();
			// Failures reach the handler as a null stream with status -1, so its pre-handle step
			// sees the error.
			handler.handle(null, null, -1, -1);
			return false;
		}
	}

}
