/*
 * Listens for connectivity changes and, once a network is available again after the first report,
 * asks the rest of the app to refresh by broadcasting "com.stv.desktop.refresh.all". The
 * two-argument constructor must be used, because onReceive reads application and mContext.
 */
package com.bratanor.liveshare.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.bratanor.liveshare.VideoApplication;

/**
 * 网络变化广播接收器
 * @ClassName: NetworkConnectChangedReceiver
 *
 */

public class NetworkConnectChangedReceiver extends BroadcastReceiver {
	
	private static final String TAG = "NetworkConnectChangedReceiver";
	private ConnectivityManager connectivityManager;
	private NetworkInfo info;
	
	private VideoApplication application;
	private Context mContext;
	public NetworkConnectChangedReceiver() {
		
	}
	public NetworkConnectChangedReceiver(Context mContext,VideoApplication application) {
		this.mContext = mContext;
		this.application=application;
	}
	
	/**
	 * Skips the first available-network report this instance sees, and only later ones send the
	 * refresh; reports with no network leave the flag unchanged.
	 */
	private  boolean  isFirst = true;
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){   
		   connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		   info = connectivityManager.getActiveNetworkInfo();//获取当前活动网络信息

           if(info != null && info.isAvailable()) {//info不为空并且网络可用

               Log.d(TAG, "当前网络名称：" + info.getTypeName());

              if(isFirst){
            	  isFirst=false;
              }else{
            	  mContext.sendBroadcast(new Intent("com.stv.desktop.refresh.all"));
              }

            } else {

                Log.d(TAG, "没有可用网络");   
            }

		}
	}
}
