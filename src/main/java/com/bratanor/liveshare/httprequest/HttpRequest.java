/*
 * Sends one request per call and returns the reply body. get and post both open a connection
 * through open, which sets the timeouts, turns off caching and asks for UTF-8. Both send the
 * parameters that encode turns into form text: get adds them to the URL, while post writes them as
 * a fixed-length body. read then checks the status, collects the body into a StringBuilder and
 * disconnects. Socket timeouts are rethrown as ConnectTimeoutException and non-2xx statuses as
 * ErrorCodeException; no state is kept between calls.
 */
package com.bratanor.liveshare.httprequest;

import android.util.Log;

import com.bratanor.liveshare.error.ErrorCodeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Sends one HTTP request and returns the reply body. Parameters go as
 * application/x-www-form-urlencoded UTF-8 text (in the query for GET, in the body for POST);
 * parameters whose value is null are left out.
 */
public class HttpRequest {

	private static final String TAG = "HttpRequest";
	private static final String CHARSET = "UTF-8";
	/**
	 * Connect timeout is 15 s and read timeout is 30 s, in the milliseconds HttpURLConnection
	 * expects.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	public HttpRequest() {
	}

	public StringBuilder get(Map<String, Object> params, String url)
			throws IOException, ErrorCodeException {
		String query = encode(params);
		if (query.length() > 0) {
			url = url + (url.indexOf('?') == -1 ? "?" : "&") + query;
		}
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("GET");
		return read(conn);
	}

	public StringBuilder post(Map<String, Object> params, String url)
			throws IOException, ErrorCodeException {
		// Encoded before the connection opens so that the byte count is known for the fixed-length
		// streaming mode set below.
		byte[] body = encode(params).getBytes(CHARSET);
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded; charset=" + CHARSET);
		// Fixed-length mode sends Content-Length and streams the body; writing more or fewer than
		// body.length bytes makes the request fail.
		conn.setFixedLengthStreamingMode(body.length);
		try {
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
		} catch (SocketTimeoutException e) {
			// Disconnected here because read, whose finally would disconnect, is never reached on
			// this path.
			conn.disconnect();
			throw new ConnectTimeoutException(e.getMessage());
		}
		return read(conn);
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept-Charset", CHARSET);
		return conn;
	}

	/**
	 * Reads the reply of a 2xx answer. Any other status becomes an ErrorCodeException with code
	 * 20000 + status (20401, 20404, ... as ErrorCode knows them); a timeout becomes a
	 * ConnectTimeoutException.
	 */
	private StringBuilder read(HttpURLConnection conn) throws IOException, ErrorCodeException {
		try {
			int status = conn.getResponseCode();
			// Any status outside 200–299 becomes the code 20000 + status, so 404 gives "20404".
			if (status < 200 || status >= 300) {
				Log.e(TAG, conn.getURL() + " answered " + status);
				throw new ErrorCodeException(String.valueOf(20000 + status));
			}
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), CHARSET));
			try {
				char[] buf = new char[4096];
				int n;
				while ((n = reader.read(buf)) != -1) {
					sb.append(buf, 0, n);
				}
			} finally {
				reader.close();
			}
			return sb;
		} catch (SocketTimeoutException e) {
			throw new ConnectTimeoutException(e.getMessage());
		} finally {
			// Runs on every exit, whether success, error status or exception, so the connection is
			// released each time.
			conn.disconnect();
		}
	}

	private String encode(Map<String, Object> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// Entries with a null key or value are skipped, so {"a": null, "b": 1} encodes to
				// "b=1".
				if (entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Key and value are both URL-encoded as UTF-8, and String.valueOf turns numbers
				// and booleans into their text; "x y" becomes "x+y".
				sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), CHARSET));
			}
		}
		return sb.toString();
	}
}
