/*
 * Sends a GET or POST through HttpRequest, checks the flag field of the JSON reply, and turns the
 * reply into either an ErrorCodeException or an object deserialized by Gson. The constructor
 * creates one HttpRequest and one Gson, and every download call reuses them. A flag other than
 * 10000 is treated as an error. The timeout flag 10001 also logs the user out and starts a task
 * that fetches the base URL again, and then the same error is thrown.
 */
package com.bratanor.liveshare.httprequest;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.error.ErrorCodeException;
import com.bratanor.liveshare.error.ErrorModel;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.GetBaseUrlAgainTast;
import com.bratanor.liveshare.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadStrategy {
	
	
	
	private static final String TAG = "DownloadStrategy";
	
	private static final String SUCCESSCODE = "10000";
	private static final String TIMEOUTSCODE = "10001";
	
	private HttpRequest request = null;
		
	private Gson gson = null;
	
	private Context mContext;
	
	private VideoApplication application;
	
	public DownloadStrategy(VideoApplication application, Context context) {
		this.application = application;
		mContext = context;
		if (null == request) {
			request = new HttpRequest();
		}
		if(null == gson){
			gson = new Gson();
		}
	}

	/**
	 * @param url 请求地址
	 * @param parameters 请求参数
	 * @param request_type POST or GET
	 * @param type 反序列化对象
	 * @return 反序列化后的对象，type为空时返回原始字符串
	 * @throws ConnectTimeoutException
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws ErrorCodeException
	 * @throws JSONException
	 */
	public Object download(String url,
			Map<String, Object> parameters,
			HttpRequestType request_type,
			Object type) throws ConnectTimeoutException,
							ClientProtocolException,
							IOException,
							ErrorCodeException,
							JSONException{
		Object result = null;
		StringBuilder sb = null;
		
		Log.i(TAG, url+"---"+parameters);
		// A null request_type makes this switch throw NullPointerException before any request is
		// sent.
		switch (request_type) {
		case Get:
			sb = request.get(parameters, url);
			break;
		case Post:
			sb = request.post(parameters, url);
			break;
		default:
			break;
		}
		
		String json = sb.toString();
		Log.i(TAG, url+"---"+json);
		
		result = json;
		boolean conError = false;
		String flag = null;
		// Only replies starting with { or [ are checked for a flag. A reply starting with < is
		// reported as error code 20404, and any other text is returned as the raw string without
		// checks.
		if (json.startsWith("{")||json.startsWith("[")) {
			try {
				// An array reply or a missing flag makes JSONObject throw, and the exception is
				// only logged, so flag stays null, conError stays false and the reply is treated
				// as a success.
				flag = new JSONObject(json).getString("flag");
				if (!flag.equals(SUCCESSCODE)) {
					conError = true;
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			
		}else if(json.startsWith("<")){
			throw new ErrorCodeException("20404");
		}
		
		// For flag 10001 the login is cleared and the base URL is fetched again, but conError is
		// also true then, so the exception below is still thrown afterwards.
		if (!StringUtil.isBlank(flag) && TIMEOUTSCODE.equals(flag)) {
			
			AppDefaultUtil.getInstance(application,
					mContext).logout(null);
			new GetBaseUrlAgainTast(application, mContext)
					.execute();
		}
		if (conError) {
			StringReader reader = new StringReader(json);
			JsonReader jsonReader = new JsonReader(reader);
			jsonReader.setLenient(true);
			// The error body is read as a SuperModel whose flag becomes the error code and whose
			// data becomes the message. Lenient mode lets Gson accept slightly malformed JSON.
			SuperModel< String> t = gson.fromJson(jsonReader,SuperModel.class);
			ErrorModel err = new ErrorModel();
			err.setError(t.getFlag());
			err.setErrorMsg(t.getData());
			throw new ErrorCodeException(err);
		}
		
		// With a null type the raw JSON string assigned above is returned. Otherwise type is cast
		// to a reflect Type, so callers pass a Class or the result of TypeToken.getType().
		if(null != type){
			StringReader reader = new StringReader(json);
			JsonReader jsonReader = new JsonReader(reader);
			jsonReader.setLenient(true);
			result = gson.fromJson(jsonReader,(Type) type);
		}
		
		return result;
	}
	
}
