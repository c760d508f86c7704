/*
 * Fetches system configuration in the background and applies it on the main thread. doInBackground
 * posts the service version, terminal type, current token and network type to the sys init URL and
 * keeps the returned ServiceUrl. onPostExecute then updates the live-time scale, server addresses,
 * upgrade info, recording parameters, token and two display strings on VideoApplication, and
 * persists the addresses and token through AppDefaultUtil. On failure it shows errorMes through
 * BaseTools.
 */
package com.bratanor.liveshare.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.bean.LiveRecordParams;
import com.bratanor.liveshare.bean.ServiceUrl;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.Version;
import com.bratanor.liveshare.httprequest.HttpRequestType;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

//重新请求sys/init接口获取系统配置
public class GetBaseUrlAgainTast extends AsyncTask<Void, Void, Integer> {
	
	private VideoApplication application;
	private Context mContext;
	private final int RESULT_SUCCESS = 0;
	private final int RESULT_FAIL = 1;
	private String errorMes;
	private static final String TAG = "GetBaseUrlAgainTast";
	private ServiceUrl serviceUrl;
	public GetBaseUrlAgainTast(VideoApplication application,Context mContext){
		this.application = application;
		this.mContext = mContext;
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		try {
			Map<String,Object> params1 = new HashMap<String,Object>();
			params1.put("version", VideoApplication.SERVICEVERSION);
			params1.put("terminalType", VideoApplication.TERMINALTYPE);
			params1.put("token", application.token);
			//当前的网络类型
			params1.put("network", NetworkUtil.getCurrentNetworkIntType(mContext));
			Type resultType1 = new TypeToken<SuperModel<ServiceUrl>>(){}.getType();
			SuperModel<ServiceUrl> resultObj = (SuperModel<ServiceUrl>) application.downloadInstance.download(application.url_sys_init, params1, HttpRequestType.Post, resultType1);
			if(resultObj != null)
				serviceUrl = resultObj.getData();
		} catch (Exception e) {
			//错误码的解析
			errorMes =  application.errorCodeInstance.getErrorString(e);
			Log.e(TAG, e.getMessage(), e);
			return RESULT_FAIL;
		}
		// Success requires a non-null data object, so onPostExecute can use serviceUrl without
		// checks. A null response or null data is reported as failure without passing through the
		// catch.
		return serviceUrl != null ? RESULT_SUCCESS : RESULT_FAIL;
	}
	@Override
	protected void onPostExecute(Integer result) {
		switch(result){
		case RESULT_SUCCESS:
			// Values of 1 or less keep the current LIVEPRETIME; larger values are scaled by
			// 1000, for example 5 becomes 5000.
			if(!StringUtil.isBlank(serviceUrl.getLiveTimeScale())
					&& serviceUrl.getLiveTimeScale()>1){
				VideoApplication.LIVEPRETIME = serviceUrl.getLiveTimeScale()*1000;
			}
			//保存restUrl，picUrl，并更新,并保存
			if(!StringUtil.isBlank(serviceUrl.getRestUrl())
					&& !StringUtil.isBlank(serviceUrl.getPicUrl())){
				//更新
				application.updateUrl(serviceUrl.getRestUrl(), serviceUrl.getPicUrl(),serviceUrl.getWsUrl());
				//保存
				AppDefaultUtil.getInstance(application, mContext).
				saveUrl(serviceUrl.getRestUrl(), serviceUrl.getPicUrl(),serviceUrl.getWsUrl(),true);
			}

			// Upgrade info is replaced only when both the force-update state and the download URL
			// are non-blank; otherwise application.version keeps its previous value.
			if(!StringUtil.isBlank(serviceUrl.getForceUpdate())
					&& !StringUtil.isBlank(serviceUrl.getDownloadUrl())){
				//有升级信息时保存版本信息
        		Version version = new Version();
        		version.setVerCode(serviceUrl.getVersionCode());
        		version.setUrl(serviceUrl.getDownloadUrl());
        		version.setState(serviceUrl.getForceUpdate());
				application.version = version;
			}

			// Recording parameters are replaced on every success, whatever values the server sent.
			LiveRecordParams params = new LiveRecordParams();
			params.setPerformance(serviceUrl.getPerformance());
			params.setFrame(serviceUrl.getFrame());
			params.setBitrate_3(serviceUrl.getBitrate_3());
			params.setBitrate_4(serviceUrl.getBitrate_4());
			application.liveRecordParams = params;


			//设置令牌token
			application.token = serviceUrl.getToken();
			AppDefaultUtil.getInstance(application, mContext).saveToken(serviceUrl.getToken());
			// Blank labels from the server fall back to string resources.
			if(StringUtil.isBlank(serviceUrl.getViewer())){
				VideoApplication.viewerStr = mContext.getString(R.string.live_finish_label);
			}else{
				VideoApplication.viewerStr = serviceUrl.getViewer();
			}

			if(StringUtil.isBlank(serviceUrl.getPoint())){
				VideoApplication.pointStr =  mContext.getString(R.string.live_finish_record_label);
			}else{
				VideoApplication.pointStr = serviceUrl.getPoint();
			}
			
			break;
		case RESULT_FAIL:
			//弹出错误提示
			BaseTools.showMessage(errorMes, mContext);
			break;
		}
	}

}
