/*
 * Classifies the active network as none, Wi-Fi, a mobile generation or other, and can give that
 * class as a label. getActiveInfo fetches the active NetworkInfo. isNetworkAvailable and
 * getCurrentNetworkIntType both treat a missing or unconnected network as none.
 * getCurrentNetworkStrType maps the integer class to text.
 */
package com.bratanor.liveshare.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络状态工具。网络类型：0 无网络，1 Wi-Fi，2 2G，3 3G，4 4G，5 其他
 */
public class NetworkUtil {

	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_2G = 2;
	public static final int NETWORK_3G = 3;
	public static final int NETWORK_4G = 4;
	public static final int NETWORK_OTHER = 5;

	private static NetworkInfo getActiveInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated like having no active network, so callers get
		// "none" instead of an exception.
		if (cm == null) {
			return null;
		}
		return cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveInfo(context);
		return info != null && info.isConnected();
	}

	public static int getCurrentNetworkIntType(Context context) {
		NetworkInfo info = getActiveInfo(context);
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NETWORK_WIFI;
		}
		// Any type that is neither Wi-Fi nor mobile is reported as OTHER before a subtype is
		// looked at.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return NETWORK_OTHER;
		}
		// Mobile subtypes are grouped by radio generation; for example NETWORK_TYPE_HSPAP gives 3G
		// and LTE gives 4G.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return NETWORK_2G;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return NETWORK_3G;
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_IWLAN:
		case TelephonyManager.NETWORK_TYPE_NR:
			// 5G 与 4G 同样按高码率处理
			return NETWORK_4G;
		// Unknown subtypes give OTHER rather than NONE, because the network is connected.
		default:
			return NETWORK_OTHER;
		}
	}

	/**
	 * 返回 "Wi-Fi"、"2G"、"3G"、"4G"、"other" 或无网络时的 ""
	 */
	public static String getCurrentNetworkStrType(Context context) {
		// NETWORK_NONE has no case of its own and falls to the default, giving "".
		switch (getCurrentNetworkIntType(context)) {
		case NETWORK_WIFI:
			return "Wi-Fi";
		case NETWORK_2G:
			return "2G";
		case NETWORK_3G:
			return "3G";
		case NETWORK_4G:
			return "4G";
		case NETWORK_OTHER:
			return "other";
		default:
			return "";
		}
	}
}
