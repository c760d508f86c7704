/*
 * Sends one multipart/form-data POST per call, building the body by hand: a text part for each
 * parameter with a non-null key and value, then an optional file part, then the closing boundary.
 * uploadFile checks that the file exists before calling upload, and uploadNotFile passes no file.
 * upload blocks on network and file I/O. Each call posts exactly one message to the handler
 * through sendMessage, with one of the three constants as what.
 */
package com.bratanor.liveshare.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.error.ErrorCodeException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;

/**
 * multipart/form-data 上传。调用方在自己的工作线程中调用，结果发到 handler：
 * what 0 连接服务器失败（obj 为异常信息），what 1 服务器返回的内容（obj 为原文），
 * what 2 可直接显示的错误文字（obj）。每次调用只发一条消息
 */
public class UploadUtil {

	private static final String TAG = "UploadUtil";
	private static final String CHARSET = "UTF-8";
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";
	private static final int CONNECT_TIMEOUT = 15000;
	/**
	 * 15 s to connect and 60 s to read the reply, in milliseconds.
	 */
	private static final int READ_TIMEOUT = 60000;

	public static final int UPLOAD_CONNECT_FAIL = 0;
	public static final int UPLOAD_SUCCESS = 1;
	public static final int UPLOAD_SHOW_MESSAGE = 2;

	/**
	 * 上传一个文件及文字参数
	 * @param fileKey 文件对应的表单字段
	 * @param file 文件
	 * @param url 地址（token 等已拼在查询串中）
	 * @param params 文字参数，可为 null
	 */
	public static void uploadFile(String fileKey, File file, String url,
			Map<String, String> params, Handler handler, VideoApplication application) {
		if (file == null || !file.exists()) {
			// A null or missing file is reported as displayable text and no connection is made;
			// String.valueOf keeps a null file from throwing while the message is built.
			sendMessage(handler, UPLOAD_SHOW_MESSAGE, application.errorCodeInstance
					.getErrorString(new FileNotFoundException(String.valueOf(file))));
			return;
		}
		upload(fileKey, file, url, params, handler, application);
	}

	/**
	 * 只上传文字参数（同样以 multipart/form-data 提交）
	 */
	public static void uploadNotFile(String url, Map<String, String> params,
			Handler handler, VideoApplication application) {
		upload(null, null, url, params, handler, application);
	}

	private static void upload(String fileKey, File file, String url,
			Map<String, String> params, Handler handler, VideoApplication application) {
		// A random UUID with its dashes removed gives a 32-character hex boundary that is unlikely
		// to appear inside the uploaded bytes.
		String boundary = UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			try {
				if (params != null) {
					for (Map.Entry<String, String> entry : params.entrySet()) {
						if (entry.getKey() == null || entry.getValue() == null) {
							continue;
						}
						StringBuilder sb = new StringBuilder();
						// Each part is "--boundary", its headers, a blank line, then the value and
						// CRLF, which is the layout multipart parsers expect.
						sb.append(PREFIX).append(boundary).append(LINE_END);
						sb.append("Content-Disposition: form-data; name=\"")
								.append(entry.getKey()).append("\"").append(LINE_END);
						sb.append("Content-Type: text/plain; charset=").append(CHARSET)
								.append(LINE_END);
						sb.append(LINE_END);
						sb.append(entry.getValue()).append(LINE_END);
						out.write(sb.toString().getBytes(CHARSET));
					}
				}
				if (file != null) {
					// The type is guessed only from the file name, so "a.jpg" gives "image/jpeg",
					// and an unknown extension falls back to application/octet-stream.
					String contentType = URLConnection.guessContentTypeFromName(file.getName());
					if (contentType == null) {
						contentType = "application/octet-stream";
					}
					StringBuilder sb = new StringBuilder();
					sb.append(PREFIX).append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(fileKey)
							.append("\"; filename=\"").append(file.getName()).append("\"")
							.append(LINE_END);
					sb.append("Content-Type: ").append(contentType).append(LINE_END);
					sb.append(LINE_END);
					out.write(sb.toString().getBytes(CHARSET));
					// The file is copied in 4 KB chunks, and the finally block closes it even when
					// a write fails.
					InputStream in = new FileInputStream(file);
					try {
						byte[] buf = new byte[4096];
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
						}
					} finally {
						in.close();
					}
					// CRLF ends the file content before the closing boundary.
					out.write(LINE_END.getBytes(CHARSET));
				}
				// The closing delimiter "--boundary--" marks the end of the body; without it the
				// server cannot tell that the last part is complete.
				out.write((PREFIX + boundary + PREFIX + LINE_END).getBytes(CHARSET));
				out.flush();
			} finally {
				out.close();
			}

			int status = conn.getResponseCode();
			Log.i(TAG, url + " status=" + status);
			// Only 200 counts as success, unlike HttpRequest, which accepts any 2xx. A 201
			// therefore goes out as UPLOAD_SHOW_MESSAGE with code 20201.
			if (status != HttpURLConnection.HTTP_OK) {
				sendMessage(handler, UPLOAD_SHOW_MESSAGE, application.errorCodeInstance
						.getErrorString(new ErrorCodeException(String.valueOf(20000 + status))));
				return;
			}
			StringBuilder result = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), CHARSET));
			try {
				char[] buf = new char[4096];
				int n;
				while ((n = reader.read(buf)) != -1) {
					result.append(buf, 0, n);
				}
			} finally {
				reader.close();
			}
			sendMessage(handler, UPLOAD_SUCCESS, result.toString());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			sendMessage(handler, UPLOAD_CONNECT_FAIL, e.getMessage());
		} finally {
			// conn is still null when the URL could not be parsed or opened, so there is nothing
			// to disconnect.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void sendMessage(Handler handler, int what, String obj) {
		// Message.obtain takes a message from the system pool instead of allocating a new one.
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessage(msg);
	}
}
