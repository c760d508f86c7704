/*
 * Turns connectivity broadcasts into messages for a player's handler, reporting only changes
 * between connected and not connected. The first broadcast after registration only records the
 * current state, and sends NETWORK_DISCONNECTED if there is no network, so starting while
 * connected sends nothing. Later broadcasts are compared with isConnected, and a message goes out
 * only when the state flips; repeated broadcasts for the same state are ignored.
 */
package com.bratanor.liveshare.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

/**
 * 直播时的网络变化广播接收器：网络断开时向 handler 发 2014，恢复时发 2000。
 * 只在状态改变时发送；注册时收到的第一条（粘性）广播只记下当前状态，若此时无网络则发 2014
 */
public class PlayNetworkConnectChangedReceiver extends BroadcastReceiver {

	private static final String TAG = "PlayNetworkConnectChangedReceiver";

	/** 网络断开 */
	public static final int NETWORK_DISCONNECTED = 2014;
	/** 网络已连接 */
	public static final int NETWORK_CONNECTED = 2000;

	private Handler handler;
	private ConnectivityManager connectivityManager;
	private NetworkInfo info;

	private boolean isFirst = true;
	private boolean isConnected;

	public PlayNetworkConnectChangedReceiver(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = connectivityManager.getActiveNetworkInfo();//获取当前活动网络信息
			// Counts as connected only if an active network exists and is both available and
			// connected; a null active network means disconnected.
			boolean connected = info != null && info.isAvailable() && info.isConnected();

			if (isFirst) {
				isFirst = false;
				isConnected = connected;
				if (!connected) {
					Log.d(TAG, "没有可用网络");
					handler.sendEmptyMessage(NETWORK_DISCONNECTED);
				}
			} else if (connected != isConnected) {
				isConnected = connected;
				if (connected) {
					Log.d(TAG, "当前网络名称：" + info.getTypeName());
					handler.sendEmptyMessage(NETWORK_CONNECTED);
				} else {
					Log.d(TAG, "没有可用网络");
					handler.sendEmptyMessage(NETWORK_DISCONNECTED);
				}
			}
		}
	}
}
